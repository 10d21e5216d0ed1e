package com.talbemex.dms.internal.payload;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.payload.Payload;

public class PayloadReaderGc extends PayloadDecoder {

    private PayloadInfo payloadInfo;

    PayloadReaderGc(CpmBase cpmBase) {
        super(cpmBase);
    }

    private boolean loadPayloadInfo() {
        if (payloadInfo == null) {
            payloadInfo = PayloadInfo.parse(cpmBase.getCpmPath());
            if (payloadInfo != null) {
                String gs1String = payloadInfo.getGs1String();
                if (gs1String != null && gs1String.length() != 0)
                    dataBarInfo = DataBarInfo.getDataBarInfoForGs1String(gs1String);
            }
        }
        return payloadInfo != null;
    }

    @Override
    protected boolean hasInfo() {
        return loadPayloadInfo();
    }

    @Override
    public String getPrintId() {
        //noinspection SimplifiableIfStatement
        if (loadPayloadInfo())
            return payloadInfo.getPrintId();
        else
            return null;
    }

    @Override
    public String getTrimmedRawPayload() {
        String rawPayload = getRawPayload();
        //noinspection SimplifiableIfStatement
        if (rawPayload != null && rawPayload.startsWith("000000"))
            return rawPayload.substring(6);
        else
            return null;
    }

    @Override
    public String getContainerId() {
        //noinspection SimplifiableIfStatement
        if (loadPayloadInfo())
            return payloadInfo.getContainerId();
        else
            return null;
    }

    @Override
    public String getSecureId() {
        //noinspection SimplifiableIfStatement
        if (loadPayloadInfo())
            return payloadInfo.getSecureId();
        else
            return null;
    }

    @Override
    public String getGs1Payload() {
        //noinspection SimplifiableIfStatement
        if (cpmBase.isObscured())
            return null;
        else if (loadPayloadInfo())
            return payloadInfo.getGs1String();
        else
            return null;
    }

    @Override
    public String getRawPayload() {
        //noinspection SimplifiableIfStatement
        if (cpmBase.isObscured())
            return null;
        else if (loadPayloadInfo())
            return payloadInfo.getRawPayload();
        else
            return null;
    }

    @Override
    public String getChannelId() {
        //noinspection SimplifiableIfStatement
        if (loadPayloadInfo())
            return payloadInfo.getChannelId();
        else
            return null;
    }

    @Override
    public String getFormatCode() {
        //noinspection SimplifiableIfStatement
        if (loadPayloadInfo())
            return payloadInfo.getFormatCode();
        else
            return null;
    }

    @Override
    public String getCompanyId() {
        //noinspection SimplifiableIfStatement
        if (loadPayloadInfo())
            return payloadInfo.getCompanyId();
        else
            return null;
    }

    @Override
    public String getProductId() {
        //noinspection SimplifiableIfStatement
        if (loadPayloadInfo())
            return payloadInfo.getProductId();
        else
            return null;
    }

    @Override
    public String getExtendedData() {
        //noinspection SimplifiableIfStatement
        if (cpmBase.isObscured())
            return null;
        else if (loadPayloadInfo())
            return payloadInfo.getExtendedData();
        else
            return null;
    }

    @Override
    public String getDecodedField(String fieldName) {
        if (loadPayloadInfo())
            return super.getDecodedField(fieldName);
        else
            return null;
    }

    @Override
    public Payload.Data getPayloadData(Payload.DataFormatMode dataFormatMode) {
        Payload.Data data = null;
        if (cpmBase.isMobileWatermark() && !cpmBase.isObscured())
            data = new Payload.Data(Payload.BasicRepresentation.PrintID, cpmBase.getValue());
        else if (cpmBase.isRecyclingWatermark())
            data = new Payload.Data(Payload.BasicRepresentation.ContainerID, cpmBase.getValue());
        else if (cpmBase.isSecureWatermark())
            data = new Payload.Data(Payload.BasicRepresentation.SecureDigitalWatermark, cpmBase.getCpmPath());
        else if (loadPayloadInfo()) {
            if (dataFormatMode == Payload.DataFormatMode.Compatible) {
                Payload.BasicRepresentation representation = Payload.BasicRepresentation.UPC_A;
                boolean result = true;
                switch (payloadInfo.getBarcodeType()) {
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
                    data = new Payload.Data(representation, payloadInfo.getBarcodeValue());
            }
            else if (payloadInfo.getGs1String().length() != 0)
                data = new Payload.Data(Payload.BasicRepresentation.GS1_List, payloadInfo.getGs1String());
        }
        return data;
    }
}
