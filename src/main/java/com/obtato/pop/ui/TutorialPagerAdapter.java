/*
 * Builds each tutorial page as a centred TextView holding one string from the tutorial_pages
 * array. The constructor also finds the skip label in the activity's layout, stores it on the
 * activity and makes it finish the activity. The adapter must therefore be created after the
 * activity's content view is set, because otherwise findViewById returns null and the listener
 * call throws.
 */
package com.obtato.pop.ui;

import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtato.pop.R;

/**
 * The six tutorial pages; the last one closes the tutorial when tapped, and the skip label closes
 * it from any page.
 */
class TutorialPagerAdapter extends PagerAdapter {
    private final TutorialActivity activity;
    private final String[] pages;

    TutorialPagerAdapter(final TutorialActivity activity) {
        this.activity = activity;
        pages = activity.getResources().getStringArray(R.array.tutorial_pages);
        // The label is stored on the activity so other code, such as the runnable that hides it on
        // the last page, can reach it.
        activity.skipLabel = (TextView) activity.findViewById(R.id.skip);
        activity.skipLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    @Override
    public int getCount() {
        // The page count follows the string array, so adding a string adds a page.
        return pages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView page = new TextView(activity);
        page.setGravity(Gravity.CENTER);
        page.setText(pages[position]);
        // Only the last position closes on tap; with a single-string array, that page is also the
        // first.
        if (position == pages.length - 1) {
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
        // The page view itself is the key object, which isViewFromObject compares by identity and
        // destroyItem removes.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
