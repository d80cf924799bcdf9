/*
 * Plays back a project's mockups full screen, one mockup image at a time, with tappable or
 * gesture-driven elements that jump to linked mockups. Each mockup id is loaded through two cursor
 * loaders: loader 1 reads the mockup row, which sizes the panel, sets zoomScale and loads the
 * image, and loader 2 reads its element rows. Elements are built only once both the element cursor
 * and zoomScale are ready. Navigation flips between the two children of a ViewSwitcher with a
 * per-element transition animation. The history and transitionHistory stacks record the path so
 * back can replay it in reverse, and the activity finishes with the last mockup id as its result
 * when history runs out.
 */
package com.obtato.pop.ui;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import com.obtato.pop.Pop;
import com.obtato.pop.popapp.data.ElementData;
import com.obtato.pop.popapp.data.MockupGesture;
import com.obtato.pop.popapp.data.MockupTransition;
import com.obtato.pop.provider.PopContract;
import com.obtato.pop.ui.DialogFragment.MockupInfoDialogFragment;
import com.obtato.pop.util.DatabaseUtils;
import com.obtato.pop.util.IosCoordinateHack;
import com.obtato.pop.util.Log;
import com.obtato.pop.util.PreferenceUtils;
import com.obtato.pop.util.ViewUtils;
import com.obtato.pop.ui.widget.ElementGestureListener;
import com.obtato.pop.ui.widget.ElementView;
import com.obtato.pop.ui.widget.PlayMockupView;
import com.obtato.pop.ui.widget.PlaybackScrollView;
import com.obtato.pop.ui.widget.TwoFingerTapListener;

import in.obtato.pop.R;

import java.util.Stack;

public class PlaybackActivity extends PopActivityBase implements LoaderManager.LoaderCallbacks, ViewSwitcher.ViewFactory {
    /**
     * Also returned by getActivityName, so logging and the activity name share one value.
     */
    static final String logTag = PlaybackActivity.class.getSimpleName();
    /**
     * Part of every content URI built here for mockups and elements.
     */
    String projectClientId;
    /**
     * Mockup ids visited, with the current mockup on top; it holds one more entry than
     * transitionHistory because the start mockup is pushed without a transition.
     */
    Stack<String> history;
    /**
     * Only set in onCreate and saved in onSaveInstanceState; navigation does not change it, so a
     * recreated activity starts again from this mockup.
     */
    private String mockupClientId;
    private idv.jason.lib.imagemanager.ImageManager imageLoader;
    private IosCoordinateHack dataHelper;
    /**
     * Last cursor from loader 1; closed in onLoaderReset.
     */
    Cursor mockupCursor;
    /**
     * Cursor from loader 2; cleared in loadData so elements of the previous mockup are never
     * applied to the next one.
     */
    private Cursor elementCursor;
    private Point screenSize;
    /**
     * -1 means not yet computed for the current mockup; applyPendingElements waits until
     * handleLoadFinished sets it, then dataHelper.onRead scales element coordinates by it.
     */
    private float zoomScale;
    /**
     * Project dimension; first is width, second is height.
     */
    private Pair<Integer, Integer> mockupSize;
    // UI elements
    ViewSwitcher viewSwitcher;
    /**
     * Decides the orientation requested in onCreate.
     */
    private boolean portrait;
    private Stack<MockupTransition> transitionHistory;
    /**
     * Non-null once a ThumbnailTask was started for a mockup row with zero width or height; it
     * blocks a second task and is reset to null when a row with both dimensions arrives.
     */
    private ThumbnailTask thumbnailTask;
    /**
     * Caps how many linked mockup images one showElements call prefetches.
     */
    private final int maxPreloads = 3;

    /**
     * Columns are read by position 0 to 4 in handleLoadFinished, so their order must not change.
     */
    private interface MockupProjection {
        // Read by position: mockup id, image URL, image width and height, image id.
        String[] PROJECTION = {"client_id", "url", "w", "h", "local_image"};
        /**
         * Binds the single "?" in mockups_need_destroy=?, so only rows flagged 0 are loaded.
         */
        String[] SELECTION_ARGS = {"0"};
    }

    private interface ElementProjection {
        /**
         * Rows with these columns are turned into ElementData by dataHelper.onRead.
         */
        String[] PROJECTION = {"client_id", "x", "y", "w", "h", "link_to", "is_auto_link_back",
                "transition", "gesture"};
        /**
         * Binds elements_need_destroy=?, so only elements flagged 0 are loaded.
         */
        String[] SELECTION_ARGS = {"0"};
    }

    // listener for element gestures
    private ElementGestureListener elementListener = new ElementGestureListener() {

        // Accepts a gesture when it equals the element's own gesture, or when it is a tap on an
        // auto-link-back element; views without an ElementData tag are refused.
        @Override
        public boolean canHandle(ElementView view, MockupGesture type) {
            Object tag = view.getTag();
            if (tag instanceof ElementData) {
                ElementData data = (ElementData) tag;
                if (data.auto_link_back && type == MockupGesture.TAP) {
                    return true;
                }

                if (data.gesture == type) {
                    return true;
                }
            }

            return false;
        }


        // A matching gesture navigates; any other gesture shows a toast naming the gesture the
        // element expects.
        @Override
        public void onGesture(ElementView view, MockupGesture type) {
            Object tag = view.getTag();
            if (tag instanceof ElementData) {
                ElementData data = (ElementData) tag;
                // The back check comes first, so a tap on a back element goes back even if its
                // configured gesture differs.
                if (data.auto_link_back && type == MockupGesture.TAP) {
                    // a back element returns to the previous mockup
                    goBack();
                    return;
                }

                if (data.gesture == type) {
                    // follow the gestures of element
                    String nextMockupId = data.link_mockup_id;
                    // A matching gesture on an element without a link does nothing.
                    if (!TextUtils.isEmpty(nextMockupId)) {
                        // Passes forward as false, which selects the second animation branch in
                        // applyTransition and arrangeChildren; goBack later passes true with the
                        // same transition to mirror it.
                        navigateTo(nextMockupId, data.transition, false);
                    }
                } else {
                    // hints for the correct tap or gesture
                    switch (data.gesture) {
                        case TAP:
                            Toast.makeText(PlaybackActivity.this,
                                    R.string.PLEASE_TAP, Toast.LENGTH_SHORT).show();
                            break;
                        case DOUBLE_TAP:
                            Toast.makeText(PlaybackActivity.this,
                                    R.string.PLEASE_DOUBLE_TAP, Toast.LENGTH_SHORT).show();
                            break;
                        case SWIPE_DOWN:
                            Toast.makeText(PlaybackActivity.this,
                                    R.string.PLEASE_SWIPE_DOWN, Toast.LENGTH_SHORT).show();
                            break;
                        case SWIPE_UP:
                            Toast.makeText(PlaybackActivity.this,
                                    R.string.PLEASE_SWIPE_UP, Toast.LENGTH_SHORT).show();
                            break;
                        case SWIPE_LEFT:
                            Toast.makeText(PlaybackActivity.this,
                                    R.string.PLEASE_SWIPE_LEFT, Toast.LENGTH_SHORT).show();
                            break;
                        case SWIPE_RIGHT:
                            Toast.makeText(PlaybackActivity.this,
                                    R.string.PLEASE_SWIPE_RIGHT, Toast.LENGTH_SHORT).show();
                            break;
                        case ZOOM_OUT:
                            Toast.makeText(PlaybackActivity.this,
                                    R.string.PLEASE_ZOOM_OUT, Toast.LENGTH_SHORT).show();
                            break;
                        case ZOOM_IN:
                            Toast.makeText(PlaybackActivity.this,
                                    R.string.PLEASE_ZOOM_IN, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        }
    };
    private TwoFingerTapListener twoFingerListener = new TwoFingerTapListener() {
        // Opens the info dialog for the mockup whose id handleLoadFinished stored as the tag of
        // the current panel; a panel without the mockup view does nothing.
        @Override
        public void onTwoFingerTap() {
            View mockupPanel = viewSwitcher.getCurrentView();
            PlayMockupView view = (PlayMockupView) mockupPanel.findViewById(R.id.mockup_view);
            if (view != null) {
                String clientId = (String) view.getTag();
                MockupInfoDialogFragment dialog =
                        MockupInfoDialogFragment.getInstance(clientId);
                dialog.show(getSupportFragmentManager(), MockupInfoDialogFragment.class.getSimpleName());
            }
        }
    };
    /**
     * when a none element in a screen is pressed, play the elements if any has an action,
     * otherwise finish with the current mockup as result
     */
    private View.OnClickListener noneClickListener = new View.OnClickListener() {
        // The view passed in must contain the mockup view, otherwise the click is ignored.
        @Override
        public void onClick(View view) {
            PlayMockupView mockupView = (PlayMockupView) view.findViewById(R.id.mockup_view);
            if (mockupView != null) {
                ElementData[] elements = mockupView.getElementData();
                boolean hasActionElement = false;
                if (elements != null) {
                    // Stops at the first linked element, since one is enough.
                    for (int i = 0; i < elements.length && !hasActionElement; ++i) {
                        hasActionElement = elements[i].linked();
                    }
                }

                // An empty or null element array counts as no action, so the activity finishes.
                boolean playback = (elements != null && elements.length > 0) && (hasActionElement);
                if (playback) {
                    mockupView.playElements();
                } else {
                    Intent result = new Intent();
                    // The top of history is the mockup now shown.
                    result.putExtra("com.obtato.pop.data.MOCKUP_CLIENT_ID", history.peek());
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        }
    };

    /**
     * Starts zoomScale at the -1 "not computed" marker and creates both history stacks empty.
     */
    public PlaybackActivity() {
        this.zoomScale = -1f;
        this.portrait = true;
        this.history = new Stack<>();
        this.transitionHistory = new Stack<>();
        this.thumbnailTask = null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object o1) {
        this.handleLoadFinished(loader, (Cursor) o1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);

        this.screenSize = ViewUtils.obtainDisplaySize(this);
        this.viewSwitcher = (ViewSwitcher) this.findViewById(R.id.switcher);
        // The ViewSwitcher builds its two children through makeView, so both panels get the
        // listeners.
        this.viewSwitcher.setFactory(this);
        this.imageLoader = ((Pop) getApplication()).getImageLoader();
        if (savedInstanceState == null) {
            this.projectClientId = this.getIntent().getExtras().getString("com.obtato.pop.data.PROJECT_CLIENT_ID");
            this.mockupClientId = this.getIntent().getExtras().getString("com.obtato.pop.data.MOCKUP_CLIENT_ID");
        } else {
            this.projectClientId = savedInstanceState.getString("com.obtato.pop.data.PROJECT_CLIENT_ID");
            this.mockupClientId = savedInstanceState.getString("com.obtato.pop.data.MOCKUP_CLIENT_ID");
        }

        this.portrait = DatabaseUtils.isPortrait(this, this.projectClientId);
        if (portrait) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        this.mockupSize = DatabaseUtils.loadProjectDimension(this, this.projectClientId);
        this.dataHelper = new IosCoordinateHack(this);
        this.dataHelper.onCreate(savedInstanceState, this.projectClientId);
        // Uses initLoader, so loaders kept across recreation are reused rather than queried again.
        this.loadData(this.mockupClientId, false);
        // The start mockup has no transition entry, so the first goBack that empties history
        // finishes instead of animating.
        this.history.push(this.mockupClientId);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setBackgroundDrawable(null);

        // display help
        boolean firstTime = PreferenceUtils.getBooleanSharePreference(this, "com.obtato.pop.pref.FIRST_TIME_PREVIEW");
        // Shows the help screen when the flag reads false, then stores true so later launches skip
        // it.
        if (!firstTime) {
            Intent intent = HelpActivity.newIntent(this, PlaybackActivity.class);
            startActivity(intent);
            // only show the help once
            PreferenceUtils.setBooleanSharePreference(this, "com.obtato.pop.pref.FIRST_TIME_PREVIEW", true);

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.dataHelper != null) {
            this.dataHelper.onSaveInstanceState(outState);
        }

        outState.putString("com.obtato.pop.data.PROJECT_CLIENT_ID", this.projectClientId);
        outState.putString("com.obtato.pop.data.MOCKUP_CLIENT_ID", this.mockupClientId);
    }

    /**
     * Both loaders share one args bundle holding the mockup id. Resetting elementCursor and
     * zoomScale makes applyPendingElements wait for both new results. restartLoader discards the
     * old loader and queries with the new id; initLoader keeps an existing loader with its
     * original args.
     */
    private void loadData(String mockupClientId, boolean restart) {
        Log.d(logTag, "loadData project id=" + mockupClientId);
        Bundle args = new Bundle();
        args.putString("com.obtato.pop.data.MOCKUP_CLIENT_ID", mockupClientId);
        this.elementCursor = null;
        this.zoomScale = -1f;
        if (restart) {
            this.getLoaderManager().restartLoader(1, args, this);
        } else {
            this.getLoaderManager().initLoader(1, args, this);
        }

        if (restart) {
            this.getLoaderManager().restartLoader(2, args, this);
        } else {
            this.getLoaderManager().initLoader(2, args, this);
        }
    }

    @Override
    public void onBackPressed() {
        if (this.history.isEmpty()) {
            super.onBackPressed();
        } else {
            this.goBack();
        }
    }

    /**
     * Pops the current mockup and the transition that led to it. When nothing is left, it finishes
     * with the popped id; otherwise it replays that transition with forward true. Example: a link
     * with NEXT and forward false animated slide_in_right/slide_out_left, so going back uses
     * slide_in_left/slide_out_right.
     */
    final void goBack() {
        MockupTransition transition = null;
        // The stack can be empty here; a null transition then leaves both animations null in
        // applyTransition, and arrangeChildren puts the incoming panel on top.
        if (!this.transitionHistory.isEmpty()) {
            transition = this.transitionHistory.pop();
        }

        String mockupClientId = this.history.pop();
        if (this.history.isEmpty()) {
            Intent result = new Intent();
            result.putExtra("com.obtato.pop.data.MOCKUP_CLIENT_ID", mockupClientId);
            this.setResult(RESULT_OK, result);
            this.finish();
        } else {
            String prevMockupClientId = this.history.peek();

            this.applyTransition(this.viewSwitcher, transition, true);
            this.arrangeChildren(transition, true);
            View current = this.viewSwitcher.getCurrentView();
            View next = this.viewSwitcher.getNextView();
            PlayMockupView mockupPanel = (PlayMockupView) current.findViewById(R.id.mockup_view);
            // The outgoing panel stops taking touches and the incoming one is cleared of old
            // element views before it is shown.
            mockupPanel.setTouchable(false);
            mockupPanel = (PlayMockupView) next.findViewById(R.id.mockup_view);
            mockupPanel.removeElementViews();
            mockupPanel.setTouchable(true);
            this.viewSwitcher.showNext();
            // Restarts the loaders with the new id, because the loaders already hold results for
            // the mockup just left.
            this.loadData(prevMockupClientId, true);
        }
    }

    /**
     * Converts every element row with dataHelper.onRead at the current zoomScale. While doing so
     * it prefetches the images of up to maxPreloads linked, non-back mockups with a synchronous
     * query per link. A missing column throws IllegalArgumentException, which is logged, and then
     * no elements are set on the view.
     */
    private void showElements(Cursor cursor, PlayMockupView view) {
        int count = cursor.getCount();
        ElementData[] elements = new ElementData[count];
        try {
            int preloads = 0;
            for (int i = 0; i < count; ++i) {
                cursor.moveToPosition(i);
                elements[i] = this.dataHelper.onRead(cursor, this.zoomScale);
                if (!elements[i].auto_link_back && (preloads < this.maxPreloads)
                        && !TextUtils.isEmpty(elements[i].link_mockup_id)) {
                    Cursor c = getContentResolver().query(
                            PopContract.buildMockupBasicUri(this.projectClientId, elements[i].link_mockup_id),
                            new String[]{"url"}, null, null, null);
                    // A link to a mockup with no row is skipped and does not count toward
                    // maxPreloads.
                    if (c.moveToFirst()) {
                        // Passes no target view and preload as true.
                        loadImage(null, c.getString(0), true);
                        ++preloads;
                    }

                    c.close();
                }
            }

            view.setElements(elements);
        } catch (IllegalArgumentException e) {
            Log.e(logTag, "get column index exception:" + e);
        }
    }

    @Override
    public View makeView() {
        PlaybackScrollView scroll = (PlaybackScrollView) this.getLayoutInflater().inflate(R.layout.item_playback, viewSwitcher, false);
        PlayMockupView mockupView = (PlayMockupView) scroll.findViewById(R.id.mockup_view);
        scroll.setPlaybackAction(mockupView.getPlaybackAction());
        if (mockupView != null) {
            mockupView.setElementGestureListener(elementListener);
            mockupView.setNoneElementClickListener(noneClickListener);
            mockupView.setTwoFingerTapListener(twoFingerListener);
        }

        return scroll;
    }

    /**
     * Maps a transition and direction to in and out animations. FADE, SCALE_UP and SCALE_DOWN
     * ignore the direction, and RISE and DISMISS mirror each other. Example: RISE with forward
     * true keeps the incoming panel in place (hold_it) while the outgoing one slides down.
     */
    private void applyTransition(ViewAnimator view, MockupTransition transition,
                                 boolean forward) {
        Animation in = null;
        Animation out = null;

        if (MockupTransition.FADE == transition) {
            in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            out = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        } else if (MockupTransition.NEXT == transition) {
            if (forward) {
                in = AnimationUtils.loadAnimation(this,
                        R.anim.slide_in_left_full);
                out = AnimationUtils.loadAnimation(this,
                        R.anim.slide_out_right_full);
            } else {
                in = AnimationUtils.loadAnimation(this,
                        R.anim.slide_in_right_full);
                out = AnimationUtils.loadAnimation(this,
                        R.anim.slide_out_left_full);
            }
        } else if (MockupTransition.BACK == transition) {
            if (forward) {
                in = AnimationUtils.loadAnimation(this,
                        R.anim.slide_in_right_full);
                out = AnimationUtils.loadAnimation(this,
                        R.anim.slide_out_left_full);
            } else {
                in = AnimationUtils.loadAnimation(this,
                        R.anim.slide_in_left_full);
                out = AnimationUtils.loadAnimation(this,
                        R.anim.slide_out_right_full);
            }
        } else if (MockupTransition.RISE == transition) {
            if (forward) {
                in = AnimationUtils.loadAnimation(this,
                        R.anim.hold_it);
                out = AnimationUtils.loadAnimation(this,
                        R.anim.slide_out_down);
            } else {
                in = AnimationUtils.loadAnimation(this,
                        R.anim.slide_in_up);
                out = AnimationUtils.loadAnimation(this,
                        R.anim.hold_it);
            }
        } else if (MockupTransition.DISMISS == transition) {
            if (forward) {
                in = AnimationUtils.loadAnimation(this,
                        R.anim.slide_in_up);
                out = AnimationUtils.loadAnimation(this,
                        R.anim.hold_it);
            } else {
                in = AnimationUtils.loadAnimation(this,
                        R.anim.hold_it);
                out = AnimationUtils.loadAnimation(this,
                        R.anim.slide_out_down);
            }

        } else if (MockupTransition.SCALE_UP == transition) {
            in = AnimationUtils.loadAnimation(this,
                    R.anim.scale_up_in);
            out = AnimationUtils.loadAnimation(this,
                    R.anim.scale_up_out);
        } else if (MockupTransition.SCALE_DOWN == transition) {
            in = AnimationUtils.loadAnimation(this,
                    R.anim.scale_down_in);
            out = AnimationUtils.loadAnimation(this,
                    R.anim.scale_down_out);
        } else if (MockupTransition.NONE == transition) {
            // no animation
        }

        // Every animation chosen runs for the platform's long animation time, whatever duration
        // its resource declares.
        if (in != null) {
            in.setDuration((int) this.getResources().getInteger(
                    android.R.integer.config_longAnimTime));
        }

        if (out != null) {
            out.setDuration((int) this.getResources().getInteger(
                    android.R.integer.config_longAnimTime));
        }

        // Setting null for NONE or a null transition also clears the animations of the previous
        // switch, so that switch is instant.
        view.setInAnimation(in);
        view.setOutAnimation(out);
    }

    /**
     * Sets the animations and the drawing order, disables touch on the outgoing panel, clears the
     * incoming panel, shows it and restarts both loaders with the new id. History is updated last.
     */
    private void navigateTo(String mockupClientId, MockupTransition transition, boolean forward) {
        this.applyTransition(this.viewSwitcher, transition, forward);
        this.arrangeChildren(transition, forward);
        View current = this.viewSwitcher.getCurrentView();
        View next = this.viewSwitcher.getNextView();
        PlayMockupView currentPanel = (PlayMockupView) current.findViewById(R.id.mockup_view);
        currentPanel.setTouchable(false);
        PlayMockupView mockupPanel = (PlayMockupView) next.findViewById(R.id.mockup_view);
        mockupPanel.removeElementViews();
        mockupPanel.setTouchable(true);

        // With no animation, the incoming panel first gets the outgoing panel's drawable and size,
        // so it shows the old image until the new one loads.
        if (MockupTransition.NONE == transition) {
            ImageView oldView = currentPanel.getImageView();
            Drawable drawable = null;
            if (oldView != null) {
                drawable = oldView.getDrawable();
            }
            if (drawable != null) {
                ImageView imageView = mockupPanel.getImageView();
                if (imageView != null) {
                    imageView.setImageDrawable(drawable);
                    Point projectDimension = currentPanel.getProjectDimentsion();
                    mockupPanel.initImageView(projectDimension.x, projectDimension.y);
                    ViewGroup.LayoutParams layout = mockupPanel.getLayoutParams();
                    layout.width = screenSize.x;
                    layout.height = screenSize.y;
                }
            }
        }
        this.viewSwitcher.showNext();
        this.loadData(mockupClientId, true);
        // update history
        if (this.history.contains(mockupClientId)) {
            while (!this.history.peek().equals(mockupClientId)) {
                this.history.pop();
                this.transitionHistory.pop();
            }

        } else {
            this.history.push(mockupClientId);
            this.transitionHistory.push(transition);
        }
    }

    /**
     * Chooses which panel draws on top during the switch. childArranged true puts the outgoing
     * panel above the incoming one. Example: children [X,Y] with X current; bringChildToFront(X)
     * gives [Y,X], and setDisplayedChild(1) keeps X displayed at its new index.
     */
    private void arrangeChildren(MockupTransition transition, boolean forward) {
        // check if need to change order of child
        boolean childArranged = true;
        // With forward false, BACK, DISMISS and SCALE_DOWN keep the outgoing panel on top; with
        // forward true, NEXT, RISE and SCALE_UP do.
        if (!forward) {
            childArranged = (MockupTransition.BACK == transition
                    || MockupTransition.DISMISS == transition || MockupTransition.SCALE_DOWN == transition);
        } else {
            childArranged = (MockupTransition.NEXT == transition
                    || MockupTransition.RISE == transition
                    || MockupTransition.SCALE_UP == transition);
        }

        View currentView = this.viewSwitcher.getCurrentView();
        View nextView =
                this.viewSwitcher.getNextView();
        int currentIndex = this.viewSwitcher.indexOfChild(currentView);
        int nextIndex = this.viewSwitcher.indexOfChild(nextView);
        boolean currentReverse = nextIndex < currentIndex;
        // Reorders only when the current order differs from the wanted one. After either move, the
        // old nextIndex is the current view's new index, so the displayed panel does not change.
        if (currentReverse != childArranged) {
            if (childArranged) {
                this.viewSwitcher.bringChildToFront(currentView);
                this.viewSwitcher.setDisplayedChild(nextIndex);
            } else {
                this.viewSwitcher.bringChildToFront(nextView);
                this.viewSwitcher.setDisplayedChild(nextIndex);
            }
        }
    }

    /**
     * An empty or null url loads nothing. Images are capped at screen size, fitted centered and
     * shown without animation; preload sets setLoadFromThread.
     */
    private void loadImage(ImageView view, String url, boolean preload) {
        if (!TextUtils.isEmpty(url)) {
            idv.jason.lib.imagemanager.ImageAttribute options = new idv.jason.lib.imagemanager.ImageAttribute(view);
            options.setApplyWithAnimation(false);
            options.setLoadFromThread(preload);
            options.setMaxSize(this.screenSize.x, this.screenSize.y);
            options.setDoneScaleType(ImageView.ScaleType.FIT_CENTER);
            this.imageLoader.getImage(url, options);
        }
    }

    @Override
    public String getActivityName() {
        return logTag;
    }

    /**
     * Runs from both loader branches, so elements appear whichever load finishes last, as long as
     * zoomScale has been set.
     */
    private void applyPendingElements() {
        // handle the pending elements
        if (this.elementCursor != null && this.zoomScale != -1f) {
            View view = this.viewSwitcher.getCurrentView();
            PlayMockupView mockupPanel = (PlayMockupView) view.findViewById(R.id.mockup_view);
            if (mockupPanel != null) {
                this.showElements(this.elementCursor, mockupPanel);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Loader<Cursor> cursorLoader = null;
        String mockupClientId = bundle.getString("com.obtato.pop.data.MOCKUP_CLIENT_ID");
        if (1 == i) {
            final String selection =
                    "mockups_need_destroy=?";
            final String[] selectionArgs =
                    MockupProjection.SELECTION_ARGS;

            cursorLoader = new CursorLoader(this,
                    PopContract.buildMockupBasicUri(this.projectClientId, mockupClientId),

                    MockupProjection.PROJECTION,
                    selection,
                    selectionArgs,
                    null);
        } else if (2 == i) {
            final String selection =
                    "elements_need_destroy=?";

            final String[] selectionArgs =
                    ElementProjection.SELECTION_ARGS;

            cursorLoader = new CursorLoader(this,
                    PopContract.buildElementsUri(this.projectClientId, mockupClientId),

                    ElementProjection.PROJECTION,
                    selection,
                    selectionArgs,
                    null);
        }

        return cursorLoader;
    }

    /**
     * For loader 1, the mockup row sizes the panel and loads its image. For loader 2, the result
     * is stored and elements are applied if zoomScale is ready.
     */
    public void handleLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int loaderId = loader.getId();

        Log.d(logTag, "onLoadFinished id:" + loaderId + " size:" + cursor.getCount());
        if (1 == loaderId) {
            this.mockupCursor = cursor;
            if (cursor != null && cursor.moveToFirst()) {
                ViewGroup parent = (ViewGroup) this.viewSwitcher.getCurrentView();
                // The current child is the scroll view; the mockup panel is the first child of its
                // first child.
                parent = (ViewGroup) parent.getChildAt(0);
                View mockupPanel = parent.getChildAt(0);
                int width = mockupSize.first;
                int height = mockupSize.second;
                int projwidth = cursor.getInt(2);
                int projheight = cursor.getInt(3);
                String imageUrl = cursor.getString(1);
                // A row with zero width or height starts a ThumbnailTask with the row's id, local
                // image and url instead; the panel is not sized and zoomScale stays -1, so
                // elements wait.
                if (this.thumbnailTask == null
                        && (projheight == 0 || projwidth == 0)) {
                    this.thumbnailTask = new ThumbnailTask(
                            this,
                            cursor.getString(0),
                            cursor.getString(4), imageUrl);
                    this.thumbnailTask.execute();
                } else {
                    this.thumbnailTask = null;
                    ViewGroup.LayoutParams layoutParams = mockupPanel.getLayoutParams();
                    // fill out within the screen
                    boolean fillScreen = !(width >= projwidth && projheight != 0 && height % projheight != 0);
                    if (!fillScreen) {
                        //calculate correct scale ratio
                        if (mockupPanel instanceof PlayMockupView) {
                            // Scales the image to the screen width. Example: screen width 720,
                            // project width 320, image 320x1136: newHeight = 1136 × 720 / 320 =
                            // 2556 and zoomScale = 720 / 320 = 2.25.
                            int newHeight = (int) (projheight * ((float) screenSize.x / projwidth));
                            this.zoomScale = (float) screenSize.x / width;
                            ((PlayMockupView) mockupPanel).initImageView(screenSize.x, newHeight);
                            layoutParams.width = screenSize.x;
                            layoutParams.height = newHeight;
                        }
                    } else {
                        // A scale of 1 leaves element coordinates as they are read.
                        this.zoomScale = 1f;
                        if (mockupPanel instanceof PlayMockupView) {
                            ((PlayMockupView) mockupPanel).initImageView(width, height);
                            layoutParams.width = this.screenSize.x;
                            layoutParams.height = this.screenSize.y;
                        }
                    }

                    ImageView imageView = ((PlayMockupView) mockupPanel).getImageView();
                    Log.d(logTag, "mockup client id:" + this.mockupCursor.getString(0));
                    // The two-finger tap listener reads this tag to find the mockup id.
                    mockupPanel.setTag(this.mockupCursor.getString(0));
                    this.loadImage(imageView, imageUrl, false);
                    this.applyPendingElements();
                }
            }

        } else if (2 == loaderId) {
            // The element cursor may arrive before or after zoomScale is set; applyPendingElements
            // handles both orders.
            this.elementCursor = cursor;
            this.applyPendingElements();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        int loaderId = loader.getId();
        if (1 == loaderId) {
            if (this.mockupCursor != null) {
                this.mockupCursor.close();
            }
        } else if (2 == loaderId) {
            if (this.elementCursor != null) {
                this.elementCursor.close();
            }
        }
    }
}
