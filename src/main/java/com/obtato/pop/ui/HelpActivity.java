/*
 * Shows a help screen chosen by class. newIntent maps the target class to a help layout id and
 * logs an "action_help" event naming the target. onCreate inflates that layout, and the layout's
 * exit view closes the screen with a fade. The layout id is kept across recreation.
 */
package com.obtato.pop.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.obtato.pop.FlurryEvents;
import com.obtato.pop.ui.fragment.CommentsFragment;
import com.obtato.pop.ui.fragment.MockupContentFragment;
import com.obtato.pop.ui.fragment.MockupGridFragment;
import com.obtato.pop.ui.fragment.ProfileFragment;
import com.obtato.pop.ui.fragment.ProjectListFragment;
import com.obtato.pop.ui.fragment.ProjectOverviewFragment;

import in.obtato.pop.R;

public class HelpActivity extends PopActivityBase {
    private static final String TAG = HelpActivity.class.getSimpleName();

    /**
     * Set from the intent on first creation, from the saved state afterwards; 0 when the key is
     * absent.
     */
    private int layoutId;

    /**
     * Matching uses equals on the class itself, so a subclass of a listed class falls to the last
     * branch.
     */
    public static Intent newIntent(Context context, Class<?> target) {
        Intent intent = new Intent(context, HelpActivity.class);
        Bundle bundle = new Bundle();
        if (target.equals(ProjectListFragment.class)) {
            bundle.putInt("data_layout_id", R.layout.help_project_list);
            FlurryEvents.logEvent("action_help", "TARGET", ProjectListFragment.class.getSimpleName());
        } else if (target.equals(ProjectOverviewFragment.class)) {
            bundle.putInt("data_layout_id", R.layout.help_project_overview);
            FlurryEvents.logEvent("action_help", "TARGET", ProjectOverviewFragment.class.getSimpleName());
        } else if (target.equals(MockupGridFragment.class)) {
            bundle.putInt("data_layout_id", R.layout.help_mockup_grid);
            FlurryEvents.logEvent("action_help", "TARGET", MockupGridFragment.class.getSimpleName());
        } else if (target.equals(MockupContentFragment.class)) {
            bundle.putInt("data_layout_id", R.layout.help_mockup_content);
            FlurryEvents.logEvent("action_help", "TARGET", MockupContentFragment.class.getSimpleName());
        } else if (target.equals(ProfileFragment.class)) {
            bundle.putInt("data_layout_id", R.layout.help_profile);
            FlurryEvents.logEvent("action_help", "TARGET", ProfileFragment.class.getSimpleName());
        } else if (target.equals(CommentsFragment.class)) {
            bundle.putInt("data_layout_id", R.layout.help_comment);
            FlurryEvents.logEvent("action_help", "TARGET", CommentsFragment.class.getSimpleName());
        }  else if (target.equals(PlaybackActivity.class)) {
            bundle.putInt("data_layout_id", R.layout.preview_toturial);
            FlurryEvents.logEvent("action_help", "TARGET", PlaybackActivity.class.getSimpleName());
        } else {
            // For an unlisted target, the warning includes a stack trace of this call. The bundle
            // gets no layout id, so onCreate reads the default 0.
            com.obtato.pop.util.Log.w(TAG, "Can not found resource:" + Log.getStackTraceString(new Exception()));
        }
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            layoutId = getIntent().getExtras().getInt("data_layout_id", 0);
        } else {
            layoutId = savedInstanceState.getInt("data_layout_id", 0);
        }
        // Each mapped layout must contain a view with the id exit, or the next line has no view to
        // attach the listener to.
        setContentView(layoutId);
        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("data_layout_id", layoutId);
    }

    @Override
    public void finish() {
        // The fade is applied after super.finish so it covers this exit.
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public String getActivityName() {
        return TAG;
    }
}
