/*
 * Pairs a numeric status code with a text message, with plain accessors.
 */
package com.taldezo.erpandroidapp.domain.service.java;

/**
 * Status of a service answer: 200 is success.
 */
public class ApiStatus {
    /**
     * statusCode is boxed, so comparing it to an int with == throws NullPointerException when no
     * code was set.
     */
    private Integer statusCode;
    private String responseText;

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }
}
