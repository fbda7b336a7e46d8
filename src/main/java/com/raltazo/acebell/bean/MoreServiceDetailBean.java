package com.raltazo.acebell.bean;

/** An option of a choice list (the settings screens use it for their levels). */
public class MoreServiceDetailBean {
    private String des;
    private boolean isCheck;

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
