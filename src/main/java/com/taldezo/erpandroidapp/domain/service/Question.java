/*
 * Keeps one question's text, five option slots with image addresses, the student's response and
 * the scoring data in plain fields, each with a getter and a setter and no logic between them.
 * Nothing here validates, converts or derives a value. For example, correct is not computed from
 * answer and correctAnswer but has to be set by whoever scores the question. The same object is
 * carried as the question field of EdoServiceRequest and EdoServiceResponse.
 */
package com.taldezo.erpandroidapp.domain.service;

import com.taldezo.erpandroidapp.domain.service.java.EdoFeedback;

import java.math.BigDecimal;
import java.util.List;

/**
 * A question of an exam or question bank, with the student's answer and, after submission, the
 * key and marks. flagged is 1 when marked for review; timeSpent and ttl are in seconds.
 */
public class Question {
    /**
     * id and qn_id are separate boxed fields with their own accessors; setting one leaves the
     * other untouched, and either can be null.
     */
    private Integer id;
    private Integer qn_id;
    /**
     * questionNumber is boxed, so code that sorts or indexes by it has to handle null before
     * unboxing, or a NullPointerException follows.
     */
    private Integer questionNumber;
    private String question;
    private String questionImageUrl;
    /**
     * Each of the five options keeps its text and its image address apart; either, both or neither
     * may be set, and nothing here counts filled options, so a two-option question just leaves
     * options three to five null.
     */
    private String option1;
    private String option1ImageUrl;
    private String option2;
    private String option2ImageUrl;
    private String option3;
    private String option3ImageUrl;
    private String option4;
    private String option4ImageUrl;
    private String option5;
    private String option5ImageUrl;
    /**
     * type and section are free strings; no set of allowed values is enforced here.
     */
    private String type;
    private String section;
    /**
     * answer and correctAnswer are compared nowhere in this class, and correct is a third,
     * separate field, so the three can disagree if only some of them are set.
     */
    private String answer;
    private String correctAnswer;
    /**
     * As a primitive, correct starts false and cannot be null, so before setCorrect is called it
     * reads the same as a wrong answer.
     */
    private boolean correct;
    private String solution;
    private String solutionImageUrl;
    /**
     * marks, weightage and negativeMarks are BigDecimal, whose equals also weighs scale: 2.0 and
     * 2.00 are unequal, while compareTo returns 0 for them. Each may be null.
     */
    private BigDecimal marks;
    private BigDecimal weightage;
    private BigDecimal negativeMarks;
    private Integer level;
    /**
     * timeSpent, ttl and flagged are boxed. A test such as flagged == 1 unboxes the field and
     * throws NullPointerException when it is null, so check for null first.
     */
    private Integer timeSpent;
    private Integer ttl;
    private Integer flagged;
    /**
     * visited starts false, so there is no unset state to tell apart from not visited.
     */
    private boolean visited;
    /**
     * filesUploaded and dummyQuestion are boxed and unchecked, so they may be null or any int
     * value.
     */
    private Integer filesUploaded;
    private Integer dummyQuestion;
    /**
     * complexOptions is null until set, so callers that loop over it need a null check.
     */
    private List<ComplexOption> complexOptions;
    private EdoFeedback feedback;
    /**
     * chapter, subjectId and instituteId are stored independently; nothing checks that they belong
     * together.
     */
    private Chapter chapter;
    private Integer subjectId;
    private Integer instituteId;
    private String examType;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getQn_id() {
        return qn_id;
    }

    public void setQn_id(Integer qn_id) {
        this.qn_id = qn_id;
    }

    public Integer getQuestionNumber() {
        return questionNumber;
    }

    public void setQuestionNumber(Integer questionNumber) {
        this.questionNumber = questionNumber;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getQuestionImageUrl() {
        return questionImageUrl;
    }

    public void setQuestionImageUrl(String questionImageUrl) {
        this.questionImageUrl = questionImageUrl;
    }

    public String getOption1() {
        return option1;
    }

    public void setOption1(String option1) {
        this.option1 = option1;
    }

    public String getOption1ImageUrl() {
        return option1ImageUrl;
    }

    public void setOption1ImageUrl(String option1ImageUrl) {
        this.option1ImageUrl = option1ImageUrl;
    }

    public String getOption2() {
        return option2;
    }

    public void setOption2(String option2) {
        this.option2 = option2;
    }

    public String getOption2ImageUrl() {
        return option2ImageUrl;
    }

    public void setOption2ImageUrl(String option2ImageUrl) {
        this.option2ImageUrl = option2ImageUrl;
    }

    public String getOption3() {
        return option3;
    }

    public void setOption3(String option3) {
        this.option3 = option3;
    }

    public String getOption3ImageUrl() {
        return option3ImageUrl;
    }

    public void setOption3ImageUrl(String option3ImageUrl) {
        this.option3ImageUrl = option3ImageUrl;
    }

    public String getOption4() {
        return option4;
    }

    public void setOption4(String option4) {
        this.option4 = option4;
    }

    public String getOption4ImageUrl() {
        return option4ImageUrl;
    }

    public void setOption4ImageUrl(String option4ImageUrl) {
        this.option4ImageUrl = option4ImageUrl;
    }

    public String getOption5() {
        return option5;
    }

    public void setOption5(String option5) {
        this.option5 = option5;
    }

    public String getOption5ImageUrl() {
        return option5ImageUrl;
    }

    public void setOption5ImageUrl(String option5ImageUrl) {
        this.option5ImageUrl = option5ImageUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getCorrectAnswer() {
        return correctAnswer;
    }

    public void setCorrectAnswer(String correctAnswer) {
        this.correctAnswer = correctAnswer;
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    public String getSolution() {
        return solution;
    }

    public void setSolution(String solution) {
        this.solution = solution;
    }

    public String getSolutionImageUrl() {
        return solutionImageUrl;
    }

    public void setSolutionImageUrl(String solutionImageUrl) {
        this.solutionImageUrl = solutionImageUrl;
    }

    /**
     * BigDecimal is immutable, so handing out the stored reference lets no caller change these
     * marks through it.
     */
    public BigDecimal getMarks() {
        return marks;
    }

    public void setMarks(BigDecimal marks) {
        this.marks = marks;
    }

    public BigDecimal getWeightage() {
        return weightage;
    }

    public void setWeightage(BigDecimal weightage) {
        this.weightage = weightage;
    }

    public BigDecimal getNegativeMarks() {
        return negativeMarks;
    }

    public void setNegativeMarks(BigDecimal negativeMarks) {
        this.negativeMarks = negativeMarks;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(Integer timeSpent) {
        this.timeSpent = timeSpent;
    }

    public Integer getTtl() {
        return ttl;
    }

    public void setTtl(Integer ttl) {
        this.ttl = ttl;
    }

    public Integer getFlagged() {
        return flagged;
    }

    public void setFlagged(Integer flagged) {
        this.flagged = flagged;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public Integer getFilesUploaded() {
        return filesUploaded;
    }

    public void setFilesUploaded(Integer filesUploaded) {
        this.filesUploaded = filesUploaded;
    }

    public Integer getDummyQuestion() {
        return dummyQuestion;
    }

    public void setDummyQuestion(Integer dummyQuestion) {
        this.dummyQuestion = dummyQuestion;
    }

    /**
     * Returns the held list itself, not a copy, and setComplexOptions stores the caller's list, so
     * edits made through either reference show in this question.
     */
    public List<ComplexOption> getComplexOptions() {
        return complexOptions;
    }

    public void setComplexOptions(List<ComplexOption> complexOptions) {
        this.complexOptions = complexOptions;
    }

    /**
     * Returns the held EdoFeedback, whose setters are public, so edits made through it change this
     * question's feedback.
     */
    public EdoFeedback getFeedback() {
        return feedback;
    }

    public void setFeedback(EdoFeedback feedback) {
        this.feedback = feedback;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    public Integer getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Integer subjectId) {
        this.subjectId = subjectId;
    }

    public Integer getInstituteId() {
        return instituteId;
    }

    public void setInstituteId(Integer instituteId) {
        this.instituteId = instituteId;
    }

    public String getExamType() {
        return examType;
    }

    public void setExamType(String examType) {
        this.examType = examType;
    }
}
