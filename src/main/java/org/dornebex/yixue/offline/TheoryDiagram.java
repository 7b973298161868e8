/*
 * A custom View that draws one of three fixed diagrams selected by kind. Kind 2 is an eight-node
 * graph that links trigrams whose codes in the bundle differ in exactly one position; kind 0 and
 * any other value draw a four-node diamond whose captions list atoms from the bundle. All drawing
 * uses a fixed design space, 360 or 320 wide by 330 high, scaled uniformly to fit the view and
 * centred horizontally. Colours come from the appearance palette captured at construction, and the
 * bundle is read afresh on every draw.
 */
package org.dornebex.yixue.offline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

final class TheoryDiagram extends View {
    private final AppPalette colors;
    private final JSONObject bundle;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG |
            Paint.FILTER_BITMAP_FLAG);
    /**
     * Kind 2 selects the Hamming graph and kind 0 the first diamond; every other value draws the
     * second diamond.
     */
    private final int kind;
    private final float density;

    TheoryDiagram(Context context, JSONObject bundle, int kind) {
        super(context);
        this.colors = Appearance.palette(context);
        this.bundle = bundle;
        this.kind = kind;
        density = getResources().getDisplayMetrics().density;
        // The content description gives screen readers a text summary of the chosen diagram.
        setContentDescription(kind == 2 ?
                "八经卦汉明邻接图，连线表示一爻之差" :
                kind == 0 ?
                        "可比较关系集合的四元素菱形：键在上，震和艮居中，贯在下" :
                        "不相等关系集合的四元素菱形：离在上，兑和巽居中，黄在下");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float designWidth = kind == 2 ? 360f : 320f;
        float designHeight = 330f;
        // The smaller ratio keeps the whole design visible; a 640×330 view with kind 0 gets scale
        // min(2, 1) = 1 and is shifted right by (640 - 320) / 2 = 160, with no vertical offset.
        float scale = Math.min(getWidth() / designWidth,
                getHeight() / designHeight);
        // Saving and restoring keeps the scale and translation from leaking into later drawing on
        // the same canvas.
        canvas.save();
        canvas.translate((getWidth() - designWidth * scale) / 2f, 0f);
        canvas.scale(scale, scale);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
        if (kind == 2) {
            drawHamming(canvas);
        } else if (kind == 0) {
            drawFour(canvas, new String[]{"键", "震", "艮", "贯"});
        } else {
            drawFour(canvas, new String[]{"离", "兑", "巽", "黄"});
        }
        canvas.restore();
    }

    /**
     * Stroke style, width and colour are set on every call because node switches the shared paint
     * to fill.
     */
    private void line(Canvas canvas, float x1, float y1, float x2, float y2) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f);
        paint.setColor(colors.border);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    /**
     * The pill is 98 px wide and 54 px tall around the centre, with the glyph above and the
     * caption below. Horizontal centring depends on onDraw having already set centre alignment on
     * the shared paint.
     */
    private void node(Canvas canvas, float centerX, float centerY,
                      String glyph, String text, boolean wrapped) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colors.wash);
        canvas.drawRoundRect(centerX - 49, centerY - 26, centerX + 49,
                centerY + 28, 12, 12, paint);
        paint.setColor(colors.ink);
        paint.setTextSize(18);
        canvas.drawText(glyph, centerX, centerY - 3, paint);
        paint.setColor(colors.accent);
        paint.setTextSize(wrapped ? 13 : 11);
        canvas.drawText(text, centerX, centerY + 18, paint);
    }

    private void drawFour(Canvas canvas, String[] order) {
        // Points are the top, left, right and bottom corners of the diamond, and order[index] is
        // placed at point[index].
        float[][] point = {{160, 40}, {65, 165}, {255, 165}, {160, 290}};
        line(canvas, 160, 40, 65, 165);
        line(canvas, 160, 40, 255, 165);
        line(canvas, 65, 165, 160, 290);
        line(canvas, 255, 165, 160, 290);
        for (int index = 0; index < 4; index++) {
            JSONArray atoms = bundle.optJSONObject("spec")
                    .optJSONObject("trigramMeta").optJSONObject(order[index])
                    .optJSONArray("atoms");
            // The atoms are joined as a set; two atoms a and b give "{a, b}", and an empty array
            // gives "{}".
            StringBuilder text = new StringBuilder("{");
            for (int atom = 0; atom < atoms.length(); atom++) {
                if (atom > 0) text.append(", ");
                text.append(atoms.optString(atom));
            }
            text.append("}");
            node(canvas, point[index][0], point[index][1], order[index],
                    text.toString(), true);
        }
    }

    private void drawHamming(Canvas canvas) {
        // order[i] is drawn at point[i]: one node at the top, three per row on the two middle
        // rows, and one at the bottom.
        String[] order = {"键", "兑", "离", "巽", "震", "贯", "艮", "黄"};
        float[][] point = {{180, 30}, {55, 120}, {180, 120}, {305, 120},
                {55, 215}, {180, 215}, {305, 215}, {180, 300}};
        JSONObject trigrams = bundle.optJSONObject("corpus")
                .optJSONObject("trigrams");
        // Connect trigrams whose three-line codes differ in exactly one line.
        for (int first = 0; first < 8; first++) {
            for (int second = first + 1; second < 8; second++) {
                String firstCode = trigrams.optString(order[first]);
                String secondCode = trigrams.optString(order[second]);
                int difference = 0;
                for (int index = 0; index < 3; index++) {
                    if (firstCode.charAt(index) != secondCode.charAt(index)) {
                        difference++;
                    }
                }
                if (difference == 1) {
                    line(canvas, point[first][0], point[first][1],
                            point[second][0], point[second][1]);
                }
            }
        }
        // Nodes are drawn after all edges so their filled boxes cover the line ends at each
        // centre.
        for (int index = 0; index < 8; index++) {
            node(canvas, point[index][0], point[index][1], order[index],
                    trigrams.optString(order[index]), false);
        }
    }
}
