/*
 * Lists the projects shared with the user in a one-column grid on the home screen, with text
 * search driven by the host's toolbar. The project list lives in the host HomeActivity. It is
 * pushed in through onSharedProjectsUpdate both when the view is created and in onActivityCreated,
 * then handed to the TabListFragment base via swapData. Search callbacks filter the base class's
 * adapter, and a tapped project opens PlayActivity by its uuid.
 */
package com.dorvoto.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.R;
import com.dorvoto.db.entities.Project;
import com.dorvoto.ui.widgets.SearchToolbar;

import java.util.List;

public class HomeSharedFragment
        extends TabListFragment implements SearchToolbar.OnSearchListener {

    private SearchToolbar toolbar;
    private RecyclerView recyclerView;
    private View empty;

    @Override
    protected void onProjectClick(Project project) {
        Intent intent = new Intent(getContext(), PlayActivity.class);
        intent.putExtra("project-uid", project.uuid);
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        HomeActivity activity = (HomeActivity) getContext();
        onSharedProjectsUpdate(activity.getSharedProjectList());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
              ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_viewed_list, container, false);

        // When the view is recreated, the old RecyclerView is detached from the adapter before the
        // new one takes it, so the adapter is attached to only one list at a time.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }

        recyclerView = (RecyclerView) v.findViewById(R.id.project_list);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        recyclerView.setAdapter(getAdapter());
        empty = v.findViewById(R.id.empty);

        toolbar = getHomeActivity().getToolbar();
        // Registers this fragment as a search listener on the host's toolbar every time the view
        // is created.
        toolbar.addOnSearchListener(this);

        onSharedProjectsUpdate(getHomeActivity().getSharedProjectList());

        return v;
    }

    /**
     * Item animations are off while search is open, so filtering swaps rows without animating;
     * onSearchClosed clears the filter with null text and restores a DefaultItemAnimator.
     */
    public void onSearchOpened() {
        recyclerView.setItemAnimator(null);
    }

    public void onSearchTextChange(String text) {
        adapter.getFilter().filter(text);
    }

    public void onSearchClosed() {
        adapter.getFilter().filter(null);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    public void onSharedProjectsUpdate(List<Project> projectList) {
        super.swapData(projectList);
    }

    /**
     * Handles three cases: a non-empty list shows the list, an empty list shows only the empty
     * view, and a null list hides both.
     */
    protected void showEmpty(List<Project> projectList) {
        if (projectList != null) {
            if (projectList.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                empty.setVisibility(View.INVISIBLE);
            } else {
                recyclerView.setVisibility(View.INVISIBLE);
                empty.setVisibility(View.VISIBLE);
            }

        } else {
            recyclerView.setVisibility(View.INVISIBLE);
            empty.setVisibility(View.INVISIBLE);
        }
    }
}
