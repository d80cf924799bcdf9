package com.obtato.pop.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.obtato.pop.Analytics;
import com.obtato.pop.util.Logger;
import com.obtato.pop.ui.fragment.CommentFragment;
import com.obtato.pop.ui.fragment.MockupContentHelpFragment;
import com.obtato.pop.ui.fragment.MockupGridHelpFragment;
import com.obtato.pop.ui.fragment.ProfileHelpFragment;
import com.obtato.pop.ui.fragment.ProjectListHelpFragment;
import com.obtato.pop.ui.fragment.ProjectOverviewFragment;

import in.obtato.pop.R;

public class HelpActivity extends BaseActivity {
    private static final String TAG = HelpActivity.class.getSimpleName();

    private int layoutId;

    /**
     * Maps a fragment or activity class to its help layout and logs the target. An unknown class
     * leaves the bundle empty, so layoutId becomes 0.
     */
    public static Intent newIntent(Context context, Class<?> target) {
        Intent intent = new Intent(context, HelpActivity.class);
        Bundle bundle = new Bundle();
        if (target.equals(ProjectListHelpFragment.class)) {
            bundle.putInt("data_layout_id", R.layout.help_project_list);
            Analytics.track("action_help", "TARGET", ProjectListHelpFragment.class.getSimpleName());
        } else if (target.equals(ProjectOverviewFragment.class)) {
            bundle.putInt("data_layout_id", R.layout.help_project_overview);
            Analytics.track("action_help", "TARGET", ProjectOverviewFragment.class.getSimpleName());
        } else if (target.equals(MockupGridHelpFragment.class)) {
            bundle.putInt("data_layout_id", R.layout.help_mockup_grid);
            Analytics.track("action_help", "TARGET", MockupGridHelpFragment.class.getSimpleName());
        } else if (target.equals(MockupContentHelpFragment.class)) {
            bundle.putInt("data_layout_id", R.layout.help_mockup_content);
            Analytics.track("action_help", "TARGET", MockupContentHelpFragment.class.getSimpleName());
        } else if (target.equals(ProfileHelpFragment.class)) {
            bundle.putInt("data_layout_id", R.layout.help_profile);
            Analytics.track("action_help", "TARGET", ProfileHelpFragment.class.getSimpleName());
        } else if (target.equals(CommentFragment.class)) {
            bundle.putInt("data_layout_id", R.layout.help_comment);
            Analytics.track("action_help", "TARGET", CommentFragment.class.getSimpleName());
        }  else if (target.equals(PlaybackActivity.class)) {
            bundle.putInt("data_layout_id", R.layout.preview_toturial);
            Analytics.track("action_help", "TARGET", PlaybackActivity.class.getSimpleName());
        } else {
            Logger.warn(TAG, "Can not found resource:" + Log.getStackTraceString(new Exception()));
        }
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Extras are always present when the activity is started through newIntent, because an
            // empty bundle is still attached.
            layoutId = getIntent().getExtras().getInt("data_layout_id", 0);
        } else {
            layoutId = savedInstanceState.getInt("data_layout_id", 0);
        }
        // With layoutId 0, for an unmatched target, setContentView has no valid layout to inflate
        // and fails.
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
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
