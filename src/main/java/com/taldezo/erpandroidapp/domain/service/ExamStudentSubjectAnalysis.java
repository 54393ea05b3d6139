/*
 * Pairs a subject name with a BigDecimal score; both are null until set. Scores with equal value
 * but different scales, such as 5.0 and 5.00, are unequal under equals.
 */
package com.taldezo.erpandroidapp.domain.service;

import java.math.BigDecimal;

/**
 * A student's score in one subject of an exam.
 */
public class ExamStudentSubjectAnalysis {
    private String subject;
    private BigDecimal score;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }
}
