/*
 * Builds the theory views: formula cards, a hexagram's structure and judgment-phrase sections, its
 * ganzhi correspondence card, a searchable sixty-row correspondence table page, and lesson pages
 * with figures and diagrams. Each method appends views either to a LinearLayout it is given or to
 * a new page from activity.page, using the shared Ui helpers and reading data from the Library's
 * bundle, ganzhi array and nodes. Navigation to another screen goes through activity.go with a
 * Runnable that builds it, which is how the table and the reader's detail view are opened. The ui
 * and lib references are read from the activity once, at construction, so the activity must have
 * set them before creating this object.
 */
package org.dornebex.yixue.offline;

import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class TheoryScreens {
    final MainActivity activity;
    final Ui ui;
    final Library lib;

    TheoryScreens(MainActivity activity) {
        this.activity = activity;
        ui = activity.ui;
        lib = activity.lib;
    }

    /**
     * Puts a title and a formula in one card; the formula goes through TheoryText.format so its
     * LaTeX-style commands show as Unicode symbols, and the text is selectable so it can be
     * copied.
     */
    void formula(LinearLayout parent, String title, String formula) {
        LinearLayout card = ui.card(parent);
        card.addView(ui.small(title));
        TextView body = ui.text(TheoryText.format(formula), 18);
        body.setTextIsSelectable(true);
        body.setTextColor(ui.accent);
        body.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        body.setLineSpacing(ui.dp(5), 1.15f);
        card.addView(body);
    }

    void structure(LinearLayout parent, JSONObject hexagram) {
        // The formal record is keyed by the hexagram id, and each of the seven keys below becomes
        // one MathPane block.
        JSONObject formal = lib.bundle.optJSONObject("formal").optJSONObject(hexagram.optString("id"));
        parent.addView(ui.title("静象限定动象的适用范围"));
        parent.addView(ui.small("下卦给出成立条件，上卦给出可能去向。两者按有序身份组合。"));
        JSONArray blocks = new JSONArray();
        // Labels and keys are parallel arrays read with the same index, so they must keep the same
        // length and order; for example, the first label is paired with dynamicRelation.
        String[] labels = {"上卦 · " + hexagram.optString("upper") + " · 动象映射关系",
                "下卦 · " + hexagram.optString("lower") + " · 静象成立条件", "别卦定义",
                "静象的适用范围", "动象的映射关系", "可能指向", "状态空间"};
        String[] keys = {"dynamicRelation", "staticRelation", "definition", "domain", "mapping", "arrow", "space"};
        for (int i = 0; i < keys.length; i++) {
            blocks.put(MathPane.block(labels[i], formal.optString(keys[i]), true));
        }
        MathPane.show(activity, parent, blocks);
        parent.addView(ui.small("参照对象与现实指称由具体占问确定。映射列出可能去向，不表示动作已经或必然发生。"));
    }

    /**
     * Takes the "lower" phrase list from the entry of the hexagram's lower trigram and the "upper"
     * list from the entry of its upper trigram, both in publicationView's judgmentPhrases.
     */
    void phrases(LinearLayout parent, JSONObject hexagram) {
        JSONObject source = lib.publicationView().optJSONObject("judgmentPhrases");
        JSONObject lower = source == null ? null : source.optJSONObject(hexagram.optString("lower"));
        JSONObject upper = source == null ? null : source.optJSONObject(hexagram.optString("upper"));
        JSONArray lowerPhrases = lower == null ? null : lower.optJSONArray("lower");
        JSONArray upperPhrases = upper == null ? null : upper.optJSONArray("upper");
        // Two trigram names get a built-in single phrase when the source gives none for that
        // position.
        if (lowerPhrases == null && hexagram.optString("lower").equals("巽")) {
            lowerPhrases = new JSONArray().put("受不了");
        }
        if (upperPhrases == null && hexagram.optString("upper").equals("贯")) {
            upperPhrases = new JSONArray().put("一成不变");
        }
        // If either side is still missing or empty, the whole section is left out, including its
        // heading.
        if (lowerPhrases == null || upperPhrases == null || lowerPhrases.length() == 0 || upperPhrases.length() == 0) {
            return;
        }
        ui.section(parent, "卦辞 · 固定组合语句");
        // Shows every lower-plus-upper concatenation, grouped by lower phrase: two lower and three
        // upper phrases give six cards.
        for (int i = 0; i < lowerPhrases.length(); i++) {
            for (int j = 0; j < upperPhrases.length(); j++) {
                ui.card(parent).addView(ui.text(lowerPhrases.optString(i) + upperPhrases.optString(j), 17));
            }
        }
    }

    void correspondence(LinearLayout parent, JSONObject hexagram) {
        // Position 0 is passed on unchanged to pillarNotes.show.
        correspondence(parent, hexagram, 0);
    }

    void correspondence(LinearLayout parent, JSONObject hexagram, int position) {
        parent.addView(ui.title("干支与卦象"));
        parent.addView(ui.small("六十甲子与六十四卦的固定对应；每个干支对应一卦。"));
        LinearLayout card = ui.card(parent);
        card.addView(ui.text(lib.name(hexagram) + "卦对应的干支", 18));
        // A hexagram can match several pillars or none, so matches are counted; each match is
        // shown with its 1-based place in lib.ganzhi, so index 0 is shown as place 1.
        int count = 0;
        for (int i = 0; i < lib.ganzhi.length(); i++) {
            JSONObject pillar = lib.ganzhi.optJSONObject(i);
            if (pillar != null && pillar.optString("hexagramId").equals(hexagram.optString("id"))) {
                count++;
                card.addView(ui.text(pillar.optString("name") + " · 六十甲子第 " + (i + 1) + " 位", 22));
            }
        }
        if (count == 0) {
            card.addView(ui.text("本卦没有对应的六十甲子干支。", 17));
        }
        card.addView(ui.small("上卦：" + hexagram.optString("upper") + "　下卦：" + hexagram.optString("lower")));
        card.addView(ui.small("六位码（自下而上）：" + hexagram.optString("sourceCode")));
        // Opens the table pre-searched for the first matching pillar's name; with no match the
        // query is the empty string, which leaves the search field unset.
        ui.button(parent, "查看六十甲子对应表", () -> activity.go(() -> correspondenceTable(
                Library.items(lib.ganzhi).stream()
                        .filter(pillar -> pillar.optString("hexagramId").equals(hexagram.optString("id")))
                        .map(pillar -> pillar.optString("name")).findFirst().orElse(""))));
        // The pillar notes are added after the button, so they appear below it.
        activity.pillarNotes.show(parent, hexagram, position);
    }

    void correspondenceTable() {
        correspondenceTable("");
    }

    void correspondenceTable(String initialQuery) {
        LinearLayout content = activity.page("六十甲子对应表");
        content.addView(ui.title("干支 · 卦名 · 上下卦"));
        content.addView(ui.small("按甲子至癸亥排列；搜索经卦名、别卦名、干支或 1–60 序号。"));
        EditText search = ui.field(content, "搜索定位", "", false);
        search.setHint("例如：甲子、腹、离、01");
        // The row builder reuses the previous view when it is a LinearLayout and clears it first,
        // so recycled rows never keep old children. The number is 1 plus the pillar's index in
        // lib.ganzhi, padded to two digits, so the third pillar shows "03"; the second lambda
        // gives NumberedList that same number.
        NumberedList<JSONObject> list = new NumberedList<>(activity, content, (pillar, previous) -> {
            LinearLayout row = previous instanceof LinearLayout ? (LinearLayout) previous : ui.column();
            row.removeAllViews();
            JSONObject hexagram = lib.node(pillar.optString("hexagramId"));
            ui.listItem(row, String.format(Locale.ROOT, "%02d", 1 + Library.items(lib.ganzhi).indexOf(pillar)) + "　"
                            + pillar.optString("name") + " · " + lib.name(hexagram) + "卦",
                    "上卦：" + hexagram.optString("upper") + "　下卦：" + hexagram.optString("lower"),
                    () -> activity.go(() -> {
                        // The tab is set before detail is called so the detail screen opens on tab
                        // 2.
                        activity.reader.detailTab = 2;
                        activity.reader.detail(hexagram.optString("id"), "");
                    }));
            return row;
        }, pillar -> 1 + Library.items(lib.ganzhi).indexOf(pillar));
        // Filtering keeps only pillars that GanzhiSearch accepts for the current text and skips
        // any pillar whose hexagramId has no node.
        Runnable filter = () -> {
            List<JSONObject> items = new ArrayList<>();
            for (int i = 0; i < lib.ganzhi.length(); i++) {
                JSONObject pillar = lib.ganzhi.optJSONObject(i);
                JSONObject hexagram = lib.node(pillar.optString("hexagramId"));
                if (hexagram != null && GanzhiSearch.matches(pillar, hexagram, lib.name(hexagram), i + 1,
                        search.getText().toString())) {
                    items.add(pillar);
                }
            }
            String query = search.getText().toString().trim();
            int target = -1;
            // A one- or two-digit query, or an exact pillar name, shows the full list and scrolls
            // to the match instead of filtering. For example, "7" and "07" both target index 6,
            // while "0" or "99" target nothing but still show the full list.
            if (query.matches("[0-9]{1,2}") || Library.items(lib.ganzhi).stream().anyMatch(pillar ->
                    pillar.optString("name").equals(query))) {
                // The loop does not stop at the first match, so the last matching index wins.
                for (int i = 0; i < lib.ganzhi.length(); i++) {
                    if (query.equals(String.valueOf(i + 1))
                            || query.equals(String.format(Locale.ROOT, "%02d", i + 1))
                            || query.equals(lib.ganzhi.optJSONObject(i).optString("name"))) {
                        target = i;
                    }
                }
                items = Library.items(lib.ganzhi);
            }
            list.setItems(items);
            if (target >= 0) {
                // The target is copied to a variable that is never reassigned, so the lambda can
                // capture it; post waits until the list has taken the new items before it scrolls.
                int scroll = target;
                list.list.post(() -> list.list.setSelectionFromTop(scroll, ui.dp(8)));
            }
        };
        // The watcher is attached before setText, so an initial query runs the filter through it;
        // the explicit run fills the list when there is no initial query.
        search.addTextChangedListener(ReaderScreens.watcher(filter));
        if (!initialQuery.isEmpty()) {
            search.setText(initialQuery);
        }
        filter.run();
    }

    /**
     * A lesson is shown as its title, an optional figure, one MathPane made of the aim, each
     * paragraph as an untitled block and an optional exercise, and then buttons for the hexagrams
     * it mentions.
     */
    void lesson(LinearLayout parent, JSONObject lesson) {
        parent.addView(ui.title(lesson.optString("title")));
        figure(parent, lesson.optString("id"));
        JSONArray blocks = new JSONArray();
        blocks.put(MathPane.block("本课目标", lesson.optString("aim"), false));
        JSONArray paragraphs = lesson.optJSONArray("paragraphs");
        for (int i = 0; i < paragraphs.length(); i++) {
            blocks.put(MathPane.block("", paragraphs.optString(i), false));
        }
        if (!lesson.optString("exercise").isEmpty()) {
            blocks.put(MathPane.block("练习", lesson.optString("exercise"), false));
        }
        // Three lessons also show the static and dynamic relations of the eight pairs that use the
        // same trigram in both positions.
        if (lesson.optString("id").matches("lesson-(lower-content|upper-action|position-pairs)")) {
            for (String name : new String[]{"键", "兑", "离", "震", "巽", "贯", "艮", "黄"}) {
                JSONObject pair = lib.pair(name, name);
                JSONObject formal = lib.bundle.optJSONObject("formal").optJSONObject(pair.optString("id"));
                blocks.put(MathPane.block(name + " · 静象", formal.optString("staticRelation"), true));
                blocks.put(MathPane.block(name + " · 动象", formal.optString("dynamicRelation"), true));
            }
        }
        MathPane.show(activity, parent, blocks);
        // A hexagram counts as related when the lesson's JSON text contains its name followed by
        // the character 卦, or a hexagramId entry equal to its id. The LinkedHashSet keys on id, so
        // each related hexagram gets exactly one button, in node order.
        Set<String> shown = new LinkedHashSet<>();
        for (JSONObject node : Library.items(lib.nodes)) {
            boolean related = lesson.toString().contains(lib.name(node) + "卦") || lesson.toString()
                    .contains("\"hexagramId\":\"" + node.optString("id") + "\"");
            if (related && shown.add(node.optString("id"))) {
                ui.button(parent, "查看卦例 · " + lib.name(node) + "卦", () ->
                        activity.reader.openRecord(node.optString("id"), ""));
            }
        }
    }

    /**
     * Only three lesson ids draw a figure; any other id adds nothing.
     */
    void figure(LinearLayout parent, String id) {
        if (id.equals("lesson-symbols")) {
            JSONObject symbols = lib.bundle.optJSONObject("corpus").optJSONObject("trigrams");
            String[] names = {"键", "兑", "离", "震", "巽", "贯", "艮", "黄"};
            // Row starts step by two and the inner loop covers start and start+1, so the eight
            // trigrams fill four rows: (0,1), (2,3), (4,5), (6,7).
            for (int i = 0; i < 8; i += 2) {
                LinearLayout row = ui.row();
                for (int j = i; j < i + 2; j++) {
                    LinearLayout cell = ui.column();
                    // A zero width with weight 1 makes the two cells split the row evenly.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    params.setMargins(ui.dp(3), 0, ui.dp(3), 0);
                    row.addView(cell, params);
                    LinearLayout card = ui.card(cell);
                    card.addView(new GuaView(activity, symbols.optString(names[j]), 0),
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(70)));
                    card.addView(ui.text(names[j] + " · " + symbols.optString(names[j]), 17));
                }
                parent.addView(row);
            }
        } else if (id.equals("lesson-relations")) {
            ui.section(parent, "基本关系集合 · 两个四元素菱形");
            diagram(parent, 0, "可比较关系集合", 320);
            diagram(parent, 1, "不相等关系集合", 320);
            parent.addView(ui.small("连线向上表示关系集合的严格包含。= 为相等，⊊ 为严格包含于，⊋ 为严格包含，∥ 为不可比较。"));
        } else if (id.equals("lesson-adjacency")) {
            diagram(parent, 2, "汉明邻接 · 连线仅表示一爻之差", 330);
        }
    }

    /**
     * The height is given in dp and converted with ui.dp; mode picks which drawing TheoryDiagram
     * makes, and the figures use modes 0, 1 and 2.
     */
    void diagram(LinearLayout parent, int mode, String caption, int height) {
        LinearLayout card = ui.card(parent);
        card.addView(ui.text(caption, 16));
        card.addView(new TheoryDiagram(activity, lib.bundle, mode), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(height)));
    }
}
