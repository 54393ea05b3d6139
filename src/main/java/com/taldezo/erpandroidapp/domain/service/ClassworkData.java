/*
 * Mutable record for one classwork entry. It mixes snake_case fields such as file_url and read_at
 * with camelCase ones such as createdDateString, downloadProgress and downloaded. Every getter and
 * setter passes values straight through, with no checks and no derived values.
 */
package com.taldezo.erpandroidapp.domain.service;

import java.util.Date;

/**
 * One classwork item (video, image or document) as the lists show it. downloadProgress is the
 * running download's percentage, null when none runs; downloaded is 1 once the file was fetched.
 */
public class ClassworkData {
    private Integer id;
    private String title;
    private String description;
    private String staff_name;
    /**
     * created_date and createdDateString are held independently; setting one does not update the
     * other, so a caller that changes the date must refresh the string itself.
     */
    private Date created_date;
    private String createdDateString;
    private String type;
    /**
     * file_url and video_url are separate fields, and nothing here chooses between them based on
     * type.
     */
    private String file_url;
    private String video_url;
    private String status;
    /**
     * read_at stays null until setRead_at is called, and this class does not derive it from
     * status.
     */
    private Date read_at;
    private String feedback_text;
    private String reply;
    private String attachment;
    /**
     * downloadProgress is boxed so it can be null, while downloaded is a primitive int, so it
     * starts at 0 and can never be null.
     */
    private Integer downloadProgress;
    /**
     * Nothing restricts downloaded to 0 or 1; any int is stored as given.
     */
    private int downloaded;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStaff_name() {
        return staff_name;
    }

    public void setStaff_name(String staff_name) {
        this.staff_name = staff_name;
    }

    /**
     * Returns the stored Date itself, not a copy, so mutating the returned object changes this
     * item's date.
     */
    public Date getCreated_date() {
        return created_date;
    }

    public void setCreated_date(Date created_date) {
        this.created_date = created_date;
    }

    public String getCreatedDateString() {
        return createdDateString;
    }

    public void setCreatedDateString(String createdDateString) {
        this.createdDateString = createdDateString;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFile_url() {
        return file_url;
    }

    public void setFile_url(String file_url) {
        this.file_url = file_url;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getRead_at() {
        return read_at;
    }

    public void setRead_at(Date read_at) {
        this.read_at = read_at;
    }

    public String getFeedback_text() {
        return feedback_text;
    }

    public void setFeedback_text(String feedback_text) {
        this.feedback_text = feedback_text;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public Integer getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(Integer downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }
}
