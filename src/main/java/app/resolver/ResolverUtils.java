package app.resolver;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.payload.Payload;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ResolverUtils {

    /**
     * @return true for payloads whose path is sent as read: barcodes, and secure watermarks, whose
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
}
