/* Stand-in for the vendor's thunderheadeng.util library (not available): splits one CSV line into fields. */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;

public class CSVLineParser {
    protected CSVLineParser() {
    }

    /**
     * Splits line at any of the delimiter characters. Whitespace delimiters only separate (runs of them, and those
     * around another delimiter, count once); each other delimiter separates exactly one field, so "a,,b" has an empty
     * middle field. A field may be quoted with any of quoteChars; inside it delimiters are literal and a doubled quote
     * stands for one quote. A null or blank line gives an empty list.
     */
    public static List<String> parse(String line, String delimiters, String quoteChars) {
        List<String> out = new ArrayList<>();
        if (line == null) {
            return out;
        }
        StringBuilder cur = new StringBuilder();
        boolean inField = false;
        boolean pendingEmpty = false;
        boolean sawHard = false;
        char quote = 0;
        int n = line.length();
        for (int i = 0; i < n; i++) {
            char c = line.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    if (i + 1 < n && line.charAt(i + 1) == quote) {
                        cur.append(c);
                        i++;
                    } else {
                        quote = 0;
                    }
                } else {
                    cur.append(c);
                }
            } else if (quoteChars != null && quoteChars.indexOf(c) >= 0) {
                quote = c;
                inField = true;
            } else if (delimiters.indexOf(c) >= 0) {
                if (Character.isWhitespace(c)) {
                    if (inField) {
                        out.add(cur.toString());
                        cur.setLength(0);
                        inField = false;
                        pendingEmpty = false;
                    }
                } else {
                    if (inField) {
                        out.add(cur.toString());
                        cur.setLength(0);
                        inField = false;
                    } else if (pendingEmpty || !sawHard && out.isEmpty()) {
                        out.add("");
                    }
                    pendingEmpty = true;
                    sawHard = true;
                }
            } else {
                cur.append(c);
                inField = true;
            }
        }
        if (inField) {
            out.add(cur.toString());
        } else if (pendingEmpty) {
            out.add("");
        }
        return out;
    }
}
