// Stand-in for net.margaritov.preference.colorpicker.ColorPickerDialog (the colour picker library): a dialog,
// built from plain views, with a red, a green and a blue slider over a swatch of the picked colour; its OK
// button hands the colour (with the starting colour's alpha) to the listener and closes the dialog.
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * This stub picks the colour with red, green and blue sliders and an OK button, while the
 * library's dialog uses a saturation-value panel with a hue bar and confirms on a tap of its
 * new-colour panel.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final int mAlpha;
    private final SeekBar[] mChannels = new SeekBar[3];
    private final View mSwatch;
    private OnColorChangedListener mListener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        mAlpha = Color.alpha(initialColor);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        mSwatch = new View(context);
        root.addView(mSwatch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding * 3));

        int[] values = {Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
        for (int i = 0; i < mChannels.length; i++) {
            SeekBar bar = new SeekBar(context);
            bar.setMax(255);
            bar.setProgress(values[i]);
            bar.setOnSeekBarChangeListener(this);
            root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mChannels[i] = bar;
        }

        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onColorChanged(getColor());
                }
                dismiss();
            }
        });
        root.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        mSwatch.setBackgroundColor(getColor());
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    /**
     * This is private here, unlike the library's dialog, whose getColor is public.
     */
    private int getColor() {
        return Color.argb(mAlpha, mChannels[0].getProgress(), mChannels[1].getProgress(), mChannels[2].getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mSwatch.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
