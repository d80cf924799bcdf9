/*
 * Shows a LinkToFragment for a project. Its arguments are four intent strings plus a ratio
 * computed from the project's stored dimension pair.
 */
package com.obtato.pop.ui;

import android.os.Bundle;
import android.util.Pair;

import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.ui.fragment.LinkToFragment;

public class LinkToActivity extends PopActivityBase {
    private static final String TAG = LinkToActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is built only on first creation; after recreation the FragmentManager
        // restores it with its arguments.
        if (savedInstanceState == null) {
            String projectId = getIntent().getStringExtra("project_id");
            String selectedMockupId = getIntent().getStringExtra("selected_id");
            String currentMockupId = getIntent().getStringExtra("current_mockup");
            String elementId = getIntent().getStringExtra("element_id");
            Pair<Integer, Integer> size = DatabaseUtils.loadProjectDimension(this, projectId);
            // The cast makes this float division. Example: a pair of (768, 1134) gives 1134 /
            // 768.0 ≈ 1.477. A first value of 0 gives Infinity, not an exception.
            float ratio = size.second / (float) size.first;
            LinkToFragment fragment = new LinkToFragment();
            // The key "selected" carries the "selected_id" extra; the other extras keep their
            // names.
            Bundle bundle = new Bundle();
            bundle.putFloat("ratio", ratio);
            bundle.putString("project_id", projectId);
            bundle.putString("selected", selectedMockupId);
            bundle.putString("current_mockup", currentMockupId);
            bundle.putString("element_id", elementId);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment,
                    LinkToFragment.class.getSimpleName()).commit();
        }
    }


    @Override
    public String getActivityName() {
        return TAG;
    }
}
