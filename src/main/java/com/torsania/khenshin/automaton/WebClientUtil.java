/*
 * Helpers that flatten request parameters into single-valued string maps, write such a map as
 * object-literal text, and splice that text and an object name into script templates. The
 * three-argument buildScript calls mapToJsonString, so a template's __params__ placeholder
 * receives the serialized map.
 */
package com.torsania.khenshin.automaton;

import com.torsania.khenshin.LogWrapper;

import java.util.HashMap;
import java.util.Map;

public class WebClientUtil
{
    private static final String logTag = WebClientUtil.class.getSimpleName();
    
    /**
     * Copies each entry of the Parameters into a new HashMap and logs each pair at debug level.
     */
    public static Map<String, String> parametersToMap(Parameters params)
    {
        Map<String, String> hashMap = new HashMap<String, String>();
        for (Map.Entry<String, String> parameter : params.entrySet()) {
            LogWrapper.d(logTag, String.format("Injecting parameter %s = %s", parameter.getKey(), parameter.getValue()));
            hashMap.put(parameter.getKey(), parameter.getValue());
        }
        return hashMap;
    }

    /**
     * Keeps only the first value per key. For example, {"a": ["1","2"], "b": []} yields {"a":
     * "1"}, because a key with an empty array is dropped entirely.
     */
    public static Map<String, String> parametersToMap(Map<String, String[]> params)
    {
        Map<String, String> hashMap = new HashMap<String, String>();
        for (Map.Entry<String, String[]> parameter : params.entrySet()) {
            // Only the first value of each parameter is used
            if (parameter.getValue().length > 0) {
                LogWrapper.d(logTag, String.format("Injecting parameter %s = %s", parameter.getKey(), parameter.getValue()[0]));
                hashMap.put(parameter.getKey(), parameter.getValue()[0]);
            }
        }
        return hashMap;
    }
    
    public static String mapToJsonString(Map<String, String> map)
    {
        StringBuilder jsonString = new StringBuilder();
		jsonString.append("{");
		for (String key : map.keySet()) {
			String value = map.get(key);
			jsonString.append("\"" + escapeJs(key) + "\":");

            if (value != null) {
                // Values starting with a square or curly bracket are wrapped
                // in single quotes, all other values in double quotes.
                if (value.startsWith("[") || value.startsWith("{")) {
                    // Example: {"x": "[1]", "y": "z"} gives {"x":'[1]',"y":"z"}, a null value
                    // gives "k":null, and key order follows the map's own iteration.
                    jsonString.append("'" + escapeJs(value) + "',");
                } else {
                    jsonString.append("\"" + escapeJs(value) + "\",");
                }
            } else {
                jsonString.append("null,");
            }
		}
		
		// Remove trailing comma if there is one
		if (jsonString.toString().endsWith(",")) {
			// An empty map never appends a comma, so it comes out as "{}".
			jsonString.replace(jsonString.length()-1, jsonString.length(), "");
		}
		
		jsonString.append("}");
		return jsonString.toString();
    }    
    
    private static String escapeJs(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '%': sb.append("\\u0025"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
    
    public static String jsTag(String code)
    {
        return String.format("javascript:%s", code);
    }
    
    public static String buildScript(String script, String objectName)
    {
        // replaceAll treats the placeholder as a regular expression and objectName as a
        // replacement string, so a '$' or '\' in objectName is interpreted rather than copied.
        return script.replaceAll("__objectName__", objectName);
    }
    
    public static String buildScript(String script, String objectName, Map<String, String> params)
    {
        return script
                .replaceAll("__objectName__", objectName)
                .replace("__params__", WebClientUtil.mapToJsonString(params));
    }
}
