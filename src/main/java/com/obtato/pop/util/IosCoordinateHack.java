/*
 * Converts element geometry between the values stored in the provider and the pixel values used on
 * screen, for one project. onCreate must run first to set the project type, either from the saved
 * state bundle or by querying the project's "type" column. Each conversion method logs an error
 * and returns null while the type is unset. onRead records the scaling factor that later
 * conversions multiply or divide by, and types accepted by isRequireHack get an extra factor of
 * SCALE. onSaveInstanceState keeps the type across recreation.
 */
package com.obtato.pop.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.obtato.pop.popapp.data.ElementData;
import com.obtato.pop.popapp.data.MockupGesture;
import com.obtato.pop.popapp.data.MockupTransition;
import com.obtato.pop.provider.PopContract;

import java.util.regex.Pattern;

/**
 * Converts element coordinates between stored values and screen pixels.
 * For iPhone and iPad projects the stored coordinates are scaled by 2.
 */
public class IosCoordinateHack {

    private static final String TAG = "ios-coordinate-hack";
    private static final String STATE_PROJECT_TYPE = "projectType";
    private static final int SCALE = 2;

    private String projectType;
    private Context context;
    /**
     * Set only by onRead; until a row has been read, getRealXY, getRawXY, onWrite and the
     * getConverted methods use 1, so call onRead before converting.
     */
    private float mScaling = 1f;  // use this to convert from image mockup size
    private static Pattern pattern = null;

    public IosCoordinateHack(Context activity) {
        this.context = activity;
    }

    public void onCreate(Bundle savedInstanceState, String projectId) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PROJECT_TYPE)) {
            projectType = savedInstanceState.getString(STATE_PROJECT_TYPE);
        } else {
            // A null type is only logged; every later conversion then returns null.
            projectType = loadProjectType(PopContract.Projects.buildProjectUri(projectId));
            if (projectType == null) {
                Log.e(TAG, "cannot load project id=" + projectId);
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved when the type is unknown, so recreation repeats the query in onCreate.
        if (projectType != null) {
            outState.putString(STATE_PROJECT_TYPE, projectType);
        }
    }

    public ElementData onRead(Cursor c, float scaling) {
        ElementData e = null;
        if (projectType == null) {
            Log.e(TAG, "expect projectType != null");
        } else {
            mScaling = scaling;
            MockupTransition tran = MockupTransition.FADE;
            // Missing or empty transition and gesture columns fall back to FADE and TAP.
            String tranStr = c.getString(c.getColumnIndexOrThrow("transition"));
            if (tranStr != null && tranStr.isEmpty() == false) {
                tran = MockupTransition.getEnum(tranStr);
            }

            MockupGesture gesture = MockupGesture.TAP;
            String typeGesture = c.getString(c.getColumnIndexOrThrow("gesture"));
            if (typeGesture != null && !typeGesture.isEmpty()) {
                gesture = MockupGesture.getEnum(typeGesture);
            }

            // Each stored float is multiplied by scaling and then cast, truncating toward zero: x
            // 10.7 at scaling 1.5 gives 16.05, stored as 16.
            e = new ElementData(
                    c.getString(c.getColumnIndexOrThrow("client_id")),
                    (int) (c.getFloat(c.getColumnIndexOrThrow("x")) * mScaling),
                    (int) (c.getFloat(c.getColumnIndexOrThrow("y")) * mScaling),
                    (int) (c.getFloat(c.getColumnIndexOrThrow("w")) * mScaling),
                    (int) (c.getFloat(c.getColumnIndexOrThrow("h")) * mScaling),
                    c.getString(c.getColumnIndexOrThrow("link_to")),
                    tran,
                    gesture,
                    c.getString(c.getColumnIndex("is_auto_link_back")).equals("true")
            );

            // The factor applies after the int cast, so a stored x of 10.7 at scaling 1.5 becomes
            // 16 and then 32 for a matching type.
            if (isRequireHack(projectType)) {
                e.x = e.x * SCALE;
                e.y = e.y * SCALE;
                e.w = e.w * SCALE;
                e.h = e.h * SCALE;
            }
        }
        return e;
    }

    /**
     * Opposite direction to getRawXY: multiplies by mScaling, and also by SCALE for matching
     * types. With scaling 1.5 and a matching type, (10, 4) becomes (30, 12).
     */
    public Point getRealXY(int x, int y) {
        Point result = null;
        if (projectType == null) {
            Log.e(TAG, "expect projectType != null");
        } else {
            result = new Point();
            if (isRequireHack(projectType)) {
                result.x = (int) (x * mScaling * SCALE);
                result.y = (int) (y * mScaling * SCALE);
            } else {
                result.x = (int) (x * mScaling);
                result.y = (int) (y * mScaling);
            }
        }
        return result;
    }

    /**
     * Divides screen coordinates back down and truncates; with scaling 1.5 and a matching type,
     * (31, 13) gives (10, 4), since 31/3 is about 10.33 and 13/3 about 4.33.
     */
    public Point getRawXY(int x, int y) {
        Point result = null;
        if (projectType == null) {
            Log.e(TAG, "expect projectType != null");
        } else {
            result = new Point();
            if (isRequireHack(projectType)) {
                result.x = (int) (x / mScaling / SCALE);
                result.y = (int) (y / mScaling / SCALE);
            } else {
                result.x = (int) (x / mScaling);
                result.y = (int) (y / mScaling);
            }
        }
        return result;
    }

    // converts the element back to stored coordinates
    public ContentValues onWrite(ElementData e) {
        ContentValues result = null;
        if (projectType == null) {
            Log.e(TAG, "expect projectType != null");
        } else {
            result = new ContentValues();
            // Values are divided as floats and stored without rounding: x 32 at scaling 1.5 on a
            // matching type is written as about 10.67.
            if (isRequireHack(projectType)) {
                result.put("x", e.x / mScaling / SCALE);
                result.put("y", e.y / mScaling / SCALE);
                result.put("w", e.w / mScaling / SCALE);
                result.put("h", e.h / mScaling / SCALE);
            } else {
                result.put("x", e.x / mScaling);
                result.put("y", e.y / mScaling);
                result.put("w", e.w / mScaling);
                result.put("h", e.h / mScaling);
            }

            // link to
            if (!TextUtils.isEmpty(e.link_mockup_id)) {
                result.put("link_to", e.link_mockup_id);
            }

            // transition
            if (null != e.transition) {
                result.put("transition", e.transition.toString());
            }
        }
        return result;
    }


    /**
     * Applies the same division as onWrite to x and y but truncates to int, giving stored-unit
     * coordinates; getConvertedWH does the same with w and h.
     */
    public Point getConvertedXY(ElementData elementData) {
        Point result = null;
        if (projectType == null) {
            Log.e(TAG, "expect projectType != null");
        } else {
            result = new Point();
            if (isRequireHack(projectType)) {
                result.x = (int) (elementData.x / mScaling / SCALE);
                result.y = (int) (elementData.y / mScaling / SCALE);
            } else {
                result.x = (int) (elementData.x / mScaling);
                result.y = (int) (elementData.y / mScaling);
            }
        }
        return result;
    }

    public Point getConvertedWH(ElementData elementData) {
        Point result = null;
        if (projectType == null) {
            Log.e(TAG, "expect projectType != null");
        } else {
            result = new Point();
            if (isRequireHack(projectType)) {
                result.x = (int) (elementData.w / mScaling / SCALE);
                result.y = (int) (elementData.h / mScaling / SCALE);
            } else {
                result.x = (int) (elementData.w / mScaling);
                result.y = (int) (elementData.h / mScaling);
            }
        }
        return result;
    }

    /**
     * Static form of onWrite's coordinate step for callers without an instance. The caller passes
     * the type and scaling, and result is filled in place; with a null type it is left untouched.
     * Unlike onWrite it writes no link or transition.
     */
    public static void writeElementData(String currentType, ElementData elementData, float currentScaling, ContentValues result) {
        if (currentType == null) {
            Log.e(TAG, "expect projectType != null");
        } else {
            if (isRequireHack(currentType)) {
                result.put("x", elementData.x / currentScaling / SCALE);
                result.put("y", elementData.y / currentScaling / SCALE);
                result.put("w", elementData.w / currentScaling / SCALE);
                result.put("h", elementData.h / currentScaling / SCALE);
            } else {
                result.put("x", elementData.x / currentScaling);
                result.put("y", elementData.y / currentScaling);
                result.put("w", elementData.w / currentScaling);
                result.put("h", elementData.h / currentScaling);
            }
        }
    }

    private String loadProjectType(Uri project) {
        String type = null;

        String[] PROJECT_PROJECTION = new String[]{
                "type"
        };

        ContentResolver cr = context.getContentResolver();
        // Only the "type" column is requested; a null cursor or empty result leaves the type null.
        Cursor cProject = cr.query(project, PROJECT_PROJECTION, null, null, null);
        if (null != cProject) {
            if (cProject.getCount() > 0 && cProject.moveToFirst()) {
                type = cProject.getString(0);
            }
            cProject.close();
        }

        return type;
    }

    private static boolean isRequireHack(String type) {
        boolean result = false;
        if (!TextUtils.isEmpty(type)) {
            String lowerCase = type.toLowerCase();
            // The match is case-insensitive. "ipad" must be the whole value, while "iphone" may
            // appear anywhere, so a type containing "iphone" plus other text qualifies but "ipad"
            // with extra text does not.
            if ("ipad".equals(lowerCase) || lowerCase.contains("iphone")) {
                result = true;
            }
        }
        return result;
    }
}
