package com.obtato.pop;

/**
 * The attribute sets the legacy custom views read, by view name; each index is the position the
 * view reads it at.
 */
public class AttrIds {
    public static final int[] MaskView = R.styleable.MaskView;
    public static final int[] CheckableImageView = R.styleable.CheckableImageView;
    public static final int[] IndicatorView = R.styleable.IndicatorView;
    public static final int[] PlayMockupView = R.styleable.PlayMockupView;
    public static final int[] RoundCornerImageView = R.styleable.RoundCornerImageView;
    public static final int[] AutoScaleTextView = R.styleable.AutoScaleTextView;
    public static final int[] SquareImageView = R.styleable.SquareImageView;
}
