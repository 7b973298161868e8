/*
 * Turns stored case rows into export snapshots, then into a plain-text report or a file name.
 * scoped picks rows by visibility. snapshots resolves each row's pillar strings through Library
 * into cells holding the hexagram name, trigrams, line code and judgment text. text walks those
 * snapshots in list order. Both snapshots and text read exactly four pillar slots, indexed in the
 * same order as LABELS.
 */
package org.dornebex.yixue.offline;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class CaseExport {
  static final String[] LABELS = {"年柱", "月柱", "日柱", "时柱"};

  static List<JSONObject> scoped(List<JSONObject> all, boolean privateScope, boolean publicScope) {
    List<JSONObject> rows = new ArrayList<>();
    for (JSONObject candidate : all) {
      // A row is kept only when its visibility is exactly "private" with privateScope set, or
      // exactly "public" with publicScope set; any other or missing value is never exported.
      if ((privateScope && candidate.optString("visibility").equals("private")) ||
          (publicScope && candidate.optString("visibility").equals("public"))) {
        rows.add(Json.copy(candidate));
      }
    }
    return rows;
  }

  static List<JSONObject> snapshots(List<JSONObject> source, Library library) {
    List<JSONObject> rows = new ArrayList<>();
    for (JSONObject item : source) {
      LocalStore.validateValue("cases", item);
      JSONArray pillars = item.optJSONArray("pillars");
      JSONArray exported = new JSONArray();
      for (int i = 0; i < 4; i++) {
        String value = pillars.optString(i);
        JSONObject pillar = library.pillar(value);
        // An empty pillar string becomes an unknown cell, but a non-empty one that Library cannot
        // resolve aborts the whole export.
        if (!value.isEmpty() && pillar == null) {
          throw new IllegalArgumentException("未找到干支配卦：" + value);
        }
        JSONObject cell = Json.obj("label", LABELS[i], "value", value, "known", pillar != null);
        if (pillar != null) {
          Json.put(cell, "hexagram", library.name(pillar));
          Json.put(cell, "upper", pillar.optString("upper"));
          Json.put(cell, "lower", pillar.optString("lower"));
          Json.put(cell, "code", pillar.optString("sourceCode"));
          // Only the first record labelled 卦辞 supplies the original and translated text; without
          // one, those keys are absent and text skips them as blank.
          for (JSONObject record : Library.items(pillar.optJSONArray("records"))) {
            if (record.optString("label").equals("卦辞")) {
              Json.put(cell, "original", plain(library.original(record)));
              Json.put(cell, "translation", plain(library.translation(record)));
              break;
            }
          }
        }
        exported.put(cell);
      }
      // caseCode falls back to id, and gender to 未详, when missing.
      rows.add(Json.obj("caseCode", item.optString("caseCode", item.optString("id")),
          "name", item.optString("name"), "identityName", item.optString("identityName"),
          "gender", item.optString("gender", "未详"),
          "englishName", item.optString("englishName"),
          "tags", CaseCatalog.labels(item), "birth", birth(item.optJSONObject("birth")),
          "birthInfo", plain(item.optString("birthInfo")),
          "description", plain(item.optString("description")), "pillars", exported));
    }
    return rows;
  }

  static String plain(String value) { return new ReadingMarks.Projection(value).text; }

  static String birth(JSONObject birth) { return BirthSummary.text(birth); }

  static void field(StringBuilder out, String label, String value) {
    // Blank or whitespace-only values are dropped together with their label.
    if (value != null && !value.trim().isEmpty()) out.append(label).append("：").append(value).append('\n');
  }

  static String text(List<JSONObject> cases) {
    StringBuilder out = new StringBuilder("八字命例 · 四柱配卦\n");
    out.append("共 ").append(cases.size()).append(" 条，以下仅包含本次选择的命例。\n");
    out.append("四宫格位置：左上年柱、右上月柱、左下日柱、右下时柱。\n");
    out.append("配卦是完整六爻的别卦；上卦、下卦分别是三爻经卦。\n");
    for (int i = 0; i < cases.size(); i++) {
      JSONObject item = cases.get(i);
      out.append("\n════════════════\n命例 ").append(i + 1).append("\n");
      field(out, "固定编号", item.optString("caseCode"));
      field(out, "名称", item.optString("name"));
      field(out, "识别名称", item.optString("identityName"));
      field(out, "性别", item.optString("gender"));
      field(out, "英文名", item.optString("englishName"));
      field(out, "标签", item.optString("tags"));
      field(out, "出生日期与排柱规则", item.optString("birth"));
      field(out, "生辰补充", item.optString("birthInfo"));
      out.append("\n【四柱配卦】\n");
      JSONArray pillars = item.optJSONArray("pillars");
      for (int index = 0; index < 4; index++) {
        JSONObject pillar = pillars.optJSONObject(index);
        out.append('\n').append(pillar.optString("label")).append(" · ");
        // Unknown pillars get a fixed note instead of hexagram fields; for known ones, the 卦
        // suffix keeps the three name lines from ever being blank.
        if (!pillar.optBoolean("known")) {
          out.append("未详\n此柱不排卦，未推定干支或时刻。\n");
          continue;
        }
        out.append(pillar.optString("value")).append('\n');
        field(out, "配卦（六爻别卦）", pillar.optString("hexagram") + "卦");
        field(out, "上卦（三爻经卦）", pillar.optString("upper") + "卦");
        field(out, "下卦（三爻经卦）", pillar.optString("lower") + "卦");
        field(out, "六爻编码（自下而上，1=阳、0=阴）", pillar.optString("code"));
        field(out, "卦辞原文（当前本机）", pillar.optString("original"));
        field(out, "卦辞译文（当前本机）", pillar.optString("translation"));
      }
      out.append('\n');
      field(out, "命例说明", item.optString("description"));
    }
    return out.toString();
  }

  static String filename(String name) {
    // Characters many file systems reject, and control characters, become underscores, so "a/b:c"
    // becomes "a_b_c"; a name left empty after trimming falls back to a default.
    String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    if (safe.isEmpty()) safe = "八字命例";
    // The cap counts code points rather than chars, so a name of 50 emoji (100 chars) is cut after
    // the 48th without splitting a surrogate pair.
    return safe.codePointCount(0, safe.length()) > 48 ? safe.substring(0, safe.offsetByCodePoints(0, 48)) : safe;
  }

}
