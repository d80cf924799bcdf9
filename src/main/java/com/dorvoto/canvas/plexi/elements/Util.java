/*
 * Translates between the plain data model, where colours are four floats in RGBA order from 0 to
 * 1, transforms are six-float affine arrays and caps, joins and alignments are strings, and
 * Android's Paint, TextPaint, Matrix and packed ARGB ints. The convert methods write into a
 * caller-supplied output object and return it, so one paint or matrix can be reused across calls.
 * Matrix conversions borrow a nine-float array from Pool and hand it back before returning.
 * getPositionInTree and getElementByPosition are a matched pair: one records a leaf-first index
 * path up the element tree, the other replays it down from the document.
 */
package com.dorvoto.canvas.plexi.elements;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextPaint;

import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.font.TtfFont;
import com.dorvoto.canvas.plexi.model.FillStyleData;
import com.dorvoto.canvas.plexi.model.ItemPropsData;
import com.dorvoto.canvas.plexi.model.StrokeStyleData;
import com.dorvoto.canvas.plexi.model.TextStyleData;
import com.dorvoto.canvas.util.Pool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Responsible for the conversion between our own dataclasses and the classes that Marvel Canvas uses internally. This
 * class uses pooled arrays for temporary values.
 */
public final class Util {

    /**
     * A null style leaves the paint's current colour in place, but the style is still switched to
     * FILL.
     */
    public static final Paint convertFill(FillStyleData style, Paint out) {
        if (style != null) {
            out.setColor(rgbaArrayToArgbColor(style.fillColor));
        }
        out.setStyle(Paint.Style.FILL);
        return out;
    }

    /**
     * Reads the six floats as [a, b, c, d, tx, ty] and lays them out as Android's row-major 3x3 [a
     * c tx; b d ty; 0 0 1]; for example [2, 0, 0, 3, 10, 20] scales x by 2 and y by 3, then
     * translates by (10, 20). A null array resets out to identity.
     */
    public static final Matrix convertMatrix(float[] in, Matrix out) {
        if (in == null) {
            out.reset();
        } else {
            // The borrowed array goes back to the pool once setValues has consumed it, so it must
            // not be kept after this call.
            float[] values = Pool.floatArray9();
            values[0] = in[0];
            values[1] = in[2];
            values[2] = in[4];
            values[3] = in[1];
            values[4] = in[3];
            values[5] = in[5];
            values[6] = 0;
            values[7] = 0;
            values[8] = 1;
            out.setValues(values);
            Pool.recycle(values);
        }

        return out;
    }

    /**
     * Inverse of the overload above: keeps the two affine rows and drops the perspective row,
     * allocating six floats in out.matrix on first use and returning that same array.
     */
    public static final float[] convertMatrix(Matrix in, ItemPropsData out) {
        if (out.matrix == null) {
            out.matrix = new float[6];
        }

        if (in == null) {
            // A null matrix yields all zeros, not the identity values.
            Arrays.fill(out.matrix, 0);
        } else {
            float[] values = Pool.floatArray9();
            in.getValues(values);
            out.matrix[0] = values[Matrix.MSCALE_X];
            out.matrix[1] = values[Matrix.MSKEW_Y];
            out.matrix[2] = values[Matrix.MSKEW_X];
            out.matrix[3] = values[Matrix.MSCALE_Y];
            out.matrix[4] = values[Matrix.MTRANS_X];
            out.matrix[5] = values[Matrix.MTRANS_Y];
            Pool.recycle(values);
        }

        return out.matrix;
    }

    /**
     * The style is always set to STROKE; with a null style every other paint setting stays as it
     * was. A null or unrecognised cap name falls back to BUTT and a null or unrecognised join name
     * to MITER.
     */
    public static final Paint convertStroke(StrokeStyleData style, Paint out) {
        out.setStyle(Paint.Style.STROKE);
        if (style != null) {
            out.setColor(rgbaArrayToArgbColor(style.strokeColor));
            out.setStrokeWidth(style.strokeWidth);
            out.setStrokeMiter(style.miterLimit);

            switch (style.strokeCap == null ? "butt" : style.strokeCap) {
                case "butt":
                    out.setStrokeCap(Paint.Cap.BUTT);
                    break;
                case "round":
                    out.setStrokeCap(Paint.Cap.ROUND);
                    break;
                case "square":
                    out.setStrokeCap(Paint.Cap.SQUARE);
                    break;
                default:
                    out.setStrokeCap(Paint.Cap.BUTT);
            }

            switch (style.strokeJoin == null ? "miter" : style.strokeJoin) {
                case "bevel":
                    out.setStrokeJoin(Paint.Join.BEVEL);
                    break;
                case "round":
                    out.setStrokeJoin(Paint.Join.ROUND);
                    break;
                case "miter":
                    out.setStrokeJoin(Paint.Join.MITER);
                    break;
                default:
                    out.setStrokeJoin(Paint.Join.MITER);
            }
        }
        return out;
    }

    /**
     * Both style and ttfFont are dereferenced, so neither may be null. Letter spacing is only set
     * on API 21 and later, because setLetterSpacing does not exist before Lollipop.
     */
    public static final TextPaint convertTextPaint(TextStyleData style, TtfFont ttfFont, TextPaint out) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            out.setLetterSpacing(style.letterSpacing);
        }
        out.setAntiAlias(true);
        out.setColor(rgbaArrayToArgbColor(style.color));
        out.setTextAlign(getTextAlign(style));
        out.setTypeface(ttfFont.getTypeface());
        out.setTextSize(style.fontSize);
        return out;
    }

    /**
     * Returns the largest rectangle with the object's aspect ratio that fits the box, centred in
     * it. For a box at (0, 0) sized 200x100 and a 400x100 object: ratio 4, scale = max(4/200,
     * 1/100) = 0.02, fit size 200x50, left 0, top 25, giving (0, 25, 200, 75).
     */
    public static final RectF fitInside(float x, float y, float width, float height, float objectWidth, float objectHeight) {
        double objectRatio = (double) objectWidth / objectHeight;
        double tmpWidth = objectRatio;
        double tmpHeight = 1;

        double scale = Math.max(tmpWidth / width, tmpHeight / height);
        double fitWidth = tmpWidth / scale;
        double fitHeight = tmpHeight / scale;

        RectF objectRect = new RectF();
        // The centring offset and the fitted size are truncated to whole pixels before x and y are
        // added.
        objectRect.left = (int) ((width / 2f) - (fitWidth / 2)) + x;
        objectRect.top = (int) ((height / 2f) - (fitHeight / 2)) + y;
        objectRect.right = objectRect.left + (int) fitWidth;
        objectRect.bottom = objectRect.top + (int) fitHeight;

        return objectRect;
    }

    /**
     * Climbs from the element towards the root, recording its index within each parent, so the
     * result is leaf-first: a node that is child 2 of a group that is child 0 of the document
     * gives [2, 0]. A root element gives an empty array.
     */
    public static int[] getPositionInTree(final CanvasElement element) {
        final List<Integer> positionElements = new ArrayList<>();

        CanvasElement current = element;
        CanvasElement parent;

        do {
            if ((parent = current.getParent()) == null) {
                break;
            }

            int position = -1;
            for (int i = 0, l = parent.getChildCount(); i < l; i++) {
                if (parent.getChild(i) == current) {
                    position = i;
                    break;
                }
            }
            // If the node is not found among its parent's children, the walk stops and only the
            // indices gathered so far are returned.
            if (position == -1) {
                break;
            }

            positionElements.add(position);
            current = current.getParent();
        } while (current != null);

        int[] positions = new int[positionElements.size()];

        for (int i = 0; i < positionElements.size(); i++) {
            positions[i] = positionElements.get(i);
        }

        return positions;
    }

    /**
     * Walks the array from its end, so a leaf-first path from getPositionInTree is applied
     * root-first: [2, 0] resolves to first.getChild(0).getChild(2). An empty array returns first
     * itself.
     */
    public static CanvasElement getElementByPosition(CanvasDocument first, int[] index) {
        CanvasElement last = first;
        for (int i = index.length - 1; i >= 0; i--) {
            last = last.getChild(index[i]);
        }
        return last;
    }

    /**
     * A null style throws; a style whose colour array is null gives 0, fully transparent black.
     */
    public static final int getArgbFillColor(FillStyleData style) {
        return rgbaArrayToArgbColor(style.fillColor);
    }

    public static final int getArgbStrokeColor(StrokeStyleData style) {
        return rgbaArrayToArgbColor(style.strokeColor);
    }

    public static final int getArgbTextColor(TextStyleData style) {
        return rgbaArrayToArgbColor(style.color);
    }

    /**
     * Each component is scaled by 255 and truncated, with alpha moved from index 3 to the top
     * byte. For example [1, 0.5, 0, 1] gives A 255, R 255, G 127 and B 0, which is 0xFFFF7F00.
     * Components are expected within 0 to 1, since no clamping is done.
     */
    public static final int rgbaArrayToArgbColor(float[] in) {
        int color = 0;
        if (in != null) {
            color |= ((int) (in[3] * 255)) << 24;
            color |= ((int) (in[0] * 255)) << 16;
            color |= ((int) (in[1] * 255)) << 8;
            color |= ((int) (in[2] * 255)) << 0;
        }
        return color;
    }

    /**
     * The colour array is created only when absent; an existing array is overwritten in place, so
     * anyone holding that array sees the new colour.
     */
    public static final void setArgbFillColor(FillStyleData out, int in) {
        if (out.fillColor == null) {
            out.fillColor = new float[4];
        }
        setColor(out.fillColor, in);
    }

    public static final void setArgbStrokeColor(StrokeStyleData out, int in) {
        if (out.strokeColor == null) {
            out.strokeColor = new float[4];
        }
        setColor(out.strokeColor, in);
    }

    public static final void setArgbTextColor(TextStyleData out, int in) {
        // Guarantees a fill style with a four-float colour exists, left at zeros when freshly
        // created.
        if (out.fillStyle == null) {
            out.fillStyle = new FillStyleData();
        }
        if (out.fillStyle.fillColor == null) {
            out.fillStyle.fillColor = new float[4];
        }
        // This writes out.color, not the fill colour allocated above, allocating it on first use.
        if (out.color == null) {
            out.color = new float[4];
        }
        setColor(out.color, in);
    }

    /**
     * Inverse of rgbaArrayToArgbColor; out needs at least four entries. The unsigned shift keeps
     * alpha positive for ints whose top bit is set. For example 0xFF336699 gives [0.2, 0.4, 0.6,
     * 1.0].
     */
    public static final void setColor(float[] out, int in) {
        out[3] = ((in & 0xff000000) >>> 24) / 255f;
        out[0] = ((in & 0xff0000) >>> 16) / 255f;
        out[1] = ((in & 0xff00) >>> 8) / 255f;
        out[2] = ((in & 0xff) >>> 0) / 255f;
    }

    /**
     * Null or any other alignment maps to "left".
     */
    public static final String getTextAlign(Paint.Align in) {
        return in == Paint.Align.LEFT ? "left" : in == Paint.Align.CENTER ? "center" : in == Paint.Align.RIGHT ? "right" : "left";
    }

    /**
     * The name is compared ignoring case; a null or unknown align gives LEFT, but style itself
     * must not be null.
     */
    public static final Paint.Align getTextAlign(TextStyleData style) {
        return "left".equalsIgnoreCase(style.align) ? Paint.Align.LEFT : "right".equalsIgnoreCase(style.align) ? Paint.Align.RIGHT : "center".equalsIgnoreCase(style.align) ? Paint.Align.CENTER : Paint.Align.LEFT;
    }
}
