/*
 * Draws a small line icon for a clickable action, picking the shapes by a kind string and stroking
 * them in ui.accent. The constructor uses the description for accessibility and the tooltip, and
 * runs the supplied Runnable on click. onDraw centres a 24-unit drawing grid in the view, scales
 * it to ui.dp(24), and draws the shapes for the matching kind. Unknown kinds fall back to three
 * lines with dots.
 */
package org.dornebex.yixue.offline;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

final class ActionIcon extends View {
  /**
   * onDraw compares this with equals in every branch, so it must not be null.
   */
  final String kind;
  final Ui ui;
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  ActionIcon(MainActivity activity, String kind, String description, Runnable action) {
    super(activity);
    ui = activity.ui;
    this.kind = kind;
    // The same text serves screen readers and the tooltip.
    setContentDescription(description);
    setTooltipText(description);
    setFocusable(true);
    setBackground(ui.ripple(ui.wash, 24, false));
    setOnClickListener(view -> action.run());
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Shape coordinates are written on a 24×24 grid. Translating to the centred offset and scaling
    // by size/24 maps them to the real size. For a 120×96 px view where ui.dp(24) is 72, left is
    // 24, top is 12 and the scale factor is 3.
    float size = ui.dp(24), left = (getWidth() - size) / 2f, top = (getHeight() - size) / 2f;
    canvas.save();
    canvas.translate(left, top);
    canvas.scale(size / 24f, size / 24f);
    paint.setColor(ui.accent);
    // The style is reset on every draw because the glossary, replace, about and fallback branches
    // leave the shared paint in FILL. Without the reset, every outline on the next frame would be
    // filled.
    paint.setStyle(Paint.Style.STROKE);
    // Stroke width is in grid units, so it grows with the scale, for example 5.4 px at scale 3.
    paint.setStrokeWidth(1.8f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    if (kind.equals("guide")) {
      canvas.drawLine(3, 8, 12, 3, paint); canvas.drawLine(12, 3, 21, 8, paint); canvas.drawLine(21, 8, 12, 13, paint); canvas.drawLine(12, 13, 3, 8, paint);
      canvas.drawArc(6, 8, 18, 21, 0, 180, false, paint); canvas.drawLine(21, 8, 21, 18, paint);
    } else if (kind.equals("glossary")) {
      // Text size 20 and baseline y 20 are also grid units, so the glyph fills most of the 24-unit
      // box.
      paint.setStyle(Paint.Style.FILL); paint.setTextSize(20); paint.setTypeface(Typeface.create("serif", Typeface.BOLD)); canvas.drawText("字", 2, 20, paint);
    } else if (kind.equals("profile")) {
      canvas.drawCircle(12, 7, 4, paint); canvas.drawArc(4, 13, 20, 29, 180, 180, false, paint);
    } else if (kind.equals("pillarNotes")) {
      for (int i = 0; i < 4; i++) canvas.drawLine(3+i*6, 3, 3+i*6, 17, paint);
      canvas.drawLine(2, 21, 22, 21, paint); canvas.drawLine(16, 15, 22, 9, paint);
    } else if (kind.equals("phrases")) {
      canvas.drawRoundRect(2, 5, 10, 19, 2, 2, paint); canvas.drawRoundRect(14, 5, 22, 19, 2, 2, paint); canvas.drawLine(8, 12, 16, 12, paint);
    } else if (kind.equals("export")) {
      canvas.drawRect(3, 3, 16, 21, paint); canvas.drawLine(10, 11, 22, 11, paint); canvas.drawLine(18, 7, 22, 11, paint); canvas.drawLine(22, 11, 18, 15, paint);
    } else if (kind.equals("replace")) {
      canvas.drawLine(3, 5, 21, 5, paint); canvas.drawLine(21, 5, 17, 2, paint); canvas.drawLine(3, 19, 21, 19, paint); canvas.drawLine(3, 19, 7, 22, paint);
      paint.setStyle(Paint.Style.FILL); paint.setTextSize(10); canvas.drawText("A B", 3, 16, paint);
    } else if (kind.equals("about")) {
      canvas.drawCircle(12, 12, 9, paint); canvas.drawLine(12, 11, 12, 18, paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12, 7, 1, paint);
    } else if (kind.equals("book")) {
      canvas.drawRect(3, 4, 21, 20, paint); canvas.drawLine(12, 4, 12, 20, paint); canvas.drawLine(6,8,9,8,paint); canvas.drawLine(15,8,18,8,paint);
    } else if (kind.equals("notes")) {
      canvas.drawRoundRect(4, 3, 20, 21, 2, 2, paint); canvas.drawLine(8, 8, 16, 8, paint); canvas.drawLine(8, 12, 16, 12, paint); canvas.drawLine(8, 16, 13, 16, paint);
    } else if (kind.equals("backup")) {
      canvas.drawArc(3, 3, 21, 21, -160, 320, false, paint); canvas.drawLine(12, 6, 12, 17, paint); canvas.drawLine(8, 13, 12, 17, paint); canvas.drawLine(12, 17, 16, 13, paint);
    } else if (kind.equals("history")) {
      canvas.drawArc(3, 3, 21, 21, -160, 320, false, paint); canvas.drawLine(3,3,3,8,paint); canvas.drawLine(3,8,8,8,paint); canvas.drawLine(12,7,12,12,paint); canvas.drawLine(12,12,16,14,paint);
    } else if (kind.equals("search")) {
      canvas.drawCircle(10, 10, 6, paint); canvas.drawLine(14.5f, 14.5f, 20, 20, paint);
    } else if (kind.equals("add")) {
      canvas.drawLine(12, 4, 12, 20, paint); canvas.drawLine(4, 12, 20, 12, paint);
    } else if (kind.equals("calendar")) {
      canvas.drawRect(4, 5, 20, 21, paint); canvas.drawLine(4, 10, 20, 10, paint); canvas.drawLine(8, 3, 8, 7, paint); canvas.drawLine(16, 3, 16, 7, paint);
    } else {
      canvas.drawLine(4, 6, 20, 6, paint); canvas.drawLine(4, 12, 20, 12, paint); canvas.drawLine(4, 18, 20, 18, paint);
      paint.setStyle(Paint.Style.FILL); canvas.drawCircle(9, 6, 2.7f, paint); canvas.drawCircle(16, 12, 2.7f, paint); canvas.drawCircle(11, 18, 2.7f, paint);
    }
    // Undoes the translate and scale so later drawing on this canvas is unaffected.
    canvas.restore();
  }
}
