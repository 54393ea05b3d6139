/*
 * Holds an uploaded file's id and address, plus a correction address and correction marks, as
 * plain fields with accessors.
 */
package com.taldezo.erpandroidapp.domain.service.java;

import java.math.BigDecimal;

/**
 * An uploaded answer image of a descriptive question, with its correction when there is one.
 */
public class EdoAnswerFile {
    private Integer id;
    private String fileUrl;
    /**
     * correctionUrl and correctionMarks are set independently and either can be null, so check
     * each before use; no rule here ties the marks to a present correction.
     */
    private String correctionUrl;
    private BigDecimal correctionMarks;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getCorrectionUrl() {
        return correctionUrl;
    }

    public void setCorrectionUrl(String correctionUrl) {
        this.correctionUrl = correctionUrl;
    }

    public BigDecimal getCorrectionMarks() {
        return correctionMarks;
    }

    public void setCorrectionMarks(BigDecimal correctionMarks) {
        this.correctionMarks = correctionMarks;
    }
}
