/*
 * Shows one mockup image with its hotspot elements and lets the user add, move, delete, link and
 * paste them. Two cursor loaders run in a chain: the mockup row sizes the host view and hotspot
 * group and starts the image load, then the elements loader builds the hotspot views. After each
 * element load a content observer is registered on the mockup URI, and a change there reloads the
 * elements. Edits from HotspotStateObserver, the option popup and the link picker are written
 * straight to the database through DatabaseUtils, and the next reload redraws the hotspots. A
 * small focus state and the PasteOperation callback decide whether a tap on empty area adds an
 * element or offers a paste, and element coordinates pass through IosCoordinateHack on every read
 * and write.
 */
package com.obtato.pop.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.obtato.pop.Pop;
import com.obtato.pop.R;
import com.obtato.pop.event.HotspotFocusChange;
import com.obtato.pop.popapp.data.ElementData;
import com.obtato.pop.popapp.data.MockupGesture;
import com.obtato.pop.popapp.data.MockupTransition;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.ui.DialogFragment.GestureDialogFragment;
import com.obtato.pop.ui.LinkToActivity;
import com.obtato.pop.ui.widget.HotspotEditView;
import com.obtato.pop.ui.widget.HotspotViewGroup;
import com.obtato.pop.ui.widget.MockupHostView;
import com.obtato.pop.util.CheckUtils;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.IosCoordinateHack;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.StringUtils;

import de.greenrobot.event.EventBus;

import idv.jason.lib.imagemanager.ImageAttribute;

import java.util.ArrayList;

public class MockupContentDetailFragment extends FragmentBase implements  LoaderManager.LoaderCallbacks<Cursor>{
    private static final String TAG = MockupContentDetailFragment.class.getSimpleName();


    private String mProjectClientId;
    private String mMockupClientId;

    /**
     * Mockup size in mockup pixels: the project size for a "fixed" mockup, else the mockup row's
     * own size; also used as bounds when placing new elements.
     */
    private int mMockupWidth;
    private int mMockupHeight;

    private MockupHostView mMockupHostView;
    private ImageView mMockup;

    private static final String PROJECT_CLIENT_ID = "data_project_client_id";
    private static final String MOCKUP_CLIENT_ID = "data_mockup_client_id";

    private HotspotViewGroup mHotspotViewGroup;
    /**
     * Data of the focused hotspot, or null when none has focus; set and cleared only by
     * HotspotStateObserver.
     */
    private ElementData mCurrentElement;

    private static final int ACTIVITY_PICK_IMAGE = 1003;

    private PopupWindow mOptions;

    private HotspotStateObserver mStateObserver;

    private PopupWindow mPaste;
    private boolean mHasLink = false;
    /**
     * Project state read in onCreate; unless it is 1 the hotspots are made non-editable after each
     * elements load.
     */
    private int mState;

    /**
     * Three-step focus state. It is set to FOCUS_GET when a hotspot gains focus and moves to
     * FOCUS_LOSING when that hotspot loses it. The next blank tap only resets it to FOCUS_LOSE, so
     * that tap does not also add an element or show paste.
     */
    private static final int FOCUS_LOSE = 0;
    private static final int FOCUS_LOSING = 1;
    private static final int FOCUS_GET = 2;
    private int mFocusState = FOCUS_LOSE;

    private PasteOperation mPasteOperation;

    /**
     * Client ids of freshly pasted elements; their hotspots play a hint animation on the next
     * elements load, then this is cleared.
     */
    private ArrayList<String> mPasteItems = null;

    private boolean mIsPortrait = true;
    /**
     * Ratio of mockup width to project width, passed to mCoordHack.onRead; it stays 1 until a
     * non-fixed mockup is loaded.
     */
    private float mScaling = 1;
    /**
     * False until the first elements load, which decides between building the hotspot list and
     * updating it.
     */
    private boolean mInitialized = false;
    private View mCurrentFocusElement;
    private IosCoordinateHack mCoordHack;
    /**
     * Client id of an element just inserted here; it is focused once the next elements load has
     * run.
     */
    private String mPendingFocus = null;
    private Handler mHandler = new Handler();

    /**
     * Fires when data under the mockup URI changes. It unregisters itself first so one change
     * triggers one reload; onLoadFinished registers it again after that reload. FOCUS_GET is 2,
     * the same id as ElementsQuery._TOKEN, so this restarts the elements loader.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            DatabaseUtils.unregisterObserver(getActivity(), mObserver);
            getLoaderManager().restartLoader(FOCUS_GET, null, MockupContentDetailFragment.this);
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mockupClientId mockupClientId
     * @return A new instance of fragment MockupContentDetailFragment.
     */
    public static MockupContentDetailFragment newFromMockupId(String projectClientId, String mockupClientId) {
        MockupContentDetailFragment fragment = new MockupContentDetailFragment();
        Bundle data = new Bundle();
        data.putString(PROJECT_CLIENT_ID, projectClientId);
        data.putString(MOCKUP_CLIENT_ID, mockupClientId);
        fragment.setArguments(data);
        return fragment;
    }

    public MockupContentDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Must be set before the user taps blank area or presses the cancel-paste button, because both
     * call it without a null check.
     */
    public void setupPasteOperation(PasteOperation op) {
        mPasteOperation = op;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so the ids written in onSaveInstanceState are the
        // ones used after recreation.
        if (savedInstanceState != null) {
            mProjectClientId = savedInstanceState.getString(PROJECT_CLIENT_ID);
            mMockupClientId = savedInstanceState.getString(MOCKUP_CLIENT_ID);
        } else {
            mProjectClientId = getArguments().getString(PROJECT_CLIENT_ID);
            mMockupClientId = getArguments().getString(MOCKUP_CLIENT_ID);
        }

        // The coordinate converter needs the project id and its own saved state before any element
        // is read or written.
        mCoordHack = new IosCoordinateHack(getActivity());
        mCoordHack.onCreate(savedInstanceState, mProjectClientId);

        mState = CheckUtils.getState(getActivity(), mProjectClientId);
        // Both popups are built here, before onCreateView, so the touch callbacks there can use
        // mPaste without a null check.
        generateOptionMenu();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops a late change notification from restarting a loader on a
        // destroyed fragment.
        DatabaseUtils.unregisterObserver(getActivity(), mObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mockup_content_detail, container, false);
        mMockupHostView = (MockupHostView) root.findViewById(R.id.mockup_host);
        // Orientation is reset to portrait on each new view, so sizes below are set without
        // swapping.
        mIsPortrait = true;

        // add hot spot view setting
        mHotspotViewGroup = (HotspotViewGroup)root.findViewById(R.id.hotspots);
        mHotspotViewGroup.setHotspotGroupCallback(new HotspotViewGroup.HotspotGroupCallback() {

            @Override
            public void onTouch(int x, int y) {
                // When a hotspot holds focus a blank tap does nothing here and mFocusState is left
                // unchanged.
                if (mCurrentFocusElement != null) {
                } else {

                    // with a copied item, a tap on blank area offers paste instead of adding an element
                    if (mFocusState == FOCUS_LOSE && !mPaste.isShowing()
                            && mPasteOperation.isSelectedItem()) {
                        showPaste(mHotspotViewGroup, x, y);
                    } else if (mPasteOperation.isSelectedItem()) {
                        mPaste.dismiss();
                    } else if (mFocusState == FOCUS_LOSE){
                        addElement(x, y);

                    }
                    mFocusState = FOCUS_LOSE;
                }

            }

            @Override
            public void onScroll() {
                // The paste popup is placed in screen coordinates from the tap, so it is dismissed
                // when the content scrolls rather than left in the wrong place.
                mPaste.dismiss();
            }
        });
        // Any touch on the root closes both popups and moves focus to the root; returning false
        // lets the touch still reach the child views.
        root.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mOptions != null) {
                    mOptions.dismiss();
                }
                if (mPaste != null) {
                    mPaste.dismiss();
                }
                root.requestFocus();
                return false;
            }
        });
        mStateObserver = new HotspotStateObserver();
        mHotspotViewGroup.setStateChangedListener(mStateObserver);



        mMockup = (ImageView) root.findViewById(R.id.image_mockup);
        getLoaderManager().initLoader(MockupsQuery._TOKEN, null, this);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PROJECT_CLIENT_ID, mProjectClientId);
        outState.putString(MOCKUP_CLIENT_ID, mMockupClientId);
        if (mCoordHack != null) {
            mCoordHack.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // LinkToActivity returns the chosen target in "selected" and the element in "element_id".
        // The special value "link_back" is stored as an empty link with flag 1, and any other
        // value as a link to that mockup with flag 2. Restarting the mockups loader then chains
        // into a fresh elements load.
        if (requestCode == ACTIVITY_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            String to = data.getStringExtra("selected");
            String ele = data.getStringExtra("element_id");
            Toast.makeText(getActivity(), R.string.linked, Toast.LENGTH_SHORT).show();
            if ("link_back".equals(to)) {
                DatabaseUtils.updateElement(getActivity(), ele, mMockupClientId, mProjectClientId
                    ,-1, -1, 0, 0, null, "", 1, null);
            } else {
                DatabaseUtils.updateElement(getActivity(), ele, mMockupClientId, mProjectClientId
                    ,-1, -1, 0, 0, null, to, 2, null);
            }
            getLoaderManager().restartLoader(MockupsQuery._TOKEN, null, this);
        }
    }

    public void setCopyMode(int mode) {
        // May be called before the view exists; in that case the mode is simply not applied.
        if (mHotspotViewGroup != null) {
            mHotspotViewGroup.setCopyMode(mode);
        }

    }


    /**
     * Builds the element option popup (delete, link, gesture) and the paste popup (paste, cancel).
     * Both are kept for the fragment's life and shown again at new positions with
     * showElementOptions and showPaste.
     */
    private void generateOptionMenu() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService("layout_inflater");
        View view;
        view = inflater.inflate(R.layout.fragment_mockup_content_detail_popup, null);
        view.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteElement();
            }
        });
        view.findViewById(R.id.button_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkElement();
                mOptions.dismiss();
                mHotspotViewGroup.requestFocus();
            }
        });
        view.findViewById(R.id.button_gesture).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The gesture dialog gets the element's current link-back flag, transition and
                // gesture as strings to start from.
                if (mCurrentElement != null) {
                    GestureDialogFragment f = GestureDialogFragment.getInstance(mProjectClientId,
                        mMockupClientId, mCurrentElement.clientId,
                        mCurrentElement.auto_link_back, mCurrentElement.transition.toString(),
                        mCurrentElement.gesture.toString());
                    f.show(getChildFragmentManager(), GestureDialogFragment.class.getSimpleName());
                }

            }
        });

        mOptions = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT
                , (int) (getResources().getDimension(R.dimen.mockup_content_popup_height)));
        mOptions.setAnimationStyle(R.style.PopupMenu_Center);
        // Both popups get a transparent background drawable.
        mOptions.setBackgroundDrawable(getResources().getDrawable(
                android.R.color.transparent));


        view = inflater.inflate(R.layout.fragment_mockup_content_detail_popup_paste, null);
        view.findViewById(R.id.button_paste).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pasting is done by the PasteOperation owner into this mockup; the popup stays
                // open if nothing is selected.
                if (mPasteOperation != null && mPasteOperation.isSelectedItem()) {
                    mPasteOperation.pasteItem(mMockupClientId);
                    mPaste.dismiss();
                }
            }
        });
        view.findViewById(R.id.button_cancel_paste).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mPasteOperation.leavePaste();
                mPaste.dismiss();
            }
        });
        mPaste = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT
            , (int) (getResources().getDimension(R.dimen.mockup_content_popup_height)));
        mPaste.setAnimationStyle(R.style.PopupMenu_Center);
        mPaste.setBackgroundDrawable(getResources().getDrawable(
            android.R.color.transparent));
    }

    /**
     * Places the option popup centred horizontally over the anchor hotspot and above it, adjusted
     * by the dimension offsets. For example, with the anchor at screen x 100 and 200 wide and a
     * popup 120 wide, finalX is 100 + 40 minus the x offset. It returns early when the fragment is
     * not attached, because getResources would fail then.
     */
    public void showElementOptions(View anchor) {
        if (!isAdded()) {
            Log.e(TAG, "fragment been detach");
            return;
        }
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        // location[0] is the anchor's horizontal screen position.
        int top = location[0];
        int parentWidth = anchor.getWidth();
        View content = mOptions.getContentView();
        // The content is measured first, so the popup's own width and height are known before it
        // is placed.
        content.measure(WindowManager.LayoutParams.WRAP_CONTENT
                ,WindowManager.LayoutParams.WRAP_CONTENT);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();

        int finalX = (int) ((top + ((parentWidth - width) / 2))
                - getResources().getDimension(R.dimen.mockup_content_popup_option_offset_x));
        int finalY = (int) ((location[1] - height)
                + getResources().getDimension(R.dimen.mockup_content_popup_option_offset_y));

        mOptions.showAtLocation(anchor
                , Gravity.NO_GRAVITY
                , finalX
                , finalY);
    }

    /**
     * Centres the paste popup on the tap point, which is given relative to the anchor. For
     * example, with the anchor at screen (0, 200), a tap at (150, 300) and a popup 100 wide,
     * finalX is 100 plus the x offset and finalY is 500 minus the y offset.
     */
    public void showPaste(View anchor, int x, int y) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        View content = mPaste.getContentView();
        content.measure(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        int finalX = (int) ((location[0] + x - content.getMeasuredWidth() / 2)
                + getResources().getDimension(R.dimen.mockup_content_popup_paste_offset_x));
        int finalY = (int) ((location[1] + y)
                - getResources().getDimension(R.dimen.mockup_content_popup_paste_offset_y));
        mPaste.showAtLocation(anchor, Gravity.NO_GRAVITY
                , finalX
                , finalY);
    }

    /**
     * Deletes the focused element and reloads. Focus state goes straight to FOCUS_LOSE, so the
     * next blank tap can add or paste without first spending a tap to reset the state.
     */
    private void deleteElement() {
        // delete element from database
        if (mCurrentElement != null) {
            DatabaseUtils.deleteElement(getActivity(), mCurrentElement.clientId
                    ,mMockupClientId, mProjectClientId);
            getLoaderManager().restartLoader(MockupsQuery._TOKEN, null, this);
            mFocusState = FOCUS_LOSE;
        }
    }

    /**
     * Precondition: a hotspot is focused; this is reached only from the option popup, which is
     * shown on focus. The picker is preselected with "link_back" or with the element's current
     * target.
     */
    private void linkElement() {
        // pick screen from tree view
        Intent i = new Intent(getActivity(), LinkToActivity.class);
        i.putExtra("project_id", mProjectClientId);
        if (mCurrentElement.auto_link_back) {
            i.putExtra("selected_id", "link_back");
        } else {
            i.putExtra("selected_id", mCurrentElement.link_mockup_id);
        }
        i.putExtra("current_mockup", mMockupClientId);
        i.putExtra("element_id", mCurrentElement.clientId);
        startActivityForResult(i, ACTIVITY_PICK_IMAGE);
    }

    public ElementData getFocusElement() {
        return mCurrentElement != null ? mCurrentElement : null;
    }

    public String getMockupClientId() {
        return mMockupClientId;
    }

    /**
     * Takes a box in mockup pixels, converts it through mCoordHack and inserts a new element with
     * a fresh UUID. The link-back flag is written as 1 for true and 2 for false. The new id is
     * kept in mPendingFocus, so the hotspot gets focus after the reload that the content observer
     * triggers.
     */
    public void addElement(int hx, int hy, int hw, int hh) {
        final ElementData data = new ElementData(hx, hy, hw, hh);
        Point p = mCoordHack.getConvertedXY(data);
        Point pp = mCoordHack.getConvertedWH(data);
        data.clientId = StringUtils.genUUID();
        DatabaseUtils.addElement(getActivity(), data.clientId
                ,
                p.x, p.y,
                pp.x, pp.y,
                data.transition.toString(),
                data.link_mockup_id,
                data.auto_link_back ? 1 : 2,
                null,
                mMockupClientId,
                mProjectClientId);
        if (mHotspotViewGroup != null) {
            mPendingFocus = data.clientId;
        }
    }

    /**
     * Adds a centred element whose width is the mockup width divided by 1.618 and whose height is
     * that width divided by 1.618 again. For example, a 320 by 568 mockup gives width 197, height
     * 121, x 61 and y 223.
     */
    public void addElement() {
        int hx, hy, hw, hh;
        if (mIsPortrait) {
            hw = (int) (mMockupWidth / 1.618f);
            hh = (int) (hw / 1.618f);
            hx = (mMockupWidth - hw) / 2;
            hy = (mMockupHeight - hh) / 2;
        } else {
            hw = (int) (mMockupHeight / 1.618f);
            hh = (int) (hw / 1.618f);
            hx = (mMockupHeight - hw) / 2;
            hy = (mMockupWidth - hh) / 2;
        }
        addElement(hx, hy, hw, hh);
    }

    /**
     * Adds a square element a quarter of the mockup width wide, centred on the tap after dividing
     * by the view group's element scale. For example, with scale 0.5, width 320 and a tap at (100,
     * 60), the element is 80 wide at x 160 and y 80.
     */
    public void addElement(int tapX, int tapY) {
        int hx, hy, hw, hh;
        float scale = mHotspotViewGroup.getElementScale();
        if (mIsPortrait) {
            hw = (int) (mMockupWidth / 4.0f);
            hh = hw;
            hx = (int)((int)(tapX / scale) - hw / 2);
            hy = (int)((int)(tapY / scale) - hh / 2);
        } else {
            hw = (int) (mMockupHeight / 4.0f);
            hh = hw;
            hx = (int)((int)(tapX / scale) - hh / 2);
            hy = (int)((int)(tapY / scale) - hw / 2);
        }
        // Clamping keeps the box inside the mockup by moving it to the edge or shrinking one side.
        // With mockup width 320, an x of 270 gives 270 + 80 = 350, so the width shrinks to 50
        // while the height stays 80.
        if (hx < 0) hx = 0;
        if ((hx + hw) > mMockupWidth) {
            hw = mMockupWidth - hx;
        }

        if (hy < 0) hy = 0;
        if ((hy + hh) > mMockupHeight) {
            hh = mMockupHeight - hy;
        }
        addElement(hx, hy, hw, hh);
    }

    /**
     * Changes only the in-memory element; it is written to the database on the next hotspot
     * update.
     */
    public void updateElementTransition(MockupTransition trans) {
        if (mCurrentElement != null) {
            mCurrentElement.transition = trans;
        }
    }
    /**
     * The focused hotspot is refreshed so it shows the new gesture.
     */
    public void updateElementGesture(MockupGesture gesture) {
        if (mCurrentElement != null) {
            mCurrentElement.gesture = gesture;
            mHotspotViewGroup.refreshFocused();
        }
    }

    /**
     * True whenever the last elements load returned at least one row, because every row sets it.
     */
    public boolean hasLink() {
        return mHasLink;
    }

    /**
     * Receives hotspot focus, move and resize callbacks. It keeps the focus fields and popups in
     * step and posts HotspotFocusChange events: 1 when focused or updated, 2 when focus is lost
     * and 3 while updating.
     */
    private class HotspotStateObserver implements HotspotEditView.StateChangedCallback {

        /**
         * Link-back flag of the element when it gained focus, compared on update to tell whether
         * the flag changed.
         */
        boolean originIsAutoLinkBack;

        @Override
        public void onHotspotFocused(View hotspot, final ElementData current) {
            Log.d(TAG, "onElementFocused element:" + current);
            mCurrentElement = current;
            mCurrentFocusElement = hotspot;
            originIsAutoLinkBack = current.auto_link_back;
            EventBus.getDefault().post(new HotspotFocusChange(1));

            if (mOptions != null) {
                mOptions.dismiss();
            }
            if (mPaste != null) {
                mPaste.dismiss();
            }
            showElementOptions(hotspot);
            // FOCUS_GET is set last, after the popup is shown, so the next focus loss moves the
            // state to FOCUS_LOSING.
            mFocusState = FOCUS_GET;
        }

        @Override
        public void onHotspotLostFocus(View hotspot, final ElementData current) {
            Log.d(TAG, "onElementFocusRemoved element:" + current);
            mCurrentElement = null;
            mCurrentFocusElement = null;
            EventBus.getDefault().post(new HotspotFocusChange(2));

            // Only a loss that follows a real focus enters FOCUS_LOSING; that makes the next blank
            // tap a reset instead of an add.
            if (mFocusState == FOCUS_GET) {
                mFocusState = FOCUS_LOSING;
            }
            if (mOptions != null) {
                mOptions.dismiss();
            }
            if (mPaste != null) {
                mPaste.dismiss();
            }
        }

        @Override
        public void onHotspotUpdating() {
            EventBus.getDefault().post(new HotspotFocusChange(3));

            if (mOptions != null) {
                mOptions.dismiss();
            }
            if (mPaste != null) {
                mPaste.dismiss();
            }
        }


        @Override
        public void onHotspotUpdated(View hotspot, final ElementData current) {
            Log.d(TAG, "onElementUpdated element:" + current);
            // The link-back flag is sent as -1 when unchanged since focus, otherwise as 1 for true
            // and 2 for false, the same coding addElement uses.
            int is_auto_link_back = -1;
            if (originIsAutoLinkBack != current.auto_link_back) {
                is_auto_link_back = current.auto_link_back ? 1 : 2;
            }
            Point p = mCoordHack.getConvertedXY(current);
            Point pp = mCoordHack.getConvertedWH(current);
            DatabaseUtils.updateElement(getActivity()
                , current.clientId, mMockupClientId, mProjectClientId, p.x, p.y, pp.x, pp.y
                , current.transition.toString(), current.link_mockup_id
                , is_auto_link_back, null);

            // Options are shown again at the hotspot's new position, and focus is reported once
            // more.
            showElementOptions(hotspot);
            EventBus.getDefault().post(new HotspotFocusChange(1));
        }
    }


    /**
     * Back first releases hotspot focus, then closes the paste popup, and closes the fragment only
     * when neither is active.
     */
    @Override
    public void onBackPressed() {
        if (mCurrentFocusElement != null) {
            mHotspotViewGroup.requestFocus();
        } else if (mPaste.isShowing()) {
            mPaste.dismiss();;
        } else {
            onCloseFragment(TAG);
        }
    }

    /**
     * Ids set here are consumed by the next elements load to play the hint animation on those
     * hotspots.
     */
    public void setupPasteItem(ArrayList<String> items) {
        mPasteItems = items;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        Log.d(TAG, "onCreateLoader mMockupId:" + mMockupClientId);
        CursorLoader cursorLoader = null;
        // Loader ids are MockupsQuery._TOKEN (1) and ElementsQuery._TOKEN (2); any other id
        // returns null.
        switch (loaderId) {
            case MockupsQuery._TOKEN:
                cursorLoader = new CursorLoader(getActivity(),
                        PopContract.buildMockupBasicUri(mProjectClientId, mMockupClientId),
                        MockupsQuery.PROJECTION, null, null,
                        "mockups.sort_order ASC");
                break;
            case ElementsQuery._TOKEN:
                // The selection leaves out elements whose elements_need_destroy is not "0".
                cursorLoader = new CursorLoader(getActivity(),
                        PopContract.buildElementsUri(mProjectClientId, mMockupClientId),
                        ElementsQuery.PROJECTION,
                        "elements_need_destroy =?",
                        new String[] {"0"}, null);
                break;
        }

        return cursorLoader;
    }



    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        int token = cursorLoader.getId();
        Log.d(TAG, "onLoadFinished " + token);
        switch (token) {
            case MockupsQuery._TOKEN:
                // An empty mockup cursor skips sizing and image loading, but the elements loader
                // below still starts.
                if (cursor.moveToFirst()) {
                    // Column 4 is "scrolling". The value "fixed" sizes the mockup to the project.
                    // Any other value uses the mockup's own w and h and sets mScaling, so a mockup
                    // 640 wide in a project 320 wide gives a scaling of 2.0.
                    final boolean fixed = "fixed".equals(cursor.getString(4));
                    Pair<Integer, Integer> pair = DatabaseUtils.loadProjectDimension(getActivity()
                            , mProjectClientId);
                    int pw = pair.first;
                    int ph = pair.second;
                    Log.d(TAG, "project w,h:" + pw + ", " + ph);
                    if (fixed) {
                        mMockupWidth = pw;
                        mMockupHeight = ph;
                    } else {
                        mMockupWidth = cursor.getInt(2);
                        mMockupHeight = cursor.getInt(3);
                        mScaling = (float)mMockupWidth / pw;
                    }
                    Log.d(TAG, "mockup w,h:" + mMockupWidth + ", " + mMockupHeight);
                    // In landscape the width and height are swapped for both the host view and the
                    // hotspot group.
                    if (mIsPortrait) {
                        mMockupHostView.setMockupSize(mMockupWidth
                                , mMockupHeight);
                        mHotspotViewGroup.setReferenceSize(mMockupWidth
                            , mMockupHeight);
                    } else {
                        mMockupHostView.setMockupSize(mMockupHeight
                                , mMockupWidth);
                        mHotspotViewGroup.setReferenceSize(mMockupHeight
                            , mMockupWidth);
                    }
                    Log.d(TAG, mMockupClientId + " fixed = " + fixed + " set mockup host:"
                            + mMockupWidth + "," + mMockupHeight);
                    mMockupHostView.invalidate();

                    // The image view's tag holds the last URL requested, so reloads with the same
                    // URL do not fetch it again; an empty URL keeps the current image.
                    String url = cursor.getString(MockupsQuery.IMAGE_URL);
                    String tag = (String) mMockup.getTag();
                    if ((TextUtils.isEmpty(tag)
                            || !tag.equals(url))
                            && !TextUtils.isEmpty(url)) {
                        Log.d(TAG, "Load image:" + url);
                        ImageAttribute attr = new ImageAttribute(mMockup);
                        attr.setDoneScaleType(ImageView.ScaleType.FIT_START);
                        attr.setLoadFromThread(true);
                        attr.setApplyWithAnimation(true);
                        if (mIsPortrait) {
                            attr.setMaxSize(mMockupWidth, mMockupHeight);
                        } else {
                            // In landscape the maximum size is swapped and the image is rotated 90
                            // degrees.
                            attr.setMaxSize(mMockupHeight, mMockupWidth);
                            attr.setRotation(90);
                        }
                        attr.setDefaultResId(R.drawable.image_empty);
                        attr.setDefaultScaleType(ImageView.ScaleType.CENTER);
                        attr.setFailResId(R.drawable.image_empty);
                        ((Pop)getActivity().getApplication()).getImageManager().getImage(url, attr);
                        mMockup.setTag(url);
                    }

                }
                // The elements loader is started only after the mockup has been sized, so hotspots
                // are laid out against the right reference size.
                getLoaderManager().initLoader(ElementsQuery._TOKEN, null, this);
                break;
            case ElementsQuery._TOKEN:
                if (mState != 1) {
                    mHotspotViewGroup.setEditable(false);
                }
                ArrayList<ElementData> hotspots = new ArrayList<>();
                mHasLink = false;
                // Each row is converted by mCoordHack using the current mScaling, so the mockup
                // load must come first.
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    final ElementData data = mCoordHack.onRead(cursor, mScaling);
                    hotspots.add(data);
                    mHasLink = true;
                }
                if (mHotspotViewGroup != null) {
                    // fake landscape system
                    if (!mIsPortrait) {
                        mHotspotViewGroup.setupFakeLandscape(true);
                    }
                    // The first load builds the hotspot list; later loads update it in place.
                    if (!mInitialized) {
                        mHotspotViewGroup.setHotposts(hotspots);
                    } else {
                        mHotspotViewGroup.updateHotspots(hotspots);
                    }
                    if (mPasteItems != null) {
                        for (int i = 0; i < mHotspotViewGroup.getChildCount(); i++) {
                            View hotspot = mHotspotViewGroup.getChildAt(i);
                            if (hotspot instanceof HotspotEditView) {
                                HotspotEditView hsv = (HotspotEditView)hotspot;
                                ElementData data = hsv.model;
                                if (mPasteItems.contains(data.clientId)) {
                                    hsv.playHintAnimation();
                                }
                            }
                        }
                        // Cleared after one pass, so the hint animation plays only once per paste.
                        mPasteItems = null;
                    }
                }
                if (mPendingFocus != null) {
                    // Focus on the new element is posted with a 100 ms delay rather than run at
                    // once; the id is cleared so later reloads do not refocus it.
                    mHandler.postDelayed(new RequestFocus(mPendingFocus), 100);
                    mPendingFocus = null;
                }
                mInitialized = true;
                // The observer is registered only after a completed load, and the loader is
                // destroyed so the observer's restart builds a fresh query each time.
                DatabaseUtils.registerObserver(getActivity()
                        , PopContract.buildMockupUri(mProjectClientId, mMockupClientId),
                        mObserver);
                getLoaderManager().destroyLoader(token);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Unregistering keeps a change from restarting a loader that has been reset.
        Log.d(TAG, "loader reset");
        DatabaseUtils.unregisterObserver(getActivity(), mObserver);
    }

    /**
     * Requests focus on the hotspot item after loading.
     */
    private class RequestFocus implements Runnable {

        /**
         * Client id of the hotspot to focus when the posted task runs.
         */
        String mElementClientId;
        public RequestFocus(String clientId) {
            mElementClientId = clientId;
        }
        @Override
        public void run() {
            mHotspotViewGroup.focusHotspot(mElementClientId);
        }
    }
    /**
     * Implemented by the host, which owns the copied items and the paste mode; this fragment only
     * asks, pastes and cancels.
     */
    public static interface PasteOperation {
        //check is click copy item,or is clicking paste item
        public boolean isSelectedItem();

        // paste copied items into the given mockup
        public void pasteItem(String localMockupClientId);

        // leave paste mode
        public void leavePaste();
    }

    /**
     * Query parameters for the mockup loader.
     */
    private interface MockupsQuery {
        /**
         * Also the loader id; the column indices below must match the PROJECTION order.
         */
        int _TOKEN = 0x1;
        String[] PROJECTION = {
                "title",
                "url",
                "w",
                "h",
                "scrolling",
        };

        int TITLE = 0;
        int IMAGE_URL = 1;
        int IMAGE_WIDTH = 2;
        int IMAGE_HEIGHT = 3;
        int IMAGE_SCROLLING = 4;
    }

    /**
     * Query parameters for the elements loader.
     */
    private interface ElementsQuery {
        /**
         * Also the loader id; the rows are read by mCoordHack.onRead rather than through named
         * indices.
         */
        int _TOKEN = 0x2;
        String[] PROJECTION = {
                "_id",
                "client_id",
                "x",
                "y",
                "w",
                "h",
                "link_to",
                "is_auto_link_back",
                "transition",
                "gesture",
        };
    }
}
