package com.obtato.pop.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup window holding one content view; a touch outside it closes it.
 */
public class PopupWindows {
    protected final PopupWindow mWindow;
    private View rootView;

    public PopupWindows(Context context) {
        mWindow = new PopupWindow(context);
    }

    public void setContentView(View root) {
        rootView = root;
        mWindow.setContentView(root);
    }

    /** Sizes the window to the given layout before it is shown. */
    protected void preShow(ViewGroup.LayoutParams params) {
        if (rootView == null) {
            throw new IllegalStateException("setContentView was not called");
        }
        mWindow.setBackgroundDrawable(new ColorDrawable(0));
        mWindow.setWidth(params != null ? params.width : ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
