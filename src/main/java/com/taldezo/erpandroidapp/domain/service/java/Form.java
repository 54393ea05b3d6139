/*
 * Mutable bean pairing a form id with its list of Fields, plus assignedTo text and a student id,
 * all stored and returned unchanged.
 */
package com.taldezo.erpandroidapp.domain.service.java;

import java.util.List;

/**
 * The institute's profile form with its fields.
 */
public class Form {
    private Integer formId;
    /**
     * The list is shared by reference with callers of setFields and getFields, so editing a Fields
     * inside it changes this form's state.
     */
    private List<Fields> fields;
    private String assignedTo;
    private Integer studentId;

    public Integer getFormId() {
        return formId;
    }

    public void setFormId(Integer formId) {
        this.formId = formId;
    }

    public List<Fields> getFields() {
        return fields;
    }

    public void setFields(List<Fields> fields) {
        this.fields = fields;
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
    }

    public Integer getStudentId() {
        return studentId;
    }

    public void setStudentId(Integer studentId) {
        this.studentId = studentId;
    }
}
