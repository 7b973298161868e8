/*
 * Builds the research-notes page, where three tabs choose scripture notes, personal Yilin entries
 * or casts, and a search field filters them. Switching tabs rebuilds the whole page through index,
 * while the query field persists so the typed text comes back. Typing reruns the list through the
 * activity's debounce.
 */
package org.dornebex.yixue.offline;

import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

import org.json.JSONObject;

final class ResearchNotes {
    final MainActivity activity; int category = 0; String query = "";
    ResearchNotes(MainActivity activity) { this.activity = activity; }

    /**
     * Casts with neither interpretation nor verification are skipped even when the query is empty.
     * Tapping a Yilin entry opens the entry named by the second and third colon-separated parts of
     * its recordId. An empty result shows a placeholder line.
     */
    void index() { Ui ui = activity.ui; LinearLayout page = activity.page("研究笔记"); page.addView(ui.title("研究笔记")); ui.tabs(page, new String[] { "经文", "易林", "占卜" }, category, value -> { category = value; index(); }); EditText search = ui.field(page, "检索笔记", query, false); LinearLayout results = ui.column(); page.addView(results); Runnable refresh = () -> { query = search.getText().toString(); results.removeAllViews(); if (category == 1) { for (JSONObject entry : Library.items(activity.yilin.personal())) { String body = entry.optString("body"); if (matches(body + entry.optString("quote"))) ui.listItem(results, entry.optString("quote").isEmpty() ? "易林笔记" : entry.optString("quote"), body, () -> { String[] parts = entry.optString("recordId").split(":"); activity.go(() -> activity.yilin.open(parts[1], parts[2])); }); } } else if (category == 2) { for (JSONObject cast : activity.lib.snapshot("casts")) { String note = cast.optString("interpretation") + cast.optString("verification"); if (note.isEmpty() || !matches(cast.optString("subject") + note)) continue; ui.listItem(results, cast.optString("subject", "占卜批注"), cast.optString("interpretation") + "\n" + cast.optString("verification"), () -> activity.go(() -> activity.casts.detail(cast.optString("id")))); } } else { for (JSONObject note : activity.lib.snapshot("notes")) { JSONObject anchor = note.optJSONObject("anchor"); if (anchor == null || !matches(note.optString("body") + anchor.optString("quote"))) continue; ui.listItem(results, anchor.optString("quote"), note.optString("body"), () -> activity.reader.openRecord(anchor.optString("hexagramId"), anchor.optString("recordId"))); } } if (results.getChildCount() == 0) results.addView(ui.small("暂无符合条件的笔记。")); }; search.addTextChangedListener(ReaderScreens.watcher(() -> activity.debounce(results, refresh))); refresh.run(); }
    /**
     * Case-insensitive substring match under the root locale; an empty query matches everything.
     */
    boolean matches(String value) { return value.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)); }
}
