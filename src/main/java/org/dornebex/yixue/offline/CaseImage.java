/*
 * Renders one snapshot shaped like CaseExport.snapshots output into a 1440-pixel-wide PNG. The
 * image has a header (name, English name, birth text), a 2×2 grid of pillar cards, and two footer
 * lines. Both height and draw build a fresh Header from the same item, so the bitmap size matches
 * what is drawn. writeSelection writes one PNG directly or packs several into a ZIP.
 */
package org.dornebex.yixue.offline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class CaseImage {
  static final int WIDTH = 1440;
  private static final int INK = 0xff1d2436;
  private static final int MUTED = 0xff606b80;
  private static final int ACCENT = 0xff41549d;
  private static final int BORDER = 0xffdce2ee;

  private static final class Header {
    final StaticLayout title, english, birth;
    final int englishY, birthY, top;

    Header(JSONObject value) {
      title = layout(value.optString("name"), WIDTH - 144, 54, INK, true, 2);
      english = value.optString("englishName").isEmpty() ? null :
          layout(value.optString("englishName"), WIDTH - 144, 28, MUTED, false, 1);
      birth = layout(value.optString("birth"), WIDTH - 144, 28, MUTED, false, 4);
      englishY = 102 + title.getHeight() + 24;
      birthY = englishY + (english == null ? 0 : english.getHeight() + 14);
      // For example, with a 70 px title, a 36 px English line and 72 px of birth text, englishY is
      // 196, birthY is 246 and top is max(320, 358) = 358.
      top = Math.max(320, birthY + birth.getHeight() + 40);
    }
  }

  static void write(JSONObject item, OutputStream out) throws IOException {
    int height = height(item);
    Bitmap bitmap = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888);
    // The finally block recycles the bitmap, releasing its pixels even when drawing or compression
    // fails.
    try {
      draw(new Canvas(bitmap), item);
      // PNG is lossless, so the quality argument has no effect; a false return becomes an
      // IOException.
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
        throw new IOException("未能生成命例图片。");
      }
    } finally { bitmap.recycle(); }
  }

  static void writeSelection(List<JSONObject> cases, OutputStream out,
                             IntConsumer progress) throws IOException {
    if (cases.isEmpty()) throw new IllegalArgumentException("请先选择命例。");
    // A single case is written as a bare PNG, not a one-entry archive; level 0 below stores
    // entries without deflate.
    if (cases.size() == 1) { write(cases.get(0), out); progress.accept(1); return; }
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      zip.setLevel(0);
      for (int i = 0; i < cases.size(); i++) {
        JSONObject item = cases.get(i);
        // The four-digit position prefix keeps entries in selection order and distinct even when
        // two cases share a name.
        zip.putNextEntry(new ZipEntry(
            String.format(Locale.ROOT, "%04d-", i + 1) +
                CaseExport.filename(item.optString("name")) + "-四柱配卦.png"));
        write(item, zip);
        zip.closeEntry();
        // progress receives the number finished so far, from 1 up to cases.size().
        progress.accept(i + 1);
      }
    }
  }

  static StaticLayout layout(String raw, int width, int size, int color,
                             boolean bold, int max) {
    TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    paint.setColor(color); paint.setTextSize(size);
    paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    // Text longer than max lines ends in an ellipsis, so each text block has a bounded height.
    return StaticLayout.Builder.obtain(raw, 0, raw.length(), paint, width)
        .setIncludePad(false).setLineSpacing(6, 1.12f).setMaxLines(max)
        .setEllipsize(TextUtils.TruncateAt.END)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
  }

  static void place(Canvas canvas, StaticLayout text, int x, int y) {
    canvas.save(); canvas.translate(x, y); text.draw(canvas); canvas.restore();
  }

  static int text(Canvas canvas, String raw, int x, int y, int width, int size,
                  int color, boolean bold, int max) {
    StaticLayout layout = layout(raw, width, size, color, bold, max);
    place(canvas, layout, x, y);
    return layout.getHeight();
  }

  static int gridTop(JSONObject item) { return new Header(item).top; }

  static int height(JSONObject item) {
    // 1040 covers two 418 px card rows with a 28 px gap (ending at top + 864), plus the footer
    // lines at top + 910 and top + 960.
    return gridTop(item) + 1040;
  }

  static void draw(Canvas canvas, JSONObject item) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    canvas.drawColor(0xfff6f7fb);
    text(canvas, "易学 · 四柱配卦", 72, 48, WIDTH - 144, 28, ACCENT, true, 1);
    Header header = new Header(item);
    place(canvas, header.title, 72, 102);
    if (header.english != null) place(canvas, header.english, 72, header.englishY);
    place(canvas, header.birth, 72, header.birthY);
    JSONArray pillars = item.optJSONArray("pillars");
    int top = header.top;
    for (int i = 0; i < 4; i++) {
      JSONObject pillar = pillars.optJSONObject(i);
      // Column is i % 2 and row is i / 2, so year is top-left, month top-right, day bottom-left
      // and hour bottom-right. For example, i = 3 gives x = 734, and its right edge 734 + 634 =
      // 1368 leaves the same 72 px margin as the left.
      int x = 72 + (i % 2) * 662, y = top + (i / 2) * 446;
      paint.setColor(0xffffffff); paint.setStyle(Paint.Style.FILL);
      canvas.drawRoundRect(x, y, x + 634, y + 418, 26, 26, paint);
      paint.setColor(BORDER); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2);
      canvas.drawRoundRect(x, y, x + 634, y + 418, 26, 26, paint);
      // The style goes back to FILL after the stroke, so gua's bars and the divider rectangle are
      // drawn filled.
      paint.setStyle(Paint.Style.FILL);
      text(canvas, pillar.optString("label"), x + 32, y + 30, 200, 30, MUTED, true, 1);
      text(canvas, pillar.optBoolean("known") ? pillar.optString("value") : "未详",
          x + 444, y + 22, 158, 44, ACCENT, true, 1);
      if (pillar.optBoolean("known")) {
        gua(canvas, pillar.optString("code"), x + 36, y + 142, 2.6f, paint);
        text(canvas, pillar.optString("hexagram") + "卦", x + 218, y + 130,
            384, 44, INK, true, 2);
        text(canvas, "上卦：" + pillar.optString("upper") + "卦\n下卦：" +
                pillar.optString("lower") + "卦", x + 218, y + 250, 384,
            30, MUTED, false, 2);
        paint.setColor(BORDER);
        canvas.drawRect(x + 32, y + 352, x + 602, y + 354, paint);
        text(canvas, "自下而上：" + pillar.optString("code"), x + 32, y + 370,
            634 - 64, 26, MUTED, false, 1);
      } else {
        text(canvas, "时柱未详", x + 36, y + 166, 634 - 72, 40, INK, true, 1);
        text(canvas, "不推定出生时刻，不排时卦", x + 36, y + 244, 634 - 72, 28,
            MUTED, false, 2);
      }
    }
    text(canvas, "上排：年 · 月    下排：日 · 时", 72, top + 910, WIDTH - 144,
        28, ACCENT, true, 1);
    text(canvas, "卦名与配卦取自当前本机资料 · 编码自下而上，1 为阳爻，0 为阴爻",
        72, top + 960, WIDTH - 144, 25, MUTED, false, 2);
  }

  // Draws the six lines top to bottom from a bottom-up code: '1' solid, '0' broken.
  static void gua(Canvas canvas, String code, float x, float y,
                  float scale, Paint paint) {
    if (!code.matches("[01]{6}")) throw new IllegalArgumentException("命例卦画编码无效。");
    paint.setColor(INK);
    for (int i = 0; i < 6; i++) {
      float py = y + (i * 9 + (i >= 3 ? 5 : 0)) * scale;
      // i counts from the top, so the top line reads the last character. A solid line spans 50
      // units; a broken one is two 20-unit bars with a 10-unit gap.
      if (code.charAt(5 - i) == '1') {
        canvas.drawRect(x, py, x + 50 * scale, py + 4 * scale, paint);
      } else {
        canvas.drawRect(x, py, x + 20 * scale, py + 4 * scale, paint);
        canvas.drawRect(x + 30 * scale, py, x + 50 * scale, py + 4 * scale, paint);
      }
    }
  }
}
