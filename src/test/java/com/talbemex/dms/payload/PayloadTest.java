package com.talbemex.dms.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talbemex.dms.readers.BaseReader;

import app.resolver.ResolverUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Payload paths as the scan screen reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class PayloadTest {

    @Test
    public void aWatermarkPathGivesItsVersionAndValue() {
        Payload payload = new Payload("GC41.KE.WOM1.v7.00000000003039");
        assertEquals(BaseReader.ImageSymbology.Image_Talbemex, payload.getSymbology());
        RawPayload raw = new RawPayload(payload);
        assertEquals("v7", raw.getVersion());
        assertEquals("00000000003039", raw.getBaseValue());
        assertEquals("GC41.KE.WOM1.v7.00000000003039", payload.getRepresentation(Payload.BasicRepresentation.Image_Talbemex));
        assertTrue(payload.getGS1Data().isEmpty());

        // an obscured value is still a watermark, but not shown
        Payload obscured = new Payload("GC41.KE.WOM1.v7R.11111111110A3D");
        assertEquals(BaseReader.ImageSymbology.Image_Talbemex, obscured.getSymbology());
        assertNull(obscured.getRepresentation(Payload.BasicRepresentation.Image_Talbemex));
        // an obscured v8 mark hides its subtype, so it is no GIAI with content of its own
        assertFalse(ResolverUtils.hasLocalContent(new Payload("GC41.KE.WOM1.v8R.6111111111110A3D")));
    }

    @Test
    public void aGs1StringGivesItsAisAndAssemblesAgain() {
        char gs = 0x1d;
        Payload payload = new Payload("Barcode.CODE128.1D.v1." + gs + "0109501101020917" + "21ABC123" + gs + "91XYZ");
        Map<String, String> expected = new HashMap<>();
        expected.put("01", "09501101020917");
        expected.put("21", "ABC123");
        expected.put("91", "XYZ");
        assertEquals(expected, payload.getGS1Data());
        assertEquals("(01)09501101020917(21)ABC123(91)XYZ", payload.getRepresentation(Payload.BasicRepresentation.GS1_Formatted_List));
        assertEquals("09501101020917", payload.getRepresentation(Payload.BasicRepresentation.GTIN_14));
        assertEquals("XYZ", payload.getRepresentation(Payload.BasicRepresentation.SimpleProductID_ExtraData));

        // Code 128 without the leading separator is plain data
        Payload plain = new Payload("Barcode.CODE128.1D.v1.0109501101020917");
        assertTrue(plain.getGS1Data().isEmpty());
        assertEquals("0109501101020917", plain.getRepresentation(Payload.BasicRepresentation.Unstructured_Data));
    }

    @Test
    public void aUpcECodeExpandsToItsGtin() {
        Payload payload = new Payload("Barcode.UPCE.1D.v1.04252614");
        assertEquals(BaseReader.ImageSymbology.Image_1D_UPCE, payload.getSymbology());
        assertEquals("00042100005264", payload.getRepresentation(Payload.BasicRepresentation.GTIN_14));
        assertEquals("042100005264", payload.getRepresentation(Payload.BasicRepresentation.UPC_A));
    }
}
