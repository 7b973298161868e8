/*
 * Draws a trigram or hexagram from a code string of three or six '0'/'1' characters, where the
 * first character is the bottom line. A '1' is drawn as a solid bar and a '0' as two bars with a
 * gap. The line at the 1-based moving position is painted in the palette's moving colour, and a
 * moving value of 0 highlights no line. Any other code draws nothing.
 */
package org.dornebex.yixue.offline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

final class GuaView extends View {
    private final String code;
    private final int moving;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final AppPalette colors;

    GuaView(Context c, String code, int moving) {
        super(c);
        colors = Appearance.palette(c);
        this.code = code;
        this.moving = moving;
        setContentDescription("\u81ea\u4e0b\u800c\u4e0a\u7f16\u7801 " + this.code + (moving > 0 ? "\uff0c\u7b2c " + moving + " \u723b\u52a8\uff0c\u7ea2\u8272\u6807\u8bb0" : ""));
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (!code.matches("[01]{3}|[01]{6}")) return;
        // Each line is 4 units tall with a 5-unit gap between lines, plus 5 more units between the
        // two trigrams: 54 units for six lines and 22 for three.
        float units = code.length() * 4 + (code.length() - 1) * 5 + (code.length() == 6 ? 5 : 0);
        // The shape is 50 units wide; the unit is the largest size that fits both dimensions,
        // capped at 1.24 dp.
        float unit = Math.min(Math.min(getWidth() / 50f, getHeight() / units), 1.24f * getResources().getDisplayMetrics().density);
        float left = (getWidth() - 50f * unit) / 2f;
        float top = (getHeight() - units * unit) / 2f;
        for (int i = 0; i < code.length(); i++) {
            // Drawing goes top-down while the code reads bottom-up, so i = 0 draws the last
            // character.
            int position = code.length() - i - 1;
            float y = top + (i * 9f + (code.length() == 6 && i >= 3 ? 5f : 0f)) * unit;
            paint.setColor(position + 1 == moving ? colors.moving : colors.ink);
            if (code.charAt(position) == '1') {
                c.drawRect(left, y, left + 50f * unit, y + 4f * unit, paint);
            } else {
                // A broken line is two 20-unit segments with a 10-unit gap between them.
                c.drawRect(left, y, left + 20f * unit, y + 4f * unit, paint);
                c.drawRect(left + 30f * unit, y, left + 50f * unit, y + 4f * unit, paint);
            }
        }
    }
}
