package codec;

/**
 * Decodes the code's hidden strings. This build holds no decoder: the text comes back unchanged.
 */
public class StringDecoder {
    public static String decode(String encoded) {
        return encoded;
    }
}
