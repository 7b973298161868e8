/*
 * Decides whether one case record matches a search query, and keeps chosen records in their
 * original order. The visibility and tag filters are checked first. In mode 0 a query without a
 * pillar suffix may also match through the catalog text. Otherwise the query is matched against
 * the record's four pillars, either as raw stem/branch characters or through the hexagram that
 * Library maps each pillar to. The mode value picks what is compared: name, upper trigram or lower
 * trigram.
 */
package org.dornebex.yixue.offline;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** 命例检索：支持按柱名、天干地支与上下卦匹配四柱，可用“年/月/日/时”限定柱位。 */
final class CaseSearch {
    /**
     * The empty-query catalog check applies the visibility and tag filters on their own, so a case
     * that fails them never matches.
     */
    static boolean matches(Library library, JSONObject item, String visibility, String query, String tagFilter, int mode) {
        if (!CaseCatalog.matches(item, visibility, "", tagFilter)) return false;
        if (query.trim().isEmpty()) return true;
        // In mode 0, a query that does not end in a pillar position falls back to the catalog text
        // match; if that fails, the pillar loop below still runs over all four pillars.
        if (mode==0 && !query.trim().matches("^.+(年|月|日|时)(?:柱|卦)?$") && CaseCatalog.matches(item, visibility, query, tagFilter)) return true;
        String text = query.trim().replaceFirst("卦$", "");
        // A query of only "卦" becomes empty here, so it matches nothing.
        if (text.isEmpty()) return false;
        text = text.replace("乾","键").replace("坤","黄").replace("坎","贯");
        Matcher position = Pattern.compile("^(.+?)(年|月|日|时)(?:柱|卦)?$").matcher(text);
        int index = -1;
        // The lazy group keeps at least one character before the position, so "甲子年柱" gives index 0
        // and text "甲子", while a bare "年" is not treated as a position.
        if (position.matches()) { index = "年月日时".indexOf(position.group(2)); text = position.group(1); }
        JSONArray pillars = item.optJSONArray("pillars"); if (pillars == null) return false;
        // With a position, modes 0–1 and one or two stem/branch characters, the raw pillar string
        // is searched instead of hexagram names.
        boolean ganzhiOnly = index >= 0 && mode <= 1 && text.matches("[甲乙丙丁戊己庚辛壬癸子丑寅卯辰巳午未申酉戌亥]{1,2}");
        for (int i=0;i<pillars.length();i++) {
            if (index >= 0 && i != index) continue;
            String pillar = pillars.optString(i);
            if (ganzhiOnly) { if (pillar.contains(text)) return true; }
            else {
                // Pillars that Library cannot map to a hexagram are skipped, not treated as
                // failures.
                JSONObject hexagram = library.pillar(pillar); if (hexagram == null) continue;
                // Modes 0 and 1 match name or sourceName by substring; modes 2–4 need the trigram
                // to equal the text exactly (2 either, 3 upper only, 4 lower only).
                if (mode <= 1 && (library.name(hexagram).contains(text) || hexagram.optString("sourceName").contains(text))) return true;
                if ((mode == 2 || mode == 3) && hexagram.optString("upper").equals(text)) return true;
                if ((mode == 2 || mode == 4) && hexagram.optString("lower").equals(text)) return true;
            }
        }
        return false;
    }

    /** 按原顺序保留被选中的记录。 */
    static List<JSONObject> selected(List<JSONObject> records, Set<String> ids) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject item : records) if (ids.contains(item.optString("id"))) out.add(item);
        return out;
    }
}
