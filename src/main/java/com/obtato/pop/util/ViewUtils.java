/*
 * Static helpers for Android UI work: measuring the screen, deriving a thumbnail size from it,
 * converting dips to pixels, checking an image file's dimensions, adding a dialog fragment once
 * per tag, showing login and error dialogs, and applying a medium Roboto typeface. The methods
 * keep no state and do not call one another, though the Point from obtainDisplaySize fits
 * calculateMockupThumbSize's input.
 */
package com.obtato.pop.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.obtato.pop.R;
import com.obtato.pop.ui.EntryActivity;

public class ViewUtils {
  public static Point obtainDisplaySize(Context context) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // A missing default display yields (0,0), which calculateMockupThumbSize then rejects.
    if (display == null) {
      return new Point();
    }
    // getSize exists from API 13; older releases fall back to the deprecated width and height
    // getters.
    if (Build.VERSION.SDK_INT >= 13) {
      Point outSize = new Point();
      display.getSize(outSize);
      return outSize;
    }
    return new Point(display.getWidth(), display.getHeight());
  }

  /**
   * Returns false and leaves outThumbSize untouched when either point is null or a display side is
   * not positive. Both sides use the same factor, with x from the short side and y from the long
   * one, so the result is portrait in any orientation: 1920x1080 gives x = round(1080*0.30277777)
   * = 327 and y = round(1920*0.30277777) = 581.
   */
  public static boolean calculateMockupThumbSize(Point inDisplaySize, Point outThumbSize) {
    if (inDisplaySize == null || inDisplaySize.x <= 0 || inDisplaySize.y <= 0 || outThumbSize == null) {
      return false;
    }

    float displayShortLength;
    float displayLongLength;

    if(inDisplaySize.x <= inDisplaySize.y) {
      displayShortLength = (float) inDisplaySize.x;
      displayLongLength = (float) inDisplaySize.y;
    } else {
      //display height < displayWidth
      displayShortLength = (float) inDisplaySize.y;
      displayLongLength = (float) inDisplaySize.x;
    }
    outThumbSize.x = Math.round(displayShortLength * 0.30277777F);
    outThumbSize.y = Math.round(displayLongLength * 0.30277777F);
    return true;
  }


  /**
   * Convert unit DIPs to unit pixels.
   * @param dips unit DIP
   * @param context context
   * @return number of pixels.
   */
  public static int convertDips(float dips, Context context) {
    // A null context yields -1, so callers must check before using the result as a size.
    if (context == null) {
      return -1;
    }
    // The cast truncates: 10.5 dips at density 1.5 is 15.75 and becomes 15.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics());
  }

  public static boolean isImageResolutionOk(String path, int width, int height) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Only the header is read, so no pixel memory is allocated; the size lands in outWidth and
    // outHeight while the returned bitmap is null.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(path, options);
    // Both dimensions must match exactly, so an image with width and height swapped does not pass.
    if (width == options.outWidth && height == options.outHeight) {
      return true;
    }
    return false;
  }

  public static void showDialogFragment(FragmentManager f, Fragment frag, String tag, boolean allowStateLoss) {
    // The tag lookup prevents a duplicate fragment; when one is already attached under this tag,
    // frag is simply ignored.
    if (f.findFragmentByTag(tag) == null) {
      FragmentTransaction t = f.beginTransaction();
      t.add(frag, tag);
      // commit throws once state has been saved; commitAllowingStateLoss avoids that, at the cost
      // of the add possibly being lost on restore.
      if (allowStateLoss) {
        t.commitAllowingStateLoss();
      } else {
        t.commit();
      }
    }
  }

  public static void showRequireLoginDialog(final Context context) {
    // Sign-up and login both open EntryActivity with "data.go_entry" plus a flag naming the screen
    // to show; the later button has no handler here.
    new MaterialDialog.Builder(context)
            .content(R.string.plan_require_login)
            .positiveText(R.string.SIGN_UP)
            .neutralText(R.string.LOGIN)
            .negativeText(R.string.LATER)
            .callback(new MaterialDialog.ButtonCallback() {
              @Override
              public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                Intent i = new Intent(context, EntryActivity.class);
                i.putExtra("data.go_sign_up", true);
                i.putExtra("data.go_entry", true);
                context.startActivity(i);
              }

              @Override
              public void onNeutral(MaterialDialog dialog) {
                super.onNeutral(dialog);
                Intent i = new Intent(context, EntryActivity.class);
                i.putExtra("data.go_log_in", true);
                i.putExtra("data.go_entry", true);
                context.startActivity(i);
              }
            })
            .show();
  }

  public static void showErrorDialog(Context context, int contentId) {
    new MaterialDialog.Builder(context)
            .title(R.string.ERROR)
            .content(contentId)
            .positiveText(R.string.OK)
            .show();
  }

  public static void setTextViewRobotoMedium(Context context, TextView text) {
    Typeface tf = TypefaceHelper.get(context, "Roboto-Medium");
    text.setTypeface(tf);
  }

}
