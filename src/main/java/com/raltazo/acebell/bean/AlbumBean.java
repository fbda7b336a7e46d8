package com.raltazo.acebell.bean;

/** A photo or video file of the album. */
public class AlbumBean {
    private String name;
    private String path;
    private long time;
    /** -1 selection hidden, 0/2 not selected, 1 selected. */
    private int isCheckOrVisi;

    public void setName(String name) {
        this.name = name;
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

    public void setIsCheckOrVisi(int isCheckOrVisi) {
        this.isCheckOrVisi = isCheckOrVisi;
    }
}
