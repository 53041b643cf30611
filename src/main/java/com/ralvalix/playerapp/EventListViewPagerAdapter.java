/*
 * Feeds a three-tab pager of event lists: each page position becomes a fragment through
 * EventFragment.getInstance, and the page count and tab labels both come from the title array, so
 * adding a label adds a page.
 */
package com.ralvalix.playerapp;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class EventListViewPagerAdapter extends FragmentPagerAdapter {
    private String[] title = { "CURRENT", "UPCOMING", "PAST" };

    public EventListViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return EventFragment.getInstance(position);
    }

    @Override
    public int getCount() {
        return title.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return title[position];
    }
}
