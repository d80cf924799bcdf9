/*
 * Base for the app's activities. In onCreate each one gets the shared SyncService, the database
 * helper and a ConnectivityManager. It tracks the signed-in user, read once synchronously and then
 * kept current by a loader on UserDao.USER_URI. Every user change passes through setUser, which
 * registers the identity with Intercom and calls the onUserUpdate hook. The local broadcast
 * receivers are registered and the sync service bound only between onStart and onStop, so token
 * invalidation and sync-state updates arrive only while the activity is started. Sign-out shows a
 * progress dialog, wipes data in a retained fragment's background task, then calls setUser(null)
 * and onSignedOut.
 */
package com.dorvoto.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.flurry.android.FlurryAgent;
import com.dorvoto.R;
import com.dorvoto.api.RestApi;
import com.dorvoto.build.BuildProps;
import com.dorvoto.db.dao.AppIconDao;
import com.dorvoto.db.dao.ContentDao;
import com.dorvoto.db.dao.HotSpotDao;
import com.dorvoto.db.dao.ProjectDao;
import com.dorvoto.db.dao.PropertyDao;
import com.dorvoto.db.dao.UserDao;
import com.dorvoto.db.dao.UserModDao;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.db.utils.OrmLiteItemLoader;
import com.dorvoto.sync.SyncService;
import com.dorvoto.sync.SyncState;
import com.dorvoto.sync.calls.SyncAllDataCall;
import com.dorvoto.sync.calls.SyncCall;
import com.dorvoto.toolbox.StringUtil;
import com.dorvoto.ui.dialogs.DialogFragmentProgress;
import com.dorvoto.ui.dialogs.DialogFragmentSyncing;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity {

    private ConnectivityManager connectivityManager;

    private DbHelper dbHelper;
    /**
     * Cached signed-in user; null means no account. It is set in onCreate and afterwards replaced
     * only through setUser.
     */
    private User user;

    /**
     * Both receivers are created in onCreate but registered only in onStart and unregistered in
     * onStop.
     */
    private BroadcastReceiver invalidateToken;
    private SyncChangeReceiver syncReceiver;
    private SyncService syncService;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static so it can be used without an activity instance. It does nothing when no fragment has
     * the tag, and dismissAllowingStateLoss lets it run even after the activity state has been
     * saved.
     */
    public static void dismissDialog(FragmentManager fm, String tag) {
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Called from the sign-out background task, so it runs off the main thread.
     */
    protected void clearSyncQueues() {
        syncService.clearQueues();
    }

    protected AppIconDao getAppIconDao() {
        return dbHelper.getAppIconDao();
    }

    protected ContentDao getContentDao() {
        return dbHelper.getContentDao();
    }

    protected DbHelper getDbHelper() {
        return dbHelper;
    }

    protected HotSpotDao getHotSpotDao() {
        return dbHelper.getHotSpotDao();
    }

    protected ProjectDao getProjectDao() {
        return dbHelper.getProjectDao();
    }

    protected PropertyDao getPropertyDao() {
        return dbHelper.getPropertyDao();
    }

    public SyncService getSyncService() {
        return syncService;
    }

    /**
     * Read from a static on SyncService, not from this activity's bound instance.
     */
    public SyncState getSyncState() {
        return SyncService.getSyncState();
    }

    public User getCurrentUser() {
        return user;
    }

    protected UserDao getUserDao() {
        return dbHelper.getUserDao();
    }

    protected UserModDao getUserModDao() {
        return dbHelper.getModDataDao();
    }

    /**
     * Reflects the cached field, which sign-out sets to null and the user loader refreshes.
     */
    protected boolean hasSignedInAccount() {
        return user != null;
    }

    public void hideSoftKeypad() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // With nothing focused, a detached View stands in so getWindowToken can be called without
        // a null dereference; that token is null.
        if (view == null) {
            view = new View(this);
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A null active network means no connection; a network that is still connecting already counts
     * as connected.
     */
    public boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Checks only the network type, not whether the Wi-Fi link has finished connecting.
     */
    public boolean isConnectedOverWifi() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service and helper must be set before the user is read below, because that read goes
        // through dbHelper's UserDao.
        syncService = SyncService.getInstance(this);
        dbHelper = DbHelper.get(this);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Receivers are only created here; onStart registers them.
        syncReceiver = new SyncChangeReceiver();
        invalidateToken = new InvalidateTokenReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Read synchronously so getCurrentUser has a value before the loader's first delivery,
        // which then goes through setUser.
        user = dbHelper.getUserDao().getUser();
        getSupportLoaderManager().initLoader(-1, null, new UserRefreshCallback(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with DbHelper.get in onCreate, so each created activity releases the helper once
        // when destroyed.
        DbHelper.releaseHelper();
    }

    /**
     * Runs after the sign-out task has cleared data and set the user to null. Overrides that still
     * want the progress dialog closed must call this.
     */
    protected void onSignedOut() {
        dismissDialog(getSupportFragmentManager(), "sign-out-progress");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registering here and removing in onStop keeps both receivers and the sync binding to the
        // started period.
        IntentFilter intentFilter = new IntentFilter("com.dorvoto.invalidate.token");
        localBroadcastManager.registerReceiver(invalidateToken, intentFilter);
        localBroadcastManager.registerReceiver(syncReceiver, new IntentFilter("com.dorvoto.db.sync.SYNC_ACTION"));

        syncService.bind(this);

        // Analytics sessions run only in non-debug builds, with location reporting off; onStop
        // ends the session under the same condition.
        if (!BuildProps.DEBUG) {
            FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
            FlurryAgent.setReportLocation(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        syncService.release(this);
        localBroadcastManager.unregisterReceiver(invalidateToken);
        localBroadcastManager.unregisterReceiver(syncReceiver);

        if (!BuildProps.DEBUG) {
            FlurryAgent.onEndSession(this);
        }
    }

    /**
     * Hook for subclasses, called with each state that SyncChangeReceiver receives; the default
     * ignores it.
     */
    protected void onSyncStateUpdate(SyncState syncState) {
    }

    /**
     * Hook for subclasses, called only when setUser receives a different User object.
     */
    protected void onUserUpdate(User user) {
    }

    protected void setUser(User user) {
        // Intercom registration runs on every call; IntercomRegister itself skips repeats of the
        // same id.
        IntercomRegister.getInstance().register(user);

        // Compared by reference, so a freshly loaded object for the same account still counts as a
        // change and triggers onUserUpdate.
        if (this.user != user) {
            this.user = user;
            onUserUpdate(user);
        }
    }

    /**
     * Shows the syncing notice, tagged first-sync, when the user-mod table holds any rows or the
     * sync state code is 1 or 2; otherwise it does nothing.
     */
    protected void showFirstSyncDialog() {
        UserModDao modUserDao = getUserModDao();
        SyncState syncState = getSyncState();

        if (modUserDao.countOf() > 0 || syncState.getState() == 2 || syncState.getState() == 1) {
            DialogFragmentSyncing dialogFragmentSyncing = new DialogFragmentSyncing();
            dialogFragmentSyncing.setPositiveButton(R.string.dialog_button_ok);
            dialogFragmentSyncing.setTitle(R.string.dialog_signedin_syncing_title);
            dialogFragmentSyncing.setMessage(R.string.dialog_signedin_syncing_msg);
            dialogFragmentSyncing.show(getSupportFragmentManager(), "first-sync");
        }
    }

    /**
     * The progress dialog is shown before the work starts. It stays up until onSignedOut dismisses
     * it by its sign-out-progress tag.
     */
    protected void startSignOut() {
        DialogFragmentProgress progressFragment = new DialogFragmentProgress();
        progressFragment.setMessage(R.string.progress_logout_message);
        progressFragment.show(getSupportFragmentManager(), "sign-out-progress");
        new RetainedSignoutFragment().run(this, this, getSupportFragmentManager());
    }

    protected void triggerFullSync() {
        triggerFullSync(false);
    }

    /**
     * Queues a call built by SyncAllDataCall.createSync. indicateToUser is passed through
     * unchanged, and the no-argument overload passes false.
     */
    protected void triggerFullSync(boolean indicateToUser) {
        SyncCall call = SyncAllDataCall.createSync(this);
        call.setIndicateToUser(indicateToUser);
        syncService.addContentSyncCall(call);
    }

    protected void triggerSync(SyncCall call) {
        syncService.addContentSyncCall(call);
    }

    /**
     * Static, so it works from the broadcast context alone. It clears the sync queues, wipes the
     * database, releases the helper and opens HomeActivity with show-signin-dialog set to true.
     */
    public static class InvalidateTokenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            SyncService syncService = SyncService.getInstance(context);
            syncService.clearQueues();
            DbHelper.get(context).clearAll();
            DbHelper.releaseHelper();
            Intent homeIntent = new Intent(context.getApplicationContext(), HomeActivity.class);
            homeIntent.putExtra("show-signin-dialog", true);
            // CLEAR_TASK takes effect only together with NEW_TASK; together they replace the whole
            // task with the new HomeActivity.
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(homeIntent);
        }
    }

    /**
     * Inner rather than static, so it can call this activity's onSyncStateUpdate. The state
     * arrives as the serializable sync-state extra and is null if the sender left it out.
     */
    public class SyncChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            SyncState syncState = (SyncState) intent.getSerializableExtra("sync-state");
            onSyncStateUpdate(syncState);
        }
    }

    /**
     * Static with an explicit activity reference; each load result, null or not, is handed to
     * setUser.
     */
    private static class UserRefreshCallback implements LoaderManager.LoaderCallbacks<User> {

        private final BaseActivity activity;

        public UserRefreshCallback(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public Loader<User> onCreateLoader(int i, Bundle bundle) {
            // The loader is given UserDao.USER_URI and queries the user through the helper it
            // passes in.
            return new OrmLiteItemLoader<User>(activity, UserDao.USER_URI) {

                @Override
                protected User queryForItem(DbHelper dbHelper) {
                    return dbHelper.getUserDao().getUser();
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<User> userLoader, User user) {
            activity.setUser(user);
        }

        @Override
        public void onLoaderReset(Loader<User> userLoader) {
        }
    }

    /**
     * Retained so it survives configuration changes. onPostExecute looks up getActivity at that
     * moment and so reaches whichever activity hosts the fragment then.
     */
    public static class RetainedSignoutFragment extends Fragment {

        public RetainedSignoutFragment() {
            setRetainInstance(true);
        }

        /**
         * Adds itself without a view under the log-out tag, then runs the clearing steps in order
         * on a background thread: sync queues first, then the REST sign-out, then the database
         * wipe and helper release.
         */
        public void run(final Context context, final BaseActivity activity, FragmentManager fm) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, "log-out");
            ft.commit();

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    long timestamp = System.currentTimeMillis();
                    activity.clearSyncQueues();
                    RestApi.get(context).onSignOut();
                    DbHelper.get(context).clearAll();
                    DbHelper.releaseHelper();

                    // keep the progress dialog visible for at least one second
                    long timePassed = 1000 - (System.currentTimeMillis() - timestamp);
                    // Example: if the steps took 300 ms, the value is 700 and the thread sleeps
                    // 700 ms; at 1200 ms it is negative and there is no sleep.
                    if (timePassed > 0) {
                        SystemClock.sleep(timePassed);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    BaseActivity activity = (BaseActivity) getActivity();
                    // Null while the fragment has no host activity, in which case setUser and
                    // onSignedOut are skipped.
                    if (activity == null) {
                        return;
                    }
                    activity.setUser(null);
                    activity.onSignedOut();
                }
            }.execute();
        }
    }

    /**
     * Process-wide single instance that remembers the last id sent and whether anything has been
     * sent yet, so repeated setUser calls for one account register it only once.
     */
    private static class IntercomRegister {

        private static IntercomRegister intercomRegister = new IntercomRegister();

        private String id;

        private boolean initialized;

        public static IntercomRegister getInstance() {
            return intercomRegister;
        }

        /**
         * Example: the first call with user id a registers a as identified, and a second call with
         * a does nothing. A following null makes the ids differ, so Intercom is reset and an
         * unidentified user is registered. Going from a to b registers b without a reset.
         */
        public void register(User user) {
            try {
                String newId = user == null ? null : user.id;
                boolean equalId = StringUtil.equals(id, newId);
                if (user != null && (!initialized || !equalId)) {
                    Registration registration = Registration.create().withUserId(newId);
                    Intercom.client().registerIdentifiedUser(registration);
                } else if (user == null && (!initialized || !equalId)) {
                    if (!equalId) {
                        Intercom.client().reset();
                    }
                    Intercom.client().registerUnidentifiedUser();
                }
                // Skipped when Intercom throws above, which keeps the old state so the next call
                // tries again.
                initialized = true;
                this.id = newId;
            } catch (Throwable t) {
                // ignore, Intercom failed
            }
        }
    }
}
