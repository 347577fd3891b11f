// Stand-in for the outside utility library's StringTokenizer, which no registry serves: only the members CSL calls.
package com.telrinia.utils.strings;

import java.util.ArrayList;

/**
 * Splits a line on a single separator character, keeping empty fields.
 */
public class StringTokenizer {
    private final ArrayList<String> tokens = new ArrayList<String>();

    public StringTokenizer(String line, char separator) {
        int start = 0;
        for (int i = line.indexOf(separator); i >= 0; i = line.indexOf(separator, start)) {
            tokens.add(line.substring(start, i));
            start = i + 1;
        }
        tokens.add(line.substring(start));
    }

    /**
     * The fields between separators, in order; "a,,b" gives "a", "" and "b".
     */
    public ArrayList<String> getTokens() {
        return tokens;
    }
}
