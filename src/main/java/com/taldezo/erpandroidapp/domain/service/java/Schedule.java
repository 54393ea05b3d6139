/*
 * Mutable bean for one scheduled session, holding its timing, attendance, classroom and goals.
 * Every property but date is stored as given. date is held as text but can only be set from a
 * Date, so getDate returns a String while setDate takes a Date.
 */
package com.taldezo.erpandroidapp.domain.service.java;

import com.taldezo.erpandroidapp.domain.service.Goals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A scheduled session of a day, with the student's attendance. date is the day as yyyy-MM-dd (the
 * attendance screen groups sessions by it); setDate(Date) writes a day in that form.
 */
public class Schedule {
    private String title;
    private String type;
    /**
     * Only setDate writes this field, so it is either null or a yyyy-MM-dd string.
     */
    private String date;
    private String startsAt;
    private String endsAt;
    /**
     * The Date object is kept and returned by reference, so mutating it elsewhere changes this
     * schedule too.
     */
    private Date conductedAt;
    private Integer swipeType;
    private Boolean present;
    private BigDecimal attendance;
    private EDOClassroom classroom;
    private List<Goals> goals;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(Date date) {
        // A null Date clears the field instead of throwing. The formatter uses the default time
        // zone, so the day written depends on the device's zone. Locale.US keeps the digits ASCII
        // in every device locale. Each call builds its own formatter, so no SimpleDateFormat
        // instance is shared between threads.
        this.date = date == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    public String getStartsAt() {
        return startsAt;
    }

    public void setStartsAt(String startsAt) {
        this.startsAt = startsAt;
    }

    public String getEndsAt() {
        return endsAt;
    }

    public void setEndsAt(String endsAt) {
        this.endsAt = endsAt;
    }

    public Date getConductedAt() {
        return conductedAt;
    }

    public void setConductedAt(Date conductedAt) {
        this.conductedAt = conductedAt;
    }

    public Integer getSwipeType() {
        return swipeType;
    }

    public void setSwipeType(Integer swipeType) {
        this.swipeType = swipeType;
    }

    public Boolean getPresent() {
        return present;
    }

    public void setPresent(Boolean present) {
        this.present = present;
    }

    public BigDecimal getAttendance() {
        return attendance;
    }

    public void setAttendance(BigDecimal attendance) {
        this.attendance = attendance;
    }

    public EDOClassroom getClassroom() {
        return classroom;
    }

    public void setClassroom(EDOClassroom classroom) {
        this.classroom = classroom;
    }

    public List<Goals> getGoals() {
        return goals;
    }

    public void setGoals(List<Goals> goals) {
        this.goals = goals;
    }
}
