/*
 * Plain holder for one exam record's fields, each with a getter and a setter that store and return
 * the value unchanged. Nothing checks a value or relates one field to another, so every field
 * stays null until its setter is called.
 */
package com.taldezo.erpandroidapp.domain.service;

import com.taldezo.erpandroidapp.domain.service.java.EDOTestAnalysis;

import java.math.BigDecimal;
import java.util.Date;

public class ExamData {
    /**
     * Numeric fields use boxed types, so each can be null; unboxing a null into int or long
     * throws.
     */
    private Integer id;
    private String exam_name;
    /**
     * exam_start_date and startDateString are separate fields, and setting one does not update the
     * other; a caller that needs both must set both.
     */
    private Date exam_start_date;
    /**
     * BigDecimal keeps the marks as an exact decimal rather than a rounded floating-point value.
     */
    private BigDecimal total_marks;
    /**
     * created_at and created_date are two distinct Date fields with independent accessors.
     */
    private Date created_at;
    /**
     * status, studentExamStatus and examStatus are three independent free strings; the class
     * defines no allowed values for any of them.
     */
    private String status;
    /**
     * Like the start date, the end date has a separate string form in endDateString that is not
     * kept in step with it.
     */
    private Date exam_end_date;
    private Integer duration;
    private Date created_date;
    /**
     * no_of_questions and questionsAdded are separate counts; nothing compares them or limits
     * either.
     */
    private Integer no_of_questions;
    private String exam_type;
    private Integer questionsAdded;
    private String studentExamStatus;
    private String examStatus;
    /**
     * A Long, unlike the Integer counters, so it can hold values beyond the int range.
     */
    private Long secsLeft;
    /**
     * An Integer rather than a boolean; any number, or null, can be stored.
     */
    private Integer offline;
    /**
     * showQuestionPaper and testUi are plain strings with no allowed values defined here.
     */
    private String showQuestionPaper;
    private String testUi;
    private String startDateString;
    private String endDateString;
    /**
     * A nested EDOTestAnalysis object, stored by reference and null unless set.
     */
    private EDOTestAnalysis testAnalysis;

    /**
     * Returns the stored reference itself, so changes made through it show in this object.
     */
    public EDOTestAnalysis getTestAnalysis() {
        return testAnalysis;
    }

    public void setTestAnalysis(EDOTestAnalysis testAnalysis) {
        this.testAnalysis = testAnalysis;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getExam_name() {
        return exam_name;
    }

    public void setExam_name(String exam_name) {
        this.exam_name = exam_name;
    }

    public Date getExam_start_date() {
        return exam_start_date;
    }

    public void setExam_start_date(Date exam_start_date) {
        this.exam_start_date = exam_start_date;
    }

    public BigDecimal getTotal_marks() {
        return total_marks;
    }

    public void setTotal_marks(BigDecimal total_marks) {
        this.total_marks = total_marks;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getExam_end_date() {
        return exam_end_date;
    }

    public void setExam_end_date(Date exam_end_date) {
        this.exam_end_date = exam_end_date;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Date getCreated_date() {
        return created_date;
    }

    public void setCreated_date(Date created_date) {
        this.created_date = created_date;
    }

    public Integer getNo_of_questions() {
        return no_of_questions;
    }

    public void setNo_of_questions(Integer no_of_questions) {
        this.no_of_questions = no_of_questions;
    }

    public String getExam_type() {
        return exam_type;
    }

    public void setExam_type(String exam_type) {
        this.exam_type = exam_type;
    }

    public Integer getQuestionsAdded() {
        return questionsAdded;
    }

    public void setQuestionsAdded(Integer questionsAdded) {
        this.questionsAdded = questionsAdded;
    }

    public String getStudentExamStatus() {
        return studentExamStatus;
    }

    public void setStudentExamStatus(String studentExamStatus) {
        this.studentExamStatus = studentExamStatus;
    }

    public String getExamStatus() {
        return examStatus;
    }

    public void setExamStatus(String examStatus) {
        this.examStatus = examStatus;
    }

    public Long getSecsLeft() {
        return secsLeft;
    }

    public void setSecsLeft(Long secsLeft) {
        this.secsLeft = secsLeft;
    }

    public Integer getOffline() {
        return offline;
    }

    public void setOffline(Integer offline) {
        this.offline = offline;
    }

    public String getShowQuestionPaper() {
        return showQuestionPaper;
    }

    public void setShowQuestionPaper(String showQuestionPaper) {
        this.showQuestionPaper = showQuestionPaper;
    }

    public String getTestUi() {
        return testUi;
    }

    public void setTestUi(String testUi) {
        this.testUi = testUi;
    }

    public String getStartDateString() {
        return startDateString;
    }

    public void setStartDateString(String startDateString) {
        this.startDateString = startDateString;
    }

    public String getEndDateString() {
        return endDateString;
    }

    public void setEndDateString(String endDateString) {
        this.endDateString = endDateString;
    }
}
