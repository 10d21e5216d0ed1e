/*
 * Tests a fixed stored string against candidate entries, checking each entry as a substring,
 * whole-string match or prefix of the stored string.
 */
package kb;

class StringMatcher {
    private final String pattern;

    StringMatcher(String pattern) {
        this.pattern = pattern;
    }

    /**
     * Entries starting with "//" count as comments, so every test returns false for them, just as
     * for null.
     */
    private boolean isComment( String configEntry){
        if( configEntry == null )
            return false;

        return configEntry.startsWith( "//" );
    }

    boolean containsText( String text ){
        if( text == null || isComment( text ) )
            return false;

        return pattern.contains( text );
    }

    boolean isExactMatch(String modelName) {
        if( modelName == null || isComment( modelName ))
            return false;

        return pattern.compareTo( modelName ) == 0;
    }


    boolean hasPrefix( String text ){
        if( text == null || isComment( text ) )
            return false;

        return pattern.startsWith( text );
    }

}
