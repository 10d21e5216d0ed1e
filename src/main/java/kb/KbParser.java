/*
 * Turns knowledge base JSON text into a KbDescriptor. The static parseConfig reads only the
 * docType, kbVersion and platform header into a fresh descriptor. load reads the header and then
 * every entry of "rules", building a KbInfo for each rule from its actions, four matcher blocks
 * and five plain strings. load stores the parsed root in rootJson before parseRules reads it, and
 * both methods write into the single config field, so a second load on the same instance writes
 * into that same descriptor.
 */
package kb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads knowledge base JSON.
 */
public class KbParser {

    /**
     * @return the header of the knowledge base, or null for empty or malformed text
     */
    public static KbDescriptor parseDescriptor(String json) {
        try {
            return parseConfig(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @return the whole knowledge base in the text, or null for malformed text
     */
    public static KbDescriptor parse(String json) {
        try {
            return new KbParser().load(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @return the knowledge base stored in the file, or null when it cannot be read or parsed
     */
    public static KbDescriptor read(File file) {
        try {
            return parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * load returns this object itself, so callers share it with the parser; null or empty input
     * returns it unfilled.
     */
    private final KbDescriptor config = new KbDescriptor();
    private JSONObject rootJson;

    /**
     * Returns null for null or empty text; malformed JSON throws JSONException from the JSONObject
     * constructor.
     */
    static KbDescriptor parseConfig( String knowledgeBaseString ) throws JSONException {
        if( knowledgeBaseString == null || knowledgeBaseString.isEmpty() )
            return null;

        JSONObject jsonObject = new JSONObject( knowledgeBaseString );
        KbDescriptor result = new KbDescriptor();
        readHeader( result, jsonObject );

        return result;
    }

    KbDescriptor load( String json ) throws JSONException {
        if( json == null || json.isEmpty() )
            return config;

        rootJson = new JSONObject(json);
        readHeader( config, rootJson );
        parseRules();
        return config;
    }


    /**
     * Returns null when "actions" is missing or empty, and a KbItem's name stays null if its
     * "action" key is absent. If an element is not an object, the stack trace is printed and the
     * list holds the actions parsed before it.
     */
    private List<KbItem> parseActions( JSONObject ruleJson ) {
        JSONArray jsonActions = JsonUtils.getArray( "actions",ruleJson );
        if( jsonActions == null || jsonActions.length() <= 0 )
            return null;

        List<KbItem> actions = new ArrayList<>();
        try {
            for ( int i = 0; i < jsonActions.length(); i++){
                KbItem action = new KbItem();
                action.setName( JsonUtils.getStringValue( "action", jsonActions.getJSONObject( i )));
                action.setParameters( parseParameters(jsonActions.getJSONObject(i)));

                actions.add(action);
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return actions;
    }


    private static void readHeader( KbDescriptor config, JSONObject rootJson ) {
        config.setDocType (JsonUtils.getStringValue( "docType", rootJson ));
        config.setKbVersion(JsonUtils.getStringValue( "kbVersion", rootJson ));
        config.setPlatform (JsonUtils.getStringValue( "platform", rootJson ));
    }

    /**
     * Returns null when the action has no "parameters" object; a missing key leaves only that
     * field null, and ActionParameters falls back to its defaults for width and height.
     */
    private ActionParameters parseParameters( JSONObject jsonAction ) {
        ActionParameters parameters;
        JSONObject jsonParameters = JsonUtils.getObject( "parameters", jsonAction );

        if( jsonParameters != null ) {
            parameters = new ActionParameters();

            parameters.setWidth(JsonUtils.getStringValue("width", jsonParameters));
            parameters.setHeight(JsonUtils.getStringValue("height", jsonParameters));
            parameters.setLimited(JsonUtils.getStringValue("limited", jsonParameters));
            parameters.setSettings(JsonUtils.getStringValue("settings", jsonParameters));

        } else
            parameters = null;

        return parameters;
    }

    private KnowledgeBase parseMatchers( String tag, JSONObject jsonRule ) {
        JSONObject json = JsonUtils.getObject( tag, jsonRule );

        KnowledgeBase result = null;
        if( json != null )
            result = new KnowledgeBase(json);

        return result;
    }

    /**
     * A rule element that is not an object makes getJSONObject throw here, which aborts load
     * before rules is set.
     */
    private void parseRules() throws JSONException {
        JSONArray jsonRules = JsonUtils.getArray( "rules", rootJson);

        List<KbInfo> rules = null;
        if( jsonRules != null && jsonRules.length() > 0 ) {
            rules = new ArrayList<>();

            for( int i = 0; i < jsonRules.length(); i++ ){
                KbInfo rule = new KbInfo();
                JSONObject jsonRule = jsonRules.getJSONObject( i );

                rule.setActions( parseActions( jsonRule ));

                // Each matcher block is optional and yields a null KnowledgeBase when its key is
                // absent.
                rule.setModelMatcher( parseMatchers( "modelName", jsonRule));
                rule.setBrandMatcher( parseMatchers( "brand", jsonRule));
                rule.setHardwareMatcher( parseMatchers( "hardware", jsonRule));
                rule.setManufacturerMatcher( parseMatchers( "manufacturer", jsonRule));

                rule.setMaxSdkVersion( JsonUtils.getStringValue( "maxDMSDKVersion", jsonRule));
                rule.setMinSdkVersion(JsonUtils.getStringValue( "minDMSDKVersion", jsonRule ));
                rule.setMaxOsVersion(JsonUtils.getStringValue( "maxOSVersion", jsonRule ));
                rule.setMinOsVersion(JsonUtils.getStringValue( "minOSVersion", jsonRule ));
                rule.setRuleName(JsonUtils.getStringValue( "ruleName", jsonRule ));

                rules.add( rule );
            }
        }

        config.setRules( rules );
    }
}
