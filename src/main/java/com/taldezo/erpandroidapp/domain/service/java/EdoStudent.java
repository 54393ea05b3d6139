/*
 * Holds a user's identity, contact details, login data, current package, fees, schedule and
 * analysis as plain fields with accessors and no logic. The same type appears in EdoServiceRequest
 * and EdoServiceResponse, so one class covers what the app sends and what it gets back, and which
 * fields are filled depends on the call. Nested objects and lists are kept and returned by
 * reference, so edits through a getter reach this object.
 */
package com.taldezo.erpandroidapp.domain.service.java;

import java.util.List;

/**
 * A student (or teacher) as the services send and take it.
 */
public class EdoStudent {
    /**
     * id is a boxed Integer but instituteId is a String, and EDOInstitute's id is an Integer.
     * Comparing across them needs a conversion such as Integer.parseInt, which throws
     * NumberFormatException on text that is not a number.
     */
    private Integer id;
    private String name;
    private String rollNo;
    private String password;
    private String instituteId;
    private String accessType;
    private String phone;
    private String email;
    private String casteCategory;
    private String gender;
    /**
     * dob is a String with no format enforced here, so parsing it is up to the reader.
     */
    private String dob;
    private String token;
    /**
     * passwordChanged is a boxed Boolean, so an if on it unboxes it and throws
     * NullPointerException on null; Boolean.TRUE.equals(getPasswordChanged()) reads null as false
     * instead.
     */
    private Boolean passwordChanged;
    /**
     * passwordTimestamp is a boxed Long and may be null, so unboxing it without a check throws.
     */
    private Long passwordTimestamp;
    private String profilePic;
    /**
     * currentPackage points to an EDOPackage, which in turn points to an EDOInstitute, so
     * institute details can also be reached as getCurrentPackage().getInstitute(), with a null
     * check at each step.
     */
    private EDOPackage currentPackage;
    private String username;
    private String parentMobileNo;
    private String referrer;
    private Form form;
    /**
     * feesList, schedule and analysis may each be null, so iterate or read them only after a null
     * check.
     */
    private List<EdoStudentFees> feesList;
    private List<Schedule> schedule;
    private StudentAnalysis analysis;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRollNo() {
        return rollNo;
    }

    public void setRollNo(String rollNo) {
        this.rollNo = rollNo;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getInstituteId() {
        return instituteId;
    }

    public void setInstituteId(String instituteId) {
        this.instituteId = instituteId;
    }

    public String getAccessType() {
        return accessType;
    }

    public void setAccessType(String accessType) {
        this.accessType = accessType;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCasteCategory() {
        return casteCategory;
    }

    public void setCasteCategory(String casteCategory) {
        this.casteCategory = casteCategory;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Boolean getPasswordChanged() {
        return passwordChanged;
    }

    public void setPasswordChanged(Boolean passwordChanged) {
        this.passwordChanged = passwordChanged;
    }

    public Long getPasswordTimestamp() {
        return passwordTimestamp;
    }

    public void setPasswordTimestamp(Long passwordTimestamp) {
        this.passwordTimestamp = passwordTimestamp;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public EDOPackage getCurrentPackage() {
        return currentPackage;
    }

    public void setCurrentPackage(EDOPackage currentPackage) {
        this.currentPackage = currentPackage;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getParentMobileNo() {
        return parentMobileNo;
    }

    public void setParentMobileNo(String parentMobileNo) {
        this.parentMobileNo = parentMobileNo;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    public List<EdoStudentFees> getFeesList() {
        return feesList;
    }

    public void setFeesList(List<EdoStudentFees> feesList) {
        this.feesList = feesList;
    }

    public List<Schedule> getSchedule() {
        return schedule;
    }

    public void setSchedule(List<Schedule> schedule) {
        this.schedule = schedule;
    }

    public StudentAnalysis getAnalysis() {
        return analysis;
    }

    public void setAnalysis(StudentAnalysis analysis) {
        this.analysis = analysis;
    }
}
