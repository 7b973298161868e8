/*
 * Renders the selected scripture items (title, original text, translation) as one tall PNG of
 * stacked white cards, with a header and a footer. write first builds a Row for every item,
 * stacking them downwards to fix each card's absolute top and height, and rejects the selection as
 * soon as the stack would pass StripPng's height cap. It then passes a painter to StripPng, which
 * calls it once per horizontal strip. The painter shifts the canvas so the absolute coordinates
 * still apply and draws only what overlaps that strip. The Row layouts are built once and reused
 * by every strip.
 */
package org.dornebex.yixue.offline;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class ScriptureImage {
    static final int INK = 0xFF252B38;
    static final int BLUE = 0xFF315B96;
    static final int MUTED = 0xFF647083;
    static final int WIDTH = 1200;

    /**
     * The height is a fixed 140 px of padding, labels and gaps, plus the title height, plus the
     * taller of the two body columns; a 40 px title with columns of 120 and 90 px gives 140 + 40 +
     * 120 = 300.
     */
    static final class Row {
        final int top;
        final StaticLayout title;
        final StaticLayout original;
        final StaticLayout translation;
        final int height;

        Row(JSONObject item, int top) {
            this.top = top;
            // The title spans the card interior, 1200 - 216 = 984 px wide, while the original and
            // translation each get a 470 px column side by side.
            title = layout(item.optString("title"), WIDTH - 216, 28, BLUE, false);
            original = layout(item.optString("original"), 470, 32, INK, true);
            translation = layout(item.optString("translation"), 470, 27, INK, false);
            height = 140 + title.getHeight() + Math.max(original.getHeight(),
                    translation.getHeight());
        }
    }

    /**
     * The text wraps at width and is left aligned, and each line gets 8 px added plus a 1.18
     * multiplier. With padding excluded, getHeight is just the stacked lines, which the Row height
     * arithmetic relies on.
     */
    static StaticLayout layout(String text, int width, int size, int color,
                               boolean serif) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create(serif ? "serif" : "sans-serif",
                Typeface.NORMAL));
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setIncludePad(false)
                .setLineSpacing(8, 1.18f)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .build();
    }

    static void write(List<JSONObject> items, OutputStream output) throws IOException {
        // An empty selection fails here, before anything is written to output.
        if (items.isEmpty()) throw new IllegalArgumentException("请先选择经文。");
        List<Row> rows = new ArrayList<>();
        // The first card starts at y = 160, below the header band.
        int top = 160;
        for (JSONObject item : items) {
            Row row = new Row(item, top);
            // The sum is taken in long so it cannot overflow int, and the check runs inside the
            // loop, so an oversized selection fails before the remaining items are laid out.
            if ((long) top + row.height + 90 > StripPng.MAX_HEIGHT) {
                throw new IllegalArgumentException(
                        "所选经文过长，请减少选择或复制完整文字。");
            }
            rows.add(row);
            // Consecutive cards are separated by a 22 px gap.
            top += row.height + 22;
        }
        // A 74 px band after the last gap holds the footer line.
        int height = top + 74;
        // The image is painted strip by strip; each strip only draws what overlaps it.
        StripPng.write(WIDTH, height, output, (canvas, offset, rowCount) -> {
            // Each strip is a new bitmap, so the background must be filled every time.
            canvas.drawColor(0xFFF5F7FA);
            // After this shift, absolute y values work unchanged; in the strip starting at 768, a
            // card whose top is 800 lands at local y 32.
            canvas.translate(0, -offset);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The header lies entirely above y = 160, so only a strip starting above that line
            // needs to draw it.
            if (offset < 160) {
                CaseImage.text(canvas, "易学 · 经文与译文", 54, 38, WIDTH - 108, 38,
                        INK, true, 1);
                CaseImage.text(canvas, items.size()
                                + " 条 · 按经文顺序 · 本机当前正文", 54, 100,
                        WIDTH - 108, 23, MUTED, false, 1);
            }
            for (Row row : rows) {
                // A card that straddles a strip boundary is drawn in both strips, and each bitmap
                // clips its own part, so the halves meet seamlessly.
                if (row.top + row.height < offset
                        || row.top > offset + rowCount) continue;
                paint.setColor(0xFFFFFFFF);
                canvas.drawRoundRect(54, row.top, WIDTH - 54,
                        row.top + row.height, 18, 18, paint);
                CaseImage.place(canvas, row.title, 84, row.top + 24);
                // The body starts 52 px below the title's height plus the card top, and each
                // column's text sits 36 px under its label.
                int bodyTop = row.top + row.title.getHeight() + 52;
                CaseImage.text(canvas, "原文", 102, bodyTop, 470, 20, MUTED,
                        true, 1);
                CaseImage.text(canvas, "译文", 652, bodyTop, 470, 20, BLUE,
                        true, 1);
                paint.setColor(0xFFD8DCE3);
                // The thin vertical bars beside each column run from the labels to 24 px above the
                // card's bottom edge.
                canvas.drawRect(84, bodyTop, 88,
                        row.top + row.height - 24, paint);
                paint.setColor(0xFF809DC5);
                canvas.drawRect(634, bodyTop, 638,
                        row.top + row.height - 24, paint);
                CaseImage.place(canvas, row.original, 102, bodyTop + 36);
                CaseImage.place(canvas, row.translation, 652, bodyTop + 36);
            }
            // Only a strip that reaches into the final 74 px band draws the footer.
            if (offset + rowCount >= height - 74) {
                CaseImage.text(canvas, "仅含所选原文与译文，不附带个人笔记",
                        54, height - 45, WIDTH - 108, 21, MUTED, false, 1);
            }
        });
    }
}
