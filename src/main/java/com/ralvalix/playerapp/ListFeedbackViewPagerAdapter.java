/*
 * Feeds a ViewPager two tabs built from ListFeedbackTabFragment, one per page index, titled from a
 * fixed array. The array length sets the page count.
 */
package com.ralvalix.playerapp;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * PagerAdapter for list feedback
 *
 */

class ListFeedbackViewPagerAdapter extends FragmentPagerAdapter {
    private String title[] = {"Original", "Parsed List"};

    public ListFeedbackViewPagerAdapter (FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // The index goes in as an int argument: the fragment shows ListFeedbackContent.listText at
        // 0 and feedbackText at 1.
        return ListFeedbackTabFragment.getInstance(position);
    }

    @Override
    public int getCount() {
        return title.length;
    }

    // return title of page
    @Override
    public CharSequence getPageTitle (int position) {
        return title[position];
    }
}
