/*
 * Plain holder for one goal entry: a Chapter, the assignee's name, picture and id, schedule and
 * goal ids, a status with a count, and a date. Every field has a getter and a setter that store
 * and return the value as given, with no checks, so each field stays null until set.
 */
package com.taldezo.erpandroidapp.domain.service;

import java.util.Date;

public class Goals {
    /**
     * A nested Chapter object kept by reference, so changes to it show through getChapter.
     */
    private Chapter chapter;
    /**
     * assignedToName, assignedToProfilePic and assignedToId are set separately; nothing keeps them
     * describing the same person.
     */
    private String assignedToName;
    private String assignedToProfilePic;
    private Integer assignedToId;
    /**
     * scheduleId, scheduleDataId, goalId and assignedToId are boxed Integers that stay null when
     * unset; unboxing them to int would then throw.
     */
    private Integer scheduleId;
    /**
     * status and statusCount are independent; setting status leaves statusCount unchanged.
     */
    private String status;
    /**
     * java.util.Date is mutable and is stored and returned by reference, so a caller that changes
     * it changes this object's date.
     */
    private Date date;
    private Integer scheduleDataId;
    private Integer goalId;
    private Integer statusCount;

    public Chapter getChapter() {
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    public Integer getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(Integer scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Integer getScheduleDataId() {
        return scheduleDataId;
    }

    public void setScheduleDataId(Integer scheduleDataId) {
        this.scheduleDataId = scheduleDataId;
    }

    public String getAssignedToName() {
        return assignedToName;
    }

    public void setAssignedToName(String assignedToName) {
        this.assignedToName = assignedToName;
    }

    public Integer getAssignedToId() {
        return assignedToId;
    }

    public void setAssignedToId(Integer assignedToId) {
        this.assignedToId = assignedToId;
    }

    public String getAssignedToProfilePic() {
        return assignedToProfilePic;
    }

    public void setAssignedToProfilePic(String assignedToProfilePic) {
        this.assignedToProfilePic = assignedToProfilePic;
    }

    public Integer getGoalId() {
        return goalId;
    }

    public void setGoalId(Integer goalId) {
        this.goalId = goalId;
    }

    public Integer getStatusCount() {
        return statusCount;
    }

    public void setStatusCount(Integer statusCount) {
        this.statusCount = statusCount;
    }

}
