package com.taldezo.erpandroidapp.domain.service.java;

import java.math.BigDecimal;

/**
 * A student's attendance analysis; score is a percentage.
 */
public class StudentAnalysis {
    private BigDecimal score;

    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }
}
