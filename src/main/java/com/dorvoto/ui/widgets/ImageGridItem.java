/*
 * Grid cell card that shows a content item's thumbnail with an optional icon overlay, an editing
 * label, and a foreground drawable that switches between normal and selection styles. setContent
 * stores the item and starts loading its thumbnail; the other setters only change what is shown.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.db.entities.Content;
import com.dorvoto.toolbox.ImageUrlUtil;

public class ImageGridItem extends RatioCardView {

    private ImageView imageView;
    private IconIndicatorOverlay overlay;
    private TextView editingLabel;
    private Content content;
    private FrameLayout foreground;

    public ImageGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.widget_image_griditem, this);
        editingLabel = (TextView) findViewById(R.id.currently_editing);
        overlay = (IconIndicatorOverlay) findViewById(R.id.iconOverlay);
        imageView = (ImageView) findViewById(R.id.imageview);
        foreground = (FrameLayout) findViewById(R.id.foreground);
    }

    public Content getContent() {
        // Null until setContent has been called.
        return content;
    }

    public void setContent(int position, Content content) {
        // Stores the content for getContent, then loads the thumbnail URL built from it into the
        // image view.
        this.content = content;
        ImageService.loadThumb(getContext(), imageView,
                ImageUrlUtil.getThumbUrl(getContext(), content));
    }

    public void setNormalMode() {
        foreground.setBackgroundResource(R.drawable.fg_item_ripple_clickable);
    }

    public void setOverlay(int icon, boolean animating) {
        overlay.setOverlayDrawable(icon, animating);
    }

    public void setSelectMode() {
        foreground.setBackgroundResource(R.drawable.fg_item_ripple_selectable);
    }

    public void showCurrentlySelectedLabel(boolean isShowing) {
        // INVISIBLE rather than GONE keeps the label's space, so the card layout does not shift.
        editingLabel.setVisibility(isShowing ? VISIBLE : INVISIBLE);
    }

    public void updateRatio(float ratioX, float ratioY) {
        // Passes height over width, so a 4:3 ratio gives 0.75.
        setLayoutHeightRatio(ratioY / ratioX);
    }
}
