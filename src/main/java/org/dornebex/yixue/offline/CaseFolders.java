/*
 * Manages case tags, which live both in the meta caseTags list and in each case row's tags array.
 * all merges the two into one sorted list, and every mutator checks against it before writing.
 * rename and delete also rewrite affected cases and the saved case draft, committing everything in
 * one database transaction.
 */
package org.dornebex.yixue.offline;

import android.database.sqlite.SQLiteDatabase;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class CaseFolders {
  final LocalStore store;

  CaseFolders(LocalStore store) { this.store = store; }

  static LinkedHashSet<String> tags(JSONObject row) {
    LinkedHashSet<String> out = new LinkedHashSet<>();
    JSONArray values = row.optJSONArray("tags");
    // Keeps insertion order and drops blank entries; duplicates collapse, and kept values are not
    // trimmed.
    for (int i = 0; values != null && i < values.length(); i++) {
      if (!values.optString(i).trim().isEmpty()) out.add(values.optString(i));
    }
    return out;
  }

  List<String> all() {
    Collator collator = Collator.getInstance(Locale.CHINA);
    // The collator both orders the names for Chinese and decides equality, so two strings it
    // judges equal count as one tag.
    Set<String> out = new TreeSet<>(collator);
    JSONObject meta = store.get("meta", "caseTags");
    JSONArray configured = meta == null ? null : meta.optJSONArray("values");
    for (int i = 0; configured != null && i < configured.length(); i++) {
      if (!configured.optString(i).isEmpty()) out.add(configured.optString(i));
    }
    for (JSONObject row : Library.items(store.list("cases"))) out.addAll(tags(row));
    return new ArrayList<>(out);
  }

  static String name(String raw) {
    String value = raw.trim();
    if (value.isEmpty() || value.length() > 40 ||
        value.matches("(?s).*[，,;；\\r\\n].*")) {
      throw new IllegalArgumentException("标签名须为 1–40 字，且不含逗号、分号或换行。");
    }
    return value;
  }

  String create(String raw) {
    String value = name(raw);
    List<String> values = all();
    if (values.contains(value)) throw new IllegalArgumentException("已有同名标签，请直接勾选。");
    // Since all includes tags found only on cases, the saved list absorbs those too; the new name
    // is appended and only sorted on the next all.
    values.add(value);
    store.save("meta", "caseTags", Json.obj("values", new JSONArray(values)));
    return value;
  }

  void rename(String oldName, String newName) {
    String value = name(newName);
    if (oldName.equals(value)) return;
    if (all().contains(value)) throw new IllegalArgumentException("已有同名标签，请使用其他名称。");
    change(oldName, value);
  }

  void delete(String oldName) { change(oldName, null); }

  private void change(String oldName, String newName) {
    List<String> values = all();
    if (!values.remove(oldName)) throw new IllegalArgumentException("标签已不存在，请刷新后再试。");
    if (newName != null) values.add(newName);
    List<JSONObject> changed = new ArrayList<>();
    for (JSONObject item : Library.items(store.list("cases"))) {
      LinkedHashSet<String> caseTags = tags(item);
      if (!caseTags.contains(oldName)) continue;
      LinkedHashSet<String> replaced = new LinkedHashSet<>();
      // Rebuilding the set keeps a renamed tag in the old tag's position; on delete, the tag is
      // simply dropped.
      for (String tag : caseTags) {
        if (!tag.equals(oldName)) replaced.add(tag);
        else if (newName != null) replaced.add(newName);
      }
      Json.put(item, "tags", new JSONArray(replaced));
      Json.put(item, "updatedAt", Json.now());
      changed.add(item);
    }

    JSONObject draft = store.get("meta", "caseDraft");
    JSONObject value = draft == null ? null : draft.optJSONObject("value");
    if (value != null) {
      // A draft may hold tags as an unsaved draftTags string; it is parsed, edited and written
      // back as a tags array, so the draft keeps one form. A renamed tag moves to the end.
      LinkedHashSet<String> draftTags = value.has("draftTags") ?
          tags(Json.obj("tags", CaseCatalog.tags(value.optString("draftTags")))) : tags(value);
      if (draftTags.remove(oldName) && newName != null) draftTags.add(newName);
      Json.put(value, "tags", new JSONArray(draftTags));
      value.remove("draftTags");
    }

    SQLiteDatabase db = store.getWritableDatabase();
    // If any save throws, endTransaction runs without setTransactionSuccessful, so case rows, tag
    // list and draft roll back together.
    db.beginTransaction();
    try {
      for (JSONObject item : changed) store.save("cases", item.optString("id"), item);
      store.save("meta", "caseTags", Json.obj("values", new JSONArray(values)));
      if (value != null) store.save("meta", "caseDraft", draft);
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
  }

  int add(Set<String> ids, Collection<String> tags) {
    if (ids.isEmpty() || tags.isEmpty()) throw new IllegalArgumentException("请先选择命例与标签收藏夹。");
    if (!all().containsAll(tags)) throw new IllegalArgumentException("标签已变动，请重新选择。");
    List<JSONObject> changed = new ArrayList<>();
    // Every case is checked before anything is written, so a missing case or one exceeding 30 tags
    // stops the call with nothing saved.
    for (String id : ids) {
      JSONObject item = store.get("cases", id);
      if (item == null) throw new IllegalArgumentException("所选命例已不存在，请重新选择。");
      LinkedHashSet<String> current = tags(item);
      // Cases already holding every chosen tag are skipped and not counted; for example, a case
      // tagged {A, B} given [B, C] becomes {A, B, C} and counts, while given [A] it does not.
      if (!current.addAll(tags)) continue;
      if (current.size() > 30)
        throw new IllegalArgumentException(item.optString("name") + "添加后超过 30 个标签，本次未作修改。");
      Json.put(item, "tags", new JSONArray(current));
      Json.put(item, "updatedAt", Json.now());
      changed.add(item);
    }
    SQLiteDatabase db = store.getWritableDatabase();
    db.beginTransaction();
    try {
      for (JSONObject item : changed) store.save("cases", item.optString("id"), item);
      db.setTransactionSuccessful();
      return changed.size();
    } finally { db.endTransaction(); }
  }

}
