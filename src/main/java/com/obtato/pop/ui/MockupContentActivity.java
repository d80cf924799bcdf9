/*
 * Shows a project's mockups in one of two fragments, the editing MockupContentFragment or the
 * commenting MockupCommentPageFragment, and swaps between them on request from either. The activity
 * tracks which one is showing by its tag in mCurrentFragment, and uses it to route Back, to read
 * the current mockup id or index, and to report that index to the caller on finish. It also
 * launches playback, the image picker and the camera with request codes 5, 3 and 4. When a picked
 * or captured image comes back, it is written into the current mockup. Project sync runs only
 * while the activity is resumed.
 */
package com.obtato.pop.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.obtato.pop.Constants;
import com.obtato.pop.util.DataSyncManager;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.StringUtils;
import com.obtato.pop.popapp.data.CommentData;
import com.obtato.pop.ui.fragment.CommentSpotFragment;
import com.obtato.pop.ui.fragment.FragmentBase;
import com.obtato.pop.ui.fragment.MockupCommentPageFragment;
import com.obtato.pop.ui.fragment.MockupContentFragment;

import in.obtato.pop.R;

/**
 * An activity with content of the given project's mockups.
 * Hosts two fragments and switches between a grid mode and a list mode.
 */
public class MockupContentActivity extends PopActivityBase
        implements MockupContentFragment.MockupContentAction, MockupCommentPageFragment.MockupCommentAction,
        CommentSpotFragment.CommentSpotActions, FragmentBase.FragmentActions {

    private final static String TAG = MockupContentActivity.class.getSimpleName();

    private DataSyncManager tracker;

    private String mProjectId;
    private int mMockupIndex;
    /**
     * Computed only on first creation and passed to each newly created fragment.
     */
    private boolean mIsOwner;
    /**
     * Holds the shown fragment's simple class name, which is also the tag used in its transaction,
     * so findFragmentByTag(mCurrentFragment) returns the live fragment.
     */
    private String mCurrentFragment;

    /**
     * onCreate also reads an int extra data_request_code, which this method does not set.
     */
    public static Intent createIntent(Context context, String projectId, int mockupIndex) {
        Intent intent = new Intent(context, MockupContentActivity.class);
        Bundle args = new Bundle();
        args.putInt("mockup_index", mockupIndex);
        args.putString("project_id", projectId);
        intent.putExtras(args);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras();
            mProjectId = args.getString("project_id");
            // Set to -1 when the extra is absent.
            mMockupIndex = args.getInt("mockup_index", -1);
            mIsOwner = isCurrentUserOwner(
                    DatabaseUtils.getProjectUserId(this, mProjectId));
            final int dataRequestCode = getIntent().getIntExtra("data_request_code", 0);
            // Code 3 opens the grid fragment and 4 the list fragment, each at mMockupIndex; any
            // other value, including the default 0, adds no fragment here.
            if (dataRequestCode == 3) {
                showGridFragment(mMockupIndex);
            } else if (dataRequestCode == 4) {
                showListFragment(mMockupIndex);
            }
        } else {
            // On recreation the fragment manager restores the fragment itself, so only the project
            // id, the owner flag and the current tag are read back; mMockupIndex is not restored.
            mProjectId = savedInstanceState.getString("project_id");
            mIsOwner = savedInstanceState.getBoolean("is_owner");
            mCurrentFragment = savedInstanceState.getString("current_fragment");
        }

        tracker = DataSyncManager.getInstance(this);

        //Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Up goes through onBackPressed, so it behaves the same as the Back key.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("project_id", mProjectId);
        outState.putString("current_fragment", mCurrentFragment);
        outState.putBoolean("is_owner", mIsOwner);
    }

    @Override
    public void onBackPressed() {
        // The current fragment must be a FragmentBase for this cast. If no fragment is
        // showing, Back does nothing, and since super is never called the activity is not closed
        // here.
        FragmentBase fragment = (FragmentBase) getSupportFragmentManager().
                findFragmentByTag(mCurrentFragment);
        if (fragment != null) {
            fragment.onBackPressed();
        }
    }

    @Override
    public void onCloseFragment(String result) {
        // Asks the visible fragment for its current index, with 0 when the tag matches neither
        // fragment, and returns it under current_mockup with RESULT_OK; the result argument is not
        // used.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(mCurrentFragment);
        int mockupIndex = 0;
        if (MockupContentFragment.class.getSimpleName().equals(mCurrentFragment)) {
            mockupIndex = ((MockupContentFragment)fragment).getCurrentPage();
        } else if (MockupCommentPageFragment.class.getSimpleName().equals(mCurrentFragment)) {
            mockupIndex = ((MockupCommentPageFragment)fragment).getCurrentPage();
        }
        Intent result2 = new Intent(); //Result output.
        result2.putExtra("current_mockup", mockupIndex);
        setResult(Activity.RESULT_OK, result2);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        tracker.unsubscribe(mProjectId);
        tracker.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.start();
        tracker.subscribe(mProjectId);
    }

    private void copyMockup(String mockupId, String imPath) {
        // A null or empty path is skipped, so a result with no usable file leaves the mockup
        // unchanged.
        if(!TextUtils.isEmpty(imPath)) {
            DatabaseUtils.replaceMockup(this, mProjectId, mockupId, imPath);
        }
    }

    private String getCurrentMockupId() {
        // Stays null when no known fragment is showing; callers pass the value on unchecked.
        String mockupId = null;
        if (MockupContentFragment.class.getSimpleName().equals(mCurrentFragment)) {
            MockupContentFragment fragment = (MockupContentFragment) getSupportFragmentManager()
                .findFragmentByTag(MockupContentFragment.class.getSimpleName());
            mockupId = fragment.getCurrentMockupId();
        } else if (MockupCommentPageFragment.class.getSimpleName().equals(mCurrentFragment)) {
            MockupCommentPageFragment fragment = (MockupCommentPageFragment) getSupportFragmentManager()
                    .findFragmentByTag(MockupCommentPageFragment.class.getSimpleName());
            mockupId = fragment.getCurrentMockupId();
        }
        return mockupId;
    }

    private void openPlayback(String mockupId) {
        Intent intent = new Intent(this, PlaybackActivity.class);
        Bundle args = new Bundle();
        args.putString("com.obtato.pop.data.PROJECT_CLIENT_ID", mProjectId);
        args.putString("com.obtato.pop.data.MOCKUP_CLIENT_ID", mockupId);
        intent.putExtras(args);
        // Request code 5 brings the result back to onActivityResult, which refreshes the played
        // mockup.
        startActivityForResult(intent, 5);
    }

    private void showGridFragment(int currentMockupIndex) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        Fragment fragment = MockupContentFragment.newContentFromProjectId(mProjectId, currentMockupIndex, mIsOwner);
        // The tag is stored before the transaction so later lookups match, and replace keeps a
        // single fragment in the content area when switching modes.
        mCurrentFragment = MockupContentFragment.class.getSimpleName();
        trans.replace(android.R.id.content, fragment, mCurrentFragment);
        trans.commit();
    }

    private void showListFragment(int currentMockupIndex) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        Fragment fragment = MockupCommentPageFragment.newContentFromProjectId(mProjectId, currentMockupIndex, mIsOwner);
        mCurrentFragment = MockupCommentPageFragment.class.getSimpleName();
        trans.replace(android.R.id.content, fragment, mCurrentFragment);
        trans.commit();
    }

    private boolean isCurrentUserOwner(String userId) {
        String currentUserId = PreferenceUtils.getStringSharePreference(this, "com.obtato.pop.pref.CURRENT_USER_ID");
        // True only when a non-empty stored current user id equals the given owner id and the
        // repository also allows editing; with no stored user id the result is false whatever the
        // owner id is. mProjectId must already be set.
        return !TextUtils.isEmpty(currentUserId) && currentUserId.equals(userId)
                && DatabaseUtils.isEditable(this, mProjectId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clears any items already in the menu before deferring to the base class.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onViewComment(int index, String clientId) {
        // The editor asks for the comments of its page, so the comment pages open at that index;
        // onEditElement does the reverse.
        showListFragment(index);
    }

    @Override
    public void onEditElement(int index, String clientId) {
        showGridFragment(index);
    }

    @Override
    public void onPreview(String clientId) {
        // An empty id cannot be played, so an error toast is shown instead.
        if (!TextUtils.isEmpty(clientId)) {
            openPlayback(clientId);
        } else {
            Toast.makeText(this, R.string.ERROR, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCopyMockup(String clientId) {
        // A fresh id is generated for the copy, and success is judged by whether a mockup with
        // that id now exists in the project; no message is shown otherwise.
        String nextClientId = StringUtils.genUUID();
        DatabaseUtils.cloneMockup(this, mProjectId, clientId, nextClientId);

        if (DatabaseUtils.isMockupExist(this, mProjectId, nextClientId)) {
            Toast.makeText(this, getString(R.string.COPY_MOCKUP_SUCCESS), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onReplaceMockupByImport(String clientId) {
        // The picker is sized from the project's mockup dimensions; the raw Pair's fields are cast
        // to Integer, so they must hold Integer values. Request code 3 is handled in
        // onActivityResult.
        Pair dims = DatabaseUtils.loadProjectDimension(this, mProjectId);
        startActivityForResult(ImagePickerActivity.newIntent(this,
                (Integer)dims.first, (Integer)dims.second, true),
                3);
    }

    @Override
    public void onReplaceMockupByCamera(String clientId) {
        Pair dims = DatabaseUtils.loadProjectDimension(this, mProjectId);
        // Uses the same size lookup as the picker, with request code 4 and the app's camera
        // configuration.
        Intent intent = CameraActivity.newIntent(this,
                (Integer) dims.first, (Integer) dims.second, false, Constants.getCameraCacheDir(this));
        startActivityForResult(intent, 4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 3 and 4 return without calling super, while code 5 breaks out and still reaches
        // super.
        switch (requestCode) {
            case 5: {
                // Refresh the fragment that shows the played mockup.
                if (data == null) break;
                MockupContentFragment fragment = (MockupContentFragment) getSupportFragmentManager()
                        .findFragmentByTag(MockupContentFragment.class.getSimpleName());
                // Tries the grid fragment first, then the list fragment, refreshing whichever is
                // present with the mockup id returned by playback.
                if (fragment != null) {
                    fragment.goToMockup(data.getStringExtra("com.obtato.pop.data.MOCKUP_CLIENT_ID"));
                } else {
                    MockupCommentPageFragment fragment2 = (MockupCommentPageFragment) getSupportFragmentManager()
                            .findFragmentByTag(MockupCommentPageFragment.class.getSimpleName());
                    if (fragment2 != null) {
                        fragment2.goToMockup(data.getStringExtra("com.obtato.pop.data.MOCKUP_CLIENT_ID"));
                    }
                }

            } break;
            case 4: {
                if (resultCode == Activity.RESULT_OK) {
                    // Only the first selected path is used, and the image goes to whichever mockup
                    // is current when the result arrives.
                    final String[] paths = data.getStringArrayExtra("selected");
                    if (paths != null && paths.length > 0) {
                        copyMockup(getCurrentMockupId(), paths[0]);
                    }
                }
            } return;
            case 3: {
                if (resultCode == Activity.RESULT_OK) {
                    final String[] paths = data.getStringArrayExtra("selected");
                    if (paths != null && paths.length > 0) {
                        copyMockup(getCurrentMockupId(), paths[0]);
                    }
                }
            } return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getActivityName() {
        return TAG;
    }

    @Override
    public void onShowComment(CommentData data) {
        // Both comment launchers pair the mockup that is current at call time with the comment's
        // client id and position.
        startActivity(MockupCommentActivity.createIntent(this, mProjectId,
                getCurrentMockupId(), data.parentClientId, data.x, data.y));
    }

    @Override
    public void onFirstComment(CommentData data) {
        startActivity(FirstCommentActivity.newIntent(this, mProjectId,
                getCurrentMockupId(), data.parentClientId, data.x, data.y));

    }
}
