/*
 * Plain mutable holder for one chat message. Every field starts null and each setter stores its
 * argument unchecked, so readers must allow for any field being missing; sessionId is boxed, so an
 * absent value stays null rather than zero.
 */
package com.taldezo.erpandroidapp.domain;

import com.google.firebase.Timestamp;

/**
 * A chat message of a live session, kept in Firestore; id is the document id.
 */
public class ChatMessage {
    /**
     * No constructor sets id, so it stays null until setId is called.
     */
    private String id;
    private Integer sessionId;
    private String sessionName;
    private String text;
    private String from;
    private String fromId;
    private String userType;
    /**
     * timestamp is a Firebase Timestamp rather than a java.util.Date and is null until set.
     */
    private Timestamp timestamp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getSessionId() {
        return sessionId;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }
}
