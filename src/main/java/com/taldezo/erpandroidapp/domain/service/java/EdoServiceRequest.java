package com.taldezo.erpandroidapp.domain.service.java;

/**
 * Request body of the app/service calls, sent as JSON.
 */
public class EdoServiceRequest {
    private EdoStudent student;
    private EDOInstitute institute;
    private String token;
    private String requestType;

    public EdoStudent getStudent() {
        return student;
    }

    public void setStudent(EdoStudent student) {
        this.student = student;
    }

    public EDOInstitute getInstitute() {
        return institute;
    }

    public void setInstitute(EDOInstitute institute) {
        this.institute = institute;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }
}
