/*
 * Builds the reading screens for the hexagram library: a searchable index, a three-tab detail page
 * per hexagram, and record cards carrying notes, annotations and multi-select copying. Navigation
 * mostly passes activity.go a closure that calls detail, which reads the shared fields detailTab
 * and focusRecord, so callers set those fields inside the closure before detail runs. Each record
 * card registers its checkbox in scriptureChoices and its text selection menu through selectNote,
 * and updateScriptureSelection keeps the checkboxes and the reading tools bar in step with
 * scriptureSelected. Edits to names, notes, annotations and record text are written through store
 * or lib, followed by a re-render.
 */
package org.dornebex.yixue.offline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the reading state that survives page rebuilds (search text, current hexagram, tab, focus
 * and multi-select set), so a closure that re-renders a page sees the same values.
 */
final class ReaderScreens {
    final MainActivity activity;
    final Ui ui;
    final Library lib;
    final LocalStore store;
    /**
     * focusRecord is the record id to highlight and scroll to on the next detail render, search is
     * the last index query and refills the field on return, and selectedHex is the id of the most
     * recent detail page, passed to the matrix as the current choice.
     */
    String focusRecord = "", search = "", selectedHex = "";
    boolean scriptureSelecting = false;
    /**
     * True only while updateScriptureSelection ticks boxes itself, so the checkbox listener in
     * recordBody ignores those changes instead of editing the set and re-entering the update.
     */
    boolean updatingChoices = false;
    /**
     * A set, so long-pressing a record that is already chosen does not add it twice; the linked
     * variant also keeps insertion order.
     */
    final Set<String> scriptureSelected = new LinkedHashSet<>();
    /**
     * Weak references let checkboxes from pages that are gone be collected;
     * updateScriptureSelection skips cleared references, and pageChanged empties the list when a
     * page is replaced.
     */
    final List<WeakReference<CheckBox>> scriptureChoices = new ArrayList<>();
    /**
     * Detail tab index: 0 text and notes, 1 structure, 2 correspondence; detail clamps it into
     * 0..2 before use.
     */
    int detailTab;
    /**
     * View that detail scrolls to after layout; set by annotatedText on the first keyword match or
     * by recordBody for the focused record, whichever comes first in the render.
     */
    TextView firstHit;
    /**
     * The selection action mode opened by selectNote, kept so pageChanged can close it; cleared in
     * onDestroyActionMode.
     */
    ActionMode textActions;
    ReaderScreens(MainActivity activity) {
        this.activity = activity; ui = activity.ui; lib = activity.lib; store = activity.store;
    }
    /**
     * Closes any open selection menu, forgets the old page's checkboxes and hides the tools bar;
     * scriptureSelected and scriptureSelecting are left as they are, so a multi-selection carries
     * over to the next page.
     */
    void pageChanged() { if (textActions != null) textActions.finish(); scriptureChoices.clear(); activity.readingTools.removeAllViews(); activity.readingTools.setVisibility(View.GONE); }

    /**
     * Leaves multi-select mode entirely: flag off, set emptied, then the same teardown as a page
     * change.
     */
    void clearSelection() { scriptureSelecting = false; scriptureSelected.clear(); pageChanged(); }
    void selectScripture(JSONObject hex, JSONObject record) {
        // Long-press enters multi-select with the pressed record already chosen; adding an id that
        // is present changes nothing.
        scriptureSelecting = true; scriptureSelected.add(record.optString("id")); updateScriptureSelection();
    }
    void updateScriptureSelection() {
        // Raised for the loop below, because each setChecked would otherwise fire the card's
        // listener, which edits the set and calls back into this method.
        updatingChoices = true;
        for (WeakReference<CheckBox> reference : scriptureChoices) {
            CheckBox box = reference.get();
            if (box != null) {
                box.setVisibility(scriptureSelecting ? View.VISIBLE : View.GONE);
                // The tag holds the record id set in recordBody, so ticking follows the set rather
                // than the box's previous state.
                box.setChecked(scriptureSelected.contains(String.valueOf(box.getTag())));
            }
        }
        updatingChoices = false;
        // The bar is rebuilt from scratch on each call, so counts and button states always match
        // the set at this moment.
        LinearLayout bar = activity.readingTools; bar.removeAllViews();
        bar.setVisibility(scriptureSelecting ? View.VISIBLE : View.GONE);
        // Out of selection mode the bar stays empty and hidden.
        if (!scriptureSelecting) return;
        bar.addView(ui.small("已选 " + scriptureSelected.size() + " 条经文 · 按经文顺序复制"));
        LinearLayout row = ui.row();
        Button text = ui.action(row, "复制文字", () -> copyScriptures(false));
        Button image = ui.action(row, "复制图片", () -> copyScriptures(true));
        // Both copy buttons are disabled when nothing is chosen, for example after unticking the
        // last box while the mode is still on.
        text.setEnabled(!scriptureSelected.isEmpty()); image.setEnabled(!scriptureSelected.isEmpty());
        // Cancel clears the set before the flag so the update that follows hides every checkbox
        // and the bar.
        ui.action(row, "取消多选", () -> { scriptureSelected.clear(); scriptureSelecting = false; updateScriptureSelection(); });
        bar.addView(row);
    }
    void copyScriptures(boolean image) {
        copyScriptureRows(ScriptureExport.selected(lib, scriptureSelected), image);
    }
    void copyScriptureRows(List<JSONObject> rows, boolean image) {
        // An empty list copies nothing and only shows a toast.
        if (rows.isEmpty()) { ui.toast("请先选择经文。"); return; }
        // The image path hands ScriptureImage.write an output stream from ImageClipboard; the text
        // path copies one string built by ScriptureExport.text.
        if (image) ImageClipboard.copy(activity, "易学经文与译文", out -> ScriptureImage.write(rows, out));
        else TextExport.copy(activity, "经文与译文", "经文与译文", ScriptureExport.text(rows));
    }

    void index() {
        LinearLayout box = activity.page("六十四卦 · 原文、译文、注释");
        box.addView(ui.title("卦典"));
        // Tab 0 is this screen itself, so only index 1 navigates away.
        ui.tabs(box, new String[]{"六十四卦", "焦氏易林"}, 0, index -> {
            if (index == 1) activity.go(activity.yilin::index);
        });
        EditText input = ui.field(box, "搜索卦名、干支、经文或译文", search, false);
        LinearLayout list = ui.column(); box.addView(list);
        // Rebuilds the result list from the field: an empty query shows the hexagram matrix;
        // otherwise each node that lib.matches accepts gets a card with a highlighted heading, an
        // excerpt and a link, and the match count is added last.
        Runnable render = () -> {
            // The trimmed query is stored in the field search, so returning to the index refills
            // the input and shows the same results.
            search = input.getText().toString().trim(); list.removeAllViews();
            if (search.isEmpty()) {
                matrix(list, hex -> activity.go(() -> detail(hex.optString("id"), "")));
                return;
            }
            int matched = 0;
            for (JSONObject node : Library.items(lib.nodes)) {
                if (!lib.matches(node, search)) continue;
                matched++;
                String id = node.optString("id");
                // Captured per card because search changes on later keystrokes; the click must
                // open detail with the query that produced this card.
                String keyword = search;
                LinearLayout card = ui.card(list);
                TextView heading = annotatedText(lib.name(node) + "卦 · 上" + node.optString("upper") + " / 下" + node.optString("lower"), search);
                heading.setTextIsSelectable(false); heading.setTextSize(17); card.addView(heading);
                // Empty when no record text contains the query (for example when only the name or
                // upper/lower trigram matched), in which case the card has no excerpt line.
                String excerpt = searchPreview(node.optJSONArray("records"), search);
                if (!excerpt.isEmpty()) {
                    TextView excerptView = annotatedText(excerpt, search);
                    excerptView.setTextSize(15); excerptView.setTextIsSelectable(false);
                    // Long excerpts are cut to three lines with an ellipsis at the end.
                    excerptView.setMaxLines(3); excerptView.setEllipsize(TextUtils.TruncateAt.END); card.addView(excerptView);
                }
                // detailTab is reset to 0 inside the closure so the text tab, where the keyword
                // highlights appear, is the one shown.
                ui.clickable(card, "查看匹配经文", () -> activity.go(() -> { detailTab = 0; detail(id, keyword); }));
            }
            list.addView(ui.small(matched + " 卦匹配"));
        };
        // Runs once now for the initial state, then on each edit through activity.debounce keyed
        // on the list view.
        render.run();
        input.addTextChangedListener(watcher(() -> activity.debounce(list, render)));
    }
    /**
     * Depth-first search: for each record it tests the original then the translation with case
     * folded by Locale.ROOT, then descends into children before the next sibling, returning the
     * cleaned text of the first hit or "" when none, including a null array.
     */
    String searchPreview(JSONArray records, String keyword) {
        for (JSONObject record : Library.items(records)) {
            for (String value : new String[]{lib.original(record), lib.translation(record)}) {
                if (value.toLowerCase(Locale.ROOT)
                        .contains(keyword.toLowerCase(Locale.ROOT))) return clean(value);
            }
            String child = searchPreview(record.optJSONArray("children"), keyword);
            if (!child.isEmpty()) return child;
        }
        return "";
    }
    /**
     * Appends original then translation for every record and its descendants in pre-order into
     * out.
     */
    void appendRecords(StringBuilder out, JSONArray records) {
        for (JSONObject record : Library.items(records)) {
            out.append(lib.original(record)).append(lib.translation(record));
            appendRecords(out, record.optJSONArray("children"));
        }
    }

    /**
     * The matrix is shown with selectedHex marked, so the last opened hexagram is visible on the
     * index.
     */
    void matrix(LinearLayout parent, java.util.function.Consumer<JSONObject> action) {
        new HexagramMatrix(activity).show(parent, selectedHex, action);
    }

    void choose(java.util.function.Consumer<JSONObject> action) {
        choose(selectedHex, action);
    }

    void choose(String current, java.util.function.Consumer<JSONObject> action) {
        choose(current, action, false);
    }

    /**
     * Opens a scrollable dialog with the matrix; picking a hexagram passes it to action and then
     * dismisses. With includeAll the extra button passes null to action, so such callers must
     * accept null.
     */
    void choose(String current, java.util.function.Consumer<JSONObject> action, boolean includeAll) {
        Dialog dialog = new Dialog(activity); LinearLayout box = ui.column();
        box.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12)); box.addView(ui.title("选择卦象"));
        new HexagramMatrix(activity).show(box, current, hex -> { action.accept(hex); dialog.dismiss(); });
        if (includeAll) ui.button(box, "全部卦象", () -> { action.accept(null); dialog.dismiss(); });
        ui.button(box, "取消", dialog::dismiss);
        ScrollView scroll = new ScrollView(activity); scroll.addView(box);
        dialog.setContentView(scroll); dialog.show();
        // Set after show: full width, height wraps content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    void openPillar(String hexagramId, int pillar) {
        // The correspondence tab is chosen and focus cleared before opening, so it shows the
        // requested pillar.
        activity.go(() -> { detailTab = 2; focusRecord = ""; detail(hexagramId, "", pillar); });
    }

    /**
     * Opens the text tab with focusRecord set, so recordBody highlights that record and detail
     * scrolls to it.
     */
    void openRecord(String hexagramId, String recordId) {
        activity.go(() -> {
            detailTab = 0; focusRecord = recordId; detail(hexagramId, "");
        });
    }

    void openReference(String label) {
        // Resolves a reference label to a hexagram and record; when nothing is found an error is
        // shown and the page stays.
        References.Target target = References.find(lib, label);
        if (target == null) { activity.error("这条引用暂未找到对应文本：" + label); return; }
        activity.go(() -> { detailTab = 0; focusRecord = target.record; detail(target.hexagram, ""); });
    }

    TextView linkedText(String text, int size) {
        // The no-op runnable is for callers that have nothing to close before following a link.
        return linkedText(text, size, () -> {});
    }

    /**
     * Parses references out of the text, shows the text References returns and makes each link
     * span open its target on the text tab; beforeNavigate runs first, which lets the notes dialog
     * dismiss itself before the page changes.
     */
    TextView linkedText(String text, int size, Runnable beforeNavigate) {
        References.Text parsed = References.text(lib, text);
        TextView view = ui.text(parsed.value, size);
        SpannableString output = new SpannableString(parsed.value);
        for (References.Link link : parsed.links) {
            output.setSpan(new ClickableSpan() {
                @Override public void onClick(View widget) {
                    beforeNavigate.run();
                    References.Target target = link.target;
                    activity.go(() -> {
                        detailTab = 0; focusRecord = target.record; detail(target.hexagram, "");
                    });
                }
                @Override public void updateDrawState(TextPaint paint) {
                    paint.setColor(ui.accent); paint.setUnderlineText(true);
                }
            }, link.start, link.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // SPANNABLE keeps the click spans live and lets selection work on the same text.
        view.setText(output, TextView.BufferType.SPANNABLE);
        view.setTextIsSelectable(true);
        // The custom movement method is installed only when there is at least one link to click.
        if (!parsed.links.isEmpty()) view.setMovementMethod(new NoteMovementMethod());
        return view;
    }

    /**
     * Passes -1 as the pillar for every caller that has no pillar to show.
     */
    void detail(String hex, String focus) { detail(hex, focus, -1); }

    void detail(String hex, String focus, int focusPillar) {
        // selectedHex is updated before the lookup, so it takes this id even when the node is
        // missing.
        selectedHex = hex; JSONObject node = lib.node(hex);
        if (node == null) { activity.error("找不到此卦。"); return; }
        // Snapshots of the shared fields, so activity.current can rebuild exactly this view later
        // even after other pages change detailTab or focusRecord.
        int tab = detailTab; String focused = focusRecord;
        activity.current = () -> { detailTab = tab; focusRecord = focused; detail(hex, focus, focusPillar); };
        LinearLayout box = activity.page(lib.name(node) + "卦");
        activity.hexCardNoButton(box, node);
        // Clamps out-of-range values, for example 5 becomes 2 and -1 becomes 0.
        detailTab = Math.max(0, Math.min(2, detailTab));
        ui.tabs(box, new String[]{"经文释文", "结构生成", "干支对应"}, detailTab, index -> {
            // Switching tabs re-renders directly rather than through activity.go.
            detailTab = index; detail(hex, focus, focusPillar);
        });
        if (detailTab == 1) {
            activity.theory.structure(box, node);
            LinearLayout actions = ui.card(box);
            ui.button(actions, "交换上、下卦", () -> transform(node, 0));
            ui.button(actions, "颠倒爻位（综卦）", () -> transform(node, 1));
            ui.button(actions, "阴阳相错（错卦）", () -> transform(node, 2));
            return;
        }
        if (detailTab == 2) {
            activity.theory.correspondence(box, node, focusPillar);
            return;
        }
        // firstHit is reset so that only views made by this render can become the scroll target.
        firstHit = null; records(box, node, node.optJSONArray("records"), focus);
        LinearLayout tools = ui.card(box);
        ui.button(tools, "修改此卦名称（本机）", () -> activity.prompt("卦名", lib.name(node), name -> {
            // Length is tested on the untrimmed input, so 30 characters plus one trailing space
            // (31) is rejected even though the trimmed name would fit; throwing reports the
            // message from inside the prompt callback.
            if (name.trim().isEmpty() || name.length() > 30) throw new IllegalArgumentException("卦名须为 1–30 字。");
            JSONObject pub = lib.publication(); JSONObject names = pub.optJSONObject("names");
            // The names object is created on first rename and stored in the publication before the
            // new name is put.
            if (names == null) { names = new JSONObject(); Json.put(pub, "names", names); }
            Json.put(names, hex, name.trim()); store.save("meta", "publication", pub); detail(hex, focus);
        }));
        // No automatic scroll while the activity is restoring, so a restored scroll position is
        // not overridden.
        if (firstHit != null && !activity.restoring) {
            TextView target = firstHit;
            // Posted so it runs after layout, when the target's position inside box is known.
            target.post(() -> {
                // Skips the scroll if another page has replaced this one or the view was detached
                // before the post ran.
                if (activity.content != box || !target.isAttachedToWindow()) return;
                Rect rect = new Rect(); target.getDrawingRect(rect);
                // Converts the target's rect into box coordinates; the scroll leaves a 12 dp
                // margin above it and never goes below 0.
                box.offsetDescendantRectToMyCoords(target, rect);
                activity.pageScroll.scrollTo(0, Math.max(0, rect.top - ui.dp(12)));
            });
        }
    }

    /**
     * ReadingGroups.of splits the records into groups, and each group shares one card.
     */
    void records(LinearLayout parent, JSONObject hex, JSONArray array, String focus) {
        for (List<JSONObject> group : ReadingGroups.of(array)) {
            LinearLayout card = ui.card(parent);
            for (JSONObject item : group) recordBody(card, hex, item, focus);
        }
    }

    void record(LinearLayout parent, JSONObject hex, JSONObject record, String focus) {
        // Renders one record (and its children) in a card of its own.
        recordBody(ui.card(parent), hex, record, focus);
    }

    /**
     * Builds one record: a heading row with checkbox, label and menu button, the original text,
     * extra buttons for hexagram and line texts, the translation, the menu handler, leftover
     * notes, and then each child record into the same parent.
     */
    void recordBody(LinearLayout parent, JSONObject hex, JSONObject record, String focus) {
        LinearLayout heading = ui.row();
        CheckBox selected = new CheckBox(activity);
        selected.setTag(record.optString("id"));
        selected.setContentDescription("选择" + lib.name(hex) + "卦" + record.optString("label"));
        selected.setChecked(scriptureSelected.contains(record.optString("id")));
        selected.setVisibility(scriptureSelecting ? View.VISIBLE : View.GONE);
        // Ticking by the user edits the set and refreshes the bar; ticks made inside
        // updateScriptureSelection are ignored by the flag.
        selected.setOnCheckedChangeListener((button, checked) -> {
            if (updatingChoices) return;
            if (checked) scriptureSelected.add(record.optString("id"));
            else scriptureSelected.remove(record.optString("id"));
            updateScriptureSelection();
        });
        // Registered so later updateScriptureSelection calls can show, hide or tick this box.
        scriptureChoices.add(new WeakReference<>(selected));
        heading.addView(selected, new LinearLayout.LayoutParams(ui.dp(42), ui.dp(44)));
        TextView label = ui.text(record.optString("label"), 18); label.setTypeface(null, Typeface.BOLD);
        heading.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button more = ui.styledButton("⋮", false);
        more.setTextSize(22); more.setContentDescription(record.optString("label") + " · 笔记和编辑选项");
        heading.addView(more, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
        parent.addView(heading);
        // Long-press on the row or the label enters multi-select with this record chosen.
        heading.setOnLongClickListener(view -> { selectScripture(hex, record); return true; });
        label.setOnLongClickListener(view -> { selectScripture(hex, record); return true; });
        label.setContentDescription(record.optString("label") + "，长按多选经文");
        // pageChanged hides the bar when a page is rebuilt, so in selection mode the first card
        // redraws it once; later cards find it visible and skip the call.
        if (scriptureSelecting && activity.readingTools.getVisibility() != View.VISIBLE) updateScriptureSelection();
        // The focused record's label becomes the scroll target and is drawn in accent colour on a
        // washed background.
        if (record.optString("id").equals(focusRecord)) {
            firstHit = label; label.setTextColor(ui.accent);
            heading.setBackground(ui.shape(ui.wash, 10, false));
            heading.setPadding(ui.dp(8), 0, ui.dp(8), 0);
        }
        String original = lib.original(record), translation = lib.translation(record);
        // Shared by both sides: entries ReadingMarks cannot place as spans are collected here and
        // shown as blocks after the menu is wired.
        List<ReadingMarks.Entry> fallback = new ArrayList<>();
        LinearLayout originalBlock = ui.readingBlock(parent, "原文", 0, null);
        TextView originalText = markedText(hex, record, "original", original, focus, fallback);
        originalText.setTextSize(19); originalText.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        originalText.setLineSpacing(ui.dp(5), 1.2f); originalBlock.addView(originalText);
        selectNote(originalText, hex, record, "original", original);
        // Hexagram text records get the phrase panel and a link to this hexagram's lin texts; line
        // text records get a link for their single moving line.
        if (record.optString("label").equals("卦辞")) {
            activity.theory.phrases(parent, hex);
            ui.button(parent, "查看本卦六十四条林辞", () -> activity.go(() -> activity.yilin.open(hex.optString("sourceCode"), "")));
        } else if (record.optString("kind").equals("爻辞")) {
            // Finds the line position, 1 to 6, whose moving record is this one, and stops at the
            // first.
            for (int line = 1; line <= 6; line++) {
                if (lib.movingRecord(hex, line).equals(record.optString("id"))) {
                    // Mask with a single moving line at this position
                    String target = YilinScreens.xor(hex.optString("sourceCode"), "000000".substring(0, line - 1) + "1" + "000000".substring(line));
                    ui.button(parent, "查看单爻变林辞", () -> activity.go(() -> activity.yilin.open(hex.optString("sourceCode"), target)));
                    break;
                }
            }
        }
        if (!translation.isEmpty()) {
            LinearLayout translationBlock = ui.readingBlock(parent, "译文", 1, null);
            TextView translationText = markedText(hex, record, "translation", translation, focus, fallback);
            translationBlock.addView(translationText); selectNote(translationText, hex, record, "translation", translation);
        }
        // Menu ids: 0 adds a note on the whole original, 1 edits the record, 2 adds a whole-record
        // annotation, 5 enters multi-select, and 3 and 4 copy this record as text or, for 4, as an
        // image.
        more.setOnClickListener(view -> {
            PopupMenu menu = new PopupMenu(activity, more);
            menu.getMenu().add(0, 0, 0, "添加个人笔记"); menu.getMenu().add(0, 1, 1, "编辑原文与译文");
            menu.getMenu().add(0, 2, 2, "添加整条注释");
            menu.getMenu().add(0, 3, 3, "复制本条原文与译文");
            menu.getMenu().add(0, 4, 4, "复制本条经文图片");
            menu.getMenu().add(0, 5, 5, "多选经文");
            menu.setOnMenuItemClickListener(item -> {
                // A whole-original note is anchored from 0 to the text length.
                if (item.getItemId() == 0) editNote(null, hex, record, "original", original, 0, original.length());
                else if (item.getItemId() == 1) editRecord(hex, record);
                else if (item.getItemId() == 2) addAnnotation(hex, record, "original", 0, original.length(), original, true);
                else if (item.getItemId() == 5) selectScripture(hex, record);
                else copyScriptureRows(Collections.singletonList(ScriptureExport.one(lib, hex, record)), item.getItemId() == 4);
                return true;
            });
            menu.show();
        });
        // Personal entries get the "my note" title and style 3, other entries the whole-record
        // title and style 2; tapping a block opens the dialog for that single entry.
        for (ReadingMarks.Entry entry : fallback) {
            String title = entry.kind.equals("personal") ? "我的笔记" : "整条注释";
            LinearLayout block = ui.readingBlock(parent, title, entry.kind.equals("personal") ? 3 : 2, () -> showEntries(hex, record, Collections.singletonList(entry)));
            TextView value = linkedText(entry.body(), 16); value.setTextIsSelectable(true);
            value.setTextColor(ui.ink); value.setLineSpacing(ui.dp(4), 1.25f); block.addView(value);
            // Marks entries whose anchor no longer matches the edited text.
            if (entry.unplaced) block.addView(ui.small("原文已修改，以上注释的位置待确认。"));
        }
        // Children are rendered into the same card after this record, recursively.
        for (JSONObject child : Library.items(record.optJSONArray("children"))) recordBody(parent, hex, child, focus);
    }

    TextView markedText(JSONObject hex, JSONObject record, String side, String text,
                        String keyword, List<ReadingMarks.Entry> fallback) {
        // ReadingMarks.resolve turns the record's annotations and notes for this side into
        // clickable segments, plus extra entries it cannot place.
        ReadingMarks.Result marks = ReadingMarks.resolve(text, record.optString("id"), side,
                lib.annotations(record.optString("id")), lib.notesFor(record.optString("id")));
        // Extra entries go to fallback for the caller; the text view starts from annotatedText so
        // keyword highlights are present.
        fallback.addAll(marks.extra); TextView view = annotatedText(text, keyword);
        // Built from the view's current text so the highlight spans set by annotatedText stay
        // alongside the note spans.
        SpannableString output = new SpannableString(view.getText());
        for (ReadingMarks.Segment segment : marks.segments) {
            output.setSpan(new ClickableSpan() {
                @Override public void onClick(View widget) {
                    showEntries(hex, record, segment.entries);
                }
                @Override public void updateDrawState(TextPaint paint) {
                    paint.setColor(ui.accent); paint.setUnderlineText(true);
                }
            }, segment.start, segment.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(output, TextView.BufferType.SPANNABLE);
        // The custom movement method is set only when there is at least one clickable segment.
        if (!marks.segments.isEmpty()) view.setMovementMethod(new NoteMovementMethod());
        return view;
    }

    /**
     * One dialog lists each entry with a heading, linked body text and buttons chosen by kind:
     * word meanings, personal notes, or annotations.
     */
    void showEntries(JSONObject hex, JSONObject record, List<ReadingMarks.Entry> entries) {
        LinearLayout box = ui.column(); int pad = ui.dp(20);
        box.setPadding(pad, ui.dp(12), pad, ui.dp(16));
        ScrollView scroll = new ScrollView(activity); scroll.addView(box);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("注释与笔记")
                .setView(scroll).setPositiveButton("关闭", null).create();
        for (ReadingMarks.Entry entry : entries) {
            JSONObject data = entry.value;
            JSONObject anchor = data.optJSONObject("anchor");
            // Entries without an anchor get an empty quote, so their headings carry no quote
            // suffix.
            String quoted = anchor == null ? "" : anchor.optString("quote");
            String visibleQuote = anchor == null ? "" : displayQuote(record,
                    anchor.optString("side"), anchor.optInt("start"), anchor.optInt("end"), quoted);
            // Heading rules: word shows its term, personal shows the cleaned quote, other
            // annotations show " · 整条" for record scope or else the displayed quote.
            ui.section(box, entry.kind.equals("word") ? "词义 · " + data.optString("term")
                    : (entry.kind.equals("personal") ? "我的笔记"
                    + (quoted.isEmpty() ? "" : " · " + clean(quoted)) : "经文注释"
                    + (data.optString("scope").equals("record") ? " · 整条" : (quoted.isEmpty() ? "" : " · " + visibleQuote))));
            // Following a reference in a body first dismisses this dialog.
            TextView body = linkedText(entry.body(), 17, dialog::dismiss); body.setTextIsSelectable(true); box.addView(body);
            if (entry.unplaced) box.addView(ui.small("经文已变动，原注位置待确认；内容仍保留。"));
            // Editing a word meaning closes the dialog and opens the word editor page.
            if (entry.kind.equals("word")) ui.button(box, "编辑这条词义", () -> {
                dialog.dismiss(); activity.go(() -> activity.data.editWord(data)); });
            else if (entry.kind.equals("personal")) {
                String oldQuote = quoted;
                ui.button(box, "修改这条笔记", () -> {
                    dialog.dismiss();
                    // The edited note keeps its anchor side, offsets and quote; only the body
                    // changes.
                    editNote(data, hex, record, anchor.optString("side"), oldQuote,
                            anchor.optInt("start"), anchor.optInt("end"));
                });
                ui.button(box, "删除这条笔记", () -> activity.confirm("删除笔记", "将从本机移除这条个人笔记。", () -> {
                    // Removes the note from the notes store by its id, then re-renders the current
                    // page.
                    store.delete("notes", data.optString("id")); dialog.dismiss(); activity.refresh();
                }));
            } else {
                ui.button(box, "编辑这条注释", () -> {
                    dialog.dismiss(); activity.prompt("修改注释", data.optString("body"), value -> {
                        if (value.trim().isEmpty()) throw new IllegalArgumentException("注释不能为空。");
                        // The edited annotation keeps every field and replaces only body, and
                        // saveAnnotation writes it under the same id, replacing the old entry.
                        JSONObject edited = Json.copy(data); Json.put(edited, "body", value);
                        saveAnnotation(edited); activity.refresh();
                    });
                });
                ui.button(box, "删除这条注释", () -> activity.confirm("删除注释", "这条注释将从本机移除。", () -> {
                    JSONObject pub = lib.publication(); JSONObject literature = pub.optJSONObject("literature");
                    if (literature == null) { literature = new JSONObject(); Json.put(pub, "literature", literature); }
                    // The annotation's id in literature is set to null, and the publication is
                    // saved.
                    Json.put(literature, data.optString("id"), null);
                    store.save("meta", "publication", pub); dialog.dismiss(); activity.refresh();
                }));
            }
        }
        dialog.show();
    }

    /**
     * When the stored offsets still select exactly the stored quote in the current text, they are
     * mapped through Projection offsets into cleaned text; for example start 2, end 5 returns text
     * between offsets[2] and offsets[5]. Otherwise the stored quote is cleaned and returned.
     */
    String displayQuote(JSONObject record, String side, int start, int end, String quote) {
        String source = side.equals("translation") ? lib.translation(record) : lib.original(record);
        if (start >= 0 && end > start && end <= source.length() && source.substring(start, end).equals(quote)) {
            ReadingMarks.Projection projection = new ReadingMarks.Projection(source);
            return projection.text.substring(projection.offsets[start], projection.offsets[end]);
        }
        return clean(quote);
    }

    /**
     * Inserts or replaces the annotation under its id in the publication's literature map,
     * creating the map when absent, then saves the publication.
     */
    void saveAnnotation(JSONObject annotation) {
        JSONObject pub = lib.publication(); JSONObject literature = pub.optJSONObject("literature");
        if (literature == null) { literature = new JSONObject(); Json.put(pub, "literature", literature); }
        Json.put(literature, annotation.optString("id"), annotation);
        store.save("meta", "publication", pub);
    }

    void addAnnotation(JSONObject hex, JSONObject record, String side, int start, int end, String quote, boolean all) {
        // Whole-record annotations use a plain title; word annotations show the selected quote as
        // it appears on screen.
        activity.prompt(all ? "整条经文注释" : "字词注释 · " + displayQuote(record, side, start, end, quote), "", body -> {
            if (body.trim().isEmpty()) throw new IllegalArgumentException("请填写注释。");
            // Local annotations get a "local-" id with a random UUID; offsets are recorded in
            // UTF-16 units, the units of Java string indexes.
            saveAnnotation(Json.obj("id", "local-" + UUID.randomUUID(), "type", "literature",
                    "scope", all ? "record" : "word", "body", body, "anchor", Json.obj(
                    "hexagramId", hex.optString("id"), "recordId", record.optString("id"),
                    "side", side, "start", start, "end", end, "quote", quote, "offsetUnit", "UTF-16")));
            activity.refresh();
        });
    }

    /**
     * Returns the projected display text of a stored value.
     */
    String clean(String value) {
        return new ReadingMarks.Projection(value).text;
    }
    /**
     * Shows the cleaned text and highlights every case-folded, non-overlapping match of keyword;
     * for keyword "aa" in "aaaa" spans cover 0–2 and 2–4. The first match sets firstHit if it is
     * still unset.
     */
    TextView annotatedText(String value, String keyword) {
        TextView view = ui.text(clean(value), 17); view.setTextIsSelectable(true);
        // With no keyword the plain cleaned text is returned without spans.
        if (keyword.isEmpty()) return view;
        SpannableString text = new SpannableString(clean(value));
        String lower = text.toString().toLowerCase(Locale.ROOT);
        String needle = keyword.toLowerCase(Locale.ROOT); int from = 0;
        while ((from = lower.indexOf(needle, from)) >= 0) {
            text.setSpan(new BackgroundColorSpan(ui.colors.highlight),
                    from, from + needle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Jumping past the whole match keeps matches from overlapping.
            from += needle.length();
            if (firstHit == null) firstHit = view;
        }
        view.setText(text); return view;
    }

    /**
     * Adds "note" and "word annotation" items to the text selection menu; both map the on-screen
     * selection back to offsets in the stored text display.
     */
    void selectNote(TextView view, JSONObject hex, JSONObject record, String side, String display) {
        view.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Stored so a page change can finish this menu.
                textActions = mode;
                menu.add(0, 701, 0, "记笔记"); menu.add(0, 702, 1, "字词注释"); return true;
            }
            // Returning false leaves the menu as created.
            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Other items, such as the system copy, are left to the default handling.
                if (item.getItemId() != 701 && item.getItemId() != 702) return false;
                // Clamps the selection into the text, so a missing selection (-1) becomes 0.
                int start = Math.max(0, view.getSelectionStart()), end = Math.min(view.getText().length(), view.getSelectionEnd());
                if (end > start) {
                    // Map the selection in the displayed text back to offsets in the stored text
                    ReadingMarks.Projection projection = new ReadingMarks.Projection(display);
                    start = projection.start(start); end = projection.end(end);
                }
                // Tested again because mapping can collapse a range to empty, in which case
                // nothing is created.
                if (end > start) {
                    String selectedQuote = display.substring(start, end);
                    if (item.getItemId() == 701) editNote(null, hex, record, side, selectedQuote, start, end);
                    else addAnnotation(hex, record, side, start, end, selectedQuote, false);
                }
                // The menu closes after either item even when no note was made.
                mode.finish(); return true;
            }
            @Override public void onDestroyActionMode(ActionMode mode) {
                // Cleared only if this mode is still the stored one, so a newer menu is not
                // forgotten.
                if (textActions == mode) textActions = null;
            }
        });
    }

    /**
     * For a new note this creates a random id and createdAt now; an existing note keeps its id and
     * createdAt. updatedAt is set to now each time, and saving under the same id replaces the
     * stored note.
     */
    void editNote(JSONObject existing, JSONObject hex, JSONObject record, String side, String quote, int start, int end) {
        activity.prompt("我的笔记 · " + record.optString("label"), existing == null ? "" : existing.optString("body"), body -> {
            if (body.trim().isEmpty()) throw new IllegalArgumentException("笔记不能为空。");
            String id = existing == null ? UUID.randomUUID().toString() : existing.optString("id");
            String created = existing == null ? Json.now() : existing.optString("createdAt");
            JSONObject note = Json.obj("id", id, "type", "personal", "body", body,
                    "createdAt", created, "updatedAt", Json.now(),
                    "anchor", Json.obj("hexagramId", hex.optString("id"), "recordId", record.optString("id"),
                    "side", side, "start", start, "end", end, "quote", quote, "offsetUnit", "UTF-16"));
            store.save("notes", id, note); activity.refresh();
        });
    }

    /**
     * Opens an edit page for one record; the original is required, the translation may be left
     * empty.
     */
    void editRecord(JSONObject hex, JSONObject record) {
        activity.go(() -> {
            LinearLayout box = activity.page("编辑原文与译文 · 仅本机");
            box.addView(ui.title(lib.name(hex) + "卦 · " + record.optString("label")));
            EditText original = ui.field(box, "原文", lib.original(record), true);
            EditText translation = ui.field(box, "译文", lib.translation(record), true);
            ui.button(box, "保存修改", () -> {
                if (original.getText().toString().trim().isEmpty()) { activity.error("原文不能为空。"); return; }
                lib.editRecord(record.optString("id"), original.getText().toString(), translation.getText().toString());
                // After saving, going back returns to the previous page.
                ui.toast("已保存到本机。"); activity.onBackPressed();
            });
        });
    }

    // kind 0 swaps the trigrams, 1 reverses the lines, 2 inverts every line
    void transform(JSONObject hex, int kind) {
        String source = hex.optString("sourceCode"), target;
        // Examples for "110010": kind 0 gives "010" + "110" = "010110", kind 1 gives "010011",
        // kind 2 swaps through the placeholder 'x' so no digit is flipped twice and gives
        // "001101"; any other kind keeps the code.
        if (kind == 0) target = source.substring(3) + source.substring(0, 3);
        else if (kind == 1) target = new StringBuilder(source).reverse().toString();
        else if (kind == 2) target = source.replace('0', 'x').replace('1', '0').replace('x', '1');
        else target = source;
        // Looks up the hexagram with the new code and opens its detail.
        JSONObject targetHex = lib.code(target); activity.go(() -> detail(targetHex.optString("id"), ""));
    }
    /**
     * Only onTextChanged runs the action, once for each change to the text.
     */
    static TextWatcher watcher(Runnable action) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { action.run(); }
            @Override public void afterTextChanged(Editable s) {}
        };
    }
}
