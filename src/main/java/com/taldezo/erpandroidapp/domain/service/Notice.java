/*
 * Mutable holder of one notice's title, description, start date and file link, with no checks in
 * its setters. start_date is a java.util.Date returned by reference, so changing the object from
 * getStart_date alters this notice; file_url is null until set.
 */
package com.taldezo.erpandroidapp.domain.service;

import java.util.Date;

/**
 * A notice of the institute.
 */
public class Notice {
    private String title;
    private String description;
    private Date start_date;
    private String file_url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getStart_date() {
        return start_date;
    }

    public void setStart_date(Date start_date) {
        this.start_date = start_date;
    }

    public String getFile_url() {
        return file_url;
    }

    public void setFile_url(String file_url) {
        this.file_url = file_url;
    }
}
