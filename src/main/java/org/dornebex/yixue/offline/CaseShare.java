/*
 * Offers the export choices for case records and carries each one out. The four dialog entries map
 * by index to modes 0–3 of export. Mode 0 renders PNG or ZIP into the cache, mode 1 copies text,
 * mode 2 saves a TXT file, and mode 3 copies one image to the clipboard. Items are deep-copied
 * first, so later edits to the live records do not change what is exported. A single PNG goes to a
 * preview dialog that decides whether the temporary file is kept for saving or copying, or
 * deleted.
 */
package org.dornebex.yixue.offline;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** 用户选择的导出出口；具体格式与图片绘制、剪贴板写入仍由各自专门模块实现。 */
final class CaseShare {
    static void offer(MainActivity activity, JSONObject item) {
        List<JSONObject> one = Collections.singletonList(Json.copy(item));
        new AlertDialog.Builder(activity).setTitle("导出当前命例 · " + item.optString("name"))
            .setItems(new String[]{"四宫格图片 · PNG", "复制配卦文字 · 供 AI 解读",
                "配卦文字文件 · TXT", "复制四宫格图片到剪贴板"}, (dialog, which) -> export(activity, one, which))
            .setNegativeButton("取消", null).show();
    }

    static void export(MainActivity activity, List<JSONObject> items, int mode) {
        if (items.isEmpty()) { activity.ui.toast("请先选择要导出的命例。"); return; }
        List<JSONObject> chosen = new ArrayList<>();
        for (JSONObject item : items) chosen.add(Json.copy(item));
        // One record gives a name built from the case name; three records give "八字命例-所选3条"; both
        // end with "-四柱配卦".
        String base = (chosen.size()==1 ? CaseExport.filename(chosen.get(0).optString("name"))
            : "八字命例-所选" + chosen.size() + "条") + "-四柱配卦";
        // Mode 3 streams a single snapshot straight into the clipboard, so no temporary file is
        // made.
        if (mode == 3) {
            if (chosen.size() != 1) { activity.ui.toast("复制图片请只选择一条命例；多条仍可导出图片 ZIP。"); return; }
            ImageClipboard.copy(activity, "八字命例配卦", output ->
                CaseImage.write(CaseExport.snapshots(chosen, activity.lib).get(0), output));
        } else if (mode == 0) {
            activity.work("正在生成 " + chosen.size() + " 条命例的四宫格图片", () -> {
                List<JSONObject> shots = CaseExport.snapshots(chosen, activity.lib);
                File dir = new File(activity.getCacheDir(), "case-exports");
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法准备导出目录。");
                // Before each render, "export-" files in the cache folder older than 86,400,000 ms
                // (24 × 60 × 60 × 1000, one day) are removed, so earlier exports that were never
                // claimed do not pile up.
                File[] old = dir.listFiles();
                if (old != null) for (File file : old)
                    if (file.isFile() && file.getName().startsWith("export-") && System.currentTimeMillis() - file.lastModified() > 86_400_000L) file.delete();
                // The suffix must agree with how the result is handled below: one record gives a
                // PNG to preview, and several give a ZIP to save.
                File artifact = File.createTempFile("export-", chosen.size()==1 ? ".png" : ".zip", dir);
                try (OutputStream output = new BufferedOutputStream(new FileOutputStream(artifact))) {
                    // Progress callbacks are posted through the activity's handler, and the dialog
                    // is updated only if one is still showing.
                    CaseImage.writeSelection(shots, output, completed -> activity.handler.post(() -> {
                        if (activity.progress != null) activity.progress.setMessage("正在生成四宫格图片 " + completed + " / " + chosen.size());
                    }));
                } catch (Throwable error) { artifact.delete(); throw error; }
                return artifact;
            }, artifact -> {
                if (chosen.size() == 1) preview(activity, artifact, base + ".png");
                else activity.saveFile(base + ".zip", "application/zip", artifact);
            });
        } else activity.work("正在整理所选命例与配卦", () -> CaseExport.text(CaseExport.snapshots(chosen, activity.lib)), text -> {
            if (mode == 1) TextExport.copy(activity, "八字命例与配卦", base, text);
            else activity.saveFile(base + ".txt", "text/plain", text);
        });
    }

    private static void preview(MainActivity activity, File artifact, String filename) {
        // An inSampleSize of 2 decodes the PNG at half width and half height, a quarter of the
        // pixels, which keeps memory use down; the saved file stays at full size.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeFile(artifact.getAbsolutePath(), options);
        // If decoding fails, the artifact is deleted here because no dialog will exist to clean it
        // up.
        if (bitmap == null) { artifact.delete(); activity.error("无法预览导出图片，请重试。"); return; }
        ScrollView scrollView = new ScrollView(activity);
        ImageView view = new ImageView(activity); view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER); view.setImageBitmap(bitmap);
        view.setContentDescription("年、月在上，日、时在下的四柱配卦图片预览");
        scrollView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // A one-element array is used because the button lambdas must change it and captured
        // locals must be effectively final. A button that takes over the artifact sets it, so the
        // dismiss handler leaves the file alone.
        final boolean[] claimed = {false};
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("四宫格配卦图片").setView(scrollView)
            .setNegativeButton("取消", null)
            .setNeutralButton("复制图片", (parent, which) -> {
                claimed[0] = true;
                // After copying, the artifact is deleted in the finally block, whether or not the
                // stream copy succeeds.
                ImageClipboard.copy(activity, "八字命例配卦", output -> {
                    try (InputStream input = new FileInputStream(artifact)) {
                        byte[] buffer = new byte[16_384];
                        for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
                    } finally { artifact.delete(); }
                });
            })
            .setPositiveButton("保存 PNG", (parent, which) -> {
                claimed[0] = true;
                activity.saveFile(filename, "image/png", artifact);
            }).create();
        dialog.setOnDismissListener(ignored -> {
            // The drawable is cleared before recycle so the view never draws a recycled bitmap.
            view.setImageDrawable(null); bitmap.recycle();
            if (!claimed[0]) artifact.delete();
        });
        dialog.show();
    }
}
