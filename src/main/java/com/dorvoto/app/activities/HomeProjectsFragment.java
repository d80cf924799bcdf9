/*
 * Shows the user's own projects as a single-column list on the personal page of the home pager,
 * with pull-to-refresh, a search filter driven by the activity's toolbar, and empty-state text
 * that differs for signed-in and signed-out users. Project lists come from the activity through
 * onMyProjectsUpdate, which hands them to the base list's swapData, and user changes switch
 * refresh availability and the sign-in prompts. A pull runs a full sync and stops the spinner on
 * the UI thread when that sync finishes. The fragment registers as a toolbar search listener when
 * its view is created, closes the search on pause and unregisters in onDestroy.
 */
package com.dorvoto.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.R;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.User;
import com.dorvoto.sync.calls.SyncAllDataCall;
import com.dorvoto.sync.calls.SyncCall;
import com.dorvoto.toolbox.ViewFader;
import com.dorvoto.ui.widgets.EmptyRecyclerViewLayout;
import com.dorvoto.ui.widgets.SearchToolbar;

import java.util.List;

public class HomeProjectsFragment extends TabListFragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        SearchToolbar.OnSearchListener {

    private View createButton;
    private View signInLink;
    private View createTextSignedIn;
    private View createTextSignedOut;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EmptyRecyclerViewLayout emptyRecyclerViewLayout;
    private ViewFader pillFader;
    private SearchToolbar toolbar;

    public HomeProjectsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_project_list, container, false);

        // On view recreation the adapter is detached from the previous list first, so it is not
        // left attached to a stale RecyclerView.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.project_list);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        recyclerView.setAdapter(getAdapter());

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        // Disabled until onActivityCreated or onUserUpdate enables it for a signed-in user.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setOnRefreshListener(this);
        emptyRecyclerViewLayout = (EmptyRecyclerViewLayout) view.findViewById(R.id.recycler_view_container);

        createButton = view.findViewById(R.id.create_project_button);
        createButton.setOnClickListener(this);

        signInLink = view.findViewById(R.id.sign_in_link);
        signInLink.setOnClickListener(this);

        View pill = view.findViewById(R.id.header_help_pill);
        pillFader = new ViewFader(pill, View.GONE, View.GONE);

        createTextSignedIn = view.findViewById(R.id.create_text_signed_in);
        createTextSignedOut = view.findViewById(R.id.create_text_signed_out);

        toolbar = getHomeActivity().getToolbar();
        toolbar.addOnSearchListener(this);

        // Fills the list and the empty-state text at once from the activity's current data,
        // without waiting for the next update.
        onMyProjectsUpdate(getHomeActivity().getMyProjectList());
        updateEmptyProjectsText(getHomeActivity().getCurrentUser());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        HomeActivity activity = (HomeActivity) getContext();

        swipeRefreshLayout.setEnabled(activity.hasSignedInAccount());
        onUserUpdate(activity.getCurrentUser());
    }

    @Override
    public void onResume() {
        super.onResume();

        HomeActivity activity = (HomeActivity) getContext();
        onMyProjectsUpdate(activity.getMyProjectList());
        onUserUpdate(activity.getCurrentUser());
    }

    @Override
    public void endDeleteMode() {
        super.endDeleteMode();
        recyclerView.setClipToPadding(false);
    }

    @Override
    public void startDeleteMode() {
        super.startDeleteMode();
        recyclerView.setClipToPadding(true);
    }

    @Override
    protected void onProjectClick(Project project) {
        Intent intent = new Intent(getContext(), ProjectActivity.class);
        intent.putExtra("project-uid", project.uuid);
        startActivity(intent);
    }

    /**
     * A null list passes -1 instead of a view id, an empty list shows the empty view, and any
     * other list shows the project list.
     */
    @Override
    protected void showEmpty(List<Project> projects) {
        if (projects == null) {
            emptyRecyclerViewLayout.showView(-1);
        } else if (projects.size() == 0) {
            emptyRecyclerViewLayout.showView(R.id.empty);
        } else {
            emptyRecyclerViewLayout.showView(R.id.project_list);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (toolbar != null) {
            toolbar.removeSearchListener(this);
        }
    }

    /**
     * Refresh is possible only with a user; a null user disables it and switches the text to the
     * signed-out version with the sign-in link.
     */
    public void onUserUpdate(final User user) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(user != null);
        }
        updateEmptyProjectsText(user);
    }

    private void updateEmptyProjectsText(User user) {
        boolean hasUser = user != null;
        safeSetViewVisibility(createTextSignedIn, hasUser ? View.VISIBLE : View.GONE);
        safeSetViewVisibility(createTextSignedOut, hasUser ? View.GONE : View.VISIBLE);
        safeSetViewVisibility(signInLink, hasUser ? View.GONE : View.VISIBLE);
    }

    /**
     * While refreshing, the gesture is disabled so that a second pull cannot start another sync;
     * passing false re-enables it.
     */
    public void setRefreshing(final boolean value) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(value);
            swipeRefreshLayout.setEnabled(!value);
        }
    }

    private void safeSetViewVisibility(View v, int visibility) {
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            // The fab id shares the create path with the create button.
            case R.id.fab:
            case R.id.create_project_button:
                // 5008: create project request
                getHomeActivity().startActivityForResult(new Intent(getContext(),
                        CreateActivity.class), 5008);
                break;

            case R.id.sign_in_link:
                intent = new Intent(getContext(), SignInEmailActivity.class);
                // 5009: e-mail sign-in request
                startActivityForResult(intent, 5009);
                break;
        }
    }

    @Override
    public void onRefresh() {
        final HomeActivity home = (HomeActivity) getActivity();
        // Does nothing when no account is signed in. The finish listener posts to the UI thread
        // before touching views and stops the spinner whether or not the sync succeeded.
        if (home.hasSignedInAccount()) {
            SyncCall call = SyncAllDataCall.createFullRefresh(home);
            call.addSyncCallListener(new SyncCall.SyncCallListener() {
                @Override
                public void onFinished(boolean isSuccess) {
                    home.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setRefreshing(false);
                        }
                    });
                }
            });
            home.triggerSync(call);
        }
    }

    public void onMyProjectsUpdate(final List<Project> projects) {
        super.swapData(projects);
    }

    @Override
    public void onSearchOpened() {
        // Item animations are off while searching so that filtered results update directly; on
        // close, a null filter restores the full list and the default animator comes back.
        recyclerView.setItemAnimator(null);
    }

    @Override
    public void onSearchClosed() {
        adapter.getFilter().filter(null);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void onSearchTextChange(String search) {
        adapter.getFilter().filter(search);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (toolbar != null) {
            // Closes any open search when the fragment pauses.
            toolbar.hideSearch(false);
        }
    }
}
