package kb;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads knowledge base JSON through {@link KbParser2}.
 */
public class KbParser {

    /**
     * @return the header of the knowledge base, or null for empty or malformed text
     */
    public static KbDescriptor parseDescriptor(String json) {
        try {
            return KbParser2.parseConfig(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @return the whole knowledge base in the text, or null for malformed text
     */
    public static KbDescriptor parse(String json) {
        try {
            return new KbParser2().load(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @return the knowledge base stored in the file, or null when it cannot be read or parsed
     */
    public static KbDescriptor read(File file) {
        try {
            return parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }
}
