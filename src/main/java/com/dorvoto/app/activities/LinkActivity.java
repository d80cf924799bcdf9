/*
 * Lets the user link a hotspot to a destination screen and a transition, then returns that choice
 * to the caller. onCreate reads the hotspot, project, edited image and any existing link from the
 * launching intent. It then fills a horizontal list of screens and a horizontal list of
 * transitions, and starts a loader on ContentDao.URI whose results replace the screen list. Clicks
 * in either list change the selection and call invalidateOptionsMenu, so onCreateOptionsMenu
 * re-checks whether accept may be shown. Accept sends the choice back under the same extra keys
 * the activity was opened with, and home cancels.
 */
package com.dorvoto.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.R;
import com.dorvoto.db.dao.ContentDao;
import com.dorvoto.db.dao.ProjectDao;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.db.utils.OrmLiteListLoader;
import com.dorvoto.toolbox.Transition;
import com.dorvoto.ui.widgets.ImageGridItem;
import com.dorvoto.ui.widgets.SelectionRecyclerAdapter;
import com.dorvoto.ui.widgets.TransitionItem;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class LinkActivity extends BaseActivity {

    private RecyclerView transitionList;
    private RecyclerView destScreenList;
    private ImageGridAdapter destScreenAdapter;
    private TransitionAdapter transitionAdapter;
    private ProjectDao projectDao;
    /**
     * Uuid of the screen that owns the hotspot; it is given to the screen adapter as its
     * unselectable uuid.
     */
    private String editingImageUid;
    /**
     * Not used for any lookup here; it is only echoed back in the result so the caller can match
     * the link to its hotspot.
     */
    private String hotspotId;

    /**
     * The adapter runs in single selection, so the first element of the set is taken as the chosen
     * screen. An empty set gives null, which keeps accept hidden.
     */
    private String getSelectedScreenUuid() {
        HashSet<String> selectedUuids = destScreenAdapter.getSelectedUuids();
        return selectedUuids.size() == 0 ? null : selectedUuids.iterator().next();
    }

    private Transition getSelectedTransition() {
        return transitionAdapter.getCurrent();
    }

    /**
     * Lists every Transition value in declaration order and highlights the one equal to current.
     * Current is null when the intent carried no transition, and then no row is highlighted.
     */
    private class TransitionAdapter extends RecyclerView.Adapter<SelectionRecyclerAdapter.DefaultHolder>
                                    implements View.OnClickListener {

        private Transition current;
        private Transition[] all;

        public TransitionAdapter(Transition current) {
            setHasStableIds(true);

            this.current = current;
            this.all = Transition.values();
        }

        @Override
        public long getItemId(int i) {
            // Each enum constant has a unique, fixed ordinal, so the ordinal serves as the stable
            // id promised in the constructor.
            return all[i].ordinal();
        }

        public Transition getCurrent() {
            return current;
        }

        @Override
        public void onClick(View view) {
            // setCurrent rebinds all rows, which clears the old highlight. Refreshing the menu
            // lets accept appear once a screen is also chosen.
            setCurrent(((TransitionItem)view).getTransition());
            invalidateOptionsMenu();
        }

        public void setCurrent(Transition current) {
            this.current = current;
            notifyDataSetChanged();
        }

        @Override
        public SelectionRecyclerAdapter.DefaultHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(LinkActivity.this);
            TransitionItem item = (TransitionItem)
                    inflater.inflate(R.layout.listitem_link_transition, viewGroup, false);
            item.setOnClickListener(this);
            return new SelectionRecyclerAdapter.DefaultHolder(item);
        }

        @Override
        public void onBindViewHolder(SelectionRecyclerAdapter.DefaultHolder holder, int i) {
            Transition transition = all[i];
            ((TransitionItem)holder.itemView).setTransition(transition,
                    this.current == transition);
        }

        @Override
        public int getItemCount() {
            return all.length;
        }
    }

    /**
     * Shows the project's screens as selectable thumbnails, plus a trailing help item when fewer
     * than two screens exist.
     */
    private class ImageGridAdapter extends SelectionRecyclerAdapter
            implements View.OnClickListener {

        private List<Content> data;

        private int IMAGE_ITEM = 0;
        private int HELP_ITEM = 1;
        /**
         * Random per adapter instance, giving the help item an id of its own, derived the same way
         * as the screen ids.
         */
        private UUID helpId = UUID.randomUUID();

        private Context context;

        public ImageGridAdapter(Context context) {
            this.context = context;
            setSingleSelection(true);
            setHasStableIds(true);
        }

        // The list shows at least two items when there are screens; with fewer the last one is a
        // help item, and with no screens the help item is shown alone.
        private boolean showHelperWidget() {
            return data.size() != getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            if (showHelperWidget() && position == getItemCount() - 1) {
                return HELP_ITEM;
            }
            return IMAGE_ITEM;
        }

        @Override
        public int getItemCount() {
            // Pads to two entries so the horizontal list always has room for the help item; e.g. 1
            // screen gives 2 items (screen + help), 3 screens give 3 items and no help item, and no
            // screens give the help item alone.
            return data == null ? 0 : data.isEmpty() ? 1 : Math.max(data.size(), 2);
        }

        @Override
        public DefaultHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(LinkActivity.this);
            // Here i is the view type, not a position. The help layout gets no click listener, so
            // tapping it selects nothing.
            if (i == HELP_ITEM) {
                View view = inflater.inflate(R.layout.listitem_link_help, viewGroup, false);
                return new DefaultHolder(view);
            }
            ImageGridItem item = (ImageGridItem)
                    inflater.inflate(R.layout.listitem_link_screen, viewGroup, false);
            item.setOnClickListener(this);
            return new DefaultHolder(item);
        }

        @Override
        public void onBindViewHolder(DefaultHolder holder, int i) {
            // The help item shows fixed layout content and has no Content to bind.
            if (showHelperWidget() && i == getItemCount() - 1) {
                return;
            }
            Content content = data.get(i);
            ImageGridItem item = (ImageGridItem)holder.itemView;
            // Tagging the view with its Content lets onClick recover the uuid without looking up a
            // position.
            item.setTag(content);
            item.setContent(i, content);
            item.setSelectMode();
            // Marks the screen that is being edited, the uuid registered through
            // setUnselectedableUuid.
            item.showCurrentlySelectedLabel(isUnselectableUuid(content.uuid));
            item.setSelected(isSelected(content.uuid));
        }

        @Override
        public void onClick(View view) {
            toggleUuid(((Content)view.getTag()).uuid);
            invalidateOptionsMenu();
        }

        @Override
        public long getItemId(int position) {
            // Uses the same test as getItemViewType, so the last slot's id and view type always
            // agree.
            if (showHelperWidget() && position == getItemCount() - 1) {
                return uuidToLongId(helpId.toString());
            }
            return uuidToLongId(data.get(position).uuid);
        }

        /**
         * Called from onCreate, on each finished load and with null on loader reset; with null,
         * getItemCount returns 0. The new list is passed to clearMissingUuids before the redraw.
         */
        public void setData(List<Content> data) {
            this.data = data;
            clearMissingUuids(data);
            notifyDataSetChanged();
        }
    }

    /**
     * Feeds each list the loader produces into the screen adapter; parentId picks which project's
     * content is queried.
     */
    private static class ContentLoaderCallback
            implements LoaderManager.LoaderCallbacks<List<Content>> {

        private ImageGridAdapter adapter;
        private String parentId;
        private LinkActivity activity;

        public ContentLoaderCallback(LinkActivity activity,
                                     ImageGridAdapter adapter,
                                     String parentId) {
            this.adapter = adapter;
            this.parentId = parentId;
            this.activity = activity;
        }

        @Override
        public Loader<List<Content>> onCreateLoader(int i, Bundle bundle) {
            return new OrmLiteListLoader<Content>(activity, ContentDao.URI) {

                // Passed as the last query argument and then cleared, so only the first query of
                // this loader instance gets true and every later reload gets false.
                private boolean firstLoad = true;

                @Override
                protected List<Content> queryForAll(DbHelper helper) {
                    List<Content> list = helper.getContentDao()
                            .queryForAll(false, parentId, "seq",
                                    true, firstLoad);
                    firstLoad = false;
                    return list;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<List<Content>> listk, List<Content> list) {
            adapter.setData(list);
        }

        @Override
        public void onLoaderReset(Loader<List<Content>> listk) {
            // Drops the list on reset; getItemCount then reports no items, not even the help item.
            adapter.setData(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        projectDao = getProjectDao();

        Intent input = getIntent();
        // Existing link target, if any; it is preselected once the screen list is filled.
        String destScreenUuid = input.getStringExtra("linked-data-uid");
        Transition transition = (Transition)
                input.getSerializableExtra("hotspot-transition");
        hotspotId = input.getStringExtra("hotspot-uid");
        String projectUuid = input.getStringExtra("project-uid");
        // The project's uuid is later handed to the loader as the parent id for its queries.
        Project project = projectDao.queryForId(projectUuid);
        editingImageUid = input.getStringExtra("image-data-uid");

        destScreenAdapter = new ImageGridAdapter(this);
        destScreenAdapter.setUnselectedableUuid(editingImageUid);
        destScreenAdapter.setSingleSelection(true);
        // The list is filled now, before the loader delivers, and the existing target is toggled
        // on only after setData, so the preselection applies to this list.
        destScreenAdapter.setData(getContentDao().queryForAll(false,
                projectUuid, "seq", true));
        if (destScreenUuid != null) {
            destScreenAdapter.toggleUuid(destScreenUuid);
        }

        destScreenList = (RecyclerView)findViewById(R.id.image_grid);
        destScreenList.setLayoutManager(new LinearLayoutManager(
                this, LinearLayoutManager.HORIZONTAL, false));
        destScreenList.setAdapter(destScreenAdapter);

        // The transition passed in becomes the initially highlighted row, or none when it is null.
        transitionAdapter = new TransitionAdapter(transition);
        transitionList = (RecyclerView)findViewById(R.id.transition_grid);
        transitionList.setLayoutManager(new LinearLayoutManager(
                this, LinearLayoutManager.HORIZONTAL, false));
        transitionList.setAdapter(transitionAdapter);

        // Loader id 0 is the only loader here; its results replace the list filled above through
        // ContentLoaderCallback.
        getSupportLoaderManager().initLoader(0, null,
                new ContentLoaderCallback(this, destScreenAdapter, project.uuid));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_link, menu);
        // Accept stays hidden until both a screen and a transition are chosen; the click handlers
        // call invalidateOptionsMenu to rerun this check.
        if (getSelectedScreenUuid() == null
                || getSelectedTransition() == null) {
            menu.findItem(R.id.action_accept).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Up/home cancels with no extras, leaving the caller's link unchanged.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (item.getItemId() == R.id.action_accept) {
            // Replies under the same keys the intent used, so the caller reads them back the way
            // it wrote them; hotspot-uid is returned unchanged.
            Intent data = new Intent();
            data.putExtra("hotspot-transition",
                    getSelectedTransition());
            data.putExtra("hotspot-uid",
                    hotspotId);
            data.putExtra("linked-data-uid",
                    getSelectedScreenUuid());
            setResult(RESULT_OK, data);
            finish();
        } else {
            // Returning false lets other menu items fall through to default handling.
            handled = false;
        }
        return handled;
    }
}
