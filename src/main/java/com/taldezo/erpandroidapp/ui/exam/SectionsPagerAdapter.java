/*
 * Supplies the two pages of the exam screen's tab pager. Position 0 yields a question tab fragment
 * and position 1 a summary tab fragment, and each is built once on first request and then reused.
 * The exam id and display-only flag must be set before the first getItem call, because they are
 * passed only when a fragment is created. Later setter calls do not reach fragments already built.
 */
package com.taldezo.erpandroidapp.ui.exam;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.taldezo.erpandroidapp.R;

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.exam_tab_1,R.string.exam_tab_2};
    private final Context mContext;
    private Integer examId;
    private ExamQuestionTabFragment examQuestionTabFragment;
    private ExamQuestionSummaryTabFragment examQuestionSummaryTabFragment;
    private boolean displayOnly;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    public void setDisplayOnly(boolean displayOnly) {
        this.displayOnly = displayOnly;
    }

    public void setExamId(Integer examId) {
        this.examId = examId;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // The 1-based page number is passed to newInstance; for example, position 1 gives i = 2,
        // the summary tab. Any other position falls to the question tab.
        int i= position + 1;

        if(i==2){
            if(examQuestionSummaryTabFragment==null){
                examQuestionSummaryTabFragment = ExamQuestionSummaryTabFragment.newInstance(i,examId);
            }
            fragment = examQuestionSummaryTabFragment;
        }else{
            if(examQuestionTabFragment ==null){
                examQuestionTabFragment = ExamQuestionTabFragment.newInstance(i,examId);
                // The flag is applied once, at creation, so its value at the first getItem call is
                // the one the question tab keeps.
                examQuestionTabFragment.setDisplayOnly(displayOnly);
            }
            fragment= examQuestionTabFragment;
        }
        return fragment;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Position indexes TAB_TITLES directly, so it must be 0 or 1, matching getCount.
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        // Show 2 total pages.
        return 2;
    }
}
