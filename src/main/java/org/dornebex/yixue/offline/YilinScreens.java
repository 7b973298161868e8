/*
 * Renders the Yilin reading screen as a 64-row chapter of corpus entries: either one base code
 * paired with every target, or every base paired through a chosen operator, where the target is
 * the base XOR the operator. index builds the page, registers itself as the activity's redraw and
 * creates the list. draw then recomputes the visible rows from the shared filter fields (scope,
 * keyword, outcome and theme buckets), and row renders each card with its patched text, labels and
 * annotations. Outcome and theme buckets come from one yilinStatistics call per publication view
 * and are cached. Selection state drives the reading-tools bar and the copy and export actions,
 * and every edit is saved to the store and followed by a full index rebuild.
 */
package org.dornebex.yixue.offline;

import android.app.AlertDialog;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.dornebex.yilinui.YilinTone;
import org.json.JSONArray;
import org.json.JSONObject;

final class YilinScreens {
    /**
     * Trigram order used both for the row order of a chapter and for digit numbering: "111" is 1,
     * "101" is 2 and so on, and "000" is special-cased to 0.
     */
    static final String[] ORDER = {"111", "101", "011", "001", "110", "100", "010", "000"};
    final MainActivity activity;
    final Ui ui;
    final Library lib;
    /**
     * True while multi-selection is active; it shows the checkboxes on each card and the
     * reading-tools bar.
     */
    boolean selecting = false;
    /**
     * Ids of the selected entries, kept in selection order so copies and exports follow the order
     * of picking.
     */
    final Set<String> selected = new LinkedHashSet<>();
    /**
     * Six-character line codes for the current base and for the operator used in operator mode.
     */
    String base = "111111", operator = "000000";
    /**
     * operators selects the second tab (rows grouped by operator); numeric shows the operator as a
     * Φ code instead of its name.
     */
    boolean operators = false, numeric = false;
    /**
     * When true the list covers the whole corpus search instead of the current 64 entries.
     */
    private boolean whole;
    /**
     * Rows currently shown, in list order; locate and the list numbering both index into it.
     */
    List<JSONObject> visible = new ArrayList<>();
    final Map<String, JSONObject> corpus = new HashMap<>();
    /**
     * Outcome and theme groups from the statistics call, keyed by ids prefixed "outcome:" or
     * "theme:", in the order the result listed them.
     */
    private final Map<String, Bucket> buckets = new LinkedHashMap<>();
    private String query = "", outcome = "", theme = "";
    /**
     * Publication view object the buckets were computed for; it is compared by reference to decide
     * whether the cache is still valid.
     */
    private JSONObject classifiedPublication;
    private ActionIcon filterIcon;
    NumberedList<JSONObject> list;

    YilinScreens(MainActivity activity) {
        this.activity = activity;
        ui = activity.ui;
        lib = activity.lib;
        // Builds the id-to-entry map once; chapter looks entries up by ids of the form
        // "yilin:<base>:<target>".
        for (JSONObject item : Library.items(lib.bundle.optJSONObject("yilinCorpus").optJSONArray("entries"))) {
            corpus.put(item.optString("id"), item);
        }
    }

    /**
     * Compares the first six characters position by position, giving '0' where they match and '1'
     * where they differ, e.g. xor("111111", "101000") is "010111". Both arguments need at least
     * six characters.
     */
    static String xor(String left, String right) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 6; i++) builder.append(left.charAt(i) == right.charAt(i) ? '0' : '1');
        return builder.toString();
    }

    /**
     * "000" is listed last in ORDER and would give 8, so it is mapped to 0 explicitly; any other
     * triple gives its 1-based position, and a triple not in ORDER gives 0 through indexOf's -1.
     */
    static int digit(String triple) {
        return triple.equals("000") ? 0 : Arrays.asList(ORDER).indexOf(triple) + 1;
    }

    /**
     * Joins the digits of the lower and upper halves after the Φ sign, e.g. "111000" gives Φ10.
     */
    static String code(String key) {
        return "\u03a6" + digit(key.substring(0, 3)) + digit(key.substring(3));
    }

    String name(String id) {
        return lib.name(lib.node("h-" + id));
    }

    /**
     * Falls back to a fresh empty object when the publication view has no "yilin" section, so
     * callers can read it without null checks.
     */
    JSONObject publicData() {
        JSONObject yilin = lib.publicationView().optJSONObject("yilin");
        return yilin == null ? new JSONObject() : yilin;
    }

    /**
     * Returns the stored patch for an entry, or a new empty object when there is none, so reads of
     * "original" fall back to the book text.
     */
    JSONObject patch(String id) {
        JSONObject patches = publicData().optJSONObject("patches");
        return patches == null ? new JSONObject() : patches.optJSONObject(id) == null ? new JSONObject() : patches.optJSONObject(id);
    }

    /**
     * Personal notes for all entries are kept as one "entries" array under the meta key
     * "yilin-notes"; a missing record reads as an empty array.
     */
    JSONArray personal() {
        JSONObject value = activity.store.get("meta", "yilin-notes");
        return value == null ? new JSONArray() : value.optJSONArray("entries") == null ? new JSONArray() : value.optJSONArray("entries");
    }

    /**
     * Snapshots the view and filter fields and returns a Runnable that writes them back; selection
     * state is not part of the snapshot.
     */
    Runnable captureState() {
        String savedBase = base, savedOperator = operator, savedQuery = query, savedOutcome = outcome, savedTheme = theme;
        boolean savedOperators = operators, savedNumeric = numeric, savedWhole = whole;
        return () -> {
            base = savedBase;
            operator = savedOperator;
            query = savedQuery;
            outcome = savedOutcome;
            theme = savedTheme;
            operators = savedOperators;
            numeric = savedNumeric;
            whole = savedWhole;
        };
    }

    /**
     * Switches to the base tab with cleared filters, and once the page is rebuilt scrolls to the
     * row whose target equals source, if one was given.
     */
    void open(String nextBase, String source) {
        base = nextBase;
        operators = false;
        clearFilters();
        index();
        if (!source.isEmpty()) locate(source);
    }

    void index() {
        // Registering this method lets the activity rebuild the screen later with the current
        // field values.
        activity.current = this::index;
        LinearLayout page = activity.page("焦氏易林");
        LinearLayout tabs = ui.row(), group = ui.column();
        ui.tabs(group, new String[]{"本卦之卦", "演化算子"}, operators ? 1 : 0, i -> {
            // Choosing the already active tab does nothing, which avoids a needless rebuild.
            if (operators == (i == 1)) return;
            operators = i == 1;
            index();
        });
        tabs.addView(group, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        filterIcon = new ActionIcon(activity, "search", "搜索筛选", this::filters);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44));
        iconParams.setMarginStart(ui.dp(8));
        tabs.addView(filterIcon, iconParams);
        page.addView(tabs);
        LinearLayout row = ui.row();
        ui.action(row, "本卦 · " + name(base), () -> activity.reader.choose("h-" + base, item -> {
            base = item.optString("sourceCode");
            whole = false;
            index();
        }));
        // In operator mode this picks a new operator; in base mode the pick only scrolls to the
        // row with that target, relaxing filters if needed.
        ui.action(row, operators ? "算子 · " + (numeric ? code(operator) : name(operator)) : "定位之卦", () -> activity.reader.choose("h-" + operator, item -> {
            String key = item.optString("sourceCode");
            if (operators) {
                operator = key;
                whole = false;
                index();
            } else {
                locateChapter(key);
            }
        }));
        if (operators)
            ui.action(row, numeric ? "卦名" : "Φ 编码", () -> {
                numeric = !numeric;
                index();
            });
        page.addView(row);
        // Rows are numbered by their 1-based position in visible.
        list = new NumberedList<>(activity, page, this::row, item -> visible.indexOf(item) + 1);
        draw();
        updateSelection();
        // Before buckets are loaded, a non-empty outcome or theme key matches no entry, so the
        // list is drawn again once classified has the groups.
        if (!outcome.isEmpty() || !theme.isEmpty()) classified(this::draw);
        // In operator mode with no filters, the page scrolls to the row whose base is the current
        // base code.
        if (operators && !isFiltered()) locate(base);
    }

    private boolean isFiltered() {
        return whole || !query.isEmpty() || !outcome.isEmpty() || !theme.isEmpty();
    }

    private void clearFilters() {
        whole = false;
        query = "";
        outcome = "";
        theme = "";
    }

    /**
     * Runs action straight away when the cached buckets belong to the current publication view.
     * Otherwise it requests book-wide statistics with the current patches and rebuilds the
     * buckets. It then runs action only if the same list is still on screen, so a result for a
     * page that was left or rebuilt does not touch it.
     */
    private void classified(Runnable action) {
        JSONObject expected = lib.publicationView();
        if (classifiedPublication == expected) {
            action.run();
            return;
        }
        NumberedList<JSONObject> expectedList = list;
        activity.call("yilinStatistics", Json.obj("scope", "book", "patches", publicData().optJSONObject("patches")), result -> {
            // A reply that arrives after the publication view changed is dropped, so stale groups
            // never replace newer ones.
            if (expected != lib.publicationView()) return;
            JSONObject groups = result.optJSONObject("groups");
            // Without groups the cache stays unset and action is never run; the next call asks
            // again.
            if (groups == null) return;
            buckets.clear();
            Iterator<String> keys = groups.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                buckets.put(key, new Bucket(groups.optJSONObject(key)));
            }
            classifiedPublication = expected;
            if (list != expectedList || !list.list.isAttachedToWindow()) return;
            action.run();
        });
    }

    /**
     * The dialog's spinners need bucket keys, so the statistics are loaded before it opens.
     */
    private void filters() {
        classified(this::showFilters);
    }

    private void showFilters() {
        LinearLayout content = ui.column();
        content.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(12));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        EditText queryInput = ui.field(content, "林辞正文", query, false);
        queryInput.setHint("输入关键词");
        // The second choice is the whole corpus search, which sets whole when applied.
        Spinner scope = ui.spinner(content, "范围", new String[]{"当前 64 条", "全书 4096 条"}, whole ? 1 : 0);
        List<String> outcomes = filterKeys("outcome:");
        List<String> themes = filterKeys("theme:");
        // Entries of the current chapter with no keyword, used only for the per-bucket counts in
        // the spinner labels.
        List<JSONObject> scoped = chapter(false, "");
        Spinner outcomeInput = ui.spinner(content, "吉凶", filterLabels(outcomes, whole, scoped), outcomes.indexOf(outcome));
        Spinner themeInput = ui.spinner(content, "内容主题", filterLabels(themes, whole, scoped), themes.indexOf(theme));
        TextView count = ui.small("");
        content.addView(count);
        // Array holder so the listener can update the last scope it built labels for; starting
        // from whole stops the spinner's first selection event from rebuilding them.
        boolean[] previousScope = {whole};
        // Recomputes the live match count from the dialog's inputs without touching the screen
        // fields; Math.max turns a missing selection (-1) into the "all" entry at index 0.
        Runnable refresh = () -> {
            boolean entire = scope.getSelectedItemPosition() == 1;
            String currentQuery = queryInput.getText().toString().trim();
            String currentOutcome = outcomes.get(Math.max(0, outcomeInput.getSelectedItemPosition()));
            String currentTheme = themes.get(Math.max(0, themeInput.getSelectedItemPosition()));
            List<JSONObject> searchScope = chapter(entire, currentQuery);
            int total = 0;
            for (JSONObject item : searchScope)
                if (inBucket(currentOutcome, item) && inBucket(currentTheme, item)) total++;
            count.setText("匹配 " + total + " 条林辞");
        };
        AdapterView.OnItemSelectedListener menuListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every input debounces against the same query field, so quick changes to any of
                // them end in one refresh.
                activity.debounce(queryInput, refresh);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        scope.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean entire = position == 1;
                // Counts change with the scope, so the labels are rebuilt only when it switches
                if (previousScope[0] != entire) {
                    previousScope[0] = entire;
                    updateChoices(outcomeInput, filterLabels(outcomes, entire, scoped));
                    updateChoices(themeInput, filterLabels(themes, entire, scoped));
                }
                activity.debounce(queryInput, refresh);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        outcomeInput.setOnItemSelectedListener(menuListener);
        themeInput.setOnItemSelectedListener(menuListener);
        queryInput.addTextChangedListener(ReaderScreens.watcher(() -> activity.debounce(queryInput, refresh)));
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("搜索筛选").setView(scroll)
                .setNeutralButton("清除筛选", (ignored, which) -> {
                    clearFilters();
                    draw();
                })
                .setNegativeButton("取消", null).setPositiveButton("应用", (ignored, which) -> {
                    // Only the positive button copies the dialog's values into the screen fields
                    // and redraws; cancel leaves them unchanged.
                    whole = scope.getSelectedItemPosition() == 1;
                    query = queryInput.getText().toString().trim();
                    outcome = outcomes.get(Math.max(0, outcomeInput.getSelectedItemPosition()));
                    theme = themes.get(Math.max(0, themeInput.getSelectedItemPosition()));
                    draw();
                }).create();
        // Keeps the keyboard hidden when the dialog opens, even though the dialog contains a text
        // field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.show();
        // Shows the count for the starting values straight away instead of waiting for a listener
        // to fire.
        refresh.run();
    }

    /**
     * The leading empty key stands for "all" and lines up with the "全部" label at index 0.
     */
    private List<String> filterKeys(String prefix) {
        List<String> keys = new ArrayList<>();
        keys.add("");
        for (String key : buckets.keySet()) if (key.startsWith(prefix)) keys.add(key);
        return keys;
    }

    /**
     * With the whole scope a label uses the bucket's full size; otherwise it counts only entries
     * of workingScope in that bucket, e.g. a bucket of 300 ids with 5 in the current chapter reads
     * "label · 5 条".
     */
    private String[] filterLabels(List<String> keys, boolean allScope, List<JSONObject> workingScope) {
        String[] labels = new String[keys.size()];
        labels[0] = "全部";
        for (int i = 1; i < keys.size(); i++) {
            String key = keys.get(i);
            Bucket bucket = buckets.get(key);
            int count = bucket.ids.size();
            if (!allScope) {
                count = 0;
                for (JSONObject item : workingScope) if (inBucket(key, item)) count++;
            }
            labels[i] = bucket.label + " · " + count + " 条";
        }
        return labels;
    }

    /**
     * Keeps the selected index across the adapter swap; labels built from the same keys have the
     * same length, so the index stays valid.
     */
    private void updateChoices(Spinner spinner, String[] labels) {
        int position = Math.max(0, spinner.getSelectedItemPosition());
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
        spinner.setSelection(position);
    }

    /**
     * An empty key matches every entry; a key with no loaded bucket matches none.
     */
    private boolean inBucket(String key, JSONObject item) {
        Bucket bucket = buckets.get(key);
        return key.isEmpty() || bucket != null && bucket.ids.contains(item.optString("id"));
    }

    // The current 64 entries: one base with every target, or every base under the chosen operator
    private List<JSONObject> chapter(boolean all, String keyword) {
        // The whole-scope search is delegated to YilinSearch over the full corpus.
        if (all) return YilinSearch.find(lib, corpus, keyword);
        List<JSONObject> result = new ArrayList<>(64);
        for (String first : ORDER)
            for (String second : ORDER) {
                String partner = first + second;
                // In operator mode the outer pair walks the bases and each target is that base XOR
                // the operator, e.g. base "111111" under operator "000001" gives target "111110".
                String plainBase = operators ? partner : base;
                String computedTarget = operators ? xor(partner, operator) : partner;
                JSONObject item = corpus.get("yilin:" + plainBase + ":" + computedTarget);
                // The keyword is matched against the locally edited text when a patch exists; an
                // empty keyword matches every entry.
                if (item != null && patch(item.optString("id")).optString("original", item.optString("original")).contains(keyword))
                    result.add(item);
            }
        return result;
    }

    void draw() {
        // chapter returns a new list, so removeIf below never alters a cached list.
        visible = chapter(whole, query);
        if (!outcome.isEmpty() || !theme.isEmpty())
            visible.removeIf(item -> !inBucket(outcome, item) || !inBucket(theme, item));
        filterIcon.setContentDescription(isFiltered() ? "搜索筛选，已启用" : "搜索筛选");
        if (isFiltered()) filterIcon.setBackground(ui.ripple(ui.paper, 24, true));
        else filterIcon.setBackground(ui.ripple(ui.wash, 24, false));
        list.setItems(visible);
        // A redraw always returns to the top; callers that need a position call locate afterwards.
        list.list.setSelection(0);
    }

    /**
     * Drops the whole-book scope first so the target is searched within the chapter. If the row is
     * still hidden by other filters, those are cleared and the search is repeated; unfiltered
     * misses just leave the position.
     */
    private void locateChapter(String target) {
        if (whole) {
            whole = false;
            draw();
        }
        if (!locate(target) && isFiltered()) {
            clearFilters();
            draw();
            locate(target);
        }
    }

    void export() {
        new AlertDialog.Builder(activity).setTitle("导出全部焦氏易林 · " + (operators ? "算子分章" : "本卦分章"))
                .setItems(new String[]{"LaTeX 章节（含注释）", "纯文本 TXT", "结构化 JSON"}, (dialog, which) -> {
                    // Maps the menu position to a format in the same order as the labels: LaTeX,
                    // plain text, JSON.
                    String kind = new String[]{"tex", "txt", "json"}[which];
                    // Chaptering of the export follows the active tab, and only the JSON export is
                    // saved with the JSON MIME type.
                    activity.work("正在整理 4096 条林辞", () -> YilinText.export(lib, kind, operators), text -> activity.saveFile("焦氏易林." + kind, kind.equals("json") ? "application/json" : "text/plain", text));
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Opens the chapter of the item's target as the new base and scrolls to the row whose target
     * is the old base, i.e. the reverse pairing; with operators off, locate matches on target.
     */
    void swap(JSONObject item) {
        String displaced = item.optString("base");
        base = item.optString("target");
        clearFilters();
        operators = false;
        index();
        locate(displaced);
    }

    void toggle(JSONObject item) {
        String id = item.optString("id");
        selecting = true;
        // Set.add returns false when the id is already present, so one call both selects and
        // deselects.
        if (!selected.add(id)) selected.remove(id);
        // Checkbox state is read from selected when rows are bound, so the visible rows are
        // rebound.
        list.adapter.notifyDataSetChanged();
        updateSelection();
    }

    void updateSelection() {
        // The bar is rebuilt from scratch on each call, so its count label is always current.
        activity.readingTools.removeAllViews();
        activity.readingTools.setVisibility(selecting ? View.VISIBLE : View.GONE);
        if (!selecting) return;
        LinearLayout first = ui.row();
        TextView label = ui.small("已选 " + selected.size() + " 条林辞");
        first.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ui.action(first, "全选当前结果", () -> {
            // Adds only the ids now in visible, which reflects the active filters and scope.
            for (JSONObject item : visible) selected.add(item.optString("id"));
            list.adapter.notifyDataSetChanged();
            updateSelection();
        });
        activity.readingTools.addView(first);
        LinearLayout second = ui.row();
        // Passes a copy so later changes to the selection do not alter the set being exported.
        ui.action(second, "复制文字", () -> copy(new LinkedHashSet<>(selected)));
        ui.action(second, "导出", this::exportSelected);
        ui.action(second, "取消多选", () -> {
            selecting = false;
            selected.clear();
            list.adapter.notifyDataSetChanged();
            updateSelection();
        });
        activity.readingTools.addView(second);
    }

    void copy(Set<String> ids) {
        // An empty set only shows a toast; nothing is exported.
        if (ids.isEmpty()) {
            ui.toast("请先选择林辞。");
            return;
        }
        activity.work("正在整理林辞",
                () -> YilinText.export(lib, "txt", false, ids),
                text -> TextExport.copy(activity, "焦氏易林", "焦氏易林", text));
    }

    void exportSelected() {
        if (selected.isEmpty()) {
            ui.toast("请先选择林辞。");
            return;
        }
        // Snapshot taken before the two dialogs, so the exported set is fixed at this point.
        Set<String> ids = new LinkedHashSet<>(selected);
        new AlertDialog.Builder(activity).setTitle("导出所选 " + ids.size() + " 条林辞")
                .setItems(new String[]{"纯文本 TXT", "LaTeX 章节", "结构化 JSON"}, (dialog, format) -> {
                    // This menu lists plain text first, unlike the whole-book export, so the
                    // mapping array differs too.
                    String kind = new String[]{"txt", "tex", "json"}[format];
                    new AlertDialog.Builder(activity).setTitle("林辞分章方式")
                            .setItems(new String[]{"按本卦之卦", "按演化算子"}, (chapterDialog, chapters) -> activity.work("正在整理所选林辞", () -> YilinText.export(lib, kind, chapters == 1, ids), text -> activity.saveFile("焦氏易林-所选." + kind, kind.equals("json") ? "application/json" : "text/plain", text))).setNegativeButton("取消", null).show();
                }).setNegativeButton("取消", null).show();
    }

    void showLabels(LinearLayout card, JSONObject item, JSONObject stored) {
        // Labels belong to the text they were derived from; when labelSource differs from the
        // original shown (the local edit, else the book's) they are not shown.
        if (!item.optString("labelSource").equals(stored.optString("original", item.optString("original")))) return;
        // Splits at the first " · " only: the theme badge comes first and any remainder is shown
        // as the outcome text.
        String[] values = item.optString("labels").split(" · ", 2);
        // Missing or empty labels split to a single empty string, and the row is skipped.
        if (values[0].isEmpty()) return;
        LinearLayout row = ui.row();
        TextView themeLabel = ui.small(values[0]);
        YilinTone.badge(themeLabel, values[0], ui.colors.dark);
        row.addView(themeLabel);
        if (values.length > 1) {
            TextView outcomeLabel = ui.small(values[1]);
            outcomeLabel.setPadding(ui.dp(7), 0, 0, 0);
            row.addView(outcomeLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        card.addView(row);
    }

    boolean locate(String key) {
        // Returns the first row whose base (operator mode) or target (base mode) equals key.
        for (int i = 0; i < visible.size(); i++)
            if (visible.get(i).optString(operators ? "base" : "target").equals(key)) {
                int position = i;
                ListView actual = list.list;
                // Scrolling is posted so it runs after the list has laid out the items set by
                // draw.
                actual.post(() -> actual.setSelectionFromTop(position, ui.dp(8)));
                return true;
            }
        return false;
    }

    View row(JSONObject item, View convertView) {
        // Reuses the recycled view when possible and clears it, since every card is rebuilt from
        // the item.
        LinearLayout outer = convertView instanceof LinearLayout ? (LinearLayout) convertView : ui.column();
        outer.removeAllViews();
        LinearLayout card = ui.card(outer);
        card.setOnLongClickListener(v -> {
            toggle(item);
            return true;
        });
        if (selecting) {
            CheckBox box = new CheckBox(activity);
            box.setText("选择本条林辞");
            box.setTextColor(ui.ink);
            // The check state is set before the listener is attached, so binding never triggers a
            // toggle.
            box.setChecked(selected.contains(item.optString("id")));
            box.setOnCheckedChangeListener((button, checked) -> toggle(item));
            card.addView(box);
        }
        String id = item.optString("id");
        JSONObject stored = patch(id);
        LinearLayout line = ui.row();
        LinearLayout heading = ui.column();
        // Both title and card take a long press to enter selection, because the title would
        // otherwise consume it.
        TextView title = ui.text(name(item.optString("base")) + "之" + name(item.optString("target")), 19);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setOnLongClickListener(v -> {
            toggle(item);
            return true;
        });
        heading.addView(title);
        heading.addView(ui.small(code(item.optString("operator")) + " · " + name(item.optString("operator")) + "卦算子"));
        line.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        line.addView(pair(item));
        card.addView(line);
        // The shown text is the local edit when one exists, else the book text; the quote offsets
        // below index into this same string.
        String original = stored.optString("original", item.optString("original"));
        // The current search keyword is passed along for highlighting in the body.
        TextView body = activity.reader.annotatedText(original, query);
        body.setTextSize(18);
        body.setTextIsSelectable(true);
        body.setLineSpacing(ui.dp(4), 1.2f);
        card.addView(body);
        showLabels(card, item, stored);
        body.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Item 201 opens a personal note and 202 a local annotation, both prefilled with
                // the selected quote.
                menu.add(0, 201, 0, "易林笔记");
                menu.add(0, 202, 1, "本机注释");
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem clicked) {
                if (clicked.getItemId() != 201 && clicked.getItemId() != 202) return false;
                // Offsets are clamped so a missing selection (-1) becomes 0 and the end is never
                // before the start.
                int from = Math.max(0, body.getSelectionStart()), to = Math.max(from, body.getSelectionEnd());
                String quote = original.substring(from, to);
                mode.finish();
                edit(id, clicked.getItemId() == 202, false, null, quote);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        // Local annotations from the patch come first, then personal notes whose recordId matches
        // this entry.
        for (JSONObject annotation : Library.items(stored.optJSONArray("annotations"))) note(card, id, annotation, true);
        for (JSONObject annotation : Library.items(personal()))
            if (annotation.optString("recordId").equals(id)) note(card, id, annotation, false);
        LinearLayout actions = ui.row();
        ui.action(actions, "复制", () -> copy(Collections.singleton(id)));
        ui.action(actions, "互换 ⇄", () -> swap(item));
        ui.action(actions, "笔记", () -> edit(id, false, false, null, ""));
        // The button is created with an empty action and given its listener afterwards, because
        // the popup needs the button itself as its anchor.
        Button more = ui.action(actions, "更多", () -> {
        });
        more.setOnClickListener(v -> {
            PopupMenu menu = new PopupMenu(activity, more);
            menu.getMenu().add(0, 1, 0, "添加本机注释");
            menu.getMenu().add(0, 2, 1, "修改原文");
            // The menu entry is offered only when the operator has exactly one '1', meaning
            // exactly one line changes.
            if (item.optString("operator").replace("0", "").length() == 1)
                menu.getMenu().add(0, 3, 2, "查看对应爻辞");
            menu.setOnMenuItemClickListener(action -> {
                if (action.getItemId() == 1) edit(id, true, false, null, "");
                else if (action.getItemId() == 2) edit(id, true, true, null, "");
                else {
                    JSONObject source = lib.node("h-" + item.optString("base"));
                    // A single-line operator points at the moving line of the base hexagram
                    String record = lib.movingRecord(source, item.optString("operator").indexOf('1') + 1);
                    if (!record.isEmpty()) activity.reader.openRecord(source.optString("id"), record);
                }
                return true;
            });
            menu.show();
        });
        card.addView(actions);
        return outer;
    }

    /**
     * Draws base and target side by side with an arrow between; one content description covers the
     * whole pair for accessibility.
     */
    LinearLayout pair(JSONObject item) {
        LinearLayout row = ui.row();
        row.setContentDescription("本卦" + name(item.optString("base")) + "变为之卦" + name(item.optString("target")));
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                TextView arrow = ui.text("→", 16);
                arrow.setPadding(ui.dp(5), 0, ui.dp(5), 0);
                row.addView(arrow);
            }
            String id = item.optString(i == 0 ? "base" : "target");
            LinearLayout column = ui.column();
            column.setGravity(Gravity.CENTER);
            GuaView gua = new GuaView(activity, id, 0);
            column.addView(gua, new LinearLayout.LayoutParams(ui.dp(32), ui.dp(48)));
            TextView caption = ui.small(name(id));
            caption.setTextSize(10);
            column.addView(caption);
            row.addView(column);
        }
        return row;
    }

    void note(LinearLayout card, String id, JSONObject annotation, boolean publicView) {
        // The header gains " · quote" only when the annotation stores a quote; public ones pass
        // level 2 and personal ones level 3.
        LinearLayout panel = ui.readingBlock(card, (publicView ? "公开／本机注释" : "个人笔记") + (annotation.optString("quote").isEmpty() ? "" : " · " + annotation.optString("quote")), publicView ? 2 : 3, null);
        panel.addView(activity.reader.linkedText(annotation.optString("body"), 16));
        LinearLayout actions = ui.row();
        ui.action(actions, "复制", () -> TextExport.copy(activity, "易林笔记", "易林笔记", annotation.optString("body")));
        ui.action(actions, "编辑", () -> edit(id, publicView, false, annotation, annotation.optString("quote")));
        ui.action(actions, "删除", () -> activity.confirm("删除批注", "仅删除本条批注。", () -> {
            // Saving with a null replacement removes the annotation; the page is then rebuilt to
            // drop its panel.
            save(id, publicView, annotation, null);
            index();
        }));
        panel.addView(actions);
    }

    /**
     * Either edits the entry's text (original true), or creates or updates an annotation.
     * publicView picks between the local annotations in the publication patch and the personal
     * notes; current is the annotation being edited, or null for a new one.
     */
    void edit(String id, boolean publicView, boolean original, JSONObject current, String quote) {
        JSONObject item = corpus.get(id);
        activity.prompt(original ? "修改林辞原文（本机）" : publicView ? "易林注释（本机）" : "易林个人笔记", original ? patch(id).optString("original", item.optString("original")) : (current == null ? "" : current.optString("body")), text -> {
            // Blank input is rejected by throwing before anything is written.
            if (text.trim().isEmpty()) throw new IllegalArgumentException("内容不能为空。");
            if (original) {
                JSONObject data = publicData();
                JSONObject patches = data.optJSONObject("patches");
                // Creates the patches map on first use so the patch below has somewhere to live.
                if (patches == null) Json.put(data, "patches", patches = new JSONObject());
                JSONObject patch = patch(id);
                Json.put(patch, "original", text);
                // patch(id) may return a detached empty object, so it is put back under the id to
                // make sure it is stored.
                Json.put(patches, id, patch);
                JSONObject publication = lib.publication();
                Json.put(publication, "yilin", data);
                activity.store.save("meta", "publication", publication);
            } else
                save(id, publicView, current, Json.obj("id", current == null ? UUID.randomUUID().toString() : current.optString("id"), "recordId", id, "body", text, "quote", quote, "updatedAt", Json.now()));
            // Rebuilds the page so the card shows the saved text or notes.
            index();
        });
    }

    /**
     * Rewrites the whole annotation list: the entry with oldItem's id is dropped and replacement,
     * if any, is appended, so an edited annotation moves to the end. With oldItem null every entry
     * is kept.
     */
    void save(String id, boolean publicView, JSONObject oldItem, JSONObject replacement) {
        JSONArray previous = publicView ? patch(id).optJSONArray("annotations") : personal();
        JSONArray items = new JSONArray();
        for (JSONObject annotation : Library.items(previous))
            if (oldItem == null || !annotation.optString("id").equals(oldItem.optString("id")))
                items.put(annotation);
        if (replacement != null) items.put(replacement);
        if (publicView) {
            JSONObject data = publicData();
            JSONObject patches = data.optJSONObject("patches");
            if (patches == null) Json.put(data, "patches", patches = new JSONObject());
            JSONObject patch = patch(id);
            Json.put(patch, "annotations", items);
            Json.put(patches, id, patch);
            JSONObject publication = lib.publication();
            Json.put(publication, "yilin", data);
            activity.store.save("meta", "publication", publication);
        } else activity.store.save("meta", "yilin-notes", Json.obj("entries", items));
    }

    /**
     * One statistics group: its display name and the ids of the entries it contains.
     */
    private static final class Bucket {
        final String label;
        final Set<String> ids = new HashSet<>();

        Bucket(JSONObject object) {
            label = object.optString("name");
            JSONArray values = object.optJSONArray("ids");
            for (int i = 0; i < values.length(); i++) ids.add(values.optString(i));
        }
    }
}
