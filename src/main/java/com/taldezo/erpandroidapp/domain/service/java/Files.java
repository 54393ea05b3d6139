package com.taldezo.erpandroidapp.domain.service.java;

/**
 * A file attached to a post; contentType is "Document", "Video" or an image type.
 */
public class Files {
    private String contentType;
    private String downloadUrl;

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
}
