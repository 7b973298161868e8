/*
 * Collects chosen scripture records into export objects and joins them into one text. selected
 * walks every node's records and their children depth first and turns each record whose id is in
 * the set into a title, original and translation object through one. text then concatenates those
 * objects into a single string.
 */
package org.dornebex.yixue.offline;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScriptureExport {
    static JSONObject one(Library lib, JSONObject hexagram, JSONObject record) { return Json.obj("title", lib.name(hexagram) + "卦 · " + record.optString("label"), "original", CaseExport.plain(lib.original(record)), "translation", CaseExport.plain(lib.translation(record))); }
    static List<JSONObject> selected(Library lib, Set<String> ids) { List<JSONObject> out = new ArrayList<>(); for (JSONObject entry : Library.items(lib.nodes)) collect(lib, entry, entry.optJSONArray("records"), ids, out); return out; }
    /**
     * Output follows library order rather than the set's order, and ids absent from the library
     * are ignored.
     */
    private static void collect(Library lib, JSONObject entry, JSONArray records, Set<String> ids, List<JSONObject> out) { for (JSONObject record : Library.items(records)) { if (ids.contains(record.optString("id"))) out.add(one(lib, entry, record)); collect(lib, entry, record.optJSONArray("children"), ids, out); } }
    /**
     * Entries are separated by a rule line, and the translation section is left out when it is
     * empty.
     */
    static String text(List<JSONObject> records) { StringBuilder out = new StringBuilder(); for (JSONObject record : records) { if (out.length() > 0) out.append("\n\n──────────\n\n"); out.append(record.optString("title")).append("\n\n原文：\n").append(record.optString("original")); if (!record.optString("translation").isEmpty()) out.append("\n\n译文：\n").append(record.optString("translation")); } return out.toString(); }
}
