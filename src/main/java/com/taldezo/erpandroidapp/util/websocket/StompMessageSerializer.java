/*
 * Converts STOMP frames to and from text: serialize writes the command, one key:value line per
 * header, a blank line, the body and a NUL, and deserialize reads that layout back.
 */
package com.taldezo.erpandroidapp.util.websocket;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class StompMessageSerializer {

    public static String serialize(StompMessage message) {

        StringBuilder sb = new StringBuilder();
        sb.append(message.getCommand() + "\n");
        Map<String, String> headers = message.getHeaders();

        Iterator<Entry<String, String>> entries = headers.entrySet().iterator();
        while(entries.hasNext()) {
            Entry<String, String> entry = entries.next();
            sb.append(entry.getKey());
            sb.append(":");
            sb.append(entry.getValue());
            sb.append("\n");
        }
        sb.append("\n");
        sb.append(message.getContent());
        sb.append('\0');
        return sb.toString();
    }

    public static StompMessage deserialize(String text) {
        String[] parts = text.split("\n");
        String command = parts[0].trim();
        StompMessage message = new StompMessage(command);

        int i=1;
        while(i<parts.length) {
            // Trimming removes a trailing \r from CRLF input; a header without a colon gets an
            // empty value.
            String line = parts[i].trim();
            if (line.equals("")) {
                break;
            } else {
                // Only the first colon ends the key, so "a:b:c" gives key "a" and value "b:c".
                String[] kv = line.split(":", 2);
                String key = kv[0].trim();
                String value = "";
                if (kv.length == 2) {
                    value = kv[1].trim();
                }
                message.put(key, value);
            }
            i++;
        }
        StringBuilder sb = new StringBuilder();
        // Skips the blank separator; if there was none, i is already past the end and the body
        // stays empty.
        i++;
        while(i<parts.length) {
            // Body lines are joined with their newlines; the trim below drops the last one.
            sb.append(parts[i]).append("\n");
            i++;
        }
        // trim also drops the trailing NUL from serialize, as it strips characters up to U+0020.
        message.setContent(sb.toString().trim());
        return message;
    }
}
