/*
 * A read-only description of one service. The int id and the serviceno string are separate
 * identifiers, and name and des are texts.
 */
package com.raltazo.acebell.bean;

/** A value-added service of the shop (cloud storage or message/voice notification). */
public class MoreServiceBean {
    private int id;
    private String serviceno;
    private String name;
    private String des;

    public int getId() {
        return id;
    }

    public String getServiceno() {
        return serviceno;
    }

    public String getName() {
        return name;
    }

    public String getDes() {
        return des;
    }
}
