/*
 * Stores, validates and exports research notes attached to one of four positions (year, month,
 * day, hour) of a hexagram. Each hexagram-and-position pair is one JSON group in the store's meta
 * area under the key from key(), holding version 1 and an entries array. group() loads and
 * validates that group, or supplies an empty one, and add, edit and delete change that copy and
 * save it back. list and catalog read the same groups, and catalog caches one position's rows
 * across all ganzhi pillars until the meta version changes.
 */
package org.dornebex.yixue.offline;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PillarResearch {
    final LocalStore store; static final String PREFIX = "pillar-research:";
    /**
     * catalogPosition, catalogVersion and catalogRows form a cache for a single position, and the
     * starting value of -1 forces the first catalog call to rebuild.
     */
    static final String[] LABELS = {"年卦", "月卦", "日卦", "时卦"}; private int catalogPosition = -1; private long catalogVersion = -1; private List<JSONObject> catalogRows = Collections.emptyList();
    PillarResearch(LocalStore store) { this.store = store; }
    /**
     * Only ids made of h- plus six binary digits, with positions 0 to 3, are accepted; h-101010 at
     * position 2 gives pillar-research:h-101010:2. Any other input throws instead of returning a
     * key.
     */
    static String key(String hexagramId, int position) { if (hexagramId == null || !hexagramId.matches("h-[01]{6}") || position < 0 || position > 3) throw new IllegalArgumentException("请选择有效卦象与年、月、日、时位置。"); return PREFIX + hexagramId + ":" + position; }
    static void validate(String expectedKey, JSONObject value) {
        // The key is rebuilt from the stored hexagramId and position and compared with the key the
        // group was loaded under, which catches a group filed under the wrong key. A missing
        // position defaults to -1, which key() rejects.
        if (!key(value.optString("hexagramId"), value.optInt("position", -1)).equals(expectedKey) || value.optInt("version") != 1 || value.optJSONArray("entries") == null) throw new IllegalArgumentException("四柱研究批注格式无效，原资料未改动。");
        Set<String> ids = new HashSet<>(); for (Object entryValue : iter(value.optJSONArray("entries"))) { if (!(entryValue instanceof JSONObject)) throw new IllegalArgumentException("四柱研究批注条目无效。"); JSONObject entry = (JSONObject) entryValue;
            // Each entry must have a non-empty id not already seen in the array, and a body that
            // is not blank.
            if (entry.optString("id").isEmpty() || !ids.add(entry.optString("id")) || entry.optString("body").trim().isEmpty()) throw new IllegalArgumentException("四柱研究批注内容无效。");
            // Both timestamps must parse as ISO-8601 instants, and any parse failure becomes one
            // IllegalArgumentException.
            try { Instant.parse(entry.optString("createdAt")); Instant.parse(entry.optString("updatedAt")); } catch (Exception e) { throw new IllegalArgumentException("四柱研究批注时间无效。"); } }
    }
    private static List<Object> iter(JSONArray array) { List<Object> values = new ArrayList<>(); for (int i = 0; i < array.length(); i++) values.add(array.opt(i)); return values; }
    /**
     * A missing group gives a new empty one that is written only when add saves it. A stored group
     * is validated and then copied, so the store changes only on an explicit save.
     */
    private JSONObject group(String hexagramId, int position) { String itemKey = key(hexagramId, position); JSONObject value = store.get("meta", itemKey); if (value == null) return Json.obj("version", 1, "hexagramId", hexagramId, "position", position, "entries", new JSONArray()); validate(itemKey, value); return Json.copy(value); }
    List<JSONObject> list(String hexagramId, int position) { List<JSONObject> result = new ArrayList<>(); JSONArray entries = group(hexagramId, position).optJSONArray("entries"); for (int i = 0; i < entries.length(); i++) result.add(Json.copy(entries.optJSONObject(i))); return result; }
    /**
     * Builds keys of the form hexagramId:position:entryId for selectedText, unlike the
     * position:entryId keys that text expects.
     */
    static String selection(String hexagramId, int position, String entryId) { return hexagramId + ":" + position + ":" + entryId; }
    List<JSONObject> catalog(Library library, int position, String query) {
        if (position < 0 || position > 3) throw new IllegalArgumentException("请选择年、月、日、时位置。"); long version = store.version("meta");
        // Rows are rebuilt only when the position differs from the cached one or the meta version
        // has changed. Alternating positions, as selectedText does from 0 to 3, rebuilds on each
        // call. Ordinals start at 1.
        if (catalogPosition != position || catalogVersion != version) { List<JSONObject> rows = new ArrayList<>(); for (int i = 0; i < library.ganzhi.length(); i++) { JSONObject pillar = library.ganzhi.optJSONObject(i); rows.add(Json.obj("ordinal", i + 1, "name", pillar.optString("name"), "hexagramId", pillar.optString("hexagramId"), "position", position, "entries", new JSONArray(list(pillar.optString("hexagramId"), position)))); } catalogRows = rows; catalogPosition = position; catalogVersion = version; }
        // A row is kept if GanzhiSearch matches its fields, or, for a non-blank query, if the
        // normalized joined note bodies contain the normalized query. Kept rows are copied, so
        // callers cannot change the cache.
        List<JSONObject> result = new ArrayList<>(); for (JSONObject row : catalogRows) { JSONObject node = library.node(row.optString("hexagramId")); StringBuilder body = new StringBuilder(); for (JSONObject entry : Library.items(row.optJSONArray("entries"))) body.append(entry.optString("body")).append('\n'); if (GanzhiSearch.matches(row, node, library.name(node), row.optInt("ordinal"), query) || !query.trim().isEmpty() && GanzhiSearch.normalize(body.toString()).contains(GanzhiSearch.normalize(query))) result.add(Json.copy(row)); }
        return result;
    }
    String selectedText(Library library, Set<String> selected) {
        StringBuilder text = new StringBuilder();
        // Output follows position order, then catalog order, then entry order, with a rule line
        // between pieces. Each body passes through References.text before it is appended.
        for (int position = 0; position < 4; position++) for (JSONObject row : catalog(library, position, "")) { String hexagramId = row.optString("hexagramId"); for (JSONObject entry : Library.items(row.optJSONArray("entries"))) if (selected.contains(selection(hexagramId, position, entry.optString("id")))) { if (text.length() > 0) text.append("\n\n────────\n\n"); text.append(row.optString("name")).append(" · ").append(library.name(library.node(hexagramId))).append("卦 · ").append(LABELS[position]).append('\n').append(References.text(library, entry.optString("body")).value); } }
        // Throws when no entry matched the selection.
        if (text.length() == 0) throw new IllegalArgumentException("请先选择研究批注。"); return text.toString();
    }
    String text(Library library, String hexagramId, Set<String> selected) {
        StringBuilder text = new StringBuilder();
        // Only the given hexagram's entries are scanned, from position 0 to 3, and they are
        // matched on position:entryId keys.
        for (int position = 0; position < 4; position++) for (JSONObject entry : list(hexagramId, position)) if (selected.contains(position + ":" + entry.optString("id"))) { if (text.length() > 0) text.append("\n\n────────\n\n"); text.append(library.name(library.node(hexagramId))).append("卦 · ").append(LABELS[position]).append("\n").append(References.text(library, entry.optString("body")).value); }
        if (text.length() == 0) throw new IllegalArgumentException("请先选择研究批注。"); return text.toString();
    }
    /**
     * The body is trimmed, and a null or blank body throws before anything is loaded. createdAt
     * and updatedAt share one timestamp. The entry is appended, the whole group is saved, and the
     * random UUID id is returned.
     */
    String add(String hexagramId, int position, String body) { String text = body == null ? "" : body.trim(); if (text.isEmpty()) throw new IllegalArgumentException("请填写研究批注。"); JSONObject value = group(hexagramId, position); String id = UUID.randomUUID().toString(); String time = Json.now(); value.optJSONArray("entries").put(Json.obj("id", id, "body", text, "createdAt", time, "updatedAt", time)); store.save("meta", key(hexagramId, position), value); return id; }
    /**
     * Only the first entry with that id is changed, with updatedAt refreshed and the group saved.
     * If nothing matches it throws, which reports a note that was already deleted.
     */
    void edit(String hexagramId, int position, String entryId, String body) { String text = body == null ? "" : body.trim(); if (text.isEmpty()) throw new IllegalArgumentException("请填写研究批注。"); JSONObject value = group(hexagramId, position); JSONArray entries = value.optJSONArray("entries"); for (int i = 0; i < entries.length(); i++) { JSONObject entry = entries.optJSONObject(i); if (entry.optString("id").equals(entryId)) { Json.put(entry, "body", text); Json.put(entry, "updatedAt", Json.now()); store.save("meta", key(hexagramId, position), value); return; } } throw new IllegalArgumentException("这条研究批注已不存在，请重新打开后再试。"); }
    /**
     * Removes the first entry with that id and saves. An unknown id throws without saving.
     */
    void delete(String hexagramId, int position, String entryId) { JSONObject value = group(hexagramId, position); JSONArray entries = value.optJSONArray("entries"); for (int i = 0; i < entries.length(); i++) if (entries.optJSONObject(i).optString("id").equals(entryId)) { entries.remove(i); store.save("meta", key(hexagramId, position), value); return; } throw new IllegalArgumentException("这条研究批注已不存在，请重新打开后再试。"); }
}
