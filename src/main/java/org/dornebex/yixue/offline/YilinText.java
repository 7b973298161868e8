/*
 * Exports the Yilin corpus as LaTeX, JSON or plain text, with publication patches applied. export
 * walks 64 six-digit base codes and 64 key codes in ORDER order and groups entries into chapters
 * by base. It builds the text and a JSON array in the same pass, and the format then picks which
 * one is returned.
 */
package org.dornebex.yixue.offline;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class YilinText {
    /**
     * Escapes LaTeX special characters: backslash, ^ and ~ become text commands, and the other
     * seven get a backslash prefix, so 50% becomes 50\%.
     */
    static String tex(String text) {
        StringBuilder builder = new StringBuilder();
        for (char character : text.toCharArray()) switch (character) {
            case '\\' -> builder.append("\\textbackslash{}");
            case '{', '}', '_', '#', '$', '%', '&' -> builder.append('\\').append(character);
            case '^' -> builder.append("\\textasciicircum{}");
            case '~' -> builder.append("\\textasciitilde{}");
            default -> builder.append(character);
        }
        return builder.toString();
    }
    static String export(Library library, String format, boolean operatorView) {
        return export(library, format, operatorView, null);
    }
    /**
     * A null selectedIds exports every corpus entry; any other set, even an empty one, limits
     * output to the ids it holds.
     */
    static String export(Library library, String format, boolean operatorView, Set<String> selectedIds) {
        Map<String, JSONObject> corpus = new HashMap<>();
        // The map is keyed by id, so a later row with a repeated id replaces the earlier one.
        for (JSONObject row : Library.items(library.bundle.optJSONObject("yilinCorpus").optJSONArray("entries")))
            corpus.put(row.optString("id"), row);
        JSONObject yilin = library.publicationView().optJSONObject("yilin");
        JSONObject patches = yilin == null ? null : yilin.optJSONObject("patches");
        boolean isTex = format.equals("tex");
        StringBuilder out = new StringBuilder(isTex
            ? "% 焦氏易林 · 当前本机原文与注释\n\\providecommand{\\segtitle}[1]{\\subsection*{#1}}\n"
            : "焦氏易林 · 当前本机原文与注释\n");
        JSONArray json = new JSONArray();
        for (String baseUpper : YilinOrder.ORDER) for (String baseLower : YilinOrder.ORDER) {
            String base = baseUpper + baseLower;
            boolean wroteChapter = false;
            for (String keyUpper : YilinOrder.ORDER) for (String keyLower : YilinOrder.ORDER) {
                String key = keyUpper + keyLower;
                // In operator view the key is the instruction and the operator is key XOR base, so
                // base 111000 with key 101000 yields yilin:101000:010000, and a chapter gathers
                // the entries sharing that XOR.
                String instruction = operatorView ? key : base;
                String operator = operatorView ? YilinOrder.xor(key, base) : key;
                String id = "yilin:" + instruction + ":" + operator;
                // When a selection is given, only those entry ids are exported.
                if (selectedIds != null && !selectedIds.contains(id)) continue;
                JSONObject row = corpus.get(id);
                if (row == null) continue;
                // The heading is written only before the chapter's first present entry, so
                // chapters with no exported entries are left out.
                if (!wroteChapter) {
                    String title = library.name(library.node("h-" + base));
                    if (operatorView) {
                        // Drops the leading Φ so the two digits become a TeX subscript, as in
                        // $\Phi_{10}$.
                        title = isTex
                            ? "演化算子 $\\Phi_{" + YilinOrder.code(base).substring(1) + "}$（" + tex(title) + "卦算子）"
                            : "演化算子 " + YilinOrder.code(base) + "（" + title + "卦算子）";
                    } else if (isTex) title = tex(title);
                    out.append(isTex ? "\n\\chapter{" + title + "}\n\\label{yilin:" + base + "}\n"
                        : "\n" + title + "\n");
                    wroteChapter = true;
                }
                JSONObject patch = patches == null ? null : patches.optJSONObject(id);
                String original = patch == null ? row.optString("original") : patch.optString("original", row.optString("original"));
                String title = library.name(library.node("h-" + instruction)) + "之"
                    + library.name(library.node("h-" + operator));
                // Taken from the row's own operator field, not from the operator computed above.
                String operatorCode = YilinOrder.code(row.optString("operator"));
                JSONArray annotations = patch == null ? null : patch.optJSONArray("annotations");
                JSONObject entry = Json.copy(row);
                Json.put(entry, "original", original);
                // Entries without patch annotations get an empty array rather than no annotations
                // value.
                Json.put(entry, "annotations", annotations == null ? new JSONArray() : annotations);
                Json.put(entry, "operatorCode", operatorCode);
                Json.put(entry, "title", title);
                json.put(entry);
                out.append(isTex ? "\n\\segtitle{" + tex(title) + "\\quad $\\Phi_{"
                    + operatorCode.substring(1) + "}$}\n" : "\n" + title + " · "
                    + operatorCode + "\n")
                    .append(isTex ? tex(original) : original).append("\n");
                for (JSONObject annotation : Library.items(annotations)) out.append(isTex
                    ? "\\footnote{" + tex(annotation.optString("quote") + "："
                    + annotation.optString("body")) + "}\n"
                    : "【注释】" + annotation.optString("quote") + "："
                    + annotation.optString("body") + "\n");
            }
        }
        // Both outputs are built for every format; json returns the entry array wrapped with its
        // format tag, and any format other than tex or json gets the plain text.
        if (format.equals("json")) return Json.obj("format", "yixue-yilin", "version", 1,
            "view", operatorView ? "operator" : "base", "entries", json).toString();
        return out.toString();
    }
}
