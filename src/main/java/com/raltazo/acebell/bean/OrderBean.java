/*
 * A product line of an order, read-only except for orderstate, whose setter changes the state in
 * place.
 */
package com.raltazo.acebell.bean;

/**
 * A product line of an order (/order/list.html). Lines of one order share orderno; orderstate "0"
 * unpaid, "1"/"2" paid and waiting for shipping, "3" shipped, "4"/"5" received.
 */
public class OrderBean {
    private int id;
    private String orderno;
    /**
     * A string, so it is compared with "0".equals(...) and the like; MoreServiceOrderBean keeps
     * the same states as an int.
     */
    private String orderstate;
    private String proid;
    private String proname;
    private String procolor;
    private int pronum;
    private double proprice;
    private double orderprice;
    private String path;

    public int getId() { return id; }
    public String getOrderno() { return orderno; }
    public String getOrderstate() { return orderstate; }
    public void setOrderstate(String orderstate) { this.orderstate = orderstate; }
    public String getProid() { return proid; }
    public String getProname() { return proname; }
    public String getProcolor() { return procolor; }
    public int getPronum() { return pronum; }
    public double getProprice() { return proprice; }
    public double getOrderprice() { return orderprice; }
    public String getPath() { return path; }
}
