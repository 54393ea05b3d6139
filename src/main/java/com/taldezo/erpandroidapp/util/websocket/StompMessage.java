package com.taldezo.erpandroidapp.util.websocket;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One STOMP frame: a command, headers in the order they were put, and a text body ("" when none).
 */
public class StompMessage {
    private final String command;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String content = "";

    public StompMessage(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getHeader(String key) {
        return headers.get(key);
    }

    public void put(String key, String value) {
        headers.put(key, value);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
