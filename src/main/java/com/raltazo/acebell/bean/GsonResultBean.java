/*
 * A generic envelope whose T is chosen for each call. There are no setters, so the fields are set
 * only by whatever writes them directly. status must be compared as a string, for example
 * "0".equals(getStatus()).
 */
package com.raltazo.acebell.bean;

/**
 * Envelope of the backend's JSON replies: {"status":"0", "data":..., "error":...}. status is a
 * string: "0" ok, negative codes for the failures each call documents.
 */
public class GsonResultBean<T> {
    private String status;
    private T data;
    private String error;

    public String getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public String getError() {
        return error;
    }
}
