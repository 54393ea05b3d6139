/*
 * Holds a list of ClassworkData; the list is stored and returned as given and stays null until
 * set.
 */
package com.taldezo.erpandroidapp.domain;

import com.taldezo.erpandroidapp.domain.service.ClassworkData;

import java.util.List;

public class Downloads {
    private List<ClassworkData> classworkList;

    public List<ClassworkData> getClassworkList() {
        return classworkList;
    }

    public void setClassworkList(List<ClassworkData> classworkList) {
        this.classworkList = classworkList;
    }
}
