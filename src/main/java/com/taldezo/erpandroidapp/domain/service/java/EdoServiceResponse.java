/*
 * Gathers every result a service call can return into one object: a status, optional single items
 * (student, institute, form, test, question) and lists (exams, subjects, lectures, packages,
 * posts, notifications, calendar, admins). Any field the reply does not fill keeps its default of
 * null. Readers should check status first and then null-check the exact field they need. No
 * accessor copies or validates anything.
 */
package com.taldezo.erpandroidapp.domain.service.java;

import com.taldezo.erpandroidapp.domain.service.ClassworkData;
import com.taldezo.erpandroidapp.domain.service.Exam;
import com.taldezo.erpandroidapp.domain.service.Post;
import com.taldezo.erpandroidapp.domain.service.Question;

import java.util.List;

/**
 * Answer of the app/service calls, read from JSON.
 */
public class EdoServiceResponse {
    /**
     * status may itself be null, and its statusCode is boxed, so test both before comparing the
     * code.
     */
    private ApiStatus status;
    private EdoStudent student;
    private EDOInstitute institute;
    private Form form;
    private Exam test;
    /**
     * Lists are returned as held, so sorting or filtering one in place changes this response's
     * list; copy it first if the original order is needed later.
     */
    private List<Exam> exams;
    private Question question;
    private List<EdoSubject> subjects;
    private List<ClassworkData> lectures;
    private List<EDOPackage> packages;
    private List<Post> posts;
    /**
     * EDONotification is Parcelable, so this list can be put into a Bundle as it is.
     */
    private List<EDONotification> notifications;
    private List<ScheduleCalendar> calendar;
    /**
     * admins reuses EDOInstitute as its element type, so each entry exposes id, name, status,
     * appUrl and logoUrl.
     */
    private List<EDOInstitute> admins;

    public ApiStatus getStatus() {
        return status;
    }

    public void setStatus(ApiStatus status) {
        this.status = status;
    }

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

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    public Exam getTest() {
        return test;
    }

    public void setTest(Exam test) {
        this.test = test;
    }

    public List<Exam> getExams() {
        return exams;
    }

    public void setExams(List<Exam> exams) {
        this.exams = exams;
    }

    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public List<EdoSubject> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<EdoSubject> subjects) {
        this.subjects = subjects;
    }

    public List<ClassworkData> getLectures() {
        return lectures;
    }

    public void setLectures(List<ClassworkData> lectures) {
        this.lectures = lectures;
    }

    public List<EDOPackage> getPackages() {
        return packages;
    }

    public void setPackages(List<EDOPackage> packages) {
        this.packages = packages;
    }

    public List<Post> getPosts() {
        return posts;
    }

    public void setPosts(List<Post> posts) {
        this.posts = posts;
    }

    public List<EDONotification> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<EDONotification> notifications) {
        this.notifications = notifications;
    }

    public List<ScheduleCalendar> getCalendar() {
        return calendar;
    }

    public void setCalendar(List<ScheduleCalendar> calendar) {
        this.calendar = calendar;
    }

    public List<EDOInstitute> getAdmins() {
        return admins;
    }

    public void setAdmins(List<EDOInstitute> admins) {
        this.admins = admins;
    }
}
