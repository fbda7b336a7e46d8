/*
 * A mutable holder that the album screens fill and read through getters and setters. It does no
 * work of its own, and each item carries its own selection state and video frame.
 */
package com.raltazo.acebell.bean;

import android.graphics.Bitmap;

/** A photo or video file of the album. */
public class AlbumBean {
    private String name;
    private String path;
    private long time;
    /** -1 selection hidden, 0/2 not selected, 1 selected. */
    private int isCheckOrVisi;
    /** A video's first frame, for the video lists. */
    private Bitmap bitmap;
    /** The device (camera) a video came from. */
    private String camName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getCamName() {
        return camName;
    }

    public void setCamName(String camName) {
        this.camName = camName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getIsCheckOrVisi() {
        return isCheckOrVisi;
    }

    /**
     * Any int is accepted; only -1, 0, 1 and 2 have a meaning according to the field's comment.
     */
    public void setIsCheckOrVisi(int isCheckOrVisi) {
        this.isCheckOrVisi = isCheckOrVisi;
    }
}
