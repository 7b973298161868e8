/*
 * Drives the offline random-number divination screens: the entry form that turns three three-digit
 * numbers into a saved record, the history list with filters, search, multi-select and folders,
 * and the record detail editor. Every screen reads records and folders through `lib.snapshot` and
 * writes them through `store`, keyed by the record's `id`. The filter fields, `query`, `folder`
 * and the selection set outlive each page rebuild, so `history()` can be rerun at any time and
 * still show the same view. `draw()` is the single place that recomputes ordinals, filters and
 * sorts the list. Pin order lives inside each record's per-folder membership entry.
 */
package org.dornebex.yixue.offline;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class CastScreens {
    /** 当前收藏夹；空字符串代表全部记录。 */
    String folder = "";
    /** 搜索串。 */
    String query = "";
    /** 日期筛选起点。 */
    String from = "";
    /** 日期筛选终点。 */
    String to = "";
    /** 本卦或变卦包含的卦象。 */
    String hexagram = "";
    String selectionAnchor = "";
    /**
     * Search scope as the spinner index: 0 searches only the original hexagram, 1 only the changed
     * one, 2 both; 2 is the default and the reset value.
     */
    int matchScope = 2;
    /**
     * Moving-line filter as the spinner index; 0 means any line, 1 to 6 must equal the record's
     * `movingLine`.
     */
    int moving = 0;
    /**
     * Inclusive ordinal range for the filter; 0 on either end leaves that end open.
     */
    int numberFrom = 0;
    int numberTo = 0;
    final MainActivity activity;
    final Ui ui;
    final Library lib;
    final LocalStore store;
    /**
     * Created by each `history()` call; `redrawHistory` and the search debounce rely on it already
     * existing.
     */
    NumberedList<JSONObject> castList;
    TextView count, selectionCount;
    LinearLayout selectionBar;
    /**
     * Records that passed `matches` in `draw()`, in display order; "select all" and "export
     * filtered" read this list.
     */
    List<JSONObject> visible = new ArrayList<>();
    /**
     * Record id to its display number, rebuilt from the full record set on each `draw()`, so
     * numbers do not shift when filters change.
     */
    Map<String, Integer> ordinals = new HashMap<>();
    boolean selecting = false;
    /**
     * Ids persist across filter and folder changes and page rebuilds, so a selection can be
     * gathered over several filtered views.
     */
    final Set<String> selectedIds = new HashSet<>();


    CastScreens(MainActivity activity) {
        this.activity = activity;
        ui = activity.ui;
        lib = activity.lib;
        store = activity.store;
    }

    /** 三段手工起卦入口。 */
    void index() {
        // The whole page is built from scratch on each visit; the subject and numbers come back
        // from the draft stored under meta/castDraft.
        LinearLayout root = activity.page("随机数占卜 · 本地记录");
        LinearLayout head = ui.row();
        head.addView(ui.title("随机数占卜"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(new ActionIcon(activity, "history", "历史记录", () -> activity.go(this::history)),
                new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        root.addView(head);
        root.addView(ui.small("请手动输入三个三位数，每个数字首位不得为 0。"));
        JSONObject draft = store.get("meta", "castDraft");
        LinearLayout card = ui.card(root);
        EditText subject = ui.field(card, "此次问占事项", draft == null ? "" : draft.optString("subject"), true);
        LinearLayout row = ui.row();
        card.addView(row);
        EditText[] numbers = new EditText[3];
        for (int i = 0; i < 3; i++) {
            LinearLayout col = ui.column();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(ui.dp(i == 0 ? 0 : 4), 0, ui.dp(i == 2 ? 0 : 4), 0);
            row.addView(col, lp);
            numbers[i] = ui.field(col, "数字 " + (i + 1), draft == null ? "" : draft.optString("number" + i), false);
            numbers[i].setInputType(InputType.TYPE_CLASS_NUMBER);
            numbers[i].setTextSize(22);
            numbers[i].setPadding(ui.dp(6), ui.dp(12), ui.dp(6), ui.dp(12));
            numbers[i].setGravity(Gravity.CENTER);
            numbers[i].setHint("100–999");
            numbers[i].setImeOptions(i < 2 ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
            // Each edit goes through `ThreeDigits.insertion`, which decides whether the typed text
            // may enter the field.
            numbers[i].setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) ->
                    ThreeDigits.insertion(source, start, end, dest, dstart, dend)});
            // A restored draft value is kept only if it is 1 to 3 digits with no leading zero;
            // anything else is blanked, so the field never starts invalid.
            if (!numbers[i].getText().toString().matches("[1-9][0-9]{0,2}")) numbers[i].setText("");
        }

        // Whenever the page is left, the current text is saved as the draft. This includes partial
        // numbers, so an interrupted entry can be resumed.
        activity.onLeave = () -> {
            JSONObject saved = Json.obj("subject", subject.getText().toString());
            for (int i = 0; i < 3; i++) Json.put(saved, "number" + i, numbers[i].getText().toString());
            store.save("meta", "castDraft", saved);
        };

        ui.button(card, "生成并记录本次占卜", () -> {
            JSONArray values = new JSONArray();
            try {
                // Every field must pass `ThreeDigits.complete`; the first failure, or a parse
                // exception, aborts with one shared message and nothing is sent.
                for (EditText number : numbers) {
                    String raw = number.getText().toString();
                    if (!ThreeDigits.complete(raw)) throw new IllegalArgumentException();
                    values.put(Integer.parseInt(raw));
                }
            } catch (Exception error) {
                activity.error("请填写三个 100–999 的整数。");
                return;
            }
            // The "cast" call builds the record from the numbers and subject. The callback then
            // gives it a fresh random id. If a folder is being viewed, it also files the record
            // there, unpinned with pinOrder 0, before saving.
            activity.call("cast", Json.obj("numbers", values, "subject", subject.getText().toString()), record -> {
                Json.put(record, "id", UUID.randomUUID().toString());
                if (!folder.isEmpty()) {
                    Json.put(record, "memberships", new JSONArray()
                            .put(Json.obj("folderId", folder, "pinned", false, "pinOrder", 0)));
                }
                store.save("casts", record.optString("id"), record);
                // The form and the stored draft are cleared only after the record is saved, so a
                // failed call keeps the user's input.
                subject.setText("");
                for (EditText number : numbers) number.setText("");
                store.delete("meta", "castDraft");
                activity.go(() -> detail(record.optString("id")));
            });
        });
    }

    /** 历史查询页面；勾选后可以删除指定记录。 */
    void history() {
        // Rebuilt in full on each call; filters, `query`, `folder` and the selection live in
        // fields, so a rebuild shows the same state.
        LinearLayout root = activity.page("占卜历史记录");
        LinearLayout head = ui.row();
        head.addView(ui.title("历史记录"), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        head.addView(new ActionIcon(activity, "search", "搜索筛选", this::filters),
                new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
        root.addView(head);

        LinearLayout controls = ui.row();
        LinearLayout searchColumn = ui.column();
        controls.addView(searchColumn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        EditText search = ui.field(searchColumn, "", query, false);
        search.setHint("搜索编号、问占或经文");
        search.setTextSize(14);
        // Typing is debounced on the list view before `query` is updated and only the list is
        // redrawn. This keeps the search field, and its focus, in place.
        search.addTextChangedListener(ReaderScreens.watcher(() ->
                activity.debounce(castList.list, () -> {
                    query = search.getText().toString().trim();
                    draw();
                })));

        Button scope = ui.styledButton(folder.isEmpty() ? "收藏夹 ▾" : "收藏夹 ×", false);
        scope.setTextSize(12);
        scope.setSingleLine(true);
        scope.setContentDescription(folder.isEmpty()
                ? "选择收藏夹" : "退出“" + folderName() + "”收藏夹，返回全部记录；长按切换收藏夹");
        // A tap leaves an open folder and shows all records, or opens the folder chooser when none
        // is open. A long press always opens the chooser.
        scope.setOnClickListener(ignored -> {
            if (!folder.isEmpty()) { folder = ""; redrawHistory(); }
            else chooseFolder();
        });
        scope.setOnLongClickListener(ignored -> { chooseFolder(); return true; });
        LinearLayout.LayoutParams scopeLayout = new LinearLayout.LayoutParams(ui.dp(88), ui.dp(48));
        scopeLayout.setMargins(ui.dp(8), 0, 0, 0);
        controls.addView(scope, scopeLayout);
        root.addView(controls);

        LinearLayout batch = ui.row();
        ui.action(batch, "全选", () -> { selecting = true;
            // Adds the visible ids to the existing set instead of replacing it, so ids chosen
            // under earlier filters stay selected.
            for (JSONObject record : visible) selectedIds.add(record.optString("id"));
            redrawHistory(); });
        ui.action(batch, "清空", () -> { selectedIds.clear();
            selecting = false; redrawHistory(); });
        // With a selection, only the selected records are exported. Without one, a copy of the
        // currently visible list is exported.
        ui.action(batch, "导出", () -> {
            if (!selectedIds.isEmpty()) exportSelected();
            else exportRecords(new ArrayList<>(visible), "导出筛选记录");
        });
        ui.action(batch, "删除", this::deleteSelected);
        root.addView(batch);
        count = ui.small("");
        root.addView(count);

        selectionBar = ui.row();
        selectionCount = ui.small("");
        selectionBar.addView(selectionCount, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button collect = ui.styledButton("加入收藏夹", false);
        collect.setTextSize(13);
        collect.setOnClickListener(ignored -> collectSelected());
        selectionBar.addView(collect, new LinearLayout.LayoutParams(ui.dp(116), ui.dp(48)));
        root.addView(selectionBar);
        updateSelection();

        // Rows are bound by `historyRow`, and each item's number comes from `ordinals`, defaulting
        // to 0 for an id without one.
        castList = new NumberedList<>(activity, root, this::historyRow,
                item -> ordinals.getOrDefault(item.optString("id"), 0));
        draw();
    }

    /**
     * Builds labels as: index 0 for all records, indexes 1 to n for the folders in snapshot order,
     * and the last index for folder management.
     */
    void chooseFolder() {
        List<JSONObject> folders = lib.snapshot("folders");
        String[] labels = new String[folders.size() + 2];
        labels[0] = "全部记录";
        for (int i = 0; i < folders.size(); i++) labels[i + 1] =
                "▸ " + folders.get(i).optString("name");
        labels[labels.length - 1] = "管理收藏夹";
        new AlertDialog.Builder(activity).setTitle("查看收藏夹").setItems(labels,
                (ignored, selected) -> {
                    // With two folders the labels are length 4: index 3 opens management, index 2
                    // maps to `folders.get(1)`, and index 0 clears the folder.
                    if (selected == labels.length - 1) {
                        activity.go(this::folders);
                        return;
                    }
                    folder = selected == 0 ? "" : folders.get(selected - 1).optString("id");
                    redrawHistory();
                }).setNegativeButton("取消", null).show();
    }

    /** 删除所选占卜记录。 */
    void deleteSelected() {
        // `CastExport.selected` picks, from the current snapshot, the records whose ids are
        // selected, so ids of records that are already gone drop out of the count.
        List<JSONObject> targets = CastExport.selected(
                lib.snapshot("casts"), selectedIds);
        if (targets.isEmpty()) {
            ui.toast("请先长按记录或点“全选”，再删除所选记录。");
            return;
        }
        activity.confirm("删除所选 " + targets.size() + " 条记录？", "仅删除已选记录，其他占卜记录保留。",
                () -> {
                    for (JSONObject target : targets) {
                        store.delete("casts", target.optString("id"));
                    }
                    selectedIds.clear();
                    selecting = false;
                    draw();
                });
    }

    /** 重建历史页后恢复可见列表滚动位置。 */
    void redrawHistory() {
        // Saves the list's scroll position before the page is rebuilt; on the first build there is
        // no list, so the top {0, 0} is used.
        int[] position = castList == null ? new int[]{0, 0} : castList.position();
        history();
        // `history()` has just replaced `castList`, so the position is restored on the new list.
        castList.restore(position);
    }

    /** 复用一条历史卡片，避免长历史恢复时在主线程创建大量视图。 */
    View historyRow(JSONObject cast, View recycled) {
        LinearLayout content = recycled instanceof LinearLayout
                ? (LinearLayout) recycled : ui.column();
        // A recycled row is emptied and refilled, so views from its earlier record never stay
        // behind.
        content.removeAllViews();
        // Null when the record has no entry for the current folder; `matches` keeps such records
        // out of the list while a folder is open.
        JSONObject current = membership(cast);
        LinearLayout card = ui.card(content);
        LinearLayout line = ui.row();
        // The checkbox is added as the first child of `line`. The tap handler below relies on that
        // position when it casts `getChildAt(0)`.
        if (selecting) {
            CheckBox selected = new CheckBox(activity);
            selected.setContentDescription("选择第 "
                    + ordinals.get(cast.optString("id")) + " 条占卜");
            selected.setChecked(selectedIds.contains(cast.optString("id")));
            // Toggling a box changes only `selectedIds` and the counter. The card's highlight is
            // refreshed only when the row is bound again.
            selected.setOnCheckedChangeListener((ignored, checked) -> {
                if (checked) selectedIds.add(cast.optString("id"));
                else selectedIds.remove(cast.optString("id"));
                updateSelection();
            });
            line.addView(selected, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
        }
        line.addView(ui.text("#" + ordinals.get(cast.optString("id")) + " · "
                        + (current != null && current.optBoolean("pinned") ? "置顶 · " : "")
                        + cast.optString("subject", "未填写问占"),
                17), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        card.addView(line);
        card.addView(ui.small(day(cast) + " · " + cast.optString("hexagramName")
                + " → " + changed(cast).optString("hexagramName") + " · "
                + cast.optInt("movingLine") + " 爻动"));
        ui.clickable(card, "查看第 " + ordinals.get(cast.optString("id")) + " 条占卜",
                () -> {
                    // In selection mode a tap on the card toggles its checkbox, which runs the
                    // listener above. Outside selection mode it opens the detail page.
                    if (selecting) {
                        CheckBox box = (CheckBox) line.getChildAt(0);
                        box.setChecked(!box.isChecked());
                    } else activity.go(() -> detail(cast.optString("id")));
                });
        card.setBackground(ui.ripple(selectedIds.contains(cast.optString("id")) ? ui.wash : ui.paper, 20, true));
        // A long press selects the record and enters selection mode. The whole page is rebuilt so
        // every row gains a checkbox and the selection bar appears.
        card.setOnLongClickListener(ignored -> {
            selectedIds.add(cast.optString("id"));
            selecting = true;
            redrawHistory();
            return true;
        });
        // Pin controls appear only inside a folder and outside selection mode. Inside a folder
        // `current` is non-null for every listed row.
        if (!selecting && !folder.isEmpty()) {
            LinearLayout actions = ui.row();
            ui.action(actions, current.optBoolean("pinned") ? "取消置顶" : "置顶", () -> {
                Json.put(current, "pinned", !current.optBoolean("pinned"));
                // `pinOrder` is reassigned on both pin and unpin. When pinning, it is set one
                // above the highest order pinned in this folder, so the record goes to the end of
                // the pinned block.
                Json.put(current, "pinOrder", nextPin());
                store.save("casts", cast.optString("id"), cast);
                draw();
            });
            if (current.optBoolean("pinned")) {
                // Moving up or down swaps the record with its pinned neighbour; see `reorder`.
                ui.action(actions, "上移", () -> reorder(cast, -1));
                ui.action(actions, "下移", () -> reorder(cast, 1));
            }
            card.addView(actions);
        }
        return content;
    }

    /** 刷新历史页多选操作栏。 */
    void updateSelection() {
        // Until `history()` has built the selection bar there is nothing to update; `draw()` and
        // row callbacks can still call this.
        if (selectionCount == null) return;
        selectionBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
        selectionCount.setText("已选择 " + selectedIds.size() + " 条 · 可跨筛选、分批勾选");
    }

    /** 同时归类所有已选占卜，不改变原有收藏或置顶。 */
    void collectSelected() {
        if (selectedIds.isEmpty()) { ui.toast("请先长按记录或点击全选。"); return; }
        // Copies the selection first, so changes made while the picker is open do not alter which
        // records get filed.
        Set<String> targets = new LinkedHashSet<>(selectedIds);
        CollectionPicker.show(activity, "所选 " + targets.size() + " 条占卜加入收藏夹",
                () -> lib.snapshot("folders"),
                name -> new CastFolders(store).create(name), Collections.emptySet(), ids -> {
                    // The picker receives a supplier of the current folders, a folder creator, and
                    // no preselected folders. Its result handler rejects an empty choice by
                    // throwing.
                    if (ids.isEmpty()) throw new IllegalArgumentException("请至少勾选一个收藏夹。");
                    // `CastFolders.add` runs as background work, which yields a count that is
                    // shown in a toast before the list is redrawn.
                    activity.work("正在归类所选占卜",
                            () -> new CastFolders(store).add(targets, ids),
                            count -> {
                                ui.toast("已更新 " + count + " 条记录，原有收藏与置顶保留。");
                                draw();
                            });
                });
    }

    /** 导出已选择的记录。 */
    void exportSelected() {
        // Uses the same id-to-record lookup as deletion, so only selected records that still exist
        // are exported.
        List<JSONObject> targets = CastExport.selected(
                lib.snapshot("casts"), selectedIds);
        if (targets.isEmpty()) {
            ui.toast("请先长按或勾选要导出的记录。");
            return;
        }
        exportRecords(targets, "导出所选 " + targets.size() + " 条占卜");
    }

    /** 按发生时间排序后提供文本、Markdown、JSON 与图片导出；多条记录复制图片前先选择一条。 */
    void exportRecords(List<JSONObject> targets, String title) {
        if (targets.isEmpty()) { ui.toast("没有可导出的记录。"); return; }
        // Works on copies, so the sorting and export steps never touch the stored objects.
        List<JSONObject> exported = new ArrayList<>();
        for (JSONObject target : targets) exported.add(Json.copy(target));
        // Sorts by `occurredAt`, falling back to `createdAt`, as plain strings. This is
        // chronological only while every timestamp shares the same ISO format and offset.
        exported.sort((left, right) -> left.optString(
                "occurredAt", left.optString("createdAt"))
                .compareTo(right.optString("occurredAt", right.optString("createdAt"))));
        List<JSONObject> folders = new ArrayList<>(lib.snapshot("folders"));
        // The file name takes today's calendar date in the Asia/Shanghai zone.
        String date = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Shanghai")).toString();
        TextExport.offer(activity, title, "占卜记录-" + date,
                () -> CastExport.text(exported, lib),
                () -> CastExport.markdown(exported, lib),
                () -> CastExport.json(exported, folders), () -> {
                    // A single record is copied as an image at once. With several records, the
                    // user first picks one from labels numbered by position in the sorted export,
                    // not by ordinal.
                    if (exported.size() == 1) {
                        ImageClipboard.copy(activity, "占卜记录配卦", output ->
                                CastImage.write(exported.get(0), lib, output));
                        return;
                    }
                    String[] labels = new String[exported.size()];
                    for (int index = 0; index < exported.size(); index++) {
                        labels[index] = (index + 1) + " · "
                                + exported.get(index).optString("hexagramName") + "卦 · "
                                + exported.get(index).optString("subject", "未记录问占");
                    }
                    new AlertDialog.Builder(activity).setTitle("选择要复制图片的记录")
                            .setItems(labels, (ignored, selected) -> ImageClipboard.copy(activity,
                                    "占卜记录配卦", output -> CastImage.write(
                                            exported.get(selected), lib, output)))
                            .setNegativeButton("取消", null).show();
                });
    }

    /**
     * Falls back to the all-records label when no folder id matches, including when `folder` is
     * empty.
     */
    String folderName() {
        for (JSONObject item : lib.snapshot("folders")) {
            if (item.optString("id").equals(folder)) return item.optString("name");
        }
        return "全部记录";
    }

    /** 搜索和筛选集中在一个弹窗中，保持主页面稳定。 */
    void filters() {
        // The form sits inside a ScrollView so it stays reachable on small screens or with the
        // keyboard open.
        LinearLayout root = ui.column();
        root.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(16));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("搜索筛选")
                .setView(scroll).setNegativeButton("关闭", null).create();

        LinearLayout dates = ui.row();
        LinearLayout fromColumn = ui.column();
        LinearLayout toColumn = ui.column();
        LinearLayout.LayoutParams fromLayout = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        fromLayout.setMargins(0, 0, ui.dp(6), 0);
        dates.addView(fromColumn, fromLayout);
        LinearLayout.LayoutParams toLayout = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        toLayout.setMargins(ui.dp(6), 0, 0, 0);
        dates.addView(toColumn, toLayout);
        root.addView(dates);
        DateField startField = new DateField(activity, fromColumn,
                "开始日期", from, true);
        DateField endField = new DateField(activity, toColumn, "结束日期", to, true);
        root.addView(ui.small("编号区间 · 包含起止编号，可留空"));
        LinearLayout numberRow = ui.row();
        LinearLayout startNumberColumn = ui.column();
        LinearLayout endNumberColumn = ui.column();
        numberRow.addView(startNumberColumn, new LinearLayout.LayoutParams(fromLayout));
        numberRow.addView(endNumberColumn, new LinearLayout.LayoutParams(toLayout));
        root.addView(numberRow);
        // A stored 0 means an open end, so those fields start blank instead of showing "0".
        EditText startNumberField = ui.field(startNumberColumn, "开始编号",
                numberFrom == 0 ? "" : String.valueOf(numberFrom), false);
        EditText endNumberField = ui.field(endNumberColumn, "结束编号",
                numberTo == 0 ? "" : String.valueOf(numberTo), false);
        startNumberField.setHint("例如 200");
        endNumberField.setHint("例如 214");
        startNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);
        endNumberField.setInputType(InputType.TYPE_CLASS_NUMBER);
        Spinner scopeField = ui.spinner(root, "搜索范围",
                new String[]{"只搜本卦", "只搜变卦", "本卦与变卦"}, matchScope);

        LinearLayout selects = ui.row();
        LinearLayout hexagramColumn = ui.column();
        LinearLayout movingColumn = ui.column();
        selects.addView(hexagramColumn, new LinearLayout.LayoutParams(fromLayout));
        selects.addView(movingColumn, new LinearLayout.LayoutParams(toLayout));
        root.addView(selects);
        hexagramColumn.addView(ui.small("卦象"));
        // A one-slot array lets the chooser callback change the pending hexagram id without
        // touching the `hexagram` field before the user applies.
        String[] hexagramId = {hexagram};
        Button hexagramButton = ui.styledButton(hexagram.isEmpty() ? "全部卦象 ▾"
                : lib.name(lib.node(hexagram)) + "卦 ▾", false);
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(52));
        buttonLayout.setMargins(0, ui.dp(2), 0, ui.dp(8));
        hexagramColumn.addView(hexagramButton, buttonLayout);
        Spinner movingField = ui.spinner(movingColumn, "动爻",
                new String[]{"全部动爻", "初爻", "二爻", "三爻", "四爻", "五爻", "上爻"}, moving);
        hexagramButton.setOnClickListener(ignored -> activity.reader.choose(hexagramId[0], nodeChoice -> {
            // A null choice means "all hexagrams" and is stored as the empty id.
            hexagramId[0] = nodeChoice == null ? "" : nodeChoice.optString("id");
            hexagramButton.setText(nodeChoice == null ? "全部卦象 ▾"
                    : lib.name(nodeChoice) + "卦 ▾");
        }, true));

        LinearLayout actions = ui.row();
        ui.action(actions, "应用筛选", () -> applyFilters(startField, endField, startNumberField,
                endNumberField, scopeField, movingField, hexagramId, dialog));
        // Restores every filter to its default and rebuilds the page; `query` and `folder` are
        // left as they are.
        ui.action(actions, "重置筛选", () -> {
            from = ""; to = ""; hexagram = ""; moving = 0; matchScope = 2;
            numberFrom = 0; numberTo = 0; dialog.dismiss(); history();
        });
        root.addView(actions);
        dialog.show();
    }

    /** 校验筛选条件后回到历史页；条件有误时提示原因。 */
    void applyFilters(DateField fromField, DateField toField, EditText startNumberField,
            EditText endNumberField, Spinner scopeField, Spinner movingField,
            String[] chosenHexagramId, AlertDialog dialog) {
        // Every input is validated before any field is assigned. A bad date or number range
        // therefore leaves the previous filters fully in place.
        try {
            String startDate = fromField.value();
            String endDate = toField.value();
            DateRange.validate(startDate, endDate);
            // `OrdinalRange.parse` returns {start, end}, which are stored as they are; 0 is read
            // elsewhere as an open end.
            int[] numberRange = OrdinalRange.parse(
                    startNumberField.getText().toString(), endNumberField.getText().toString());
            numberFrom = numberRange[0];
            numberTo = numberRange[1];
            from = startDate;
            to = endDate;
            matchScope = scopeField.getSelectedItemPosition();
            moving = movingField.getSelectedItemPosition();
            hexagram = chosenHexagramId[0];
            dialog.dismiss();
            history();
        } catch (Exception error) {
            // The validator's exception message is shown directly, so those helpers supply text
            // the user can read.
            activity.error(error.getMessage());
        }
    }

    /** 按上海时区取记录的日历日期；无法解析时返回原始时间串。 */
    String day(JSONObject cast) {
        // Uses `occurredAt`, falling back to `createdAt`. For example, an instant at 20:00 UTC
        // falls on the next calendar day in Shanghai (UTC+8).
        try {
            return java.time.Instant.parse(cast.optString("occurredAt", cast.optString("createdAt")))
                    .atZone(java.time.ZoneId.of("Asia/Shanghai")).toLocalDate().toString();
        } catch (Exception error) {
            return cast.optString("occurredAt", cast.optString("createdAt"));
        }
    }

    /** 返回记录在当前收藏夹中的归属项，供“置顶”和排序使用。 */
    JSONObject membership(JSONObject cast) {
        // Returns the first membership entry whose `folderId` equals the open folder. The object
        // returned is the live entry inside the record, so edits to it change the record that is
        // later saved.
        for (JSONObject item : Library.items(cast.optJSONArray("memberships"))) {
            if (item.optString("folderId").equals(folder)) return item;
        }
        return null;
    }

    /** 统一执行排他筛选和关键词搜索。 */
    boolean matches(JSONObject cast) {
        // Filters run cheapest first and each one can reject. The ordinal range is checked first,
        // with 0 used for an id missing from `ordinals`.
        if (!OrdinalRange.contains(ordinals.getOrDefault(cast.optString("id"), 0), numberFrom, numberTo)) return false;
        String occurred = day(cast);
        // Dates compare as yyyy-MM-dd strings, so the lexicographic order matches calendar order.
        // Both ends are inclusive and an empty end is open.
        if (!from.isEmpty() && occurred.compareTo(from) < 0 || !to.isEmpty() && occurred.compareTo(to) > 0) return false;
        if (moving > 0 && cast.optInt("movingLine") != moving) return false;
        if (!folder.isEmpty() && membership(cast) == null) return false;
        JSONObject changedHexagram = changed(cast);
        boolean present = true, changedPresent = true;
        // With no hexagram chosen, both flags stay true, so the scope check below passes every
        // record.
        if (!hexagram.isEmpty()) {
            present = cast.optString("hexagramId").equals(hexagram);
            changedPresent = changedHexagram.optString("hexagramId").equals(hexagram);
        }
        // Scope 0 needs the original hexagram to match, scope 1 the changed one, and scope 2
        // either of them.
        if (matchScope == 0 && !present || matchScope == 1 && !changedPresent
                || matchScope == 2 && !present && !changedPresent) return false;
        // The annotation fields are always searchable; scope 1 leaves out the original hexagram's
        // text, and scope 0 leaves out the changed hexagram's text.
        String searchable = cast.optString("subject") + cast.optString("interpretation")
                + cast.optString("verification") + cast.optString("accuracy");
        if (matchScope != 1) searchable += cast.optString("hexagramName") + cast.optString("original")
                + cast.optString("sourceCode") + lib.name(lib.node(cast.optString("hexagramId")));
        if (matchScope != 0) searchable += changedHexagram.optString("hexagramName") + changedHexagram.optString("original")
                + changedHexagram.optString("sourceCode") + lib.name(lib.node(changedHexagram.optString("hexagramId")));
        // A query made only of digits passes every record that got through the filters; `draw()`
        // then scrolls to that number instead. Other queries match through `CastNumbers.matches`
        // or a case-insensitive substring test, and an empty query matches everything.
        return query.matches("[0-9]+") || CastNumbers.matches(query,
                ordinals.getOrDefault(cast.optString("id"), 0))
                || searchable.toLowerCase(java.util.Locale.ROOT).contains(query.toLowerCase(java.util.Locale.ROOT));
    }

    /** 根据当前筛选重绘数字编号列表。 */
    void draw() {
        // Numbers are computed over all records before filtering, so a record keeps the same
        // number under any filter.
        List<JSONObject> records = lib.snapshot("casts");
        ordinals = CastNumbers.index(records);
        visible = new ArrayList<>();
        for (JSONObject cast : records) if (matches(cast)) visible.add(cast);
        // Records pinned in the open folder come first, in ascending `pinOrder`. The rest follow
        // in descending number, so the highest-numbered record is on top. Outside a folder nothing
        // counts as pinned.
        visible.sort((left, right) -> {
            JSONObject a = membership(left), b = membership(right);
            boolean pinned = a != null && a.optBoolean("pinned");
            boolean otherPinned = b != null && b.optBoolean("pinned");
            if (pinned != otherPinned) return pinned ? -1 : 1;
            if (pinned) {
                int order = Integer.compare(a.optInt("pinOrder"), b.optInt("pinOrder"));
                if (order != 0) return order;
            }
            return Integer.compare(ordinals.get(right.optString("id")),
                    ordinals.get(left.optString("id")));
        });
        updateSelection();
        // An open end of the number range is shown as 1 or the total. For example, numberFrom 200
        // with numberTo 0 and 250 records shows "#200–250".
        count.setText("共 " + visible.size() + " / " + records.size() + " 条 · "
                + (folder.isEmpty() ? "全部记录" : folderName())
                + (numberFrom > 0 || numberTo > 0 ? " · #"
                + (numberFrom == 0 ? "1" : numberFrom) + "–"
                + (numberTo == 0 ? records.size() : numberTo) : ""));
        castList.setItems(visible);
        // For an all-digit query, finds the visible row with exactly that number. The scroll is
        // posted so it runs after the list has taken in the new items.
        if (query.matches("[0-9]+")) {
            for (int index = 0; index < visible.size(); index++) {
                if (String.valueOf(ordinals.get(visible.get(index).optString("id"))).equals(query)) {
                    int target = index;
                    castList.list.post(() -> castList.list.setSelectionFromTop(target, activity.ui.dp(8)));
                    break;
                }
            }
        }
    }

    /** 返回当前收藏夹中新置顶记录的顺序值。 */
    int nextPin() {
        // Scans every record for pins in the open folder only. For example, pin orders 1 and 3
        // give 4.
        int highest = 0;
        for (JSONObject item : lib.snapshot("casts")) {
            JSONObject row = membership(item);
            if (row != null && row.optBoolean("pinned")) highest = Math.max(highest, row.optInt("pinOrder"));
        }
        return highest + 1;
    }

    /** 相邻交换置顶顺序，无需拖动。 */
    void reorder(JSONObject cast, int offset) {
        // Collects the records pinned in the open folder, ordered by `pinOrder`.
        List<JSONObject> pinned = new ArrayList<>();
        for (JSONObject item : lib.snapshot("casts")) {
            JSONObject row = membership(item);
            if (row != null && row.optBoolean("pinned")) pinned.add(item);
        }
        pinned.sort((left, right) -> Integer.compare(membership(left).optInt("pinOrder"), membership(right).optInt("pinOrder")));
        int index = -1;
        for (int position = 0; position < pinned.size(); position++) if (pinned.get(position).optString("id").equals(cast.optString("id"))) index = position;
        int target = index + offset;
        // A record that is not pinned, or a move past either end (such as moving the first item
        // up, which gives target -1), does nothing.
        if (index < 0 || target < 0 || target >= pinned.size()) return;
        Collections.swap(pinned, index, target);
        // After the swap, every pinned entry is renumbered 1..n and saved. This closes gaps left
        // by earlier unpinning and keeps the orders distinct.
        for (int position = 0; position < pinned.size(); position++) {
            JSONObject row = membership(pinned.get(position));
            Json.put(row, "pinOrder", position + 1);
            store.save("casts", pinned.get(position).optString("id"), pinned.get(position));
        }
        draw();
    }

    /** 返回保存的变卦；没有时由本卦代码反转动爻对应的一爻重建。 */
    JSONObject changed(JSONObject cast) {
        // A record that already carries a "changed" object uses it as stored.
        JSONObject saved = cast.optJSONObject("changed");
        if (saved != null) return saved;
        String code = cast.optString("sourceCode");
        int position = cast.optInt("movingLine") - 1;
        String flipped = code.substring(0, position)
                + (code.charAt(position) == '1' ? "0" : "1") + code.substring(position + 1);
        JSONObject target = lib.code(flipped);
        // The rebuilt object has an empty `original`, so `resultCard` falls back to the library's
        // text for the changed hexagram.
        return Json.obj("hexagramId", target.optString("id"), "hexagramName", lib.name(target),
                "sourceCode", flipped, "original", "");
    }

    /** 显示一卦及其动爻原文与译文，点击打开对应经文。 */
    void resultCard(LinearLayout parent, JSONObject record, int movingLine, String title) {
        // An id that the library does not know skips the card entirely.
        JSONObject hexagram = lib.node(record.optString("hexagramId"));
        if (hexagram == null) return;
        String recordId = lib.movingRecord(hexagram, movingLine);
        JSONObject line = lib.record(hexagram, recordId);
        // Without a library record for that line, the card falls back to a generic "line N" label.
        String position = line == null ? "第 " + movingLine + " 爻" : line.optString("label");
        LinearLayout card = activity.hexCardNoButton(parent, hexagram, movingLine,
                title + " · " + position);
        LinearLayout original = ui.readingBlock(card, "动爻原文 · " + position, 0,
                null);
        // Text stored on the record comes first; the library text is used only when it is empty.
        String text = record.optString("original");
        if (text.isEmpty() && line != null) text = lib.original(line);
        TextView originalText = ui.text(new ReadingMarks
                .Projection(text).text, 20);
        originalText.setTypeface(android.graphics.Typeface.create("serif", android.graphics.Typeface.NORMAL));
        original.addView(originalText);
        String translation = record.optString("translation");
        if (translation.isEmpty() && line != null) translation = lib.translation(line);
        // The translation block appears only when either the record or the library supplies a
        // translation.
        if (!translation.isEmpty()) {
            LinearLayout translationBlock = ui.readingBlock(card, "动爻译文", 1,
                    null);
            translationBlock.addView(ui.text(new ReadingMarks
                    .Projection(translation).text, 16));
        }
        // Tapping the card opens the same hexagram line record in the reader.
        ui.clickable(card, title + "，查看" + lib.name(hexagram) + "卦" + position, () ->
                activity.reader.openRecord(hexagram.optString("id"), recordId));
    }

    /** 记录详情页面：批注、核验、收藏夹、导出与删除。 */
    void detail(String castId) {
        JSONObject cast = store.get("casts", castId);
        // A record deleted in the meantime leaves the page at once instead of drawing an empty
        // one.
        if (cast == null) { activity.onBackPressed(); return; }
        LinearLayout root = activity.page("占卜记录与核验");
        // The displayed number is computed over all records, so it matches the number shown in the
        // history list.
        root.addView(ui.title("#" + CastNumbers.index(lib.snapshot("casts")).get(castId)
                + " · " + cast.optString("subject")));
        root.addView(ui.small(cast.optString("occurredAt") + " · " + cast.optJSONArray("numbers")));
        int moving = cast.optInt("movingLine");
        resultCard(root, cast, moving, "本卦");
        // The changed hexagram uses the same moving line as the original.
        resultCard(root, changed(cast), moving, "变卦");
        EditText subject = ui.field(root, "问占事项", cast.optString("subject"), true);
        EditText interpretation = ui.field(root, "解读批注", cast.optString("interpretation"), true);
        EditText verification = ui.field(root, "核验说明", cast.optString("verification"), true);
        EditText occurred = ui.field(root, "发生时间（ISO 8601，含时区）", cast.optString("occurredAt"), false);
        // The spinner index and the stored `values` array below share one order: 0 unreviewed, 1
        // accurate, 2 inaccurate. Any other stored value shows as unreviewed.
        Spinner accuracy = ui.spinner(root, "核验结果", new String[]{"待核验", "准", "不准"},
                cast.optString("accuracy").equals("accurate") ? 1
                        : cast.optString("accuracy").equals("inaccurate") ? 2 : 0);
        ui.button(root, "保存批注与核验", () -> {
            try {
                // The time must parse as an ISO instant. It is then saved in the normalized
                // `Instant.toString()` form, so `day()` and the export sort read one format.
                java.time.Instant.parse(occurred.getText().toString().trim());
            } catch (Exception error) {
                activity.error("请填写包含时区的时间，例如 2026-10-17T08:00:00+08:00。");
                return;
            }
            Json.put(cast, "occurredAt", java.time.Instant.parse(
                    occurred.getText().toString().trim()).toString());
            Json.put(cast, "subject", subject.getText().toString());
            Json.put(cast, "interpretation", interpretation.getText().toString());
            Json.put(cast, "verification", verification.getText().toString());
            String[] values = {"unreviewed", "accurate", "inaccurate"};
            Json.put(cast, "accuracy", values[accuracy.getSelectedItemPosition()]);
            Json.put(cast, "reviewedAt", Json.now());
            store.save("casts", castId, cast);
            ui.toast("已保存。");
        });
        ui.button(root, "加入 / 移出收藏夹", () -> assign(cast));
        ui.button(root, "导出 / 复制此记录", () -> exportRecords(
                Collections.singletonList(cast), "导出当前占卜记录"));
        ui.button(root, "删除此记录", () -> activity.confirm("删除占卜记录", "将同时移除各收藏夹中的引用。",
                () -> { store.delete("casts", castId); selectedIds.remove(castId); activity.onBackPressed(); }));
    }

    /** 收藏夹是可多选标签，同一记录可按用途重复归档。 */
    void assign(JSONObject cast) {
        List<JSONObject> folders = lib.snapshot("folders");
        // With no folders yet, the user first names a new folder, and this dialog then reopens
        // itself.
        if (folders.isEmpty()) { activity.prompt("新建收藏夹", "", name -> { createFolder(name); assign(cast); }); return; }
        String[] names = new String[folders.size()];
        boolean[] checked = new boolean[folders.size()];
        JSONArray memberships = cast.optJSONArray("memberships");
        for (int index = 0; index < folders.size(); index++) {
            names[index] = folders.get(index).optString("name");
            // A folder's box starts checked if any existing membership points at it.
            for (JSONObject item : Library.items(memberships)) if (item.optString("folderId").equals(folders.get(index).optString("id"))) checked[index] = true;
        }
        new AlertDialog.Builder(activity).setTitle("同一记录可归入多个收藏夹")
                .setMultiChoiceItems(names, checked, (dialog, index, choice) -> checked[index] = choice)
                .setNegativeButton("取消", null).setPositiveButton("保存", (dialog, ignored) -> {
                    // Builds the new membership list from the checked folders. Existing entries
                    // are reused, which keeps their pin state. Newly checked folders get an
                    // unpinned entry, and unchecked folders are dropped.
                    JSONArray selected = new JSONArray();
                    for (int index = 0; index < folders.size(); index++) if (checked[index]) {
                        String id = folders.get(index).optString("id");
                        JSONObject row = null;
                        for (JSONObject item : Library.items(memberships)) if (item.optString("folderId").equals(id)) row = item;
                        if (row == null) row = Json.obj("folderId", id, "pinned", false, "pinOrder", 0);
                        selected.put(row);
                    }
                    Json.put(cast, "memberships", selected);
                    store.save("casts", cast.optString("id"), cast);
                    activity.refresh();
                }).show();
    }

    void createFolder(String name) {
        new CastFolders(store).create(name);
    }

    void folders() {
        LinearLayout root = activity.page("占卜收藏夹"); root.addView(ui.title("收藏夹"));
        // Clears the open folder before going to history, so the full list is shown.
        ui.button(root, "查看全部占卜记录", () -> { folder = ""; activity.go(this::history); });
        root.addView(ui.small("一条记录可同时拥有多个收藏夹标签；打开收藏夹后可置顶并上、下调整顺序。"));
        ui.button(root, "新建收藏夹", () -> activity.prompt("收藏夹名称", "", name -> { createFolder(name); activity.refresh(); }));
        for (JSONObject item : lib.snapshot("folders")) {
            LinearLayout card = ui.card(root); ui.button(card, "打开 ▸ " + item.optString("name"), () -> { folder = item.optString("id"); activity.go(this::history); });
            ui.button(card, "重命名", () -> activity.prompt("收藏夹名称", item.optString("name"), name -> {
                // A blank name is rejected with an exception, and the name is saved trimmed.
                if (name.trim().isEmpty()) throw new IllegalArgumentException("名称不能为空。");
                Json.put(item, "name", name.trim()); store.save("folders", item.optString("id"), item); activity.refresh(); }));
            ui.button(card, "删除收藏夹", () -> activity.confirm("删除收藏夹", "收藏夹里的占卜记录仍然保留。", () -> {
                // Deleting a folder removes its entry from every record but keeps the records
                // themselves. Each record is saved back, changed or not.
                String id = item.optString("id"); store.delete("folders", id);
                for (JSONObject cast : lib.snapshot("casts")) {
                    JSONArray next = new JSONArray();
                    for (JSONObject membership : Library.items(cast.optJSONArray("memberships"))) if (!membership.optString("folderId").equals(id)) next.put(membership);
                    Json.put(cast, "memberships", next); store.save("casts", cast.optString("id"), cast);
                }
                // If the deleted folder was the one open in history, the view falls back to all
                // records.
                if (folder.equals(id)) folder = ""; activity.refresh(); }));
        }
    }

}
