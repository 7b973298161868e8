/*
 * Creates cast folders and adds cast records to folders through LocalStore. create checks and
 * stores a new folder and returns its generated id, which callers then pass to add. add checks
 * every folder and record before it changes anything. It appends only memberships that are
 * missing, and saves the changed records in one database transaction.
 */
package org.dornebex.yixue.offline;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** 新建收藏夹并把占卜记录加入收藏夹；只改动记录的收藏夹成员关系与更新时间。 */
final class CastFolders {
    final LocalStore store;

    CastFolders(LocalStore store) { this.store = store; }

    String create(String requested) {
        String name = requested.trim();
        // The name is checked after trimming. length() counts UTF-16 units, and any CR or LF
        // anywhere in the name is rejected.
        if (name.isEmpty() || name.length() > 60 || name.matches("(?s).*[\\r\\n].*"))
            throw new IllegalArgumentException("收藏夹名须为 1–60 字，且不含换行。");
        // Duplicate names are checked by exact, case-sensitive equality against every stored
        // folder.
        for (JSONObject item : Library.items(store.list("folders")))
            if (item.optString("name").equals(name))
                throw new IllegalArgumentException("已有同名收藏夹，请直接勾选。");
        String id = UUID.randomUUID().toString();
        store.save("folders", id, Json.obj("id", id, "name", name,
            "createdAt", Json.now()));
        return id;
    }

    int add(Set<String> castIds, Collection<String> folderIds) {
        if (castIds.isEmpty() || folderIds.isEmpty())
            throw new IllegalArgumentException("请先选择占卜记录与收藏夹。");
        // All folder and record checks run before the transaction, so a missing id stops the call
        // with nothing written.
        for (String id : folderIds)
            if (store.get("folders", id) == null)
                throw new IllegalArgumentException("收藏夹已不存在，请重新选择。");
        List<JSONObject> changed = new ArrayList<>();
        for (String castId : castIds) {
            JSONObject value = store.get("casts", castId);
            if (value == null) throw new IllegalArgumentException("所选记录已不存在，请重新选择。");
            JSONArray memberships = value.optJSONArray("memberships");
            if (memberships == null) memberships = new JSONArray();
            Set<String> existing = new HashSet<>();
            for (JSONObject item : Library.items(memberships))
                existing.add(item.optString("folderId"));
            boolean modified = false;
            for (String folderId : folderIds)
                if (existing.add(folderId)) {
                    memberships.put(Json.obj("folderId", folderId, "pinned", false,
                        "pinOrder", 0));
                    modified = true;
                }
            // Records that gain no new membership are not saved, so their updatedAt stays
            // unchanged.
            if (modified) {
                Json.put(value, "memberships", memberships);
                Json.put(value, "updatedAt", Json.now());
                changed.add(value);
            }
        }
        SQLiteDatabase database = store.getWritableDatabase();
        database.beginTransaction();
        try {
            for (JSONObject value : changed)
                store.save("casts", value.optString("id"), value);
            database.setTransactionSuccessful();
            // Returns how many records changed, not how many memberships were added. For example,
            // three records where one is already in every chosen folder give 2.
            return changed.size();
        } finally {
            database.endTransaction();
        }
    }
}
