/*
 * FragmentPagerAdapter calls getItem only when a page's fragment is not already in the
 * FragmentManager. The project id and state are therefore read from the activity when a page is
 * first built. Later changes to those fields do not reach pages that already exist.
 */
package com.obtato.pop.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obtato.pop.R;
import com.obtato.pop.ui.fragment.ShareProjectFragment;
import com.obtato.pop.ui.fragment.ShareUserFragment;

/**
 * The two pages of the share screen: members (page 0) and the project's public link (page 1), for
 * the project the ShareActivity shows.
 */
class SharePagerAdapter extends FragmentPagerAdapter {
    private final ShareActivity activity;

    SharePagerAdapter(ShareActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gets the project page.
        if (position == 0) {
            return ShareUserFragment.getInstance(activity.projectClientId, activity.projectState);
        }
        return ShareProjectFragment.getInstance(activity.projectClientId, activity.projectState);
    }

    @Override
    public int getCount() {
        // This fixed count must match the two positions that getItem and getPageTitle handle.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(position == 0 ? R.string.share_tab_members : R.string.share_tab_project);
    }
}
