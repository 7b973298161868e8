/*
 * Builds the "my data" part of the app: a menu page, export screens, the theme picker, backup,
 * import and restore, the guide lessons and their editor, personal notes, the profile chart,
 * trigram phrase editing, global find-and-replace with preview, and the about page. Every screen
 * is built with the activity's shared Ui, LocalStore and Library, and is reached through
 * activity.go. Long jobs go through activity.work, which takes a progress label, a producer and a
 * consumer for its result. Each edit to public content is written back as the whole "publication"
 * object under meta/publication. Each import path then refreshes the Library cache before the
 * screen reloads.
 */
package org.dornebex.yixue.offline;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the references it copies from the activity, so the activity must have its
 * ui, store and lib set up before it constructs this.
 */
final class DataScreens {
    final MainActivity activity;
    final Ui ui;
    final LocalStore store;
    final Library lib;
    /**
     * Helper screens created once per instance; glossary(), editWord() and the pillar-notes menu
     * entry delegate to them.
     */
    private final GlossaryScreens glossaryIndex;
    private final PillarResearchIndex researchIndex;

    DataScreens(MainActivity activity) {
        this.activity = activity;
        this.ui = activity.ui;
        this.store = activity.store;
        this.lib = activity.lib;
        this.glossaryIndex = new GlossaryScreens(activity);
        this.researchIndex = new PillarResearchIndex(activity);
    }



    /**
     * Builds the menu. Every entry except the theme entry opens a page through activity.go. The
     * theme entry calls appearance() directly, because that only shows a dialog over the current
     * page.
     */
    void index() {
        LinearLayout body = activity.page("学习与本地资料");
        body.addView(ui.title("我的易学"));
        body.addView(ui.small("所有资料保存在此手机，可通过文件备份带走。"));
        ui.section(body, "阅读与学习");
        ui.listItem(body, "guide", "易学导读", lib.lessons().length() + "节课程 · 符号、关系与情境", () -> activity.go(this::lessons));
        ui.listItem(body, "glossary", "通用字词", "搜索释义 · 拼音首字母索引", () -> activity.go(this::glossary));
        ui.listItem(body, "calendar", "日期与干支查询", "公历 / 农历 / 年月日时干支 · 无需添加命例", () -> activity.go(() -> new CalendarLookup(activity).show()));
        ui.section(body, "我的资料");
        ui.listItem(body, "profile", "我的八字", "个人命例与四柱配卦", () -> activity.go(this::profile));
        ui.listItem(body, "pillarNotes", "四柱批注", "年卦 / 月卦 / 日卦 / 时卦 · 独立研究索引", () -> activity.go(researchIndex::index));
        ui.listItem(body, "notes", "研究笔记", "经文、易林与占卜笔记", () -> activity.go(activity.researchNotes::index));
        ui.section(body, "应用与内容");
        ui.listItem(body, "settings", "主题模式", Appearance.label(Appearance.mode(activity)), this::appearance);
        ui.listItem(body, "phrases", "固定组合语句", "八经卦内容与作用", () -> activity.go(this::phrases));
        ui.listItem(body, "export", "经文与林辞导出", "六十四卦与焦氏易林 · 原文与注释", () -> activity.go(this::exportCenter));
        ui.listItem(body, "replace", "全局替换原文 / 译文", "查询、预览与选择替换", () -> activity.go(this::replace));
        ui.listItem(body, "backup", "备份、导入与恢复", "完整备份 · 换机迁移", () -> activity.go(this::backups));
        ui.listItem(body, "about", "关于应用", "易学离线版 " + version(), () -> activity.go(this::about));
    }


    /**
     * Lays out two side-by-side cards, one for the sixty-four hexagrams and one for the Yilin
     * lines, each with its own export buttons.
     */
    void exportCenter() {
        LinearLayout body = activity.page("经文与林辞导出");
        body.addView(ui.title("经文与林辞导出"));
        body.addView(ui.small("导出本机当前原文与公开／本机注释；个人笔记请使用完整备份。"));
        final LinearLayout panels = ui.row();
        panels.setGravity(Gravity.TOP);
        final LinearLayout scripture = ui.column();
        final LinearLayout yilin = ui.column();
        // Width 0 with weight 1 on both columns splits the row evenly. The 5dp inner margins on
        // each side leave a 10dp gap between the cards.
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        left.setMargins(0, 0, ui.dp(5), 0);
        right.setMargins(ui.dp(5), 0, 0, 0);
        panels.addView(scripture, left);
        panels.addView(yilin, right);
        LinearLayout hexagramCard = ui.card(scripture);
        LinearLayout yilinCard = ui.card(yilin);
        hexagramCard.addView(ui.text("六十四卦", 18));
        hexagramCard.addView(ui.small("原文、译文与注释"));
        ui.button(hexagramCard, "纯文本 TXT", this::exportScriptureText);
        // LaTeX assembly runs through activity.work; the consumer receives the produced string and
        // hands it to saveFile.
        ui.button(hexagramCard, "LaTeX 章节", () -> activity.work(
            "正在整理六十四卦",
            () -> ScriptureText.latex(lib),
            content -> activity.saveFile("易学经文与译注.tex", "text/plain", content)));
        // Wraps the current publication in a tagged envelope (format name and version 1) so the
        // file can be told apart on import. It is built synchronously, not through activity.work.
        ui.button(hexagramCard, "内容 JSON", () -> activity.saveFile("易学内容编辑.json", "application/json",
            Json.obj("format", "yixue-offline-content", "version", 1, "publication",
                lib.publication()).toString()));
        yilinCard.addView(ui.text("焦氏易林", 18));
        yilinCard.addView(ui.small("4096条林辞与注释"));
        // One button per format, labelled "TXT", "LaTeX 章节" and "JSON". Each iteration's lambda
        // captures its own format value.
        for (String format : new String[]{"txt", "tex", "json"}) {
            ui.button(yilinCard, format.equals("tex") ? "LaTeX 章节" : format.toUpperCase(Locale.ROOT),
                () -> new AlertDialog.Builder(activity).setTitle("易林分章方式")
                    .setItems(new String[]{"按本卦之卦", "按演化算子"}, (dialog, choice) ->
                        activity.work("正在整理林辞", () -> YilinText.export(lib, format, choice == 1),
                            content -> activity.saveFile("焦氏易林." + format,
                                format.equals("json") ? "application/json" : "text/plain", content)))
                    .setNegativeButton("取消", null).show());
        }
        body.addView(panels);
    }

    /**
     * Writes one block per hexagram in lib.nodes order: a header line with the name and
     * upper/lower trigrams, then the records through textRecords, then a blank line.
     */
    void exportScriptureText() {
        StringBuilder builder = new StringBuilder();
        for (JSONObject node : Library.items(lib.nodes)) {
            builder.append(lib.name(node)).append("卦 · 上").append(node.optString("upper"))
                .append(" 下").append(node.optString("lower")).append("\n");
            textRecords(builder, node.optJSONArray("records"));
            builder.append("\n");
        }
        activity.saveFile("易学经文与译注.txt", "text/plain", builder.toString());
    }

    /**
     * Offers system, light and dark modes and persists the choice in two places: the store's
     * meta/settings record, so full backups carry it, and Appearance's own preference.
     */
    void appearance() {
        String[] values = {"system", "light", "dark"};
        String current = Appearance.mode(activity);
        // indexOf gives -1 for an unknown stored mode; Math.max then preselects 0, "跟随系统".
        int selected = Arrays.asList(values).indexOf(current);
        new AlertDialog.Builder(activity).setTitle("主题模式").setSingleChoiceItems(
            new String[]{"跟随系统", "浅色模式", "暗黑模式"}, Math.max(0, selected), (dialog, index) -> {
                // onLeave runs before anything is saved or the activity is recreated.
                activity.onLeave.run();
                JSONObject settings = store.get("meta", "settings");
                // A missing settings record is created here, so the first theme choice also
                // creates meta/settings.
                if (settings == null) {
                    settings = new JSONObject();
                }
                Json.put(settings, "appearance", values[index]);
                store.save("meta", "settings", settings);
                Appearance.save(activity, values[index]);
                dialog.dismiss();
                // Recreating the activity is what applies the new theme; the saved mode must
                // already be written by then.
                activity.recreate();
            }
        ).setNegativeButton("取消", null).show();
    }

    /**
     * count is the number of imported items and is only shown in the toast. The open cast folder
     * is reset to "" first.
     */
    void afterImport(int count) {
        activity.casts.folder = "";
        // The imported settings win when they contain "appearance"; otherwise the current mode is
        // kept. For example, current "light" and imported "dark" gives appearanceChanged true, so
        // the activity is recreated, while a matching mode only refreshes the page.
        JSONObject settings = store.get("meta", "settings");
        String imported = settings == null ? Appearance.mode(activity)
            : settings.optString("appearance", Appearance.mode(activity));
        boolean appearanceChanged = !imported.equals(Appearance.mode(activity));
        // Saved before the recreate so the new activity starts with the imported mode.
        Appearance.save(activity, imported);
        ui.toast("已导入 " + count + " 项资料。");
        if (appearanceChanged) {
            activity.recreate();
        } else {
            activity.refresh();
        }
    }

    /**
     * Shared by full-backup import and restore-point recovery; it runs inside activity.work. The
     * Library is invalidated and warmed up after store.restore so later screens read the restored
     * data, not cached content.
     */
    int preparedImport(String json, boolean replace, boolean keepRestorePoint) throws Exception {
        int count = store.restore(json, replace, keepRestorePoint);
        lib.invalidate();
        lib.warmup();
        return count;
    }

    /**
     * The restore button further down appears only if the restore file exists when this page is
     * built, so the page has to be rebuilt after an import before that button can appear.
     */
    void backups() {
        LinearLayout body = activity.page("文件备份与恢复");
        body.addView(ui.title("带走你的资料"));
        body.addView(ui.text(
            "更新会按稳定编码合并公开名人命例；旧版重复条目的原始副本保存在完整备份中。"
                + "完整备份包含：个人资料、原文译文与注释修改、四柱研究批注、笔记、占卜记录、收藏夹和置顶顺序、私人及公开命例、应用设置。",
            16));
        body.addView(ui.small("备份是包含私人资料的普通 JSON 文件，请自行妥善保存。本应用没有网络权限，也不会自动上传。"));
        ui.button(body, "导出完整备份", () -> activity.work(
            "正在准备备份",
            store::backup,
            content -> activity.saveFile("易学离线备份-" + Json.now().substring(0, 10) + ".json",
                "application/json", content)));
        // The backup is validated first, and the length of the returned array is the count shown
        // in the dialog title. Merge passes replace false. Full replace passes replace true and
        // asks for a second confirmation. Both pass keepRestorePoint true.
        ui.button(body, "导入完整备份", () -> activity.openFile(content -> activity.work(
            "正在校验备份",
            () -> store.validateBackup(content).length(),
            count -> new AlertDialog.Builder(activity).setTitle("已校验 " + count + " 项资料")
                .setMessage("合并会按记录 ID 整理，保留较新修改；整体替换会用备份替换此手机资料。两种方式都会保留导入前恢复点。")
                .setNegativeButton("取消", null)
                .setNeutralButton("合并导入", (dialog, index) -> restore(content, false, true))
                .setPositiveButton("整体替换", (dialog, index) -> activity.confirm(
                    "整体替换本机资料？", "确认后，可在此页面恢复至导入前状态。",
                    () -> restore(content, true, true)))
                .show())));
        body.addView(ui.small("网页端迁移：登录网站 → 点击右上角账号 → 导出到离线应用，再把文件传到手机并在下方导入。"));
        // Runs importWebsite and then the same Library invalidate and warm-up that preparedImport
        // does, inside the producer, so afterImport sees fresh data.
        ui.button(body, "导入网站资料或单独导出文件", () -> activity.openFile(content ->
            activity.confirm("导入资料文件", "支持网站“导出到离线应用”的整包文件，也支持原有命例、笔记及占卜记录 JSON。"
                + "整包中的原文、译文、公开注释和组合语句使用导入版本；个人资料按时间合并，保留导入前恢复点。", () -> activity.work(
                    "正在导入并整理资料",
                    () -> { int count = store.importWebsite(content); lib.invalidate(); lib.warmup(); return count; },
                    this::afterImport))));
        // Exports only the notes collection, wrapped as {schemaVersion: 1, notes: [...]}.
        ui.button(body, "导出全部笔记（兼容网站格式）", () -> activity.work(
            "正在准备笔记",
            () -> Json.obj("schemaVersion", 1, "notes", store.list("notes")).toString(),
            content -> activity.saveFile("易学笔记.json", "application/json", content)));
        File previous = new File(store.restoreFile());
        if (previous.exists()) {
            // Reads the stored restore file and restores it with replace true and keepRestorePoint
            // false, unlike the import buttons, which pass true.
            ui.button(body, "恢复到上次导入之前", () -> activity.confirm(
                "恢复导入前资料", "将替换当前本机资料。请先备份当前内容。",
                () -> activity.work("正在恢复资料", () ->
                        preparedImport(Json.read(new FileInputStream(store.restoreFile()), 32 * 1024 * 1024), true, false),
                    this::afterImport)));
        }
    }

    void restore(String json, boolean replace, boolean keepRestorePoint) {
        activity.work("正在恢复并整理资料", () -> preparedImport(json, replace, keepRestorePoint),
            this::afterImport);
    }

    /**
     * Lesson buttons are numbered from 1 with two digits: index 0 shows "01" and index 11 shows
     * "12".
     */
    void lessons() {
        LinearLayout body = activity.page("易学导读");
        body.addView(ui.title("由卦象到关系，再到情境取象"));
        JSONArray lessons = lib.lessons();
        for (int index = 0; index < lessons.length(); index++) {
            JSONObject lesson = lessons.optJSONObject(index);
            // The loop counter changes on each pass and cannot be captured by the lambda, so each
            // button gets its own copy.
            int selected = index;
            ui.button(body, String.format("%02d", index + 1) + "　" + lesson.optString("title"),
                () -> activity.go(() -> lesson(selected)));
        }
    }

    /**
     * Shows one lesson, previous and next controls, and an editor that writes a local copy of the
     * lesson into the publication.
     */
    void lesson(int index) {
        JSONObject lesson = lib.lessons().optJSONObject(index);
        LinearLayout body = activity.page("易学导读 · 第 " + (index + 1) + " 课");
        activity.theory.lesson(body, lesson);
        LinearLayout controls = ui.row();
        // "上一课" appears only when index > 0, and "下一课" only when index + 1 < the lesson count.
        // With 10 lessons, index 9 gets no "下一课".
        if (index > 0) {
            ui.action(controls, "上一课", () -> {
                // Swaps activity.current and refreshes in place instead of calling activity.go.
                activity.current = () -> lesson(index - 1); activity.refresh();
            });
        }
        if (index + 1 < lib.lessons().length()) {
            ui.action(controls, "下一课", () -> {
                activity.current = () -> lesson(index + 1); activity.refresh();
            });
        }
        body.addView(controls);
        ui.button(body, "编辑这节课程（本机）", () -> activity.go(() -> {
            LinearLayout form = activity.page("编辑课程");
            EditText title = ui.field(form, "标题", lesson.optString("title"), false);
            EditText aim = ui.field(form, "学习目标", lesson.optString("aim"), true);
            JSONArray paragraphs = lesson.optJSONArray("paragraphs");
            StringBuilder text = new StringBuilder();
            // Paragraphs are joined with a blank line between them. The save step splits on the
            // same blank-line pattern, so editing round-trips the paragraph breaks.
            for (int i = 0; i < paragraphs.length(); i++) {
                if (i > 0) {
                    text.append("\n\n");
                }
                text.append(paragraphs.optString(i));
            }
            EditText content = ui.field(form, "正文（空行分段，支持 $LaTeX$）", text.toString(), true);
            EditText exercise = ui.field(form, "练习", lesson.optString("exercise"), true);
            ui.button(form, "保存本机课程", () -> {
                // Title and body must not be blank after trimming; aim and exercise may be empty.
                if (title.getText().toString().trim().isEmpty() || content.getText().toString().trim().isEmpty()) {
                    activity.error("标题与正文不能为空。");
                    return;
                }
                JSONObject changed = Json.copy(lesson);
                Json.put(changed, "title", title.getText().toString());
                Json.put(changed, "aim", aim.getText().toString());
                // Splits on a newline, optional whitespace and another newline, so a line holding
                // only spaces also separates paragraphs. For example "a\n  \nb" gives ["a", "b"].
                Json.put(changed, "paragraphs", new JSONArray(Arrays.asList(content.getText().toString().split("\\n\\s*\\n"))));
                Json.put(changed, "exercise", exercise.getText().toString());
                // Rebuilds the lessons array from its string form, then replaces slot index with
                // the edited copy.
                JSONArray lessons = Json.array(lib.lessons().toString());
                try {
                    lessons.put(index, changed);
                } catch (Exception e) {
                    // JSONArray.put(int, Object) declares a checked JSONException, which is
                    // rethrown unchecked so it fits the button callback.
                    throw new IllegalArgumentException(e);
                }
                JSONObject publication = lib.publication();
                // The guide entry is set to an object holding only the lessons array, and the
                // whole publication is saved.
                Json.put(publication, "guide", Json.obj("lessons", lessons));
                store.save("meta", "publication", publication);
                activity.onBackPressed();
            });
        }));
    }

    /**
     * Lists notes from the Library snapshot; edits and deletes go straight to the store, then the
     * page refreshes.
     */
    void notes() {
        LinearLayout body = activity.page("我的笔记");
        body.addView(ui.title("个人笔记"));
        ui.paged(body, lib.snapshot("notes"), (holder, note) -> {
            LinearLayout card = ui.card(holder);
            JSONObject anchor = note.optJSONObject("anchor");
            card.addView(ui.small(anchor.optString("quote")));
            card.addView(ui.text(note.optString("body"), 17));
            ui.button(card, "查看所在经文", () -> activity.go(() -> {
                // Tab 0 is selected before detail() is called, so the reader opens on that tab
                // with the note's quote.
                activity.reader.detailTab = 0;
                activity.reader.detail(anchor.optString("hexagramId"), anchor.optString("quote"));
            }));
            ui.button(card, "修改笔记", () -> activity.prompt("修改笔记", note.optString("body"), text -> {
                if (text.trim().isEmpty()) {
                    // A blank edit throws instead of saving, leaving the stored note unchanged.
                    throw new IllegalArgumentException("笔记不能为空。");
                }
                // Saves under the same id with a new updatedAt, so the stored note is replaced,
                // not duplicated.
                JSONObject changed = Json.copy(note);
                Json.put(changed, "body", text);
                Json.put(changed, "updatedAt", Json.now());
                store.save("notes", changed.optString("id"), changed);
                activity.refresh();
            }));
            ui.button(card, "删除笔记", () -> activity.confirm("删除笔记", "这条个人笔记将从本机删除。", () -> {
                store.delete("notes", note.optString("id"));
                activity.refresh();
            }));
        });
        // The hint is shown only when the notes collection is empty.
        if (store.count("notes") == 0) {
            body.addView(ui.text("在经文中长按选字可记笔记，也可对整条经文添加笔记。", 16));
        }
    }

    void profile() {
        // ensureProfileCase may return null. The page then has no profile, the button reads
        // "填写我的八字", and no pillar grid or share button is shown.
        String caseId = store.ensureProfileCase();
        JSONObject profile = caseId == null ? null : store.get("cases", caseId);
        LinearLayout body = activity.page("我的八字");
        body.addView(ui.title(profile != null ? profile.optString("name") : "我的八字"));
        body.addView(ui.small("保存在私人八字库；在这里或命例库修改，都会更新同一条资料。"));
        ui.button(body, profile == null ? "填写我的八字" : "修改我的八字", () -> activity.go(activity.cases::editSelf));
        ui.button(body, "打开私人八字库", () -> {
            // Clears the search and selects the private scope before opening the case list, so the
            // private library shows in full.
            activity.cases.scope = "private";
            activity.cases.query = "";
            activity.home("cases");
        });
        if (profile != null) {
            JSONArray pillars = profile.optJSONArray("pillars");
            // A tap on a pillar resolves the pillar string to its id through lib.pillar and opens
            // it in the reader with the tapped position.
            PillarGrid.render(ui, lib, body, pillars, -1, false, index ->
                activity.reader.openPillar(lib.pillar(pillars.optString(index)).optString("id"), index));
            ui.button(body, "导出图片 / 复制配卦文字", () -> CaseShare.offer(activity, profile));
        }
    }

    /**
     * One editor per trigram name. A save replaces that trigram's lower and upper candidate lists
     * in publication.judgmentPhrases.
     */
    void phrases() {
        LinearLayout body = activity.page("八经卦组合语句");
        body.addView(ui.title("下卦内容与上卦作用"));
        body.addView(ui.small("每行一个候选。修改某个经卦后，所有相关别卦按下卦内容＋上卦作用重新组合。形式关系保持固定。"));
        final String[] names = {"键", "兑", "离", "震", "巽", "贯", "艮", "黄"};
        for (String name : names) {
            ui.button(body, name + "卦 · 编辑候选", () -> activity.go(() -> {
                JSONObject phrases = lib.publication().optJSONObject("judgmentPhrases");
                JSONObject current = phrases == null ? null : phrases.optJSONObject(name);
                LinearLayout form = activity.page(name + "卦 · 内容与作用");
                EditText lower = ui.field(form, "作为下卦的内容候选（每行一条）",
                    current == null || current.optJSONArray("lower") == null ? (name.equals("巽") ? "受不了" : "") : join(current.optJSONArray("lower")), true);
                EditText upper = ui.field(form, "作为上卦的作用候选（每行一条）",
                    current == null || current.optJSONArray("upper") == null ? (name.equals("贯") ? "一成不变" : "") : join(current.optJSONArray("upper")), true);
                ui.button(form, "全局保存到本机", () -> {
                    JSONObject publication = lib.publication();
                    JSONObject all = publication.optJSONObject("judgmentPhrases");
                    // judgmentPhrases is created on the first save if the publication lacks it.
                    if (all == null) {
                        all = new JSONObject();
                        Json.put(publication, "judgmentPhrases", all);
                    }
                    Json.put(all, name, Json.obj("lower", lines(lower.getText().toString()),
                        "upper", lines(upper.getText().toString())));
                    store.save("meta", "publication", publication);
                    ui.toast("所有相关别卦已按新候选组合。");
                    activity.onBackPressed();
                });
            }));
        }
    }

    /**
     * Joins values with '\n' and no trailing newline; an empty array gives "".
     */
    static String join(JSONArray values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length(); i++) {
            if (i > 0) {
                builder.append('\n');
            }
            builder.append(values.optString(i));
        }
        return builder.toString();
    }

    /**
     * Splits on runs of CR/LF, trims each line and drops blank ones. For example "甲\r\n\r\n 乙 \n"
     * gives ["甲", "乙"]. It undoes join for entries that are already trimmed and non-blank.
     */
    static JSONArray lines(String value) {
        JSONArray values = new JSONArray();
        for (String line : value.split("[\\r\\n]+")) {
            if (!line.trim().isEmpty()) {
                values.put(line.trim());
            }
        }
        return values;
    }

    void replace() {
        replace(false);
    }

    /**
     * The toggle button rebuilds this page for the other corpus. The scope spinner's position (0
     * to 2) is passed to the plan builder as the scope.
     */
    void replace(boolean yilin) {
        LinearLayout body = activity.page(yilin ? "焦氏易林 · 全局替换" : "全局替换原文 / 译文");
        body.addView(ui.title("先预览，再选择替换"));
        body.addView(ui.small("选择替换范围后可逐项预览和勾选。"));
        ui.button(body, yilin ? "切换至六十四卦" : "切换至焦氏易林",
            () -> replace(!yilin));
        EditText find = ui.field(body, "查找文字", "", false);
        EditText replacement = ui.field(body, "替换为", "", false);
        Spinner side = ui.spinner(body, "替换范围", yilin
            ? new String[]{"林辞与注释", "仅林辞原文", "仅本机公开注释"}
            : new String[]{"原文与译文", "仅原文", "仅译文"}, 0);
        ui.button(body, "查询并预览替换", () -> {
            try {
                // The plan only collects candidate changes; nothing is written until apply. Errors
                // while building it, such as from empty input, are shown through activity.error.
                ReplacementPlan plan = yilin
                    ? ReplacementPlan.yilin(lib, find.getText().toString(),
                    replacement.getText().toString(), side.getSelectedItemPosition())
                    : ReplacementPlan.find(lib, find.getText().toString(),
                    replacement.getText().toString(), side.getSelectedItemPosition());
                if (plan.changes.isEmpty()) {
                    ui.toast("没有找到需要替换的内容。");
                    return;
                }
                // Starts with every change selected, and this same set is shared with the preview
                // page.
                Set<String> selected = plan.all();
                activity.go(() -> replacementPreview(plan, selected));
            } catch (Exception e) {
                activity.error(e.getMessage());
            }
        });
    }

    /**
     * selected is edited in place by the checkboxes. The select-all and clear buttons change the
     * set and rebuild the page by calling this method again, so every checkbox picks up the new
     * state.
     */
    void replacementPreview(ReplacementPlan plan, Set<String> selected) {
        LinearLayout body = activity.page("逐条预览替换");
        body.addView(ui.title("替换内容预览"));
        TextView summary = ui.small("");
        body.addView(summary);
        // Refreshes only the summary text on each checkbox toggle, without rebuilding the page.
        Runnable updateSummary = () -> summary.setText("找到 " + plan.changes.size()
            + " 项，已勾选 " + selected.size() + " 项 · 尚未修改资料");
        updateSummary.run();
        LinearLayout buttons = ui.row();
        ui.action(buttons, "全部勾选", () -> { selected.addAll(plan.all());
            replacementPreview(plan, selected); });
        ui.action(buttons, "全部取消", () -> { selected.clear();
            replacementPreview(plan, selected); });
        body.addView(buttons);
        ui.button(body, "应用勾选的替换", () -> {
            if (selected.isEmpty()) {
                ui.toast("请至少勾选一项。");
                return;
            }
            // Copies the selection, so toggles made during the confirmation dialog or the
            // background work do not change what gets applied.
            Set<String> chosen = new LinkedHashSet<>(selected);
            activity.confirm("替换所选 " + chosen.size() + " 项内容？", "仅应用已勾选项，未勾选的原文和译文保留。建议事先导出完整备份。",
                () -> activity.work("正在替换所选内容", () -> plan.apply(lib, chosen), count -> {
                    ui.toast("已替换 " + count + " 项内容。");
                    activity.onBackPressed();
                }));
        });
        ui.paged(body, plan.changes, (holder, change) -> {
            LinearLayout card = ui.card(holder);
            // A side starting with "note:" is labelled 注释, "translation" is labelled 译文, and
            // anything else 原文.
            ui.check(card, change.label + " · " + (change.side.startsWith("note:") ? "注释"
                : change.side.equals("translation") ? "译文" : "原文"), selected.contains(change.key))
                .setOnCheckedChangeListener((button, checked) -> {
                    String key = change.key; if (checked) selected.add(key); else selected.remove(key);
                    updateSummary.run();
                });
            LinearLayout before = ui.readingBlock(card, "替换前", 0, null);
            LinearLayout after = ui.readingBlock(card, "替换后预览", 1, null);
            TextView oldText = ui.text(change.before, 16);
            TextView newText = ui.text(change.after, 16);
            oldText.setTextIsSelectable(true);
            newText.setTextIsSelectable(true);
            before.addView(oldText);
            after.addView(newText);
        });
    }


    void editWord(JSONObject item) {
        glossaryIndex.edit(item);
    }

    void glossary() {
        glossaryIndex.show();
    }

    /**
     * Stores a copy of the item with the new definition under its id in publication.glossary; an
     * existing entry with that id is overwritten. The glossary object is created if it is missing.
     */
    void saveGlossary(JSONObject item, String definition) {
        JSONObject publication = lib.publication();
        JSONObject words = publication.optJSONObject("glossary");
        if (words == null) {
            words = new JSONObject();
            Json.put(publication, "glossary", words);
        }
        JSONObject changed = Json.copy(item);
        Json.put(changed, "definition", definition);
        Json.put(words, changed.optString("id"), changed);
        store.save("meta", "publication", publication);
    }

    /**
     * Produces the same TXT as exportScriptureText and the same content JSON as the export center.
     */
    void exportTexts() {
        LinearLayout body = activity.page("导出全部经文");
        body.addView(ui.title("经文原文、译文与注释"));
        body.addView(ui.small("导出本机当前的 64 卦内容，包含你修改后的原文、译文和注释。"));
        ui.button(body, "导出经文 TXT", () -> {
            StringBuilder builder = new StringBuilder();
            for (JSONObject node : Library.items(lib.nodes)) {
                builder.append(lib.name(node)).append("卦 · 上").append(node.optString("upper"))
                    .append(" 下").append(node.optString("lower")).append("\n");
                textRecords(builder, node.optJSONArray("records"));
                builder.append("\n");
            }
            activity.saveFile("易学经文与译注.txt", "text/plain", builder.toString());
        });
        ui.button(body, "导出内容编辑文件（JSON，可重新导入）", () ->
            activity.saveFile("易学内容编辑.json", "application/json",
                Json.obj("format", "yixue-offline-content", "version", 1, "publication",
                    lib.publication()).toString()));
    }

    /**
     * Depth-first walk. Each record writes its label, original and translation, then its
     * annotations as "注：" lines, then recurses into its children, so nested records follow their
     * parent in document order.
     */
    void textRecords(StringBuilder builder, JSONArray records) {
        for (JSONObject record : Library.items(records)) {
            builder.append("\n").append(record.optString("label"))
                .append("\n原文：").append(lib.original(record))
                .append("\n译文：").append(lib.translation(record))
                .append("\n");
            for (JSONObject note : lib.annotations(record.optString("id"))) {
                builder.append("注：").append(note.optString("body")).append("\n");
            }
            textRecords(builder, record.optJSONArray("children"));
        }
    }

    /**
     * Any lookup failure gives "未知" instead of an exception, so the menu and the about page still
     * render.
     */
    String version() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "未知";
        }
    }

    void about() {
        LinearLayout body = activity.page("关于易学");
        body.addView(ui.title("易学 · 离线版 " + version()));
        LinearLayout intro = ui.card(body);
        intro.addView(ui.text("经文阅读与个人研究工作台", 19));
        intro.addView(ui.small("六十四卦 · 焦氏易林 · 流卦 · 八字 · 随机数占卜"));
        ui.section(body, "离线与时间");
        body.addView(ui.text("所有内容无需联网。历法固定北京时间（UTC+8），支持农历和节气规则。", 16));
        ui.section(body, "资料与更新");
        body.addView(ui.text("个人资料保存在本机。覆盖安装保留资料；公开文本采用安装包内的新版本。完整备份支持与网页双向迁移。", 16));
        ui.button(body, "备份、导入与恢复", () -> activity.go(this::backups));
        ui.section(body, "版本与来源");
        // The snapshot time comes from the capturedAt field of the bundled data; it is empty when
        // the field is absent.
        body.addView(ui.small("功能版本 " + version()
            + "\n公开资料快照：" + lib.bundle.optString("capturedAt")
            + "\n焦氏易林：用户提供的演化算子文档，4096 条。"
            + "\n历法：lunar-javascript；公式：KaTeX。"));
    }
}
