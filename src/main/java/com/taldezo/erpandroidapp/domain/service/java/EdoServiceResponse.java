package com.taldezo.erpandroidapp.domain.service.java;

/**
 * Answer of the app/service calls, read from JSON.
 */
public class EdoServiceResponse {
    private ApiStatus status;
    private EdoStudent student;
    private EDOInstitute institute;
    private Form form;

    public ApiStatus getStatus() {
        return status;
    }

    public void setStatus(ApiStatus status) {
        this.status = status;
    }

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

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }
}
