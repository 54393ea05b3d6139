/*
 * Holds a package's id, name, owning institute, status and recording address as plain fields.
 */
package com.taldezo.erpandroidapp.domain.service.java;

/**
 * A package (classroom) of an institute.
 */
public class EDOPackage {
    private Integer id;
    private String name;
    /**
     * The getter returns this same EDOInstitute object, so edits made through it change the
     * institute this package points to; it is null until set.
     */
    private EDOInstitute institute;
    private String status;
    private String recordingUrl;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EDOInstitute getInstitute() {
        return institute;
    }

    public void setInstitute(EDOInstitute institute) {
        this.institute = institute;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** A completed live session's recording, for download. */
    public String getRecordingUrl() {
        return recordingUrl;
    }
}
