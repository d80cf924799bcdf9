/*
 * Shows a row of text tabs inside a horizontal scroller and draws a bar under the selected one,
 * sliding it between tabs with a Scroller. Tabs are TextView children of an inner horizontal
 * LinearLayout, each tagged with its own index. A click or setCurrentTab changes currentTab and
 * recolours the texts, and onDraw places the bar at the tab's position or, while the Scroller
 * runs, at its current offset. Colours and bar height come from the Android text attributes and
 * the IndicatorView attribute set.
 */
package com.obtato.pop.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.obtato.pop.AttrIds;

public class IndicatorView extends HorizontalScrollView implements View.OnClickListener {
    private LinearLayout tabContainer;

    private static final int[] STYLE_ATTRS = new int[]{
            android.R.attr.textSize,
            android.R.attr.textColor
    };
    private int textSize = 14;
    /**
     * Selected text colour, read from android:textColor.
     */
    private int selectedColor = 0xff666666;
    /**
     * Unselected text colour, read from IndicatorView attribute index 3.
     */
    private int normalColor = 0xff666666;

    private int currentTab = 0;
    private Paint indicatorPaint;
    private int indicatorColor = 0xff666666;
    private int indicatorHeight = 8;

    private int indicatorPadding = 24;
    //动画
    private Scroller scroller;

    private int direction = 1;

    //设置最后是向左还是向右划过去的
    private IndicatorAlignment directionAlignment = IndicatorAlignment.CENTER;

    private TabClickListener tabClickListener = null;

    public IndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.horizontalScrollViewStyle);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        // Fill viewport stretches the tab container to at least the scroller's width.
        setFillViewport(true);
        //设置tab容器
        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setLayoutParams(new LayoutParams(-1, -1));
        addView(tabContainer);
        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);
        scroller = new Scroller(context, new AccelerateDecelerateInterpolator());
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // The 8dp and 24dp defaults are turned into pixels before serving as fallbacks for the
        // attribute reads below.
        indicatorHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, indicatorHeight, displayMetrics);
        indicatorPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, indicatorPadding, displayMetrics);
        TypedArray a = context.obtainStyledAttributes(attrs, STYLE_ATTRS);
        textSize = a.getDimensionPixelSize(0, textSize);
        selectedColor = a.getColor(1, selectedColor);
        a.recycle();
        // Indices follow AttrIds.IndicatorView: 0 bar colour, 1 bar height, 2 padding, 3
        // unselected text colour.
        a = context.obtainStyledAttributes(attrs, AttrIds.IndicatorView);
        indicatorColor = a.getColor(0, indicatorColor);
        indicatorHeight = a.getDimensionPixelSize(1, indicatorHeight);
        normalColor = a.getColor(3, normalColor);
        indicatorPadding = a.getDimensionPixelSize(2, indicatorPadding);
        a.recycle();
        indicatorPaint.setColor(indicatorColor);
    }

    /**
     * Out-of-range indexes are ignored and every child must be a TextView; no slide starts here,
     * so the bar redraws at the new tab unless a slide from onClick is still running.
     */
    public void setCurrentTab(int tab) {
        if (tab >= tabContainer.getChildCount() || tab < 0) {
            return;
        }
        currentTab = tab;
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            TextView childTv = (TextView) tabContainer.getChildAt(i);
            if (i == currentTab) {
                childTv.setTextColor(selectedColor);
            } else {
                childTv.setTextColor(normalColor);
            }
        }
        invalidate();
    }

    public void setTabClickListener(TabClickListener tabClickListener){
        this.tabClickListener = tabClickListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //获得TAB中的子View
        View currentTabView = tabContainer.getChildAt(currentTab);
        if (currentTabView == null) {
            return;
        }
        // During a slide the bar takes the new tab's width and the Scroller's x, and invalidate
        // keeps frames coming until it ends; after that the else branch pins the bar to the tab's
        // left edge.
        if (scroller.computeScrollOffset()) {
            if (directionAlignment == IndicatorAlignment.RIGHT) {
                // Moving right, currX runs from the old tab's left to the new one's: old left 0,
                // new left 300 and width 150 slide the bar from 0..150 to 300..450.
                canvas.drawRect(scroller.getCurrX(), this.getHeight()
                                - indicatorHeight,
                        currentTabView.getWidth() + scroller.getCurrX() , this.getHeight(),
                        indicatorPaint);
            } else if (directionAlignment == IndicatorAlignment.LEFT) {
                // Moving left, the scroll start was shifted back by the new width and this adds it
                // again: old left 300, new left 0, width 150 scroll from 150 to -150, so the bar's
                // left runs from 300 to 0.
                canvas.drawRect(currentTabView.getWidth() + scroller.getCurrX() , this.getHeight()
                                - indicatorHeight,
                        currentTabView.getWidth() + scroller.getCurrX() + currentTabView.getWidth() ,
                        this.getHeight(), indicatorPaint);
            }
            invalidate();
        } else {
            canvas.drawRect(currentTabView.getLeft() , this.getHeight()
                            - indicatorHeight,
                    currentTabView.getLeft() + currentTabView.getWidth() ,
                    this.getHeight(), indicatorPaint);
        }
    }

    @Override
    public void onClick(View view) {
        // Each tab's tag must be its Integer index in the container, or this unboxing cast fails.
        int tag = (int)view.getTag();
        TextView newTabView = (TextView) tabContainer.getChildAt(tag);
        TextView oldTabView = (TextView) tabContainer.getChildAt(currentTab);
        //防重复点击
        if (tag != currentTab && newTabView != null) {
            //新tab的子view
            scroller.forceFinished(true);
            newTabView.setTextColor(selectedColor);
            oldTabView.setTextColor(normalColor);
            if (tag > currentTab) {
                scroller.startScroll(oldTabView.getLeft(),
                        0, newTabView.getLeft() - oldTabView.getLeft(), 0);
                directionAlignment = IndicatorAlignment.RIGHT;
            } else {
                scroller.startScroll(oldTabView.getLeft() - newTabView.getWidth(),
                        0, newTabView.getLeft() - oldTabView.getLeft(), 0);
                directionAlignment = IndicatorAlignment.LEFT;
            }
            currentTab = tag;
            invalidate();
            // The listener only hears of real changes, after currentTab already holds the new
            // index.
            if(tabClickListener != null){
                tabClickListener.onTabClick(currentTab);
            }
        }
    }


}
