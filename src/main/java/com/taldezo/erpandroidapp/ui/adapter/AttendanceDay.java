package com.taldezo.erpandroidapp.ui.adapter;

import com.taldezo.erpandroidapp.domain.service.java.Schedule;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One day of the attendance list: the day, its attendance percentage and its sessions. setDate
 * takes the day as yyyy-MM-dd (Schedule.getDate()); text in another form leaves the date null.
 */
public class AttendanceDay {
    private Date date;
    private BigDecimal percentage;
    private List<Schedule> schedules;

    public Date getDate() {
        return date;
    }

    public void setDate(String date) {
        try {
            this.date = date == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
        } catch (ParseException e) {
            this.date = null;
        }
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }

    public List<Schedule> getSchedules() {
        return schedules;
    }

    public void setSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
    }
}
