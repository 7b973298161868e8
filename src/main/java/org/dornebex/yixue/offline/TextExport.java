/*
 * Shows an export menu for a piece of content: copy as text, save as TXT, Markdown or JSON, and,
 * when an image action is supplied, copy an image. Each format's text comes from a Supplier
 * invoked only for the chosen option, inside host.work. The result is then either copied or saved
 * with a matching name and MIME type. copy offers a TXT save instead when the text is too large
 * for the clipboard.
 */
package org.dornebex.yixue.offline;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

final class TextExport {
    static void copy(MainActivity host, String title, String stem,
                     String content) {
        // The limit counts UTF-8 bytes rather than characters; 300,000 Chinese characters at 3
        // bytes each come to 900,000 bytes and take the save path.
        if (content.getBytes(StandardCharsets.UTF_8).length > 700_000) {
            host.confirm("文本超过剪贴板适合的长度",
                    "可将完整内容保存为 TXT 文件，再交给 AI；不会截断任何记录。",
                    () -> host.saveFile(stem + ".txt", "text/plain", content));
            return;
        }
        ((ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(title, content));
        host.ui.toast("已复制文本，可直接粘贴给 AI。");
    }

    static void offer(MainActivity host, String title, String stem,
                      Supplier<String> plain, Supplier<String> markdown,
                      Supplier<String> json) {
        // Passing a null image action yields the four-item menu.
        offer(host, title, stem, plain, markdown, json, null);
    }

    static void offer(MainActivity host, String title, String stem,
                      Supplier<String> plain, Supplier<String> markdown,
                      Supplier<String> json, Runnable copyImage) {
        String[] choices = copyImage == null ?
                new String[]{"复制文本到剪贴板 · 可粘贴给 AI",
                        "导出 TXT 文本文件", "导出 Markdown 文件",
                        "导出 JSON · 可重新导入"} :
                new String[]{"复制文本到剪贴板 · 可粘贴给 AI",
                        "导出 TXT 文本文件", "导出 Markdown 文件",
                        "导出 JSON · 可重新导入", "复制图片到剪贴板"};
        new AlertDialog.Builder(host).setTitle(title)
                .setItems(choices, (dialog, which) -> {
                    // Index 4 exists only in the five-item list, so copyImage is non-null whenever
                    // this branch runs.
                    if (which == 4) {
                        copyImage.run();
                        return;
                    }
                    // Choices 0 and 1 share the plain-text supplier, 2 uses Markdown, and 3 uses
                    // JSON.
                    host.work("正在整理导出内容", () -> which == 0 || which == 1 ?
                                    plain.get() : which == 2 ? markdown.get() : json.get(),
                            content -> {
                        // Choice 0 copies the text; the others save stem plus .txt, .md or .json
                        // with MIME type text/plain, text/markdown or application/json.
                        if (which == 0) copy(host, title, stem, content);
                        else host.saveFile(stem + (which == 1 ? ".txt" :
                                        which == 2 ? ".md" : ".json"),
                                which == 1 ? "text/plain" :
                                        which == 2 ? "text/markdown" :
                                                "application/json", content);
                    });
                }).setNegativeButton("取消", null).show();
    }
}
