/*
 * An ImageView subclass that adds no behavior. Its constructors pass straight through, so it can
 * be created in code or inflated from XML.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
