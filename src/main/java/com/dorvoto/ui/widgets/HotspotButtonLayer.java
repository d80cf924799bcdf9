/*
 * Overlays a small link and delete button panel on the hotspot editor, placed next to the frame of
 * the chosen hotspot and kept inside the layer's bounds. onShowHotSpotButtons stores the hotspot
 * and positions the panel, the two buttons hand that hotspot to the editor given to setEditor, and
 * updateHotspot swaps in the fresh copy by uuid or hides the panel when the hotspot is gone.
 * setEditor must be called before any button is clicked, because onClick calls the editor without
 * checking it.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.app.activities.HotspotEditorFragment;
import com.dorvoto.db.entities.HotSpot;

import java.util.Iterator;
import java.util.List;

public class HotspotButtonLayer extends FrameLayout implements View.OnClickListener {
  private View buttons;

  private HotSpot hotspot;
  private int padding;
  private FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
      LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
  );
  private Animation animTop;
  private Animation animBot;
  private TextView removeText;
  private HotspotEditorFragment parent;

  public HotspotButtonLayer(Context context, AttributeSet attrs) {
    super(context, attrs);

    buttons = inflate(context, R.layout.widget_hotspot_buttons, null);
    buttons.setLayoutParams(params);
    padding =
        (int) getResources().getDimension(R.dimen.hotspot_editor_buttons_margin);
    removeText = (TextView) buttons.findViewById(R.id.hotspot_remove_btn_txt);

    addView(buttons);
    // Kept INVISIBLE rather than GONE so the panel is still measured, and its width and height are
    // known when it is first positioned.
    buttons.setVisibility(INVISIBLE);

    // Pivots at bottom centre so the panel grows up from the edge nearest a hotspot below it;
    // animBot pivots at top centre for when the panel sits under the hotspot.
    animTop =
        new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f,
            Animation.RELATIVE_TO_SELF, 1f);
    animTop.setDuration(200);
    animBot =
        new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f,
            Animation.RELATIVE_TO_SELF, 0f);
    animBot.setDuration(200);
  }

  /**
   * When max is below min, as with a panel larger than the layer, the result is max.
   */
  private int clamp(int val, int min, int max) {
    return Math.min(Math.max(val, min), max);
  }

  @Override public void onClick(View view) {
    if (hotspot == null) return;

    if (view.getId() == R.id.link_button) {
      parent.onLinkHotspot(parent, hotspot);
    } else {
      parent.onDeleteHotspot(parent, hotspot);
    }
  }

  public void onHideHotSpotButtons() {
    buttons.setVisibility(INVISIBLE);
  }

  public void onShowHotSpotButtons(HotSpot hotspot, Rect frame) {
    this.hotspot = hotspot;

    removeText.setText(hotspot.isClone() ? R.string.hotspot_button_remove_all : R.string.hotspot_button_remove_normal);

    // Traced with a 1000-pixel-high layer, a 100-pixel panel and padding 20: a frame with top 50
    // and bottom 200 has 800 free below and only 50 above, so the panel goes at 220 with animBot;
    // a frame with top 500 puts the panel at 500 - 20 - 100 = 380 with animTop.
    int top = frame.top;
    Animation anim = animTop;
    // Show the buttons below the hotspot only when there is no room above it
    if (getHeight() - frame.bottom >= buttons.getHeight() + padding && top <= buttons.getHeight() + padding) {
      top = clamp(frame.bottom + padding, 0, getHeight() - buttons.getHeight());
      anim = animBot;
    } else {
      top = clamp(frame.top - padding - buttons.getHeight(), 0, getHeight() - buttons.getHeight());
    }
    // Centres the panel on the frame before clamping; a frame centred at x 30 with a 200-wide
    // panel gives -70, which is clamped to 0.
    int horizontal = frame.centerX() - buttons.getWidth() / 2;

    horizontal = clamp(horizontal, 0, getWidth() - buttons.getWidth());
    params.setMargins(horizontal, top, 0, 0);

    buttons.setLayoutParams(params);
    requestLayout();
    buttons.setVisibility(VISIBLE);
    buttons.startAnimation(anim);
    // Listeners are attached again on every show; onClick does nothing once updateHotspot has
    // cleared the hotspot.
    buttons.findViewById(R.id.link_button).setOnClickListener(this);
    buttons.findViewById(R.id.delete_button).setOnClickListener(this);
  }

  public void setEditor(HotspotEditorFragment hotspotEditorFragment) {
    parent = hotspotEditorFragment;
  }

  /**
   * A null list hides the panel and clears the hotspot. Otherwise the stored hotspot is replaced
   * by the entry with the same uuid, so later clicks act on current data.
   */
  public void updateHotspot(List<HotSpot> hotspots) {
    if (hotspots == null) {
      onHideHotSpotButtons();
      hotspot = null;
      return;
    }

    if (hotspot == null) return;
    for (HotSpot spot : hotspots) {
      if (spot.uuid.equals(hotspot.uuid)) {
        hotspot = spot;
        return;
      }
    }

    // Got here? Then the hotspot wasn't in the list.
    onHideHotSpotButtons();
    hotspot = null;
  }
}
