/*
 * Builds the four-pillar annotation screen, which has one tab per pillar position, a search field,
 * and a numbered list of the 60 jiazi groups. Each group's card shows the annotations stored for
 * the chosen position. index() rebuilds the whole page and a new list, draw() refills that list
 * from research.catalog for the current query and position, and redraw() rebuilds while keeping
 * the scroll position. The selection mode and the selected keys live in fields, so they survive
 * every rebuild until cancelled. copy() turns a set of keys into exported text.
 */
package org.dornebex.yixue.offline;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PillarResearchIndex {
    final MainActivity activity;
    final Ui ui;
    final Library lib;
    final PillarResearch research;
    /**
     * Replaced on every index() call, so callbacks reach the list through this field rather than
     * keeping an older instance.
     */
    NumberedList<JSONObject> list;
    TextView count;
    TextView selectionCount;
    /**
     * Index into PillarResearch.LABELS for the shown tab; it also goes to catalog() and into every
     * selection key.
     */
    int position = 0;
    String query = "";
    boolean selecting;
    /**
     * Keys built by PillarResearch.selection(hexagramId, position, entryId), kept in insertion
     * order; keys from different tabs stay selected together.
     */
    final Set<String> selected = new LinkedHashSet<>();
    /**
     * Groups from the last draw(); select-all walks only these, so it selects only what the
     * current filter shows.
     */
    List<JSONObject> visible = new ArrayList<>();

    PillarResearchIndex(MainActivity owner) {
        activity = owner;
        ui = activity.ui;
        lib = activity.lib;
        research = new PillarResearch(activity.store);
    }

    void index() {
        LinearLayout root = activity.page("四柱批注");
        root.addView(ui.title("四柱批注"));
        // A tab change rebuilds the whole page, because the tabs, labels and list are all created
        // in this method.
        ui.tabs(root, PillarResearch.LABELS, position, index -> {
            this.position = index;
            index();
        });
        EditText search = ui.field(root, "", query, false);
        search.setHint("搜索干支、卦名、序号或批注");
        LinearLayout tools = ui.row();
        // The tool buttons are only created in selection mode; otherwise the empty row is still
        // added but hidden.
        if (selecting) {
            ui.action(tools, "全选结果", () -> {
                for (JSONObject group : visible) {
                    for (JSONObject item : Library.items(group.optJSONArray("entries"))) {
                        selected.add(PillarResearch.selection(
                                group.optString("hexagramId"),
                                position,
                                item.optString("id")));
                    }
                }
                redraw();
            });
            ui.action(tools, "复制文字", () -> copy(selected));
            ui.action(tools, "取消多选", () -> {
                selecting = false;
                selected.clear();
                redraw();
            });
        }
        tools.setVisibility(selecting ? View.VISIBLE : View.GONE);
        root.addView(tools);
        selectionCount = ui.small(selecting
                ? "已选 " + selected.size() + " 条 · 可跨卦象与四个位置勾选" : "");
        selectionCount.setVisibility(selecting ? View.VISIBLE : View.GONE);
        root.addView(selectionCount);
        count = ui.small("");
        root.addView(count);
        list = new NumberedList<>(activity, root, this::row,
                item -> item.optInt("ordinal"));
        // Edits are debounced on the list view, and query is read when the delayed action runs, so
        // only the latest text is drawn.
        search.addTextChangedListener(ReaderScreens.watcher(() -> activity.debounce(
                list.list,
                () -> {
                    query = search.getText().toString();
                    draw();
                })));
        draw();
    }

    void draw() {
        // One or two digits, e.g. "7", count as a group number, and a text equal to a name in
        // lib.ganzhi counts as a group name.
        boolean numberSearch = query.matches("[0-9]{1,2}");
        boolean ganzhiSearch = numberSearch || Library.items(lib.ganzhi).stream()
                        .anyMatch(item -> item.optString("name").equals(query));
        // For number or name searches the catalog is loaded unfiltered and the list scrolls to the
        // match; any other text filters the catalog.
        visible = research.catalog(lib, position, ganzhiSearch ? "" : query);
        int entries = 0;
        for (JSONObject group : visible) {
            entries += group.optJSONArray("entries").length();
        }
        // For example, 12 groups holding 30 entries give "12 / 60 个甲子分组 · 30 条" followed by the
        // tab label.
        count.setText(visible.size() + " / 60 个甲子分组 · " + entries
                + " 条" + PillarResearch.LABELS[position] + "批注");
        list.setItems(visible);
        if (ganzhiSearch) {
            for (int index = 0; index < visible.size(); index++) {
                if (query.equals(visible.get(index).optString("name"))
                        || query.equals(String.valueOf(visible.get(index)
                            .optInt("ordinal")))) {
                    int scrollTo = index;
                    // Posted so the scroll runs after the list has taken the new items; a group
                    // matches when the query equals its name or String.valueOf(ordinal).
                    list.list.post(() -> list.list.setSelectionFromTop(
                            scrollTo,
                            ui.dp(8)));
                    break;
                }
            }
        }
    }

    void redraw() {
        // The scroll state is read before index() replaces list; on the first call there is no
        // list yet, so {0, 0} is used.
        int[] position = list == null ? new int[] {0, 0} : list.position();
        index();
        list.restore(position);
    }

    View row(JSONObject group, View reused) {
        // A recycled row is cleared and refilled, so any view can show any group.
        LinearLayout row = reused instanceof LinearLayout
                ? (LinearLayout) reused : ui.column();
        row.removeAllViews();
        String hexagramId = group.optString("hexagramId");
        int pillar = group.optInt("position");
        JSONObject hexagram = lib.node(hexagramId);
        JSONArray entries = group.optJSONArray("entries");
        LinearLayout card = ui.card(row);
        LinearLayout head = ui.row();
        TextView title = ui.text(String.format(
                Locale.ROOT,
                "%02d", group.optInt("ordinal")) + "　"
                + group.optString("name") + " · " + lib.name(hexagram) + "卦", 19);
        title.setTypeface(null, Typeface.BOLD);
        head.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(new ActionIcon(
                        activity,
                        "add",
                        "添加" + lib.name(hexagram)
                                + PillarResearch.LABELS[pillar] + "批注",
                        () -> activity.prompt(
                                lib.name(hexagram) + "卦 · " + PillarResearch.LABELS[pillar],
                                "",
                                text -> {
                                    // redraw() after adding refreshes the card's entry count and
                                    // body.
                                    research.add(hexagramId, pillar, text);
                                    redraw();
                                })),
                new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
        card.addView(head);
        ui.clickable(card, "查看" + group.optString("name") + "对应卦象与批注",
                () -> activity.go(() -> {
                    // detailTab is assigned before detail() is called, so detail() sees the new
                    // tab value.
                    activity.reader.detailTab = 2;
                    activity.reader.detail(hexagramId, "", pillar);
                }));
        card.addView(ui.small("上卦：" + hexagram.optString("upper")
                + "　下卦：" + hexagram.optString("lower")));
        TextView total = ui.text(PillarResearch.LABELS[pillar] + "研究 · 同卦合并 " + entries.length()
                + " 条批注", 14);
        total.setTextColor(ui.accent);
        total.setTypeface(null, Typeface.BOLD);
        card.addView(total);
        if (entries.length() == 0) {
            card.addView(ui.small("尚无批注，点击 ＋ 添加。"));
        }
        for (int index = 0; index < entries.length(); index++) {
            JSONObject item = entries.optJSONObject(index);
            String key = PillarResearch.selection(
                    hexagramId, pillar, item.optString("id"));
            LinearLayout block = ui.readingBlock(card,
                    "批注 " + (index + 1) + " / " + entries.length(), 3, null);
            if (selecting) {
                // Toggling only updates the set and the counter text without a redraw, so the list
                // is not rebuilt and keeps its place.
                ui.check(block, "选择此条", selected.contains(key))
                        .setOnCheckedChangeListener((view, checked) -> {
                            if (checked) {
                                selected.add(key);
                            } else {
                                selected.remove(key);
                            }
                            selectionCount.setText("已选 " + selected.size()
                                    + " 条 · 可跨卦象与四个位置勾选");
                        });
            }
            // A long press turns on selection mode with this entry already selected; the redraw
            // adds the checkboxes and tool buttons.
            block.setOnLongClickListener(view -> {
                selecting = true;
                selected.add(key);
                redraw();
                return true;
            });
            TextView body = activity.reader.linkedText(item.optString("body"), 17);
            // The body gets the same handler, so a long press on the text itself also starts
            // selection.
            body.setOnLongClickListener(view -> {
                selecting = true;
                selected.add(key);
                redraw();
                return true;
            });
            body.setTextColor(ui.ink);
            block.addView(body);
            LinearLayout actions = ui.row();
            ui.action(actions, "复制", () -> copy(Collections.singleton(key)));
            ui.action(actions, "编辑", () -> activity.prompt("编辑 · " + lib.name(hexagram)
                    + "卦 · " + PillarResearch.LABELS[pillar],
                    item.optString("body"), text -> {
                        research.edit(hexagramId, pillar, item.optString("id"), text);
                        redraw();
                    }));
            ui.action(actions, "删除", () -> activity.confirm(
                    "删除研究批注",
                    "仅删除本条批注，其他批注与命例保留。",
                    () -> {
                        research.delete(hexagramId, pillar, item.optString("id"));
                        // Dropping the key keeps a deleted entry out of the count and out of later
                        // copies.
                        selected.remove(key);
                        redraw();
                    }));
            block.addView(actions);
        }
        return row;
    }

    void copy(Set<String> keys) {
        // Copying the keys means the set passed on does not change if selected is edited
        // afterwards, e.g. cleared by cancelling selection; an empty set only shows a toast.
        Set<String> target = new LinkedHashSet<>(keys);
        if (target.isEmpty()) {
            ui.toast("请先勾选批注。");
            return;
        }
        // research.selectedText builds the text from the keys, and its result is passed to
        // TextExport.copy.
        activity.work("正在整理所选批注", () -> research.selectedText(lib, target),
                text -> TextExport.copy(activity, "四柱批注", "四柱批注", text));
    }
}
