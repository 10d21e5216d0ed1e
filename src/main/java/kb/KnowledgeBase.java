/*
 * Reads one matcher block of a rule into three string lists taken from its "matches", "contains"
 * and "startsWith" arrays.
 */
package kb;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KnowledgeBase {
    private List<String> matches;
    private List<String> contains;
    private List<String> startsWith;


    /**
     * Each list is null when its array is absent or empty, so callers must null-check all three
     * getters.
     */
    KnowledgeBase( JSONObject jsonMatcher ) {
        JSONArray jsonMatches = JsonUtils.getArray( "matches", jsonMatcher );
        JSONArray jsonContains = JsonUtils.getArray( "contains", jsonMatcher );
        JSONArray jsonStartsWith = JsonUtils.getArray( "startsWith", jsonMatcher );

        matches = JsonUtils.toStringList( jsonMatches );
        contains = JsonUtils.toStringList( jsonContains );
        startsWith = JsonUtils.toStringList( jsonStartsWith );
    }

    public List<String> getContains() {
        return contains;
    }

    public List<String> getMatches() {
        return matches;
    }

    public List<String> getStartsWith() {
        return startsWith;
    }

}
