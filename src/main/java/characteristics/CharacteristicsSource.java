package characteristics;

import com.talbemex.dms.readers.ReaderOptions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Resolves reader options for a session: the option defaults its feature key carries, as
 * "name=value" pairs separated by ';', fill in the options the caller left unset, and the session
 * rides along under {@link #SESSION}.
 */
public class CharacteristicsSource {
    public static final String SESSION = "SdkSession";

    private final CharacteristicsParams params;
    private final Map<String, String> defaults = new LinkedHashMap<>();

    private CharacteristicsSource(CharacteristicsParams params) {
        this.params = params;
        if (params.featureKey != null) {
            for (String pair : params.featureKey.split(";")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    defaults.put(pair.substring(0, split).trim(), pair.substring(split + 1).trim());
                }
            }
        }
    }

    public static CharacteristicsSource create(CharacteristicsParams params) {
        return new CharacteristicsSource(params);
    }

    /**
     * @param options the caller's options, or null for none
     * @return the same options, or new ones when null was given, with the defaults filled in
     */
    public ReaderOptions resolve(ReaderOptions options) {
        ReaderOptions resolved = options != null ? options : new ReaderOptions();
        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            if (!ReaderOptions.isOptionPresent(resolved, entry.getKey())) {
                resolved.setValue(entry.getKey(), entry.getValue());
            }
        }
        resolved.setValue(SESSION, params.transport.getSession());
        return resolved;
    }

    /**
     * @return where the camera knowledge base is downloaded from; the system property
     * talbemex.kb.url points it elsewhere
     */
    public static String getKbUrl() {
        return System.getProperty("talbemex.kb.url", "https://resolver.example/api/v2/kb");
    }
}
