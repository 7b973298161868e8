/*
 * Returns corpus rows whose text contains query, using a publication patch's original in place of
 * the corpus text when one is present. Rows come out in ORDER order over all 4096 id combinations,
 * and ids missing from the corpus are skipped.
 */
package org.dornebex.yixue.offline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class YilinSearch {
    static List<JSONObject> find(Library library, Map<String, JSONObject> corpus, String query) {
        List<JSONObject> results = new ArrayList<>();
        JSONObject yilin = library.publicationView().optJSONObject("yilin");
        JSONObject patches = yilin == null ? null : yilin.optJSONObject("patches");
        // An empty query matches every present row, because contains is true for an empty string.
        for (String instructionUpper : YilinOrder.ORDER) for (String instructionLower : YilinOrder.ORDER)
            for (String operatorUpper : YilinOrder.ORDER) for (String operatorLower : YilinOrder.ORDER) {
                String id = "yilin:" + instructionUpper + instructionLower + ":" + operatorUpper + operatorLower;
                JSONObject row = corpus.get(id);
                if (row == null) continue;
                JSONObject patch = patches == null ? null : patches.optJSONObject(id);
                String original = patch == null ? row.optString("original") : patch.optString("original", row.optString("original"));
                if (original.contains(query)) results.add(row);
            }
        return results;
    }
}
