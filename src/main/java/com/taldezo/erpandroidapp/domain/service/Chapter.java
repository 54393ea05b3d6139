/*
 * Holds one chapter's id, name and question count. All three are boxed and null until set, and the
 * setters accept any value unchecked, including a negative count.
 */
package com.taldezo.erpandroidapp.domain.service;

/**
 * A chapter of a subject.
 */
public class Chapter {
    private Integer chapterId;
    private String chapterName;
    /**
     * A null questionsCount means never set, which is distinct from zero.
     */
    private Integer questionsCount;

    public Integer getChapterId() {
        return chapterId;
    }

    public void setChapterId(Integer chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public Integer getQuestionsCount() {
        return questionsCount;
    }

    public void setQuestionsCount(Integer questionsCount) {
        this.questionsCount = questionsCount;
    }
}
