/*
 * Shows a transition's friendly name in two text views under a view animator and flips between
 * them with showNext whenever the selected state changes, optionally using the transition's own
 * animations. setTransition must come before setSelected, because setSelected loads its animations
 * from the current transition.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.toolbox.Transition;

public class TransitionItem extends RatioFrameLayout {

    private Transition transition;
    private TextView selectedText;
    private TextView unselectedText;
    private boolean selected;
    private CustomViewAnimator switcher;

    public TransitionItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.widget_transition_item, this);
        unselectedText = (TextView) findViewById(R.id.unselected_text);
        selectedText = (TextView) findViewById(R.id.selected_text);
        switcher = (CustomViewAnimator) findViewById(R.id.view_switcher);
    }

    public Transition getTransition() {
        return transition;
    }

    public void setSelected(boolean newSelected, boolean animate) {
        // Flips only on a change, so which child shows depends on the animator starting in step
        // with the initial false state.
        if (selected != newSelected) {
            selected = newSelected;

            // Animations are loaded even when animate is false, and transition must be non-null
            // here.
            Transition.Animations a = transition.load(true);
            if (animate) {
                switcher.setInAnimation(a.in);
                switcher.setOutAnimation(a.out);
            } else {
                switcher.setInAnimation(null);
                switcher.setOutAnimation(null);
            }

            switcher.showNext();
        }
    }

    public void setTransition(Transition newTransition, boolean newSelected) {
        // Compared by reference, so an equal but different object counts as new.
        if (newTransition != transition) {
            transition = newTransition;
            unselectedText.setText(transition.getFriendlyName());
            selectedText.setText(transition.getFriendlyName());

            // A new transition takes its selected state without animation.
            setSelected(newSelected, false);
        } else {
            // For the same transition, becoming selected animates, while deselecting flips without
            // animation.
            setSelected(newSelected, newSelected);
        }
    }
}
