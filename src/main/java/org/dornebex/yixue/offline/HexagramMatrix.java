/*
 * Shows the 64 hexagrams as an 8 by 8 grid, with the lower trigram as the row and the upper
 * trigram as the column, both in the order from displayOrder. Tapping a cell passes its node to
 * the select callback. The selected hexagram's cell and its two trigram labels are highlighted.
 * The lower-trigram labels sit in a fixed column outside the horizontal scroller, so they stay
 * visible while the grid scrolls sideways. Cell and label sizes are chosen so that the rows and
 * columns line up with their labels.
 */
package org.dornebex.yixue.offline;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class HexagramMatrix {
    /**
     * Default order of the eight trigram names, used whenever the corpus gives no valid order.
     */
    private static final String[] WEBSITE_ORDER = {"\u952e", "\u79bb", "\u5dfd", "\u826e", "\u5151", "\u9707", "\u8d2f", "\u9ec4"};
    private final MainActivity activity;
    private final Ui ui;
    private final Library lib;
    private final String[] names;

    HexagramMatrix(MainActivity activity) {
        this.activity = activity;
        ui = activity.ui;
        lib = activity.lib;
        names = displayOrder(lib.bundle.optJSONObject("corpus"));
    }

    /**
     * The saved order is used only if it has exactly 8 entries and is a permutation of the
     * defaults. Removing each name from the expected set rejects unknown and repeated names, so
     * any bad value falls back. A clone is returned so callers cannot change the constant.
     */
    static String[] displayOrder(JSONObject corpus) {
        JSONArray saved = corpus == null ? null : corpus.optJSONArray("displayOrder");
        if (saved == null || saved.length() != 8) return WEBSITE_ORDER.clone();
        Set<String> expected = new HashSet<>(Arrays.asList(WEBSITE_ORDER));
        String[] result = new String[8];
        for (int i = 0; i < 8; i++) {
            result[i] = saved.optString(i);
            if (!expected.remove(result[i])) return WEBSITE_ORDER.clone();
        }
        return result;
    }

    void show(LinearLayout parent, String selectedId, Consumer<JSONObject> select) {
        JSONObject selected = lib.node(selectedId);
        LinearLayout card = ui.card(parent);
        card.setPadding(ui.dp(8), ui.dp(12), ui.dp(8), ui.dp(12));
        LinearLayout table = ui.row();
        LinearLayout heading = ui.column();
        table.setGravity(Gravity.TOP);
        table.addView(heading, new LinearLayout.LayoutParams(ui.dp(46), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView corner = ui.small("\u4e0b \u2571 \u4e0a");
        corner.setGravity(Gravity.CENTER);
        // The corner cell is 60 dp tall, the same height as the upper label row, so each lower
        // label starts level with its grid row.
        heading.addView(corner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(60)));
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(true);
        scroller.setFillViewport(false);
        LinearLayout grid = ui.column();
        scroller.addView(grid);
        table.addView(scroller, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout upper = ui.row();
        // Label cells are 56 dp wide, matching a 50 dp cell plus 3 dp margins on each side.
        for (String name : names) upper.addView(axis(name, true, selected != null && selected.optString("upper").equals(name)), new LinearLayout.LayoutParams(ui.dp(56), ui.dp(60)));
        grid.addView(upper);
        for (String lower : names) {
            // Each lower label is 56 dp tall for the same reason: 50 + 3 + 3.
            heading.addView(axis(lower, false, selected != null && selected.optString("lower").equals(lower)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(56)));
            LinearLayout row = ui.row();
            for (String upperName : names) {
                // Looks up the hexagram formed by this lower and upper trigram pair.
                JSONObject node = lib.pair(lower, upperName);
                boolean active = node.optString("id").equals(selectedId);
                TextView cell = ui.text(lib.name(node), 15);
                cell.setGravity(Gravity.CENTER);
                cell.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                cell.setMaxLines(2);
                cell.setEllipsize(TextUtils.TruncateAt.END);
                cell.setPadding(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3));
                cell.setTextColor(active ? ui.onAccent : ui.ink);
                // The selected cell uses the accent colour, the diagonal where both trigrams match
                // uses the wash colour, and all other cells use paper.
                cell.setBackground(ui.ripple(active ? ui.accent : lower.equals(upperName) ? ui.wash : ui.paper, 10, true));
                cell.setSelected(active);
                cell.setFocusable(true);
                cell.setContentDescription(lib.name(node) + "\u5366\uff0c\u4e0b\u5366" + lower + "\uff0c\u4e0a\u5366" + upperName + (active ? "\uff0c\u5df2\u9009\u4e2d" : ""));
                cell.setTooltipText(lib.name(node) + "\u5366 \u00b7 \u4e0b" + lower + "\u4e0a" + upperName);
                cell.setOnClickListener(view -> select.accept(node));
                LinearLayout.LayoutParams cellLayout = new LinearLayout.LayoutParams(ui.dp(50), ui.dp(50));
                cellLayout.setMargins(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3));
                row.addView(cell, cellLayout);
            }
            grid.addView(row);
        }
        card.addView(table);
        card.addView(ui.small("\u5de6\u4fa7\u9009\u4e0b\u5366\uff0c\u9876\u884c\u9009\u4e0a\u5366 \u00b7 \u53ef\u5de6\u53f3\u6ed1\u52a8"));
    }

    private LinearLayout axis(String name, boolean upper, boolean current) {
        LinearLayout cell = ui.column();
        cell.setGravity(Gravity.CENTER);
        cell.setBackground(ui.shape(current ? ui.wash : ui.colors.bg, 10, false));
        // The trigram code is read from the corpus by name; moving 0 highlights no line.
        GuaView symbol = new GuaView(activity, lib.bundle.optJSONObject("corpus").optJSONObject("trigrams").optString(name), 0);
        // Hidden from accessibility because the enclosing cell already carries a spoken
        // description.
        symbol.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        cell.addView(symbol, new LinearLayout.LayoutParams(ui.dp(27), ui.dp(16)));
        TextView text = ui.text(name, 13);
        text.setTypeface(null, Typeface.BOLD);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(current ? ui.accent : ui.muted);
        cell.addView(text);
        cell.setContentDescription((upper ? "上卦" : "下卦") + name);
        return cell;
    }
}
