/*
 * Chooses the payload decoder for a CPM: the GC variant for GC41 or GC42 image watermarks, and the
 * base decoder for all others.
 */
package com.talbemex.dms.internal.payload;

import com.talbemex.dms.imported.CpmBase;

public class PayloadReaderFactory {

    public static PayloadDecoder create(CpmBase cpmBase) {
        if (cpmBase.isImageWatermarkGC41() || cpmBase.isImageWatermarkGC42())
            return new PayloadReaderGc(cpmBase);
        else
            return new PayloadDecoder(cpmBase);
    }

}
