/*
 * Plain data record of per-user counters and flags for two notification kinds, one group prefixed
 * sms and one prefixed vms. Each group has a total count, a remaining count, a state and one more
 * flag (smsIsSend, vmsIsCall). Every field is a boxed Integer stored and returned without checks,
 * so any of them may be null and callers must test before unboxing.
 */
package com.raltazo.acebell.dto;

public class UserCloudNotify {

    private Integer id;

    private Integer userId;

    private Integer smsTotalCount;

    /**
     * Nothing here ties smsLeftCount to smsTotalCount, or vmsLeftCount to vmsTotalCount, so a
     * remaining count can exceed its total or go negative.
     */
    private Integer smsLeftCount;

    private Integer vmsTotalCount;

    private Integer vmsLeftCount;

    private Integer vmsIsCall;

    private Integer smsState;

    private Integer vmsState;

    private Integer smsIsSend;

    public Integer getId() {
        return id;
    }

    public Integer getSmsIsSend() {
        return smsIsSend;
    }

    public Integer getSmsLeftCount() {
        return smsLeftCount;
    }

    public Integer getSmsState() {
        return smsState;
    }

    public Integer getSmsTotalCount() {
        return smsTotalCount;
    }

    public Integer getUserId() {
        return userId;
    }

    public Integer getVmsIsCall() {
        return vmsIsCall;
    }

    public Integer getVmsLeftCount() {
        return vmsLeftCount;
    }

    public Integer getVmsState() {
        return vmsState;
    }

    public Integer getVmsTotalCount() {
        return vmsTotalCount;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setSmsIsSend(Integer smsIsSend) {
        this.smsIsSend = smsIsSend;
    }

    public void setSmsLeftCount(Integer smsLeftCount) {
        this.smsLeftCount = smsLeftCount;
    }

    public void setSmsState(Integer smsState) {
        this.smsState = smsState;
    }

    public void setSmsTotalCount(Integer smsTotalCount) {
        this.smsTotalCount = smsTotalCount;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public void setVmsIsCall(Integer vmsIsCall) {
        this.vmsIsCall = vmsIsCall;
    }

    public void setVmsLeftCount(Integer vmsLeftCount) {
        this.vmsLeftCount = vmsLeftCount;
    }

    public void setVmsState(Integer vmsState) {
        this.vmsState = vmsState;
    }

    public void setVmsTotalCount(Integer vmsTotalCount) {
        this.vmsTotalCount = vmsTotalCount;
    }


}
