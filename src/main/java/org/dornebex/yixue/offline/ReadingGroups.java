package org.dornebex.yixue.offline;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Splits a hexagram's records into reading cards: a judgment or line record opens a new card, and
 * the records after it join that card until the next one.
 */
final class ReadingGroups {
    static List<List<JSONObject>> of(JSONArray records) {
        List<List<JSONObject>> groups = new ArrayList<>();
        List<JSONObject> current = null;
        for (JSONObject record : Library.items(records)) {
            String label = record.optString("label");
            // The same labels that Library.findOccurrences treats as judgment and line records.
            boolean opens = label.equals("卦辞") || label.matches("(?:初|上|尚|九|六).*") || label.matches("用[九六]");
            if (current == null || opens) {
                current = new ArrayList<>();
                groups.add(current);
            }
            current.add(record);
        }
        return groups;
    }
}
