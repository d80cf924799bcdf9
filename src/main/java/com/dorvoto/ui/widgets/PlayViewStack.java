/*
 * Shows a navigable stack of screens and overlays by reusing child PlayContentView views, where a
 * child's index matches its place in the stack. show either pushes new props above topIndex or
 * pops back to an entry already in the stack. It then moves topIndex and botIndex, the nearest
 * non-overlay at or below the top. Children between those two indexes, plus views still animating,
 * stay visible with resources acquired, and the rest are released. When the incoming animation
 * ends, onPostAnimation restores child order and releases hidden views, and a timer hotspot makes
 * the stack call onTimer on the main thread.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.dorvoto.R;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Transition;

import java.util.ArrayList;
import java.util.List;

public class PlayViewStack extends FrameLayout implements View.OnLongClickListener {

    /**
     * The same listener is handed to each child created by growPlayViews, and onTimer is called by
     * the stack itself when a screen's timer elapses.
     */
    public interface OnHotspotClickListener {
        void onTimer(Content content, HotSpot timer);

        void onClick(Content content, HotSpot hotSpot);

        void onOverlayClick(Content target);
    }

    /**
     * Describes one stack entry: its content and URL, its hotspots, the hotspot that led to it
     * (which sets the transition and whether it is an overlay) and the entry it was pushed on top
     * of.
     */
    public static class StackProps {
        private List<HotSpot> hotspots;
        private Content content;
        private String url;
        private Transition tran = Transition.NONE;
        private HotSpot trigger;
        private StackProps parent;
        /**
         * First hotspot with the timer action found by setHotspots; null until one is found.
         */
        private HotSpot timer;

        /**
         * Returns the rect this overlay is placed in: the given full bounds narrowed through each
         * overlay ancestor, not including this entry. For a non-overlay, or an overlay without a
         * parent, the given rect comes back unchanged.
         */
        public Rect calculateOverlayParentBounds(Rect parentBounds) {
            return calculateOverlayParentBounds(parentBounds, this, this);
        }

        /**
         * Climbs parents while they are overlays, and the first non-overlay or parentless entry
         * returns parentBounds. On the way back each ancestor overlay other than target applies
         * its own placement. E.g. screen S, overlay A on S and overlay B on A, called for B: S
         * gives the full bounds, A narrows them to A's rect and B is skipped, so B goes inside A's
         * rect.
         */
        private Rect calculateOverlayParentBounds(Rect parentBounds, StackProps target, StackProps structProps) {
            //Ensure I am an overlay and I have a parent
            if (structProps.isOverlay() && structProps.getParent() != null) {
                //Resolve the bounds of my parent chain first
                Rect currBounds = calculateOverlayParentBounds(parentBounds, target, structProps.getParent());

                //if this is not the target, its own overlay placement applies to the target too
                if (structProps != target) {
                    currBounds = structProps.calculateChildBounds(currBounds);
                }
                parentBounds = currBounds;
            }

            return parentBounds;
        }

        /**
         * Scales by the parent rect width over the parent content width. Example: parent rect
         * 1080x1920 at (0,0), parent content width 360 and overlay 200x100 give scale 3, width
         * min(1080, 600) = 600 and height min(1920, 300) = 300; centred, x is 240 and y is 810.
         * Non-overlays return the same Rect object passed in.
         */
        public Rect calculateChildBounds(Rect parent) {
            Rect out = parent;

            if (isOverlay() && getParent() != null) {

                int parentContentWidth = getParent().content.width;

                //Set scale on overlay
                int parentWidth = parent.width();
                int parentHeight = parent.height();
                int overlayWidth = content.width;
                int overlayHeight = content.height;

                int width = (int) Math.min(parentWidth, (((float) parentWidth) / parentContentWidth) * overlayWidth);
                // Height follows the overlay's own aspect ratio from the capped width, then is
                // capped at the parent height itself.
                int height = (int) Math.min(parentHeight, ((float) width / overlayWidth) * overlayHeight);

                int x = 0;
                int y = 0;

                // trigger is non-null here because isOverlay checks it; values 1 to 7 are anchors,
                // and any other value uses overlayX and overlayY in parent content units.
                switch (trigger.overlayPosition) {

                    case 1: // centre
                        x = (parentWidth / 2) - (width / 2);
                        y = (parentHeight / 2) - (height / 2);
                        break;
                    case 2: // top left
                        x = 0;
                        y = 0;
                        break;
                    case 3: // top centre
                        x = (parentWidth / 2) - (width / 2);
                        y = 0;
                        break;
                    case 4: // top right
                        x = parentWidth - width;
                        y = 0;
                        break;
                    case 5: // bottom left
                        x = 0;
                        y = parentHeight - height;
                        break;
                    case 6: // bottom centre
                        x = (parentWidth / 2) - (width / 2);
                        y = parentHeight - height;
                        break;
                    case 7: // bottom right
                        x = parentWidth - width;
                        y = parentHeight - height;
                        break;
                    default:
                        // Both offsets use the horizontal scale, so content coordinates scale
                        // uniformly; e.g. scale 3 and overlayY 40 give y 120.
                        x = (int) (((float) parentWidth / parentContentWidth) * trigger.overlayX);
                        y = (int) (((float) parentWidth / parentContentWidth) * trigger.overlayY);
                        break;
                }
                // Offsets are added to the parent's left and top, so the result is in the same
                // coordinate space as parent.
                out = new Rect(parent.left + x, parent.top + y, parent.left + x + width, parent.top + y + height);
            }

            return out;
        }

        public Content getContent() {
            return content;
        }

        public List<HotSpot> getHotspots() {
            return hotspots;
        }

        public StackProps getParent() {
            return parent;
        }

        public Transition getTransition() {
            return tran;
        }

        public HotSpot getTrigger() {
            return trigger;
        }

        /**
         * Multiplies the timer hotspot's value by 1000 to get milliseconds, e.g. 2.5 gives 2500; 0
         * without a timer hotspot.
         */
        private long getTimerMillis() {
            return timer == null ? 0 : (int) (timer.timer * 1000);
        }

        public String getUrl() {
            return url;
        }

        /**
         * Only a positive delay makes show schedule onTimer.
         */
        private boolean hasTimer() {
            return getTimerMillis() > 0;
        }

        public boolean isOverlay() {
            return trigger != null && trigger.isOverlay;
        }

        /**
         * Compares content uuids, so different entry objects for the same content match;
         * findInStack uses this to pop back to a screen instead of pushing it again.
         */
        public boolean isSameContent(StackProps props) {
            return props.content.uuid.equals(content.uuid);
        }

        public boolean maintainScroll() {
            return trigger != null && trigger.maintainScroll;
        }

        public void setContent(Content content, String url) {
            this.content = content;
            this.url = url;
        }

        /**
         * Keeps the first hotspot whose action is timer; a null list or one without such a hotspot
         * leaves the timer field as it was.
         */
        public void setHotspots(List<HotSpot> hotspots) {
            this.hotspots = hotspots;

            if (hotspots != null) {
                for (HotSpot hs : hotspots) {
                    if ("timer".equals(hs.action)) {
                        timer = hs;
                        break;
                    }
                }
            }
        }

        public void setParent(StackProps parent) {
            this.parent = parent;
        }

        /**
         * trigger must be non-null, since its transition key is read at once to pick the
         * Transition.
         */
        public void setTrigger(HotSpot trigger) {
            this.trigger = trigger;
            this.tran = Transition.getFromServerKey(trigger.transition);
        }

        public String toString() {
            return "Stack Props: " + isOverlay() + " " + content.uuid;
        }
    }

    /**
     * Runs onPostAnimation when the incoming view's animation ends; clearAnimations detaches this
     * listener before cancelling.
     */
    private class MyListener implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            onPostAnimation();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // ignore
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // ignore
        }
    }

    /**
     * Stack index of the child brought to the front when popping back with an animation, so child
     * order differs from stack order; -1 when they match.
     */
    private int indexOutOfOrder = -1;
    /**
     * -1 while the stack is empty; children from botIndex up to topIndex stay visible.
     */
    private int topIndex = -1;
    private int botIndex = -1;
    private boolean showHotspotHints;

    /**
     * Runs the screen timer on the main thread; timerRunnable is the last posted task, so
     * cancelTimer can remove it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable timerRunnable;
    private OnHotspotClickListener onHotspotClickListener;

    /**
     * Views animating from the last show, kept so the next show can stop them and finish their end
     * work first.
     */
    private View showAnimView;
    private View[] hideAnimViews;

    private DeviceFrame deviceFrame;

    public PlayViewStack(Context context, AttributeSet as) {
        super(context, as);
        this.setBackgroundColor(Color.BLACK);
    }

    private void cancelTimer() {
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * The listener is removed before cancelling so the cancel does not reach MyListener.
     */
    private void cleanAnimation(View v) {
        if (v != null) {
            Animation anim = v.getAnimation();
            if (anim != null) {
                anim.setAnimationListener(null);
                anim.cancel();
            }
            v.clearAnimation();
            v.invalidate();
        }
    }

    /**
     * Stops pending transition animations and, if any were recorded, runs onPostAnimation directly
     * so reordering and resource release still happen.
     */
    private void clearAnimations(View show, View... hide) {
        cleanAnimation(show);

        if (hide != null) {
            for (View v : hide) {
                cleanAnimation(v);
            }
        }

        if (show != null || hide != null) {
            onPostAnimation();
            showAnimView = null;
            hideAnimViews = null;
        }
    }

    private void clearPreviousAnimation(View... previousAnims) {
        if (previousAnims != null) {
            for (View v : previousAnims) {
                if (v != null) {
                    Animation anim = v.getAnimation();
                    if (anim != null) {
                        anim.setAnimationListener(null);
                        anim.cancel();
                    }
                    v.clearAnimation();
                    v.invalidate();
                }
            }
        }
    }

    /**
     * Searches from the bottom and returns the first index whose entry is the same object or, with
     * ignoreHiddenLayers, has the same content uuid; -1 when none matches. show passes true for
     * non-overlays, so overlays match only by identity.
     */
    private int findInStack(StackProps cover, boolean ignoreHiddenLayers) {
        int stackIndex = -1;

        // search stack
        for (int i = 0; i <= topIndex; i++) {
            StackProps sprops = getStack(i);
            if (sprops == cover) {
                stackIndex = i;
                break;
            } else if (ignoreHiddenLayers && sprops != null && sprops.isSameContent(cover)) {
                stackIndex = i;
                break;
            }
        }

        return stackIndex;
    }

    /**
     * Returns null outside the child range, e.g. for topIndex -1.
     */
    private PlayContentView getView(int index) {
        PlayContentView view = null;

        if (index >= 0 && index < getChildCount()) {
            view = (PlayContentView) getChildAt(index);
        }

        return view;
    }

    /**
     * Each new child gets the current hint flag and hotspot listener only here, an id one past its
     * index and its index as tag.
     */
    private void growPlayViews(int numViews) {
        // grow the stack
        for (int i = 0; i < numViews; i++) {
            PlayContentView view = new PlayContentView(getContext(), null);
            view.setVisibility(View.INVISIBLE);
            view.setOnLongClickListener(this);
            view.setShowHotspotHints(showHotspotHints);
            view.setOnHotspotClickListener(onHotspotClickListener);
            view.setId(getChildCount() + 1);
            view.setTag(getChildCount());
            addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Undoes a pop's bringToFront by moving each child after indexOutOfOrder to the front in turn.
     * Example: five children and indexOutOfOrder 1 are ordered 0,2,3,4,1; three moves bring 2, 3
     * and 4 forward, giving 0,1,2,3,4.
     */
    private void onPostAnimation() {
        if (indexOutOfOrder != -1) {
            //Reorder views
            for (int j = indexOutOfOrder; j < getChildCount() - 1; j++) {
                getChildAt(indexOutOfOrder).bringToFront();
            }
            indexOutOfOrder = -1;
        }

        releaseHiddenViewResources();
    }

    /**
     * The previous timer and animations are cleared first so their end work runs against the old
     * indexes. Then the target index is chosen, the view filled and topIndex moved, and only then
     * do animations start. Nothing happens when the target is already on top.
     */
    private synchronized void show(final StackProps props, boolean animate) {
        cancelTimer();
        clearAnimations(showAnimView, hideAnimViews);

        int newIndex = topIndex + 1;

        // grow the stack
        if (newIndex >= getChildCount() - 1) {
            // Grows by four whenever the next index reaches the last child, keeping a spare child
            // beyond it; e.g. 4 children and topIndex 2 give newIndex 3, which grows to 8. The
            // first show grows from 0 to 4.
            growPlayViews(4);
        }

        // search stack
        int stackIndex = findInStack(props, !props.isOverlay());

        // if not found in the stack, push on top
        boolean pop = stackIndex != -1;
        // When popping, children above the found index fall outside botIndex..topIndex and are
        // released.
        int pushIndex = pop ? stackIndex : newIndex;

        if (topIndex != pushIndex) {

            final StackProps currProps = getStack(topIndex);

            // Only new pushes get the current top as parent; popped entries keep the parent set
            // when they were pushed.
            if (!pop && currProps != null) {
                props.setParent(currProps);
            }

            boolean ignoreUnderlayings = !props.isOverlay();
            int lastContentScrollPos = -1;
            if (!pop && props.maintainScroll()) {
                // Carries the scroll over as a fraction of the new content height; e.g. 0.25 of
                // the way down with content height 2000 gives 500. -1 means nothing to carry.
                lastContentScrollPos = (int) (getView(topIndex).getContentScrollYPercent() * props.getContent().height);
            }

            Transition.Animations anims = props.getTransition().load(ignoreUnderlayings);
            PlayContentView contentView = getView(pushIndex);
            // The outgoing views are the current top down to its nearest non-overlay, taken before
            // topIndex moves.
            PlayContentView[] hideViews = getOpaqueStack(topIndex);
            contentView.showContent(props, lastContentScrollPos);

            //Hide outgoing stack
            if (animate && anims != null && anims.out != null) {
                hideAnimViews = hideViews;
            }

            //Show incoming stack
            if (animate && anims != null && anims.in != null) {
                // For an overlay only its padded_child animates; otherwise the whole content view
                // does.
                int showAnimId = props.isOverlay() ? R.id.padded_child : -1;
                showAnimView = showAnimId == -1 ? contentView : contentView.findViewById(showAnimId);
            }

            setTopIndex(pushIndex);
            // The incoming and outgoing views stay visible until the animations end, besides the
            // new top run.
            releaseHiddenViewResources(contentView, hideViews);

            if (hideAnimViews != null) {
                for (final View view : hideAnimViews) {
                    // A new set is loaded for each outgoing view so no Animation object runs on
                    // two views; anims then holds the last set, whose in animation is used below.
                    anims = props.getTransition().load(ignoreUnderlayings);
                    view.startAnimation(anims.out);
                    view.setVisibility(View.INVISIBLE);
                }
            }

            if (showAnimView != null) {
                //If returning to a view already in the stack, ensure it's on top
                if (pop) {
                    // The popped view is brought to the front so it draws over the outgoing views;
                    // indexOutOfOrder lets onPostAnimation restore the order.
                    indexOutOfOrder = topIndex;
                    contentView.bringToFront();
                }
                showAnimView.startAnimation(anims.in);
                anims.in.setAnimationListener(new MyListener());
            } else {
                // Without an incoming animation nothing will call onPostAnimation, so hidden views
                // are released now.
                releaseHiddenViewResources();
            }

            if (props.hasTimer()) {
                // The timer counts from the end of the incoming animation: a 300 ms animation and
                // a 2500 ms timer post onTimer after 2800 ms.
                long viewInAnimationTime = !animate || anims == null || anims.in == null ? 0 : anims.in.getDuration();
                long totalDuration = viewInAnimationTime + props.getTimerMillis();

                timerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onHotspotClickListener.onTimer(props.content, props.timer);
                    }
                };
                handler.postDelayed(timerRunnable, totalDuration);
            }
        }
    }

    public String getLastContentUrl() {
        // Child index equals stack index once onPostAnimation has restored the order. Until then
        // the popped top view was brought to the front and is the last child.
        int childIndex = indexOutOfOrder != -1 ? getChildCount() - 1 : topIndex;
        return topIndex >= 0 ? ((PlayContentView) getChildAt(childIndex)).getProps().getUrl() : null;
    }

    /**
     * Walks down from topIndex collecting views up to and including the first non-overlay, top
     * first; e.g. screen, screen, overlay, overlay with topIndex 3 gives views 3, 2, 1. Returns an
     * empty array when no non-overlay is reached and null when there are no children.
     */
    public PlayContentView[] getOpaqueStack(int topIndex) {

        PlayContentView[] subviews = null;
        if (this.getChildCount() != 0) {
            List<PlayContentView> visibleStack = new ArrayList<>();
            for (int i = topIndex; i >= 0; i--) {
                StackProps stack = getStack(i);
                visibleStack.add(getView(i));
                if (!stack.isOverlay()) {
                    //No more overlays in stack
                    return visibleStack.toArray(new PlayContentView[visibleStack.size()]);
                }
            }

            subviews = new PlayContentView[0];
        }

        return subviews;
    }

    public StackProps getStack(int index) {
        PlayContentView contentView = getView(index);
        return contentView == null ? null : contentView.getProps();
    }

    /**
     * True when more than one entry lies at or below the top.
     */
    public boolean hasHistory() {
        return topIndex > 0;
    }

    /**
     * Clears every child, spare ones included.
     */
    public void onDestroy() {
        cancelTimer();

        for (int i = 0; i < getChildCount(); i++) {
            PlayContentView view = (PlayContentView) getChildAt(i);
            view.clear();
        }
    }

    /**
     * Child long clicks are replayed as this view's own long click, so a listener on the stack
     * receives them; returning true consumes the child's event.
     */
    @Override
    public boolean onLongClick(View v) {
        performLongClick();
        return true;
    }

    /**
     * Applies the botIndex..topIndex rule with no views exempted.
     */
    public void releaseHiddenViewResources() {
        releaseHiddenViewResources(null, (View[]) null);
    }

    // keep the visible view, the animating views and the views between botIndex and topIndex
    // visible with their resources, release resources from all other views
    public void releaseHiddenViewResources(View visibleView, View... animatingViews) {

        for (int i = 0; i < getChildCount(); i++) {
            PlayContentView child = (PlayContentView) getChildAt(i);

            boolean visible = visibleView == child;

            if (animatingViews != null) {
                for (View v : animatingViews) {
                    //Animated view is always visible
                    if (child == v) {
                        visible = true;
                    }

                }
            }

            if (visible || (i >= botIndex && i <= topIndex)) {
                child.aquireResources();
                child.setVisibility(View.VISIBLE);

            } else {
                child.setVisibility(View.INVISIBLE);
                child.releaseResources();
            }
        }
    }

    /**
     * Needs a non-empty stack, because getView returns null for topIndex -1.
     */
    public void setCurrentContentScrollPos(int scrollY, boolean adjustPerportionally) {
        getView(topIndex).setContentScrollY(scrollY, adjustPerportionally);
    }

    public void setDeviceFrame(DeviceFrame deviceFrame) {
        this.deviceFrame = deviceFrame;
    }

    /**
     * Reaches only children created after this call and the timer; existing children keep their
     * listener.
     */
    public void setOnHotspotClickListener(OnHotspotClickListener target) {
        onHotspotClickListener = target;
    }

    /**
     * Copied only into children created afterwards.
     */
    public void setShowHotspotHints(boolean showHotspotHints) {
        this.showHotspotHints = showHotspotHints;
    }

    /**
     * botIndex becomes the nearest index at or below index whose entry is not an overlay; e.g.
     * screen, overlay, overlay with index 2 gives 0. When none is found, botIndex stays equal to
     * index.
     */
    public void setTopIndex(int index) {
        this.topIndex = index;
        this.botIndex = topIndex;
        for (int i = botIndex; i >= 0; i--) {
            PlayContentView pcContent = (PlayContentView) getChildAt(i);
            if (!pcContent.getProps().isOverlay()) {
                botIndex = i;
                break;
            }
        }
    }

    public void showNext(StackProps props) {
        show(props, true);
    }

    /**
     * Returns false at the bottom entry. Otherwise it shows the entry just below the top without
     * animation; since that entry is in the stack, show pops back to it, or to a lower entry with
     * the same content.
     */
    public boolean showPreviousScreen() {
        cancelTimer();
        boolean hasPrev = false;
        if (topIndex > 0) {
            StackProps prevViewProps = ((PlayContentView) getChildAt(topIndex - 1)).getProps();
            hasPrev = true;
            show(prevViewProps, false);
        }
        return hasPrev;
    }

}
