/*
 * Mutable record used both for a poll and for a student's answer to it, so in any one object only
 * some fields may be filled. Question, options and timing describe the poll; answer, correct and
 * the sender fields describe an answer; the per-option counts hold totals. Setters store values
 * unchecked, and no field is derived from another.
 */
package com.taldezo.erpandroidapp.domain.service;

import com.google.firebase.Timestamp;

/**
 * A poll of a live session, kept in Firestore; an answer to it is stored as a Poll too, with from,
 * answer and correct set. minutes and seconds give how long it stays open after timestamp.
 */
public class Poll {
    private String pollId;
    private String question;
    private String questionImage;
    /**
     * There are exactly four option fields: a poll with more options cannot be held, and a poll
     * with fewer leaves the rest null.
     */
    private String option1;
    private String option2;
    private String option3;
    private String option4;
    private String type;
    /**
     * correctAnswer and answer are Strings; correct is stored as given and is never computed from
     * them here.
     */
    private String correctAnswer;
    private String answer;
    /**
     * The five flags correct, ended, solved, archived and live are primitive booleans, so each
     * starts false and cannot be null. No setter keeps them consistent, so ended and live can both
     * be true.
     */
    private boolean correct;
    private boolean ended;
    private boolean solved;
    private boolean archived;
    private boolean live;
    /**
     * minutes and seconds are boxed and unchecked, so nothing limits seconds to below 60. Values
     * of 2 and 30 total 150 seconds as minutes * 60 + seconds, but unboxing either one when null
     * throws NullPointerException.
     */
    private Integer minutes;
    private Integer seconds;
    /**
     * timestamp is null until set; Firebase Timestamp.toDate() converts it when a java.util.Date
     * is needed.
     */
    private Timestamp timestamp;
    /**
     * from and fromId are Integers here, while ChatMessage keeps its from and fromId as Strings,
     * so sender values cannot pass between the two models without conversion.
     */
    private Integer from;
    private Integer fromId;
    private String studentName;
    /**
     * correctCount, solvedCount and option1Count to option4Count are stored, not computed from
     * answers; for example, nothing keeps the four option counts summing to solvedCount.
     */
    private Integer correctCount;
    private Integer option1Count;
    private Integer option2Count;
    private Integer option3Count;
    private Integer option4Count;
    private Integer solvedCount;

    public String getPollId() {
        return pollId;
    }

    public void setPollId(String pollId) {
        this.pollId = pollId;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getQuestionImage() {
        return questionImage;
    }

    public void setQuestionImage(String questionImage) {
        this.questionImage = questionImage;
    }

    public String getOption1() {
        return option1;
    }

    public void setOption1(String option1) {
        this.option1 = option1;
    }

    public String getOption2() {
        return option2;
    }

    public void setOption2(String option2) {
        this.option2 = option2;
    }

    public String getOption3() {
        return option3;
    }

    public void setOption3(String option3) {
        this.option3 = option3;
    }

    public String getOption4() {
        return option4;
    }

    public void setOption4(String option4) {
        this.option4 = option4;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCorrectAnswer() {
        return correctAnswer;
    }

    public void setCorrectAnswer(String correctAnswer) {
        this.correctAnswer = correctAnswer;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public boolean isSolved() {
        return solved;
    }

    public void setSolved(boolean solved) {
        this.solved = solved;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public Integer getMinutes() {
        return minutes;
    }

    public void setMinutes(Integer minutes) {
        this.minutes = minutes;
    }

    public Integer getSeconds() {
        return seconds;
    }

    public void setSeconds(Integer seconds) {
        this.seconds = seconds;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getFrom() {
        return from;
    }

    public void setFrom(Integer from) {
        this.from = from;
    }

    public Integer getFromId() {
        return fromId;
    }

    public void setFromId(Integer fromId) {
        this.fromId = fromId;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public Integer getCorrectCount() {
        return correctCount;
    }

    public void setCorrectCount(Integer correctCount) {
        this.correctCount = correctCount;
    }

    public Integer getOption1Count() {
        return option1Count;
    }

    public void setOption1Count(Integer option1Count) {
        this.option1Count = option1Count;
    }

    public Integer getOption2Count() {
        return option2Count;
    }

    public void setOption2Count(Integer option2Count) {
        this.option2Count = option2Count;
    }

    public Integer getOption3Count() {
        return option3Count;
    }

    public void setOption3Count(Integer option3Count) {
        this.option3Count = option3Count;
    }

    public Integer getOption4Count() {
        return option4Count;
    }

    public void setOption4Count(Integer option4Count) {
        this.option4Count = option4Count;
    }

    public Integer getSolvedCount() {
        return solvedCount;
    }

    public void setSolvedCount(Integer solvedCount) {
        this.solvedCount = solvedCount;
    }
}
