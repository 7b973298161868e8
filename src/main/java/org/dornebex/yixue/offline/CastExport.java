/*
 * Builds export output for divination records: a plain-text anthology, a Markdown anthology, and a
 * versioned JSON package with a SHA-256 hash. The text and markdown methods walk the records in
 * the given order. For each record they print its fields, the original hexagram and the changed
 * hexagram, with hexagram text taken from Library. When a record has no stored changed hexagram,
 * one is derived by flipping the moving line's bit in sourceCode. selected filters and orders
 * records by time before export, and json also adds the folders those records belong to.
 */
package org.dornebex.yixue.offline;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 从已经读取并过滤的记录中生成导出文本，不直接访问本地数据库。 */
final class CastExport {
    static String text(List<JSONObject> casts, Library library) {
        StringBuilder out = new StringBuilder("占卜记录选集\n共 " + casts.size()
            + " 条，按发生时间排列。\n");
        for (int i = 0; i < casts.size(); i++) {
            JSONObject cast = casts.get(i);
            out.append("\n────────────\n记录 ").append(i + 1).append('\n');
            field(out, "问占事项", cast.optString("subject"));
            field(out, "发生时间", cast.optString("occurredAt", cast.optString("createdAt")));
            field(out, "输入数字", String.valueOf(cast.optJSONArray("numbers")));
            field(out, "动爻", "第 " + cast.optInt("movingLine") + " 爻");
            JSONObject changed = cast.optJSONObject("changed");
            if (changed == null) {
                String code = cast.optString("sourceCode");
                int line = cast.optInt("movingLine") - 1;
                changed = Json.obj("hexagramId", library.code(
                    code.substring(0, line) + (code.charAt(line) == '1' ? "0" : "1")
                        + code.substring(line + 1)).optString("id"));
            }
            plainGua(out, "本卦", cast, library, cast.optInt("movingLine"));
            plainGua(out, "变卦", changed, library, cast.optInt("movingLine"));
            field(out, "解读批注", cast.optString("interpretation"));
            field(out, "核验结果", cast.optString("accuracy", "unreviewed"));
            field(out, "核验说明", cast.optString("verification"));
        }
        return out.toString();
    }

    /**
     * Blank or null values print as "未填写"; any other value is passed through
     * ReadingMarks.Projection and its text is printed.
     */
    static void field(StringBuilder out, String label, String value) {
        out.append('\n').append(label).append("：\n")
            .append(value == null || value.trim().isEmpty()?"未填写":
                new ReadingMarks.Projection(value).text)
            .append('\n');
    }

    private static void plainGua(StringBuilder out, String label, JSONObject state, Library library,
                                 int movingLine) {
        // An unknown hexagramId prints a placeholder under the label, and none of the hexagram
        // text is printed.
        JSONObject gua = library.node(state.optString("hexagramId"));
        if (gua == null) { field(out, label, "未找到对应卦"); return; }
        field(out, label, library.name(gua) + "卦 · 上卦：" + gua.optString("upper")
            + "；下卦：" + gua.optString("lower"));
        // Only the first record labelled "卦辞" is printed; the break stops any later ones.
        for (JSONObject record : Library.items(gua.optJSONArray("records")))
            if (record.optString("label").equals("卦辞")) {
                field(out, "卦辞原文（当前本机）", library.original(record));
                field(out, "卦辞译文（当前本机）", library.translation(record));
                break;
            }
        // Text stored on the record itself ("original"/"translation") wins over the library text.
        // The library text is used only when the key is absent, and it is empty when no
        // moving-line record is found.
        JSONObject line = library.record(gua, library.movingRecord(gua, movingLine));
        field(out, "动爻 · " + (line == null ? "第 " + movingLine + " 爻" : line.optString("label"))
            + "原文", state.optString("original",
                line == null ? "" : library.original(line)));
        field(out, "动爻译文", state.optString("translation",
            line == null ? "" : library.translation(line)));
    }

    /** 保留选中的记录，并按发生时间（缺省为创建时间）排序。 */
    static List<JSONObject> selected(List<JSONObject> items, Set<String> selectedIds) {
        List<JSONObject> selected = new ArrayList<>();
        for (JSONObject item : items) if (selectedIds.contains(item.optString("id"))) selected.add(item);
        // Each record is keyed by occurredAt, or by createdAt if occurredAt is missing. The keys
        // are compared as strings, so the order is lexicographic.
        selected.sort((left, right) -> left.optString("occurredAt", left.optString("createdAt"))
            .compareTo(right.optString("occurredAt", right.optString("createdAt"))));
        return selected;
    }

    /** 导出内容版本化，并带哈希完整性校验。 */
    static String json(List<JSONObject> casts, List<JSONObject> folders) {
        // All documents share one "now" timestamp, so a single export carries the same updatedAt
        // throughout.
        JSONArray documents = new JSONArray(); Set<String> folderIds = new HashSet<>(); String now = Json.now();
        for (JSONObject cast : casts) {
            documents.put(Json.obj("kind", "casts", "id", cast.optString("id"), "value", cast,
                "updatedAt", now));
            for (JSONObject membership : Library.items(cast.optJSONArray("memberships")))
                folderIds.add(membership.optString("folderId"));
        }
        // Only folders named in at least one exported record's memberships are included; folders
        // that no record references are left out.
        for (JSONObject folder : folders)
            if (folderIds.contains(folder.optString("id"))) documents.put(Json.obj(
                "kind", "folders", "id", folder.optString("id"), "value", folder, "updatedAt", now));
        // The payload is turned into a string once and that exact string is hashed, so a reader
        // must check the hash against the payload string as stored, not against a re-serialized
        // copy.
        String payload = Json.obj("documents", documents).toString();
        return Json.obj("format", "yixue-website-export", "version", 1, "createdAt", now,
            "payload", payload, "sha256", Json.hash(payload)).toString();
    }

    static void quote(StringBuilder out, String label, String value) {
        // Each newline in the value is followed by "> ", so multi-line text stays inside one
        // Markdown block quote.
        out.append("\n**").append(label).append("**\n\n> ")
            .append(value == null || value.trim().isEmpty() ? "未填写" :
                new ReadingMarks.Projection(value).text.replace("\n", "\n> "))
            .append("\n");
    }

    static String markdown(List<JSONObject> casts, Library library) {
        StringBuilder out = new StringBuilder("# 占卜记录选集\n\n共 " + casts.size() + " 条，按发生时间排列。\n");
        for (int i = 0; i < casts.size(); i++) {
            JSONObject cast = casts.get(i);
            out.append("\n---\n\n## 记录 ").append(i + 1).append("\n");
            quote(out, "问占事项", cast.optString("subject"));
            out.append("\n- 发生时间：").append(cast.optString("occurredAt", cast.optString("createdAt")))
                .append("\n- 输入数字：").append(cast.optJSONArray("numbers"))
                .append("\n- 动爻：第 ").append(cast.optInt("movingLine")).append(" 爻\n");
            // Unlike the plain-text export, the original hexagram is written before the changed
            // one is worked out; the flipping rule and its moving-line range are the same.
            gua(out, "本卦", cast, library, cast.optInt("movingLine"));
            JSONObject changed = cast.optJSONObject("changed");
            if (changed == null) {
                String code = cast.optString("sourceCode");
                int line = cast.optInt("movingLine") - 1;
                changed = Json.obj("hexagramId", library.code(code.substring(0, line)
                    + (code.charAt(line) == '1' ? "0" : "1") + code.substring(line + 1))
                    .optString("id"));
            }
            gua(out, "变卦", changed, library, cast.optInt("movingLine"));
            quote(out, "解读批注", cast.optString("interpretation"));
            quote(out, "核验结果", cast.optString("accuracy", "unreviewed"));
            quote(out, "核验说明", cast.optString("verification"));
        }
        return out.toString();
    }

    private static void gua(StringBuilder out, String label, JSONObject state, Library library,
                            int movingLine) {
        JSONObject gua = library.node(state.optString("hexagramId"));
        if (gua == null) { quote(out, label, "未找到对应卦"); return; }
        // The heading also shows the six-digit sourceCode, read bottom to top, which the
        // plain-text version leaves out.
        out.append("\n### ").append(label).append(" · ").append(library.name(gua))
            .append("卦\n\n上卦：").append(gua.optString("upper"))
            .append("；下卦：").append(gua.optString("lower"))
            .append("；六位码（自下而上）：").append(gua.optString("sourceCode")).append("\n");
        for (JSONObject record : Library.items(gua.optJSONArray("records")))
            if (record.optString("label").equals("卦辞")) {
                quote(out, "卦辞原文（当前本机）", library.original(record));
                quote(out, "卦辞译文（当前本机）", library.translation(record));
                break;
            }
        JSONObject line = library.record(gua, library.movingRecord(gua, movingLine));
        quote(out, "动爻 · " + (line == null ? "第 " + movingLine + " 爻" : line.optString("label"))
            + "原文", state.optString("original", line == null ? "" : library.original(line)));
        quote(out, "动爻译文", state.optString("translation",
            line == null ? "" : library.translation(line)));
    }
}
