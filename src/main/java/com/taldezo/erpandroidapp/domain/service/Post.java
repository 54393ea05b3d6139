/*
 * Mutable holder of one post with two ways to carry attachments: the files list with classrooms,
 * or the four single-file string fields. The class does not record which one is set, so readers
 * must test both for null. Getters return the lists and createdDate by reference.
 */
package com.taldezo.erpandroidapp.domain.service;

import com.taldezo.erpandroidapp.domain.service.java.EDOClassroom;
import com.taldezo.erpandroidapp.domain.service.java.Files;

import java.util.Date;
import java.util.List;

/**
 * A post (announcement) with its text, files and the classrooms it was posted to. The dashboard's
 * posts carry a single file in fileUrl, fileType, contentType and downloadUrl instead.
 */
public class Post {
    private String postTitle;
    private String postText;
    /**
     * createdBy is null until set, so reading the author's name needs a null check first.
     */
    private Author createdBy;
    private Date createdDate;
    /**
     * files and classrooms are null until set, not empty lists, so loops over them need a null
     * guard.
     */
    private List<Files> files;
    private List<EDOClassroom> classrooms;
    /**
     * fileUrl and downloadUrl are separate strings and neither is filled from the other; fileType
     * and contentType are likewise independent.
     */
    private String fileUrl;
    private String fileType;
    private String contentType;
    private String downloadUrl;

    public String getPostTitle() {
        return postTitle;
    }

    public void setPostTitle(String postTitle) {
        this.postTitle = postTitle;
    }

    public String getPostText() {
        return postText;
    }

    public void setPostText(String postText) {
        this.postText = postText;
    }

    public Author getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Author createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public List<Files> getFiles() {
        return files;
    }

    public void setFiles(List<Files> files) {
        this.files = files;
    }

    public List<EDOClassroom> getClassrooms() {
        return classrooms;
    }

    public void setClassrooms(List<EDOClassroom> classrooms) {
        this.classrooms = classrooms;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * The staff member who wrote a post.
     */
    public static class Author {
        /**
         * Author is a static nested class, so it holds no reference to a Post and can be built on
         * its own; both of its fields are null until set.
         */
        private String name;
        private String profilePicUrl;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getProfilePicUrl() {
            return profilePicUrl;
        }

        public void setProfilePicUrl(String profilePicUrl) {
            this.profilePicUrl = profilePicUrl;
        }
    }
}
