package com.dorvoto.ui.widgets;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

/** Provides margin behaviour for a view, the margin is equal to the height
 * of the syncStatusBar when it is showing. Without this, the content is 
 * occluded by the syncStatusBar which would prevent interaction. 
 */
public class CoordinateSyncBarMarginBehavior extends CoordinatorLayout.Behavior<View> {

	public CoordinateSyncBarMarginBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only a SyncStatusBar sibling drives the margin.
	 */
	public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
		return dependency instanceof SyncStatusBar;
	}

	public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
		CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();

		int targetBottomMargin = dependency.getHeight();
		boolean modified = false;

		// Returning false when nothing changed avoids an extra layout pass.
		if (layoutParams.bottomMargin != targetBottomMargin) {
			layoutParams.bottomMargin = targetBottomMargin;
			modified =  true;
		}

		return modified;
	}

	/** If the syncStatusBar is ever removed we should remove the margin too.*/
  public void onDependentViewRemoved (CoordinatorLayout parent, View child, View dependency) {

    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();

    // The layout parameters are changed directly, so the margin takes effect on the next layout.
    layoutParams.bottomMargin = 0;   

    super.onDependentViewRemoved(parent,child,dependency);
  }
}
