/*
 * Wraps the outcome of a JavaScript evaluation as a JSONObject and offers typed getters over it. A
 * raw result string enters through one of two methods. parseJsonResult keeps a whole JSON object
 * as it is, while storeResult parses any value and stores it under the key "result". Both set
 * jsonResult to null when parsing fails. The getters read only the "result" key, so after
 * parseJsonResult they return values only if the object itself carried that key. Every getter
 * except getBooleanResult returns null when there is no result or the value has the wrong type.
 */
package com.torsania.khenshin.automaton;

import com.torsania.khenshin.LogWrapper;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JavaScriptResult {

    private static final String logTag = JavaScriptResult.class.getSimpleName();

    /**
     * Shared by all instances and used only to turn JSON objects into untyped Maps.
     */
    private static Gson gson = new Gson();

    private String ownerName;
    /**
     * Null until one of the two parse methods runs, and reset to null whenever parsing fails, so
     * an older result is not kept.
     */
    private JSONObject jsonResult;

    public JavaScriptResult(String ownerName) {
        this.ownerName = ownerName;
    }

    protected String getOwnerName() {
        return this.ownerName;
    }

    void parseJsonResult(String result) {
        try {
            jsonResult = new JSONObject(result);
        } catch (JSONException e) {
            LogWrapper.w(logTag, "JSON evaluation failed: " + result, e);
            jsonResult = null;
        }
    }

    /**
     * Unlike parseJsonResult, this accepts any value: a bare string such as done becomes
     * {"result":"done"}.
     */
    void storeResult(String result) {
        JSONObject object = new JSONObject();
        try {
            object.put("result", parseResultValue(result));
            jsonResult = object;
        } catch (JSONException e) {
            LogWrapper.w(logTag, "JSON evaluation failed: " + result, e);
            jsonResult = null;
        }
    }

    // Tries array, then object, then falls back to a string (unquoted if wrapped in quotes)
    private Object parseResultValue(String result) {
        try {
            return new JSONArray(result);
        } catch (JSONException e) {
            try {
                return new JSONObject(result);
            } catch (JSONException ee) {
                // Numbers and booleans also arrive here as strings, so 42 is kept as "42" and the
                // numeric and boolean getters depend on org.json converting such strings; a quoted
                // "abc" becomes abc.
                if (result.startsWith("\"") && result.endsWith("\"")) {
                    return result.substring(1, result.length() - 1);
                } else {
                    return result;
                }
            }
        }
    }

    public JSONObject getResult() {
        return jsonResult;
    }

    public Map getMapResult() {
        if (jsonResult != null && jsonResult.has("result")) {
            try {
                // Succeeds only when the stored value is a JSON object; a string or array value
                // makes getJSONObject throw, and the method returns null.
                return gson.fromJson(jsonResult.getJSONObject("result").toString(), Map.class);
            } catch (Exception e) {
                LogWrapper.w(logTag, "JSON evaluation failed: " + jsonResult, e);
                return null;
            }
        }
        return null;
    }

    public String getStringResult() {
        if (jsonResult != null && jsonResult.has("result")) {
            try {
                // getString coerces non-string values to text, so any stored scalar comes back as
                // its text form.
                return jsonResult.getString("result");
            } catch (JSONException e) {
                LogWrapper.w(logTag, "JSON evaluation failed: " + jsonResult, e);
                return null;
            }
        }
        return null;
    }

    public Integer getIntegerResult() {
        if (jsonResult != null && jsonResult.has("result")) {
            try {
                return jsonResult.getInt("result");
            } catch (JSONException e) {
                LogWrapper.w(logTag, "JSON evaluation failed: " + jsonResult, e);
                return null;
            }
        }
        return null;
    }

    public Long getLongResult() {
        if (jsonResult != null && jsonResult.has("result")) {
            try {
                return jsonResult.getLong("result");
            } catch (JSONException e) {
                LogWrapper.w(logTag, "JSON evaluation failed: " + jsonResult, e);
                return null;
            }
        }
        return null;
    }


    public Double getDoubleResult() {
        if (jsonResult != null && jsonResult.has("result")) {
            try {
                return jsonResult.getDouble("result");
            } catch (JSONException e) {
                LogWrapper.w(logTag, "JSON evaluation failed: " + jsonResult, e);
                return null;
            }
        }
        return null;
    }

    public Boolean getBooleanResult() {
        try {
            // The strings undefined, null and {} stand for an empty evaluation and are treated as
            // false instead of reaching getBoolean, which would throw on them.
            if (jsonResult != null && jsonResult.has("result")
                    && !"undefined".equals(jsonResult.get("result"))
                    && !"null".equals(jsonResult.get("result"))
                    && !"{}".equals(jsonResult.get("result"))) {

                LogWrapper.d(logTag, "Boolean Result: " + jsonResult + " result.get('result') :" + String.valueOf(jsonResult.get("result")));

                return jsonResult.getBoolean("result");
            }
            // Returns false, never null, both when there is no result and when the value is not a
            // boolean, so callers cannot tell these cases from a real false.
            return false;
        } catch (JSONException e) {
            LogWrapper.w(logTag, "JSON evaluation failed: " + jsonResult, e);
            return false;
        }
    }

    /**
     * Left to subclasses; nothing here calls it, so the caller decides when it runs relative to
     * the parse methods.
     */
    public abstract void onResult();

    public String[] getStringArrayResult() {
        if (jsonResult != null && jsonResult.has("result")) {
            JSONArray array;
            try {
                array = jsonResult.getJSONArray("result");
            } catch (JSONException e) {
                LogWrapper.w(logTag, "JSON Array evaluation failed: " + jsonResult, e);
                return null;
            }
            // If any element cannot be read, the whole call returns null rather than a partial
            // array.
            String[] strings = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                try {
                    strings[i] = array.getString(i);
                } catch (JSONException e) {
                    LogWrapper.w(logTag, "JSON Array evaluation failed: " + jsonResult, e);
                    return null;
                }
            }
            return strings;
        }
        return null;
    }

    public Map[] getMapArrayResult() {
        if (jsonResult != null && jsonResult.has("result")) {
            JSONArray array;
            try {
                array = jsonResult.getJSONArray("result");
            } catch (JSONException e) {
                LogWrapper.w(logTag, "JSON Array evaluation failed: " + jsonResult, e);
                return null;
            }
            Map[] maps = new Map[array.length()];
            for (int i = 0; i < array.length(); i++) {
                try {
                    // Each element must be a JSON object; a string or number element makes the
                    // whole call return null.
                    maps[i] = gson.fromJson(array.getJSONObject(i).toString(), Map.class);
                } catch (JSONException e) {
                    LogWrapper.w(logTag, "JSON Map evaluation failed: " + jsonResult, e);
                    return null;
                }
            }
            return maps;
        }
        return null;
    }

}
