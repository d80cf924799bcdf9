/*
 * Overlays a search bar on a base toolbar and shows or hides it, with a circular reveal on
 * Lollipop and later, while passing open, close and text-change events to registered listeners.
 * The search bar's visibility is the showing state. hideAnimator marks an animated hide in
 * progress, and during that hide the bar is still VISIBLE. showSearch cancels a running hide.
 * Focus and the soft keyboard move together with the bar on both paths.
 */
package com.dorvoto.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvoto.R;

import java.util.ArrayList;
import java.util.List;

public class SearchToolbar extends FrameLayout {

    private TextView searchView;
    private View searchToolbar;
    private Toolbar baseToolbar;
    private InputMethodManager imm;
    /**
     * addOnSearchListener skips duplicates, so each registered listener gets an event once.
     */
    private List<OnSearchListener> listeners = new ArrayList<>();
    private View backButton;
    private View clearButton;
    /**
     * Non-null only while an animated hide runs; the bar is still VISIBLE then, so this field is
     * what tells hiding apart from showing.
     */
    private Animator hideAnimator;

    public SearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.widget_search_toolbar, this);

        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        backButton = findViewById(R.id.back_button);
        clearButton = findViewById(R.id.clear_button);
        baseToolbar = (Toolbar) findViewById(R.id.baseToolbar);
        searchToolbar = findViewById(R.id.searchBar);
        searchView = (TextView) findViewById(R.id.searchView);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();

                final boolean notEmpty = text.length() > 0;

                // Listeners hear text changes only while the search bar is visible and not hiding,
                // so clearing the text in hideSearch reaches no listener.
                if (searchToolbar.getVisibility() == View.VISIBLE && hideAnimator == null) {
                    for (OnSearchListener l : listeners) {
                        l.onSearchTextChange(text);
                    }
                }

                // The clear button follows whether there is text, including text set in code.
                clearButton.setVisibility(notEmpty ? VISIBLE : INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing through setText passes through onTextChanged, so listeners receive an
                // empty-string change while the bar is showing.
                searchView.setText("");
                clearButton.setVisibility(INVISIBLE);
            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearch(true);
            }
        });
    }

    public void addOnSearchListener(OnSearchListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public Toolbar getBaseToolbar() {
        return baseToolbar;
    }

    /**
     * Despite the name, returns both x and y of the reveal circle's center, in this view's
     * coordinates.
     */
    private Point getRevealCenterX() {

        // Center of the search menu item relative to this view, or the right edge middle
        Point result = null;

        View searchMenuItem = findViewById(R.id.action_search);
        if(searchMenuItem != null) {
            int[] location = new int[2];
            searchMenuItem.getLocationOnScreen(location);

            int x = location[0];
            int y = location[1];

            x += searchMenuItem.getWidth() / 2;
            y += searchMenuItem.getHeight() / 2;

            getLocationOnScreen(location);

            // Subtracting this view's screen position turns the item's screen center into local
            // coordinates; e.g. an item center at (1000, 120) with this view at (0, 80) gives
            // (1000, 40).
            x -= location[0];
            y -= location[1];

            result = new Point(x, y);
        } else {
            // Without the menu item, the circle collapses to or grows from the middle of the right
            // edge.
            result = new Point(getWidth(), getHeight() / 2);
        }

        return result;
    }

    public void hideSearch(boolean animate) {
        // The hideAnimator check makes a second hide during a running animation do nothing.
        if(isSearchShowing() && hideAnimator == null) {
        	if(animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Point center = getRevealCenterX();
                // The radius shrinks from the view width to 0, so the bar closes into the center
                // point and only becomes INVISIBLE at the end.
                Animator animator = ViewAnimationUtils.createCircularReveal(searchToolbar,
                        center.x, center.y, getWidth(), 0);
                hideAnimator = animator;

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // showSearch clears hideAnimator before cancelling, and a cancelled
                        // animation still reaches onAnimationEnd; this identity check keeps that
                        // cancelled hide from making the bar invisible again.
                        if (hideAnimator == animation) {
                            hideAnimator = null;
                            searchToolbar.setVisibility(View.INVISIBLE);
                        }
                    }
                });

                animator.start();
        	} else {
        		searchToolbar.setVisibility(View.INVISIBLE);
        	}

            // Listeners hear the close when hiding starts, before any animation finishes.
            for (OnSearchListener l : listeners) {
                l.onSearchClosed();
            }

            // Runs after hideAnimator is set or the bar is made invisible, so by the text
            // watcher's rule this reset reaches no listener.
            searchView.setText("");
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    public boolean isSearchShowing() {
        return (searchToolbar.getVisibility() == VISIBLE);
    }

    public void removeSearchListener(OnSearchListener l) {
        listeners.remove(l);
    }

    public void showSearch(boolean animate) {
        // A running hide leaves the bar VISIBLE, so isSearchShowing alone would skip the show; the
        // hiding flag forces it through.
        boolean hiding = hideAnimator != null;
        if (hiding) {
            Animator running = hideAnimator;
            // Cleared before cancel so the end callback sees a different animator and leaves the
            // bar visible.
            hideAnimator = null;
            running.cancel();
        }
        if (!isSearchShowing() || hiding) {
        	if(animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Point center = getRevealCenterX();
				ViewAnimationUtils.createCircularReveal(searchToolbar,
						center.x, center.y, 0, getWidth()).start();
        	}
        
            // On the non-animated path this line alone shows the bar.
            searchToolbar.setVisibility(VISIBLE);

            for (OnSearchListener l : listeners) {
                l.onSearchOpened();
            }

            // Focus is taken first so showSoftInput raises the keyboard for this field.
            searchView.requestFocus();
            imm.showSoftInput(searchView, 0);
        }
    }

    public interface OnSearchListener {
        void onSearchOpened();
        void onSearchClosed();
        void onSearchTextChange(String newText);
    }
}
