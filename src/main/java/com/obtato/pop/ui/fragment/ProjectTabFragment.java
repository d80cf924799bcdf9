/*
 * Hosts a two-page swipeable list of projects, one page per project type, with a tab strip above
 * it. Each page is a fresh ProjectListFragment whose "project_type" argument is the page position
 * plus one. The fragment listens on the default EventBus from onCreate to onDestroy, and while a
 * list is in action mode it blocks swiping and the tabs. Every page selection, and every resume,
 * starts a project list sync; a page selection also posts a ProjectTabEvent with the new position
 * and logs an analytics event.
 */
package com.obtato.pop.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtato.pop.FlurryEvents;
import com.obtato.pop.R;
import com.obtato.pop.event.ProjectTabEvent;
import com.astuetz.PagerSlidingTabStrip;
import com.obtato.pop.ui.widget.PopViewPager;
import com.obtato.pop.util.SyncUtils;

import de.greenrobot.event.EventBus;

/**
 * A fragment to display project tab
 */
public class ProjectTabFragment extends Fragment implements ViewPager.OnPageChangeListener {
    @SuppressWarnings("unused")
    private static final String TAG = ProjectTabFragment.class.getSimpleName();

    private PopViewPager mPager;
    private PagerSlidingTabStrip mTab;
    private ProjectPagerAdapter mAdapter;

    public ProjectTabFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title is set only on first creation, not when recreated from saved state; the cast
        // requires the host to be an AppCompatActivity.
        if (savedInstanceState == null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.PROJECTS);
        }
        // Registration lasts until onDestroy, so it outlives view recreation; onEvent uses mPager
        // and mTab, which onCreateView assigns.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers ActionModeEvent here by method name and type; during action mode, swipes
     * and tab taps are blocked so the selection stays on the current page.
     */
    public void onEvent(ProjectListFragment.ActionModeEvent event) {
        if (event.enterActionMode) {
            mPager.setDisableSwipe(true);
            mTab.setEnabled(false);
        } else {
            mPager.setDisableSwipe(false);
            mTab.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SyncUtils.syncProjectList(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_project_tab, container, false);

        mPager = (PopViewPager) root.findViewById(R.id.pager);
        mAdapter = new ProjectPagerAdapter(getChildFragmentManager());

        mPager.setAdapter(mAdapter);

        mTab = (PagerSlidingTabStrip) root.findViewById(R.id.tabs);
        mTab.setViewPager(mPager);
        // Page changes from the pager reach onPageSelected through the tab strip's listener.
        mTab.setOnPageChangeListener(this);
        return root;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        SyncUtils.syncProjectList(getActivity());

        EventBus.getDefault().post(new ProjectTabEvent(position));

        // Position 0 is the type-1 list and is logged as "My Projects"; position 1 is logged as
        // "Owned by Others".
        if (position == 0) {
            FlurryEvents.logEvent("action_switch_project_type",
                    "TARGET","My Projects");
        } else {
            FlurryEvents.logEvent("action_switch_project_type",
                    "TARGET","Owned by Others");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Serves exactly two pages. Position 0 gets project_type 1 and position 1 gets project_type 2;
     * any other index would return null, but getCount keeps the pager within 0..1.
     */
    private class ProjectPagerAdapter extends FragmentStatePagerAdapter {
        public ProjectPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment r = null;
            Bundle b;

            switch (i) {
                case 0:
                    r = new ProjectListFragment();
                    b = new Bundle();
                    b.putInt("project_type",1);
                    r.setArguments(b);
                    break;
                case 1:
                    r = new ProjectListFragment();
                    b = new Bundle();
                    b.putInt("project_type",2);
                    r.setArguments(b);
                    break;
            }
            return r;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title = null;
            switch (position) {
                case 0:
                    // Titles are upper-cased for display in the tab strip; a position outside 0..1
                    // gives a null title.
                    title = getText(R.string.MY_PROJECTS).toString().toUpperCase();
                    break;
                case 1:
                    title = getText(R.string.SHARED_PROJECTS).toString().toUpperCase();
            }
            return title;
        }
    }
}
