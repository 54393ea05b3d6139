package com.taldezo.erpandroidapp.domain.service.java;

import java.util.List;

/**
 * A video file: its HLS and download URLs, and its versions (qualities), each with a download URL
 * and a size in bytes.
 */
public class EdoFile {
    private String downloadUrl;
    private String hlsUrl;
    private Long size;
    private List<EdoFile> versions;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getHlsUrl() {
        return hlsUrl;
    }

    public void setHlsUrl(String hlsUrl) {
        this.hlsUrl = hlsUrl;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public List<EdoFile> getVersions() {
        return versions;
    }

    public void setVersions(List<EdoFile> versions) {
        this.versions = versions;
    }
}
