/*
 * Single-method callback handed a StompMessage, used as a subscription listener.
 */
package com.taldezo.erpandroidapp.util.websocket;

public interface StompMessageListener {
    void onMessage(StompMessage message);
}
