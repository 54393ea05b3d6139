/*
 * Mutable bean for one classroom subject: its id and name, the owning classroom's id and name, an
 * icon URL, its chapter list and an unread count. Each getter returns exactly what the matching
 * setter stored, with no checks or conversion.
 */
package com.taldezo.erpandroidapp.domain.service.java;

import com.taldezo.erpandroidapp.domain.service.Chapter;

import java.util.List;

/**
 * A subject of a classroom, with its chapters.
 */
public class EdoSubject {
    /**
     * All fields are boxed types, so each stays null until its setter runs; callers that unbox id,
     * classroomId or unreadCount must handle null first.
     */
    private Integer id;
    private String subjectName;
    private Integer classroomId;
    private String classroomName;
    private String iconUrl;
    /**
     * setChapters stores the caller's list reference itself and getChapters returns that same
     * object, so changes made through either side show in both.
     */
    private List<Chapter> chapters;
    private Integer unreadCount;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public Integer getClassroomId() {
        return classroomId;
    }

    public void setClassroomId(Integer classroomId) {
        this.classroomId = classroomId;
    }

    public String getClassroomName() {
        return classroomName;
    }

    public void setClassroomName(String classroomName) {
        this.classroomName = classroomName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }

    public Integer getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(Integer unreadCount) {
        this.unreadCount = unreadCount;
    }
}
