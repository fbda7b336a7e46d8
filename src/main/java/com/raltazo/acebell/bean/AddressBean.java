/*
 * Holds one delivery address as plain fields read and written through getters and setters. The
 * eight-argument constructor builds an address locally without an id, so the id stays 0 until
 * setId. getShengAddress joins the region parts for display.
 */
package com.raltazo.acebell.bean;

/** A delivery address of the account (/receipt/list.html). isDefault 0 marks the default address. */
public class AddressBean {
    private int id;
    private String receiptName;
    private String receiptPhone;
    private String province;
    private String city;
    private String county;
    private String address;
    private String zipcode;
    private int isDefault;

    public AddressBean() {
    }

    /**
     * The argument order differs from the field order: region and street come first, and the
     * recipient's name and phone come last.
     */
    public AddressBean(String province, String city, String county, String address, String zipcode, int isDefault,
                       String receiptName, String receiptPhone) {
        this.province = province;
        this.city = city;
        this.county = county;
        this.address = address;
        this.zipcode = zipcode;
        this.isDefault = isDefault;
        this.receiptName = receiptName;
        this.receiptPhone = receiptPhone;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getReceiptName() { return receiptName; }
    public void setReceiptName(String receiptName) { this.receiptName = receiptName; }
    public String getReceiptPhone() { return receiptPhone; }
    public void setReceiptPhone(String receiptPhone) { this.receiptPhone = receiptPhone; }
    public String getProvince() { return province; }
    public void setProvince(String province) { this.province = province; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getCounty() { return county; }
    public void setCounty(String county) { this.county = county; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public int getIsDefault() { return isDefault; }
    public void setIsDefault(int isDefault) { this.isDefault = isDefault; }

    /** Province, city and district together, as the region field shows them. */
    public String getShengAddress() {
        // Plain concatenation with no separator. Province "A", city "B" and county "C" give "ABC",
        // and a null part is written as "null", so a null county gives "ABnull".
        return province + city + county;
    }
}
