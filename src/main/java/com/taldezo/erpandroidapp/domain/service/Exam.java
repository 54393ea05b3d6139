/*
 * Mutable data holder for one exam across its lifecycle: the questions in test, timing, section
 * state, proctoring and device fields, and results such as score, rank and analysis. Every member
 * is a private field with a pass-through getter and setter, with no validation and no derived
 * values. Related fields (duration versus minLeft and secLeft, endDate versus endDateString,
 * sections versus sectionStatus) stay consistent only if callers keep them so. Lists and Dates are
 * returned by reference, so changes made through a getter's result are seen by every holder of
 * this Exam.
 */
package com.taldezo.erpandroidapp.domain.service;

import com.taldezo.erpandroidapp.domain.service.java.EDOTestAnalysis;
import com.taldezo.erpandroidapp.domain.service.java.EdoAnswerFile;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * An exam (test) with its questions, timing, section state and, after submission, its result.
 * duration is in seconds; minLeft and secLeft are the time left.
 */
public class Exam {
    private Integer id;
    private String name;
    /**
     * noOfQuestions is a separate count and is not updated when this list changes.
     */
    private List<Question> test;
    /**
     * duration is an Integer while minLeft and secLeft are Long. Mixing them in arithmetic unboxes
     * each one and throws NullPointerException if any is null, and this class never computes the
     * time left from duration.
     */
    private Integer duration;
    private Integer noOfQuestions;
    /**
     * totalMarks and score are BigDecimal, so compare them with compareTo rather than equals:
     * equals treats 10.0 and 10.00 as different because their scales differ.
     */
    private BigDecimal totalMarks;
    private Date startDate;
    private Date endDate;
    /**
     * endDateString is kept apart from endDate, and setEndDate does not refresh it.
     */
    private String endDateString;
    private String instructions;
    private Long minLeft;
    private Long secLeft;
    /**
     * sectionSettings is an Integer, not a boolean, and this class attaches no meaning to its
     * values; it is null until set.
     */
    private Integer sectionSettings;
    /**
     * currentSection is a separate reference from the entries of sectionStatus. Setting one does
     * not change the other, so the same section can exist as two objects that drift apart unless
     * callers store the same instance.
     */
    private EdoTestSectionSettings currentSection;
    private List<EdoTestSectionSettings> sectionStatus;
    /**
     * Section names are plain strings, and nothing checks that each matches the section field of
     * an entry in sectionStatus.
     */
    private List<String> sections;
    private Integer pauseTimeout;
    /**
     * These three related display fields use different types (two Strings and an Integer), so each
     * must be compared by its own type.
     */
    private String showQuestionPaper;
    private String showResult;
    private Integer showRank;
    /**
     * rank is stored whatever showRank holds; this class does not gate one on the other.
     */
    private Integer rank;
    private EDOTestAnalysis analysis;
    /**
     * solvedCount, correctCount and flaggedCount are stored counts, not computed from test, so
     * they go stale after answers change until they are set again.
     */
    private Integer solvedCount;
    private Integer correctCount;
    private Integer flaggedCount;
    private BigDecimal score;
    private String omrSheetImageUrl;
    private String questionPaperPdf;
    /**
     * offlineConduction is an Integer and acceptLocation is a String; both are null until set and
     * neither is checked.
     */
    private Integer offlineConduction;
    private String acceptLocation;
    private String testUi;
    /**
     * jeeMaxNumeric may be null, and membership of jeeNewFormatSections is not checked against
     * sections.
     */
    private Integer jeeMaxNumeric;
    private List<String> jeeNewFormatSections;
    private String imgProctor;
    private String proctoringImage;
    /**
     * answerFiles is null until set, so callers must create the list before adding to it. Once
     * set, it is returned by reference, so adding through getAnswerFiles changes this exam's own
     * list.
     */
    private List<EdoAnswerFile> answerFiles;
    /**
     * submitted is a primitive boolean, so unlike the boxed fields around it, it starts false and
     * cannot be null. submissionType is independent of it.
     */
    private boolean submitted;
    private String submissionType;
    private String device;
    private String deviceInfo;
    /**
     * currentQuestion is held separately from test; it need not be an element of that list, and
     * replacing the list leaves it unchanged.
     */
    private Question currentQuestion;
    /** The student's attempt in the exam list: STARTED or COMPLETED, null before one. */
    private String status;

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

    public List<Question> getTest() {
        return test;
    }

    public void setTest(List<Question> test) {
        this.test = test;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Integer getNoOfQuestions() {
        return noOfQuestions;
    }

    public void setNoOfQuestions(Integer noOfQuestions) {
        this.noOfQuestions = noOfQuestions;
    }

    public BigDecimal getTotalMarks() {
        return totalMarks;
    }

    public void setTotalMarks(BigDecimal totalMarks) {
        this.totalMarks = totalMarks;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getEndDateString() {
        return endDateString;
    }

    public void setEndDateString(String endDateString) {
        this.endDateString = endDateString;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public Long getMinLeft() {
        return minLeft;
    }

    public void setMinLeft(Long minLeft) {
        this.minLeft = minLeft;
    }

    public Long getSecLeft() {
        return secLeft;
    }

    public void setSecLeft(Long secLeft) {
        this.secLeft = secLeft;
    }

    public Integer getSectionSettings() {
        return sectionSettings;
    }

    public void setSectionSettings(Integer sectionSettings) {
        this.sectionSettings = sectionSettings;
    }

    public EdoTestSectionSettings getCurrentSection() {
        return currentSection;
    }

    public void setCurrentSection(EdoTestSectionSettings currentSection) {
        this.currentSection = currentSection;
    }

    public List<EdoTestSectionSettings> getSectionStatus() {
        return sectionStatus;
    }

    public void setSectionStatus(List<EdoTestSectionSettings> sectionStatus) {
        this.sectionStatus = sectionStatus;
    }

    public List<String> getSections() {
        return sections;
    }

    public void setSections(List<String> sections) {
        this.sections = sections;
    }

    public Integer getPauseTimeout() {
        return pauseTimeout;
    }

    public void setPauseTimeout(Integer pauseTimeout) {
        this.pauseTimeout = pauseTimeout;
    }

    public String getShowQuestionPaper() {
        return showQuestionPaper;
    }

    public void setShowQuestionPaper(String showQuestionPaper) {
        this.showQuestionPaper = showQuestionPaper;
    }

    public String getShowResult() {
        return showResult;
    }

    public void setShowResult(String showResult) {
        this.showResult = showResult;
    }

    public Integer getShowRank() {
        return showRank;
    }

    public void setShowRank(Integer showRank) {
        this.showRank = showRank;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public EDOTestAnalysis getAnalysis() {
        return analysis;
    }

    public void setAnalysis(EDOTestAnalysis analysis) {
        this.analysis = analysis;
    }

    public Integer getSolvedCount() {
        return solvedCount;
    }

    public void setSolvedCount(Integer solvedCount) {
        this.solvedCount = solvedCount;
    }

    public Integer getCorrectCount() {
        return correctCount;
    }

    public void setCorrectCount(Integer correctCount) {
        this.correctCount = correctCount;
    }

    public Integer getFlaggedCount() {
        return flaggedCount;
    }

    public void setFlaggedCount(Integer flaggedCount) {
        this.flaggedCount = flaggedCount;
    }

    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }

    public String getOmrSheetImageUrl() {
        return omrSheetImageUrl;
    }

    public void setOmrSheetImageUrl(String omrSheetImageUrl) {
        this.omrSheetImageUrl = omrSheetImageUrl;
    }

    public String getQuestionPaperPdf() {
        return questionPaperPdf;
    }

    public void setQuestionPaperPdf(String questionPaperPdf) {
        this.questionPaperPdf = questionPaperPdf;
    }

    public Integer getOfflineConduction() {
        return offlineConduction;
    }

    public void setOfflineConduction(Integer offlineConduction) {
        this.offlineConduction = offlineConduction;
    }

    public String getAcceptLocation() {
        return acceptLocation;
    }

    public void setAcceptLocation(String acceptLocation) {
        this.acceptLocation = acceptLocation;
    }

    public String getTestUi() {
        return testUi;
    }

    public void setTestUi(String testUi) {
        this.testUi = testUi;
    }

    public Integer getJeeMaxNumeric() {
        return jeeMaxNumeric;
    }

    public void setJeeMaxNumeric(Integer jeeMaxNumeric) {
        this.jeeMaxNumeric = jeeMaxNumeric;
    }

    public List<String> getJeeNewFormatSections() {
        return jeeNewFormatSections;
    }

    public void setJeeNewFormatSections(List<String> jeeNewFormatSections) {
        this.jeeNewFormatSections = jeeNewFormatSections;
    }

    public String getImgProctor() {
        return imgProctor;
    }

    public void setImgProctor(String imgProctor) {
        this.imgProctor = imgProctor;
    }

    public String getProctoringImage() {
        return proctoringImage;
    }

    public void setProctoringImage(String proctoringImage) {
        this.proctoringImage = proctoringImage;
    }

    public List<EdoAnswerFile> getAnswerFiles() {
        return answerFiles;
    }

    public void setAnswerFiles(List<EdoAnswerFile> answerFiles) {
        this.answerFiles = answerFiles;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public String getSubmissionType() {
        return submissionType;
    }

    public void setSubmissionType(String submissionType) {
        this.submissionType = submissionType;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public Question getCurrentQuestion() {
        return currentQuestion;
    }

    public void setCurrentQuestion(Question currentQuestion) {
        this.currentQuestion = currentQuestion;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
