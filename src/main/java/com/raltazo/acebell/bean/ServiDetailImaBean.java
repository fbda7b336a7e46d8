/*
 * A picture entry with getters only and no setters or constructor. Its two strings stay null
 * unless something sets the private fields directly.
 */
package com.raltazo.acebell.bean;

/** A picture of a service (/service/detailimgs.html): imgType "5" the banner, "6" the details. */
public class ServiDetailImaBean {
    private String imgType;
    private String imgPath;

    public String getImgType() {
        return imgType;
    }

    public String getImgPath() {
        return imgPath;
    }
}
