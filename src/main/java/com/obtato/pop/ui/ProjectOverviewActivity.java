/*
 * Shows a project overview by adding a ProjectOverviewFragment, built from the intent's project id
 * and state (state defaults to 1), under its class-name tag on first creation. On recreation only
 * the project id is read back, since the fragment manager restores the fragment. Back presses are
 * forwarded to that fragment, and onCloseFragment closes the activity.
 */
package com.obtato.pop.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.obtato.pop.ui.fragment.FragmentBase;
import com.obtato.pop.ui.fragment.ProjectOverviewFragment;

public class ProjectOverviewActivity extends PopActivityBase implements FragmentBase.FragmentActions {

  public static final String TAG = ProjectOverviewActivity.class.getSimpleName();

  private String projectId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // build overview content
    if (savedInstanceState == null) {
      projectId = getIntent().getStringExtra("data_project_id");
      int projectState = getIntent().getIntExtra("data_state", 1);

      ProjectOverviewFragment overviewFrg = ProjectOverviewFragment.getInstance(projectId, projectState);

      FragmentManager fm = getSupportFragmentManager();
      fm.beginTransaction()
          .add(android.R.id.content, overviewFrg, ProjectOverviewFragment.class.getSimpleName())
          .commit();

    } else {
      projectId = savedInstanceState.getString("data_project_id");

    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putString("data_project_id", projectId);
  }

  @Override
  public void onBackPressed() {
    // If no fragment is found under the tag, the back press is ignored entirely because the
    // superclass handler is never called.
    FragmentBase backPressHandler = (FragmentBase) getSupportFragmentManager()
        .findFragmentByTag(ProjectOverviewFragment.class.getSimpleName());
    if (backPressHandler != null) {
      backPressHandler.onBackPressed();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCloseFragment(String what) {
    finish();
  }

  @Override
  public String getActivityName() {
    return TAG;
  }

}
