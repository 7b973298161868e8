/*
 * Attaches hexagram names to ganzhi pillars. mappings builds a lookup from a data bundle, with
 * optional name overrides taken from a publication. describe formats one pillar using that lookup.
 * text takes the output of CalendarInfo.text and rewrites its four pillar lines with those
 * descriptions.
 */
package org.dornebex.calendar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PillarInfo {
  /**
   * Maps each ganzhi name to its hexagram code, name and upper and lower trigram names. Entries in
   * the publication's names override sourceName by node id.
   */
  public static JSONObject mappings(JSONObject bundle, JSONObject publication) {
    try {
      JSONObject result = new JSONObject();
      JSONObject names = publication == null ? null : publication.optJSONObject("names");
      JSONArray nodes = bundle.optJSONObject("corpus").optJSONArray("nodes");
      JSONArray ganzhi = bundle.optJSONArray("ganzhi");
      Map<String, JSONObject> byId = new HashMap<>();
      Map<String, String> trigrams = new HashMap<>();
      for (int index = 0; index < nodes.length(); index++) {
        JSONObject node = nodes.optJSONObject(index);
        byId.put(node.optString("id"), node);
        // Nodes whose upper and lower parts match supply the trigram names.
        if (node.optString("lower").equals(node.optString("upper"))) {
          // Trigram names are keyed by the node's lower value, and any override is looked up by
          // node id.
          trigrams.put(node.optString("lower"), names == null ? node.optString("sourceName")
              : names.optString(node.optString("id"), node.optString("sourceName")));
        }
      }
      for (int index = 0; index < ganzhi.length(); index++) {
        JSONObject item = ganzhi.optJSONObject(index);
        JSONObject hexagram = byId.get(item.optString("hexagramId"));
        // ganzhi entries whose hexagramId matches no node are left out; when names repeat, the
        // last entry wins.
        if (hexagram != null) {
          result.put(item.optString("name"), new JSONObject()
              .put("code", hexagram.optString("sourceCode"))
              .put("name", names == null ? hexagram.optString("sourceName")
                  : names.optString(hexagram.optString("id"), hexagram.optString("sourceName")))
              .put("upper", trigrams.getOrDefault(hexagram.optString("upper"), hexagram.optString("upper")))
              .put("lower", trigrams.getOrDefault(hexagram.optString("lower"), hexagram.optString("lower"))));
        }
      }
      return result;
    } catch (Exception error) {
      throw new IllegalArgumentException("配卦资料不完整。", error);
    }
  }

  public static String describe(JSONObject mappings, String pillar) {
    if (pillar == null || pillar.isEmpty()) {
      return "不详";
    }

    JSONObject item = mappings == null ? null : mappings.optJSONObject(pillar);
    // A pillar with no mapping prints alone, without the hexagram parts.
    return pillar + (item == null ? "" : " · " + item.optString("name")
        + " · 上卦 " + item.optString("upper") + " · 下卦 " + item.optString("lower"));
  }

  public static String text(JSONObject info, JSONObject mappings) {
    String result = CalendarInfo.text(info);
    JSONArray pillars = info.optJSONArray("pillars");
    for (int index = 0; index < 4; index++) {
      String label = new String[]{"年柱", "月柱", "日柱", "时柱"}[index] + "：";
      String pillar = pillars.optString(index);
      // Matches the exact line CalendarInfo.text writes, such as 年柱：甲子 followed by a newline. An
      // empty hour pillar was printed as 不详, and describe also returns 不详, so that line stays the
      // same.
      result = result.replace(label + (pillar.isEmpty() ? "不详" : pillar) + "\n",
          label + describe(mappings, pillar) + "\n");
    }
    return result;
  }
}
