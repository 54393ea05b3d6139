/*
 * Bundles a top score, a count of students and a list of per-subject entries as plain fields with
 * accessors and no computation. topScore is not derived from the list here.
 */
package com.taldezo.erpandroidapp.domain.service.java;

import com.taldezo.erpandroidapp.domain.service.ExamStudentSubjectAnalysis;

import java.math.BigDecimal;
import java.util.List;

/**
 * Class-wide analysis of an exam: top score, students who appeared and per-subject scores.
 */
public class EDOTestAnalysis {
    /**
     * topScore is BigDecimal, so compare it with compareTo, since equals also weighs scale.
     */
    private BigDecimal topScore;
    private Integer studentsAppeared;
    /**
     * The getter returns the held list itself, so a caller that sorts or edits it changes this
     * object's list; it is null until set.
     */
    private List<ExamStudentSubjectAnalysis> subjectAnalysis;

    public BigDecimal getTopScore() {
        return topScore;
    }

    public void setTopScore(BigDecimal topScore) {
        this.topScore = topScore;
    }

    public Integer getStudentsAppeared() {
        return studentsAppeared;
    }

    public void setStudentsAppeared(Integer studentsAppeared) {
        this.studentsAppeared = studentsAppeared;
    }

    public List<ExamStudentSubjectAnalysis> getSubjectAnalysis() {
        return subjectAnalysis;
    }

    public void setSubjectAnalysis(List<ExamStudentSubjectAnalysis> subjectAnalysis) {
        this.subjectAnalysis = subjectAnalysis;
    }
}
