/*
 * The read-only result of placing an order. Both values are strings, so ordertype is compared as
 * "0" or "1", not as a number.
 */
package com.raltazo.acebell.bean;

/** An order made by /order/add.html: its id and ordertype ("0" products, "1" services). */
public class OrderInsertBean {
    private String orderid;
    private String ordertype;

    public String getOrderid() {
        return orderid;
    }

    public String getOrdertype() {
        return ordertype;
    }
}
