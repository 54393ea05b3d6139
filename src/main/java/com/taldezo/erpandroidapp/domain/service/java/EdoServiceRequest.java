/*
 * Collects every input a service call might need as optional fields with accessors: caller
 * identity, token, request type, date and time filters, paging, subject, and the exam, question or
 * feedback being sent. A caller sets only the fields its call uses and leaves the rest null. The
 * class applies no defaults or checks, so which fields a request type needs is decided outside it.
 */
package com.taldezo.erpandroidapp.domain.service.java;

import com.taldezo.erpandroidapp.domain.service.Exam;
import com.taldezo.erpandroidapp.domain.service.Question;

import java.util.Date;

/**
 * Request body of the app/service calls, sent as JSON.
 */
public class EdoServiceRequest {
    private EdoStudent student;
    private EDOInstitute institute;
    /**
     * token is a separate field from EdoStudent's token, and this class never copies one into the
     * other, so set the one the call reads.
     */
    private String token;
    private String requestType;
    private Form form;
    private Schedule schedule;
    /**
     * startTime and endTime are Strings while fromDate is a Date, and no format is fixed here, so
     * callers have to produce what the receiver parses.
     */
    private String startTime;
    private String endTime;
    private Date fromDate;
    private String searchFilter;
    private String sortFilter;
    /**
     * startIndex is a boxed paging offset; null and 0 are distinct values here, and nothing checks
     * that it is non-negative.
     */
    private Integer startIndex;
    private Integer subjectId;
    /**
     * test, question and feedback hold references to the caller's objects, not copies, so changing
     * those objects before the request is serialized changes what is sent.
     */
    private Exam test;
    private Question question;
    private EdoFeedback feedback;

    public EdoStudent getStudent() {
        return student;
    }

    public void setStudent(EdoStudent student) {
        this.student = student;
    }

    public EDOInstitute getInstitute() {
        return institute;
    }

    public void setInstitute(EDOInstitute institute) {
        this.institute = institute;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }

    public String getSortFilter() {
        return sortFilter;
    }

    public void setSortFilter(String sortFilter) {
        this.sortFilter = sortFilter;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
    }

    public Integer getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Integer subjectId) {
        this.subjectId = subjectId;
    }

    public Exam getTest() {
        return test;
    }

    public void setTest(Exam test) {
        this.test = test;
    }

    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public EdoFeedback getFeedback() {
        return feedback;
    }

    public void setFeedback(EdoFeedback feedback) {
        this.feedback = feedback;
    }
}
