/*
 * Holds one service line of an order as read-only fields, apart from status. status has a setter,
 * so a line can be moved to another state in place without reloading.
 */
package com.raltazo.acebell.bean;

/**
 * A service line of an order (/service/serorders.html). Lines of one order share orderno; status 0
 * unpaid, 1/2 paid, 3 delivered, 4/5 received.
 */
public class MoreServiceOrderBean {
    private int id;
    /**
     * Lines are grouped into one order by comparing orderno, while id identifies the single line.
     */
    private String orderno;
    /**
     * An int here, while OrderBean keeps its state as a string.
     */
    private int status;
    private String did;
    private String serviceid;
    private int mesgid;
    private String servicename;
    /**
     * An int here, but a String in MoreServiceDetailBean.
     */
    private int servicetype;
    private String mesgname;
    private String serviceno;
    private String vilidetime;
    private int cnt;
    private double price;
    private double totalprice;
    private String imgpath;

    public int getId() { return id; }
    public String getOrderno() { return orderno; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getDid() { return did; }
    public String getServiceid() { return serviceid; }
    public int getMesgid() { return mesgid; }
    public String getServicename() { return servicename; }
    public int getServicetype() { return servicetype; }
    public String getMesgname() { return mesgname; }
    public String getServiceno() { return serviceno; }
    public String getVilidetime() { return vilidetime; }
    public int getCnt() { return cnt; }
    public double getPrice() { return price; }
    public double getTotalprice() { return totalprice; }
    public String getImgpath() { return imgpath; }
}
