/*
 * A read-only pair of strings. color holds the colour as text, while the cart and product beans
 * use int colour ids.
 */
package com.raltazo.acebell.bean;

/** A product colour of the shop. */
public class ColorBean {
    private String id;
    private String color;

    public String getId() {
        return id;
    }

    public String getColor() {
        return color;
    }
}
