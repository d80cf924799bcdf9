/*
 * Card for one project in a list, built from the widget_project_listitem layout with a framed
 * preview image, title, text, avatar and a foreground ripple. Callers fill it through the setters;
 * title and text start hidden and only show once set to a non-null value. Avatar visibility also
 * decides how the text container is aligned.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Orientation;

public class ProjectListItem extends CardView {

	public ProjectListItem(Context context, AttributeSet as) {
		super(context, as);
		// inflate attaches the layout to this card, so the lookups below only work after it.
		inflate(context, R.layout.widget_project_listitem, this);

		imageView = (FramedImgView) findViewById(R.id.framed_img_view);
		title = (WordCapTextView) findViewById(R.id.project_title);
        text = (TextView) findViewById(R.id.project_text);

        overlay = (IconIndicatorOverlay) findViewById(R.id.iconOverlay);
        foreground = (FrameLayout) findViewById(R.id.foreground);
        avatar = (ImageView) findViewById(R.id.userAvatar);
        textContainer = (LinearLayout) findViewById(R.id.text_container);
        text.setVisibility(View.GONE);
        title.setVisibility(View.GONE);

		title.setAutoCapWords(true);
    }

    private FramedImgView imageView;
	private IconIndicatorOverlay overlay;
	private TextView text;
	private WordCapTextView title;

	private FrameLayout foreground;
    private ImageView avatar;
    private LinearLayout textContainer;

    /**
     * Centres the text; showAvatar sets left alignment only when isPublic, otherwise the last
     * gravity stays.
     */
    public void hideAvatar() {
        avatar.setVisibility(GONE);
        textContainer.setGravity(Gravity.CENTER);
    }

    /**
     * Only the foreground ripple drawable changes; delete mode uses the selectable one.
     */
    public void setDeleteMode(boolean deleteMode) {
        if(deleteMode) {
			foreground.setBackgroundResource(R.drawable.fg_item_ripple_selectable);
        }
        else {
			foreground.setBackgroundResource(R.drawable.fg_item_ripple_clickable);
        }

    }

    public void setImageData(String projectUuid, String imageUri, DeviceFrame frame, Orientation orientation, String imageLastModified, int[] screenDimen) {
		imageView.setProject(projectUuid, imageUri, frame, orientation, imageLastModified, screenDimen);
	}

	/**
	 * A null text hides the view instead of showing an empty line.
	 */
	public void setText(String text) {
        this.text.setText(text);
        this.text.setVisibility(text != null ? VISIBLE : GONE);
	}

    public void setTitle(String title) {
        this.title.setText(title);
        this.title.setVisibility(title != null ? VISIBLE : GONE);
    }

    /**
     * A null URL clears the image, so no earlier avatar stays shown.
     */
    public void showAvatar(String avatarUrl, boolean isPublic) {
        avatar.setVisibility(VISIBLE);
        if(avatarUrl != null) {
            ImageService.loadAvatar(getContext(), avatar, avatarUrl);
        }
        else {
            avatar.setImageDrawable(null);
        }

        if(isPublic) {
            textContainer.setGravity(Gravity.LEFT);
        }
    }

}
