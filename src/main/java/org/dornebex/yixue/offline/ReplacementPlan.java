/*
 * Previews and applies a find-and-replace over scripture records or the Yilin corpus. find and
 * yilin build a plan of Changes, each holding the text as seen at preview time and the replaced
 * text, keyed by id and side. The caller picks keys, for instance from all(), and apply writes the
 * chosen ones into the publication patches. It re-checks each before text against current content
 * and saves the publication once at the end. Scope 1 limits the search to originals, 2 to
 * translations or notes, and any other value searches both.
 */
package org.dornebex.yixue.offline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReplacementPlan {
    /**
     * The key id:side tells the original and translation changes of one record apart, and it is
     * what apply matches against the selection.
     */
    static final class Change { final String id, key, label, side, before, after; Change(String id, String label, String side, String before, String after) { this.id = id; this.key = id + ":" + side; this.label = label; this.side = side; this.before = before; this.after = after; } }
    final String needle; final List<Change> changes = new ArrayList<>();
    private ReplacementPlan(String needle) { this.needle = needle; }
    /**
     * Record ids already visited are skipped, so a record reachable twice yields only one set of
     * changes.
     */
    static ReplacementPlan find(Library lib, String needle, String replacement, int scope) { if (needle.isEmpty()) throw new IllegalArgumentException("查找文字不能为空。"); if (needle.equals(replacement)) throw new IllegalArgumentException("替换前后文字相同，请修改替换内容。"); ReplacementPlan plan = new ReplacementPlan(needle); Set<String> seen = new HashSet<>(); for (JSONObject entry : Library.items(lib.nodes)) plan.collect(lib, entry, entry.optJSONArray("records"), replacement, scope, seen); return plan; }
    /**
     * Originals are read through any existing patch, and annotations come only from patches, so an
     * entry with no patch offers just its original. The label joins the base and target hexagram
     * names.
     */
    static ReplacementPlan yilin(Library lib, String needle, String replacement, int scope) { if (needle.isEmpty() || needle.equals(replacement)) throw new IllegalArgumentException("请填写要查找的文字，并使用不同的替换文字。"); ReplacementPlan plan = new ReplacementPlan(needle); JSONObject yilinView = lib.publicationView().optJSONObject("yilin"); JSONObject patches = yilinView == null ? null : yilinView.optJSONObject("patches"); for (JSONObject entry : Library.items(lib.bundle.optJSONObject("yilinCorpus").optJSONArray("entries"))) { String id = entry.optString("id"); JSONObject patch = patches == null ? null : patches.optJSONObject(id); String label = lib.name(lib.node("h-" + entry.optString("base"))) + "之" + lib.name(lib.node("h-" + entry.optString("target"))); if (scope != 2) { String original = entry.optString("original"); if (patch != null) original = patch.optString("original", original); plan.offer(id, label, "yilin-original", original, replacement); } if (scope != 1 && patch != null) for (JSONObject annotation : Library.items(patch.optJSONArray("annotations"))) plan.offer(id, label, "note:" + annotation.optString("id"), annotation.optString("body"), replacement); } return plan; }
    /**
     * Every occurrence is replaced. A result that is blank, or longer than 10000 characters for an
     * original or 20000 for a note, is dropped from the plan.
     */
    private void offer(String id, String label, String side, String before, String replacement) { if (!before.contains(needle)) return; String after = before.replace(needle, replacement); if (after.trim().isEmpty() || after.length() > (side.equals("yilin-original") ? 10000 : 20000)) return; changes.add(new Change(id, label, side, before, after)); }
    /**
     * Walks records depth first through their children, so nested records keep library order;
     * unlike offer, no length or blank check is made here.
     */
    private void collect(Library lib, JSONObject entry, JSONArray records, String replacement, int scope, Set<String> seen) { for (JSONObject record : Library.items(records)) { String id = record.optString("id"); if (!seen.add(id)) continue; for (String side : new String[] {"original", "translation"}) { if (scope == 1 && side.equals("translation") || scope == 2 && side.equals("original")) continue; String before = side.equals("original") ? lib.original(record) : lib.translation(record); if (before.contains(needle)) changes.add(new Change(id, lib.name(entry) + "卦 · " + record.optString("label"), side, before, before.replace(needle, replacement))); } collect(lib, entry, record.optJSONArray("children"), replacement, scope, seen); } }
    /**
     * Keeps change order and drops duplicate keys.
     */
    Set<String> all() { Set<String> out = new LinkedHashSet<>(); for (Change change : changes) out.add(change.key); return out; }
    /**
     * A plan whose first change id has the yilin: prefix is handled as a Yilin plan. A record
     * patch is seeded with both current texts before the chosen side is overwritten, so the other
     * side keeps its value. A before text that no longer matches throws, and because saving comes
     * after the loop, nothing is stored in that case.
     */
    int apply(Library lib, Set<String> selected) { if (!changes.isEmpty() && changes.get(0).id.startsWith("yilin:")) return applyYilin(lib, selected); JSONObject publication = lib.publication(); JSONObject patches = publication.optJSONObject("records"); if (patches == null) Json.put(publication, "records", patches = new JSONObject()); int applied = 0; for (Change change : changes) { if (!selected.contains(change.key)) continue; JSONObject record = null; for (JSONObject entry : Library.items(lib.nodes)) { record = lib.record(entry, change.id); if (record != null) break; } if (record == null || !change.before.equals(change.side.equals("original") ? lib.original(record) : lib.translation(record))) throw new IllegalArgumentException("预览后有内容发生变化，请重新查询后再替换。尚未应用本次替换。"); JSONObject patch = patches.optJSONObject(change.id); if (patch == null) { patch = Json.obj("original", lib.original(record), "translation", lib.translation(record)); Json.put(patches, change.id, patch); } Json.put(patch, change.side, change.after); applied++; } if (applied > 0) lib.store.save("meta", "publication", publication); return applied; }

    /**
     * The current text is the patched original or, without one, the corpus original. For a note
     * side, the matching annotation in the patch becomes the target and its body is compared; a
     * missing annotation compares as null and throws.
     */
    private int applyYilin(Library lib, Set<String> selected) { JSONObject publication = lib.publication(), yilin = publication.optJSONObject("yilin"); if (yilin == null) Json.put(publication, "yilin", yilin = new JSONObject()); JSONObject patches = yilin.optJSONObject("patches"); if (patches == null) Json.put(yilin, "patches", patches = new JSONObject()); Map<String, JSONObject> corpus = new HashMap<>(); for (JSONObject entry : Library.items(lib.bundle.optJSONObject("yilinCorpus").optJSONArray("entries"))) corpus.put(entry.optString("id"), entry); int applied = 0; for (Change change : changes) { if (!selected.contains(change.key)) continue; JSONObject patch = patches.optJSONObject(change.id); if (patch == null) Json.put(patches, change.id, patch = new JSONObject()); JSONObject baseEntry = corpus.get(change.id); String field = "original", currentText = patch.optString("original", baseEntry.optString("original")); if (change.side.startsWith("note:")) { JSONObject current = null; for (JSONObject candidate : Library.items(patch.optJSONArray("annotations"))) if (change.side.substring(5).equals(candidate.optString("id"))) { current = candidate; break; } field = "body"; currentText = current == null ? null : current.optString("body"); patch = current; } if (!change.before.equals(currentText)) throw new IllegalArgumentException("预览后有内容发生变化，请重新查询。尚未应用本次替换。"); Json.put(patch, field, change.after); applied++; } if (applied > 0) lib.store.save("meta", "publication", publication); return applied; }
}
