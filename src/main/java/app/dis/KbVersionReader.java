/*
 * Reads a JSON file whole and returns its kbVersion field.
 */
package app.dis;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class KbVersionReader {

    public static String readKbVersion(String kbFileName) {
        String kbVersion = null;
        try {
            FileInputStream fis = new FileInputStream(kbFileName);
            // The file is taken in with one read call into a buffer sized by available().
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            // convert byte buffer to a string
            String json = new String(buffer, "UTF-8");
            JSONObject parserJSON = new JSONObject(json);
            // optString yields an empty string when the key is absent, so null is returned only
            // when reading or parsing fails.
            kbVersion = parserJSON.optString("kbVersion");
        }
        catch (IOException | JSONException e) {
            // ignore error
        }
        return kbVersion;
    }
}
