/*
 * Keeps the app's offline data as JSON documents in one SQLite table keyed by kind and id, and
 * bumps an in-memory counter per kind on every write or delete so a reader can tell by comparing
 * values when a kind has changed. Single-document work goes through get, save and write; the
 * larger operations (seeding bundled public content, keeping the personal case, backup, restore
 * and website import) open one transaction and reuse those methods, whose statements join that
 * outer transaction. validateValue holds the shape rules per kind and is applied to personal
 * cases, restored backups and imported files. The meta/profile document and its personal case are
 * kept pointing at each other by writePersonalCase and applyProfile.
 */
package org.dornebex.yixue.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class LocalStore extends SQLiteOpenHelper {
    /**
     * Allowed document kinds; save and validateBackup reject any other, so a kind must be listed
     * here before it can be stored or restored.
     */
    static final Set<String> KINDS = new HashSet<>(Arrays.asList("meta", "cases", "casts", "folders", "notes", "tests"));
    /**
     * Static, so the counters are shared by every instance in the process and start from nothing
     * on each process start. The extra key meta:publication is bumped only for the publication
     * document.
     */
    private static final ConcurrentHashMap<String, AtomicLong> versions = new ConcurrentHashMap<>();
    private final Context context;
    /**
     * Set by seed when the bundled content version differs from the stored one; nothing in this
     * class resets it.
     */
    boolean publicContentUpdated;

    LocalStore(Context context) {
        super(context, "yixue-offline.sqlite", null, 1);
        this.context = context;
        // Write-ahead logging lets reads through getReadableDatabase proceed while a write
        // transaction is open.
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Returns 0 for a kind never changed in this process; after two saves of notes, for example,
     * it returns 2.
     */
    long version(String kind) {
        AtomicLong version = versions.get(kind);
        return version == null ? 0 : version.get();
    }

    private void changed(String kind) {
        versions.computeIfAbsent(kind, ignored -> new AtomicLong()).incrementAndGet();
    }

    /**
     * Bumps every kind plus meta:publication, for bulk changes such as the table wipe in restore,
     * which bypasses delete and so would bump nothing on its own.
     */
    void invalidate() {
        for (String kind : KINDS) changed(kind);
        changed("meta:publication");
    }

    int count(String kind) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM documents WHERE kind=?", new String[]{kind})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // seeded defaults to 0 and is set to 1 only by the first seed; because write uses REPLACE
        // without a seeded value, rewriting a row resets it to 0, which restore reads as a local
        // edit.
        db.execSQL("CREATE TABLE documents(kind TEXT NOT NULL,id TEXT NOT NULL,value TEXT NOT NULL,updated_at TEXT NOT NULL,seeded INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(kind,id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The schema is at version 1; opening a file created at a lower version fails here instead
        // of migrating.
        throw new IllegalStateException("请使用兼容的数据升级程序。");
    }

    JSONObject get(String kind, String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM documents WHERE kind=? AND id=?", new String[]{kind, id})) {
            // Null when no row matches the kind and id.
            return cursor.moveToFirst() ? Json.object(cursor.getString(0)) : null;
        }
    }

    void save(String kind, String id, JSONObject value) {
        // Rejects unknown kinds and empty ids but does not check the value, so callers run
        // validateValue themselves where shape matters. The row is stamped with the current time.
        if (!KINDS.contains(kind) || id.isEmpty()) throw new IllegalArgumentException("资料类型无效。");
        write(getWritableDatabase(), kind, id, value, Json.now());
    }

    private void write(SQLiteDatabase db, String kind, String id, JSONObject value, String updatedAt) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("id", id);
        values.put("value", value.toString());
        values.put("updated_at", updatedAt);
        // REPLACE deletes any row with the same kind and id and inserts a new one, so the whole
        // row is rewritten and seeded returns to its default 0.
        db.insertWithOnConflict("documents", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        changed(kind);
        // The publication document moves its own counter in addition to the meta counter.
        if (kind.equals("meta") && id.equals("publication")) changed("meta:publication");
    }

    JSONArray list(String kind) {
        JSONArray values = new JSONArray();
        // Newest updated_at first by text comparison, ties broken by id; an unknown kind yields an
        // empty array.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM documents WHERE kind=? ORDER BY updated_at DESC,id", new String[]{kind})) {
            while (cursor.moveToNext()) values.put(Json.object(cursor.getString(0)));
        }
        return values;
    }

    void delete(String kind, String id) {
        // The counters are bumped even when no row matched.
        getWritableDatabase().delete("documents", "kind=? AND id=?", new String[]{kind, id});
        changed(kind);
        if (kind.equals("meta") && id.equals("publication")) changed("meta:publication");
    }

    /**
     * Fills catalog data into stored public cases once: a case is skipped if missing, not public,
     * or already at catalogVersion 1 or higher. englishName, aliases and tags are added only when
     * absent, so local edits survive, while catalogSources is always overwritten. update leaves
     * updated_at and seeded untouched, unlike write.
     */
    void upgradeCatalog(JSONArray catalog) {
        if (catalog == null) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject entry = catalog.optJSONObject(i);
                JSONObject item = get("cases", entry.optString("id"));
                if (item == null || !item.optString("visibility").equals("public") || item.optInt("catalogVersion") >= 1) continue;
                if (!item.has("englishName")) Json.put(item, "englishName", entry.optString("englishName"));
                if (!item.has("aliases")) Json.put(item, "aliases", entry.optJSONArray("aliases"));
                if (!item.has("tags")) Json.put(item, "tags", entry.optJSONArray("tags"));
                Json.put(item, "catalogSources", entry.optJSONArray("sources"));
                Json.put(item, "catalogVersion", 1);
                ContentValues values = new ContentValues();
                values.put("value", item.toString());
                db.update("documents", values, "kind=? AND id=?", new String[]{"cases", entry.optString("id")});
                changed("cases");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Creates the personal case from meta/profile if it does not exist yet and returns its id, or
     * null when the profile is missing or invalid.
     */
    String ensureProfileCase() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String caseId = applyProfile(false);
            db.setTransactionSuccessful();
            return caseId;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * With replace false an existing case is returned unchanged; with replace true (after a
     * restore) it is rebuilt from the profile while keeping its other fields. Example: a profile
     * with four pillars and no caseId gets the id personal- plus a random UUID, a new case is
     * written, and the profile is rewritten to carry that id, so the next call finds it.
     */
    private String applyProfile(boolean replace) {
        JSONObject profile = get("meta", "profile");
        if (profile == null) return null;
        JSONArray pillars = profile.optJSONArray("pillars");
        if (pillars == null || pillars.length() != 4) return null;
        String caseId = profile.optString("caseId");
        if (caseId.isEmpty()) caseId = "personal-" + UUID.randomUUID();
        JSONObject existing = get("cases", caseId);
        if (existing != null && !replace) return caseId;
        // A new case starts with empty birthInfo and description; an existing one is copied so its
        // own fields are kept.
        JSONObject item = existing == null ? Json.obj("id", caseId, "createdAt", Json.now(), "birthInfo", "", "description", "") : Json.copy(existing);
        Json.put(item, "name", profile.optString("name").trim().isEmpty() ? "我的八字" : profile.optString("name"));
        Json.put(item, "pillars", pillars);
        Json.put(item, "visibility", "private");
        Json.put(item, "birth", profile.optJSONObject("birth"));
        // Invalid pillars or fields end the call with null and nothing written.
        try {
            validateValue("cases", item);
        } catch (IllegalArgumentException error) {
            return null;
        }
        writePersonalCase(item);
        return caseId;
    }

    /**
     * Forces private visibility, then writes the case and a fresh profile mirroring its id, name,
     * pillars and birth, so the profile points at the case just saved; any other profile fields
     * are dropped.
     */
    private void writePersonalCase(JSONObject item) {
        Json.put(item, "visibility", "private");
        validateValue("cases", item);
        save("cases", item.optString("id"), item);
        save("meta", "profile", Json.obj("caseId", item.optString("id"), "name", item.optString("name"), "pillars", item.optJSONArray("pillars"), "birth", item.optJSONObject("birth")));
    }

    /**
     * One transaction so the case and the profile that mirrors it commit together or not at all.
     */
    void savePersonalCase(JSONObject item) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            writePersonalCase(item);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The profile's own case is routed through savePersonalCase so the profile copy of name and
     * pillars follows the edit and visibility stays private; other cases are saved as given,
     * without validation.
     */
    void saveCase(JSONObject item) {
        JSONObject profile = get("meta", "profile");
        if (profile != null && profile.optString("caseId").equals(item.optString("id"))) savePersonalCase(item);
        else save("cases", item.optString("id"), item);
    }

    void deleteCase(String id) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            delete("cases", id);
            JSONObject profile = get("meta", "profile");
            // Deleting the profile's own case leaves a profile with no caseId and empty pillars,
            // which makes applyProfile return null until new pillars are set.
            if (profile != null && profile.optString("caseId").equals(id)) save("meta", "profile", Json.obj("name", "我的八字", "pillars", new JSONArray()));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Throws before touching the database when the publication lacks records or literature.
     */
    void seed(JSONObject content) {
        JSONObject publication = content.optJSONObject("publication");
        if (publication == null || publication.optJSONObject("records") == null || publication.optJSONObject("literature") == null) {
            throw new IllegalArgumentException("新版公开内容不完整。");
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Only the first run, detected by the absent initialized marker, copies the bundled
            // cases and writes the starting publication and empty profile.
            boolean seed = get("meta", "initialized") == null;
            if (seed) {
                JSONArray cases = content.optJSONArray("cases");
                for (int i = 0; cases != null && i < cases.length(); i++) save("cases", cases.optJSONObject(i).optString("id"), cases.optJSONObject(i));
                save("meta", "publication", publication);
                save("meta", "profile", Json.obj("name", "我的资料", "pillars", new JSONArray()));
                save("meta", "initialized", Json.obj("version", 1, "createdAt", Json.now()));
            }
            JSONObject currentVersion = get("meta", "public-content-version");
            int contentVersion = content.optInt("contentVersion", 1);
            String capturedAt = content.optString("capturedAt");
            long revision = publication.optLong("revision");
            // Any difference in contentVersion, capturedAt or revision counts as new content; a
            // missing stored triple always does, so the first run also takes this branch.
            boolean changed = currentVersion == null || currentVersion.optInt("contentVersion") != contentVersion
                    || !currentVersion.optString("capturedAt").equals(capturedAt) || currentVersion.optLong("revision") != revision;
            if (changed) {
                publicContentUpdated = true;
                JSONObject current = get("meta", "publication");
                // Starting from the stored publication keeps keys outside the list below; listed
                // keys are replaced wholesale, and one absent from the new publication becomes an
                // empty object.
                JSONObject merged = current == null ? Json.copy(publication) : Json.copy(current);
                for (String key : new String[]{"records", "literature", "judgmentPhrases", "names", "guide", "glossary", "structure", "yilin"}) {
                    Json.put(merged, key, publication.has(key) ? publication.opt(key) : new JSONObject());
                }
                Json.put(merged, "revision", revision);
                Json.put(merged, "updatedAt", publication.opt("updatedAt"));
                save("meta", "publication", merged);
                // Reconciled with true only when content changed; the pass with false below runs
                // on every call.
                PublicCases.reconcile(this, content.optJSONArray("cases"), true);
                save("meta", "public-content-version", Json.obj("contentVersion", contentVersion, "capturedAt", capturedAt, "revision", revision));
            }
            PublicCases.reconcile(this, content.optJSONArray("cases"), false);
            // Marks every row present at first seed, including those written above, as seeded, so
            // a later merge restore may overwrite them regardless of timestamps.
            if (seed) db.execSQL("UPDATE documents SET seeded=1");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs only the reconcile pass of seed, without checking or writing the publication.
     */
    void repairPublicCases(JSONObject content) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            PublicCases.reconcile(this, content.optJSONArray("cases"), false);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Ids are gathered while the cursor is open and deleted only after it closes. The marker is
     * saved in the same transaction, so it is stored only if every invalid note was removed.
     */
    void cleanInvalidNotes(Predicate<JSONObject> valid, JSONObject marker) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            List<String> invalid = new ArrayList<>();
            try (Cursor cursor = db.rawQuery("SELECT id,value FROM documents WHERE kind=?", new String[]{"notes"})) {
                while (cursor.moveToNext()) if (!valid.test(Json.object(cursor.getString(1)))) invalid.add(cursor.getString(0));
            }
            for (String id : invalid) delete("notes", id);
            save("meta", "text-anchors-version", marker);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The payload is serialised once and hashed as that exact string; validateBackup rehashes the
     * stored string before parsing it, so any edit to the payload text fails the check.
     */
    String backup() {
        JSONArray documents = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT kind,id,value,updated_at FROM documents ORDER BY kind,id", null)) {
            while (cursor.moveToNext()) documents.put(Json.obj("kind", cursor.getString(0), "id", cursor.getString(1), "value", Json.object(cursor.getString(2)), "updatedAt", cursor.getString(3)));
        }
        String payload = Json.obj("documents", documents).toString();
        return Json.obj("format", "yixue-offline-backup", "version", 1, "createdAt", Json.now(), "payload", payload, "sha256", Json.hash(payload)).toString();
    }

    /**
     * Returns the documents only if every one passes; the first bad document throws. Rules: at
     * most 100000 documents, a known kind, an id of 1 to 200 characters, an object value, no
     * repeated kind:id pair, an updatedAt that Instant.parse accepts, and the value rules of
     * validateValue.
     */
    JSONArray validateBackup(String text) {
        JSONObject backup = Json.object(text);
        if (!backup.optString("format").equals("yixue-offline-backup") || backup.optInt("version") != 1) throw new IllegalArgumentException("请选择本应用导出的完整备份文件。");
        String payload = backup.optString("payload");
        if (!Json.hash(payload).equals(backup.optString("sha256"))) throw new IllegalArgumentException("文件校验失败，内容可能不完整或被改动。");
        JSONArray documents = Json.object(payload).optJSONArray("documents");
        if (documents == null || documents.length() > 100000) throw new IllegalArgumentException("备份资料数量无效。");
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < documents.length(); i++) {
            JSONObject document = documents.optJSONObject(i);
            if (document == null || !KINDS.contains(document.optString("kind")) || document.optString("id").isEmpty() || document.optString("id").length() > 200 || document.optJSONObject("value") == null || !keys.add(document.optString("kind") + ":" + document.optString("id"))) {
                throw new IllegalArgumentException("备份资料格式无效。");
            }
            try { Instant.parse(document.optString("updatedAt")); } catch (Exception error) { throw new IllegalArgumentException("备份时间格式无效。"); }
            validateValue(document.optString("kind"), document.optJSONObject("value"));
            // Meta documents whose id starts with pillar-research: get an extra check from
            // PillarResearch.validate.
            if (document.optString("kind").equals("meta") && document.optString("id").startsWith("pillar-research:")) {
                PillarResearch.validate(document.optString("id"), document.optJSONObject("value"));
            }
        }
        return documents;
    }

    /**
     * Throws IllegalArgumentException at the first broken rule; meta values have no rules here and
     * pass.
     */
    static void validateValue(String kind, JSONObject value) {
        if (kind.equals("cases")) {
            JSONArray pillars = value.optJSONArray("pillars");
            if (pillars == null || pillars.length() != 4 || value.optString("name").trim().isEmpty() || !Arrays.asList("private", "public").contains(value.optString("visibility"))) throw new IllegalArgumentException("命例资料格式无效。");
            // The sixty stem-branch pairs; a valid pillar starts at an even index. The hour pillar may be empty.
            String cycle = "甲子乙丑丙寅丁卯戊辰己巳庚午辛未壬申癸酉甲戌乙亥丙子丁丑戊寅己卯庚辰辛巳壬午癸未甲申乙酉丙戌丁亥戊子己丑庚寅辛卯壬辰癸巳甲午乙未丙申丁酉戊戌己亥庚子辛丑壬寅癸卯甲辰乙巳丙午丁未戊申己酉庚戌辛亥壬子癸丑甲寅乙卯丙辰丁巳戊午己未庚申辛酉壬戌癸亥";
            for (int i = 0; i < 4; i++) {
                String pillar = pillars.optString(i);
                // Example: 甲子 sits at index 0 and passes, while a two-character slice straddling
                // two pairs lands on an odd index and fails.
                int index = cycle.indexOf(pillar);
                // Pillars 0 to 2 must be a whole pair; pillar 3 may also be the empty string.
                if ((i != 3 || !pillar.isEmpty()) && (pillar.length() != 2 || index < 0 || index % 2 != 0)) throw new IllegalArgumentException("命例干支无效。");
            }
        }
        if (kind.equals("notes") && (value.optJSONObject("anchor") == null || value.optString("body").trim().isEmpty())) throw new IllegalArgumentException("笔记格式无效。");
        // sourceCode must be six characters, each 0 or 1, and movingLine must be 1 to 6.
        if (kind.equals("casts") && (!value.optString("sourceCode").matches("[01]{6}") || value.optInt("movingLine") < 1 || value.optInt("movingLine") > 6)) throw new IllegalArgumentException("占卜记录格式无效。");
        if (kind.equals("folders") && value.optString("name").trim().isEmpty()) throw new IllegalArgumentException("收藏夹名称无效。");
        // A test result must hold exactly 16 answers.
        if (kind.equals("tests") && (value.optJSONArray("answers") == null || value.optJSONArray("answers").length() != 16)) throw new IllegalArgumentException("测试结果格式无效。");
    }

    /**
     * Path of the snapshot taken before an import; each restore that creates a restore point
     * replaces it.
     */
    String restoreFile() {
        return new File(context.getFilesDir(), "restore-before-import.json").getAbsolutePath();
    }

    int restore(String text, boolean replace, boolean createRestorePoint) throws IOException {
        return restore(text, replace, createRestorePoint, false);
    }

    /**
     * overwritePublication is set only by importWebsite, so a website file's publication is
     * written even when the local one is newer.
     */
    private int restore(String text, boolean replace, boolean createRestorePoint, boolean overwritePublication) throws IOException {
        JSONArray documents = validateBackup(text);
        // The snapshot goes to a temporary file and is synced before it replaces the previous
        // restore point, so an interrupted write does not leave a half-written restore file; it is
        // taken before the transaction, so it holds the data as it was before this import.
        if (createRestorePoint) {
            File pending = new File(context.getFilesDir(), "restore-pending.json");
            try (FileOutputStream output = new FileOutputStream(pending)) {
                output.write(backup().getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            File restoreFile = new File(restoreFile());
            if (restoreFile.exists() && !restoreFile.delete()) throw new IOException("无法保存导入前的恢复点。");
            if (!pending.renameTo(restoreFile)) throw new IOException("无法保存导入前的恢复点。");
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Replace wipes the table inside the transaction; if a later step throws, the wipe is
            // rolled back with everything else.
            if (replace) {
                db.delete("documents", null, null);
                invalidate();
            }
            int count = 0;
            for (int i = 0; i < documents.length(); i++) {
                JSONObject document = documents.optJSONObject(i);
                String kind = document.optString("kind");
                String id = document.optString("id");
                String updatedAt = document.optString("updatedAt");
                boolean keepLocal = false;
                // Merge rule: the local row wins only if it exists, is not seeded, and its
                // updated_at is strictly later than the backup's. Example: a note edited after the
                // backup was made is kept, while a seeded row or one with an equal timestamp is
                // overwritten.
                if (!replace) {
                    try (Cursor cursor = db.rawQuery("SELECT updated_at,seeded FROM documents WHERE kind=? AND id=?", new String[]{kind, id})) {
                        keepLocal = cursor.moveToFirst() && cursor.getInt(1) == 0 && Instant.parse(cursor.getString(0)).isAfter(Instant.parse(updatedAt));
                    }
                }
                if (overwritePublication && kind.equals("meta") && id.equals("publication")) keepLocal = false;
                if (!keepLocal) {
                    // write keeps the backup's updatedAt, so restored rows keep their original
                    // times and their order in list.
                    write(db, kind, id, document.optJSONObject("value"), updatedAt);
                    count++;
                }
            }
            // Rebuilds the personal case from the restored profile so the two match; it returns
            // null without writing if the profile lacks four valid pillars.
            applyProfile(true);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
            // Runs whether the transaction committed or rolled back, so every kind's counter moves
            // after any restore attempt.
            invalidate();
        }
    }

    /**
     * Chooses the local id for an incoming case: an existing case with the same visibility and the
     * same caseCode (falling back to id) is reused; otherwise the code itself, prefixed with the
     * visibility and a colon when a case of another visibility already holds that id. Example: a
     * public case coded a while a private case a exists gives public:a. An empty code becomes a
     * random UUID.
     */
    String caseIdentity(JSONObject incoming) {
        String code = incoming.optString("caseCode", incoming.optString("id"));
        if (code.isEmpty()) code = UUID.randomUUID().toString();
        String visibility = incoming.optString("visibility", "private");
        for (JSONObject item : Library.items(list("cases"))) {
            if (item.optString("visibility").equals(visibility) && item.optString("caseCode", item.optString("id")).equals(code)) return item.optString("id");
        }
        JSONObject exact = get("cases", code);
        return exact == null || exact.optString("visibility").equals(visibility) ? code : visibility + ":" + code;
    }

    int importWebsite(String text) {
        Object root;
        try {
            // A leading byte-order mark is stripped before parsing; text that cannot be parsed
            // becomes IllegalArgumentException.
            root = new JSONTokener(text.replace("\uFEFF", "")).nextValue();
        } catch (Exception error) {
            throw new IllegalArgumentException("JSON 文件无法读取。");
        }
        List<JSONObject> values = new ArrayList<>();
        List<String> kinds = new ArrayList<>();
        // A website export is turned into an offline backup and restored in merge mode with a
        // restore point; its case ids are first remapped through caseIdentity so they line up with
        // local cases.
        if (root instanceof JSONObject && ((JSONObject) root).optString("format").equals("yixue-website-export")) {
            JSONObject transfer = Json.copy((JSONObject) root);
            JSONObject payload = Json.object(transfer.optString("payload"));
            // The hash is checked against the original payload string, before any id is rewritten.
            if (!Json.hash(transfer.optString("payload")).equals(transfer.optString("sha256"))) throw new IllegalArgumentException("文件校验失败。");
            JSONArray documents = payload.optJSONArray("documents");
            Map<String, String> caseIds = new HashMap<>();
            for (int i = 0; i < documents.length(); i++) {
                JSONObject document = documents.optJSONObject(i);
                if (!document.optString("kind").equals("cases")) continue;
                JSONObject value = document.optJSONObject("value");
                String oldId = document.optString("id"), newId = caseIdentity(value);
                caseIds.put(oldId, newId);
                Json.put(value, "id", newId);
                Json.put(document, "id", newId);
            }
            for (int i = 0; i < documents.length(); i++) {
                JSONObject document = documents.optJSONObject(i), value = document.optJSONObject("value");
                // The profile's caseId follows its case's new id, so the restored profile still
                // points at that case for applyProfile.
                if (document.optString("kind").equals("meta") && document.optString("id").equals("profile") && caseIds.containsKey(value.optString("caseId"))) Json.put(value, "caseId", caseIds.get(value.optString("caseId")));
            }
            // The payload is re-serialised and rehashed after the edits so the validateBackup call
            // inside restore accepts it.
            Json.put(transfer, "payload", payload.toString());
            Json.put(transfer, "sha256", Json.hash(payload.toString()));
            Json.put(transfer, "format", "yixue-offline-backup");
            try {
                return restore(transfer.toString(), false, true, true);
            } catch (IOException error) {
                throw new IllegalArgumentException("无法保存导入前的恢复点，未导入资料。", error);
            }
        }
        // The remaining formats collect values and kinds side by side for the shared save loop
        // below: case libraries take visibility from each library's scope, content files give one
        // meta publication, and a bare array or a notes array is sorted by field into casts
        // (movingLine) or notes (anchor).
        if (root instanceof JSONObject && ((JSONObject) root).optString("format").equals("yixue-bazi-cases")) {
            JSONArray libraries = ((JSONObject) root).optJSONArray("libraries");
            if (libraries == null) throw new IllegalArgumentException("缺少命例库。");
            for (int i = 0; i < libraries.length(); i++) {
                JSONObject library = libraries.optJSONObject(i);
                JSONArray cases = library.optJSONArray("cases");
                for (int c = 0; c < cases.length(); c++) {
                    JSONObject item = Json.copy(cases.optJSONObject(c));
                    Json.put(item, "visibility", library.optString("scope"));
                    values.add(item);
                    kinds.add("cases");
                }
            }
        } else if (root instanceof JSONObject && ((JSONObject) root).optString("format").equals("yixue-offline-content")) {
            JSONObject publication = ((JSONObject) root).optJSONObject("publication");
            if (publication == null) throw new IllegalArgumentException("缺少内容资料。");
            Json.put(publication, "id", "publication");
            values.add(publication);
            kinds.add("meta");
        } else {
            JSONArray rawValues = root instanceof JSONArray ? (JSONArray) root : root instanceof JSONObject ? ((JSONObject) root).optJSONArray("notes") : null;
            if (rawValues == null) throw new IllegalArgumentException("支持网站的命例 JSON、笔记 JSON 或占卜记录 JSON。");
            for (int i = 0; i < rawValues.length(); i++) {
                JSONObject item = rawValues.optJSONObject(i);
                if (item == null) throw new IllegalArgumentException("资料格式无效。");
                String kind = item.has("movingLine") ? "casts" : item.has("anchor") ? "notes" : "";
                if (kind.isEmpty()) throw new IllegalArgumentException("无法识别这份网站资料。");
                values.add(item);
                kinds.add(kind);
            }
        }
        // Every value is validated before the transaction opens, so one bad item rejects the whole
        // file with nothing written.
        for (int i = 0; i < values.size(); i++) validateValue(kinds.get(i), values.get(i));
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < values.size(); i++) {
                JSONObject item = Json.copy(values.get(i));
                // Non-case items keep their own id or get a random UUID.
                String id = kinds.get(i).equals("cases") ? caseIdentity(item) : item.optString("id", UUID.randomUUID().toString());
                if (kinds.get(i).equals("cases")) {
                    if (id.isEmpty()) id = UUID.randomUUID().toString();
                    // caseCode keeps the source's code or id so a later import of the same case is
                    // matched again by caseIdentity.
                    Json.put(item, "caseCode", item.optString("caseCode", item.optString("id", id)));
                    JSONObject existing = get("cases", id);
                    if (existing != null && !existing.optString("visibility").equals(item.optString("visibility"))) id = item.optString("visibility") + ":" + id;
                }
                // A public website case never takes the id of a local non-public case: the id is
                // prefixed with website-public: until it is free or held by a public case. Its
                // source id, from PublicCases.source or else the id before prefixing, is stored as
                // websiteSourceId and as publicCaseCode web: plus that source.
                if (kinds.get(i).equals("cases") && item.optString("visibility").equals("public")) {
                    String sourceId = PublicCases.source(item);
                    if (sourceId.isEmpty()) sourceId = id;
                    while (get("cases", id) != null && !get("cases", id).optString("visibility").equals("public")) id = "website-public:" + id;
                    Json.put(item, "websiteSourceId", sourceId);
                    Json.put(item, "publicCaseCode", "web:" + sourceId);
                }
                Json.put(item, "id", id);
                // Cast memberships from the website are moved aside to websiteMemberships and the
                // cast starts with none.
                if (kinds.get(i).equals("casts")) { Json.put(item, "websiteMemberships", item.optJSONArray("memberships")); Json.put(item, "memberships", new JSONArray()); }
                save(kinds.get(i), id, item);
            }
            db.setTransactionSuccessful();
            // Returns the number of items saved, which equals the number collected.
            return values.size();
        } finally {
            db.endTransaction();
            invalidate();
        }
    }
}
