/*
 * Decodes the payload of GC41 and GC42 image watermarks from a PayloadInfo parsed out of the CPM
 * path. Each getter first calls loadPayloadInfo, so the first getter to run does the parse. That
 * parse is cached in payloadInfo and also fills the inherited dataBarInfos from the GS1 string.
 * Getters return null when parsing yields nothing, and the GS1 string, GTIN-14 and AI 91 getters
 * also return null for obscured CPMs. toPayloadData turns the same data into a Payload.Data, but
 * mobile, recycling and secure watermarks are checked first.
 */
package com.talbemex.dms.internal.payload;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.payload.Payload;

public class PayloadReaderGc extends PayloadDecoder {

    /**
     * Filled lazily by loadPayloadInfo. It stays null while the CPM cannot be parsed, so each
     * later call tries the parse again.
     */
    private PayloadInfo payloadInfo;

    PayloadReaderGc(CpmBase cpmBase) {
        super(cpmBase);
    }

    /**
     * Returns whether payload info is available. DataBar infos are derived only when the GS1
     * string is non-empty, so a CPM without GS1 data leaves dataBarInfos as it was.
     */
    private boolean loadPayloadInfo() {
        if (payloadInfo == null) {
            payloadInfo = PayloadInfo.fromCpm(cpmBase.getCpmPath());
            if (payloadInfo != null) {
                String gs1String = payloadInfo.getGs1Value();
                if (gs1String != null && gs1String.length() != 0)
                    dataBarInfos = DataBarInfo.getDataBarInfoForGs1String(gs1String);
            }
        }
        return payloadInfo != null;
    }

    /**
     * Loading the payload info also runs the DataBar parsing as a side effect, so a true result
     * here means that step has run.
     */
    @Override
    protected boolean hasDataBarInfo() {
        return loadPayloadInfo();
    }

    @Override
    public String getAi21Value() {
        //noinspection SimplifiableIfStatement
        if (loadPayloadInfo())
            return payloadInfo.getSerialNumber();
        else
            return null;
    }

    @Override
    public String getEan8Value() {
        // Built on getGtin14, so it is also null for obscured CPMs. A GTIN-14 with six leading
        // zeros is cut to its last eight digits: 00000012345670 gives 12345670. Any other GTIN
        // gives null.
        String gtin14 = getGtin14();
        //noinspection SimplifiableIfStatement
        if (gtin14 != null && gtin14.startsWith("000000"))
            return gtin14.substring(6);
        else
            return null;
    }

    @Override
    public String getSgtinIndicatorDigit() {
        //noinspection SimplifiableIfStatement
        if (loadPayloadInfo())
            return payloadInfo.getIndicatorDigit();
        else
            return null;
    }

    @Override
    public String getUpceValue() {
        //noinspection SimplifiableIfStatement
        if (loadPayloadInfo())
            return payloadInfo.getUpce();
        else
            return null;
    }

    @Override
    public String getGs1String() {
        //noinspection SimplifiableIfStatement
        if (cpmBase.isObscured())
            return null;
        else if (loadPayloadInfo())
            return payloadInfo.getGs1Value();
        else
            return null;
    }

    @Override
    public String getGtin14() {
        //noinspection SimplifiableIfStatement
        if (cpmBase.isObscured())
            return null;
        else if (loadPayloadInfo())
            return payloadInfo.getGtin14();
        else
            return null;
    }

    @Override
    public String getSgtinFilterValue() {
        //noinspection SimplifiableIfStatement
        if (loadPayloadInfo())
            return payloadInfo.getFilterValue();
        else
            return null;
    }

    @Override
    public String getSgtinStdFormat() {
        //noinspection SimplifiableIfStatement
        if (loadPayloadInfo())
            return payloadInfo.getSgtinUrn();
        else
            return null;
    }

    @Override
    public String getSgtinCompanyPrefix() {
        //noinspection SimplifiableIfStatement
        if (loadPayloadInfo())
            return payloadInfo.getCompanyPrefix();
        else
            return null;
    }

    @Override
    public String getSgtinItemReference() {
        //noinspection SimplifiableIfStatement
        if (loadPayloadInfo())
            return payloadInfo.getItemReference();
        else
            return null;
    }

    @Override
    public String getAi91Value() {
        //noinspection SimplifiableIfStatement
        if (cpmBase.isObscured())
            return null;
        else if (loadPayloadInfo())
            return payloadInfo.getExtraData();
        else
            return null;
    }

    @Override
    public String getValueForAi(String fieldName) {
        // Loads the payload info, and with it dataBarInfos, before handing over to the base
        // lookup. Returns null when nothing loads.
        if (loadPayloadInfo())
            return super.getValueForAi(fieldName);
        else
            return null;
    }

    @Override
    public Payload.Data toPayloadData(Payload.DataFormatMode dataFormatMode) {
        // Stays null when no branch applies. That includes an unknown data carrier in Compatible
        // mode, and an empty GS1 string in any other mode.
        Payload.Data data = null;
        // The branches are checked in order. An obscured mobile watermark therefore falls through
        // to the recycling, secure and payload-info checks instead of yielding a PrintID.
        if (cpmBase.isMobileWatermark() && !cpmBase.isObscured())
            data = new Payload.Data(Payload.BasicRepresentation.PrintID, cpmBase.getValue());
        else if (cpmBase.isRecyclingWatermark())
            data = new Payload.Data(Payload.BasicRepresentation.ContainerID, cpmBase.getValue());
        else if (cpmBase.isSecureWatermark())
            data = new Payload.Data(Payload.BasicRepresentation.SecureDigitalWatermark, cpmBase.getCpmPath());
        else if (loadPayloadInfo()) {
            // Compatible mode reports the original data carrier together with the compatible
            // value. Other modes report the full GS1 element string.
            if (dataFormatMode == Payload.DataFormatMode.Compatible) {
                Payload.BasicRepresentation representation = Payload.BasicRepresentation.UPC_A;
                boolean result = true;
                // Carrier codes 0 to 4 map to UPC-A, UPC-E, EAN-8, EAN-13 and a GS1 list; for
                // example, 2 gives EAN_8. Any other code clears result, so no data is produced.
                switch (payloadInfo.getDataCarrier()) {
                    case 0:     // UPC_A
                        representation = Payload.BasicRepresentation.UPC_A;
                        break;
                    case 1:     // UPC_E
                        representation = Payload.BasicRepresentation.UPC_E;
                        break;
                    case 2:     // EAN_8
                        representation = Payload.BasicRepresentation.EAN_8;
                        break;
                    case 3:     // EAN_13
                        representation = Payload.BasicRepresentation.EAN_13;
                        break;
                    case 4:
                        representation = Payload.BasicRepresentation.GS1_List;
                        break;
                    default:
                        result = false;
                        break;
                }
                if (result)
                    data = new Payload.Data(representation, payloadInfo.getCompatibleValue());
            }
            else if (payloadInfo.getGs1Value().length() != 0)
                data = new Payload.Data(Payload.BasicRepresentation.GS1_List, payloadInfo.getGs1Value());
        }
        return data;
    }
}
