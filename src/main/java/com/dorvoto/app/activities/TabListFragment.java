/*
 * A base fragment that lists projects in a RecyclerView and narrows them by a case-insensitive
 * name search. Subclasses pass the full list to swapData, which stores it for a later onCreate and
 * hands it to the adapter's NameFilter. The filter output goes to setDataInternal, which drops
 * selections that are no longer visible and refreshes the list. Each refresh fires the data
 * observer, which invalidates the host's options menu. In delete mode a tap toggles selection and
 * reports the selected uuids to the listener; otherwise a tap re-checks the database before
 * calling the subclass's onProjectClick.
 */
package com.dorvoto.app.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.dorvoto.R;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.CachedProps;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.toolbox.ImageUrlUtil;
import com.dorvoto.ui.widgets.ProjectListItem;
import com.dorvoto.ui.widgets.SelectionRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A fragment that shows a filterable list of projects
 */
public abstract class TabListFragment extends Fragment {
    /**
     * Every notifyDataSetChanged from setDataInternal or setDeleteMode lands here, so the menu can
     * reflect the current items or delete state.
     */
    class DataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            if (getHomeActivity() != null) {
                getHomeActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps the unfiltered list and the last applied constraint. A new full list is therefore
     * re-filtered with the same search text instead of showing everything.
     */
    private static class NameFilter extends Filter {
        private List<Project> all;
        private CharSequence filter;
        private LocalAdapter adapter;

        public NameFilter(LocalAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Compares searchStr against each start offset of str with regionMatches, ignoring case.
         * For "My App" and "app", max is 3 and the match is found at offset 3. An empty searchStr
         * matches any non-null str at offset 0. A searchStr longer than str makes max negative, so
         * the result is false.
         */
        public static boolean containsIgnoreCase(String str, String searchStr) {
            if (str == null || searchStr == null) {
                return false;
            }

            int len = searchStr.length();
            int max = str.length() - len;
            for (int i = 0; i <= max; i++) {
                if (str.regionMatches(true, i, searchStr, 0, len)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String query = constraint == null ? null : constraint.toString();
            List<Project> projects = all;
            // A null or empty query passes the full list through unchanged, including a null list.
            if (query != null && query.length() != 0) {
                projects = new ArrayList<>();
                for (Project p : all) {
                    if (containsIgnoreCase(p.name, query)) {
                        projects.add(p);
                    }
                }
            }

            FilterResults fr = new FilterResults();
            // A null list gives a count of 0 and null values, and setDataInternal treats null
            // values as "clear selection".
            fr.count = projects == null ? 0 : projects.size();
            fr.values = projects;
            return fr;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The constraint is saved only once results are published, so setAll re-applies the
            // search that is actually on screen. Before any search it re-applies null, which
            // leaves the list unfiltered.
            filter = constraint;
            adapter.setDataInternal((List<Project>) results.values);
        }

        /**
         * The filter call is asynchronous, so the adapter's items change only when publishResults
         * runs later.
         */
        public void setAll(List<Project> all) {
            this.all = all;
            filter(filter);
        }
    }

    public class LocalAdapter extends SelectionRecyclerAdapter implements View.OnClickListener, Filterable {
        private boolean deleteMode;
        private List<Project> items;
        private TabListFragment home;
        private NameFilter nameFilter;

        public LocalAdapter(TabListFragment home) {
            this.home = home;
            nameFilter = new NameFilter(this);
            // Stable ids come from each project's uuid through uuidToLongId, so the ids stay the
            // same across refreshes and filtering.
            setHasStableIds(true);
        }

        /**
         * The row may be stale. A project that is missing from the database or marked isDeleted
         * counts as gone. The helper is released after each lookup.
         */
        private boolean idStillExists(Project p) {
            Project p2 = DbHelper.get(home.getContext()).getProjectDao().queryForId(p.uuid);
            boolean found = p2 != null && !p2.isDeleted;
            DbHelper.releaseHelper();
            return found;
        }

        @Override
        public Filter getFilter() {
            return nameFilter;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            return uuidToLongId(items.get(position).uuid);
        }

        @Override
        public void onBindViewHolder(DefaultHolder holder, int position) {
            Project p = items.get(position);
            ProjectListItem lv = (ProjectListItem) holder.itemView;
            CachedProps props = p.getProps();
            String imageUrl = ImageUrlUtil.getProjectImage(home.getContext(), p);
            Resources res = home.getResources();
            lv.setSelected(isSelected(p.uuid));
            lv.setTitle(p.name);
            lv.setText(res.getQuantityString(R.plurals.numScreens, p.numImages, p.numImages));
            lv.setTag(p);
            lv.setDeleteMode(deleteMode);
            lv.setImageData(p.name, imageUrl, props.getDeviceFrame(), props.getOrientation(),
                props.getFrameColor(), null);
        }

        @Override
        public void onClick(View v) {
            Project p = (Project) v.getTag();
            // The toggle is on the uuid, and the full selected set is reported after every change.
            if (deleteMode) {
                // select this one
                toggleUuid(p.uuid);
                onDeleteSelectionListener.onDeleteIdsUpdated(getSelectedUuids());
            } else {
                // make sure the item we're clicking still exists
                if (idStillExists(p)) {
                    home.onProjectClick(p);
                }
            }
        }

        @Override
        public DefaultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(home.getContext()).inflate(R.layout.listitem_projectlist, parent, false);
            view.setOnClickListener(this);
            return new DefaultHolder(view);
        }

        public void setData(List<Project> data) {
            nameFilter.setAll(data);
        }

        /**
         * Selections whose uuid is not in the new list are dropped. Because the list may be
         * filtered, a search that hides a selected project also deselects it. A null list clears
         * all selections.
         */
        public void setDataInternal(List<Project> items) {
            this.items = items;

            if (this.items == null) {
                clearAllSelected();
            } else {
                // clean out our UUID list
                Set<String> uuids = new HashSet<>();
                for (Project p : this.items) {
                    uuids.add(p.uuid);
                }
                clearMissingUuids(uuids);
            }

            notifyDataSetChanged();
        }

        /**
         * Entering or leaving delete mode always starts with an empty selection. Setting the mode
         * it already has does nothing, and no refresh fires.
         */
        public void setDeleteMode(boolean deleteMode) {
            if (this.deleteMode != deleteMode) {
                clearAllSelected();
                this.deleteMode = deleteMode;
                notifyDataSetChanged();
            }
        }
    }

    public interface OnDeleteSelectionListener {
        void onDeleteIdsUpdated(Set<String> uuids);
    }

    private DataObserver dataObserver = new DataObserver();

    protected LocalAdapter adapter;

    /**
     * Kept so that data given to swapData before onCreate can be handed to the adapter once
     * onCreate creates it.
     */
    private List<Project> projects;

    private boolean inDeleteMode;

    public OnDeleteSelectionListener onDeleteSelectionListener;

    public void endDeleteMode() {
        if (adapter != null) {
            adapter.setDeleteMode(false);
        }
    }

    protected LocalAdapter getAdapter() {
        return adapter;
    }

    protected HomeActivity getHomeActivity() {
        return (HomeActivity) getActivity();
    }

    public final Set<String> getSelectedUuids() {
        return adapter != null ? adapter.getSelectedUuids() : new HashSet<String>();
    }

    /**
     * Checks the full list passed to swapData, not the filtered items on screen.
     */
    public boolean hasItems() {
        return (projects != null) && (projects.size() > 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new LocalAdapter(this);
        adapter.registerAdapterDataObserver(dataObserver);
        adapter.setData(projects);
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(dataObserver);
        }
        super.onDestroy();
    }

    protected abstract void onProjectClick(Project project);

    public void setOnDeleteSelectionListener(OnDeleteSelectionListener onDeleteSelectionListener) {
        this.onDeleteSelectionListener = onDeleteSelectionListener;
    }

    protected abstract void showEmpty(List<Project> projects);

    public void startDeleteMode() {
        if (adapter != null) {
            adapter.setDeleteMode(true);
        }
    }

    /**
     * The adapter may not exist yet, and showEmpty is called only once the fragment has a view.
     * Both guards allow this to be called at any point in the lifecycle.
     */
    protected void swapData(List<Project> projects) {
        this.projects = projects;

        if (adapter != null) {
            adapter.setData(projects);
        }
        if (getView() != null) {
            showEmpty(projects);
        }
    }
}
