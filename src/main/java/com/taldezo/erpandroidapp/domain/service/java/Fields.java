/*
 * Mutable bean for one form field: id, field name, input type, value and option list, each stored
 * and returned exactly as given.
 */
package com.taldezo.erpandroidapp.domain.service.java;

import java.util.List;

/**
 * One field of a form: its input type, name, options and value.
 */
public class Fields {
    private Integer id;
    private String fieldName;
    private String inputType;
    /**
     * value is a single String whatever inputType holds; nothing here checks it against options.
     */
    private String value;
    /**
     * setOptions keeps the caller's list reference rather than a copy, so later edits to that list
     * appear through getOptions.
     */
    private List<String> options;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<String> getOptions() {
        return options;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }
}
