/*
 * Hosts the home screen's project lists in a pager with a personal page that is always present and
 * a shared page that the adapter adds only when the shared fragment reports items. The host
 * activity pushes user, project-list and sync-state updates in, and this class forwards them to
 * the two child fragments, then recomputes tab visibility and the floating create button. A delete
 * action mode spans both pages: starting it puts each child into selection mode, each selection
 * change retitles the mode with the combined count, and confirming deletes personal and shared
 * projects in different ways before the mode ends. A sync status bar is refreshed when the view is
 * created, on resume and on every sync update.
 */
package com.dorvoto.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.R;
import com.dorvoto.db.dao.ProjectDao;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.User;
import com.dorvoto.sync.SyncState;
import com.dorvoto.toolbox.CabUtil;
import com.dorvoto.toolbox.ViewFader;
import com.dorvoto.ui.widgets.SearchToolbar;
import com.dorvoto.ui.widgets.SyncStatusBar;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class HomeMainTabsFragment extends HomeActivity.HomeFragment implements
        ViewPager.OnPageChangeListener, android.support.v7.view.ActionMode.Callback,
        TabListFragment.OnDeleteSelectionListener,
        SyncStatusBar.SyncStatusHeaderListener {

    private CoordinatorLayout layout;
    private ViewPager pager;
    private TabLayout tabs;
    private ViewPagerAdapter adapter;
    /**
     * Null until onCreateView runs, so updateFabVisibility checks it before use.
     */
    private ViewFader fabFader;
    /**
     * Non-null only while the delete action mode is active; it hides the fab and is what allows
     * the mode title to be updated.
     */
    private android.support.v7.view.ActionMode actionMode;
    private SyncStatusBar syncBar;
    /**
     * Taken from the adapter rather than created here, so fragments restored by the child fragment
     * manager are reused.
     */
    private HomeProjectsFragment projectsFragment;
    private HomeSharedFragment sharedFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate, before any view exists, so the child fragments are ready for the
        // activity's update callbacks even while this fragment has no view yet.
        adapter = new ViewPagerAdapter(getContext(), getChildFragmentManager());
        projectsFragment = adapter.getProjectsFragment();
        projectsFragment.setOnDeleteSelectionListener(this);

        sharedFragment = adapter.getSharedFragment();
        sharedFragment.setOnDeleteSelectionListener(this);
        // The adapter started its page count from the same hasItems value, so this only changes
        // the count if the shared list changed after the adapter was built.
        adapter.setHasSharedProjects(sharedFragment.hasItems());

        syncBar = new SyncStatusBar(getContext());
        syncBar.setSyncStatusHeaderListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_projects_tab, container, false);

        layout = (CoordinatorLayout) v.findViewById(R.id.home_tabs_layout);

        pager = (ViewPager) v.findViewById(R.id.projects_view_pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
        // A limit of 1 keeps the page next to the current one alive, so with at most two pages
        // both children keep their views while the pager is shown.
        pager.setOffscreenPageLimit(1);

        final HomeActivity homeActivity = getHomeActivity();

        final View fab = v.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CreateActivity.class);
                // 5008: create project request
                homeActivity.startActivityForResult(intent, 5008);
            }
        });
        // The fab starts visible only when the activity already holds at least one own project; a
        // missing activity or an empty or null list starts it as GONE.
        List<Project> projects = homeActivity == null ? null : homeActivity.getMyProjectList();
        boolean hasProjects = projects != null && projects.size() > 0;
        fabFader = new ViewFader(fab, hasProjects ? View.VISIBLE : View.GONE);

        // Applies the current sync state at once, so the bar is correct before the next sync
        // update arrives.
        onSyncStateUpdate(getHomeActivity().getSyncState());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        onSyncStateUpdate(getHomeActivity().getSyncState());
    }

    @Override
    public void onHomeTabShown(HomeActivity activity, SearchToolbar toolbar, TabLayout tabs) {
        // The tab strip belongs to the activity and is handed over each time this tab is shown;
        // until then hideShowTabs does nothing.
        this.tabs = tabs;
        hideShowTabs();
    }

    @Override
    public void onUserUpdate(User user) {
        projectsFragment.onUserUpdate(user);
    }

    @Override
    public void onMyProjectsUpdate(List<Project> projects) {
        projectsFragment.onMyProjectsUpdate(projects);
        updateFabVisibility();
    }

    @Override
    public void onSharedProjectsUpdate(List<Project> projects) {
        sharedFragment.onSharedProjectsUpdate(projects);
        if (adapter != null) {
            adapter.setHasSharedProjects(sharedFragment.hasItems());

            // When the shared page has just been removed, only page 0 remains, so the pager is
            // moved back to it.
            if (adapter.getCount() == 1) {
                pager.setCurrentItem(0);
            }
        }
        hideShowTabs();
    }

    /**
     * Tabs are shown and bound to the pager only when both pages exist; binding again rebuilds the
     * tabs from the adapter's page titles. With one page the strip is hidden entirely.
     */
    private void hideShowTabs() {

        if (tabs != null) {
            if (adapter.getCount() == 2) {
                tabs.setVisibility(View.VISIBLE);
                tabs.setupWithViewPager(pager);
            } else {
                tabs.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.home_title_projects;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The options menu depends on the current page through showSearchDelete, and the fab is
        // shown only on page 0, so both are recomputed on every page change.
        getHomeActivity().invalidateOptionsMenu();
        updateFabVisibility();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Every action item click is treated as a delete confirmation. Selections from both pages are
     * read before deleting, and finishing the mode then triggers onDestroyActionMode, which takes
     * both children out of selection mode.
     */
    @Override
    public boolean onActionItemClicked(android.support.v7.view.ActionMode mode,
            MenuItem item) {
        Set<String> personalUuids = projectsFragment.getSelectedUuids();
        Set<String> sharedUuids = sharedFragment.getSelectedUuids();

        deleteLocalProjects(personalUuids);
        deleteSharedProjects(sharedUuids);

        mode.finish();
        getActivity().invalidateOptionsMenu();
        return true;
    }

    /**
     * Personal projects are soft-deleted one at a time, listeners are notified once after the
     * loop, and a full sync follows; an empty set does nothing.
     */
    private void deleteLocalProjects(Set<String> projectUuids) {
        if (projectUuids.size() > 0) {
            ProjectDao projectDao = getHomeActivity().getProjectDao();
            for (String uuid : projectUuids) {
                projectDao.deleteSoftly(uuid, uuid);
            }
            projectDao.notifyChanges();
            getHomeActivity().triggerFullSync();
        }
    }

    /**
     * Shared projects are removed recursively inside one batch call, and unlike personal deletions
     * no sync is triggered afterwards.
     */
    private void deleteSharedProjects(final Set<String> projectUuids) {
        if (projectUuids.size() > 0) {
            final ProjectDao projectDao = getHomeActivity().getProjectDao();

            projectDao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    for (String uuid : projectUuids) {
                        projectDao.deleteRecursive(uuid);
                    }
                    return null;
                }
            });
            projectDao.notifyChanges();
        }
    }

    @Override
    public void onDeleteIdsUpdated(Set<String> ids) {
        onUpdateActionModeText();
    }

    @Override
    public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
        CabUtil.onCabCreated(getHomeActivity());
        onUpdateActionModeText();

        // Storing the mode before updateFabVisibility is what makes the fab hide; after the
        // children enter selection mode, their selection changes retitle the mode through
        // onDeleteIdsUpdated.
        actionMode = mode;
        updateFabVisibility();

        projectsFragment.startDeleteMode();
        sharedFragment.startDeleteMode();

        mode.getMenuInflater().inflate(R.menu.menu_cab_delete, menu);
        return true;
    }

    /**
     * The title is the total number selected across both pages, for example 2 personal and 1
     * shared gives "3"; nothing happens while no action mode is active.
     */
    public void onUpdateActionModeText() {
        if (actionMode != null) {
            Set<String> personalUuids = projectsFragment.getSelectedUuids();
            Set<String> sharedUuids = sharedFragment.getSelectedUuids();

            int count = personalUuids.size() + sharedUuids.size();
            actionMode.setTitle(String.valueOf(count));
        }
    }

    @Override
    public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
        // Returning false tells the framework that the menu was not changed.
        return false;
    }

    /**
     * Runs both after a confirmed delete and when the mode is dismissed; clearing actionMode lets
     * the fab reappear, and both children leave selection mode.
     */
    @Override
    public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
        CabUtil.onCabDestroyed(getHomeActivity());

        actionMode = null;
        updateFabVisibility();

        projectsFragment.endDeleteMode();
        sharedFragment.endDeleteMode();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home_project_list, menu);
        // Delete and search are hidden when the current page has no items.
        if (!showSearchDelete()) {
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Delete starts the action mode with this fragment as its callback and consumes the click;
     * search opens the toolbar search and still passes the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_delete) {
            getHomeActivity().startSupportActionMode(this);
        } else {
            if (item.getItemId() == R.id.action_search) {
                getHomeActivity().getToolbar().showSearch(true);
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private boolean showSearchDelete() {
        // Because && binds tighter than ||, this is true on page 0 with personal items or on page
        // 1 with shared items.
        return pager.getCurrentItem() == 0 && projectsFragment.hasItems()
                || pager.getCurrentItem() == 1 && sharedFragment.hasItems();
    }

    /**
     * The fab shows only on page 0, outside delete mode, and when the activity holds at least one
     * own project; a null pager counts as page 0. For example, on page 1, or on page 0 with an
     * empty list, it scales out.
     */
    private void updateFabVisibility() {
        HomeActivity activity = getHomeActivity();
        List<Project> myProjectList = activity == null ? null : activity.getMyProjectList();
        boolean hide = pager != null && pager.getCurrentItem() != 0;
        boolean hide2 = actionMode != null;
        boolean hide3 = myProjectList == null || myProjectList.size() <= 0;

        if (fabFader != null) {
            fabFader.showWithScale(!hide && !hide2 && !hide3);
        }
    }

    @Override
    public void onSyncStateUpdate(SyncState state) {
        if (syncBar != null) {
            syncBar.update(layout, state);
        }
    }

    @Override
    public void onRetrySyncClicked() {
        ((HomeActivity) getActivity()).triggerFullSync(true);
    }

    /**
     * Serves one page (personal) or two (personal, then shared) by switching between two fixed
     * arrays that hold the same fragment instances.
     */
    public static class ViewPagerAdapter extends FragmentStatePagerAdapter {

        private Fragment[] current;
        private Fragment[] hideShare;
        private Fragment[] showShare;
        private Context context;
        private HomeProjectsFragment projectsFragment;
        private HomeSharedFragment sharedFragment;
        private boolean showShared;

        public ViewPagerAdapter(Context context, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.context = context;

            // Fragments already held by the fragment manager, for example after recreation, are
            // reused so that their state matches what is shown; missing ones are created new with
            // options menus enabled.
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                for (Fragment f : fragments) {
                    if (f instanceof HomeProjectsFragment) {
                        projectsFragment = (HomeProjectsFragment) f;
                    }
                    if (f instanceof HomeSharedFragment) {
                        sharedFragment = (HomeSharedFragment) f;
                    }
                }
            }
            if (projectsFragment == null) {
                projectsFragment = new HomeProjectsFragment();
                projectsFragment.setHasOptionsMenu(true);
            }
            if (sharedFragment == null) {
                sharedFragment = new HomeSharedFragment();
                sharedFragment.setHasOptionsMenu(true);
            }
            showShare = new Fragment[] {projectsFragment, sharedFragment};
            hideShare = new Fragment[] {projectsFragment};
            showShared = sharedFragment.hasItems();
            current = showShared ? showShare : hideShare;
        }

        public HomeProjectsFragment getProjectsFragment() {
            return projectsFragment;
        }

        public HomeSharedFragment getSharedFragment() {
            return sharedFragment;
        }

        /**
         * Acts only when the value changes, so repeated updates with the same state do not call
         * notifyDataSetChanged.
         */
        private void setHasSharedProjects(boolean show) {
            if (show != showShared) {
                showShared = show;
                if (show) {
                    current = showShare;
                } else {
                    current = hideShare;
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return current.length;
        }

        @Override
        public Fragment getItem(int position) {
            return current[position];
        }

        /**
         * Looks up the fragment by identity in the current array; once the shared page is hidden
         * its fragment is not found, so the pager removes it, while the personal fragment keeps
         * index 0.
         */
        @Override
        public int getItemPosition(Object object) {
            for (int i = 0; i < current.length; i++) {
                if (object == current[i]) {
                    return i;
                }
            }
            // POSITION_NONE
            return -2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 1 gets the my-projects title.
            return position == 1  ? context.getString(R.string.home_tab_shared)
                    : context.getString(R.string.home_tab_myprojects);
        }
    }
}
