/*
 * Shows a bottom bar inside a CoordinatorLayout that reports sync progress from a SyncState,
 * slides in and out by translationY, and has a retry button that calls the registered listener.
 * update stores the state, adds or removes the bar through show, and refreshes text and icon.
 * While the bar is attached, a ticker repeats that refresh once per uptime second so the retry
 * countdown moves. isShowing holds the wanted state, inAnimator and outAnimator hold running
 * slides, and each show direction cancels the other's animator.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.sync.SyncState;

public class SyncStatusBar extends LinearLayout implements View.OnClickListener, View.OnLayoutChangeListener {

    private ImageView icon;
    private TextView text;
    private TextView button;
    private SyncStatusHeaderListener syncStatusHeaderListener;
    /**
     * Bar height from resources, used as the starting offset when the bar must slide in before its
     * first layout.
     */
    private int fixedHeight;
    private SyncState state;
    private boolean isShowing;
    private ViewPropertyAnimatorCompat outAnimator;
    private ViewPropertyAnimatorCompat inAnimator;
    /**
     * Set when the bar is not laid out yet, so onLayoutChange starts the slide-in once a size
     * exists.
     */
    private boolean animateInOnLayout = false;
    private Runnable ticker;
    private Handler handler;
    /**
     * Set on detach so a tick that is already running stops rescheduling itself.
     */
    private boolean abortTicker = false;

    public SyncStatusBar(Context context) {
        super(context, null);
        inflate(context, R.layout.widget_syncbar, this);

        icon = (ImageView) findViewById(R.id.image_view);
        text = (TextView) findViewById(R.id.text_view);
        button = (TextView) findViewById(R.id.button);
        button.setOnClickListener(this);

        fixedHeight = (int) getResources().getDimension(R.dimen.sync_bar_height);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        addOnLayoutChangeListener(this);
        setLayoutParams(params);
    }

    /**
     * Slides from the current offset back to 0; clearing inAnimator at the end lets show start a
     * new slide-in later.
     */
    private void animateViewIn(final View view, final ViewGroup parent) {
        inAnimator = ViewCompat.animate(this);
        inAnimator.translationY(0);
        inAnimator.setDuration(300);
        inAnimator.setListener(new ViewPropertyAnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(View view) {
                inAnimator = null;
            }
        });
        inAnimator.start();
    }

    private void animateViewOut(final CoordinatorLayout parent) {
        outAnimator = ViewCompat.animate(this);
        // Moves down by the bar's own height, so it ends fully below its resting place.
        outAnimator.translationY(getHeight());
        outAnimator.setDuration(300);
        outAnimator.setListener(new ViewPropertyAnimatorListenerAdapter() {
            boolean cancelled;

            @Override
            public void onAnimationCancel(View view) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(View view) {
                // A slide-out cancelled by a new show leaves the bar attached to its parent.
                if (!cancelled) {
                    parent.removeView(SyncStatusBar.this);
                }
                outAnimator = null;
            }
        });
        outAnimator.start();
    }

    @Override
    public void onClick(View v) {
        if (syncStatusHeaderListener != null) {
            syncStatusHeaderListener.onRetrySyncClicked();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The flag is cleared first so later layout passes don't restart the slide.
        if (animateInOnLayout) {
            animateInOnLayout = false;
            animateViewIn(this, (ViewGroup) getParent());
        }
    }

    /**
     * A resource of -1 hides the icon. allowSpin starts an endless 4-second rotation unless one is
     * already running, and false stops any rotation.
     */
    private void setIcon(int resource, boolean allowSpin) {
        if (resource != -1) {
            icon.setImageResource(resource);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setImageDrawable(null);
            icon.setVisibility(View.GONE);
        }

        if (allowSpin) {
            Animation a = icon.getAnimation();

            // An animation that has ended or never started counts as absent and is replaced.
            if (a != null && (a.hasEnded() || !a.hasStarted())) {
                a = null;
            }

            if (a == null) {
                a = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                a.setRepeatMode(Animation.RESTART);
                a.setRepeatCount(Animation.INFINITE);
                a.setDuration(4000);
                a.setInterpolator(new LinearInterpolator());
                icon.startAnimation(a);
            }
        } else {
            icon.clearAnimation();
        }
    }

    public void setSyncStatusHeaderListener(SyncStatusHeaderListener l) {
        syncStatusHeaderListener = l;
    }

    private void show(CoordinatorLayout parent, boolean a, boolean animate) {
        animateInOnLayout = false;

        // Acts only when the wanted state differs from isShowing, so repeated updates with the
        // same result change nothing.
        if (a && !isShowing) {
            isShowing = !isShowing;

            if (outAnimator != null) {
                outAnimator.cancel();
            }

            // The bar adds itself only when it has no parent, as at first use or after a removal.
            if (getParent() == null) {
                parent.addView(this);
            }

            if (!ViewCompat.isLaidOut(this) && animate) {
                // Not laid out yet: start offset and animate in on the next layout
                ViewCompat.setTranslationY(this, (float) fixedHeight);
                animateInOnLayout = true;
            } else if (inAnimator == null) {
                animateViewIn(this, parent);
            }
        } else if (!a && isShowing) {
            isShowing = !isShowing;

            if (inAnimator != null) {
                inAnimator.cancel();
            }

            // Without animation the bar is removed at once; if a slide-out is already running it
            // is left to finish.
            if (!animate) {
                parent.removeView(this);
            } else if (outAnimator == null) {
                animateViewOut(parent);
            }
        }
    }

    private boolean showCountdownState(SyncState state) {
        // The per-second refresh applies only in state 2 with a connection, the one case whose
        // text holds a countdown.
        return state != null && state.getState() == 2 && state.hasConnection();
    }

    @Override
    protected void onAttachedToWindow() {
        abortTicker = false;
        super.onAttachedToWindow();

        handler = new Handler();
        ticker = new Runnable() {
            @Override
            public void run() {
                if (!abortTicker) {
                    if (showCountdownState(state)) {
                        updateTextAndIcon(state);
                        invalidate();
                    }

                    long start = SystemClock.uptimeMillis();
                    // The next tick lands on the next whole second of uptime; e.g. start 12345 ms
                    // gives 13000, and exactly 13000 gives 14000.
                    long next = start + (1000 - start % 1000);
                    handler.postAtTime(ticker, next);
                }
            }
        };
        // Runs once now, refreshing any countdown and scheduling the first tick.
        ticker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The flag stops rescheduling and any already-posted tick is removed.
        abortTicker = true;
        handler.removeCallbacks(ticker);
    }

    public void update(CoordinatorLayout parent, SyncState state) {
        this.state = state;

        // Animates only when the parent is attached; otherwise the bar is added or removed
        // directly.
        boolean animate = ViewCompat.isAttachedToWindow(parent);
        // state must be non-null here, since indicateToUser is called on it.
        show(parent, state.indicateToUser(), animate);
        updateTextAndIcon(state);
    }

    private void updateTextAndIcon(SyncState state) {
        // Only states 1 and 2 change the views; any other value leaves text, button and icon as
        // they were.
        switch (state.getState()) {
            case 1:
                text.setText(R.string.sync_bar_syncing);
                button.setVisibility(View.GONE);
                setIcon(R.drawable.ic_sync_white_24dp, true);
                break;

            case 2:
                if (state.hasConnection()) {
                    // Shows the seconds plus one; e.g. getSecondsTillNext of 4 displays 5.
                    String label = getResources().getString(R.string.sync_bar_retrying, String.valueOf(state.getSecondsTillNext() + 1L));
                    text.setText(label);
                    button.setText(R.string.sync_bar_btn_retry);
                    button.setVisibility(View.VISIBLE);
                    setIcon(-1, false);
                } else {
                    text.setText(R.string.sync_bar_paused);
                    button.setVisibility(View.GONE);
                    setIcon(-1, false);
                }
                break;
        }
    }

    public interface SyncStatusHeaderListener {
        void onRetrySyncClicked();
    }
}
