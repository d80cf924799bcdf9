/*
 * Builds a horizontally scrolling row of icon tabs. Each added Button is inflated into a tab view
 * that carries the Button as its tag, clicks are passed back as that Button to a single listener,
 * and selection is applied by Button id. Because the viewport is filled and every tab has weight
 * 1, tabs share the width evenly when they fit and scroll when they do not.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvoto.R;

public class FooterTabs extends HorizontalScrollView implements View.OnClickListener {
  private ButtonContainer container;
  private OnButtonClickListener onButtonClickListener;

  public FooterTabs(Context context) {
    this(context, null);
  }

  public FooterTabs(Context context, AttributeSet attrs) {
    super(context, attrs);
    setFillViewport(true);
    container = new ButtonContainer(context);

    addView(container);
  }

  public void addButton(Button button) {
    addButton(button, false);
  }

  public void addButton(Button button, boolean selectMe) {
    // Inflated with no parent, so the layout params built below alone decide its size in the
    // container.
    ViewGroup layout =
        (ViewGroup) inflate(getContext(), R.layout.widget_footer_tab, null);
    layout.setOnClickListener(this);
    ((ImageView) layout.findViewById(R.id.icon_view)).setImageResource(button.iconId);
    layout.setTag(button);

    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);

    container.addView(layout, params);

    if (selectMe) setSelected(button.id);
  }

  @Override public void onClick(View view) {
    Button button = (Button) view.getTag();
    if (onButtonClickListener != null) onButtonClickListener.onClick(button);
  }

  public void setOnButtonClickListener(OnButtonClickListener listener) {
    onButtonClickListener = listener;
  }

  /**
   * Marks every tab whose id matches and clears all the others, so an id that no tab has leaves
   * none selected. A click does not change the selection on its own; the listener has to call
   * this.
   */
  public void setSelected(int id) {
    for (int i = 0; i < container.getChildCount(); i++) {
      View child = container.getChildAt(i);
      Button b = (Button) child.getTag();
      child.setSelected(id == b.id);
    }
  }

  public void setSelected(Button b) {
    setSelected(b.id);
  }

  private class ButtonContainer extends LinearLayout {
    public ButtonContainer(Context context) {
      super(context, null);
      setOrientation(HORIZONTAL);
    }
  }

  public interface OnButtonClickListener {
    void onClick(Button button);
  }

  public static class Button {
    public int id;
    private int iconId;
    private int text;

    public Button(int id, int iconId, int text) {
      this.id = id;
      this.iconId = iconId;
      this.text = text;
    }
  }
}
