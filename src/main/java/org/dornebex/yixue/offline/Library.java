/*
 * Loads the bundled corpus from bundle.json and serves hexagram nodes, their nested records,
 * ganzhi rows and literature annotations, with a locally saved publication layered over the
 * bundled text. The lookup maps by id, source code, lower:upper pair and pillar name are filled
 * once in the constructor. The merged publication, with its annotation and search indexes, the
 * per-table snapshots and the note index are cached. Each cache is rebuilt when the store reports
 * a version for its key that differs from the cached one, and invalidate forces all of them to
 * rebuild. Record text is read through publicationView, so a publication saved by editRecord is
 * seen once its version changes.
 */
package org.dornebex.yixue.offline;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Library {
    final LocalStore store;
    final JSONObject bundle;
    final JSONArray nodes;
    final JSONArray ganzhi;
    final JSONArray literature;
    /**
     * Filled in bundle order, so a later node with the same key replaces an earlier one.
     */
    private final Map<String, JSONObject> byId = new HashMap<>();
    private final Map<String, JSONObject> byCode = new HashMap<>();
    /**
     * Maps a ganzhi name to the node named by its hexagramId, or to null if no node has that id.
     */
    private final Map<String, JSONObject> byPillar = new HashMap<>();
    private final Map<String, JSONObject> byPair = new HashMap<>();
    private JSONObject published;
    /**
     * -1 marks the cache as never built, so the first publicationView call always rebuilds.
     */
    private long publicationVersion = -1L;
    private final Map<String, List<JSONObject>> annotationIndex = new HashMap<>();
    /**
     * Lower-cased searchable text per node id. It is emptied whenever the publication is rebuilt,
     * because names and record text may have changed.
     */
    private final Map<String, String> searchIndex = new HashMap<>();
    private final Map<String, Long> snapshotVersions = new HashMap<>();
    private final Map<String, List<JSONObject>> snapshots = new HashMap<>();
    /**
     * Compared with store.version("notes") to decide when noteIndex is rebuilt.
     */
    private long noteVersion = -1L;
    private final Map<String, List<JSONObject>> noteIndex = new HashMap<>();

    Library(Context context, LocalStore store) throws Exception {
        this.store = store;
        // Reads the asset under a 16 MiB cap.
        bundle = Json.object(Json.read(context.getAssets().open("bundle.json"), 16 * 1024 * 1024));
        // The bundle must contain a corpus object. A missing nodes array just yields no items.
        nodes = bundle.optJSONObject("corpus").optJSONArray("nodes");
        ganzhi = bundle.optJSONArray("ganzhi");
        literature = bundle.optJSONArray("literature");
        for (JSONObject node : items(nodes)) {
            byId.put(node.optString("id"), node);
            byCode.put(node.optString("sourceCode"), node);
            byPair.put(node.optString("lower") + ":" + node.optString("upper"), node);
        }
        for (JSONObject row : items(ganzhi)) {
            // An unknown hexagramId stores a null node for that pillar name.
            byPillar.put(row.optString("name"), byId.get(row.optString("hexagramId")));
        }
        // Seeding runs before the meta records below are read.
        store.seed(bundle);
        JSONObject currentPublic = store.get("meta", "public-content-version");
        JSONObject anchorVersion = store.get("meta", "text-anchors-version");
        // Notes are pruned only when a public content version exists and the anchors were never
        // recorded for it, or differ in contentVersion, revision or capturedAt.
        if (currentPublic != null && (anchorVersion == null
                || anchorVersion.optInt("contentVersion") != currentPublic.optInt("contentVersion")
                || anchorVersion.optLong("revision") != currentPublic.optLong("revision")
                || !anchorVersion.optString("capturedAt").equals(currentPublic.optString("capturedAt")))) {
            pruneStaleNotes();
        }
        store.ensureProfileCase();
    }

    // Keeps notes without an anchor and notes whose anchor still matches the current record text.
    void pruneStaleNotes() {
        // The predicate returns true to keep a note.
        store.cleanInvalidNotes(note -> {
            JSONObject anchor = note.optJSONObject("anchor");
            if (anchor == null) return true;
            JSONObject node = node(anchor.optString("hexagramId"));
            JSONObject record = node == null ? null : record(node, anchor.optString("recordId"));
            // A note whose hexagram or record no longer exists is dropped.
            if (record == null) return false;
            String side = anchor.optString("side");
            // Any side other than translation reads the original text; invalid side values are
            // rejected by the check below.
            String text = side.equals("translation") ? translation(record) : original(record);
            String quote = anchor.optString("quote");
            int start = anchor.optInt("start", -1);
            int end = anchor.optInt("end", -1);
            // For example, with text "ABCDE", start 1, end 3 and quote "BC", the note is kept;
            // with quote "BD", or with end 6, it is dropped.
            return !((!side.equals("original") && !side.equals("translation")) || start < 0 || end <= start
                    || end > text.length() || !text.substring(start, end).equals(quote));
        }, store.get("meta", "public-content-version"));
    }

    // Builds the derived caches ahead of first use.
    void warmup() {
        store.repairPublicCases(bundle);
        store.upgradeCatalog(bundle.optJSONArray("caseCatalog"));
        publicationView();
        // Fills the snapshot cache for each table used by the app.
        for (String table : new String[]{"notes", "casts", "cases", "folders"}) snapshot(table);
        // Any record id builds the whole note index; "" is used because only the side effect
        // matters.
        notesFor("");
        // An empty keyword matches every node, so this only fills searchIndex for each node.
        for (JSONObject node : items(nodes)) matches(node, "");
    }

    void invalidate() {
        // Resetting to the start value makes the next publicationView and notesFor calls rebuild
        // as on first use; snapshots are simply dropped.
        publicationVersion = -1L;
        noteVersion = -1L;
        snapshots.clear();
        snapshotVersions.clear();
    }

    JSONObject publicationView() {
        long version = store.version("meta:publication");
        if (published == null || publicationVersion != version) {
            JSONObject local = store.get("meta", "publication");
            // A locally saved publication replaces the bundled one as a whole, not field by field.
            published = local == null ? bundle.optJSONObject("publication") : local;
            publicationVersion = version;
            annotationIndex.clear();
            searchIndex.clear();
            // A LinkedHashMap keeps bundled order. A local entry with an existing id stays in the
            // bundled position, and new ids are appended.
            Map<String, JSONObject> merged = new LinkedHashMap<>();
            for (JSONObject annotation : items(literature)) merged.put(annotation.optString("id"), annotation);
            JSONObject localAnnotations = published.optJSONObject("literature");
            if (localAnnotations != null) {
                Iterator<String> keys = localAnnotations.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A null entry removes the bundled annotation.
                    if (localAnnotations.isNull(key)) {
                        merged.remove(key);
                        continue;
                    }
                    // A local value that is not an object is stored as null, and the anchor step
                    // below skips it.
                    merged.put(key, localAnnotations.optJSONObject(key));
                }
            }
            for (JSONObject annotation : merged.values()) {
                JSONObject anchor = annotation == null ? null : annotation.optJSONObject("anchor");
                if (anchor != null) {
                    // Annotations without an anchor stay merged but are not indexed by record.
                    annotationIndex.computeIfAbsent(anchor.optString("recordId"), item -> new ArrayList<>()).add(annotation);
                }
            }
        }
        return published;
    }

    /**
     * Returns a copy so callers can change it without altering the cached publication.
     */
    JSONObject publication() { return Json.copy(publicationView()); }
    List<JSONObject> words() {
        return GlossaryCatalog.effectiveEntries(bundle.optJSONArray("glossary"),
                publicationView().optJSONObject("glossary"));
    }

    List<JSONObject> snapshot(String table) {
        long version = store.version(table);
        // A table is reread when it has not been cached yet or its store version has moved.
        // Callers of the same version share the same list.
        if (!snapshotVersions.containsKey(table) || snapshotVersions.get(table) != version) {
            snapshots.put(table, items(store.list(table)));
            snapshotVersions.put(table, version);
        }
        return snapshots.get(table);
    }

    List<JSONObject> notesFor(String recordId) {
        long version = store.version("notes");
        if (noteVersion != version) {
            noteIndex.clear();
            for (JSONObject note : snapshot("notes")) {
                JSONObject anchor = note.optJSONObject("anchor");
                if (anchor != null) {
                    noteIndex.computeIfAbsent(anchor.optString("recordId"), item -> new ArrayList<>()).add(note);
                }
            }
            noteVersion = version;
        }
        List<JSONObject> list = noteIndex.get(recordId);
        // An unknown record gives an empty immutable list.
        return list == null ? Collections.emptyList() : list;
    }

    String movingRecord(JSONObject hexagram, int lineNumber) {
        // lineNumber runs from 1 to 6. Only top-level records are searched, and the first record
        // whose label equals any variant for that line wins.
        if (hexagram == null || lineNumber < 1 || lineNumber > 6) return "";
        String[][] labels = {{"初九", "初六", "初爻"}, {"九二", "六二"}, {"九三", "六三"},
                {"九四", "六四"}, {"九五", "六五"}, {"上九", "上六", "尚九", "尚六"}};
        for (JSONObject record : items(hexagram.optJSONArray("records"))) {
            for (String label : labels[lineNumber - 1]) {
                if (record.optString("label").equals(label)) return record.optString("id");
            }
        }
        return "";
    }

    JSONObject code(String hexagram) { return byCode.get(hexagram); }
    JSONObject node(String id) { return byId.get(id); }
    JSONObject pair(String lower, String upper) { return byPair.get(lower + ":" + upper); }
    JSONObject pillar(String name) { return byPillar.get(name); }
    String name(JSONObject node) {
        if (node == null) return "未详";
        JSONObject names = publicationView().optJSONObject("names");
        // A published name for the node id overrides sourceName; a null node gets a placeholder
        // name.
        return names == null ? node.optString("sourceName") : names.optString(node.optString("id"), node.optString("sourceName"));
    }
    JSONObject record(JSONObject node, String id) { return findRecord(node.optJSONArray("records"), id); }

    /**
     * Searches depth-first in document order, checking each item before its children, and returns
     * the first record with the id.
     */
    JSONObject findRecord(JSONArray tree, String id) {
        if (tree == null) return null;
        for (JSONObject item : items(tree)) {
            if (item.optString("id").equals(id)) return item;
            JSONObject nested = findRecord(item.optJSONArray("children"), id);
            if (nested != null) return nested;
        }
        return null;
    }

    static final class Occurrence {
        final JSONObject node;
        final JSONObject record;
        /**
         * The projected plain text the keyword was found in.
         */
        final String text;
        Occurrence(JSONObject node, JSONObject record, String text) {
            this.node = node; this.record = record; this.text = text;
        }
    }

    List<Occurrence> occurrences(String keyword) {
        ArrayList<Occurrence> output = new ArrayList<>();
        // A blank keyword returns no results; any other keyword is matched as given, without
        // trimming.
        if (keyword.trim().isEmpty()) return output;
        for (JSONObject node : items(nodes)) findOccurrences(node, node.optJSONArray("records"), keyword, output);
        return output;
    }

    private void findOccurrences(JSONObject node, JSONArray tree, String keyword, List<Occurrence> output) {
        for (JSONObject item : items(tree)) {
            String label = item.optString("label");
            // Matching runs on the text projected by ReadingMarks.Projection from the current
            // original, not on the raw textTex.
            String text = new ReadingMarks.Projection(original(item)).text;
            if (judgmentOrLine(label) && text.contains(keyword)) {
                output.add(new Occurrence(node, item, text));
            }
            // Children are searched whether or not their parent matched.
            findOccurrences(node, item.optJSONArray("children"), keyword, output);
        }
    }

    /** The judgment (卦辞) and line labels: 初…, 上…, 尚…, 九…, 六… and 用九 / 用六. */
    static boolean judgmentOrLine(String label) {
        return label.equals("卦辞") || label.matches("(?:初|上|尚|九|六).*") || label.matches("用[九六]");
    }

    String original(JSONObject record) {
        JSONObject records = publicationView().optJSONObject("records");
        JSONObject version = records == null ? null : records.optJSONObject(record.optString("id"));
        // A published override counts only if it has an "original" key; otherwise the bundled
        // textTex is used.
        return version != null && version.has("original") ? version.optString("original") : record.optString("textTex");
    }

    String translation(JSONObject record) {
        JSONObject records = publicationView().optJSONObject("records");
        JSONObject version = records == null ? null : records.optJSONObject(record.optString("id"));
        if (version != null && version.has("translation")) {
            // An explicit null override means no translation and gives "". An absent key falls
            // back to the bundled translationTex. editRecord stores the null form for an empty
            // translation.
            return version.isNull("translation") ? "" : version.optString("translation");
        }
        return record.isNull("translationTex") ? "" : record.optString("translationTex", "");
    }

    List<JSONObject> annotations(String recordId) {
        // Called first so the index reflects the current publication.
        publicationView();
        List<JSONObject> output = annotationIndex.get(recordId);
        return output == null ? Collections.emptyList() : output;
    }

    boolean matches(JSONObject node, String keyword) {
        publicationView();
        String id = node.optString("id");
        String corpus = searchIndex.get(id);
        if (corpus == null) {
            StringBuilder builder = new StringBuilder(name(node)).append(node.optString("sourceName"));
            for (JSONObject row : items(ganzhi)) {
                // Ganzhi names pointing at this node are added so searching by pillar name finds
                // it.
                if (row.optString("hexagramId").equals(id)) builder.append(row.optString("name"));
            }
            searchRecords(builder, node.optJSONArray("records"));
            // Both the corpus and the keyword are lower-cased with Locale.ROOT, so matching
            // ignores case the same way on every device locale.
            corpus = builder.toString().toLowerCase(Locale.ROOT);
            searchIndex.put(id, corpus);
        }
        return corpus.contains(keyword.toLowerCase(Locale.ROOT));
    }

    private void searchRecords(StringBuilder builder, JSONArray tree) {
        for (JSONObject record : items(tree)) {
            builder.append(original(record)).append(translation(record));
            searchRecords(builder, record.optJSONArray("children"));
        }
    }

    JSONArray lessons() {
        JSONObject guide = publicationView().optJSONObject("guide");
        if (guide == null || guide.optJSONArray("lessons") == null) {
            // Falls back to the bundled spec guide when the publication has no lesson list; the
            // bundle must contain spec.guide.
            guide = bundle.optJSONObject("spec").optJSONObject("guide");
        }
        return guide.optJSONArray("lessons");
    }

    void editRecord(String recordId, String original, String translation) {
        // Edits a copy of the full publication and saves it back whole under meta/publication.
        JSONObject copy = publication();
        JSONObject records = copy.optJSONObject("records");
        if (records == null) {
            records = new JSONObject();
            Json.put(copy, "records", records);
        }
        // An empty translation is saved as null, so translation() returns "" instead of the
        // bundled text.
        Json.put(records, recordId, Json.obj("original", original, "translation", translation.isEmpty() ? null : translation));
        store.save("meta", "publication", copy);
    }

    static List<JSONObject> items(JSONArray array) {
        ArrayList<JSONObject> output = new ArrayList<>();
        if (array == null) return output;
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not JSON objects are skipped.
            if (array.optJSONObject(i) != null) output.add(array.optJSONObject(i));
        }
        return output;
    }
}
