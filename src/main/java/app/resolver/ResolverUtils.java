package app.resolver;

import android.net.Uri;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.resolver.ResolvedContent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ResolverUtils {

    /**
     * @return true for payloads that have no obscured form: barcodes, and secure watermarks, whose
     * value is not hexadecimal
     */
    public static boolean isPlainPayload(Payload payload) {
        CpmBase cpm = new CpmBase(payload.getPayloadString());
        return cpm.is1DBarCode() || cpm.is2DBarCode() || cpm.isSecureWatermark();
    }

    /**
     * @return the current time as an HTTP Date header value, e.g. "Tue, 01 Jul 2025 08:00:00 GMT"
     */
    public static String getHttpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /**
     * @return true when the payload's symbology is known; others cannot be resolved
     */
    public static boolean isSupportedSymbology(Payload payload) {
        return payload.getSymbology() != BaseReader.UndefinedSymbology.Undefined;
    }

    /**
     * @return true for payloads that carry their data themselves and are not sent to the server:
     * GIAI asset ids and GS1 DataBar Expanded codes
     */
    public static boolean hasLocalContent(Payload payload) {
        CpmBase cpm = new CpmBase(payload.getPayloadString());
        return cpm.isGiai() || cpm.getProtocol().equals("DATABAR_EXPANDED");
    }

    /**
     * @return content made from the payload's own data, titled after its kind, or null when that
     * data cannot be read
     */
    public static ResolvedContent getLocalContent(Payload payload) {
        boolean giai = new CpmBase(payload.getPayloadString()).isGiai();
        Object value = payload.getRepresentation(giai ? Payload.BasicRepresentation.GIAI
                : Payload.BasicRepresentation.GS1_Formatted_List);
        if (value == null) {
            return null;
        }
        String title = SdkInitProvider.getAppContext().getString(giai ? R.string.title_giai
                : R.string.title_expanded_fresh);
        return new ResolvedContent(payload, title, value.toString(), "", "", "", true);
    }

    /**
     * @return the payload path as one encoded URL path segment
     */
    public static String encodePayload(String payloadString) {
        return Uri.encode(payloadString);
    }

    /**
     * @return the plain form of a payload path the server answers with: an obscured path is turned
     * back, any other is kept
     */
    public static String normalize(String payloadPath) {
        CpmBase cpm = new CpmBase(payloadPath);
        return cpm.isObscured() ? cpm.getObscuredCpmPath(false) : payloadPath;
    }
}
