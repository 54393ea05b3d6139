/*
 * Supplies a three-tab pager whose tabs are ExamsFragment lists for Active, Upcoming and Past
 * exams, and records each tab's fragment in a static list so getFragment can return the live
 * fragment at a position. getItem creates new fragments and instantiateItem also catches ones the
 * fragment manager restores; both pad the list to TAB_COUNT before writing by position. A Fetch
 * instance can be stored and read back through setConfig and getConfig.
 */
package com.taldezo.erpandroidapp.ui.exam;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.tonyodev.fetch2.Fetch;

import java.util.ArrayList;
import java.util.List;

public class ExamPagerAdapter extends FragmentStatePagerAdapter {

    private String type;
    private Fetch config;
    /**
     * This list is static, so it is shared by every adapter instance. getItem and instantiateItem
     * put each tab at its position, so getFragment(i) answers the tab last created or restored
     * there.
     */
    private static List<Fragment> fragmentList = new ArrayList<Fragment>();
    /**
     * Fixes both the page count returned by getCount and the length the shared list is padded to.
     */
    private static int TAB_COUNT = 3;

    /**
     * The behavior flag goes straight to FragmentStatePagerAdapter, which uses it to decide which
     * fragments get resumed.
     */
    public ExamPagerAdapter(FragmentManager fragmentManager,int behavior) {
        super(fragmentManager,behavior);
    }

    @Override
    public Fragment getItem(int position) {
        while (fragmentList.size() < TAB_COUNT) fragmentList.add(null);
        switch (position) {
            case 0: {
                System.out.println("Getting 0");
                ExamsFragment fragment =  ExamsFragment.newInstance("Active");
                fragmentList.set(0,fragment);
                return fragment;
            }
            case 1: {
                System.out.println("Getting 1");
                ExamsFragment fragment =  ExamsFragment.newInstance("Upcoming");
                fragmentList.set(1,fragment);
                return fragment;
            }
            case 2: {
                System.out.println("Getting 2");
                ExamsFragment fragment =  ExamsFragment.newInstance("Past");
                try {
                    fragmentList.set(2, fragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return fragment;
            }
            default: {
                // Positions past the last tab get no fragment.
                return null;
            }
        }
    }

    /**
     * A tab the fragment manager restored (after the screen was recreated) never passes through
     * getItem, so it is put in the list here.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        while (fragmentList.size() < TAB_COUNT) fragmentList.add(null);
        fragmentList.set(position, fragment);
        return fragment;
    }

    /**
     * Needs at least one tab to have been created or restored, since the list is empty until then
     * and get throws; a slot not yet filled returns null.
     */
    public ExamsFragment getFragment(int position) {
        return (ExamsFragment)fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return TAB_COUNT;
    }

    public void setConfig(Fetch fetchInstance) {
        this.config = fetchInstance;
    }

    public Fetch getConfig() {
        return config;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0: {
                return "ACTIVE";
            }
            case 1: {
                return "UPCOMING";
            }
            case 2: {
                return "PAST";
            }

        }
        return super.getPageTitle(position);
    }
}
