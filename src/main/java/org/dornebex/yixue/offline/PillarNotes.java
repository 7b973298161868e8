/*
 * Shows one hexagram's research notes for the year, month, day and hour positions as four tabs,
 * where the user can add, edit, delete, select and copy them. show builds one render closure that
 * clears and rebuilds the whole view, and every change of data or mode calls it again, so the
 * counts and lists are re-read from PillarResearch each time. The tab, the select mode and the
 * selected set outlive re-renders, so a selection made on one tab is kept while switching tabs.
 * Copying passes the selected keys to PillarResearch.text.
 */
package org.dornebex.yixue.offline;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import org.json.JSONObject;

final class PillarNotes {
    final MainActivity activity; final Ui ui; final PillarResearch research;
    PillarNotes(MainActivity activity) { this.activity = activity; ui = activity.ui; research = new PillarResearch(activity.store); }
    void show(LinearLayout parent, JSONObject hexagram, int initialPosition) {
        // The tab is clamped to 0–3, so an initialPosition of 7 opens the hour tab and -1 opens
        // the year tab. State sits in one-element arrays and a set so that lambdas can change it
        // and render can call itself.
        LinearLayout root = ui.column(); parent.addView(root); int[] tab = {Math.max(0, Math.min(3, initialPosition))}; boolean[] selectMode = {false}; Set<String> selected = new LinkedHashSet<>(); Runnable[] render = new Runnable[1]; render[0] = () -> {
            root.removeAllViews(); String hexagramId = hexagram.optString("id"); String title = activity.lib.name(hexagram);
            ui.section(root, "四柱位置研究批注"); root.addView(ui.small("同一卦、同一位置在流卦与所有命例中共用；保存在本机，随完整备份迁移。"));
            String[] labels = new String[4]; for (int i = 0; i < 4; i++) labels[i] = PillarResearch.LABELS[i] + " · " + research.list(hexagramId, i).size();
            ui.tabs(root, labels, tab[0], index -> { tab[0] = index; render[0].run(); }); String label = title + "卦 · " + PillarResearch.LABELS[tab[0]]; int position = tab[0];
            // Toggling select mode clears the selection in both directions, so hidden keys are
            // never left over for a copy.
            LinearLayout top = ui.row(); ui.action(top, "＋ 添加批注", () -> activity.prompt(label, "", text -> { research.add(hexagramId, position, text); render[0].run(); })); ui.action(top, selectMode[0] ? "取消多选" : "多选批注", () -> { selectMode[0] = !selectMode[0]; selected.clear(); render[0].run(); }); root.addView(top);
            LinearLayout controls = ui.row(); TextView countText = ui.small("已选 " + selected.size() + " 条 · 可跨四个位置勾选"); controls.addView(countText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); ui.action(controls, "复制文字", () -> copy(hexagramId, selected));
            controls.setVisibility(selectMode[0] ? View.VISIBLE : View.GONE); root.addView(controls);
            List<JSONObject> noteList = research.list(hexagramId, position);
            if (noteList.isEmpty()) root.addView(ui.small("此位置尚无研究批注。可添加多条，用于比较不同命例。"));
            BiConsumer<LinearLayout, JSONObject> noteRows = (holder, note) -> {
                // The key has the form position:entryId, such as 2:abc, which is what
                // PillarResearch.text matches, so one set can hold notes from all four tabs.
                String key = position + ":" + note.optString("id");
                LinearLayout card = ui.readingBlock(holder, label, 3, null); CheckBox selectBox = ui.check(card, "选择此条", selected.contains(key)); selectBox.setVisibility(selectMode[0] ? View.VISIBLE : View.GONE);
                // Ticking a box changes the set and the count label in place, without a re-render.
                selectBox.setOnCheckedChangeListener((box, checked) -> { if (checked) selected.add(key); else selected.remove(key); countText.setText("已选 " + selected.size() + " 条 · 可跨四个位置勾选"); });
                TextView body = activity.reader.linkedText(note.optString("body"), 17); body.setTextColor(ui.ink); body.setLineSpacing(ui.dp(4), 1.2f); card.addView(body);
                // Delete also drops the key from the selection, so a later copy does not look for
                // the removed note.
                LinearLayout actions = ui.row(); ui.action(actions, "复制", () -> copy(hexagramId, Collections.singleton(key))); ui.action(actions, "编辑", () -> activity.prompt("编辑 · " + label, note.optString("body"), text -> { research.edit(hexagramId, position, note.optString("id"), text); render[0].run(); })); ui.action(actions, "删除", () -> activity.confirm("删除研究批注", "仅删除" + label + "下的这一条批注，其他位置与资料保留。", () -> { research.delete(hexagramId, position, note.optString("id")); selected.remove(key); render[0].run(); })); card.addView(actions);
            };
            ui.paged(root, noteList, noteRows); };
        render[0].run();
    }
    /**
     * research.text throws when no selected key matches a note, and that message is shown instead
     * of copying.
     */
    void copy(String hexagramId, Set<String> selection) { try { TextExport.copy(activity, "四柱研究批注", "四柱研究批注", research.text(activity.lib, hexagramId, selection)); } catch (Exception e) { activity.error(e.getMessage()); } }
}
