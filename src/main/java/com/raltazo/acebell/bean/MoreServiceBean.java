package com.raltazo.acebell.bean;

/** A value-added service of the shop. */
public class MoreServiceBean {
    private String serviceno;

    public String getServiceno() {
        return serviceno;
    }
}
