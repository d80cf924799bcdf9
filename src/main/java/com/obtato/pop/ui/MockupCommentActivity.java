/*
 * Shows a single comment on one mockup by placing a CommentsFragment, built from the intent's
 * project id, mockup id, comment id and x/y values, over the whole content area. The activity
 * keeps only the project id itself, saving it across recreation, because the sync tracker needs it
 * on every resume and pause. Back presses go to the fragment, and the activity closes when
 * onCloseFragment is called.
 */
package com.obtato.pop.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.obtato.pop.util.DataSyncManager;
import com.obtato.pop.ui.fragment.CommentsFragment;
import com.obtato.pop.ui.fragment.FragmentBase;

/**
 * Hosts the comment fragment for a single comment on a mockup.
 */
public class MockupCommentActivity extends PopActivityBase implements FragmentBase.FragmentActions {
    private final static String TAG = MockupCommentActivity.class.getSimpleName();

    private DataSyncManager tracker;

    private String mProjectId;

    /**
     * The keys here must match the ones onCreate reads; there x and y fall back to -1 if missing.
     */
    public static Intent createIntent(Context context, String projectId, String mockupId,
                                      String commentId, int x, int y) {
        Intent intent = new Intent(context, MockupCommentActivity.class);
        intent.putExtra("project_id", projectId);
        intent.putExtra("mockup_id", mockupId);
        intent.putExtra("comment_client_id", commentId);
        intent.putExtra("x", x);
        intent.putExtra("y", y);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding again would put a second copy under the same tag.
        if (savedInstanceState == null) {
            mProjectId = getIntent().getStringExtra("project_id");
            String mockupId = getIntent().getStringExtra("mockup_id");
            String commentId = getIntent().getStringExtra("comment_client_id");
            int x = getIntent().getIntExtra("x", -1);
            int y = getIntent().getIntExtra("y", -1);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            trans.add(android.R.id.content, CommentsFragment.getInstance(mProjectId, mockupId,
                    commentId, x, y), CommentsFragment.class.getSimpleName());
            trans.commit();
        } else {
            mProjectId = savedInstanceState.getString("project_id");
        }

        // Fetched after mProjectId is set on both paths so onResume can subscribe with it.
        tracker = DataSyncManager.getInstance(this);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("project_id", mProjectId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume in reverse order: unsubscribe from the project, then stop the tracker.
        tracker.unsubscribe(mProjectId);
        tracker.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.start();
        tracker.subscribe(mProjectId);
    }

    @Override
    public void onBackPressed() {
        // Back handling is left to the fragment found by the tag used in onCreate; super is not
        // called, so Back alone does not close the activity.
        CommentsFragment commentFragment = (CommentsFragment) getSupportFragmentManager().
                findFragmentByTag(CommentsFragment.class.getSimpleName());
        commentFragment.onBackPressed();
    }

    @Override
    public void onCloseFragment(String resultId) {
        finish();
    }

    @Override
    public String getActivityName() {
        return TAG;
    }
}
