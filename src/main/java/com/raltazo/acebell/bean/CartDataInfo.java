package com.raltazo.acebell.bean;

import java.util.List;

/** The shopping cart (/cart/list.html): services and products. */
public class CartDataInfo {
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
        private String did;
        private String serid;
        private String sername;
        private String price;
        private int pronum;
    }

    /** A product line of the cart. */
    public static class ProData {
        private int id;
        private String pid;
        private String name;
        private String price;
        private int cnt;
    }
}
