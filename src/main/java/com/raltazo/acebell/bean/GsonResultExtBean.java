/*
 * Adds one read-only string field to the inherited status, data and error.
 */
package com.raltazo.acebell.bean;

/** The envelope of the paged list replies: GsonResultBean's fields and attr, handed back with the next page's request. */
public class GsonResultExtBean<T> extends GsonResultBean<T> {
    private String attr;

    public String getAttr() {
        return attr;
    }
}
