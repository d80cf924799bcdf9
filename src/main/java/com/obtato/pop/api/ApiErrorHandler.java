/*
 * Turns parsed server error codes into MaterialDialog messages shown on the given context. handle
 * dispatches on the error's type: simple codes are looked up in a static code-to-string-resource
 * table, compound errors use only the first field entry, and anything left unhandled falls back to
 * a generic unknown-error dialog. handleLoginFailed adds a login-specific path for a 401 from the
 * token endpoint. Each call shows at most one dialog.
 */
package com.obtato.pop.api;

import android.content.ContextWrapper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obtato.pop.R;
import com.obtato.pop.rest.ServerResponse;
import com.obtato.pop.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiErrorHandler {
    private static final boolean DEBUG_LOG = false;
    private static final String TAG = "api-error-handler";
    private ContextWrapper contextWrapper;
    /**
     * Shared by all instances and filled only once, by the first constructor call; keys are the
     * string codes from ApiErrorStatus and values are string resource ids, and codes with no key
     * produce no dialog of their own.
     */
    private static Map<String, Integer> CODE_TO_MESSAGE = null;

    public ApiErrorHandler(ContextWrapper contextWrapper) {
        if (CODE_TO_MESSAGE == null) {
            CODE_TO_MESSAGE = new HashMap<>();
            CODE_TO_MESSAGE.put(ApiErrorStatus.EXPECT_CREDIT_CARD, R.string.error_msg_20);
            CODE_TO_MESSAGE.put(ApiErrorStatus.EXPECT_EMAIL, R.string.error_msg_21);
            CODE_TO_MESSAGE.put(ApiErrorStatus.EXPECT_IP, R.string.error_msg_22);
            CODE_TO_MESSAGE.put(ApiErrorStatus.EXPECT_LOWERCASE, R.string.error_msg_23);
            CODE_TO_MESSAGE.put(ApiErrorStatus.EXPECT_UPPERCASE, R.string.error_msg_24);
            CODE_TO_MESSAGE.put(ApiErrorStatus.EXPECT_URL, R.string.error_msg_25);
            CODE_TO_MESSAGE.put(ApiErrorStatus.EXPECT_UUID, R.string.error_msg_26);
            CODE_TO_MESSAGE.put(ApiErrorStatus.EXPECT_EQUALS, R.string.error_msg_38);
            CODE_TO_MESSAGE.put(ApiErrorStatus.CUSTOM_ERROR, R.string.dlg_unknown_error_msg);

            CODE_TO_MESSAGE.put(ApiErrorStatus.EMAIL_TAKEN, R.string.error_msg_41);
            CODE_TO_MESSAGE.put(ApiErrorStatus.EMAIL_NOT_VERIFIED, R.string.error_msg_42);

            // INVALID_API_VERSION also has an entry, but handleSimpleError checks it first and
            // shows the update dialog instead.
            CODE_TO_MESSAGE.put(ApiErrorStatus.INVALID_API_VERSION, R.string.error_msg_47);

            CODE_TO_MESSAGE.put(ApiErrorStatus.CANNOT_SEND_EMAIL, R.string.error_msg_410);
            CODE_TO_MESSAGE.put(ApiErrorStatus.DATA_NOT_EDITABLE, R.string.error_msg_411);

            CODE_TO_MESSAGE.put(ApiErrorStatus.INVALID_USER_NAME_LENGTH, R.string.error_msg_02);
            CODE_TO_MESSAGE.put(ApiErrorStatus.INVALID_PASSWORD, R.string.error_msg_03);

        }
        this.contextWrapper = contextWrapper;
    }

    /**
     * Example: a SIMPLE error '21' shows error_msg_21 with no title; a SIMPLE code missing from
     * the table, such as '48', makes handleSimpleError return false and the generic dialog appears
     * instead.
     */
    public void handle(final ApiErrorStatus error) {
        if (error == null) {
            Log.e(TAG, "handle: Invalid error:" + error);
            return;
        }

        boolean handled = false;
        // An UNKNOWN type falls into the else branch, which shows the generic dialog once and
        // marks the error as handled.
        if (error.type == ApiErrorStatus.TYPE.SIMPLE) {
            handled = handleSimpleError(error.simpleError);
        } else if (error.type == ApiErrorStatus.TYPE.COMPOUND) {
            handled = handleCompoundError(error.compoundError);
        } else {
            String title = contextWrapper.getString(R.string.UNKNOWN_ERROR);
            String message = contextWrapper.getString(R.string.dlg_unknown_error_msg);
            String positiveText = contextWrapper.getString(R.string.OK);
            notifyErrorMessage(title, message, positiveText);
            handled = true;
        }
        if (!handled) {
            String title = contextWrapper.getString(R.string.UNKNOWN_ERROR);
            String message = contextWrapper.getString(R.string.dlg_unknown_error_msg);
            String positiveText = contextWrapper.getString(R.string.OK);
            notifyErrorMessage(title, message, positiveText);
        }
    }

    /**
     * The first branch can only succeed for a 400 response, since ApiErrorStatus.parse returns
     * null for other codes; so a 401 from the token endpoint falls through to the
     * no-authentication message, and any other failure or a non-ApiCallException gets the generic
     * dialog.
     */
    public void handleLoginFailed(String userName, Exception exception) {
        boolean handled = false;
        if (exception instanceof ApiCallException) {
            final ServerResponse response = ((ApiCallException) exception).getServerResponse();
            if (response != null) {
                ApiErrorStatus error = ApiErrorStatus.parse(response);
                if (error != null) {
                    handle(error);
                    handled = true;
                }
            }
            // Matches by substring, so any URL containing TOKEN_API, including longer paths under
            // it, qualifies.
            if (!handled
                    && ((ApiCallException) exception).getUrl() != null
                    && ((ApiCallException) exception).getUrl().contains(ApiConfig.TOKEN_API)
                    && response.code == 401) {// Try to login with username/password but got a 401 from server

                String message = contextWrapper.getString(R.string.error_no_authentication_challenge);
                String positiveText = contextWrapper.getString(R.string.OK);
                notifyErrorMessage(null, message, positiveText);
                handled = true;
            }
        }
        if (!handled) {
            String title = contextWrapper.getString(R.string.UNKNOWN_ERROR);
            String message = contextWrapper.getString(R.string.dlg_unknown_error_msg);
            String positiveText = contextWrapper.getString(R.string.OK);
            notifyErrorMessage(title, message, positiveText);

        }
    }

    /**
     * Returns true only when a dialog was shown; a null or unlisted code returns false so the
     * caller shows the generic dialog.
     */
    protected boolean handleSimpleError(String simpleError) {
        boolean handled = false;
        if (ApiErrorStatus.INVALID_API_VERSION.equals(simpleError)) {
            onInvalidApiVersion();
            handled = true;
        } else if (CODE_TO_MESSAGE.containsKey(simpleError)) {
            int resId = CODE_TO_MESSAGE.get(simpleError);
            String message = contextWrapper.getString(resId);
            String positiveText = contextWrapper.getString(R.string.OK);
            notifyErrorMessage(null, message, positiveText);
            handled = true;
        }
        return handled;
    }

    /**
     * Uses only the first entry, which is the last field name reported by the parser. Example:
     * errors ['21','99'] produce just the error_msg_21 text under the unknown-error title, while
     * ['99'] alone returns false.
     */
    protected boolean handleCompoundError(List<ApiErrorStatus.ErrorEntry> errors) {
        boolean result = false;
        if (errors != null && !errors.isEmpty()) {
            ApiErrorStatus.ErrorEntry entry = errors.get(0);
            String title = contextWrapper.getString(R.string.UNKNOWN_ERROR);
            String positiveText = contextWrapper.getString(R.string.OK);
            StringBuilder message = new StringBuilder();
            // Messages of known codes are joined with no separator, and unknown codes are skipped.
            // If none match, no dialog is shown here and false is returned.
            for (String error : entry.errors) {
                if (!CODE_TO_MESSAGE.containsKey(error)) {
                    continue;
                }
                int resId = CODE_TO_MESSAGE.get(error);
                String msg = contextWrapper.getString(resId);
                message.append(msg);

                if (ApiErrorStatus.REQUIRED.equals(error)) {
                    break;
                }
            }
            if (message.length() > 0) {
                notifyErrorMessage(title, message.toString(), positiveText);

                result = true;
            }
        }
        return result;
    }

    /**
     * Null arguments are simply left off the dialog, so callers pass a null title for message-only
     * dialogs.
     */
    protected void notifyErrorMessage(String title, String message, String positiveText) {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(contextWrapper);
        if (title != null) {
            dialogBuilder.title(title);
        }
        if (message != null) {
            dialogBuilder.content(message);
        }
        if (positiveText != null) {
            dialogBuilder.positiveText(positiveText);
        }
        dialogBuilder.show();
    }

    /**
     * Uses its own title and an UPDATE button rather than OK, so a wrong API version reads
     * differently from other errors.
     */
    private void onInvalidApiVersion() {
        String title = contextWrapper.getString(R.string.dialog_title_need_update);
        String message = contextWrapper.getString(R.string.error_msg_47);
        String positiveText = contextWrapper.getString(R.string.UPDATE);

        new MaterialDialog.Builder(contextWrapper)
                .title(title)
                .content(message)
                .positiveText(positiveText)
                .show();

    }
}
