/*
 * Plain data record for one message log entry: message type, owning user, receiving phone,
 * content, creation time and five provider result fields whose names start with ali. Getters
 * return fields unchanged. Every String setter trims its value, while the Integer and Date setters
 * store exactly what they are given.
 */
package com.raltazo.acebell.dto;

import java.util.Date;

public class SmsVmsLogs {

    private Integer id;

    private Integer msgType;

    private Integer userId;

    private String aliBizId;

    private String aliCallId;

    private String aliCode;

    private String aliMsg;

    private String aliReqId;

    private String content;

    private Date createTime;

    private String receivePhone;

    public String getAliBizId() {
        return aliBizId;
    }

    public String getAliCallId() {
        return aliCallId;
    }

    public String getAliCode() {
        return aliCode;
    }

    public String getAliMsg() {
        return aliMsg;
    }

    public String getAliReqId() {
        return aliReqId;
    }

    public String getContent() {
        return content;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Integer getId() {
        return id;
    }

    public Integer getMsgType() {
        return msgType;
    }

    public String getReceivePhone() {
        return receivePhone;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setAliBizId(String aliBizId) {
        // Null stays null; anything else loses leading and trailing whitespace, so "  abc " is
        // stored as "abc" and an all-space string becomes empty. The other String setters below
        // follow the same rule.
        this.aliBizId = aliBizId == null ? null : aliBizId.trim();
    }

    public void setAliCallId(String aliCallId) {
        this.aliCallId = aliCallId == null ? null : aliCallId.trim();
    }

    public void setAliCode(String aliCode) {
        this.aliCode = aliCode == null ? null : aliCode.trim();
    }

    public void setAliMsg(String aliMsg) {
        this.aliMsg = aliMsg == null ? null : aliMsg.trim();
    }

    public void setAliReqId(String aliReqId) {
        this.aliReqId = aliReqId == null ? null : aliReqId.trim();
    }

    public void setContent(String content) {
        this.content = content == null ? null : content.trim();
    }

    /**
     * The Date reference itself is stored, so later changes to the caller's Date object show
     * through getCreateTime.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setMsgType(Integer msgType) {
        this.msgType = msgType;
    }

    public void setReceivePhone(String receivePhone) {
        this.receivePhone = receivePhone == null ? null : receivePhone.trim();
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }


}
