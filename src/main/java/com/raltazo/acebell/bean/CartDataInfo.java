/*
 * Mirrors the cart reply as two lists, one for each kind of line, and each line is a nested static
 * class. Most fields have getters only. The few setters (price, count and the check flag) let the
 * screen change those values in place after loading.
 */
package com.raltazo.acebell.bean;

import java.util.List;

/** The shopping cart (/cart/list.html): services and products. */
public class CartDataInfo {
    /**
     * Neither list has an initializer, so each stays null until filled.
     */
    private List<ServiceData> servicedata;
    private List<ProData> prosdata;

    public List<ServiceData> getServicedata() {
        return servicedata;
    }

    public List<ProData> getProsdata() {
        return prosdata;
    }

    /** A service line of the cart. */
    public static class ServiceData {
        private int id;
        private String type;
        private String did;
        private String serid;
        private int mesgid;
        private String sername;
        private String serviceno;
        private String addedservcietype;
        private String mesg;
        private String vilidetime;
        private String imgname;
        private double price;
        /**
         * pronum and price are the only server values of a service line with setters, so its count
         * and price can be changed in place.
         */
        private int pronum;
        /**
         * A local selection flag, false until setIsCheck is called.
         */
        private boolean isCheck;

        public int getId() { return id; }
        public String getType() { return type; }
        public String getDid() { return did; }
        public String getSerid() { return serid; }
        public int getMesgid() { return mesgid; }
        public String getSername() { return sername; }
        public String getServiceno() { return serviceno; }
        public String getAddedservcietype() { return addedservcietype; }
        public String getMesg() { return mesg; }
        public String getVilidetime() { return vilidetime; }
        public String getImgname() { return imgname; }
        public double getPrice() { return price; }
        public void setPrice(double price) { this.price = price; }
        public int getPronum() { return pronum; }
        public void setPronum(int pronum) { this.pronum = pronum; }
        public boolean isCheck() { return isCheck; }
        public void setIsCheck(boolean isCheck) { this.isCheck = isCheck; }
    }

    /** A product line of the cart. */
    public static class ProData {
        private int id;
        private String type;
        private int pid;
        private String no;
        private String name;
        private int color;
        private String path;
        private double price;
        /**
         * Settable, unlike the other server fields of ProData.
         */
        private int cnt;
        private boolean isCheck;

        public int getId() { return id; }
        public String getType() { return type; }
        public int getPid() { return pid; }
        public String getNo() { return no; }
        public String getName() { return name; }
        public int getColor() { return color; }
        public String getPath() { return path; }
        public double getPrice() { return price; }
        public int getCnt() { return cnt; }
        public void setCnt(int cnt) { this.cnt = cnt; }
        public boolean isCheck() { return isCheck; }
        public void setIsCheck(boolean isCheck) { this.isCheck = isCheck; }
    }
}
