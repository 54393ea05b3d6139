package com.taldezo.erpandroidapp.domain.service.java;

/**
 * A classroom, as schedules and posts name it.
 */
public class EDOClassroom {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
