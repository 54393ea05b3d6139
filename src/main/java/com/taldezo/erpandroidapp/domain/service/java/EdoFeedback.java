/*
 * Carries one record that can hold doubt fields (text, attachment, resolution, answerer) or
 * video-watch fields, all as independent plain fields with accessors. Nothing here picks a kind or
 * checks that only one group is filled, so readers decide by which fields are non-null.
 * EdoServiceRequest sends it as its feedback field, and Question holds one as well.
 */
package com.taldezo.erpandroidapp.domain.service.java;

import java.util.Date;

/**
 * A doubt (feedback) of a student with its resolution, or a video-watch report (videoId,
 * percentViewed, durationViewed).
 */
public class EdoFeedback {
    private Integer id;
    private String feedback;
    /**
     * createdDate and createdDateString are stored apart, and setting one does not update the
     * other, so they can disagree. Date is mutable and the getter returns the held instance, so
     * changing it through the getter changes this record.
     */
    private Date createdDate;
    private String createdDateString;
    private String attachment;
    private String sourceVideoUrl;
    private Integer videoId;
    /**
     * percentViewed and durationViewed are boxed Floats, so unboxing a null one in arithmetic
     * throws NullPointerException. Nothing here bounds their values.
     */
    private Float percentViewed;
    private Float durationViewed;
    /**
     * feedbackResolutionText, feedbackResolutionImageUrl and answeredBy are separate, so any of
     * them may be null while the others are set.
     */
    private String feedbackResolutionText;
    private String feedbackResolutionImageUrl;
    private String answeredBy;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getCreatedDateString() {
        return createdDateString;
    }

    public void setCreatedDateString(String createdDateString) {
        this.createdDateString = createdDateString;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getSourceVideoUrl() {
        return sourceVideoUrl;
    }

    public void setSourceVideoUrl(String sourceVideoUrl) {
        this.sourceVideoUrl = sourceVideoUrl;
    }

    public Integer getVideoId() {
        return videoId;
    }

    public void setVideoId(Integer videoId) {
        this.videoId = videoId;
    }

    public Float getPercentViewed() {
        return percentViewed;
    }

    public void setPercentViewed(Float percentViewed) {
        this.percentViewed = percentViewed;
    }

    public Float getDurationViewed() {
        return durationViewed;
    }

    public void setDurationViewed(Float durationViewed) {
        this.durationViewed = durationViewed;
    }

    public String getFeedbackResolutionText() {
        return feedbackResolutionText;
    }

    public void setFeedbackResolutionText(String feedbackResolutionText) {
        this.feedbackResolutionText = feedbackResolutionText;
    }

    public String getFeedbackResolutionImageUrl() {
        return feedbackResolutionImageUrl;
    }

    public void setFeedbackResolutionImageUrl(String feedbackResolutionImageUrl) {
        this.feedbackResolutionImageUrl = feedbackResolutionImageUrl;
    }

    public String getAnsweredBy() {
        return answeredBy;
    }

    public void setAnsweredBy(String answeredBy) {
        this.answeredBy = answeredBy;
    }
}
