/*
 * Holds one GS1 application identifier with its description and value, and converts between GS1
 * strings and lists of these entries through native code. Barcode payload paths are read with
 * RawPayload. DataBar or Code 128 data goes to a native parser, whose JSON reply becomes a list of
 * entries. The reverse path passes a list to a native assembler that builds a GS1 string,
 * formatted or plain, and every native parse or assemble call runs under one static lock.
 */
package com.talbemex.dms.internal.payload;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.RawPayload;
import com.talbemex.dms.readers.Manager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import loader.Logging;

/**
 * Helper class for parsing each AI and AI value pair from a scanned DataBar / GS1 payload.
 */
public class DataBarInfo
{
    /**
     * This lock is shared by every instance, so only one thread at a time runs the native parse or
     * assemble routines.
     */
    private static final Object lock = new Object();
    private static final String TAG = DataBarInfo.class.getName();
    public String AI;
    public String Description;
    public String Value;

    static
    {
        Logging.withLogger( Manager.mLogger ).loadLibrary( SdkInitProvider.getContext(), "ImageWatermark" );
        // Native initialisation runs once, right after the library loads and before any other
        // native method here.
        nativeInit();
    }

    private DataBarInfo( String ai, String descr, String value )
    {

        AI = ai;
        Description = descr;
        Value = value;

    }

    public String getAI()
    {
        return this.AI;
    }

    public String getValue()
    {
        return this.Value;
    }

    String getAIDescription()
    {
        return this.Description;
    }


    /**
     * Returns null for protocols other than DataBar and Code 128, and for Code 128 data that is
     * not GS1.
     */
    static List<DataBarInfo> getDataBarInfoForBarcode( String rawPath )
    {
        List<DataBarInfo> infoList = null;

        RawPayload rawPayload = new RawPayload( rawPath );

        if ( rawPayload.getProtocol().contains( "DATABAR" ) )
        {
            String gs1 = rawPayload.getBaseValue();
            infoList = getDataBarInfoForGs1String( gs1 );

        }
        else if ( rawPayload.getProtocol().contains( "CODE128" ) )
        {
            // Only Code 128 data that begins with the ASCII group separator, (char) 0x1d, is
            // treated as GS1, and that first character is removed before parsing.
            if ( rawPayload.getBaseValue().startsWith( "" + CpmBase.FNC1Char ) )
            {
                String gs1 = rawPayload.getBaseValue().substring( 1 );
                infoList = getDataBarInfoForGs1String( gs1 );
            }
        }

        return infoList;
    }

    static List<DataBarInfo> getDataBarInfoForGs1String( String gs1 )
    {
        synchronized ( lock )
        {
            List<DataBarInfo> infoList = null;

            // A null reply from the native parser gives a null list, the same as malformed JSON or
            // an empty AI_List.
            String json = parseGs1String( gs1 );

            if ( json != null )
            {
                infoList = parseJson( json );

            }
            return infoList;
        }
    }

    private static String describe( List<DataBarInfo> dataBarInfo )
    {
        StringBuilder descriptions = new StringBuilder();

        // An empty list gives an empty string, not the surrounding "DataBarInfo ( )" text.
        if ( dataBarInfo.size() > 0 )
        {
            descriptions.append( "DataBarInfo ( " );
            for ( DataBarInfo info : dataBarInfo )
            {
                descriptions.append( String.format( "(AI: %s Value: %s Description: %s) ", info.AI, info.Value, info.Description ) );
            }
            descriptions.append( " )" );
        }
        return descriptions.toString();
    }

    static String getDescriptions( List<DataBarInfo> dataBarInfo )
    {
        return describe( dataBarInfo );
    }

    static String getFormatted( List<DataBarInfo> list )
    {
        String fmt = getGs1StringForDataBarInfo( list, true );
        // A null GS1 string from the assembler becomes an empty string for callers.
        return ( fmt == null ) ? "" : fmt;
    }

    static String getGs1StringForDataBarInfo( List<DataBarInfo> list, boolean format )
    {
        synchronized ( lock )
        {
            // The native assembler always receives an ArrayList; any other list type is first
            // copied into a new one.
            return assembleGs1String( ( list instanceof ArrayList ) ? list : new ArrayList<>( list ), format );
        }
    }

    static String getUnformattedList( List<DataBarInfo> list )
    {
        String fmt = getGs1StringForDataBarInfo( list, false );

        return ( fmt == null ) ? "" : fmt;
    }


    private static List<DataBarInfo> parseJson( String json )
    {
        List<DataBarInfo> infoList = null;

        try
        {
            JSONObject jsonObject = new JSONObject( json );
            JSONArray jsonArray = jsonObject.getJSONArray( "AI_List" );

            if ( jsonArray.length() > 0 )
            {
                infoList = new ArrayList<>();

                for ( int i = 0; i < jsonArray.length(); i++ )
                {
                    JSONObject object = jsonArray.getJSONObject( i );
                    String ai = object.getString( "AI" );
                    String descr = object.getString( "Description" );
                    String value = object.getString( "Value" );

                    infoList.add( new DataBarInfo( ai, descr, value ) );
                }
            }
        }
        catch ( JSONException e )
        {
            // malformed JSON yields no list
        }
        return infoList;

    }

    private static String parseGs1String( String gs1 ) { return natives.ImageWatermark.parseGs1String(gs1); }

    private static String assembleGs1String( List<DataBarInfo> dataBarInfo, boolean formatted ) { return natives.ImageWatermark.assembleGs1String(dataBarInfo, formatted); }

    private static void nativeInit() { natives.ImageWatermark.nativeInit(); }

}
