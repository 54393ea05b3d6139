package com.taldezo.erpandroidapp.ui.live;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Tabs of the live session screen, in the order of LiveActivity's tab icons: 0 students online,
 * 1 chat, 2 polls. The channel and session values must be set before the pager asks for a page.
 */
public class PagerAdapter extends FragmentPagerAdapter {
    private static final int TAB_COUNT = 3;
    private String channelName;
    private String sessionName;
    private int channelId;
    private int sessionId;

    public PagerAdapter(FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return Student.newInstance(channelName);
            case 1:
                return Comment.newInstance(channelName, sessionId, channelId, sessionName);
            default:
                return Poles.newInstance(channelName);
        }
    }

    @Override
    public int getCount() {
        return TAB_COUNT;
    }

    /**
     * The tabs show icons only; each fragment's TITLE is empty.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return Student.TITLE;
            case 1:
                return Comment.TITLE;
            default:
                return Poles.TITLE;
        }
    }
}
