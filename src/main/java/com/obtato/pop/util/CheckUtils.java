/*
 * Gates features on network and account state, and classifies a project's ownership for the
 * current user. Both methods read the current user id from shared preferences and ask
 * DatabaseUtils about that user or project. isVerifiedUser returns one of the STATUS_ constants,
 * and getState returns 1, 2 or 3.
 */
package com.obtato.pop.util;

import android.content.Context;
import android.widget.Toast;

import com.obtato.pop.R;

public class CheckUtils {

    /**
     * Result codes of isVerifiedUser; only STATUS_OK means every check passed.
     */
    public static final int STATUS_NOT_VERIFIED = 0;
    public static final int STATUS_NO_NETWORK = 1;
    public static final int STATUS_NO_LOGIN = 2;
    public static final int STATUS_OK = 3;

    private static final String TAG = CheckUtils.class.getSimpleName();

    /**
     * Check if the user is verified and the device is connected to internet
     * @param context current context
     * @return STATUS_OK if online and verified, otherwise STATUS_NO_NETWORK,
     * STATUS_NO_LOGIN or STATUS_NOT_VERIFIED
     */
    public static int isVerifiedUser(Context context) {
        // Starts as STATUS_OK and is replaced by the first failing check. The checks run in the
        // order network, trial user, verification, so an offline trial user gets
        // STATUS_NO_NETWORK.
        int checkResult = STATUS_OK;

        if (!InternetUtils.isOnline(context)) {
            Log.d(TAG, "no interconnection, abort sync");
            // Only the offline case shows a toast; the other failures just log, so callers must
            // give their own feedback.
            Toast.makeText(context, R.string.ERROR_NO_INTERNET, Toast.LENGTH_SHORT).show();
            checkResult = STATUS_NO_NETWORK;
        }
        else {
            String CURRENT_USER_ID = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
            // The "trial-user" id skips the database lookup and is reported as not logged in.
            if ("trial-user".equals(CURRENT_USER_ID)) {
                Log.d(TAG, "this user is trial user, can't use this feature");
                checkResult = STATUS_NO_LOGIN;
            }
            else {
                // check user verify
                if (!DatabaseUtils.isUserVerified(context, CURRENT_USER_ID)) {
                    Log.d(TAG, "User email not verified");
                    checkResult = STATUS_NOT_VERIFIED;
                }
            }
        }

        return checkResult;
    }

    public static int getState(Context context, String projectClientId) {
        int state;

        String userId = DatabaseUtils.getProjectUserId(context, projectClientId);
        String currentUserId = PreferenceUtils.getStringSharePreference(context, "com.obtato.pop.pref.CURRENT_USER_ID");
        // 1: own editable project, 2: own read-only project, 3: project of another user
        if (currentUserId.equals(userId)) {
            // Editability is only consulted for the current user's own projects; a null project
            // user id falls through to state 3.
            boolean isEditable = DatabaseUtils.isEditable(context, projectClientId);
            state = isEditable ? 1 : 2;
        }
        else {
            state = 3;
        }
        return state;
    }
}
