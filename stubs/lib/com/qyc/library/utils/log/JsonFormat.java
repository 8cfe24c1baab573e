// Stands in for the maker's base library com.qyc.library (not served), written from the app's calls.
package com.qyc.library.utils.log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFormat {
    /** Indents a JSON object or array; any other text (or null) is returned unchanged. */
    public static String format(String json) {
        if (json == null) return null;
        String s = json.trim();
        try {
            if (s.startsWith("{")) return new JSONObject(s).toString(4);
            if (s.startsWith("[")) return new JSONArray(s).toString(4);
        } catch (JSONException e) {
            // not JSON: logged as it came
        }
        return json;
    }
}
