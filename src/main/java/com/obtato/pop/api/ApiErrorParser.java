/*
 * Classifies a raw error response body into an ApiErrorStatus by its first and last characters: a
 * quoted string becomes a SIMPLE code, a brace-delimited object becomes a COMPOUND list of
 * per-field code arrays, and anything else, or any JSON failure, becomes UNKNOWN.
 */
package com.obtato.pop.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApiErrorParser {
    private static final boolean DEBUG_LOG = false;
    private static final String TAG = "api-error-parser";
    private final String error;

    public ApiErrorParser(String error) {
        this.error = error;
    }

    /**
     * Throws IllegalArgumentException on null or empty input. Example: the body "47", including
     * its quotes, yields SIMPLE "47"; the quotes are only stripped, not unescaped.
     */
    public ApiErrorStatus parse() {
        if (error == null || error.isEmpty()) {
            throw new IllegalArgumentException("Invalid error:" + error);
        }
        char firstChar = error.charAt(0);
        char lastChar = error.charAt(error.length() - 1);

        ApiErrorStatus result = null;

        if (firstChar == '"' && lastChar == '"') {
            String withoutDoubleQuotes = error.substring(1, error.length() - 1);
            result = new ApiErrorStatus(withoutDoubleQuotes);
        } else if (firstChar == '{' && lastChar == '}') {
            try {
                result = parseCompoundError(this.error);
            } catch (JSONException e) {
                e.printStackTrace();
                result = new ApiErrorStatus();
            }
        } else {
            result = new ApiErrorStatus();
        }
        return result;
    }


    /**
     * Each key's value must be a JSON array, otherwise getJSONArray throws and parse falls back to
     * UNKNOWN. An empty object has no names and gives UNKNOWN, and entries are added in reverse of
     * json.names() order.
     */
    private ApiErrorStatus parseCompoundError(String error) throws JSONException {
        JSONObject json = (JSONObject) new JSONTokener(error).nextValue();
        List<ApiErrorStatus.ErrorEntry> entries = new ArrayList<>();

        ApiErrorStatus status;
        JSONArray params = json.names();
        if (params == null) {
            status = new ApiErrorStatus();
        } else {
            for (int i = params.length() - 1; i >= 0; --i) {
                String param = params.getString(i);
                JSONArray jErrors = json.getJSONArray(param);
                String[] errors = convert(jErrors);
                ApiErrorStatus.ErrorEntry newEntry = new ApiErrorStatus.ErrorEntry(param, errors);

                entries.add(newEntry);
            }

            status = new ApiErrorStatus(entries);
        }
        return status;
    }

    private String[] convert(JSONArray jarr) throws JSONException {
        String[] result = new String[jarr.length()];
        for (int i = 0; i < jarr.length(); ++i) {
            result[i] = jarr.getString(i);
        }
        return result;
    }
}
