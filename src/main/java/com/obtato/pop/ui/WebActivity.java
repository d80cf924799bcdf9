/*
 * Shows a web page in a WebFragment: newIntent stores the URL under data_url, and onCreate reads
 * it back and places the fragment in the content view.
 */
package com.obtato.pop.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.obtato.pop.ui.fragment.WebFragment;

public class WebActivity extends PopActivityBase {

  private static final String TAG = WebActivity.class.getSimpleName();

  public static Intent newIntent(Context context, String url) {
    Intent intent = new Intent(context, WebActivity.class);
    intent.putExtra("data_url", url);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The fragment is created only on first launch; after recreation the fragment manager restores
    // the existing one, so the URL is read only once.
    if (savedInstanceState == null) {
      String url = getIntent().getStringExtra("data_url");
      WebFragment fragment = WebFragment.newInstance(url);
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction transaction = fm.beginTransaction();
      transaction.replace(android.R.id.content, fragment, WebFragment.class.getSimpleName());
      transaction.commit();
    }
  }

  @Override
  public String getActivityName() {
    return TAG;
  }
}
