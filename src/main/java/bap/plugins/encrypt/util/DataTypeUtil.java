/*
 * Classifies JSON values, either as a loose string tag for a value or as the json-smart class that
 * a JSON path in a parsed document reads as.
 */
package bap.plugins.encrypt.util;

import com.jayway.jsonpath.DocumentContext;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class DataTypeUtil {
    /**
     * Only a json-smart JSONArray yields "array"; null and every other value yield "string".
     */
    public static String getObjectType(Object text) {
        try {
            if (text instanceof JSONArray) {
                return "array";
            } else {
                return "string";
            }
        } catch (Exception e) {
            return "string";
        }
    }

    /**
     * The object read is tried before the array read. If both reads throw, as they do for a
     * missing path, the result falls back to String.class.
     */
    public static Class<?> getJSONType(DocumentContext result, String path) {
        try {
            result.read(path, JSONObject.class);
            return JSONObject.class;
        } catch (Exception e) {
            try {
                result.read(path, JSONArray.class);
                return JSONArray.class;
            } catch (Exception ex) {
                return String.class;
            }
        }
    }
}
