/*
 * Public fields with no accessors; SimpleImageBanner reads both when it builds a page.
 */
package com.raltazo.acebell.bean;

/** A banner picture: a URL, or a bundled drawable when there is none. */
public class BannerItem {
    public String imgUrl;
    public int resoureId;
}
