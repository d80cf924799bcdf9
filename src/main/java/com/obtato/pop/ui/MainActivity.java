/*
 * Runs the app's main screen: a toolbar, one content fragment in the root container, and a left
 * drawer whose header shows the signed-in user and counts of projects, mockups and comments. The
 * drawer list switches between a five-entry navigation mode and a two-entry account mode.
 * Navigation picks swap the content fragment, and fragmentStack keeps the current tag across
 * recreation. Four cursor loaders fill the header and are restarted each time the drawer opens.
 * The activity also ties data syncing to its lifecycle, shows plan-expiry and purchase dialogs
 * from billing-manager callbacks, and runs the logout and plan flows, partly through events on the
 * default EventBus.
 */
package com.obtato.pop.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.LayoutParams;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;
import com.afollestad.materialdialogs.MaterialDialog;
import idv.jason.lib.imagemanager.ImageAttribute;
import com.obtato.pop.Pop;
import com.obtato.pop.event.DrawerEvent;
import com.obtato.pop.event.LogoutEvent;
import com.obtato.pop.event.RenewPlanEvent;
import com.obtato.pop.popapp.data.PlanType;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.ui.fragment.FragmentBase;
import com.obtato.pop.ui.fragment.NotificationFragment;
import com.obtato.pop.ui.fragment.PlansBillingFragment;
import com.obtato.pop.ui.fragment.ProjectTabFragment;
import com.obtato.pop.ui.fragment.SupportFragment;
import com.obtato.pop.ui.widget.LogInSignUpActivity;
import com.obtato.pop.util.DataSyncListener;
import com.obtato.pop.util.DataSyncManager;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.InternetUtils;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.StringUtils;
import com.obtato.pop.util.ViewUtils;
import com.obtato.pop.util.billing.IabManager;

import in.obtato.pop.R;

import java.util.Arrays;
import java.util.Stack;

public class MainActivity extends PopActivityBase implements LoaderManager.LoaderCallbacks<Cursor>, IabManager.IabListener, FragmentBase.FragmentActions {

    /**
     * Column order matters: onCursorLoaded reads name, email, is_verified and avatar by index 0,
     * 1, 2 and 3.
     */
    private interface UserQuery {
        String[] PROJECTION = {"name", "email", "is_verified", "avatar"};
    }

    /**
     * Only a row count is needed from this loader, so one column is enough.
     */
    private interface ProjectQuery {
        String[] PROJECTION = {"client_id"};
    }

    private interface MockupQuery {
        String[] PROJECTION = {"client_id"};
    }

    private interface CommentQuery {
        String[] PROJECTION = {"client_id"};
    }

    /**
     * Used both as the log tag and as the name returned by getActivityName.
     */
    static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Title shown before the drawer opened, so onDrawerClosed can put it back after the app name
     * was shown.
     */
    String savedTitle;

    private TextView usernameView;
    private TextView emailView;
    private TextView projectsCountView;
    private TextView mockupsCountView;
    private TextView commentsCountView;

    private ImageView verifiedIcon;
    private ImageView avatarView;
    ImageView moreIcon;

    /**
     * In this activity the stack holds one tag at a time: onCreate pushes the first, and
     * switchFragment pops before it pushes. It is saved and restored as a string array under
     * "current_fragment".
     */
    Stack<String> fragmentStack = new Stack<>();
    /**
     * Position of the highlighted navigation entry. It changes only when a pick really switched
     * the fragment, or through selectProjects.
     */
    int selectedItem = 0;
    private ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;
    ListView drawerList;
    /**
     * Handles drawer taps. The same position means different things in the two modes, so the
     * current drawerMode decides how it is read.
     */
    private AdapterView.OnItemClickListener drawerItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Closing here also leads to onDrawerClosed, which calls notifyDataSetChanged. That
            // refresh is what redraws the list after the account branch below resets the mode to
            // 1.
            drawerLayout.closeDrawers();
            boolean selected = false;
            if (drawerMode == 1) {
                selected = selectDrawerItem(position);
                lastDrawerMode = drawerMode;
            } else {

                // Guests see Login at 0 and Sign up at 1. Each opens its activity with a boolean
                // extra telling it which screen to show.
                if (isGuest()) {
                    Intent intent;
                    if (position == 0) {
                        intent = new Intent(MainActivity.this, EntryActivity.class);
                        intent.putExtra("data.go_entry", true);
                    } else {
                        intent = new Intent(MainActivity.this, LogInSignUpActivity.class);
                        intent.putExtra("data.go_sign_up", true);
                    }
                    startActivity(intent);
                } else {
                    if (position == 0) {


                        Intent intent = ProfileActivity.createIntent(MainActivity.this);
                        MainActivity.this.startActivity(intent);
                    } else {
                        confirmLogout();
                    }
                }


                // Any account pick, even a cancelled logout dialog, returns the drawer to
                // navigation mode and points the header arrow back down.
                drawerMode = 1;
                moreIcon.setImageResource(R.drawable.dropdown_arrow);
            }
            if (selected) {
                selectedItem = position;
            }
            lastDrawerMode = drawerMode;
            // Restores the highlight on the navigation entry. A tap on Rate or on the entry
            // already shown leaves selectedItem unchanged, so the old entry stays checked.
            drawerList.setItemChecked(selectedItem, true);
        }

        // Returns true only when a new fragment replaced the current one. Positions match
        // bindModeItem's order. peek needs a non-empty fragmentStack, which onCreate ensures.
        private boolean selectDrawerItem(int position) {
            String currentTag = fragmentStack.peek();
            boolean selected = false;
            switch (position) {
                case 0:
                    // Comparing with the current tag avoids rebuilding the fragment that is
                    // already shown when its entry is tapped again.
                    if (!ProjectTabFragment.class.getSimpleName().equals(currentTag)) {
                        switchFragment(new ProjectTabFragment(), ProjectTabFragment.class.getSimpleName());
                        selected = true;
                    }
                    break;
                case 1:
                    if (!NotificationFragment.class.getSimpleName().equals(currentTag)) {
                        switchFragment(new NotificationFragment(), NotificationFragment.class.getSimpleName());
                        selected = true;
                    }
                    break;
                case 2:
                    // Trial users get the login-required dialog from ensureNotTrialUser and stay
                    // on the current screen.
                    String userId = PreferenceUtils.getStringSharePreference(MainActivity.this, "com.obtato.pop.pref.CURRENT_USER_ID");
                    if (ensureNotTrialUser(userId)) {
                        if (!PlansBillingFragment.class.getSimpleName().equals(currentTag)) {
                            PlansBillingFragment plansListFragment = PlansBillingFragment.getFragment(true);
                            switchFragment(plansListFragment, PlansBillingFragment.class.getSimpleName());
                            selected = true;
                        }
                    }
                    break;
                case 3:
                    if (!SupportFragment.class.getSimpleName().equals(currentTag)) {
                        switchFragment(new SupportFragment(), SupportFragment.class.getSimpleName());
                        selected = true;
                    }
                    break;
                case 4:
                    // Rate opens the store page for this package. It never counts as a selection,
                    // so the highlight does not move to it.
                    Uri uri = Uri.parse("market://details?id=in.obtato.pop");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        MainActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "can not launch google play");
                    }
                    break;
            }
            return selected;
        }
    };

    // 1: navigation items, 2: account items
    int drawerMode = 1;
    /**
     * Mode in which the last drawer item was picked. Both branches of the item listener leave it
     * at 1, so the header toggle below clears the highlight when entering account mode and sets it
     * again when coming back.
     */
    int lastDrawerMode = 1;
    /**
     * Serves both drawer modes from the one ListView. Row count and row content are read from
     * drawerMode at bind time, so every mode change must be followed by notifyDataSetChanged.
     */
    public BaseAdapter drawerAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Navigation mode has Projects, Notifications, Plans, Support and Rate. Account mode
            // has two rows whose meaning depends on isGuest.
            int count = 0;
            if (drawerMode == 1) {
                count = 5;
            } else {
                count = 2;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Titles come from the navigation list only, whatever the mode. Positions outside 0 to
            // 4 give null.
            return getItemTitle(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are rebound in full below, since a row may last have shown the other
            // mode.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_drawer, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(R.id.text_title);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            if (drawerMode == 1) {
                bindModeItem(position, title, icon);
            } else {

                if (isGuest()) {
                    if (position == 0) {
                        title.setText(getResources().getString(R.string.LOGIN));
                        icon.setImageResource(R.drawable.ic_drawer_logout);
                    } else {
                        title.setText(getResources().getString(R.string.SIGN_UP));
                        icon.setImageResource(R.drawable.ic_drawer_sign_up);
                    }
                } else {
                    if (position == 0) {
                        title.setText(getResources().getString(R.string.manage_account));
                        icon.setImageResource(R.drawable.ic_drawer_profile);
                    } else {
                        title.setText(getResources().getString(R.string.LOGOUT));
                        icon.setImageResource(R.drawable.ic_drawer_logout);
                    }
                }
            }
            return convertView;
        }

        private void bindModeItem(int position, TextView title, ImageView icon) {
            switch (position) {
                case 0:
                    title.setText(getResources().getString(R.string.PROJECTS));
                    icon.setImageResource(R.drawable.ic_drawer_project);
                    break;
                case 1:
                    title.setText(getResources().getString(R.string.NOTIFICATIONS));
                    icon.setImageResource(R.drawable.ic_drawer_notifications);
                    break;
                case 2:
                    title.setText(getResources().getString(R.string.PLANS));
                    icon.setImageResource(R.drawable.ic_drawer_plans);
                    break;
                case 3:
                    title.setText(getResources().getString(R.string.SUPPORT));
                    icon.setImageResource(R.drawable.ic_drawer_support);
                    break;
                case 4:
                    title.setText(getResources().getString(R.string.RATE));
                    icon.setImageResource(R.drawable.ic_drawer_rate);
                    break;
            }
        }

        private String getItemTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = getResources().getString(R.string.PROJECTS);
                    break;
                case 1:
                    title = getResources().getString(R.string.NOTIFICATIONS);
                    break;
                case 2:
                    title = getResources().getString(R.string.PLANS);
                    break;
                case 3:
                    title = getResources().getString(R.string.SUPPORT);
                    break;
                case 4:
                    title = getResources().getString(R.string.RATE);
                    break;
            }
            return title;
        }
    };

    /**
     * Shared sync manager: started in onResume and again on each data change, stopped in onPause,
     * released in onDestroy.
     */
    DataSyncManager dataSyncer;

    /**
     * Set only by onLoaderReset for the user loader. It makes onCursorLoaded close the activity,
     * instead of retrying, when the user row comes back empty. A loaded row clears it.
     */
    private boolean userInfoMissing = false;
    /**
     * Billing manager. This activity adds itself as listener in onResume, and most callbacks
     * remove it again once handled.
     */
    private IabManager presenter;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(loader, data);
    }

    /**
     * Comes from the renew dialogs in onPlanExpiryWarning, which post to the default bus this
     * activity registered on in onCreate.
     */
    public void onEvent(RenewPlanEvent event) {
        openPlansForUpgrade(event.targetPro);
    }

    public void onProjectsRequested() {
        selectProjects();
    }

    /**
     * Moves the highlight to Projects and always replaces the content, even if projects are
     * already shown. That gives a fresh list after a plan change.
     */
    private void selectProjects() {
        drawerList.setItemChecked(selectedItem, false);
        selectedItem = 0;
        drawerList.setItemChecked(selectedItem, true);
        switchFragment(new ProjectTabFragment(), ProjectTabFragment.class.getSimpleName());
    }

    /**
     * Pop.logOut clears the session. EntryActivity is started before finish so the user lands on
     * the entry screen, not outside the app.
     */
    final void logOut() {
        Pop app = (Pop) getApplication();
        Pop.logOut(this);
        startActivity(new Intent(this, EntryActivity.class));
        finish();
    }

    /**
     * Another screen can post this event to close the main screen as well.
     */
    public void onEvent(LogoutEvent event) {
        if (event.isLogout) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_main);
        // From Lollipop on, the layout draws under the status bar. The tinted dummy_status view is
        // shown to take up the space the bar covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(getResources().getColor(R.color.black_status_mask));
            findViewById(R.id.dummy_status).setVisibility(View.VISIBLE);
        }
        final Toolbar toolbar = (Toolbar) findViewById(R.id.action_tool_bar);
        setSupportActionBar(toolbar);
        // On a fresh start the projects fragment is added and its tag pushed. On recreation the
        // fragment manager restores fragments itself, so only the saved tag list is read back.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.root, new ProjectTabFragment(), ProjectTabFragment.class.getSimpleName());
            ft.commit();
            fragmentStack.add(ProjectTabFragment.class.getSimpleName());
            getSupportActionBar().setTitle(R.string.PROJECTS);
        } else {
            String[] current = savedInstanceState.getStringArray("current_fragment");
            fragmentStack.addAll(Arrays.asList(current));
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        View leftDrawer = findViewById(R.id.left_drawer);
        // The drawer is ViewUtils' 40-dip value narrower than the screen. If the helper returns
        // 120 on a 1080-pixel-wide screen, the drawer is 960 pixels wide.
        int width = getResources().getDisplayMetrics().widthPixels - ViewUtils.convertDips(40f, this);
        LayoutParams layoutParams = (LayoutParams) leftDrawer.getLayoutParams();
        layoutParams.width = width;
        leftDrawer.setLayoutParams(layoutParams);
        usernameView = (TextView) drawerLayout.findViewById(R.id.username);
        emailView = (TextView) drawerLayout.findViewById(R.id.email);
        projectsCountView = (TextView) drawerLayout.findViewById(R.id.projects);
        mockupsCountView = (TextView) drawerLayout.findViewById(R.id.mockups);
        commentsCountView = (TextView) drawerLayout.findViewById(R.id.comments);
        verifiedIcon = (ImageView) drawerLayout.findViewById(R.id.verify);
        avatarView = (ImageView) drawerLayout.findViewById(R.id.avatar);
        moreIcon = (ImageView) drawerLayout.findViewById(R.id.more);
        // Tapping the profile header flips the drawer between navigation and account mode and
        // turns the arrow icon to match.
        findViewById(R.id.container_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (drawerMode == 1) {

                    drawerMode = 2;
                    moreIcon.setImageResource(R.drawable.dropdown_arrow_oppsite);
                } else {
                    drawerMode = 1;
                    moreIcon.setImageResource(R.drawable.dropdown_arrow);
                }

                // Account rows do not line up with selectedItem, so the highlight is cleared while
                // away from the mode of the last pick and restored on return.
                if (lastDrawerMode != drawerMode) {
                    drawerList.setItemChecked(selectedItem, false);
                } else {
                    drawerList.setItemChecked(selectedItem, true);
                }
                drawerAdapter.notifyDataSetChanged();
            }
        });
        drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setOnItemClickListener(drawerItemListener);
        drawerList.setAdapter(drawerAdapter);

        // Position 0 is checked at first start. After recreation selectedItem starts at 0 again,
        // whatever fragment tag was restored.
        drawerList.setItemChecked(selectedItem, true);

        // Opening the drawer shows the app name and refreshes the header data. Closing it puts the
        // earlier title back.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.CLOSE) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                savedTitle = getSupportActionBar().getTitle().toString();
                getSupportActionBar().setTitle(R.string.app_name);
                EventBus.getDefault().post(new DrawerEvent(true));

                // Restarting rather than re-initialising forces fresh queries, so the counts and
                // user details are current each time the drawer opens.
                getSupportLoaderManager().restartLoader(0, null, MainActivity.this);
                getSupportLoaderManager().restartLoader(2, null, MainActivity.this);
                getSupportLoaderManager().restartLoader(1, null, MainActivity.this);
                getSupportLoaderManager().restartLoader(3, null, MainActivity.this);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                drawerAdapter.notifyDataSetChanged();
                String title = getSupportActionBar().getTitle().toString();
                // The saved title comes back only if the bar still shows the app name. A title set
                // by something else while the drawer was open is kept.
                if (getString(R.string.app_name).equals(title)) {
                    getSupportActionBar().setTitle(savedTitle);

                }
                EventBus.getDefault().post(new DrawerEvent(false));

            }

        };
        drawerLayout.setDrawerListener(drawerToggle);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView version = (TextView) findViewById(R.id.version);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText(getResources().getString(R.string.app_name) + "  v" + packageInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The billing listener is not attached here. onResume attaches it each time the screen
        // returns to the foreground.
        presenter = IabManager.getInstance(this);

        dataSyncer = DataSyncManager.getInstance(this);
        dataSyncer.init();
        // Each local data change triggers a sync while the manager is active.
        dataSyncer.setListener(new DataSyncListener() {
            @Override
            public void onDataChanged() {
                dataSyncer.startSync();

            }
        });
        EventBus.getDefault().register(this);


        // Loader ids: 0 user row, 1 projects, 2 mockups, 3 comments. onCreateLoader and
        // onCursorLoaded use the same numbering.
        getSupportLoaderManager().initLoader(0, null, this);

        getSupportLoaderManager().initLoader(2, null, this);
        getSupportLoaderManager().initLoader(1, null, this);
        getSupportLoaderManager().initLoader(3, null, this);


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Syncing runs only while the activity is in the foreground. onResume starts it again.
        dataSyncer.stopSync();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first and then adding again puts the activity back as a listener after
        // callbacks such as onPlanExpiryWarning or onPurchaseResult have removed it.
        presenter.removeListener(this);
        presenter.addListener(this);
        presenter.start(this);
        dataSyncer.startSync();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestory");
        presenter.removeListener(this);
        presenter.end();
        dataSyncer.release();
        EventBus.getDefault().unregister(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String[] current = new String[fragmentStack.size()];
        fragmentStack.toArray(current);
        // onCreate reads this array back into fragmentStack when the activity is recreated.
        outState.putStringArray("current_fragment", current);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle open or close the drawer when the home icon is tapped.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the screen when the drawer is shut.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shown when unsynced local data exists. OK syncs and then logs out through LogoutSyncTask,
     * but only when online. NO logs out right away and drops the sync. CANCEL does nothing.
     */
    final void confirmLogoutWithSync() {
        new MaterialDialog.Builder(this).title(R.string.LOGOUT).content
                (R.string.need_sync_before_logout)
                .positiveText(R.string.OK).neutralText(R.string.NO).negativeText(R.string.CANCEL).callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                if (!InternetUtils.isOnline(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, R.string.ERROR_NO_INTERNET, Toast.LENGTH_SHORT).show();
                } else {
                    LogoutSyncTask task = new LogoutSyncTask(MainActivity.this);
                    task.execute();
                }
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                super.onNeutral(dialog);
                logOut();
            }
        }).show();
    }

    /**
     * First logout prompt. On OK it logs out at once if everything is synced, and otherwise asks
     * again with the sync choice.
     */
    final void confirmLogout() {
        new MaterialDialog.Builder(this).title(R.string.LOGOUT).content(R.string.REMIND_LOG_OUT)
                .positiveText(R.string.OK).negativeText(R.string.CANCEL).callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                if (DatabaseUtils.isAllSynced(MainActivity.this)) {
                    logOut();
                } else {
                    confirmLogoutWithSync();
                }
            }
        }).show();
    }

    /**
     * Returns false and shows the login-required dialog for the trial account id. Any other stored
     * id, null included, counts as a normal user.
     */
    final boolean ensureNotTrialUser(String userId) {
        boolean normalUser = false;
        if ("trial-user".equals(userId)) {
            ViewUtils.showRequireLoginDialog(this);
        } else {
            normalUser = true;
        }
        return normalUser;
    }

    private boolean isGuest() {
        return "trial-user".equals(PreferenceUtils.getStringSharePreference(this, "com.obtato.pop.pref.CURRENT_USER_ID"));
    }

    /**
     * Plans list mode 2 is used when the target plan is pro and mode 1 otherwise. openPlans uses
     * mode 0.
     */
    private void openPlansForUpgrade(boolean isPro) {
        String userId = PreferenceUtils.getStringSharePreference(this, "com.obtato.pop.pref.CURRENT_USER_ID");
        if (ensureNotTrialUser(userId)) {
            startActivityForResult(PlansListActivity.createIntent

                    (this,
                            isPro ? 2 : 1
                    ), 0
            );
        }
    }

    final void openPlans() {
        String userId = PreferenceUtils.getStringSharePreference(this, "com.obtato.pop.pref.CURRENT_USER_ID");
        if (ensureNotTrialUser(userId)) {
            startActivityForResult(PlansListActivity.createIntent(this, 0), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful return, whatever the request code, reloads projects so they show the new
        // plan.
        if (resultCode == RESULT_OK) {

            selectProjects();
        }
    }

    /**
     * Replaces the content with a fade and records the tag. pop needs the stack to hold an entry,
     * which onCreate ensures.
     */
    private void switchFragment(Fragment fragment, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        ft.replace(R.id.root, fragment, tag);
        ft.commit();
        fragmentStack.pop();
        fragmentStack.add(tag);
    }

    private void showPurchaseFailed() {
        new MaterialDialog.Builder(this).content(R.string.error_purchase_fail).positiveText(R.string.OK).show();
    }

    /**
     * Any fragment asking to close, whatever its tag, finishes the whole activity.
     */
    @Override
    public void onCloseFragment(String tag) {
        finish();
    }

    @Override
    public String getActivityName() {
        return TAG;
    }

    public void onSyncRequested() {
        presenter.start(this);
    }

    public void onNetworkStateChanged(boolean connected) {
        if (connected) {
            presenter.start(this);
        } else {
            presenter.removeListener(this);
        }
    }

    public void onUserChanged(String userId) {
        presenter.removeListener(this);
    }

    /**
     * Maps billing callbacks to onPlanExpiryWarning states: 1 already expired, 2 about to expire,
     * 3 dropped from premium to free.
     */
    @Override
    public void needRenew(boolean isExpired) {
        onPlanExpiryWarning(isExpired ? 1 : 2);
    }

    @Override
    public void fromPremiumToFree() {
        onPlanExpiryWarning(3);
    }

    /**
     * Purchase success maps to 1 and failure to 2. Only 2 shows a dialog.
     */
    @Override
    public void onPurchaseDone(boolean result, String sku) {
        onPurchaseResult(result ? 1 : 2);
    }

    @Override
    public void getPriceDone() {
    }

    @Override
    public Context requireContext() {
        return this;
    }

    /**
     * Does nothing once the activity is finishing, so no dialog is built on a closing window.
     * getCurrentPlanData supplies the expiry time in milliseconds as first, and the current and
     * previous plan names as second.first and second.second.
     */
    public void onPlanExpiryWarning(int expiryState) {
        if (isFinishing()) {
            return;
        }
        if (expiryState == 3) {
            // State 3 shows the stored expiry time formatted as year/month/day and offers the
            // plans list or staying on the free plan.
            String expireDate = StringUtils.formatTime(Long.toString(DatabaseUtils.getCurrentPlanData(this).first), "yyyy/MM/dd");
            new MaterialDialog.Builder(this).content(getString(R.string.premium_expire_message, expireDate)).positiveText
                    (R.string.premium_expire_check_plan).negativeText(R.string.premium_expire_free_plan).callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    openPlans();
                }
            }).show();

        } else if (expiryState == 2) {
            long now = System.currentTimeMillis();
            Pair<Long, Pair<String, String>> expire = DatabaseUtils.getCurrentPlanData(this);
            // The long division truncates toward zero: an expiry 3.5 days away (302,400,000 ms)
            // gives 3, and half a day gives 0.
            int remainDays = (int) Math.floor((expire.first - now) / 86400000L);

            new MaterialDialog.Builder(this).content(
                    getString(R.string.EXPIRE_ALMOST, expire.second.first,

                            remainDays)).positiveText
                    (R.string.extend).negativeText(R.string.CANCEL).callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    super.onPositive(dialog);

                    Pair<Long, Pair<String, String>> current = DatabaseUtils.getCurrentPlanData(MainActivity.this);
                    // For a plan about to expire, the renewal targets pro when the current plan is
                    // pro.
                    boolean upgradeToPro = PlanType.getEnum(current.second.first) == PlanType.PRO;
                    EventBus.getDefault().post(new RenewPlanEvent(true, upgradeToPro));
                }
            }).show();
        } else if (expiryState == 1) {
            Pair<Long, Pair<String, String>> expire = DatabaseUtils.getCurrentPlanData(this);

            PlanType current = PlanType.getEnum(expire.second.first);
            PlanType previous = PlanType.getEnum(expire.second.second);
            String message;
            // Once expired, the current plan may already be free, so the message names the
            // previous plan in that case.
            if (current == PlanType.FREE) {
                message = getString(R.string.EXPIRE_ALREADY, previous.toString());
            } else {
                message = getString(R.string.EXPIRE_ALREADY, current.toString());
            }

            new MaterialDialog.Builder(this).content(message).positiveText
                    (R.string.extend
                    ).negativeText(R.string.CANCEL).callback
                    (new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive
                                (MaterialDialog
                                         dialog
                                ) {
                            super.onPositive(dialog);
                            Pair<Long, Pair<String, String>> current = DatabaseUtils.getCurrentPlanData(MainActivity.this);
                            // Here the pro choice follows the previous plan, the one that actually
                            // expired.
                            boolean upgradeToPro = PlanType.getEnum(current.second.second) == PlanType.PRO;
                            EventBus.getDefault().post(new RenewPlanEvent(true, upgradeToPro));
                        }
                    }).show();
        }
        // Detaching after any warning stops repeat dialogs until onResume, onSyncRequested or a
        // reconnect attaches the listener again.
        presenter.removeListener(this);
    }

    public void onPurchaseResult(int resultCode) {
        switch (resultCode) {
            case 2:
                showPurchaseFailed();
                break;
        }
        presenter.removeListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Unknown ids return a null loader.
        CursorLoader l = null;
        switch (id) {
            case 0:
                String userId = PreferenceUtils.getStringSharePreference(this, "com.obtato.pop.pref.CURRENT_USER_ID");
                Uri uri = PopContract.Users.buildUserUri(userId);
                l = new CursorLoader(this, uri, UserQuery.PROJECTION, null, null, null);
                break;
            case 1:
                // Deleted projects still marked for destroy are left out of the count.
                l = new CursorLoader(this, PopContract.Projects.CONTENT_URI, ProjectQuery.PROJECTION, "project_need_destroy =?", new String
                        []{"0"}, null);
                break;
            case 2:
                l = new CursorLoader(this, PopContract.Mockups.RAW_URI, MockupQuery.PROJECTION, null, null, null);
                break;
            case 3:
                l = new CursorLoader(this, PopContract.Comments.RAW_URI, CommentQuery.PROJECTION, null, null, null);
                break;

        }
        return l;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Log.d(TAG, "loaderReset");
        // Only the user loader's reset matters. It marks the user row as missing so the next empty
        // result closes the screen.
        switch (loader.getId()) {
            case 0:
                userInfoMissing = true;
                break;

        }
    }


    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 0:
                // Guests have no user row, so fixed placeholders are shown and the cursor is not
                // read.
                if (isGuest()) {
                    avatarView.setImageResource(R.drawable.ic_avatar_default);
                    verifiedIcon.setVisibility(View.GONE);
                    usernameView.setText(R.string.app_name);
                    emailView.setText(R.string.encourage_login);
                } else {
                    if (!data.moveToFirst()) {
                        // An empty user row is retried by restarting the loader until
                        // onLoaderReset sets userInfoMissing. After that the activity closes. Both
                        // paths break before registerCursorNotification.
                        if (!userInfoMissing) {
                            getSupportLoaderManager().restartLoader(0, null, this);
                            break;
                        } else {
                            Log.e(TAG, "can not get user info");
                            onCloseFragment(TAG);
                            break;
                        }
                    } else {
                        userInfoMissing = false;
                        String username = data.getString(0);
                        String email = data.getString(1);
                        String avatar = data.getString(3);
                        String verified = data.getString(2);
                        // is_verified is stored as text, so only the exact string "true" shows the
                        // badge.
                        if ("true".equals(verified)) {
                            verifiedIcon.setVisibility(View.VISIBLE);
                        } else {
                            verifiedIcon.setVisibility(View.GONE);
                        }
                        ImageAttribute backgroundOption = new ImageAttribute(avatarView);
                        backgroundOption.setApplyWithAnimation(false);
                        backgroundOption.setDoneScaleType(ImageView.ScaleType.CENTER_CROP);
                        // scheme-less avatar urls get an http scheme
                        if (avatar != null && !avatar.contains("http:") && !avatar.contains("https:")) {
                            // A value starting with two slashes becomes an http address here.
                            // Because the check is contains, a value with a scheme anywhere in it
                            // is left as is.
                            avatar = "http:" + avatar;
                        }
                        // Measured size is 0 by 0 before the header's first layout pass.
                        backgroundOption.setMaxSize(avatarView.getMeasuredWidth(), avatarView.getMeasuredHeight());
                        ((Pop) (getApplication())).getImageLoader().getImage(avatar, backgroundOption);
                        usernameView.setText(username);
                        emailView.setText(email);
                    }
                }

                // Registering for the users URI lets changes to that table reach this cursor and
                // its loader.
                DatabaseUtils.registerCursorNotification(this, data, PopContract.Users.CONTENT_URI);
                break;

            case 1:
                // Only the row count is shown. Each count cursor is registered on its table's URI
                // in the same way as the user cursor.
                projectsCountView.setText(Integer.toString(data.getCount()));
                DatabaseUtils.registerCursorNotification(this, data, PopContract.Projects.CONTENT_URI);
                break;

            case 2:
                mockupsCountView.setText(Integer.toString(data.getCount()));
                DatabaseUtils.registerCursorNotification(this, data, PopContract.Mockups.RAW_URI);
                break;
            case 3:
                commentsCountView.setText(Integer.toString(data.getCount()));
                DatabaseUtils.registerCursorNotification(this, data, PopContract.Comments.RAW_URI);
                break;
        }
    }
}
