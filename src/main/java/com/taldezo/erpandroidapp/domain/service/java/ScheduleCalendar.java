package com.taldezo.erpandroidapp.domain.service.java;

/**
 * A date of the academic calendar; dateString is yyyy-MM-dd.
 */
public class ScheduleCalendar {
    private String dateString;

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }
}
