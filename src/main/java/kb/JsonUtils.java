/*
 * Wraps org.json lookups so that a missing or mistyped key yields null instead of a JSONException,
 * letting the parser treat every field as optional.
 */
package kb;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonUtils {
    /**
     * getJSONArray throws when the key is absent or the value is not an array, and both cases come
     * back as null.
     */
    static JSONArray getArray( String tag, JSONObject object ){
        JSONArray result = null;
        try {
            result = object.getJSONArray( tag );
        } catch( JSONException ex ) {
            // It's allowed for this element to be missing from the JSON object.
        }

        return result;
    }

    static JSONObject getObject( String tag, JSONObject object ){
        JSONObject result = null;
        try {
            result = object.getJSONObject( tag );
        } catch( JSONException ex ) {
            // It's allowed for this element to be missing from the JSON object.
        }

        return result;
    }

    static String getStringValue( String tag, JSONObject object ){
        String result = null;
        try {
            result = object.getString( tag );
        } catch( JSONException ex ) {
            // It's allowed for this element to be missing from the JSON object.
        }

        return result;
    }

    /**
     * Returns null, not an empty list, when the array is null or empty; if getString throws
     * partway, the stack trace is printed and the list keeps only the elements read before it.
     */
    static List<String> toStringList( JSONArray sourceArray ) {
        if( sourceArray == null || sourceArray.length() <= 0 )
            return null;

        List<String> result = new ArrayList<>();
        try {
            for (int i = 0; i < sourceArray.length(); i++)
                result.add(sourceArray.getString(i));

        } catch( JSONException ex ){
            ex.printStackTrace();
        }

        return result;
    }


}
