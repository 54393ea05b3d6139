/*
 * Wraps a list of Notice objects, stored and returned as given, null until set.
 */
package com.taldezo.erpandroidapp.domain.service;

import java.util.List;

public class DashboardResponse {
    private List<Notice> notices_data;

    public List<Notice> getNotices_data() {
        return notices_data;
    }

    public void setNotices_data(List<Notice> notices_data) {
        this.notices_data = notices_data;
    }
}
