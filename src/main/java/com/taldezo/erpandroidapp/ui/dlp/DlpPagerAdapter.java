/*
 * Supplies three tabs of DlpContentFragment for one chapter. Position 0 has a null type (videos),
 * 1 has "DOC" and 2 has "EXAM", titled VIDEOS, DOCUMENTS and ASSIGNMENTS. The ids and download
 * client must be set before the adapter is attached, because getItem passes the current field
 * values to each fragment it creates.
 */
package com.taldezo.erpandroidapp.ui.dlp;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.tonyodev.fetch2.Fetch;

import java.util.ArrayList;
import java.util.List;

public class DlpPagerAdapter extends FragmentStatePagerAdapter {

    private Integer chapterId;
    private Integer classroomId;
    private String type;

    private static List<Fragment> fragmentList = new ArrayList<Fragment>();

    /**
     * Must match the number of cases in getItem and getPageTitle, since the pager asks for exactly
     * this many positions.
     */
    private static int TAB_COUNT = 3;
    private Fetch config;

    public DlpPagerAdapter(FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    @Override
    public Fragment getItem(int position) {

        // A new fragment is built for each request from the pager, so each one receives the ids
        // and client held at that moment.
        switch (position){
            case 0:
                System.out.println("Setting up config "+config);
                return DlpContentFragment.newInstance(chapterId,classroomId,null,config);
            case 1:
                return DlpContentFragment.newInstance(chapterId,classroomId,"DOC",config);
            case 2:
                return DlpContentFragment.newInstance(chapterId,classroomId,"EXAM",config);
            default:
                return null;
        }

    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position){
            case 0: return "VIDEOS";
            case 1: return "DOCUMENTS";
            case 2: return "ASSIGNMENTS";
        }
        return super.getPageTitle(position);
    }

    @Override
    public int getCount() {
        return TAB_COUNT;
    }

    public void setClassroomId(Integer classroomId) {
        this.classroomId = classroomId;
    }

    public void setChapterId(Integer chapterId) {
        this.chapterId = chapterId;
    }

    public void setConfig(Fetch config) {
        this.config = config;
    }

    public Fetch getConfig() {
        return config;
    }
}
