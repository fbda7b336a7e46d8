package com.raltazo.acebell.bean;

/** A delivery address of the account (/receipt/list.html). */
public class AddressBean {
    private int id;
    private String receiptName;
    private String receiptPhone;
    private String province;
    private String city;
    private String county;
    private String address;
    private int isDefault;
}
