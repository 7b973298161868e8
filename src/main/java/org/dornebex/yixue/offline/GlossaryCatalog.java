/*
 * Builds the glossary from bundled entries plus per-id overrides, then sorts it by initial letter
 * and by Chinese collation of the term. It filters by letter and text, taking initials and Latin
 * spellings from the injected Alphabetizer.
 */
package org.dornebex.yixue.offline;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Glossary merging, grouping by initial, ordering and search. */
final class GlossaryCatalog {
    interface Alphabetizer {
        String initial(String text);
        String latin(String text);
    }

    private final Alphabetizer alphabetizer;

    GlossaryCatalog(Alphabetizer alphabetizer) {
        this.alphabetizer = alphabetizer;
    }

    /**
     * A declared single letter or "#" wins. Otherwise the Alphabetizer's result is used, and
     * anything outside A to Z becomes "#".
     */
    String initial(JSONObject item) {
        String declared = item.optString("initial", "").toUpperCase(Locale.ROOT);
        if (declared.matches("[A-Z#]")) return declared;
        String derived = alphabetizer.initial(item.optString("term").trim());
        return derived.matches("[A-Z]") ? derived : "#";
    }

    /**
     * A JSON null in overrides removes that id, and any other value replaces or appends it.
     * LinkedHashMap keeps the first insertion position on replace, so bundled order survives, and
     * a duplicate bundled id keeps the later entry in the earlier slot.
     */
    static List<JSONObject> effectiveEntries(JSONArray entries, JSONObject overrides) {
        LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<>();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            merged.put(entry.optString("id"), entry);
        }
        if (overrides != null) {
            Iterator<String> ids = overrides.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                if (overrides.isNull(id)) merged.remove(id);
                else merged.put(id, overrides.optJSONObject(id));
            }
        }
        return new ArrayList<>(merged.values());
    }

    List<JSONObject> entries(JSONArray bundled, JSONObject overrides) {
        List<JSONObject> entries = effectiveEntries(bundled, overrides);
        Collator collator = Collator.getInstance(Locale.CHINA);
        entries.sort((left, right) -> {
            String leftInitial = initial(left);
            String rightInitial = initial(right);
            // "#" is compared as "ZZZ", so the catch-all group sorts after every real letter.
            int letter = (leftInitial.equals("#") ? "ZZZ" : leftInitial)
                    .compareTo(rightInitial.equals("#") ? "ZZZ" : rightInitial);
            return letter == 0 ? collator.compare(left.optString("term"), right.optString("term")) : letter;
        });
        return entries;
    }

    /**
     * An initial filter must equal the item's initial exactly. The query then matches term or
     * definition text, the initial itself, or the Latin spelling, with spaces removed from the
     * query, so "ab c" finds "abc".
     */
    boolean matches(JSONObject item, String rawQuery, String initialFilter) {
        String initial = initial(item);
        String query = rawQuery.trim().toLowerCase(Locale.ROOT);
        if (!initialFilter.isEmpty() && !initialFilter.equals(initial)) return false;
        if (query.isEmpty()) return true;
        String searchable = (item.optString("term") + "\n" + item.optString("definition")).toLowerCase(Locale.ROOT);
        return searchable.contains(query)
                || initial.equalsIgnoreCase(query)
                || alphabetizer.latin(item.optString("term")).toLowerCase(Locale.ROOT)
                        .contains(query.replace(" ", ""));
    }
}
