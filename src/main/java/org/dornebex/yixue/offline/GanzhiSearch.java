/*
 * Checks that a hexagram entry matches every whitespace-separated query term after NFKC folding
 * and lower-casing, so full-width digits and letters match plain ones.
 */
package org.dornebex.yixue.offline;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Filters hexagram entries by sequence number or by text in their names. */
final class GanzhiSearch {

    static String normalize(String query) {
        return Normalizer.normalize(query, Normalizer.Form.NFKC).trim().toLowerCase(Locale.ROOT);
    }

    static boolean matches(JSONObject entry, JSONObject source, String pillar, int number, String rawQuery) {
        for (String term : normalize(rawQuery).split("\\s+")) {
            if (term.isEmpty()) continue;
            // A one- or two-digit term, with optional ordinal prefix or suffix and leading zeros,
            // must equal number exactly: "第07" and "7号" both require 7.
            Matcher ordinal = Pattern.compile("(?:甲子序号|序号|第)?0*([0-9]{1,2})(?:位|号)?").matcher(term);
            if (ordinal.matches()) {
                if (Integer.parseInt(ordinal.group(1)) != number) return false;
                continue;
            }
            // A trailing 卦 is dropped, so the remaining text is matched against the names.
            if (term.endsWith("卦")) term = term.substring(0, term.length() - 1);
            String haystack = normalize(entry.optString("name") + " " + pillar + " "
                    + source.optString("sourceName") + " " + source.optString("upper") + " "
                    + source.optString("lower"));
            if (!haystack.contains(term)) return false;
        }
        return true;
    }
}
