/*
 * One class serves both kinds of list named in the class comment, so each use fills only its own
 * fields and leaves the rest null or 0. Only des and isCheck have setters, so settings options can
 * be built locally, while the shop fields stay read-only.
 */
package com.raltazo.acebell.bean;

/**
 * An option of a choice list: the settings screens use it for their levels (des, isCheck), the shop
 * for a service's packages (/service/info.html: id, mesgid, name, price, mesg = count of messages,
 * vilidetime = months of storage or "a"/"b" message/voice notification, servicetype).
 */
public class MoreServiceDetailBean {
    private int id;
    private int mesgid;
    private String name;
    private double price;
    private String mesg;
    private String vilidetime;
    private String servicetype;
    private String des;
    /**
     * False until setIsCheck is called, and nothing here keeps the options exclusive.
     */
    private boolean isCheck;

    public int getId() {
        return id;
    }

    public int getMesgid() {
        return mesgid;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public String getMesg() {
        return mesg;
    }

    public String getVilidetime() {
        return vilidetime;
    }

    public String getServicetype() {
        return servicetype;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }
}
