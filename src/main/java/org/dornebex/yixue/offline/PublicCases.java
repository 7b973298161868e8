/*
 * Merges a website list of public cases into the locally stored cases. reconcile() validates the
 * incoming list, then puts each stored public case into a group keyed by a website source id or a
 * local fingerprint. It writes one merged case per group, archiving and deleting every other row
 * in that group. same() decides whether a save or an archive is needed, and fingerprint(),
 * normalized() and source() derive the grouping keys. Three meta records carry state between runs:
 * an alias map from old case ids to sources, the website ids written last time, and an identity
 * version.
 */
package org.dornebex.yixue.offline;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *Applies website public case data while retaining confirmed identity merges.
 */
final class PublicCases {
    /**
     * Deep equality of JSON values: object keys are matched regardless of order, arrays element by
     * element, and anything else with equals. For example, {"a":1,"b":[2]} equals {"b":[2],"a":1}.
     */
    static boolean same(Object left, Object right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        if (left instanceof JSONObject && right instanceof JSONObject) {
            JSONObject first = (JSONObject) left;
            JSONObject second = (JSONObject) right;
            // Equal sizes plus every key of first being present in second means the two key sets
            // are the same.
            if (first.length() != second.length()) {
                return false;
            }
            Iterator<String> names = first.keys();
            while (names.hasNext()) {
                String name = names.next();
                if (!second.has(name) || !same(first.opt(name), second.opt(name))) {
                    return false;
                }
            }
            return true;
        }
        if (left instanceof JSONArray && right instanceof JSONArray) {
            JSONArray first = (JSONArray) left;
            JSONArray second = (JSONArray) right;
            if (first.length() != second.length()) {
                return false;
            }
            for (int index = 0; index < first.length(); index++) {
                if (!same(first.opt(index), second.opt(index))) {
                    return false;
                }
            }
            return true;
        }
        return left.equals(right);
    }

    /**
     * NFKC folds compatibility forms such as full-width letters, then whitespace, '·', '•', '・'
     * and '.' are removed and the text is lower-cased; "Li · Ming" becomes "liming".
     */
    static String normalized(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFKC)
                .replaceAll("[\\s·•・.]", "")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * The normalized name is followed by the first length pillars, each after '|', and missing
     * pillars give empty parts. Name "Wang Yi" with pillars [甲子, 乙丑, 丙寅, 丁卯] and length 3 gives
     * "wangyi|甲子|乙丑|丙寅".
     */
    static String fingerprint(JSONObject item, int length) {
        StringBuilder value = new StringBuilder(normalized(item.optString("name")));
        JSONArray pillars = item.optJSONArray("pillars");
        for (int index = 0; index < length; index++) {
            value.append('|').append(pillars == null ? "" : pillars.optString(index));
        }
        return value.toString();
    }

    /**
     * websiteSourceId wins; only when it is empty does a code such as "web:42" yield "42", and
     * otherwise the result may be empty.
     */
    static String source(JSONObject item) {
        String source = item.optString("websiteSourceId");
        String code = item.optString("publicCaseCode");
        return source.isEmpty() && code.startsWith("web:")
                ? code.substring(4) : source;
    }

    private static void archive(LocalStore store, JSONObject item, String reason) {
        // The key holds the case id and the first 16 characters of a hash of its JSON. Identical
        // content is therefore archived once, while each differing version of one id gets its own
        // record.
        String key = "public-case-archive:" + item.optString("id") + ':'
                + Json.hash(item.toString()).substring(0, 16);
        // An existing archive record keeps its first reason and time.
        if (store.get("meta", key) == null) {
            store.save("meta", key, Json.obj(
                    "reason", reason,
                    "mergedAt", Json.now(),
                    "case", Json.copy(item)));
        }
    }

    static void reconcile(LocalStore store, JSONArray incoming, boolean sync) {
        Map<String, JSONObject> publics = new LinkedHashMap<>();
        Map<String, List<String>> fingerprints = new HashMap<>();
        // Any entry that is not public, has no id, or repeats an id throws before the store is
        // changed.
        for (int index = 0; incoming != null && index < incoming.length(); index++) {
            JSONObject item = incoming.optJSONObject(index);
            if (item == null || !item.optString("visibility").equals("public")
                    || item.optString("id").isEmpty()
                    || publics.put(item.optString("id"), item) != null) {
                throw new IllegalArgumentException("公开命例编码无效或重复。");
            }
            LocalStore.validateValue("cases", item);
            // Three-pillar fingerprints map to every incoming id that shares them, so ambiguous
            // matches can be told apart later.
            fingerprints.computeIfAbsent(fingerprint(item, 3), ignored -> new ArrayList<>())
                    .add(item.optString("id"));
        }
        // Ids of cases merged away in earlier runs, mapped to their website source, so those ids
        // still resolve to the same source.
        JSONObject aliases = store.get("meta", "public-case-source-aliases");
        if (aliases == null) {
            aliases = new JSONObject();
        }
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        Set<String> previousWebsite = new HashSet<>();
        // Ids written by the previous reconcile; with sync they mark a case as website-sourced
        // even without websiteSeed.
        JSONObject idMeta = store.get("meta", "website-case-ids");
        JSONArray idsMeta = idMeta == null ? null : idMeta.optJSONArray("ids");
        for (int index = 0; idsMeta != null && index < idsMeta.length(); index++) {
            previousWebsite.add(idsMeta.optString(index));
        }
        for (JSONObject item : Library.items(store.list("cases"))) {
            if (!item.optString("visibility").equals("public")) {
                continue;
            }
            String source = aliases.optString(item.optString("id"), source(item));
            if (source.isEmpty() || publics.containsKey(source)) {
                // Keeps a previous or confirmed identity.
            } else if (sync && (item.optBoolean("websiteSeed")
                    || previousWebsite.contains(item.optString("id")))) {
                // A missing website source is a removal or retired ID.
                archive(store, item, "website-removed");
                store.delete("cases", item.optString("id"));
                continue;
            } else {
                // A source that is neither incoming nor removed is dropped, so the case falls
                // through to the id and fingerprint checks below.
                source = "";
            }
            // A stored case whose own id equals an incoming id belongs to that website case.
            if (source.isEmpty() && publics.containsKey(item.optString("id"))) {
                source = item.optString("id");
            }
            // A fingerprint links a case only when exactly one incoming case has it; two or more
            // matches leave it local, and localCaseIdentity skips matching.
            if (source.isEmpty() && !item.optBoolean("localCaseIdentity")) {
                List<String> matches = fingerprints.get(fingerprint(item, 3));
                if (matches != null && matches.size() == 1) {
                    source = matches.get(0);
                }
            }
            // Other local cases group by a four-pillar fingerprint, e.g.
            // "local:wangyi|甲子|乙丑|丙寅|丁卯", so stored cases with equal name and pillars merge into
            // one.
            String key = source.isEmpty() ? "local:" + (item.optBoolean("localCaseIdentity")
                    ? item.optString("id") : fingerprint(item, 4))
                    : "web:" + source;
            groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(item);
        }
        if (sync) {
            for (String id : publics.keySet()) {
                // With sync every incoming case gets a group even when no stored row matched, so
                // new website cases are created.
                groups.computeIfAbsent("web:" + id, ignored -> new ArrayList<>());
            }
        }
        JSONArray websiteIds = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> entry : groups.entrySet()) {
            boolean website = entry.getKey().startsWith("web:");
            String source = website ? entry.getKey().substring(4) : "";
            List<JSONObject> rows = entry.getValue();
            JSONObject baseline = website ? publics.get(source) : null;
            String id = website ? source : rows.get(0).optString("id");
            if (website) {
                // If a non-public case holds the id, the prefix is added until the id is free or
                // public, e.g. "42" becomes "website-public:42".
                while (store.get("cases", id) != null
                        && !store.get("cases", id).optString("visibility").equals("public")) {
                    id = "website-public:" + id;
                }
            }
            JSONObject base = null;
            // The row already stored under the target id is preferred as the base; otherwise the
            // first row is used.
            for (JSONObject row : rows) {
                if (row.optString("id").equals(id)) {
                    base = row;
                }
            }
            if (base == null && !rows.isEmpty()) {
                base = rows.get(0);
            }
            // Before a sync overwrites the stored case, a copy that differs from the new website
            // data is archived.
            if (website && sync && base != null && base.optString("id").equals(id)
                    && !same(base, baseline)) {
                archive(store, base, "website-updated");
            }
            // A sync always starts from website data; without sync, stored edits stay as the base
            // and website data only fills a group with no rows.
            if (website && (sync || base == null)) {
                base = baseline;
            }
            JSONObject merged = Json.copy(base);
            if (merged == null) {
                continue;
            }
            Set<String> tags = new LinkedHashSet<>();
            JSONArray baseTags = merged.optJSONArray("tags");
            for (int index = 0; baseTags != null && index < baseTags.length(); index++) {
                tags.add(baseTags.optString(index));
            }
            for (JSONObject row : rows) {
                JSONObject oldBaseline = row.optJSONObject("websiteBaseline");
                Set<String> oldTagSet = new HashSet<>();
                JSONArray oldTags = oldBaseline == null ? null : oldBaseline.optJSONArray("tags");
                for (int index = 0; oldTags != null && index < oldTags.length(); index++) {
                    oldTagSet.add(oldTags.optString(index));
                }
                JSONArray tagArray = row.optJSONArray("tags");
                for (int index = 0; tagArray != null && index < tagArray.length(); index++) {
                    // In a website sync, row tags that were in its previous websiteBaseline are
                    // skipped, so tags the website dropped do not return while local tags stay.
                    // Old baseline {A,B}, row {A,B,C} and new website data {A} give {A,C}.
                    if (!website || !sync || !oldTagSet.contains(tagArray.optString(index))) {
                        tags.add(tagArray.optString(index));
                    }
                }
                // Every other row in the group is archived and deleted, and for website groups its
                // id becomes an alias of the source.
                if (!row.optString("id").equals(id)) {
                    archive(store, row, "identity-merged");
                    if (website) {
                        Json.put(aliases, row.optString("id"), source);
                    }
                    store.delete("cases", row.optString("id"));
                }
            }
            Json.put(merged, "id", id);
            Json.put(merged, "tags", new JSONArray(tags));
            Json.put(merged, "publicCaseCode", website ? "web:" + source : "local:" + id);
            if (website) {
                Json.put(merged, "websiteSourceId", source);
                Json.put(merged, "websiteSeed", true);
                // The baseline is replaced on each sync and otherwise set only once; the tag rule
                // above compares against it on the next sync.
                if (sync || !merged.has("websiteBaseline")) {
                    Json.put(merged, "websiteBaseline", Json.copy(baseline));
                }
                websiteIds.put(id);
            }
            JSONObject current = store.get("cases", id);
            // Saves only when the merged content differs from what is stored.
            if (current == null || !same(current, merged)) {
                store.save("cases", id, merged);
            }
            if (website) {
                // Sets seeded to 1 directly on the documents row with kind "cases" and this id.
                android.content.ContentValues value =
                        new android.content.ContentValues();
                value.put("seeded", 1);
                store.getWritableDatabase().update("documents", value,
                        "kind=? AND id=?", new String[]{"cases", id});
            }
        }
        store.save("meta", "public-case-source-aliases", aliases);
        // These ids become previousWebsite in the next reconcile.
        store.save("meta", "website-case-ids", Json.obj("ids", websiteIds));
        store.save("meta", "public-case-identity-version", Json.obj("version", 1));
    }
}
