/*
 * Runs a paged tutorial in which a ViewPager backed by TutorialPagerAdapter reports page changes
 * to this activity. The activity redraws a five-marker text indicator and, around the last pages,
 * fades the skip label and indicator in or out. onPageScrolled keeps previousOffset between calls
 * to tell the drag direction. updateIndicator runs once at start for page 0 and again on every
 * page selection.
 */
package com.obtato.pop.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import in.obtato.pop.R;

public class TutorialActivity extends PopActivityBase implements OnPageChangeListener {

  private static final String TAG = TutorialActivity.class.getSimpleName();

  private ViewPager pager;
  private TextView indicator;
  
  LayoutInflater inflater;
  TextView skipLabel;
  /**
   * Offset from the previous onPageScrolled call; comparing the new offset against it shows
   * whether the drag moves forward or back.
   */
  float previousOffset = 0;
  
  /**
   * Created with the activity, so the delayed runnable posted from updateIndicator runs on the
   * main thread.
   */
  Handler handler = new Handler();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tutorial);

    pager = (ViewPager) findViewById(R.id.pager);
    indicator = (TextView) findViewById(R.id.indicator);

    inflater = LayoutInflater.from(this);

    pager.setAdapter(new TutorialPagerAdapter(this));
    pager.setOnPageChangeListener(this);

    updateIndicator(0);
  }




  @Override
  public String getActivityName() {
    return TAG;
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset,
      int positionOffsetPixels) {
    
    // position is the page on the left of the drag, so 4 with a growing offset means moving from
    // the fifth page toward the sixth, and both views fade out if still visible. A shrinking
    // offset under 0.05 means almost back on the fifth page, and they fade back in if hidden.
    if (position == 4) {
      if (previousOffset < positionOffset) {
        // going to the right direction
        if (skipLabel != null && skipLabel.getVisibility() == View.VISIBLE) {
          Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out_fast);
          skipLabel.setVisibility(View.INVISIBLE);
          skipLabel.startAnimation(anim);
          
          indicator.setVisibility(View.INVISIBLE);
          indicator.startAnimation(anim);
        }
      } else if (positionOffset < 0.05) {
        // going to "has-reached" 5th page from 6th page
        if (skipLabel != null && skipLabel.getVisibility() == View.INVISIBLE) {
          Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in_fast);
          skipLabel.setVisibility(View.VISIBLE);
          skipLabel.startAnimation(anim);
          
          indicator.setVisibility(View.VISIBLE);
          indicator.startAnimation(anim);
          
        }
      }
    }
    previousOffset = positionOffset;
  }

  @Override
  public void onPageSelected(int position) {
    updateIndicator(position);
  }
  
  private void updateIndicator(int position) {
    // The sixth page (position 5) hides the indicator at once and posts HideIndicatorRunnable 500
    // ms later.
    if (position == 5) {
      indicator.setVisibility(View.INVISIBLE);
      handler.postDelayed(new HideIndicatorRunnable(this), 500);
    } else {
      indicator.setVisibility(View.VISIBLE);
    }
    
    String text = "";
    String dot = "\u25CF" + " ";
    String hasNone = "\u25CB" + " ";
    // Only five markers are built, so position 5 gives five hasNone markers, while position 2
    // gives hasNone, hasNone, dot, hasNone, hasNone.
    for (int i = 0; i < 5; i++) {
      if (i != position) {
        text += hasNone;
      } else {
        text += dot;
      }
    }
    
    String realText = text.substring(0, text.length());
    indicator.setText(realText);
  }


}
