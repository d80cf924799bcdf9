/*
 * Shows the device's MediaStore images in a grid, newest first, and lets the user check one image
 * or several. The chosen file paths go to the host activity's ImagePickerListener when the import
 * button is pressed. A CursorLoader fills ImageAdapter's cursor. Each cell's check change goes
 * into mCheckedItems, which drives the count text and the import button and survives recreation
 * through the saved bundle. The paths handed over are read from the grid's own checked positions,
 * looked up row by row through the adapter's cursor.
 */
package com.obtato.pop.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtato.pop.Pop;
import com.obtato.pop.R;
import com.obtato.pop.data.SparseBooleanArrayParcelable;
import com.obtato.pop.ui.widget.CheckableFrameLayout;
import com.obtato.pop.ui.widget.CheckableImageView;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.ViewUtils;

import idv.jason.lib.imagemanager.ImageAttribute;
import idv.jason.lib.imagemanager.ImageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be attached to an activity implementing ImagePickerListener for import to deliver anything.
 * Its arguments need DATA_SINGLE_IMAGE, as set by getFragment.
 */
public class ImagePickerFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = ImagePickerFragment.class.getSimpleName();

    private GridView gridView;
    private ImageAdapter adapter;

    private TextView mSelectCount;
    private boolean mSingle;
    private View mImport;
    private ActionMode mActionMode = null;
    private Point mPoint;
    private float mRatio;
    /**
     * Indices of checked rows. The value is true for each member, and unchecked rows are deleted
     * rather than stored as false, so size() equals the number of checked images.
     */
    private SparseBooleanArrayParcelable mCheckedItems = new SparseBooleanArrayParcelable();
    private static final String DATA_SELECTED = "selected";
    public static final String DATA_SINGLE_IMAGE = "single_image";

    /**
     * Use this factory so onCreate finds the single-image flag in the arguments on first creation.
     */
    public static ImagePickerFragment getFragment(boolean singleImage) {
        ImagePickerFragment fragment = new ImagePickerFragment();
        Bundle data = new Bundle();
        data.putBoolean(ImagePickerFragment.DATA_SINGLE_IMAGE, singleImage);
        fragment.setArguments(data);
        return fragment;
    }

    private ImagePickerListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the cast fails, the error is only logged and mListener stays null, so the import
        // click silently does nothing.
        try {
            mListener = (ImagePickerListener) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, "activity not implement image picker listener");
        }
    }

    public interface ImagePickerListener {
        void imagePicked(String[] images);
    }

    @Override
    public void onBackPressed() {
        onCloseFragment(TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data;
        // On first creation only the arguments are read and mCheckedItems keeps its empty initial
        // value. After recreation, the saved bundle supplies both the mode flag and the earlier
        // selection.
        if (savedInstanceState == null) {
            data = getArguments();
        } else {
            data = savedInstanceState;
            mCheckedItems = (SparseBooleanArrayParcelable) data.getParcelable(DATA_SELECTED);
        }
        mSingle = data.getBoolean(DATA_SINGLE_IMAGE);
        mPoint = ViewUtils.obtainDisplaySize(getActivity());
        // Height over width of the display; for example 1080x1920 gives 1920/1080 ≈ 1.78.
        mRatio = (float) mPoint.y / mPoint.x;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DATA_SINGLE_IMAGE, mSingle);
        outState.putParcelable(DATA_SELECTED, mCheckedItems);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cancel finishes the whole host activity rather than popping this fragment.
        View root = inflater.inflate(R.layout.fragment_image_picker, null);
        mSelectCount = (TextView) root.findViewById(R.id.selected_count);
        root.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        mImport = root.findViewById(R.id.import_photo);
        mImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both guards must hold: with no listener or no checked item the click is ignored.
                if (mListener != null && mCheckedItems.size() > 0) {
                    mListener.imagePicked(getSelectedImages());
                }
            }
        });
        // Runs here so the text and button state match a restored mCheckedItems before any cell is
        // bound.
        updateSelectCount();
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ImageAdapter(getActivity());
        // The grid is looked up through the activity, which works because by this callback the
        // fragment's view is already in the activity's hierarchy.
        gridView = (GridView) getActivity().findViewById(R.id.gridView);
        if (gridView != null) {
            gridView.setAdapter(adapter);
            // The grid's choice mode follows the same single flag that updateCheckState uses to
            // clear earlier picks.
            if (mSingle) {
                gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            } else {
                gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
            }
        }
        // Loader id 0 is the only id onCreateLoader answers; results arrive in onLoadFinished.
        getLoaderManager().initLoader(0, getArguments(), this);
    }

    private void updateSelectCount() {
        int count = mCheckedItems.size();
        String message = getString(R.string.images_selected, count);

        // Zero disables import and shows a reminder, and one uses the singular string. For more
        // than one, the plural text formatted with count is kept, and the button's enabled state
        // is left as it was last set.
        if (count == 0) {
            mImport.setEnabled(false);
            message = getString(R.string.remind_select_images_to_import);
        } else if (count == 1) {
            mImport.setEnabled(true);
            message = getString(R.string.image_selected, 1);
        }
        mSelectCount.setText(message);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader id:" + id + ",args:" + args);
        CursorLoader loader = null;
        if (id == 0) {
            // The DATA column sits at index 1 of this projection, and ImageAdapter.getView reads
            // the path by that fixed index.
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_ADDED
            };
            // No selection, so every external image is listed, sorted by DATE_ADDED with the
            // newest first.
            loader = new CursorLoader(getActivity(), uri, projection, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(TAG, "onLoadFinished loader:" + loader + ",#data:" + data.getCount());
        // The adapter holds the cursor directly, so a reset must clear it as onLoaderReset does.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset loader:" + loader);
        adapter.swapCursor(null);
    }

    public String[] getSelectedImages() {
        // Uses the grid's checked positions, not mCheckedItems. SparseBooleanArray keys are
        // ascending, so the paths come out in grid order. For example, checked positions {5, 2}
        // yield the paths of rows 2 then 5.
        SparseBooleanArray positions = gridView.getCheckedItemPositions();
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < positions.size(); i++) {
            boolean checked = positions.valueAt(i);
            if (checked) {
                int position = positions.keyAt(i);
                // getItem returns the adapter's shared cursor moved to this row, so the path must
                // be read before anything moves it again.
                Cursor c = (Cursor) adapter.getItem(position);
                String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
                result.add(path);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * In single mode any previous selection is cleared before a new check is recorded, so at
     * most one index stays in the set.
     */
    private void updateCheckState(Checkable checkable, int index) {
        if (mSingle && checkable.isChecked() && mCheckedItems.size() > 0) {
            mCheckedItems.clear();
        }
        if (checkable.isChecked()) {
            mCheckedItems.put(index, true);
        } else {
            mCheckedItems.delete(index);
        }

        // Keeps the import button enabled exactly when at least one index is recorded.
        if (mCheckedItems.size() == 0) {
            mImport.setEnabled(false);
        } else {
            mImport.setEnabled(true);
        }
        updateSelectCount();
    }

    private class ImageAdapter extends BaseAdapter {
        private Cursor mCursor;
        private LayoutInflater mInflater;
        private ImageManager mImageManager;

        public ImageAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mImageManager = ((Pop) ((Activity) context).getApplication()).getImageManager();
        }

        /**
         * No close here; the LoaderManager owns the cursor it delivered.
         */
        public void swapCursor(Cursor cursor) {
            mCursor = cursor;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Until the first load, and after a reset, the grid shows no cells.
            return (mCursor != null) ? mCursor.getCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Every item is the same cursor object repositioned, valid only until the next
            // moveToPosition.
            mCursor.moveToPosition(position);
            return mCursor;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Position the cursor first, because the path is read from the current row below.
            mCursor.moveToPosition(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_image_picker, parent, false);
                holder = new ViewHolder();
                // The item layout's first child is taken as the CheckableImageView that shows the
                // thumbnail and its check mark.
                holder.iv = (CheckableImageView) ((ViewGroup) convertView).getChildAt(0);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rewritten on every bind because a recycled view may now show a different row.
            holder.index = position;
            ImageAttribute attr = new ImageAttribute(holder.iv);
            attr.setLoadFromThread(true);
            attr.setDoneScaleType(ImageView.ScaleType.CENTER_CROP);
            // Thumbnails are capped at a quarter of the screen width and a sixth of its height; on
            // 1080x1920 that is 270x320.
            attr.setMaxSize(mPoint.x / 4, mPoint.y / 6);
            attr.setHighQuality(false);
            String path = mCursor.getString(1);
            attr.setApplyWithAnimation(true);
            // MediaStore DATA holds a plain file path, so the scheme is added to form a URI for
            // the image manager.
            mImageManager.getImage("file://" + path, attr);
            ((CheckableFrameLayout) convertView).setOnCheckedChangeListener(new CheckableFrameLayout.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View checkableView, boolean isChecked) {
                    // The holder is fetched from the tag at event time, so the index used is the
                    // one from the latest bind, not from when this listener was created.
                    ViewHolder holder = (ViewHolder) checkableView.getTag();
                    if (holder != null) {
                        holder.iv.setChecked(isChecked);
                        updateCheckState(holder.iv, holder.index);
                    }
                }
            });
            // Set on new and recycled views alike, so the listener above always finds a holder.
            convertView.setTag(holder);
            return convertView;
        }
    }

    /**
     * Cell state kept in the view's tag: the bound row position and the checkable thumbnail view.
     */
    class ViewHolder {
        public int index;
        public CheckableImageView iv;
    }

    private class ImageGridAdapter extends SimpleCursorAdapter {

        public ImageGridAdapter(Context context, int layout, Cursor c,
                                String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        /**
         * SimpleCursorAdapter calls this for ImageView targets with the column value; here the
         * value is logged.
         */
        @Override
        public void setViewImage(final ImageView v, String value) {
            Log.d(TAG, "setImageView path:" + value);
            if (v.getParent() instanceof CheckableFrameLayout) {
                CheckableFrameLayout parent = (CheckableFrameLayout) v.getParent();
            }

        }
    }
}
