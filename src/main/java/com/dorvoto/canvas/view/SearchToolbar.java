/*
 * Inflates a base toolbar with a search bar laid over it, and switches between them by showing or
 * hiding the search bar, with a circular reveal on Lollipop and later. Whether search is showing
 * is judged only by the search bar's visibility. During an animated hide the bar stays visible and
 * hideAnimator holds the running animator; text-change reporting, hideSearch and showSearch all
 * check it. Registered listeners are told when search opens or closes, when the text changes, and
 * when the text is confirmed through the keyboard action or the clear button.
 */
package com.dorvoto.canvas.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvoto.canvas.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A toolbar that implements search
 */
public class SearchToolbar extends FrameLayout {
	public interface OnSearchListener {
		void onSearchOpened();

		void onSearchTextConfirmed(String query);

		void onSearchClosed();

		void onSearchTextChange(String query);
	}

	/**
	 * Used by showSearch and hideSearch; closeInput fetches its own manager from the context.
	 */
	private InputMethodManager imm;
	private TextView searchView;
	private View backButton;
	private View searchButton;
	private Toolbar baseToolbar;
	private View searchToolbar;
	private List<OnSearchListener> listeners = new ArrayList<OnSearchListener>();
	/**
	 * Non-null only while an animated hide is running. It is cleared by that animation's end
	 * listener, or by showSearch before it cancels the animation.
	 */
	private Animator hideAnimator;

	public SearchToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.widget_search_toolbar, this);
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		backButton = findViewById(R.id.back_button);
		searchButton = findViewById(R.id.clear_button);
		baseToolbar = (Toolbar) findViewById(R.id.baseToolbar);
		searchToolbar = findViewById(R.id.searchBar);
		searchView = (TextView) findViewById(R.id.searchView);
		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A keyboard editor action sends the current text to every listener and hides the
				// keyboard; returning true consumes the action.
				for (OnSearchListener listener : listeners) {
					listener.onSearchTextConfirmed(v.getText().toString());
				}
				closeInput();
				return true;
			}
		});
		searchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String query = s.toString();
				boolean textNotEmpty = query.length() > 0;

				// Text set while the bar is hidden or hiding, such as the clear done in hideSearch,
				// is not reported as a search change.
				if (searchToolbar.getVisibility() == View.VISIBLE && hideAnimator == null) {
					for (OnSearchListener listener : listeners) {
						listener.onSearchTextChange(query);
					}
				}

				// INVISIBLE rather than GONE, so the bar keeps its layout when the text is empty.
				searchButton.setVisibility(textNotEmpty ? View.VISIBLE : View.INVISIBLE);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
		// Despite its id, this button confirms the current text to the listeners instead of
		// clearing it.
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (OnSearchListener listener : listeners) {
					listener.onSearchTextConfirmed(searchView.getText().toString());
					closeInput();
				}
			}
		});
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSearch(true);
			}
		});
	}

	private void closeInput() {
		InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
	}

	/**
	 * Get the center position to reveal the search view. We will find the
	 * "search" menu button. If it's found, we'll use its center. If
	 * not, we'll return the middle of the right edge
	 */
	private Point getRevealCenterX() {
		Point point;
		// The menu item view is searched for among this layout's descendants; it is absent if the
		// toolbar has no such item.
		View v = findViewById(R.id.action_search);
		if (v != null) {
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			int x = location[0] + v.getWidth() / 2;
			int y = location[1] + v.getHeight() / 2;

			// Converts screen coordinates to coordinates relative to this layout. Example: a 96px
			// button at screen (900, 24) gives a centre of (948, 72); with this layout at screen
			// (0, 24), that becomes (948, 48).
			getLocationOnScreen(location);
			x -= location[0];
			y -= location[1];

			point = new Point(x, y);
		} else {
			// Fallback: x equals the full width, so the circle grows from or shrinks toward the
			// right edge.
			point = new Point(getWidth(), getHeight() / 2);
		}

		return point;
	}

	public void addOnSearchListener(OnSearchListener listener) {
		listeners.add(listener);
	}

	public Toolbar getBaseToolbar() {
		return baseToolbar;
	}

	public void hideSearch(boolean animate) {
		// Does nothing if the bar is already hidden or a hide is already animating, so repeated
		// back presses do not restart the animation.
		if (isSearchShowing() && hideAnimator == null) {
			if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Point point = getRevealCenterX();
				// The radius shrinks from the view width to 0, and the bar is only made INVISIBLE
				// when the animation ends.
				Animator animator = ViewAnimationUtils.createCircularReveal(searchToolbar, point.x, point.y, getWidth(),
						0f);
				hideAnimator = animator;
				animator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// cancel() also ends the animation; showSearch clears hideAnimator before
						// cancelling, so this check fails and the reopened bar is not hidden.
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
			// Listeners are told about the close at once, even if the animation is still running.
			for (OnSearchListener listener : listeners) {
				listener.onSearchClosed();
			}
			// Cleared after the bar is already hidden or animating out, so listeners get no
			// empty change.
			searchView.setText("");
			imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		}
	}

	public boolean isSearchShowing() {
		return searchToolbar.getVisibility() == View.VISIBLE;
	}

	public void removeSearchListener(OnSearchListener listener) {
		listeners.remove(listener);
	}

	public void showSearch(boolean animate) {
		showSearch(animate, (String) null);
	}

	public void showSearch(boolean animate, String text) {
		// hideAnimator is cleared before cancel so that the end listener sees a mismatch and
		// leaves the bar visible.
		boolean hiding = hideAnimator != null;
		if (hiding) {
			Animator running = hideAnimator;
			hideAnimator = null;
			running.cancel();
		}
		// The bar is reopened when it is hidden, and also when it is still VISIBLE but animating
		// out.
		if (!isSearchShowing() || hiding) {
			if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Point point = getRevealCenterX();
				Animator animator = ViewAnimationUtils.createCircularReveal(searchToolbar, point.x, point.y, 0f,
						getWidth());
				animator.start();
			}
			searchToolbar.setVisibility(View.VISIBLE);
			// By now the bar is visible and hideAnimator is null, so this text is reported to
			// listeners as a text change; the one-argument overload passes null, which TextView
			// shows as empty.
			searchView.setText(text);
			for (OnSearchListener listener : listeners) {
				listener.onSearchOpened();
			}
			searchView.requestFocus();
			imm.showSoftInput(searchView, 0);
		}
	}
}
