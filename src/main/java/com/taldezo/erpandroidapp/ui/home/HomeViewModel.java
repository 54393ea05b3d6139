/*
 * Holds one fixed text in LiveData for observers; the constructor sets it once and nothing here
 * changes it afterwards.
 */
package com.taldezo.erpandroidapp.ui.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public HomeViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    /**
     * Typed as LiveData, so callers get the read-only interface and cannot set the value.
     */
    public LiveData<String> getText() {
        return mText;
    }
}
