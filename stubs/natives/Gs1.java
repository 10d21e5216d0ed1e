/*
 * Part of the stand-ins for the SDK's native libraries: GS1 element strings, as the GS1 General
 * Specifications define them. parse splits an element string (or the bracketed "(01)..." form)
 * into application identifiers and values; assemble joins them again, with a group separator
 * after each variable-length value that is not the last.
 */
package natives;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Gs1 {
    static final char GS = 0x1d;

    /** Data length of the AIs whose length is predefined, by their first two digits. */
    private static final Map<String, Integer> FIXED = new HashMap<>();
    /** AI length by first two digits where it is not 2. */
    private static final Map<String, Integer> AI_LENGTH = new HashMap<>();
    private static final Map<String, String> DESCRIPTIONS = new HashMap<>();

    static {
        int[][] fixed = {{0, 18}, {1, 14}, {2, 14}, {3, 14}, {4, 16}, {11, 6}, {12, 6}, {13, 6}, {14, 6},
                {15, 6}, {16, 6}, {17, 6}, {18, 6}, {19, 6}, {20, 2}, {31, 6}, {32, 6}, {33, 6}, {34, 6},
                {35, 6}, {36, 6}, {41, 13}};
        for (int[] entry : fixed) {
            FIXED.put(String.format("%02d", entry[0]), entry[1]);
        }
        for (String prefix : new String[]{"23", "24", "25", "40", "41", "42", "71"}) {
            AI_LENGTH.put(prefix, 3);
        }
        for (String prefix : new String[]{"31", "32", "33", "34", "35", "36", "39", "43", "70", "72", "80", "81", "82"}) {
            AI_LENGTH.put(prefix, 4);
        }
        String[] descriptions = {"00", "SSCC", "01", "GTIN", "02", "CONTENT", "10", "BATCH/LOT",
                "11", "PROD DATE", "13", "PACK DATE", "15", "BEST BEFORE", "16", "SELL BY", "17", "USE BY",
                "20", "VARIANT", "21", "SERIAL", "30", "VAR. COUNT", "37", "COUNT", "310", "NET WEIGHT (kg)",
                "320", "NET WEIGHT (lb)", "392", "PRICE", "8004", "GIAI", "90", "INTERNAL"};
        for (int i = 0; i < descriptions.length; i += 2) {
            DESCRIPTIONS.put(descriptions[i], descriptions[i + 1]);
        }
    }

    /**
     * @return AI, description and value of each element, or null when the text is not GS1 data
     */
    static List<String[]> parse(String text) {
        List<String[]> elements = new ArrayList<>();
        if (text.startsWith("(")) {
            Matcher m = Pattern.compile("\\((\\d{2,4})\\)([^(]*)").matcher(text);
            int end = 0;
            while (m.find() && m.start() == end) {
                elements.add(element(m.group(1), m.group(2)));
                end = m.end();
            }
            return end == text.length() && !elements.isEmpty() ? elements : null;
        }
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == GS) {
                i++;
                continue;
            }
            if (i + 2 > text.length()) return null;
            String prefix = text.substring(i, i + 2);
            Integer aiLength = AI_LENGTH.containsKey(prefix) ? AI_LENGTH.get(prefix) : 2;
            if (i + aiLength > text.length() || !text.substring(i, i + aiLength).matches("\\d+")) return null;
            String ai = text.substring(i, i + aiLength);
            i += aiLength;
            int end;
            if (FIXED.containsKey(prefix)) {
                end = i + FIXED.get(prefix);
                if (end > text.length()) return null;
            } else {
                end = text.indexOf(GS, i);
                if (end < 0) end = text.length();
            }
            elements.add(element(ai, text.substring(i, end)));
            i = end;
        }
        return elements.isEmpty() ? null : elements;
    }

    private static String[] element(String ai, String value) {
        String description = DESCRIPTIONS.get(ai);
        if (description == null) description = DESCRIPTIONS.get(ai.substring(0, Math.min(3, ai.length())));
        if (description == null && ai.compareTo("91") >= 0 && ai.compareTo("99") <= 0) description = "INTERNAL";
        return new String[]{ai, description != null ? description : "", value};
    }

    /** Joins AI and value pairs as "(AI)value..." when formatted, else as an element string. */
    static String assemble(List<String[]> elements, boolean formatted) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < elements.size(); i++) {
            String ai = elements.get(i)[0];
            String value = elements.get(i)[1];
            if (formatted) {
                out.append('(').append(ai).append(')').append(value);
            } else {
                out.append(ai).append(value);
                if (!FIXED.containsKey(ai.substring(0, 2)) && i < elements.size() - 1) out.append(GS);
            }
        }
        return out.toString();
    }
}
