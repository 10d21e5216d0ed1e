/*
 * Static string helpers for fixed-width zero padding, a null-or-empty check and a localized
 * invalid-option message.
 */
package reader;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;

import java.util.Locale;

public class StringUtils {

    /**
     * Adds leading zeros or drops leading characters to reach exactly size: "42" with size 5 gives
     * "00042", and "12345" with size 3 gives "345".
     */
    public static String padLeft(String src, int size) {
        String dst = src;
        int numCharsRequired = size - src.length();
        if (numCharsRequired > 0) {
            StringBuilder stringBuilder = new StringBuilder(src);
            for (int i = 0; i < numCharsRequired; i++) {
                stringBuilder.insert(0, "0");
            }
            dst = stringBuilder.toString();
        } else if (numCharsRequired < 0) {
            dst = src.substring(-numCharsRequired);
        }
        return dst;
    }

    public static boolean isNullOrEmpty(String testString) {

        // The literal text "null" also counts as empty.
        return (testString == null || testString.equals("null") || testString.length() == 0);
    }

    public static String getInvalidOptionMessage(String option) {
        // Reads the format string from the app resources through SdkInitProvider's context and
        // fills in option.
        return String.format(Locale.US, SdkInitProvider.getAppContext().getResources().getString(R.string.error_dms_reader_invalid_option), option);
    }
}
