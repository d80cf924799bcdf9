/*
 * Shows a multi-choice list whose first two rows are "all mockups" and "untagged mockups",
 * followed by one row per tag string. The initial selection comes in as flags and a list of
 * checked tag names, built by getDialog and held in the mRestore fields. onCreateView applies
 * these to the list, and TagAdapter.getView again to rows as they are bound. The item-click handler keeps "all" exclusive with the
 * other rows and never leaves nothing checked. On OK, the checked positions are turned into a
 * TagListEvent posted on EventBus, and the dialog is dismissed.
 */
package com.obtato.pop.ui.DialogFragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtato.pop.R;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.ViewUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class TagListDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = TagListDialogFragment.class.getSimpleName();

    private ListView mList;

    /**
     * Tag strings shown from position 2 onward, so row position p shows mTags[p - 2].
     */
    private String[] mTags;

    private boolean mRestoreCheckAll;

    private boolean mRestoreUnmanaged;

    /**
     * Tag names to show as checked when the list is set up and when their rows are bound. The item-click handler clears this,
     * together with the two flags, once the user interacts with the list.
     */
    private String[] mRestoreCheckedTags;

    private static final String DATA_TAGS = "data_tags";

    private static final String DATA_CHECKED_TAGS = "check_tags";

    private static final String DATA_ALL_CHECKED = "all_checked";

    private static final String DATA_UNMANAGE_CHECKED = "unmanaged_checked";

    /**
     * This static method takes parameters, so it does not replace DialogFragment's no-argument
     * getDialog(), which onStart and onCreateView still call.
     */
    public static TagListDialogFragment getDialog(String[] tags, boolean checkAll, boolean unManaged, String[] checkTags) {
        TagListDialogFragment dialgo = new TagListDialogFragment();
        Bundle data = new Bundle();
        data.putStringArray(DATA_TAGS, tags);
        data.putBoolean(DATA_ALL_CHECKED, checkAll);
        data.putBoolean(DATA_UNMANAGE_CHECKED, unManaged);
        data.putStringArray(DATA_CHECKED_TAGS, checkTags);
        dialgo.setArguments(data);
        return dialgo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data;
        // The saved state uses the same four keys as the arguments, because onSaveInstanceState
        // writes them back.
        if (savedInstanceState == null) {
            data = getArguments();
        } else {
            data = savedInstanceState;
        }

        mTags = data.getStringArray(DATA_TAGS);
        mRestoreCheckedTags = data.getStringArray(DATA_CHECKED_TAGS);
        mRestoreCheckAll = data.getBoolean(DATA_ALL_CHECKED);
        mRestoreUnmanaged = data.getBoolean(DATA_UNMANAGE_CHECKED);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(DATA_TAGS, mTags);
        outState.putStringArray(DATA_CHECKED_TAGS, mRestoreCheckedTags);
        outState.putBoolean(DATA_ALL_CHECKED, mRestoreCheckAll);
        outState.putBoolean(DATA_UNMANAGE_CHECKED, mRestoreUnmanaged);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window size is set in onStart, when the dialog window exists. Full width with
        // wrap-content height overrides the default dialog size.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.dialog_fragment_tag_list, container, false);

        mList = (ListView) rootView.findViewById(R.id.list);
        TagAdapter adapter = new TagAdapter(getActivity());
        mList.setAdapter(adapter);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        if (mRestoreCheckAll)
            mList.setItemChecked(0, true);
        if (mRestoreUnmanaged)
            mList.setItemChecked(1, true);
        if (mRestoreCheckedTags != null && mTags != null) {
            for (int i = 0; i < mTags.length; i++) {
                for (String s : mRestoreCheckedTags) {
                    if (mTags[i].equals(s))
                        mList.setItemChecked(i + 2, true);
                }
            }
        }
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick: " + position + " " + mList.isItemChecked(position));
                // Clearing the restore values stops getView from re-checking the initial selection
                // whenever a row is bound again, which would undo the user's unchecking as the
                // list scrolls.
                mRestoreCheckedTags = null;
                mRestoreCheckAll = false;
                mRestoreUnmanaged = false;
                if (position == 0) {
                    // If "All Mockups" be checked, uncheck other items
                    if (mList.isItemChecked(0)) {
                        mList.clearChoices();
                        mList.setItemChecked(0, true);
                    }
                } else {
                    // If choose other item, uncheck "All Mockups"
                    mList.setItemChecked(0, false);
                }
                // If nothing is left checked, "all" is checked again. For example, unchecking the
                // only checked tag falls back to all mockups.
                if (mList.getCheckedItemCount() == 0) {
                    mList.setItemChecked(0, true);
                }
            }
        });

        ViewUtils.setTextViewRobotoMedium(getActivity(), (TextView) rootView.findViewById(R.id.ok));
        ViewUtils.setTextViewRobotoMedium(getActivity(), (TextView) rootView.findViewById(R.id.cancel));

        rootView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rootView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get selected tags and notify those changed
                mList.getSelectedItemId();
                // Unchecked positions can remain in this array with a false value, so each entry's
                // value is tested, not only its presence.
                SparseBooleanArray set = mList.getCheckedItemPositions();
                TagListEvent event = new TagListEvent();
                event.targetTags = new ArrayList<>(set.size());
                // When "all" is checked, the other flags stay false and targetTags stays empty.
                if (set.get(0)) {
                    event.allMockups = true;
                } else {
                    if (set.get(1)) {
                        event.unmanagedMockup = true;
                    }

                    for (int i = 0; i < set.size(); i++) {
                        int position = set.keyAt(i);
                        if (position > 1) {
                            if (set.get(position)) {
                                // Position 2 maps to mTags[0], position 3 to mTags[1], and so on.
                                event.targetTags.add(mTags[position - 2]);
                            }
                        }
                    }
                }
                EventBus.getDefault().post(event);
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    private class TagAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        /**
         * getCount refreshes this flag, setting it true when mTags is null.
         */
        private boolean mIsEmptyTag = false;

        public TagAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            int len = 0;
            if (mTags == null) {
                mIsEmptyTag = true;
                // With no tags, only the two fixed rows are shown.
                len = 2;
            } else {
                mIsEmptyTag = false;
                len = mTags.length + 2;
            }
            return len;
        }

        @Override
        public Object getItem(int position) {
            if (mIsEmptyTag || position < 2)
                return position;
            else
                return mTags[position - 2];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_tag_list, parent, false);
            }
            TextView text = (TextView) convertView.findViewById(R.id.text);
            if (position == 0) {
                text.setText(R.string.all_mockups);
                // The restore values are applied in onCreateView and again while rows are bound,
                // until the user interacts with the list.
                if (mRestoreCheckAll)
                    mList.setItemChecked(0, true);
            } else if (position == 1) {
                text.setText(R.string.untagged_mockups);
                if (mRestoreUnmanaged)
                    mList.setItemChecked(1, true);
            } else {
                int i = position - 2;
                String tag = mTags[i];
                text.setText(tag);
                if (mRestoreCheckedTags != null) {
                    // Every row whose tag text equals a restored name is checked, so duplicate tag
                    // strings are all checked.
                    for (String s : mRestoreCheckedTags) {
                        if (tag.equals(s))
                            mList.setItemChecked(position, true);
                    }
                }
            }
            return convertView;
        }
    }

    /**
     * This is a non-static inner class, so each event instance keeps a reference to the fragment
     * that created it.
     */
    public class TagListEvent {
        public boolean unmanagedMockup = false;
        public boolean allMockups = false;
        /**
         * This list holds the names of the checked tags. It is always created by the OK handler
         * and is empty when allMockups is true.
         */
        public ArrayList<String> targetTags;
    }
}
