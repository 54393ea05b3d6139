/*
 * Holds a list of ExamData and a lastRecord Integer; both are stored and returned as given and are
 * null until set.
 */
package com.taldezo.erpandroidapp.domain.service;

import java.util.List;

public class ExamsResponse {
    private List<ExamData> exams;
    private Integer lastRecord;

    public List<ExamData> getExams() {
        return exams;
    }

    public void setExams(List<ExamData> exams) {
        this.exams = exams;
    }

    public Integer getLastRecord() {
        return lastRecord;
    }

    public void setLastRecord(Integer lastRecord) {
        this.lastRecord = lastRecord;
    }
}
