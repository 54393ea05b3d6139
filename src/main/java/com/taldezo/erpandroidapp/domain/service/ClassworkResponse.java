/*
 * Holds a list of ClassworkData, a lastRecord number and a list of SchoolSubject counts. Each is
 * stored and returned as given.
 */
package com.taldezo.erpandroidapp.domain.service;

import java.util.List;

public class ClassworkResponse {
    private List<ClassworkData> classworkData;
    /**
     * Boxed Integer, so it stays null when no value was set; unboxing it to int would then throw.
     */
    private Integer lastRecord;
    private List<SchoolSubject> subjectCounts;

    public void setClassworkData(List<ClassworkData> classworkData) {
        this.classworkData = classworkData;
    }

    public List<ClassworkData> getClassworkData() {
        return classworkData;
    }

    public Integer getLastRecord() {
        return lastRecord;
    }

    public void setLastRecord(Integer lastRecord) {
        this.lastRecord = lastRecord;
    }

    public List<SchoolSubject> getSubjectCounts() {
        return subjectCounts;
    }

    public void setSubjectCounts(List<SchoolSubject> subjectCounts) {
        this.subjectCounts = subjectCounts;
    }
}
