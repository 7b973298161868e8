/*
 * Static helpers for the case list. They derive a one-letter index initial, parse a free-text tag
 * field into a JSON array, filter cases by visibility, keyword and tag, and sort cases by initial
 * or by timestamp.
 */
package org.dornebex.yixue.offline;

import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class CaseCatalog {
    interface Initial { String of(String name); }
    /**
     * A stored single-letter initial wins. Otherwise provider maps the name, and anything that is
     * not one ASCII letter becomes #.
     */
    static String initial(JSONObject item, Initial provider) {
        String initial = item.optString("initial").toUpperCase(Locale.ROOT);
        if (initial.matches("[A-Z]")) return initial;
        initial = provider.of(item.optString("name")).toUpperCase(Locale.ROOT);
        return initial.matches("[A-Z]") ? initial : "#";
    }

    static JSONArray tags(String raw) {
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        // Splits on ASCII or full-width commas and semicolons and on newlines. The LinkedHashSet
        // drops duplicates but keeps first-seen order, so "a，b;a" gives [a, b].
        for (String piece : raw.split("[,，;；\\n]+")) {
            String tag = piece.trim();
            if (tag.isEmpty()) continue;
            if (tag.length() > 40) throw new IllegalArgumentException("每个标签最多 40 字。");
            tags.add(tag);
        }
        // The limit applies after trimming and deduplication, so 31 distinct tags fail but 31
        // copies of one tag pass.
        if (tags.size() > 30) throw new IllegalArgumentException("每条命例最多 30 个标签。");
        return new JSONArray(tags);
    }

    static boolean matches(JSONObject item, String visibility, String search, String tagFilter) {
        if (!item.optString("visibility").equals(visibility)) return false;
        String keyword = search.toLowerCase(Locale.ROOT).trim();
        // The keyword is searched in one lowercased string. Arrays appear as their JSON text and
        // absent arrays as the text null, and an empty keyword matches every case of that
        // visibility.
        String haystack = item.optString("name") + " " + item.optString("identityName") + " "
                + item.optString("englishName") + " " + item.optJSONArray("aliases") + " "
                + item.optJSONArray("tags") + " " + item.optString("birthInfo") + " "
                + item.optString("description") + " " + item.optJSONArray("pillars");
        if (!haystack.toLowerCase(Locale.ROOT).contains(keyword)) return false;
        // A tag filter requires an exact match with one stored tag.
        if (tagFilter.isEmpty()) return true;
        JSONArray tags = item.optJSONArray("tags");
        if (tags != null) for (int i = 0; i < tags.length(); i++) {
            if (tags.optString(i).equals(tagFilter)) return true;
        }
        return false;
    }

    static String labels(JSONObject item) {
        JSONArray tags = item.optJSONArray("tags");
        java.util.List<String> names = new java.util.ArrayList<>();
        if (tags != null) for (int i = 0; i < tags.length(); i++) names.add(tags.optString(i));
        return String.join(" · ", names);
    }

    static void sort(java.util.List<JSONObject> cases, Initial initial, boolean byInitial) {
        java.text.Collator collator = java.text.Collator.getInstance(Locale.CHINA);
        cases.sort((a, b) -> {
            // Timestamps are compared as text with the newest first, and createdAt stands in when
            // updatedAt is missing.
            if (!byInitial) return b.optString("updatedAt", b.optString("createdAt"))
                    .compareTo(a.optString("updatedAt", a.optString("createdAt")));
            String left = initial(a, initial); String right = initial(b, initial);
            // Mapping # to ZZ sorts unlettered cases after Z. Ties fall back to Chinese collation
            // of the name.
            left = left.equals("#") ? "ZZ" : left; right = right.equals("#") ? "ZZ" : right;
            int result = left.compareTo(right);
            return result != 0 ? result : collator.compare(a.optString("name"), b.optString("name"));
        });
    }
}
