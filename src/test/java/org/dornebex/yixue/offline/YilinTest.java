/*
 * Walks the 焦氏易林 reader through a note, a local annotation, a local edit of a verse, the jump from
 * a verse to its line text, multi-select with a text export, and the operator chapters with the
 * swap that turns a verse around. verse() finds a card from its visible title, so most steps are
 * aimed by text alone.
 */
package org.dornebex.yixue.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class YilinTest extends AppRun {
  /** The card of the verse whose title is shown. */
  View verse(String title) {
    View view = find(app.root, title);
    // The card sits three parents above its title view; a change in the card's nesting breaks
    // every lookup here.
    for (int i = 0; i < 3; i++) view = (View) view.getParent();
    return view;
  }

  @Test public void browseAnnotateEditSwapAndExport() {
    start();
    click(app.navigation, "卦典");
    click("焦氏易林");
    // A personal note, a local annotation and a local edit of the original.
    click(verse("键之大有"), "笔记");
    answerPrompt("个人的读法");
    assertTrue(screen().contains("个人的读法"));
    click(verse("键之大有"), "更多");
    popup("添加本机注释");
    answerPrompt("本机的注释");
    assertTrue(screen().contains("本机的注释"));
    click(verse("键之大有"), "更多");
    popup("修改原文");
    answerPrompt("改过的林辞");
    assertTrue(screen().contains("改过的林辞"));
    // One changing line leads to the line text of the base.
    click(verse("键之大有"), "更多");
    popup("查看对应爻辞");
    assertEquals("键卦", app.subtitle.getText().toString());
    assertEquals("h-111111:6", app.reader.focusRecord);
    app.onBackPressed();
    idle();
    // Multi-select and export.
    verse("键之大有").performLongClick();
    idle();
    click(verse("键之键"), "选择本条林辞");
    click(app.readingTools, "导出");
    pick(0);
    pick(0);
    String text = saved(".txt");
    // The export uses the locally edited text and includes both selected verses.
    assertTrue(text, text.contains("改过的林辞") && text.contains("键之键"));
    // Operator chapters are coded Φ, and swapping turns a verse around.
    click("演化算子");
    assertTrue(screen().contains("Φ00"));
    click("本卦之卦");
    click(verse("键之大有"), "互换 ⇄");
    // After the swap only one verse is visible, shown under the reversed title.
    assertEquals(1, app.yilin.visible.size());
    assertTrue(screen().contains("大有之键"));
  }
}
