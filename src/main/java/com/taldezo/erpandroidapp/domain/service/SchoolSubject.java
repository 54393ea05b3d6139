package com.taldezo.erpandroidapp.domain.service;

/**
 * A subject entry of the subject strip; subject is the subject id, null for "General".
 */
public class SchoolSubject {
    private Integer subject;
    private String subject_name;
    private Integer unreadCount;

    public Integer getSubject() {
        return subject;
    }

    public void setSubject(Integer subject) {
        this.subject = subject;
    }

    public String getSubject_name() {
        return subject_name;
    }

    public void setSubject_name(String subject_name) {
        this.subject_name = subject_name;
    }

    public Integer getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(Integer unreadCount) {
        this.unreadCount = unreadCount;
    }
}
