/*
 * Supplies three pager tabs, each a DoubtsContentFragment made on demand for a category string,
 * and records the latest fragment built at each position in a list held statically, so every
 * adapter instance shares it. Titles are fixed per position, and a Fetch object can be stored and
 * read back without affecting paging.
 */
package com.taldezo.erpandroidapp.ui.doubts;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.taldezo.erpandroidapp.ui.exam.ExamsFragment;
import com.tonyodev.fetch2.Fetch;

import java.util.ArrayList;
import java.util.List;

public class DoubtsPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Only set and returned through setConfig and getConfig; nothing in the paging reads it.
     */
    private  Fetch config;
    private  String type;
    private static  int TAB_COUNT = 3;
    /**
     * Static, so it outlives any one adapter, and a newer adapter overwrites the same slots.
     */
    private static List<Fragment> fragmentList = new ArrayList<Fragment>();
    public DoubtsPagerAdapter(FragmentManager fm, int behavior) {
        super(fm,behavior);
    }

    /**
     * A fresh fragment is built on every call rather than reused from the list. The list is first
     * padded with nulls up to TAB_COUNT so set(position) stays in range for positions 0 to 2, and
     * any other position yields null.
     */
    @Override
    public Fragment getItem(int position) {
        while (fragmentList.size() < TAB_COUNT) fragmentList.add(null);
        switch (position) {
            case 0:
                System.out.println("Getting 0");
                DoubtsContentFragment doubtsFragment = DoubtsContentFragment.newInstance("General");
                // Each tab is put at its position, so getFragment(i) answers the tab last created
                // there.
                fragmentList.set(0,doubtsFragment);
                return doubtsFragment;
            case 1:
                System.out.println("Getting 1");
                DoubtsContentFragment examsFragment = DoubtsContentFragment.newInstance("Exams");
                fragmentList.set(1,examsFragment);
                return examsFragment;
            case 2:
                System.out.println("Getting 2");
                DoubtsContentFragment contentFragment =  DoubtsContentFragment.newInstance("Videos");
                fragmentList.set(2,contentFragment);
                return contentFragment;
            default:
                return null;
        }
    }
    public ExamsFragment getFragment(int position){
        return (ExamsFragment) fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return TAB_COUNT;
    }

    public void setConfig(Fetch config) {
        this.config = config;
    }

    public Fetch getConfig() {
        return config;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "GENERAL";
            case 1:
                return "EXAMS";
            case 2:
                return "CONTENT";
            default:
                return super.getPageTitle(position);
        }
    }
}
