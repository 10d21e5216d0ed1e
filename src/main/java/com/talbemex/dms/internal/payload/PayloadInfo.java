/*
 * Decodes the product details carried by an image watermark payload. fromCpm accepts only image
 * payloads with protocol KE and type WOM1, asks native code for a JSON description of
 * "version.value", and fromJson turns the reply into an immutable instance. The JSON has top-level
 * upce, gtin14 and gs1 strings. It also has four flagged groups (extra data, SGTIN, expanded fresh
 * and compatible code), and each is read only when its has_ flag is 1. toGtin14 gives other
 * classes in the package the native UPC-E to GTIN-14 conversion.
 */
package com.talbemex.dms.internal.payload;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.Manager;

import org.json.JSONException;
import org.json.JSONObject;

import loader.Logging;

class PayloadInfo
{
    /**
     * Any of these may be null: upce, gtin14 and gs1Value when the JSON held empty strings, and
     * the SGTIN fields when has_sgtin was not 1.
     */
    private final String gtin14;
    private final String serialNumber;
    private final String itemReference;
    private final String indicatorDigit;
    private final String companyPrefix;

    /**
     * Set only when has_extra_data is 1, from the nested spid object.
     */
    private final String extraData;
    private final String extraDataType;

    /**
     * Set only when has_expanded_fresh is 1, and kept as the strings given in the JSON.
     */
    private final String count; //expanded fresh
    private final String gs1Value;
    private final String sellBy;
    private final String weightLbRange1;
    private final String weightLbRange2;
    private final String weightKgRange1;
    private final String weightKgRange2;
    private final String price;

    private final String compatibleValue;
    private final String upce;
    /**
     * Both hold -1 when their group was absent from the JSON.
     */
    private final int dataCarrier;
    private final int filterValue;

    static
    {
        Logging.withLogger( Manager.mLogger ).loadLibrary( SdkInitProvider.getContext(), "ImageWatermark" );
    }

    private PayloadInfo( String upce,
                         String gtin14,
                         String serialNumber,
                         String companyPrefix,
                         String itemReference,
                         String indicatorDigit,
                         int filterValue,

                         String extraData,
                         String extraDataType,

                         String gs1Value,
                         // expanded fresh
                         String sellByDate,
                         String count,
                         String weightLbRange1,
                         String weightLbRange2,
                         String weightKgRange1,
                         String weightKgRange2,
                         String price,
                         //compatible codes
                         int dataCarrier,
                         String compatibleValue )
    {
        this.upce = upce;
        this.gtin14 = gtin14;
        this.serialNumber = serialNumber;
        this.companyPrefix = companyPrefix;
        this.itemReference = itemReference;
        this.indicatorDigit = indicatorDigit;
        this.filterValue = filterValue;

        this.extraData = extraData;
        this.extraDataType = extraDataType;


        this.gs1Value = gs1Value;
        this.sellBy = sellByDate;
        this.count = count;
        this.weightLbRange1 = weightLbRange1;
        this.weightLbRange2 = weightLbRange2;
        this.weightKgRange1 = weightKgRange1;
        this.weightKgRange2 = weightKgRange2;
        this.price = price;

        this.dataCarrier = dataCarrier;
        this.compatibleValue = compatibleValue;
    }

    String getCompanyPrefix() { return companyPrefix; }

    String getCompatibleValue() { return compatibleValue; }

    int getDataCarrier()
    {
        return dataCarrier;
    }

    String getExtraData() { return extraData; }

    /**
     * -1 marks an absent filter value and gives null; any other number, 0 included, becomes its
     * decimal string, so 3 gives "3".
     */
    String getFilterValue() { return filterValue == -1? null : String.valueOf(filterValue); }

    public String getGs1Value() {return gs1Value;}

    String getGtin14() {return gtin14; }

    String getIndicatorDigit() { return indicatorDigit; }

    String getItemReference() { return itemReference; }

    String getSerialNumber() { return serialNumber; }

    String getSgtinUrn()
    {
        // Only the prefix, indicator digit and serial are checked here. Example: prefix "0614141",
        // indicator "1", item reference "12345" and serial "400" give "0614141.112345.400".
        if(companyPrefix!=null && indicatorDigit!=null && serialNumber!=null)
        {
            return String.format( "%s.%s%s.%s",
                    companyPrefix,
                    indicatorDigit,
                    itemReference,
                    serialNumber);
        }
        return null;
    }

    public String getUpce() { return upce; }

    /**
     * PayloadDecoder uses this to turn a valid UPC-E barcode into a 14-digit GTIN.
     */
    static String toGtin14( String barcodeValue )
    {
        return upceToGtin14( barcodeValue );
    }

    static PayloadInfo fromCpm( String cpmString )
    {
        CpmBase base = new CpmBase( cpmString );

        // Any other payload, including a non-image one, gives null without calling native code.
        if ( base.isImage() && base.getProtocol().equals( "KE" ) && base.getTypeString().equals( "WOM1" ) )
        {
            String version = base.getVersion();
            String value = base.getValue();

            // The native lookup receives the version and value joined by a dot, so version "3" and
            // value "1A2B" give "3.1A2B".
            String infoJson = getPayloadInfo( String.format("%s.%s", version, value ) );
            // A null reply from native code gives null.
            if ( infoJson != null )
                return fromJson( infoJson );
        }
        return null;
    }

    private static PayloadInfo fromJson( String jsonString )
    {
        try
        {
            JSONObject jsonObject = new JSONObject( jsonString );

            String upce = jsonObject.getString( "upce" );
            // Empty strings are stored as null, so callers need to test only for null.
            upce = ( upce.isEmpty() ) ? null : upce;

            String gtin14 = jsonObject.getString( "gtin14" );
            gtin14 = ( gtin14.isEmpty() ) ? null : gtin14;

            String gs1 = jsonObject.getString( "gs1" );
            gs1 = ( gs1.isEmpty() ) ? null : gs1;

            String extraData = null;
            String extraDataType = null;
            // Each group flag is a required integer. Only 1 reads the nested object, and any other
            // value leaves that group's fields at their defaults.
            int hasExtra = jsonObject.getInt( "has_extra_data" );

            if ( hasExtra == 1 )
            {
                JSONObject object = jsonObject.getJSONObject( "spid" );
                extraData = object.getString( "extra_data" );
                extraDataType = object.getString( "extra_data_type" );
            }

            String serialNumber = null;
            String companyPrefix = null;
            String itemReference = null;
            String indicatorDigit = null;
            // -1 stands for no filter value, and getFilterValue maps it to null.
            int filter = -1;
            int hasSgtin = jsonObject.getInt( "has_sgtin" );

            if (hasSgtin == 1)
            {
                JSONObject sgtinObject = jsonObject.getJSONObject( "sgtin" );

                serialNumber = sgtinObject.getString( "serial_number" );
                companyPrefix = sgtinObject.getString( "company_prefix" );
                itemReference = sgtinObject.getString( "item_reference" );
                indicatorDigit = sgtinObject.getString( "indicator_digit" );
                filter = sgtinObject.getInt( "filter_value" );

            }

            String count = null;
            String sellByDate = null;
            String weightLbRange1 = null;
            String weightLbRange2 = null;
            String weightKgRange1 = null;
            String weightKgRange2 = null;
            String price = null;

            int hasExpFresh = jsonObject.getInt( "has_expanded_fresh" );

            if (hasExpFresh == 1)
            {
                JSONObject freshObject = jsonObject.getJSONObject( "expanded_fresh" );

                sellByDate = freshObject.getString( "sell_by" );
                count = freshObject.getString( "count" );
                weightLbRange1 = freshObject.getString( "weight_in_lb_range_1" );
                weightLbRange2 = freshObject.getString( "weight_in_lb_range_2" );
                weightKgRange1 = freshObject.getString( "weight_in_kg_range_1" );
                weightKgRange2 = freshObject.getString( "weight_in_kg_range_2" );
                price = freshObject.getString( "price" );
            }

            // -1 means no data carrier was given, and getDataCarrier returns it unchanged.
            int carrier = -1;
            String compatibleValue = null;
            int hasCompatible = jsonObject.getInt( "has_compatible" );

            if (hasCompatible == 1)
            {
                JSONObject compatObject = jsonObject.getJSONObject( "compatible" );

                carrier = compatObject.getInt( "data_carrier" );
                compatibleValue = compatObject.getString( "compatible_value" );
            }

            return new PayloadInfo( upce,
                    gtin14,
                    serialNumber,
                    companyPrefix,
                    itemReference,
                    indicatorDigit,
                    filter,
                    extraData,
                    extraDataType,
                    gs1,
                    sellByDate,
                    count,
                    weightLbRange1,
                    weightLbRange2,
                    weightKgRange1,
                    weightKgRange2,
                    price,
                    carrier,
                    compatibleValue);
        }
        catch ( JSONException e )
        {
            // malformed JSON yields no payload info
        }
        // A missing key or wrong type anywhere, whether a flag or a nested field, discards the
        // whole result and gives null.
        return null;

    }

    private static String getPayloadInfo( String cpm ) { return natives.ImageWatermark.getPayloadInfo(cpm); }

    private static String upceToGtin14( String upce ) { return natives.ImageWatermark.upceToGtin14(upce); }

}
