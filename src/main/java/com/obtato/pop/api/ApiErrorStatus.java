/*
 * Holds one parsed API error in one of three shapes, marked by type: a single code string, a list
 * of per-field code lists, or an unknown error with neither. parse builds it from a ServerResponse
 * via ApiErrorParser, and the code constants are the keys that ApiErrorHandler and
 * ApiCallException compare against.
 */
package com.obtato.pop.api;

import com.obtato.pop.rest.ServerResponse;

import java.util.ArrayList;
import java.util.List;

public class ApiErrorStatus {
    private static final boolean DEBUG_LOG = false;
    private static final String TAG = "api-error-status";


    /**
     * Codes are compared as strings, so '02' and '2' are different codes, and '41' differs from
     * '410'.
     */
    public static final String EXPECT_CREDIT_CARD = "20";
    public static final String EXPECT_EMAIL = "21";
    public static final String EXPECT_IP = "22";
    public static final String EXPECT_LOWERCASE = "23";
    public static final String EXPECT_UPPERCASE = "24";
    public static final String EXPECT_URL = "25";
    public static final String EXPECT_UUID = "26";
    public static final String REQUIRED = "30";
    public static final String EXPECT_EQUALS = "38";
    public static final String CUSTOM_ERROR = "0";

    public static final String EMAIL_TAKEN = "41";
    public static final String EMAIL_NOT_VERIFIED = "42";

    public static final String INVALID_API_VERSION = "47";

    public static final String CLIENT_DATA_OUTDATED = "48";

    public static final String CANNOT_SEND_EMAIL = "410";
    public static final String DATA_NOT_EDITABLE = "411";
    public static final String INVALID_USER_NAME_LENGTH = "02";
    public static final String INVALID_PASSWORD = "03";


    public static enum TYPE {SIMPLE, COMPOUND, UNKNOWN}

    /**
     * For SIMPLE only simpleError is non-null and for COMPOUND only compoundError; both are null
     * for UNKNOWN, as the three constructors set.
     */
    public final TYPE type;
    public final String simpleError;
    public final List<ErrorEntry> compoundError;

    private static final int HTTP_STATUS_CODE_FOR_API_ERROR = 400;

    /**
     * Returns null for a null response or any status other than 400, so callers must null-check. A
     * 400 with an empty body gives UNKNOWN without calling the parser, which would throw on empty
     * input.
     */
    public static ApiErrorStatus parse(ServerResponse response) {
        ApiErrorStatus status = null;
        if (response != null && response.code == HTTP_STATUS_CODE_FOR_API_ERROR) {
            if (response.body != null && !response.body.isEmpty()) {
                ApiErrorParser parser = new ApiErrorParser(response.body);
                status = parser.parse();
            } else {
                status = new ApiErrorStatus();
            }
        }
        return status;
    }

    public static class ErrorEntry {
        public String param;
        public List<String> errors;

        /**
         * Copies the array into a new list, so later changes to the array are not seen.
         */
        public ErrorEntry(String param, String errors[]) {
            this.param = param;
            this.errors = new ArrayList<>();
            for (String error : errors) {
                this.errors.add(error);
            }
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append(this.getClass().getSimpleName()).append(" param: ").append(param);
            for (String error : errors) {
                result.append(' ').append(error);
            }
            return result.toString();
        }
    }

    /**
     * For COMPOUND, the codes of one field are joined without separators, e.g. param 'email' with
     * ['21','30'] prints 'email:2130'.
     */
    @Override
    public String toString() {
        final String result;
        if (type == TYPE.SIMPLE) {
            result = this.getClass().getName() + " simpleError:" + simpleError;
        } else if (type == TYPE.COMPOUND) {
            StringBuilder r = new StringBuilder();
            r.append(this.getClass().getName() + " compoundError:\n");
            for (ErrorEntry entry : compoundError) {
                r.append(entry.param).append(":");
                for (String error : entry.errors) {
                    r.append(error);
                }
                r.append("\n");
            }

            result = r.toString();
        } else {
            result = this.getClass().getName() + " Unknown error type.";
        }

        return result;
    }

    /**
     * Package-private constructors: only code in this package, such as ApiErrorParser and parse,
     * creates instances.
     */
    ApiErrorStatus(String simpleError) {
        this.type = TYPE.SIMPLE;
        this.simpleError = simpleError;
        this.compoundError = null;
    }

    ApiErrorStatus(List<ErrorEntry> compoundError) {
        this.type = TYPE.COMPOUND;
        this.simpleError = null;
        this.compoundError = compoundError;
    }

    ApiErrorStatus() {
        this.type = TYPE.UNKNOWN;
        this.simpleError = null;
        this.compoundError = null;
    }
}
