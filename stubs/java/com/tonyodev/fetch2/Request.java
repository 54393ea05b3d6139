// Stand-in for Fetch2's Request (com.tonyodev.fetch2, not served by any registry): what to download (url) and where
// to write it (file), with a free-form tag the listeners get back.
package com.tonyodev.fetch2;

public class Request {

    final String url;
    final String file;
    Priority priority = Priority.NORMAL;
    String tag;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
