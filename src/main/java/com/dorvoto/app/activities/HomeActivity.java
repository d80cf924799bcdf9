/*
 * Runs the home screen: a search toolbar, a footer of four buttons and a content frame where one
 * HomeFragment subclass is visible at a time while the others stay added but hidden. Five loaders
 * started in onCreate send the user's projects, shared projects and three explore lists through
 * the static callback classes into the fire*Update methods. Those methods cache the latest list
 * and pass it to every fragment in registeredFragments. Fragments join that registry in
 * onActivityCreated, leave it in onDetach, and report becoming visible through onFragmentShown,
 * which resets the shared toolbar and tabs and selects the matching footer button.
 */
package com.dorvoto.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.dorvoto.R;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.OrmLiteProjectPropsLoader;
import com.dorvoto.explore.ExploreData;
import com.dorvoto.explore.ExploreNetworkLoader;
import com.dorvoto.sync.SyncState;
import com.dorvoto.sync.calls.SyncAllDataCall;
import com.dorvoto.toolbox.ExploreList;
import com.dorvoto.ui.widgets.FooterTabs;
import com.dorvoto.ui.widgets.SearchToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends BaseActivity implements FooterTabs.OnButtonClickListener {

    /**
     * Loader ids used by initLoader in onCreate and by getLoader in getExploreLoader; each must
     * stay distinct because the LoaderManager keys its loaders by id.
     */
    public final int LOADER_PROJECTS = 0;
    public final int LOADER_SHARED = 1;
    public final int LOADER_EXP_STAFF = 2;
    public final int LOADER_EXP_RECENT = 3;
    public final int LOADER_EXP_POPULAR = 4;

    private SearchToolbar toolbar;
    private FooterTabs footerTabs;
    private TabLayout tabs;
    private android.support.v7.view.ActionMode actionMode;

    /**
     * Holds the fragments between their onActivityCreated and onDetach; every fire*Update method
     * loops over it, and showFragment hides its visible members.
     */
    private List<HomeFragment> registeredFragments = new ArrayList<>();

    /**
     * The latest loader results, kept so a fragment created later can read them through the
     * getters; each is null until its first load and again after a loader reset.
     */
    private List<Project> myProjectList;
    private List<Project> sharedProjectList;
    /**
     * Keyed by list type; a type with no delivered result yet gives null from getExploreList.
     */
    private Map<ExploreList, List<ExploreData>> exploreLists = new HashMap<>();

    /**
     * True when the activity was restored from saved state, or once onStart has run the first
     * sync; it gates the initial fragment and sign-in screens in onCreate and the single sync in
     * onStart.
     */
    private boolean hasStarted;
    /**
     * Filled in onCreate with one entry per footer button, so onFragmentShown can highlight the
     * button that belongs to the fragment being shown.
     */
    private Map<Class<? extends HomeFragment>, Integer> fragmentMappings = new HashMap<>();

    /**
     * Footer button ids: onClick switches on them and fragmentMappings maps fragment classes back
     * to them.
     */
    public final int FOOTER_ID_HOME = 0;
    public final int FOOTER_ID_EXPLORE = 1;
    public final int FOOTER_ID_PRINT = 2;
    public final int FOOTER_ID_SETTINGS = 3;

    /**
     * Builds the project loader with false and sends its results to fireSharedProjectsUpdate; a
     * reset sends null, so the cache and the fragments drop the old list.
     */
    private static class SharedLoaderCallback implements LoaderManager.LoaderCallbacks<List<Project>> {

        private HomeActivity homeActivity;

        public SharedLoaderCallback(HomeActivity homeActivity) {
            this.homeActivity = homeActivity;
        }

        @Override
        public Loader<List<Project>> onCreateLoader(int id, Bundle args) {
            // Passes false where MyProjectLoaderCallback passes true; that flag is the only
            // difference between the two project loaders.
            return new OrmLiteProjectPropsLoader(homeActivity, false);
        }

        @Override
        public void onLoadFinished(Loader<List<Project>> loader, List<Project> data) {
            homeActivity.fireSharedProjectsUpdate(data);
        }

        @Override
        public void onLoaderReset(Loader<List<Project>> loader) {
            homeActivity.fireSharedProjectsUpdate(null);
        }
    }

    /**
     * One instance per explore list type; the captured listType both chooses what the network
     * loader fetches and tags the results, so fireExploreProjectsUpdate files them under the right
     * key.
     */
    private static class ExploreListLoaderCallback implements LoaderManager.LoaderCallbacks<List<ExploreData>> {

        private HomeActivity homeActivity;
        private ExploreList listType;

        public ExploreListLoaderCallback(HomeActivity homeActivity, ExploreList listType) {
            this.homeActivity = homeActivity;
            this.listType = listType;
        }

        @Override
        public Loader<List<ExploreData>> onCreateLoader(int id, Bundle args) {
            return new ExploreNetworkLoader(homeActivity, listType);
        }

        @Override
        public void onLoadFinished(Loader<List<ExploreData>> loader, List<ExploreData> data) {
            homeActivity.fireExploreProjectsUpdate(data, listType);
        }

        @Override
        public void onLoaderReset(Loader<List<ExploreData>> loader) {
            homeActivity.fireExploreProjectsUpdate(null, listType);
        }
    }

    /**
     * Same pattern as SharedLoaderCallback, but with the true flag and results going to
     * fireMyProjectsUpdate.
     */
    private static class MyProjectLoaderCallback implements LoaderManager.LoaderCallbacks<List<Project>> {

        private HomeActivity homeActivity;

        public MyProjectLoaderCallback(HomeActivity homeActivity) {
            this.homeActivity = homeActivity;
        }

        @Override
        public Loader<List<Project>> onCreateLoader(int id, Bundle args) {
            return new OrmLiteProjectPropsLoader(homeActivity, true);
        }

        @Override
        public void onLoadFinished(Loader<List<Project>> loader, List<Project> data) {
            homeActivity.fireMyProjectsUpdate(data);
        }

        @Override
        public void onLoaderReset(Loader<List<Project>> loader) {
            homeActivity.fireMyProjectsUpdate(null);
        }
    }

    /**
     * Base for every fragment shown in the content frame. Its lifecycle overrides keep the
     * activity's registry in step and tell the activity when the fragment becomes visible; the
     * on*Update hooks are empty so subclasses override only the feeds they use.
     */
    public static abstract class HomeFragment extends Fragment {

        /**
         * Static, so it affects every HomeFragment; when true, show and hide transitions get a
         * zero-length animation and complete at once.
         */
        public static boolean DISABLE_ANIMATIONS = false;

        public HomeFragment() {
            // Set in the constructor so each subclass contributes options menu items without doing
            // it itself.
            setHasOptionsMenu(true);
        }

        public abstract int getTitleResId();

        public HomeActivity getHomeActivity() {
            return (HomeActivity) getActivity();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // Registers only after the host activity has been created, so the fragment starts
            // receiving broadcasts from that point on; the cast means a HomeFragment can only be
            // hosted by HomeActivity.
            super.onActivityCreated(savedInstanceState);
            ((HomeActivity) getContext()).registerFragment(this);
        }

        @Override
        public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
            if(DISABLE_ANIMATIONS) {
                // An anonymous Animation with no transformation; the zero duration makes the
                // transition end at once.
                Animation animation = new Animation() {};
                animation.setDuration(0);
                return animation;
            } else {
                return super.onCreateAnimation(transit, enter, nextAnim);
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            ((HomeActivity) getActivity()).unregisterFragment(this);
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            // Fires when showFragment's transaction hides or shows a fragment that was already
            // added; only the shown case is reported to the activity.
            if (!hidden) {
                getHomeActivity().onFragmentShown(this);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Covers the first display of a newly added fragment and a return to the activity,
            // where onHiddenChanged does not fire.
            if (!isHidden()) {
                getHomeActivity().onFragmentShown(this);
            }
        }

        public void onUserUpdate(User user) {
        }

        public void onSyncStateUpdate(SyncState state) {
        }

        public void onMyProjectsUpdate(List<Project> data) {
        }

        public void onSharedProjectsUpdate(List<Project> data) {
        }

        public void onExploreProjectsUpdate(List<ExploreData> data, ExploreList dataType) {
        }

        /**
         * Called last in onFragmentShown, after the toolbar and tabs have been reset, so an
         * override can set them up for itself.
         */
        public void onHomeTabShown(HomeActivity activity, final SearchToolbar toolbar, final TabLayout tabs) {
        }
    }

    // Adds the fragment if needed, hides every other visible fragment and shows it
    private void showFragment(Class<? extends Fragment> fragmentClass) {
        // The canonical class name as tag keeps at most one instance of each class added; a later
        // call finds and reuses it.
        String tag = fragmentClass.getCanonicalName();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (fragment == null) {
                // newInstance needs a public no-argument constructor; a failure here, or an
                // exception from commit, is logged and leaves the screen unchanged.
                fragment = fragmentClass.newInstance();
                transaction.add(R.id.content_frame, fragment, tag);
            }
            // A fragment added in this same transaction is not registered yet, so it is not in
            // this list; if the target is already visible, its hide is undone by the show that
            // follows in the same transaction.
            for (Fragment registered : registeredFragments) {
                if (!registered.isHidden()) {
                    transaction.hide(registered);
                }
            }
            transaction.show(fragment);
            // commit throws IllegalStateException once the activity state has been saved; the
            // catch below logs that case.
            transaction.commit();
        } catch (Exception e) {
            Log.e("HomeActivity", "Unable to show fragment " + tag, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 5009 is the request code of both sign-in launches in onCreate; on success the home tabs
        // are shown and the inherited showFirstSyncDialog runs.
        if (requestCode == 5009 && resultCode == Activity.RESULT_OK) {
            showFragment(HomeMainTabsFragment.class);
            showFirstSyncDialog();
        }

        if (requestCode == 5008
                && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(HomeActivity.this, ProjectActivity.class);
            // Copies all extras from the returned result into a new ProjectActivity intent, so
            // whatever the called screen put in its result reaches ProjectActivity.
            intent.replaceExtras(data);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search; normal back handling runs only when no search is
        // showing.
        if (toolbar.isSearchShowing()) {
            toolbar.hideSearch(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(FooterTabs.Button button) {
        // Ids other than the four footer ids are ignored.
        switch (button.id) {
            case FOOTER_ID_HOME:
                showFragment(HomeMainTabsFragment.class);
                break;

            case FOOTER_ID_EXPLORE:
                showFragment(HomeExploreFragment.class);
                break;
            case FOOTER_ID_PRINT:
                showFragment(HomeFreePadFragment.class);
                break;
            case FOOTER_ID_SETTINGS:
                showFragment(HomeSettingsFragment.class);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        toolbar = (SearchToolbar) findViewById(R.id.search_toolbar);
        // The base toolbar inside SearchToolbar becomes the action bar, so titles and options
        // menus from this activity and its fragments appear on it.
        setSupportActionBar(toolbar.getBaseToolbar());

        // These mappings must exist before any fragment is shown, because onFragmentShown looks
        // its class up here.
        fragmentMappings.put(HomeMainTabsFragment.class, FOOTER_ID_HOME);
        fragmentMappings.put(HomeExploreFragment.class, FOOTER_ID_EXPLORE);
        fragmentMappings.put(HomeFreePadFragment.class, FOOTER_ID_PRINT);
        fragmentMappings.put(HomeSettingsFragment.class, FOOTER_ID_SETTINGS);

        tabs = (TabLayout) findViewById(R.id.tabs);
        footerTabs = (FooterTabs) findViewById(R.id.footer_tabs);
        footerTabs.setOnButtonClickListener(this);

        footerTabs.addButton(new FooterTabs.Button(FOOTER_ID_HOME, R.drawable.icon_folder_black_24dp, R.string.footer_tab_home));
        footerTabs.addButton(new FooterTabs.Button(FOOTER_ID_EXPLORE, R.drawable.icon_explore_black_24dp, R.string.footer_tab_explore));
        footerTabs.addButton(new FooterTabs.Button(FOOTER_ID_PRINT, R.drawable.icon_print_black_24dp, R.string.footer_tab_print));
        footerTabs.addButton(new FooterTabs.Button(FOOTER_ID_SETTINGS, R.drawable.icon_settings_black_24dp, R.string.footer_tab_settings));

        onUserUpdate(getCurrentUser());

        // After a restore the fragment manager has already recreated the fragments, so the initial
        // show and the sign-in screens are skipped, and onStart will not sync again.
        hasStarted = (savedInstanceState != null);

        if (!hasStarted) {
            showFragment(HomeMainTabsFragment.class);

            // show-signin-dialog is checked first; if both extras are set, only
            // SignInChoiceActivity is started.
            if (getIntent().getBooleanExtra("show-signin-dialog", false)) {
                Intent intent = new Intent(this, SignInChoiceActivity.class);
                intent.putExtra("sign_in_from", 4);
                startActivityForResult(intent, 5009);
            } else if (getIntent().getBooleanExtra("show-firsttime-signin", false)) {
                String email = getIntent().getStringExtra("email-address");

                Intent intent = new Intent(this, SignInEmailActivity.class);
                intent.putExtra("email-address", email);

                startActivityForResult(intent, 5009);
            }
        }

        // initLoader reuses a loader that already exists under the same id, for example after a
        // configuration change, and only binds the new callback to this activity.
        LoaderManager loaderManager = getSupportLoaderManager();
        loaderManager.initLoader(LOADER_PROJECTS, null, new MyProjectLoaderCallback(this));
        loaderManager.initLoader(LOADER_SHARED, null, new SharedLoaderCallback(this));

        loaderManager.initLoader(LOADER_EXP_POPULAR, null, new ExploreListLoaderCallback(this, ExploreList.POPULAR));
        loaderManager.initLoader(LOADER_EXP_RECENT, null, new ExploreListLoaderCallback(this, ExploreList.RECENT));
        loaderManager.initLoader(LOADER_EXP_STAFF, null, new ExploreListLoaderCallback(this, ExploreList.STAFF_PICKS));
    }

    /**
     * Resets the shared chrome before handing it to the fragment: tabs detached and hidden, search
     * closed, any action mode ended, then title and footer selection set. Going from Explore to
     * Settings, for example, removes Explore's pager tabs, and they stay hidden unless Settings
     * shows them in onHomeTabShown.
     */
    protected void onFragmentShown(HomeFragment fragment) {
        invalidateOptionsMenu();
        tabs.setupWithViewPager(null);
        tabs.setVisibility(View.GONE);
        toolbar.hideSearch(false);

        if (actionMode != null) {
            actionMode.finish();
        }

        setTitle(fragment.getTitleResId());
        // Unboxes the footer id mapped in onCreate for this fragment's exact runtime class.
        int buttonId = fragmentMappings.get(fragment.getClass());
        footerTabs.setSelected(buttonId);
        fragment.onHomeTabShown(this, toolbar, tabs);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Syncs once per fresh activity instance; later onStart calls, such as after returning
        // from another activity, skip it.
        if (!hasStarted) {
            triggerSync(SyncAllDataCall.createFullRefresh(this));
            hasStarted = true;
        }
    }

    @Override
    public void onSupportActionModeFinished(android.support.v7.view.ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        // actionMode is tracked so onFragmentShown can end it when the visible fragment changes.
        actionMode = null;
    }

    @Override
    public void onSupportActionModeStarted(android.support.v7.view.ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        actionMode = mode;
    }

    @Override
    protected void onSyncStateUpdate(SyncState state) {
        super.onSyncStateUpdate(state);
        // The base class handles the state first, then every registered fragment gets it.
        fireSyncStateUpdate(state);
    }

    @Override
    protected void onUserUpdate(User user) {
        // Broadcasts the user to registered fragments, then invalidates the options menu so it is
        // rebuilt.
        fireUserUpdate(user);
        invalidateOptionsMenu();
    }

    public SearchToolbar getToolbar() {
        return toolbar;
    }

    /**
     * Every registry read and write locks on the activity instance.
     */
    synchronized void registerFragment(HomeFragment fragment) {
        registeredFragments.add(fragment);
    }

    synchronized void unregisterFragment(HomeFragment fragment) {
        registeredFragments.remove(fragment);
    }

    synchronized void fireUserUpdate(User user) {
        for (HomeFragment fragment : registeredFragments) {
            fragment.onUserUpdate(user);
        }
    }

    synchronized void fireSyncStateUpdate(SyncState state) {
        for (HomeFragment fragment : registeredFragments) {
            fragment.onSyncStateUpdate(state);
        }
    }

    synchronized void fireMyProjectsUpdate(List<Project> data) {
        // The cache is set before the broadcast, so a fragment that calls getMyProjectList during
        // its callback sees the new list; the menu is invalidated afterwards.
        myProjectList = data;
        for (HomeFragment fragment : registeredFragments) {
            fragment.onMyProjectsUpdate(data);
        }
        invalidateOptionsMenu();
    }

    synchronized void fireSharedProjectsUpdate(List<Project> data) {
        sharedProjectList = data;
        for (HomeFragment fragment : registeredFragments) {
            fragment.onSharedProjectsUpdate(data);
        }
        invalidateOptionsMenu();
    }

    synchronized void fireExploreProjectsUpdate(List<ExploreData> data, ExploreList dataType) {

        // A reset stores null under the key, so getExploreList returns null for that type until
        // the next result.
        exploreLists.put(dataType, data);

        for (HomeFragment fragment : registeredFragments) {
            fragment.onExploreProjectsUpdate(data, dataType);
        }
        invalidateOptionsMenu();
    }

    /**
     * May be null before the first load or after a reset.
     */
    List<Project> getMyProjectList() {
        return myProjectList;
    }

    List<Project> getSharedProjectList() {
        return sharedProjectList;
    }

    public List<ExploreData> getExploreList(ExploreList exploreType) {
        return exploreLists.get(exploreType);
    }

    public ExploreNetworkLoader getExploreLoader(ExploreList exploreType) {
        LoaderManager loaderManager = getSupportLoaderManager();
        // Maps a list type to its loader id; any type other than STAFF_PICKS and RECENT gets the
        // POPULAR loader. The cast holds because ExploreListLoaderCallback creates
        // ExploreNetworkLoader instances.
        if (exploreType == ExploreList.STAFF_PICKS) {
            return (ExploreNetworkLoader) loaderManager.<List<ExploreData>>getLoader(LOADER_EXP_STAFF);
        } else if (exploreType == ExploreList.RECENT) {
            return (ExploreNetworkLoader) loaderManager.<List<ExploreData>>getLoader(LOADER_EXP_RECENT);
        }
        return (ExploreNetworkLoader) loaderManager.<List<ExploreData>>getLoader(LOADER_EXP_POPULAR);
    }

}
