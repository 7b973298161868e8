/*
 * Walks the records once, in order, and returns groups that together hold every record exactly
 * once and in the original order.
 */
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
            // The first record always opens a group whatever its label, so current is never null
            // at the add below, and an empty input gives an empty list.
            if (current == null || Library.judgmentOrLine(record.optString("label"))) {
                current = new ArrayList<>();
                groups.add(current);
            }
            current.add(record);
        }
        return groups;
    }
}
