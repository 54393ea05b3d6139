/*
 * Plain holder for one section's settings. Setters store values unchecked, so the status strings
 * are not enforced here and any string, or null, can be set.
 */
package com.taldezo.erpandroidapp.domain.service;

/**
 * State of one section of a sectioned exam: duration in seconds, status null, "STARTED" or
 * "COMPLETED".
 */
public class EdoTestSectionSettings {
    private String section;
    private Integer duration;
    private String status;
    /**
     * allowSubmit is a String, not a boolean, so callers compare its text; it is null until set.
     */
    private String allowSubmit;

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAllowSubmit() {
        return allowSubmit;
    }

    public void setAllowSubmit(String allowSubmit) {
        this.allowSubmit = allowSubmit;
    }
}
