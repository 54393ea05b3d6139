/*
 * Holds an institute's id, name, status, app address and logo address as plain fields with getters
 * and setters, with no logic of its own.
 */
package com.taldezo.erpandroidapp.domain.service.java;

/**
 * An institute; status carries a config value such as the parent login modules.
 */
public class EDOInstitute {
    /**
     * id is a boxed Integer, while EdoStudent keeps its institute id as a String, so matching the
     * two needs a conversion.
     */
    private Integer id;
    private String name;
    /**
     * status is free text; nothing here parses or splits it.
     */
    private String status;
    private String appUrl;
    private String logoUrl;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }
}
