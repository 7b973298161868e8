/*
 * Runs the local case library screens: a filtered, grouped list with multi-select, tag folder
 * management, a detail page, an edit form and export dialogs. index() rebuilds the list page, and
 * its refresh filters lib.snapshot("cases") through CaseSearch, sorts with CaseCatalog and feeds
 * IndexedList. Fields such as scope, query, caseTag, searchMode, alphabetic, selecting and
 * selectedIds outlive each rebuild, so every redraw through index() reopens the same view. edit()
 * builds the form and installs DraftSave as activity.onLeave and CaseSave on the save button;
 * these call back into saveDraft() and submitCase(), which write through LocalStore.
 */
package org.dornebex.yixue.offline;

import android.app.AlertDialog;
import android.icu.text.AlphabeticIndex;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.dornebex.calendar.Fortune;
import org.dornebex.calendar.ReversePicker;
import org.json.JSONArray;
import org.json.JSONObject;

final class CaseScreens {
    final MainActivity activity;
    final Ui ui;
    final Library lib;
    final LocalStore store;
    /**
     * scope is either "private" or "public". All four filter values go into the refresh key in
     * index(), so changing any of them and then calling index() rebuilds the list.
     */
    String scope = "private"; String query = ""; String caseTag = ""; boolean alphabetic = true;
    /**
     * The selection uses insertion order and is not cleared when scope or filters change, so one
     * selection can span both libraries and several letters.
     */
    boolean selecting = false; final Set<String> selectedIds = new LinkedHashSet<>();
    int searchMode = 0; // 0 combined, 1 full hexagram, 2 upper or lower trigram, 3 upper trigram only, 4 lower trigram only
    /**
     * visible holds the rows from the last filter pass and is the set that "select all" adds from.
     */
    TextView selectionCount; IndexedList<JSONObject> caseList; List<JSONObject> visible = new ArrayList<>();
    boolean catalogReady;
    /**
     * Built lazily on the first initial() call and then reused for every name.
     */
    AlphabeticIndex.ImmutableIndex<Void> alphabet;
    BirthControls activeBirth;
    /**
     * Incremented by each edit-form preview run; a delayed engine reply whose ticket no longer
     * matches is dropped.
     */
    int previewTicket;

    CaseScreens(MainActivity activity) { this.activity = activity; ui = activity.ui; lib = activity.lib; store = activity.store; }

    /**
     * Returns the label of the ICU alphabetic bucket the name falls into, using a China-locale
     * index with English labels added, and feeds the sort and section headers.
     */
    String initial(String name) {
        if (alphabet == null) alphabet = new AlphabeticIndex<Void>(Locale.CHINA).addLabels(Locale.ENGLISH).buildImmutableIndex();
        return alphabet.getBucket(alphabet.getBucketIndex(name)).getLabel();
    }

    /**
     * Rebuilds the whole list page from the current fields each time. catalogReady makes the
     * catalog upgrade run only once per CaseScreens instance, before the first list is drawn.
     */
    void index() {
        if (!catalogReady) { store.upgradeCatalog(lib.bundle.optJSONArray("caseCatalog")); catalogReady = true; }
        LinearLayout page = activity.page("八字命例库 · 本机"); LinearLayout head = ui.row();
        head.addView(ui.title("命例库"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(new ActionIcon(activity, "add", "添加命例", () -> activity.go(() -> edit(null))), new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44))); page.addView(head);
        // Flipping scope and calling index() changes the refresh key, so the list is filtered
        // again for the other library.
        LinearLayout tabs = ui.row(); ui.action(tabs, scope.equals("private") ? "私人库 ⇄" : "公开库 ⇄", () -> { scope = scope.equals("private") ? "public" : "private"; index(); });
        // In selection mode with at least one case ticked, only the selection is exported;
        // otherwise the whole library goes to the export dialog.
        ui.action(tabs, selecting ? "导出所选" : "导出命例", () -> { if (selecting && !selectedIds.isEmpty()) exportSelected(); else export(); }); ui.action(tabs, "筛选 / 排序", this::showSearchSettings); page.addView(tabs);
        EditText search = ui.field(page, "", query, false); search.setHint("搜索姓名、干支或卦名");
        // Shown only while a tag filter is active; pressing it clears the filter and redraws.
        if (!caseTag.isEmpty()) ui.button(page, "收藏夹：" + caseTag + " ×", () -> { caseTag = ""; index(); });
        selectionCount = ui.small("");
        page.addView(selectionCount);
        updateSelection();
        // Select-all adds only the rows currently visible after filtering. Cancel empties the
        // whole selection as well as leaving selection mode.
        if (selecting) { LinearLayout actions = ui.row(); ui.action(actions, "全选当前结果", () -> { for (JSONObject item : visible) selectedIds.add(item.optString("id")); redrawKeepingPosition(); }); ui.action(actions, "加入收藏夹", this::collectSelected); ui.action(actions, "取消多选", () -> { selectedIds.clear(); selecting = false; redrawKeepingPosition(); }); page.addView(actions); }
        TextView summary = ui.small("");
        page.addView(summary);
        // The row factory reuses the old view when it is already a CaseRow and rebinds it, so
        // scrolling does not create new rows.
        IndexedList<JSONObject> list = new IndexedList<>(activity, page, (value, old) -> { CaseRow row; if (old instanceof CaseRow) row = (CaseRow) old; else row = new CaseRow(); row.bind(value); return row; }, true);
        caseList = list;
        // the last applied filter key; unchanged input skips the rebuild
        String[] key = new String[] {null}; Runnable refresh = () -> { query = search.getText().toString().trim(); String next = scope + "|" + alphabetic + "|" + searchMode + "|" + caseTag + "|" + query; if (next.equals(key[0])) return; key[0] = next;
            // Each case in the snapshot is kept only if CaseSearch.matches accepts it for the
            // current scope, query, tag and search mode.
            List<JSONObject> cases = new ArrayList<>(); for (JSONObject item : lib.snapshot("cases")) if (CaseSearch.matches(lib, item, scope, query, caseTag, searchMode)) cases.add(item);
            // visible is replaced only here, so select-all always works on the last filtered and
            // sorted list.
            CaseCatalog.sort(cases, this::initial, alphabetic); visible = cases;
            summary.setText("共 " + cases.size() + " 条命例 · 完整列表" + (cases.isEmpty() ? "\n没有符合条件的命例，可调整搜索或收藏夹。" : ""));
            // Each row's section key is its initial, and the alphabetic flag tells the list
            // whether to group by it.
            list.setItems(cases, item -> CaseCatalog.initial(item, this::initial), alphabetic); updateSelection(); };
        // Typing runs refresh through the activity's debounce. The direct run fills the list at
        // once, because key[0] starts as null and cannot match.
        search.addTextChangedListener(ReaderScreens.watcher(() -> activity.debounce(list.list, refresh))); refresh.run();
    }

    /**
     * Applying sets alphabetic from sort position 0 and searchMode from the mode position, then
     * redraws; the changed key forces a new filter pass.
     */
    private void showSearchSettings() {
        LinearLayout panel = ui.column(); panel.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
        Spinner sort = ui.spinner(panel, "排序", new String[] {"拼音首字母 A–Z", "最近修改"}, alphabetic ? 0 : 1);
        Spinner mode = ui.spinner(panel, "搜索对象", new String[] {"综合：姓名 / 标签 / 干支 / 别卦", "别卦：完整六爻", "经卦：上卦或下卦", "经卦：仅上卦", "经卦：仅下卦"}, searchMode);
        new AlertDialog.Builder(activity).setTitle("命例检索设置").setView(panel).setPositiveButton("应用", (dialog, value) -> {
            alphabetic = sort.getSelectedItemPosition() == 0; searchMode = mode.getSelectedItemPosition(); index();
        }).setNeutralButton("管理收藏夹", (dialog, value) -> activity.go(this::tagFolders)).setNegativeButton("取消", null).show();
    }

    /**
     * Saves the list's scroll position, rebuilds the page and restores that position on the new
     * list. With no list yet, it restores to {0, 0}.
     */
    void redrawKeepingPosition() { int[] position = caseList == null ? new int[] {0, 0} : caseList.position(); index(); caseList.restore(position); }

    /**
     * The counter is visible only in selection mode, but its text is updated either way.
     */
    void updateSelection() { if (selectionCount != null) { selectionCount.setVisibility(selecting ? View.VISIBLE : View.GONE); selectionCount.setText("已选择 " + selectedIds.size() + " 条 · 长按进入多选，可跨字母和两个库勾选"); } }
    /**
     * Picks the selected ids out of a fresh snapshot, so ids of deleted cases drop out. An empty
     * result shows a toast instead of the dialog.
     */
    void exportSelected() { List<JSONObject> selected = CaseSearch.selected(lib.snapshot("cases"), selectedIds); if (selected.isEmpty()) ui.toast("请先长按或勾选要导出的命例。"); else exportRows(selected, true); }

    List<String> allTags() { return new CaseFolders(store).all(); }
    /**
     * Merges the stored folder names with the passed tags, so a tag already on a case still
     * appears even if it has no folder. The set removes duplicates, and each choice uses the tag
     * as both id and name.
     */
    List<JSONObject> tagChoices(Collection<String> selected) {
        LinkedHashSet<String> all = new LinkedHashSet<>(allTags()); all.addAll(selected); List<JSONObject> items = new ArrayList<>();
        for (String tag : all) items.add(Json.obj("id", tag, "name", tag)); return items;
    }

    /**
     * The ids are copied before the picker opens, so the background work sees the selection as it
     * was when the dialog was shown.
     */
    void collectSelected() {
        if (selectedIds.isEmpty()) { ui.toast("请先长按并勾选命例。"); return; }
        Set<String> ids = new LinkedHashSet<>(selectedIds);
        CollectionPicker.show(activity, "所选 " + ids.size() + " 条命例加入收藏夹", () -> tagChoices(Collections.emptySet()), name -> new CaseFolders(store).create(name), Collections.emptySet(), selected -> {
            // An empty choice is rejected by throwing, and the work is never started.
            if (selected.isEmpty()) throw new IllegalArgumentException("请至少勾选一个标签收藏夹。");
            // The number of changed cases comes back from CaseFolders.add and goes into the toast;
            // the list is then redrawn at the same scroll position.
            activity.work("正在归类所选命例", () -> new CaseFolders(store).add(ids, selected), changed -> { ui.toast("已更新 " + changed + " 条命例，原有标签保留。"); redrawKeepingPosition(); });
        });
    }

    /**
     * Sets the tag filter and navigates to the list, which then shows only cases carrying that
     * tag.
     */
    private void selectTag(String value) { caseTag = value; activity.go(this::index); }

    /**
     * Lists every tag folder with per-library counts. After any create, rename or delete, the page
     * calls itself to rebuild.
     */
    void tagFolders() {
        LinearLayout page = activity.page("管理命例标签收藏夹"); page.addView(ui.title("标签收藏夹")); page.addView(ui.small("标签跨私人、公开库共用；重命名同步修改归类，删除标签保留全部命例。"));
        ui.button(page, "新建收藏夹", () -> activity.prompt("标签名称", "", name -> { new CaseFolders(store).create(name); tagFolders(); }));
        for (String tag : allTags()) {
            // Counts are taken from a fresh snapshot for each tag. Any visibility other than
            // "private" is counted as public.
            int privateCount = 0, publicCount = 0; for (JSONObject item : lib.snapshot("cases")) if (CaseFolders.tags(item).contains(tag)) { if (item.optString("visibility").equals("private")) privateCount++; else publicCount++; }
            LinearLayout item = ui.card(page); ui.button(item, "▸ " + tag + " · 私人 " + privateCount + " / 公开 " + publicCount, () -> selectTag(tag));
            // The new name is cleaned with CaseFolders.name before renaming. If the list was
            // filtered by the old tag, the filter follows the new name.
            LinearLayout actions = ui.row(); ui.action(actions, "重命名", () -> activity.prompt("重命名标签", tag, newName -> { String clean = CaseFolders.name(newName); activity.work("正在重命名标签", () -> { new CaseFolders(store).rename(tag, clean); return true; }, ok -> { if (caseTag.equals(tag)) caseTag = clean; tagFolders(); }); }));
            // Deleting the tag that the list is filtered by also clears that filter, so the list
            // does not come back empty.
            ui.action(actions, "删除", () -> activity.confirm("删除标签收藏夹", "删除“" + tag + "”及其归类关系，命例本身全部保留。", () -> activity.work("正在删除标签归类", () -> { new CaseFolders(store).delete(tag); return true; }, ok -> { if (caseTag.equals(tag)) caseTag = ""; tagFolders(); })));
            item.addView(actions);
        }
    }

    /**
     * The picker starts with the case's current tags. On confirm the case is read again from the
     * store, its tags array is replaced as a whole, and it is stamped and saved.
     */
    void assignTags(JSONObject caseValue) {
        CollectionPicker.show(activity, "管理此命例的标签", () -> tagChoices(Collections.emptySet()), name -> new CaseFolders(store).create(name), CaseFolders.tags(caseValue), selected -> {
            // Reading the case again keeps the write from overwriting changes made after this page
            // was built; if the case is gone, the callback throws instead.
            JSONObject fresh = store.get("cases", caseValue.optString("id")); if (fresh == null) throw new IllegalArgumentException("命例已不存在。");
            // The same limit of 30 tags applies in the edit form's tag picker.
            if (selected.size() > 30) throw new IllegalArgumentException("每条命例最多 30 个标签。");
            Json.put(fresh, "tags", new JSONArray(selected)); Json.put(fresh, "updatedAt", Json.now()); store.saveCase(fresh); activity.refresh();
        });
    }

    void detail(String id) {
        // If the id no longer resolves, for example after a delete, the page goes back instead of
        // drawing.
        JSONObject value = store.get("cases", id); if (value == null) { activity.onBackPressed(); return; } LinearLayout page = activity.page(value.optString("name"));
        page.addView(ui.title(value.optString("name") + " · " + value.optString("gender", "未详")));
        // identityName falls back to englishName, so older records that only have englishName
        // still show a second name.
        if (!value.optString("identityName", value.optString("englishName")).isEmpty()) page.addView(ui.text(value.optString("identityName", value.optString("englishName")), 17));
        if (!CaseCatalog.labels(value).isEmpty()) page.addView(ui.small("标签：" + CaseCatalog.labels(value))); ui.button(page, "归入标签收藏夹", () -> assignTags(value)); page.addView(ui.text(value.optString("birthInfo"), 16)); page.addView(ui.text(value.optString("description"), 16));
        // The fixed code is shown only for private cases and falls back to the id when caseCode is
        // missing.
        if (value.optString("visibility").equals("private")) page.addView(ui.small("固定编号：" + value.optString("caseCode", value.optString("id"))));
        // The summary is drawn first from the stored birth. For cases with a date that are not in
        // pillars mode, it is replaced by the engine's recomputed birth, but only if the reply has
        // no error.
        page.addView(ui.text(Fortune.text(value), 15)); JSONObject birth = value.optJSONObject("birth"); if (birth != null) { TextView show = ui.small(BirthSummary.text(birth)); page.addView(show); if (!birth.optString("mode").equals("pillars") && !birth.optString("date").isEmpty()) activity.engine().call("birth", Json.obj("birth", birth), response -> { if (!response.has("error")) show.setText(BirthSummary.text(response.optJSONObject("birth"))); }); }
        // Tapping a pillar looks up its record by the stored pillar string and opens the reader at
        // that pillar's index.
        JSONArray pillars = value.optJSONArray("pillars"); PillarGrid.render(ui, lib, page, pillars, -1, false, index -> { JSONObject pillar = lib.pillar(pillars.optString(index)); activity.reader.openPillar(pillar.optString("id"), index); });
        LinearLayout actions = ui.card(page);
        ui.button(actions, "导出图片 / 复制配卦文字", () -> CaseShare.offer(activity, value));
        ui.button(actions, "修改命例", () -> activity.go(() -> edit(id)));
        // A deleted case is also removed from the selection, so it cannot be exported or collected
        // later.
        ui.button(actions, "删除此命例", () -> activity.confirm("删除命例", value.optString("name") + "将从本机命例库删除。", () -> { store.deleteCase(id); selectedIds.remove(id); activity.onBackPressed(); }));
    }

    /**
     * ensureProfileCase supplies the profile case id, and the form opens in self mode.
     */
    void editSelf() { edit(store.ensureProfileCase(), true); }
    void edit(String id) { edit(id, false); }
    void edit(String id, boolean selfCase) {
        // A case is treated as self when this is requested or when its id equals the profile's
        // stored caseId.
        JSONObject meta = store.get("meta", "profile"); boolean isSelf = selfCase || (meta != null && meta.optString("caseId").equals(id));
        // Keys drafts by context. For example, a new case in the public library gives
        // "new:public", and editing profile case abc gives "self:abc".
        String contextKey = (isSelf ? "self:" : "") + (id == null ? "new:" + (isSelf ? "private" : scope) : id);
        JSONObject original = id == null ? null : store.get("cases", id); JSONObject draft = store.get("meta", "caseDraft");
        // A new case gets a random UUID, the default name for self, the current scope (or private
        // for self) and four empty pillars. An existing case starts from Json.copy of the stored
        // one.
        JSONObject initial = original == null ? Json.obj("id", UUID.randomUUID().toString(), "localCaseIdentity", true, "name", isSelf ? "我的八字" : "", "visibility", isSelf ? "private" : scope, "pillars", new JSONArray(Arrays.asList("", "", "", ""))) : Json.copy(original);
        // A stored draft replaces the starting value if its editingId equals contextKey. For a new
        // case, a draft under plain "new" or "self:new" whose value has the same visibility is
        // also used.
        if (draft != null && (draft.optString("editingId").equals(contextKey) || (id == null && draft.optString("editingId").equals(isSelf ? "self:new" : "new") && draft.optJSONObject("value") != null && draft.optJSONObject("value").optString("visibility").equals(isSelf ? "private" : scope))) && draft.optJSONObject("value") != null) initial = draft.optJSONObject("value");
        // Pads or trims pillars to exactly four strings, so the pickers and the hour check below
        // can always index 0 to 3.
        JSONArray initialPillars = initial.optJSONArray("pillars"); JSONArray normalized = new JSONArray(); for (int i = 0; i < 4; i++) normalized.put(initialPillars == null ? "" : initialPillars.optString(i)); Json.put(initial, "pillars", normalized);
        JSONObject originalBirth = initial.optJSONObject("birth"); LinearLayout page = activity.page(id == null ? "添加命例" : "修改命例");
        // Maps the stored gender "男" to position 1 and "女" to 2; anything else, including missing,
        // maps to 0.
        EditText name = ui.field(page, "人物名称", initial.optString("name"), false); EditText identity = ui.field(page, "识别名称（全名、英文名或别名，可搜索）", initial.optString("identityName", initial.optString("englishName")), false); Spinner gender = ui.spinner(page, "性别", new String[] { "不详", "男性", "女性" }, initial.optString("gender").equals("男") ? 1 : initial.optString("gender").equals("女") ? 2 : 0);
        // When a draft carries draftTags, the tags parsed from that string replace the case's
        // stored tags in the form.
        LinkedHashSet<String> wizardTags = CaseFolders.tags(initial); if (initial.has("draftTags")) { wizardTags.clear(); wizardTags.addAll(CaseFolders.tags(Json.obj("tags", CaseCatalog.tags(initial.optString("draftTags"))))); }
        page.addView(ui.small("标签收藏夹（可多选）")); Button tagButton = ui.button(page, "", () -> {}); Runnable renderTags = () -> tagButton.setText(wizardTags.isEmpty() ? "选择已有标签 / 新建标签 ▾" : String.join(" · ", wizardTags) + " ▾"); renderTags.run();
        // The picker starts with the form's own tags; confirming more than 30 throws before the
        // set is changed.
        tagButton.setOnClickListener(ignored -> CollectionPicker.show(activity, "选择标签收藏夹", () -> tagChoices(wizardTags), tagName -> new CaseFolders(store).create(tagName), wizardTags, selected -> { if (selected.size() > 30) throw new IllegalArgumentException("每条命例最多 30 个标签。"); wizardTags.clear(); wizardTags.addAll(selected); renderTags.run(); }));
        // Held in a one-element array so the toggle, DraftSave and CaseSave all share one mutable
        // value. Self cases are forced to private.
        String[] visibility = new String[] { isSelf ? "private" : initial.optString("visibility", scope) }; page.addView(ui.small("所属库")); Button visibilityButton = ui.button(page, "", () -> {}); Runnable renderVisibility = () -> visibilityButton.setText(visibility[0].equals("public") ? "公开名人八字库 ⇄" : "私人八字库" + (isSelf ? " · 本人资料" : " ⇄")); renderVisibility.run();
        visibilityButton.setEnabled(!isSelf); visibilityButton.setOnClickListener(ignored -> { visibility[0] = visibility[0].equals("private") ? "public" : "private"; renderVisibility.run(); });
        // Picks the date mode: a new case without birth data starts as solar, an existing case
        // without birth as pillars, and otherwise the stored mode is used, defaulting to pillars.
        String mode = originalBirth == null ? (original == null ? "solar" : "pillars") : originalBirth.optString("mode", "pillars"); Spinner dateMode = ui.spinner(page, "日期输入方式", new String[] { "公历日期", "农历日期", "直接输入四柱" }, mode.equals("lunar") ? 1 : mode.equals("pillars") ? 2 : 0);
        // Hour-pillar mode is preselected when the stored hourMode is "pillar". It is also
        // preselected when a date-based case has no clock time but does have an hour pillar.
        Spinner rule = ui.spinner(page, "排柱规则", new String[] { "按农历换年换月", "按节气精确排柱" }, originalBirth != null && !originalBirth.optString("calendarRule", "lunar").equals("lunar") ? 1 : 0); Spinner hourMode = ui.spinner(page, "时辰输入方式", new String[] { "填写钟表时刻（可留空）", "直接填写下方时柱" }, originalBirth != null && (originalBirth.optString("hourMode").equals("pillar") || (!mode.equals("pillars") && originalBirth.optString("time").isEmpty() && !initial.optJSONArray("pillars").optString(3).isEmpty())) ? 1 : 0);
        // activeBirth exposes the current birth controls on the screen object. The four pickers
        // are built in year, month, day and hour order from the padded pillars.
        BirthControls birthControls = new BirthControls(activity, page, originalBirth); activeBirth = birthControls; CheckBox leap = ui.check(page, "农历闰月", originalBirth != null && originalBirth.optBoolean("leap")); TextView hint = ui.small("填写日期即可排出年、月、日三柱；时刻可留空。日柱按 23:00 换日，日期不详时以中午作为换算基准。"); page.addView(hint); JSONArray pillars = initial.optJSONArray("pillars"); PillarPicker[] pickers = new PillarPicker[4]; LinearLayout[] cells = PillarGrid.cells(ui, page); String[] boxNames = new String[] { "年柱", "月柱", "日柱", "时柱（选填）" }; for (int i = 0; i < 4; i++) pickers[i] = new PillarPicker(cells[i], boxNames[i], pillars.optString(i));
        EditText birthInfo = ui.field(page, "生辰信息", initial.optString("birthInfo"), true); EditText description = ui.field(page, "命例说明", initial.optString("description"), true);
        // Reads the widgets anew on every call. For example, lunar date, lunar rule and
        // hour-pillar mode give mode "lunar", calendarRule "lunar", an empty time, hourMode
        // "pillar" and the fourth picker's value.
        Supplier<JSONObject> birthFormSupplier = () -> Json.obj("mode", dateMode.getSelectedItemPosition() == 1 ? "lunar" : dateMode.getSelectedItemPosition() == 2 ? "pillars" : "solar", "calendarRule", rule.getSelectedItemPosition() != 0 ? "solar-terms" : "lunar", "date", birthControls.date, "time", hourMode.getSelectedItemPosition() == 1 ? "" : birthControls.time, "leap", leap.isChecked(), "hourMode", hourMode.getSelectedItemPosition() == 1 ? "pillar" : "clock", "hourPillar", hourMode.getSelectedItemPosition() == 1 ? pickers[3].value() : "");
        // Leaving the page while editing saves the form as a draft through saveDraft under this
        // contextKey.
        activity.onLeave = new DraftSave(this, initial, name, identity, gender, wizardTags, visibility, birthFormSupplier, pickers, birthInfo, description, contextKey);
        // each run takes a new ticket so that only the latest delayed preview updates the form
        Runnable refresh = () -> { int ticket = ++previewTicket; JSONObject activeForm = birthFormSupplier.get(); boolean directPillars = dateMode.getSelectedItemPosition() == 2; boolean lunarInput = dateMode.getSelectedItemPosition() == 1; birthControls.mode(directPillars, lunarInput); leap.setEnabled(lunarInput); boolean hourPillar = hourMode.getSelectedItemPosition() == 1; hourMode.setEnabled(!directPillars); birthControls.timeButton.setEnabled(!directPillars && !hourPillar); if (hourPillar && !directPillars) birthControls.timeButton.setText("出生时辰 · 使用下方独立时柱"); for (int i = 0; i < 4; i++) pickers[i].enable(directPillars || (hourPillar && i == 3)); if (directPillars) { hint.setText("直接选择天干与地支；时柱两项均不选即为不详。"); return; } if (!activeForm.optString("date").matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") || !activeForm.optString("time").matches("|(?:[01][0-9]|2[0-3]):[0-5][0-9]")) { hint.setText("点击上方按钮选择出生日期；时刻可以不详。"); return; } activity.handler.postDelayed(() -> { if (ticket != previewTicket) return; activity.engine().call("birth", Json.obj("birth", activeForm), response -> { if (ticket != previewTicket) return; String text; if (response.has("error")) text = response.optString("error"); else { JSONArray generated = response.optJSONArray("pillars"); for (int i = 0; i < 4; i++) if (i < 3 || !hourPillar) pickers[i].set(generated.optString(i)); text = BirthSummary.text(response.optJSONObject("birth")) + "\n已自动排柱：" + generated.optString(0) + " " + generated.optString(1) + " " + generated.optString(2) + " " + (generated.optString(3).isEmpty() ? "时柱未详" : generated.optString(3)); } hint.setText(text); }); }, 350); };
        // A reverse lookup switches to solar date and clock-time modes, fills the date, time and
        // all four pickers from the result, and then previews again.
        ui.button(page, "四柱反查日期与时段", () -> ReversePicker.open(activity, pickerValues(pickers), rule.getSelectedItemPosition() == 0 ? "lunar" : "solar-terms", result -> { dateMode.setSelection(0); hourMode.setSelection(0); birthControls.date = result.optString("date"); birthControls.time = result.optString("time"); for (int i = 0; i < 4; i++) pickers[i].set(result.optJSONArray("pillars").optString(i)); refresh.run(); }));
        // Every input that affects the preview reruns refresh; the hour branch does so only in
        // hour-pillar mode. refresh checks for a yyyy-MM-dd date and an empty or HH:mm time, then
        // calls the engine after 350 ms. In hour-pillar mode it keeps the user's hour pillar.
        birthControls.changed = refresh; dateMode.setOnItemSelectedListener(listener(refresh)); rule.setOnItemSelectedListener(listener(refresh)); hourMode.setOnItemSelectedListener(listener(refresh)); pickers[3].zhi.setOnItemSelectedListener(listener(() -> { if (hourMode.getSelectedItemPosition() == 1) refresh.run(); })); leap.setOnCheckedChangeListener((ignored, ignoredChecked) -> refresh.run()); refresh.run();
        // The save action receives the same widgets, tag set and visibility array as the draft
        // saver, so both see the live form.
        ui.button(page, "保存命例", new CaseSave(this, name, initial, identity, gender, wizardTags, visibility, birthInfo, description, isSelf, birthFormSupplier, dateMode, birthControls, pickers));
    }

    /**
     * Snapshots the live form over the starting value and stores it as the single meta
     * "caseDraft", replacing any draft from another case. draftTags is dropped because the tags
     * array now holds the current set.
     */
    void saveDraft(JSONObject initial, EditText name, EditText identity, Spinner gender, LinkedHashSet<String> wizardTags, String[] visibility, Supplier<JSONObject> birthFormSupplier, PillarPicker[] pickers, EditText birthInfo, EditText description, String contextKey) {
        JSONObject snapshot = Json.copy(initial); Json.put(snapshot, "name", name.getText().toString()); Json.put(snapshot, "identityName", identity.getText().toString().trim()); Json.put(snapshot, "gender", new String[] { "未详", "男", "女" }[gender.getSelectedItemPosition()]); snapshot.remove("draftTags"); Json.put(snapshot, "tags", new JSONArray(wizardTags)); Json.put(snapshot, "visibility", visibility[0]); Json.put(snapshot, "birth", birthFormSupplier.get()); Json.put(snapshot, "pillars", pickerValues(pickers)); Json.put(snapshot, "birthInfo", birthInfo.getText().toString()); Json.put(snapshot, "description", description.getText().toString());
        store.save("meta", "caseDraft", Json.obj("editingId", contextKey, "value", snapshot));
    }

    /**
     * Saves only with a non-blank name. Pillars mode takes the pickers directly; otherwise a date
     * is required and the engine computes birth and pillars.
     */
    void submitCase(EditText name, JSONObject initial, EditText identity, Spinner gender, LinkedHashSet<String> wizardTags, String[] visibility, EditText birthInfo, EditText description, boolean selfCase, Supplier<JSONObject> birthFormSupplier, Spinner dateMode, BirthControls birthControls, PillarPicker[] pickers) {
        if (name.getText().toString().trim().isEmpty()) { activity.error("请填写人物名称。"); return; }
        JSONObject value = Json.copy(initial); value.remove("draftTags"); Json.put(value, "name", name.getText().toString().trim());
        Json.put(value, "identityName", identity.getText().toString().trim()); Json.put(value, "gender", new String[] { "未详", "男", "女" }[gender.getSelectedItemPosition()]); Json.put(value, "tags", new JSONArray(wizardTags)); Json.put(value, "visibility", visibility[0]); Json.put(value, "birthInfo", birthInfo.getText().toString()); Json.put(value, "description", description.getText().toString());
        // Validates, stamps updatedAt (and createdAt only once), writes, deletes the draft and
        // sets onLeave to a no-op, so leaving does not recreate a draft. Any exception is shown,
        // and the steps after the failure are skipped.
        Consumer<JSONObject> write = updated -> { try { LocalStore.validateValue("cases", updated); Json.put(updated, "updatedAt", Json.now()); if (!updated.has("createdAt")) Json.put(updated, "createdAt", Json.now()); if (selfCase) store.savePersonalCase(updated); else store.saveCase(updated); store.delete("meta", "caseDraft"); activity.onLeave = () -> {}; ui.toast("命例已保存到本机。"); activity.onBackPressed(); } catch (Exception error) { activity.error(error.getMessage()); } };
        JSONObject birthForm = birthFormSupplier.get();
        // In pillars mode birth is stored as just {"mode":"pillars"}. If there is no date outside
        // that mode, an error is shown and nothing is written.
        if (dateMode.getSelectedItemPosition() == 2 || !birthControls.date.isEmpty()) { if (dateMode.getSelectedItemPosition() == 2) { Json.put(value, "pillars", pickerValues(pickers)); Json.put(value, "birth", Json.obj("mode", "pillars")); write.accept(value); } else activity.call("birth", Json.obj("birth", birthForm), response -> { Json.put(value, "birth", response.optJSONObject("birth")); Json.put(value, "pillars", response.optJSONArray("pillars")); write.accept(value); }); } else activity.error("请选择出生日期。");
    }

    /**
     * Keeps picker order, year to hour, with an empty string for any picker missing a stem or
     * branch.
     */
    JSONArray pickerValues(PillarPicker[] pickers) { JSONArray values = new JSONArray(); for (PillarPicker picker : pickers) values.put(picker.value()); return values; }

    /**
     * Passes every case; the scope checkboxes in the dialog then narrow what is exported.
     */
    void export() { exportRows(new ArrayList<>(lib.snapshot("cases")), false); }

    /**
     * Whole-library exports preselect the current scope. Selection exports preselect and enable
     * only the libraries that the chosen cases belong to.
     */
    void exportRows(List<JSONObject> cases, boolean selectedOnly) {
        LinearLayout panel = ui.column(); panel.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12));
        // A case with a visibility other than "private" or "public" sets neither flag.
        boolean hasPrivate = false; boolean hasPublic = false; for (JSONObject item : cases) if (item.optString("visibility").equals("private")) hasPrivate = true; else if (item.optString("visibility").equals("public")) hasPublic = true;
        CheckBox privateOption = ui.check(panel, "私人八字库", selectedOnly ? hasPrivate : scope.equals("private")); CheckBox publicOption = ui.check(panel, "公开名人八字库", selectedOnly ? hasPublic : scope.equals("public"));
        if (selectedOnly) { privateOption.setEnabled(hasPrivate); publicOption.setEnabled(hasPublic); panel.addView(ui.small("只导出已勾选的 " + cases.size() + " 条命例，不附带未选中的记录。")); }
        Spinner format = ui.spinner(panel, "格式", new String[] { "CSV 表格（含配卦、上卦、下卦）", "JSON（可导入）", "四宫格图片（PNG，多条自动打包 ZIP）", "复制配卦文字（供 AI 解读）", "配卦文字文件（TXT）", "复制图片到剪贴板（单条）" }, 0);
        // The positive button's listener is set after show, so a validation error leaves the
        // dialog open instead of closing it automatically.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(selectedOnly ? "批量导出所选命例" : "导出命例库").setView(panel)
            .setNegativeButton("取消", null).setPositiveButton("导出", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            JSONArray scopes = new JSONArray(); if (privateOption.isChecked()) scopes.put("private"); if (publicOption.isChecked()) scopes.put("public");
            if (scopes.length() == 0) { activity.error("请至少勾选一个命例库。"); return; } int choice = format.getSelectedItemPosition();
            // Formats 2 to 5 are handled on the device by CaseShare, given as 0 to 3, after
            // CaseExport.scoped filters the cases by the ticked libraries.
            if (choice >= 2) { List<JSONObject> selected = CaseExport.scoped(cases, privateOption.isChecked(), publicOption.isChecked()); dialog.dismiss(); CaseShare.export(activity, selected, choice - 2); return; }
            // CSV and JSON go through the engine with the ticked scopes and all passed cases; the
            // dialog closes only when the response arrives.
            activity.call("exportCases", Json.obj("scopes", scopes, "format", choice == 0 ? "csv" : "json", "cases", new JSONArray(cases)), response -> { dialog.dismiss(); activity.saveFile(response.optString("filename"), choice == 0 ? "text/csv" : "application/json", response.optString("body")); });
        })); dialog.show();
    }

    /**
     * Adapts a Runnable to the spinner callback; clearing the selection does nothing.
     */
    static AdapterView.OnItemSelectedListener listener(Runnable runnable) { return new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { runnable.run(); } @Override public void onNothingSelected(AdapterView<?> parent) {} }; }

    /**
     * Recycled list row; bind() may be called many times on one instance with different cases.
     */
    final class CaseRow extends LinearLayout {
        /**
         * binding is true while bind() sets the checkbox, which marks that change as not coming
         * from the user.
         */
        final LinearLayout card; final CheckBox check; final TextView name, english, pillars, tags; JSONObject value; boolean binding;
        CaseRow() {
            super(activity); setOrientation(VERTICAL); card = ui.card(this); LinearLayout row = ui.row(); LinearLayout text = ui.column();
            check = new CheckBox(activity); check.setFocusable(false);
            row.addView(check, new LinearLayout.LayoutParams(ui.dp(42), ui.dp(48)));
            name = ui.text("", 18); name.setTypeface(null, android.graphics.Typeface.BOLD); english = ui.small(""); pillars = ui.small(""); tags = ui.small(""); tags.setTextColor(ui.accent);
            text.addView(name); text.addView(english); text.addView(pillars); text.addView(tags); row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); card.addView(row);
            check.setOnCheckedChangeListener((button, checked) -> {
                // ignore the programmatic setChecked made while binding
                if (binding || value == null) return; String id = value.optString("id"); if (checked) selectedIds.add(id); else selectedIds.remove(id); card.setBackground(ui.ripple(checked ? ui.wash : ui.paper, 20, true)); updateSelection();
            });
            // In selection mode a tap toggles the checkbox, which in turn updates selectedIds;
            // otherwise it opens the detail page.
            card.setFocusable(true); card.setOnClickListener(v -> {
                if (value == null) return; if (selecting) check.setChecked(!check.isChecked()); else { String id = value.optString("id"); activity.go(() -> detail(id)); }
            });
            // A long press selects this case, turns on selection mode and redraws so every row
            // shows its checkbox.
            card.setOnLongClickListener(v -> {
                if (value == null) return false; selectedIds.add(value.optString("id")); selecting = true; redrawKeepingPosition(); return true;
            });
        }
        void bind(JSONObject current) {
            // Clears english from view when the identity name is empty, which prevents an empty
            // line in the card.
            binding = true; value = current; name.setText(current.optString("name") + " · " + current.optString("gender", "未详")); english.setText(current.optString("identityName", current.optString("englishName"))); english.setVisibility(english.length() == 0 ? View.GONE : View.VISIBLE);
            // Pillars are joined with ideographic spaces, and an empty hour pillar shows "时柱未详".
            JSONArray pillarsValue = current.optJSONArray("pillars"); pillars.setText(pillarsValue == null ? "" : pillarsValue.optString(0) + "　" + pillarsValue.optString(1) + "　" + pillarsValue.optString(2) + "　" + (pillarsValue.optString(3).isEmpty() ? "时柱未详" : pillarsValue.optString(3)));
            String displayedTags = CaseCatalog.labels(current); tags.setText(displayedTags); tags.setVisibility(displayedTags.isEmpty() ? View.GONE : View.VISIBLE);
            // Checked state and background both come from selectedIds, so a recycled row shows the
            // selection of its new case.
            check.setVisibility(selecting ? View.VISIBLE : View.GONE); check.setContentDescription("选择命例：" + current.optString("name")); check.setChecked(selectedIds.contains(current.optString("id"))); card.setContentDescription((selecting ? "选择命例：" : "查看命例：") + current.optString("name")); card.setBackground(ui.ripple(selectedIds.contains(current.optString("id")) ? ui.wash : ui.paper, 20, true)); binding = false;
        }
    }

    /**
     * A pair of stem and branch spinners whose branch list holds only branches with the same
     * parity as the chosen stem, so value() gives matching pairs or "".
     */
    final class PillarPicker {
        Spinner gan;
        Spinner zhi;
        /**
         * -1 means no stem, 0 means stems at even positions and 1 odd ones; -2 is used only to
         * force a rebuild.
         */
        int parity = -1;
        /**
         * The branch to select on the next rebuild. It is set by set() and cleared after each
         * rebuild.
         */
        String requested = "";

        PillarPicker(LinearLayout parent, String label, String initial) {
            parent.addView(ui.text(label, 16));
            LinearLayout fields = ui.row();
            LinearLayout ganColumn = ui.column();
            LinearLayout zhiColumn = ui.column();
            fields.addView(ganColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            fields.addView(zhiColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            parent.addView(fields);
            gan = ui.spinner(ganColumn, "天干", new String[] { "未选择", "甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸" }, 0);
            zhi = ui.spinner(zhiColumn, "地支", new String[] { "未选择" }, 0);
            // Changing the stem rebuilds the branch list only when the parity changes.
            gan.setOnItemSelectedListener(listener(() -> branches(requested)));
            set(initial);
        }

        // offers only the branches whose yin/yang parity matches the chosen stem
        void branches(String selectedValue) {
            // For example, 丙 at position 3 gives index 2 and parity 0, so only 子寅辰午申戌 are offered.
            // Going from 甲 to 丙 keeps the same parity and returns early, keeping the current
            // branch.
            int index = gan.getSelectedItemPosition() - 1; int nextParity = index < 0 ? -1 : index % 2;
            if (parity == nextParity) return; parity = nextParity;
            // Prefers the requested branch, then the current one. If it is not in the new list,
            // indexOf gives -1 and the selection falls back to "未选择".
            String preferred = selectedValue.isEmpty() ? valueBranch() : selectedValue; List<String> values = new ArrayList<>(); values.add("未选择");
            for (int i = 0; i < 12; i++) if (nextParity < 0 || i % 2 == nextParity) values.add("子丑寅卯辰巳午未申酉戌亥".substring(i, i + 1));
            zhi.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, values));
            int position = values.indexOf(preferred); zhi.setSelection(Math.max(0, position)); requested = "";
        }

        /**
         * Returns "" for the placeholder or a missing item, so an unset branch never counts as a
         * value.
         */
        String valueBranch() { Object selected = zhi.getSelectedItem(); return selected != null && !selected.toString().equals("未选择") ? selected.toString() : ""; }
        /**
         * Returns "" unless both parts are chosen; for example, stem position 1 and branch 子 give
         * 甲子.
         */
        String value() { int stem = gan.getSelectedItemPosition() - 1; String branch = valueBranch(); return stem < 0 || branch.isEmpty() ? "" : "甲乙丙丁戊己庚辛壬癸".substring(stem, stem + 1) + branch; }

        // parity -2 forces branches() to rebuild the branch list
        void set(String value) { requested = value.length() == 2 ? value.substring(1) : ""; gan.setSelection(value.length() == 2 ? "甲乙丙丁戊己庚辛壬癸".indexOf(value.charAt(0)) + 1 : 0); parity = -2; branches(requested); }

        /**
         * Disables both spinners together, so the picker cannot be half editable.
         */
        void enable(boolean enabled) { gan.setEnabled(enabled); zhi.setEnabled(enabled); }
    }
}
