/*
 * A popup list menu that opens next to an anchor view and reports taps to a listener. Each text
 * item is a string resource: its text goes into a list of maps that MenuAdapter renders, and its
 * resource id goes into a parallel list that is passed back on click. show() measures the root
 * view, calls showAtLocation at 0,0 and registers a global layout listener. Once layout finishes,
 * that listener picks the anchor's screen quadrant, shows the window again at the computed spot
 * and unregisters itself. Disabled positions are read both when rows are drawn and when clicks are
 * dispatched.
 */
package com.obtato.pop.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtato.pop.R;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopupMenu extends PopupWindows implements android.widget.AdapterView.OnItemClickListener {

    public static final String TAG = PopupMenu.class.getSimpleName();
    /**
     * Screen quadrant of the anchor. It selects the animation style and decides whether the menu
     * is placed below or above the anchor.
     */
    private static final int TOP_LEFT = 0;
    private static final int TOP_RIGHT = 1;
    private static final int BOTTOM_LEFT = 2;
    private static final int BOTTOM_RIGHT = 3;
    private final Context mContext;
    private ViewGroup.LayoutParams mLayoutParam;
    /**
     * String resource ids, index-aligned with mItems. The id at a clicked position becomes the
     * listener's third argument.
     */
    private ArrayList<Object> mMenuItems;
    /**
     * One map per row, with the display text under the key "text".
     */
    private final List<Map<String,Object>> mItems = new ArrayList<>();
    private ListView mList;
    private View mRootView;
    private LayoutInflater mInflater;
    private OnMenuItemClickListener mListener;
    /**
     * Pixel offsets added to the computed position, set through the dip setters.
     */
    private int mPxXOffset = 0;
    private int mPxYOffset = 0;
    /**
     * Positions marked disabled. A missing entry counts as enabled.
     */
    private SparseArray<Boolean> mDisables = new SparseArray<>();
    private int mDefaultLayout = R.layout.item_popup_menu_text;
    /**
     * -1 means no custom row layout, so mDefaultLayout is inflated.
     */
    private int mCustomizedLayout = -1;
    /**
     * Set by show and cleared after placement. Null means no placement is pending.
     */
    private View anchorView;

    /**
     * Runs after the root view is laid out, so measured sizes are ready for positioning.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mViewTreeListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @SuppressLint("NewApi")
        @Override
        public void onGlobalLayout() {
            if (anchorView == null) {
                Log.e(TAG, "anchor null");
            } else {
                // calculateRealRect also sets mAnchorLocation and the animation style, so it must
                // run before the branch below reads the quadrant.
                final Rect real = calculateRealRect(anchorView);
                mWindow.dismiss();
                int left,top;
                // TOP quadrants open below the anchor (anchor top plus anchor height). BOTTOM
                // quadrants end at the anchor's top. For example, an anchor top of 1500 with a
                // 400-pixel menu gives top 1100. Left is the anchor's left in every case.
                if (mAnchorLocation == TOP_RIGHT) {
                    left = real.left;
                    top = real.top + anchorView.getMeasuredHeight();
                } else if (mAnchorLocation == TOP_LEFT) {
                    left = real.left;
                    top = real.top + anchorView.getMeasuredHeight();
                } else if (mAnchorLocation == BOTTOM_LEFT) {
                    left = real.left;
                    top = real.top - mRootView.getMeasuredHeight();
                } else { // BOTTOM_RIGHT
                    left = real.left;
                    top = real.top - mRootView.getMeasuredHeight();
                }

                mWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, mPxXOffset + left, mPxYOffset + top);
                // Before KitKat the removal method has a different name.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mViewTreeListener);
                } else {
                    mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(mViewTreeListener);
                }
                anchorView = null;
            }
        }
    };
    /**
     * Written by calculateRealRect and read by the layout listener.
     */
    private int mAnchorLocation = 0;

    /**
     * Both width and height default to WRAP_CONTENT.
     */
    public PopupMenu(Context context, int viewId, int listId) {
        super(context);
        mContext = context;
        setupView(viewId, listId, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public PopupMenu(Context context, int viewId, int listId, int width, int height) {
        super(context);
        mContext = context;
        setupView(viewId, listId, new ViewGroup.LayoutParams(width, height));
    }

    /**
     * Replaces the default row layout for rows drawn after this call. Rows get text only if the
     * layout's root is a TextView.
     */
    public void setCustomiszedLayout(int customiszedLayout) {
        this.mCustomizedLayout = customiszedLayout;
    }

    /**
     * setup view by view id and list view id
     *
     * @param viewId
     * @param listId
     */
    private void setupView(int viewId, int listId, ViewGroup.LayoutParams params) {
        mLayoutParam = params;
        mMenuItems = new ArrayList<>();
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so show assigns its layout params.
        mRootView = mInflater.inflate(viewId, null);
        mList = (ListView) mRootView.findViewById(listId);
        setContentView(mRootView);
    }

    public void setXOffsetDip(int xOffset) {
        // The dip value is converted to pixels once, when set.
        this.mPxXOffset = ViewUtils.convertDips(xOffset, mContext);
    }

    public void setYOffsetDip(int yOffset) {
        this.mPxYOffset = ViewUtils.convertDips(yOffset, mContext);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.mListener = listener;
    }

    public View findViewById(int viewId) {
        return mRootView.findViewById(viewId);
    }

    /**
     * Returns the boxed string resource id stored by addTextMenuItem.
     */
    public Object getMenuItem(int index) {
        return mMenuItems.get(index);
    }

    /**
     * Redraws the rows. Since getView inflates a fresh row each time, passing false re-enables the
     * row on the next draw.
     */
    public void disableItem(int pos, boolean disable) {
        mDisables.put(pos, disable);
        if (mList.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) mList.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Each call appends one row and installs a new adapter over the whole list.
     */
    public void addTextMenuItem(int strRes) {
        Map<String,Object> item = new HashMap<>();
        item.put("text", mContext.getString(strRes));
        mItems.add(item);
        mMenuItems.add(strRes);
        mList.setAdapter(new MenuAdapter());
        mList.setOnItemClickListener(this);
    }

    /**
     * show popup menu with a anchor
     *
     * @param anchor
     */
    public void show(View anchor) {
        // A null anchor does nothing.
        this.anchorView = anchor;
        if (anchorView != null) {
            preShow(mLayoutParam);
            mRootView.setLayoutParams(mLayoutParam);
            // Unspecified measure specs give the root's desired size, which the placement code
            // reads.
            mRootView.measure(0, 0);
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mViewTreeListener);
            // The first show at 0,0 attaches the view so layout can run. The layout listener then
            // moves the window to its real position.
            mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY,
                    0, 0);
        }
    }

    /**
     * calculate the real rect.
     *
     * @param anchor the anchor
     * @return real rect
     */
    private Rect calculateRealRect(View anchor) {

        // The rect starts at the anchor's screen position but takes the menu root's measured size.
        // Only left and top are read by the listener.
        final int location[] = new int[2];
        anchor.getLocationOnScreen(location);

        // mContext must be an Activity, or this cast throws ClassCastException.
        final int screenHeight =
                ((Activity) mContext).getWindowManager().getDefaultDisplay().getHeight();
        final int screenWidth =
                ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();

        final Rect anchorRect = new Rect(location[0], location[1], location[0] + mRootView.getMeasuredWidth(),
                location[1] + mRootView.getMeasuredHeight());
        // Compares against the screen's midlines. On 1080x1920, an anchor at (900, 300) is
        // TOP_RIGHT. A coordinate lying exactly on a midline fails every strict test and falls to
        // BOTTOM_RIGHT.
        if (location[1] < screenHeight / 2.0 && location[0] < screenWidth / 2f) {

            mAnchorLocation = TOP_LEFT;
            mWindow.setAnimationStyle(R.style.Animations_PopDownMenu_FromLeftTop);

        } else if (location[1] < screenHeight / 2.0 && location[0] > screenWidth / 2f) {
            mAnchorLocation = TOP_RIGHT;
            mWindow.setAnimationStyle(R.style.Animations_PopDownMenu_FromRightTop);
        } else if (location[1] > screenHeight / 2.0 && location[0] < screenWidth / 2f) {
            mAnchorLocation = BOTTOM_LEFT;
            mWindow.setAnimationStyle(R.style.Animations_PopDownMenu_FromLeftBottom);
        } else {
            mAnchorLocation = BOTTOM_RIGHT;
            mWindow.setAnimationStyle(R.style.Animations_PopDownMenu_FromRightBottom);
        }
        return anchorRect;
    }

    public boolean isShowing(){
        return mWindow.isShowing();
    }

    /**
     * Receives the position, the row view and the item's string resource id.
     */
    public interface OnMenuItemClickListener {
        void onItemClick(int pos, View view, int id);
    }

    private class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // default. support item that has just to show a text.
            View view = mInflater.inflate(mCustomizedLayout == -1 ? mDefaultLayout : mCustomizedLayout,
                    parent, false);

            String text = (String) mItems.get(position).get("text");
            // Custom layouts whose root is not a TextView show no text.
            if(view instanceof TextView){
                TextView tv = (TextView) view;
                tv.setText(text);
                if(mDisables.get(position,false)){
                    tv.setEnabled(false);
                }
            }
            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (mListener != null) {
            // Clicks on disabled positions are dropped, and nothing is called without a listener.
            if(!mDisables.get(pos,false)) {
                mListener.onItemClick(pos, view, (Integer) mMenuItems.get(pos));
            }
        }
    }
}
