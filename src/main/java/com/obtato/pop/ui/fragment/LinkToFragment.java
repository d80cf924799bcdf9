/*
 * Lets the user pick which mockup of a project an element links to, or the special "link_back"
 * cell, and returns the choice, the current mockup id and the element id as the activity result.
 * Two loaders run in sequence: the project row is loaded first to get its mockup order string,
 * then the project's mockups not flagged for destruction are queried in that order. ImageAdapter
 * puts a link-back cell before the mockups whenever there is more than one, so grid positions sit
 * one above cursor rows. After each mockup load, the grid scrolls, after a delay, to the selected
 * or current mockup.
 */
package com.obtato.pop.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtato.pop.Pop;
import com.obtato.pop.R;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.ui.widget.RatioImageViewForGridView;
import com.obtato.pop.ui.widget.ScrollPositionGridView;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.ViewUtils;

import idv.jason.lib.imagemanager.ImageAttribute;
import idv.jason.lib.imagemanager.ImageManager;

/**
 * Arguments must carry the ratio, selected id, project client id, current mockup id and element id
 * keys defined below.
 */
public class LinkToFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private ImageAdapter mAdapter;
    private Cursor mProjectCursor;
    private GridView mGridView;
    private LayoutInflater mInflater;
    private ImageManager mImageManager;
    public static final String DATA_RATIO = "ratio";
    public static final String DATA_SELECTED_ITEM = "selected";
    public static final String DATA_PROJECT_CLIENT_ID = "project_id";
    public static final String DATA_CURRENT_MOCKUP = "current_mockup";
    public static final String DATA_ELEMENT_ID = "element_id";
    private float mRatio;
    private String mSelected;
    private String mProjectClientId;
    private String mMockupId;
    private Point mPoint;
    private String mElementId;
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data;
        if (savedInstanceState == null) {
            data = getArguments();
        } else {
            data = savedInstanceState;
        }
        // The same keys are used for arguments and saved state, so both sources fill the fields
        // the same way.
        mRatio = data.getFloat(DATA_RATIO);
        mSelected = data.getString(DATA_SELECTED_ITEM);
        mProjectClientId = data.getString(DATA_PROJECT_CLIENT_ID);
        mMockupId = data.getString(DATA_CURRENT_MOCKUP);
        mElementId = data.getString(DATA_ELEMENT_ID);
        // The application is assumed to be Pop, which supplies the shared ImageManager used for
        // thumbnails.
        mImageManager = ((Pop) getActivity().getApplication()).getImageManager();
        mInflater = LayoutInflater.from(getActivity());
        // The host is required to be an AppCompatActivity, and its action bar must exist here.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.ELEMENT_LINK_TO);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat(DATA_RATIO, mRatio);
        outState.putString(DATA_SELECTED_ITEM, mSelected);
        outState.putString(DATA_PROJECT_CLIENT_ID, mProjectClientId);
        outState.putString(DATA_CURRENT_MOCKUP, mMockupId);
        outState.putString(DATA_ELEMENT_ID, mElementId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        // Up navigation finishes without setting a result.
        if (id == android.R.id.home) {
            getActivity().finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_link_to, container, false);
        mGridView = (GridView) root.findViewById(R.id.gridView);
        mAdapter = new ImageAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem yields either "link_back" or the mockup's client id, and that string is
                // both stored and returned to the caller.
                mSelected = (String) mAdapter.getItem(position);
                Intent result = new Intent();
                result.putExtra(DATA_SELECTED_ITEM, mSelected);
                result.putExtra(DATA_CURRENT_MOCKUP, mMockupId);
                result.putExtra(DATA_ELEMENT_ID, mElementId);
                getActivity().setResult(getActivity().RESULT_OK, result);
                getActivity().finish();
            }
        });
        // Read before the loaders start, since getView needs it to size thumbnail requests.
        mPoint = ViewUtils.obtainDisplaySize(getActivity());
        // Only the project loader starts here; the mockups loader is started from onLoadFinished
        // once the project row exists.
        getLoaderManager().initLoader(ProjectQuery._TOKEN, null, this);
        return root;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case ProjectQuery._TOKEN: {
                loader = new CursorLoader(getActivity(), PopContract.Projects.buildProjectUri(mProjectClientId), ProjectQuery.PROJECTION, null, null, null);
                break;
            }
            case MockupsQuery._TOKEN: {
                // Relies on mProjectCursor already being set, which holds because this id is only
                // requested from onLoadFinished after the project load.
                mProjectCursor.moveToFirst();
                // Rows with mockups_need_destroy equal to "0" are kept, and the ORDER BY comes
                // from DatabaseUtils, built from the project's mockups_client_id value.
                loader = new CursorLoader(getActivity(), PopContract.buildMockupsBasicUri(mProjectClientId),
                        MockupsQuery.PROJECTION,
                        "mockups_need_destroy =? ",
                        new String[]{"0"},
                        DatabaseUtils.getMockupsOrderStringByArray(mProjectCursor.getString(ProjectQuery.MOCKUPS)));
                break;
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case MockupsQuery._TOKEN: {
                mAdapter.swapCursor(data);
                break;
            }
            case ProjectQuery._TOKEN: {
                mProjectCursor = data;
                // restartLoader rather than initLoader, so each new project cursor rebuilds the
                // mockups query with the current order string.
                getLoaderManager().restartLoader(MockupsQuery._TOKEN, null, this);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private class ImageAdapter extends BaseAdapter {
        private Cursor mCursor;
        private final String TAG = ImageAdapter.class.getSimpleName();

        /**
         * This picks the grid position to scroll to. With no selection it is the current mockup's,
         * otherwise the selected mockup's. If nothing matches, target keeps its previous value,
         * which starts at 0.
         */
        public void swapCursor(Cursor cursor) {
            // notifyDataSetChanged runs before the scan, so the grid redraws whether or not a
            // target is found.
            mCursor = cursor;
            this.notifyDataSetChanged();
            if (cursor.moveToFirst()) {
                int size = cursor.getCount();
                // Every row is checked, so if several rows matched, the last one would win.
                for (int i = 0; i < size; i++) {
                    cursor.moveToPosition(i);
                    String mockupId = cursor.getString(MockupsQuery.CLIENT_ID);
                    if (TextUtils.isEmpty(mSelected)) {
                        if (mMockupId.equals(mockupId)) {
                            // target is a grid position, so the cursor row is shifted by one when
                            // the link-back cell is shown.
                            target = size > 1 ? i + 1 : i;
                        }
                    } else {
                        if (mSelected.equals(mockupId)) {
                            // Example: three mockups with the selected id in row 1 give target 2,
                            // because cell 0 is the link-back cell.
                            target = size > 1 ? i + 1 : i;
                        }
                    }
                }
            }
            // ScrollRunnable reads the target field when it runs, 500 ms later, not the value
            // passed here.
            mHandler.postDelayed(new ScrollRunnable(target), 500);
        }

        @Override
        public int getCount() {
            // One extra cell is added only when there are at least two mockups; 0 rows give 0
            // cells, 1 gives 1, and 3 give 4.
            int result = 0;
            if (mCursor != null) {
                result = mCursor.getCount();
                if (result > 1) {
                    result += 1;
                }
            }
            return result;
        }

        @Override
        public Object getItem(int position) {
            // With no cursor yet, the boxed position itself is returned.
            Object result = position;
            if (mCursor != null) {
                int count = mCursor.getCount();

                // Position 0 with several mockups is the link-back cell. Any later position is
                // shifted down one to its cursor row, so position 3 reads row 2.
                if (position > 0) {
                    position -= 1;
                } else if (position == 0 && count > 1) {
                    result = "link_back";
                    return result;
                }
                mCursor.moveToPosition(position);
                result = mCursor.getString(MockupsQuery.CLIENT_ID);
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Returns null while no cursor is loaded; getCount is 0 then, so no cell is requested.
            View result = null;
            if (mCursor != null) {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.item_mockup_grid, parent, false);
                    holder = new ViewHolder();
                    holder.image = (RatioImageViewForGridView) convertView.findViewById(R.id.image_mockup);
                    holder.linkbackHint = convertView.findViewById(R.id.link_back);
                    holder.image.setCheckedDrawable(getResources().getDrawable(R.drawable.mockup_selected_overlay));
                    holder.sequence = (TextView) convertView.findViewById(R.id.text_sequence);
                    holder.title = (TextView) convertView.findViewById(R.id.text_title);
                    holder.mask = convertView.findViewById(R.id.overlay_gradient);
                    holder.outline = convertView.findViewById(R.id.outline);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                if (mCursor.getCount() > 1) {
                    if (position == 0) { // linkback
                        // Clearing the tag makes a later mockup bind on this recycled view see a
                        // URL mismatch and reload its image.
                        holder.image.setTag(null);
                        holder.image.setRatio(mRatio);
                        holder.image.setImageResource(R.drawable.ic_linkback);
                        // A negative top padding of 40 dp raises the link-back icon within the
                        // cell.
                        holder.image.setPadding(0, ViewUtils.convertDips(-40.0F, getActivity()), 0, 0);
                        holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        holder.sequence.setVisibility(View.INVISIBLE);
                        holder.title.setVisibility(View.INVISIBLE);
                        // The checked state is set explicitly both ways here, as mockup cells
                        // do on their own binds.
                        holder.image.setChecked("link_back".equals(mSelected));
                        convertView.setBackgroundColor(getResources().getColor(R.color.transparent));
                        holder.linkbackHint.setVisibility(View.VISIBLE);
                        holder.mask.setVisibility(View.GONE);
                        holder.outline.setVisibility(View.GONE);
                        return convertView;
                    } else {
                        // Undoes the link-back styling, since this view may have been the
                        // link-back cell before recycling.
                        holder.image.setPadding(0, 0, 0, 0);
                        holder.linkbackHint.setVisibility(View.GONE);
                        holder.mask.setVisibility(View.VISIBLE);
                        holder.outline.setVisibility(View.VISIBLE);
                        // Converts the grid position to a cursor row, matching getItem's offset.
                        position -= 1;
                    }
                } else {
                    holder.linkbackHint.setVisibility(View.GONE);
                }
                mCursor.moveToPosition(position);

                String currentClientId = mCursor.getString(MockupsQuery.CLIENT_ID);
                // Selection and current mockup are shown separately: the check overlay marks
                // mSelected, and the orange background marks the mockup being edited.
                if (currentClientId.equals(mSelected)) {
                    holder.image.setChecked(true);
                } else {
                    holder.image.setChecked(false);
                }

                if (currentClientId.equals(mMockupId)) {
                    convertView.setBackgroundColor(getResources().getColor(R.color.orange_select_border));
                } else {
                    convertView.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
                String url = mCursor.getString(MockupsQuery.IMAGE);
                String tag = (String) holder.image.getTag();
                // The image is only requested when the URL differs from the one last loaded into
                // this view, so rebinding the same row does not reload it.
                if (!url.equals(tag)) {
                    holder.image.setRatio(mRatio);
                    holder.image.setTag(url);
                    ImageAttribute attr = new ImageAttribute(holder.image);
                    attr.setLoadFromThread(true);
                    attr.setDoneScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    attr.setApplyWithAnimation(true);
                    // Capped at a third of the screen width and half its height; on 1080x1920 that
                    // is 360x960.
                    attr.setMaxSize(mPoint.x / 3, mPoint.y / 2);
                    mImageManager.getImage(url, attr);
                }
                holder.sequence.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(mCursor.getString(MockupsQuery.TITLE));
                // Shows the 1-based cursor row, so the first mockup reads "1" even though it sits
                // in grid cell 1 after the link-back cell.
                holder.sequence.setText(String.format("%d", position + 1));
                result = convertView;
            }
            return result;
        }

        private class ViewHolder {
            public View outline;
            public View mask;
            public RatioImageViewForGridView image;
            public View linkbackHint;
            public TextView sequence;
            public TextView title;
        }
    }

    /**
     * Grid position to scroll to, written by swapCursor and read by ScrollRunnable when it runs.
     */
    int target = 0;

    /**
     * Loader id 2 and the single projected column; MOCKUPS is that column's index.
     */
    private interface ProjectQuery {
        int _TOKEN = 0x2;

        public static final String[] PROJECTION = {
                "mockups_client_id"
        };

        int MOCKUPS = 0;
    }

    /**
     * Loader id 1; the index constants follow the projection's order.
     */
    private interface MockupsQuery {
        int _TOKEN = 0x1;

        public static final String[] PROJECTION = {
                "server_id",
                "client_id",
                "title",
                "url"
        };

        int SERVER_ID = 0;
        int CLIENT_ID = 1;
        int TITLE = 2;
        int IMAGE = 3;
    }

    /**
     * Posted on mHandler by swapCursor, so it runs on the thread that created the fragment's
     * Handler.
     */
    private class ScrollRunnable implements Runnable {
        int position;

        public ScrollRunnable(int pos) {
            position = pos;
        }

        @Override
        public void run() {
            // Scrolls mGridView to the fragment's target field through the ScrollPositionGridView
            // helper.
            ScrollPositionGridView.smoothScrollToPositionFromTop(mGridView, target);
        }
    }
}
