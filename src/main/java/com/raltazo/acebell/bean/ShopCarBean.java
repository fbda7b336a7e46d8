/*
 * One order line that screens pass along as a Serializable. Which fields mean anything depends on
 * type; the others keep their defaults of null, 0 or 0.0. Every field is a String or a primitive,
 * so the whole line serializes without further work.
 */
package com.raltazo.acebell.bean;

import java.io.Serializable;

/**
 * One line of an order being confirmed (OrderTiJiaoActivity's "select_list"): type "0" a product
 * (pid, color, cnt), type "1" a service (serid, mesgid, pronum, did).
 */
public class ShopCarBean implements Serializable {
    private String type;
    private String name;
    private int pid;
    private int color;
    private String colorName;
    /**
     * cnt is text while pid and color are ints, so any count arithmetic must parse it first.
     */
    private String cnt;
    /**
     * price is a binary double, so adding several lines can show rounding: 0.1 + 0.2 gives
     * 0.30000000000000004.
     */
    private double price;
    private String path;
    /**
     * serid is kept as text whichever setSerid overload fills it.
     */
    private String serid;
    private int mesgid;
    private String sername;
    private String serverType;
    private String mesg;
    private String serviceno;
    private String vilidetime;
    private String pronum;
    private String did;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getPid() { return pid; }
    public void setPid(int pid) { this.pid = pid; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public String getColorName() { return colorName; }
    public void setColorName(String colorName) { this.colorName = colorName; }
    public String getCnt() { return cnt; }
    public void setCnt(String cnt) { this.cnt = cnt; }
    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getSerid() { return serid; }
    public void setSerid(String serid) { this.serid = serid; }
    /**
     * This overload converts numeric ids, so setSerid(12) stores "12" and getSerid returns the
     * same text as setSerid("12").
     */
    public void setSerid(int serid) { this.serid = String.valueOf(serid); }
    public int getMesgid() { return mesgid; }
    public void setMesgid(int mesgid) { this.mesgid = mesgid; }
    public String getSername() { return sername; }
    public void setSername(String sername) { this.sername = sername; }
    public String getServerType() { return serverType; }
    public void setServerType(String serverType) { this.serverType = serverType; }
    public String getMesg() { return mesg; }
    public void setMesg(String mesg) { this.mesg = mesg; }
    public String getServiceno() { return serviceno; }
    public void setServiceno(String serviceno) { this.serviceno = serviceno; }
    public String getVilidetime() { return vilidetime; }
    public void setVilidetime(String vilidetime) { this.vilidetime = vilidetime; }
    public String getPronum() { return pronum; }
    public void setPronum(String pronum) { this.pronum = pronum; }
    public String getDid() { return did; }
    public void setDid(String did) { this.did = did; }
}
