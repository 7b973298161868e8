/*
 * Runs the data-management pages end to end: the profile case, pillar research notes, the notes
 * overview, theme switching, phrase candidates, global replace, backup and restore, and the about
 * page. open() answers the system file picker the way saved() answers the saver, so imports read a
 * temp file the test wrote. Several checks read the store directly to confirm what the screens
 * saved.
 */
package org.dornebex.yixue.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DataJobsTest extends AppRun {
  /** Answers the system file picker with a file holding the given text. */
  void open(String content) throws Exception {
    // Waits for the app to ask for a document, then replies with a temp file holding the content
    // as UTF-8.
    until(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
    Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
    File source = File.createTempFile("picked", ".json");
    Files.write(source.toPath(), content.getBytes(StandardCharsets.UTF_8));
    shadowOf(app).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
    idle();
  }

  @Test public void profileCaseIsFilledShownAndShared() throws Exception {
    start();
    click(app.navigation, "资料");
    click("我的八字");
    click("填写我的八字");
    // The birth is set on the shared active birth and recomputed by hand, as on the new-case page.
    app.cases.activeBirth.date = "1990-05-17";
    app.cases.activeBirth.time = "08:30";
    app.cases.activeBirth.changed.run();
    until(() -> screen().contains("已自动排柱："));
    click("保存命例");
    until(() -> app.subtitle.getText().toString().equals("我的八字"));
    assertTrue(screen(), screen().contains("庚午") && screen().contains("导出图片 / 复制配卦文字"));
    // ensureProfileCase returns the id already stored under meta profile.
    assertEquals(app.store.get("meta", "profile").optString("caseId"), app.store.ensureProfileCase());
    click("导出图片 / 复制配卦文字");
    // Item 1 of the share list copies text, and item 3 copies an image.
    pick(1);
    assertTrue(clipboardText().contains("庚午"));
    click("导出图片 / 复制配卦文字");
    pick(3);
    assertTrue(readImage(clipboardImage()).getWidth() > 0);
    // A pillar opens its hexagram on the correspondence tab.
    click("年柱");
    // The year pillar opens its hexagram on the correspondence tab, where this pillar is seventh
    // of the sixty.
    assertTrue(screen(), screen().contains("干支与卦象") && screen().contains("庚午 · 六十甲子第 7 位"));
  }

  @Test public void pillarResearchNotesAcrossTheIndexAndTheHexagram() {
    start();
    click(app.navigation, "资料");
    click("四柱批注");
    click("添加键年卦批注");
    answerPrompt("甲子年的研究");
    // One year note is counted across all 60 groups, and searching its text keeps only the group
    // holding it.
    assertTrue(screen().contains("60 / 60 个甲子分组 · 1 条年卦批注"));
    type("搜索干支、卦名、序号或批注", "研究");
    assertTrue(screen().contains("1 / 60 个甲子分组"));
    // Edit is searched from the window root, so the button inside the note card is found.
    click(app.content.getRootView(), "编辑");
    answerPrompt("甲子年的新研究");
    // A long press on the note text opens its action menu, which holds the copy item.
    find(app.root, "甲子年的新研究").performLongClick();
    idle();
    click("复制文字");
    // The copied text starts with pillar, hexagram and kind on one line, then gives the note body.
    assertTrue(clipboardText(), clipboardText().startsWith("甲子 · 键卦 · 年卦\n甲子年的新研究"));
    // The same note inside the hexagram's correspondence tab.
    click("查看甲子对应卦象与批注");
    assertTrue(screen().contains("年卦 · 1") && screen().contains("甲子年的新研究"));
    click("删除");
    positive();
    assertTrue(screen().contains("年卦 · 0"));
  }

  @Test public void researchNotesOverviewSearchesEachKind() {
    start();
    click(app.navigation, "卦典");
    click("键");
    recordMenu(0, "添加个人笔记");
    answerPrompt("经文笔记");
    cast("出行", "123", "456", "789");
    type("解读批注", "占卜批注");
    click("保存批注与核验");
    // A Yilin note is written straight into meta so that kind has an entry to show.
    app.store.save("meta", "yilin-notes", Json.obj("entries", new JSONArray().put(Json.obj("id", "n1",
        "recordId", "yilin:111111:000000", "body", "易林笔记一", "quote", ""))));
    click(app.navigation, "资料");
    click("研究笔记");
    assertTrue(screen().contains("经文笔记"));
    type("检索笔记", "没有");
    // A search with no match shows the empty message; clearing it restores the list before
    // switching kinds.
    assertTrue(screen().contains("暂无符合条件的笔记。"));
    type("检索笔记", "");
    click("易林");
    assertTrue(screen().contains("易林笔记一"));
    // Some visible view's whole text is exactly the Yilin note label, not merely part of a longer
    // text.
    assertTrue(texts(app.root).contains("易林笔记"));
    click("占卜");
    assertTrue(screen().contains("占卜批注"));
    // Tapping the cast note opens its record page.
    click("出行");
    assertEquals("占卜记录与核验", app.subtitle.getText().toString());
  }

  @Test public void appearanceRecreatesInTheChosenPalette() {
    start();
    click(app.navigation, "资料");
    click("主题模式");
    // Item 2 stores dark mode and recreates the activity, so app is taken again from the
    // controller and allowed to load before the palette is checked.
    pick(2);
    app = controller.get();
    until(() -> app.lib != null && app.current != null);
    assertEquals("dark", Appearance.mode(app));
    assertTrue(app.ui.colors.dark);
    // The root background must equal the dark palette's background colour.
    assertEquals(new AppPalette(true).bg, ((android.graphics.drawable.ColorDrawable) app.root.getBackground()).getColor());
  }

  @Test public void phraseCandidatesShowOnJudgmentPages() {
    start();
    click(app.navigation, "资料");
    click("固定组合语句");
    click("巽卦 · 编辑候选");
    // Each line becomes a separate candidate, and both appear joined with the judgment phrase on
    // 井's page.
    type("作为下卦的内容候选（每行一条）", "受不了\n忍不住");
    click("全局保存到本机");
    click(app.navigation, "卦典");
    click("井");
    assertTrue(screen().contains("受不了一成不变") && screen().contains("忍不住一成不变"));
  }

  @Test public void globalReplacePreviewsAndApplies() {
    start();
    click(app.navigation, "资料");
    click("全局替换原文 / 译文");
    type("查找文字", "利牝马之贞");
    type("替换为", "利于母马之贞");
    click("查询并预览替换");
    // The preview finds one match and ticks it by default; applying it then asks for a
    // confirmation.
    assertTrue(screen(), screen().contains("找到 1 项，已勾选 1 项"));
    click("应用勾选的替换");
    positive();
    JSONObject judgment = app.lib.node("h-000000").optJSONArray("records").optJSONObject(0);
    // The first record of h-000000 now reads with the replacement.
    assertTrue(app.lib.original(judgment).startsWith("元亨，利于母马之贞。"));
  }

  @Test public void backupExportsImportsAndRestores() throws Exception {
    start();
    cast("出行", "123", "456", "789");
    click(app.navigation, "资料");
    click("备份、导入与恢复");
    click("导出完整备份");
    String backup = saved(".json");
    JSONObject cast = app.store.list("casts").optJSONObject(0);
    app.store.delete("casts", cast.optString("id"));
    // Merge brings the record back.
    click("导入完整备份");
    // The picked backup leads to a choice dialog whose neutral button merges, which brings the
    // deleted cast back.
    open(backup);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    idle();
    assertEquals(1, app.store.count("casts"));
    // Replace drops what came after the backup.
    app.store.save("folders", "f1", Json.obj("id", "f1", "name", "新收藏夹"));
    click("导入完整备份");
    open(backup);
    // Replace needs two confirmations; afterwards the folder saved since the backup is gone.
    positive();
    positive();
    assertEquals(0, app.store.count("folders"));
    // Restoring the state before that import brings the folder back.
    click("恢复到上次导入之前");
    // Restoring puts back the state saved before the last import, folder included.
    positive();
    assertEquals(1, app.store.count("folders"));
    // A website notes file and the notes export.
    click("导入网站资料或单独导出文件");
    // A bare JSON array of notes in the website format is imported by id, each note anchored to a
    // quote in a record.
    open(new JSONArray().put(Json.obj("id", "w1", "body", "网站笔记", "anchor",
        Json.obj("hexagramId", "h-111111", "recordId", "h-111111:1", "side", "original", "start", 0, "end", 2, "quote", "元亨"))).toString());
    positive();
    assertEquals("网站笔记", app.store.get("notes", "w1").optString("body"));
    click("导出全部笔记（兼容网站格式）");
    assertTrue(saved(".json").contains("网站笔记"));
  }

  @Test public void aboutShowsTheVersionAndSources() throws Exception {
    start();
    click(app.navigation, "资料");
    click("关于应用");
    String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
    assertTrue(screen().contains("易学 · 离线版 " + version));
    // The about page shows the package's version name and the bundle's capturedAt value.
    assertTrue(screen().contains("公开资料快照：" + app.lib.bundle.optString("capturedAt")));
  }
}
