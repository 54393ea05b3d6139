package com.taldezo.erpandroidapp.domain.service;

import java.util.List;

/**
 * An option of a MATCH question: a root (row) option with its matchOptions (columns). root is
 * cleared to null before a question is sent; isRoot() then reads false.
 */
public class ComplexOption {
    private String optionName;
    private Boolean root;
    private boolean selected;
    private List<ComplexOption> matchOptions;

    public String getOptionName() {
        return optionName;
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }

    public boolean isRoot() {
        return root != null && root;
    }

    public void setRoot(Boolean root) {
        this.root = root;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<ComplexOption> getMatchOptions() {
        return matchOptions;
    }

    public void setMatchOptions(List<ComplexOption> matchOptions) {
        this.matchOptions = matchOptions;
    }
}
