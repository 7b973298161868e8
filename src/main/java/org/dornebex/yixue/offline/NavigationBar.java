/*
 * Builds a horizontal bar of five equal-width tabs. Each tab has an icon drawn on a canvas above a
 * text label. Tapping a tab calls activity.home with that tab's key. select(key) restyles all five
 * tabs so that only the matching tab gets the accent colour, a bold label, the wash background and
 * the selected state. Tab index i ties together key i, title i and icon branch i, so the key list
 * in the constructor and the one in select must keep the same order.
 */
package org.dornebex.yixue.offline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NavigationBar extends LinearLayout {
    private final Ui ui;
    /**
     * The three arrays are parallel, indexed by tab position 0–4. The constructor fills them and
     * select reads them.
     */
    private final LinearLayout[] items = new LinearLayout[5];
    private final Icon[] icons = new Icon[5];
    private final TextView[] labels = new TextView[5];

    NavigationBar(MainActivity activity) {
        super(activity); this.ui = activity.ui; setOrientation(HORIZONTAL);
        setBackgroundColor(ui.paper);
        setPadding(ui.dp(4), ui.dp(8), ui.dp(4), ui.dp(8));
        // keys and titles pair up by index, and index i also chooses which glyph Icon.onDraw
        // draws.
        String[] keys = {"flow", "reader", "casts", "cases", "data"}, titles = {"流卦","卦典","占卜","命例","资料"};
        for (int i = 0; i < 5; i++) {
            // Copied to a local so that each click lambda captures the key of its own iteration.
            String key = keys[i];
            LinearLayout item = ui.column();
            item.setGravity(Gravity.CENTER);
            Icon icon = new Icon(activity, i); icons[i] = icon;
            item.addView(icon, new LayoutParams(ui.dp(60), ui.dp(32)));
            TextView label = ui.text(titles[i], 12); label.setGravity(Gravity.CENTER);
            label.setPadding(0, ui.dp(4), 0, 0); item.addView(label);
            items[i] = item; labels[i] = label;
            item.setMinimumHeight(ui.dp(56)); item.setFocusable(true); item.setContentDescription(titles[i]);
            item.setOnClickListener(view -> activity.home(key));
            // Zero width with weight 1 splits the bar's width equally across the five items.
            addView(item, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Called last because select reads the icons and labels arrays, which must already be
        // filled.
        select("flow");
    }

    void select(String key) {
        // A key that matches none of these entries deselects every tab.
        String[] keys = {"flow", "reader", "casts", "cases", "data"};
        for (int i = 0; i < 5; i++) {
            boolean selected = keys[i].equals(key);
            icons[i].active = selected;
            icons[i].setBackground(ui.ripple(selected ? ui.wash : ui.paper, 18, false));
            // active is a plain field read in onDraw, so changing it alone does not repaint;
            // invalidate forces the redraw.
            icons[i].invalidate();
            labels[i].setTextColor(selected ? ui.accent : ui.muted); labels[i].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            items[i].setSelected(selected);
        }
    }

    private final class Icon extends View {
        final int index; boolean active; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Icon(Context context, int index) { super(context); this.index = index; }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Glyphs are defined in a 24-unit square, scaled to 65% of the view's shorter side and
            // centred. Example: on a 60×32 px view, s = 20.8, dx = 19.6, dy = 5.6 and k ≈ 0.867.
            float s = Math.min(getWidth(), getHeight()) * 0.65f;
            float dx = (getWidth() - s) / 2f, dy = (getHeight() - s) / 2f;
            // The save/restore pair keeps this translate and scale from leaking into whatever
            // draws on the canvas afterwards.
            canvas.save(); canvas.translate(dx, dy); float k = s / 24f; canvas.scale(k, k);
            // Style is reset to STROKE on every draw because branch 2 switches the shared paint to
            // FILL for its dots. The stroke width is in glyph units, so it scales with k.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(active ? ui.accent : ui.muted);
            // Branch 0 draws a circle with two hands. Branch 1 draws three rows of split line
            // pairs. Branch 2 draws a rounded square with three diagonal dots. Branch 3 draws a
            // box with a header line, two top tabs and two short marks. Any other index draws a
            // page with three text lines.
            if (index == 0) { canvas.drawCircle(12,12,8.8f,paint); canvas.drawLine(12,6,12,12,paint); canvas.drawLine(12,12,16,14,paint); }
            else if (index == 1) { for(int i=0;i<3;i++){ float y=5+i*7; canvas.drawLine(3,y,10,y,paint); canvas.drawLine(14,y,21,y,paint);} }
            else if (index == 2) { canvas.drawRoundRect(3,3,21,21,4,4,paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(7,7,1.5f,paint); canvas.drawCircle(12,12,1.5f,paint); canvas.drawCircle(17,17,1.5f,paint); }
            else if (index == 3) { canvas.drawRoundRect(3,5,21,21,2,2,paint); canvas.drawLine(3,10,21,10,paint); canvas.drawLine(8,3,8,7,paint); canvas.drawLine(16,3,16,7,paint); canvas.drawLine(8,14,10,14,paint); canvas.drawLine(14,14,16,14,paint); }
            else { canvas.drawRoundRect(4,3,20,21,2,2,paint); canvas.drawLine(8,8,16,8,paint); canvas.drawLine(8,12,16,12,paint); canvas.drawLine(8,16,14,16,paint); }
            canvas.restore();
        }
    }
}
