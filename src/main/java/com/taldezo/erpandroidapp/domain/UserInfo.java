/*
 * Mutable bean for the logged-in user's profile: one private field per property with a
 * pass-through getter and setter and no other logic. Setters store values unchecked and getters
 * return them as they are, so nothing here guarantees that a field is present. Every field is a
 * wrapper or String type and is null until set.
 */
package com.taldezo.erpandroidapp.domain;

/**
 * The logged-in user, kept as JSON in the shared preferences under "userProfile".
 */
public class UserInfo {
    /**
     * id and loginId are separate Integer fields, and nothing in this class ties one to the other.
     */
    private Integer id;
    private Integer loginId;
    /**
     * universalToken and token are independent strings; the class neither derives one from the
     * other nor checks either.
     */
    private String universalToken;
    private String token;
    /**
     * instituteId and instituteName are set separately, and nothing checks that they describe the
     * same institute.
     */
    private Integer instituteId;
    private String instituteName;
    private String firstName;
    private String username;
    private String rollNo;
    private String type;
    private String email;
    private String phone;
    private String caste;
    private String gender;
    /**
     * dob is a plain String, so its format is whatever the setter was given; no date parsing
     * happens here.
     */
    private String dob;
    private String parentMobile;
    private String profilePic;
    /**
     * passwordChanged is a Boolean with three states: true, false, and null when never set.
     * Unboxing it directly into a boolean throws NullPointerException on null.
     */
    private Boolean passwordChanged;
    /**
     * passwordTimestamp is a Long whose unit this class does not fix; it is null when unset, and
     * unboxing null throws.
     */
    private Long passwordTimestamp;
    private Integer formId;
    /**
     * fullName is stored on its own and is not built from firstName, so the two can disagree.
     */
    private String fullName;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getLoginId() {
        return loginId;
    }

    public void setLoginId(Integer loginId) {
        this.loginId = loginId;
    }

    public String getUniversalToken() {
        return universalToken;
    }

    public void setUniversalToken(String universalToken) {
        this.universalToken = universalToken;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Integer getInstituteId() {
        return instituteId;
    }

    public void setInstituteId(Integer instituteId) {
        this.instituteId = instituteId;
    }

    public String getInstituteName() {
        return instituteName;
    }

    public void setInstituteName(String instituteName) {
        this.instituteName = instituteName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRollNo() {
        return rollNo;
    }

    public void setRollNo(String rollNo) {
        this.rollNo = rollNo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCaste() {
        return caste;
    }

    public void setCaste(String caste) {
        this.caste = caste;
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

    public String getParentMobile() {
        return parentMobile;
    }

    public void setParentMobile(String parentMobile) {
        this.parentMobile = parentMobile;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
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

    public Integer getFormId() {
        return formId;
    }

    public void setFormId(Integer formId) {
        this.formId = formId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
