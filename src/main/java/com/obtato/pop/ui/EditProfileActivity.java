/*
 * Shows an EditProfileFragment filled from four string extras and closes when that fragment asks
 * to close. Back presses go to the fragment, found by its tag.
 */
package com.obtato.pop.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.obtato.pop.ui.fragment.EditProfileFragment;
import com.obtato.pop.ui.fragment.FragmentBase;

public class EditProfileActivity extends PopActivityBase implements FragmentBase.FragmentActions {
    private static final String TAG = EditProfileActivity.class.getSimpleName();

    /**
     * The four keys must match the ones onCreate reads back.
     */
    public static Intent newIntent(Context context, String description,
                                   String name, String email, String avatar) {
        Intent intent = new Intent(context, EditProfileActivity.class);
        Bundle data = new Bundle();
        data.putString("description", description);
        data.putString("name", name);
        data.putString("email", email);
        data.putString("avatar", avatar);
        intent.putExtras(data);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is created only on first creation; after recreation the FragmentManager
        // restores it.
        if (savedInstanceState == null) {
            // The extras must be present, as newIntent builds them; a null bundle would throw on
            // the first getString.
            Bundle arg = getIntent().getExtras();
            EditProfileFragment carouselFragment = EditProfileFragment.getInstance(
                    arg.getString("description"),
                    arg.getString("name"),
                    arg.getString("email"),
                    arg.getString("avatar"));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, carouselFragment,
                    EditProfileFragment.class.getSimpleName()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentBase fragment = (FragmentBase) fragmentManager
                .findFragmentByTag(EditProfileFragment.class.getSimpleName());
        // The fragment is looked up by the tag it was added with; it must implement
        // FragmentBase or the cast fails.
        fragment.onBackPressed();
    }

    @Override
    public String getActivityName() {
        return TAG;
    }

    @Override
    public void onCloseFragment(String tag) {
        // Any tag closes the activity, because it hosts only the one fragment.
        finish();
    }
}
