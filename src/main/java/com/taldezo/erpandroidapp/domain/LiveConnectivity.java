package com.taldezo.erpandroidapp.domain;

/**
 * A participant's presence entry in the Realtime Database under statuses/<channel>; id is the
 * entry's key. last_changed is either epoch milliseconds (Long) or the server timestamp map.
 */
public class LiveConnectivity {
    private String id;
    private String name;
    private Object last_changed;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getLast_changed() {
        return last_changed;
    }

    public void setLast_changed(Object last_changed) {
        this.last_changed = last_changed;
    }
}
