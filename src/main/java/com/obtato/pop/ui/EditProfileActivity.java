package com.obtato.pop.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.obtato.pop.ui.fragment.BackPressHandler;
import com.obtato.pop.ui.fragment.EditProfileFragment;
import com.obtato.pop.ui.fragment.FragmentListener;

/**
 * Shows a single EditProfileFragment that is not on the back stack, so the back press goes to that
 * fragment.
 */
public class EditProfileActivity extends BaseActivity implements FragmentListener {
    private static final String TAG = EditProfileActivity.class.getSimpleName();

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
        // Extras must be present, because arg is dereferenced without a null check; after
        // recreation the fragment is restored by the manager.
        if (savedInstanceState == null) {
            Bundle arg = getIntent().getExtras();
            EditProfileFragment carouselFragment = EditProfileFragment.newInstance(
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
        BackPressHandler fragment = (BackPressHandler) fragmentManager
                .findFragmentByTag(EditProfileFragment.class.getSimpleName());
        // The fragment is looked up by the tag it was added with; it must implement
        // BackPressHandler or the cast fails.
        fragment.handleBackPress();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Any finished fragment closes the activity, so the tag is ignored.
     */
    @Override
    public void onFragmentFinished(String tag) {
        finish();
    }
}
