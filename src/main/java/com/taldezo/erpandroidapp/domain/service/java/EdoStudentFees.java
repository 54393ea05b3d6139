/*
 * Holds one fee's title, due date, amount, paid amount, status and public id as plain fields with
 * accessors. Nothing here computes a balance or updates the status.
 */
package com.taldezo.erpandroidapp.domain.service.java;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One fee of a student; status is "Paid" once paid.
 */
public class EdoStudentFees {
    private String feeTitle;
    private Date dueDate;
    /**
     * amount and paidAmount are separate BigDecimals. An outstanding balance is
     * amount.subtract(paidAmount), so 5000 minus 2000 gives 3000, but either may be null, so check
     * both first.
     */
    private BigDecimal amount;
    private BigDecimal paidAmount;
    /**
     * status is a plain String, so a constant-first equals call on it tolerates null where
     * status.equals would throw.
     */
    private String status;
    private String publicId;

    public String getFeeTitle() {
        return feeTitle;
    }

    public void setFeeTitle(String feeTitle) {
        this.feeTitle = feeTitle;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(BigDecimal paidAmount) {
        this.paidAmount = paidAmount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPublicId() {
        return publicId;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }
}
