/*
 * Walks the reader of 键 through a personal note that is added, edited and deleted, a local edit of
 * a line's original and translation, and a whole-record annotation whose \ref is shown as the
 * named hexagram and then followed as a link. Each step checks either the stored notes or the
 * subtitle and screen text.
 */
package org.dornebex.yixue.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ScriptureNotesTest extends AppRun {
  @Test public void notesAnnotationsEditsAndReferences() {
    start();
    click(app.navigation, "卦典");
    click("键");
    // A personal note on the whole record, then edited and deleted from its entry.
    recordMenu(0, "添加个人笔记");
    answerPrompt("我的体会");
    assertEquals("我的体会", app.store.list("notes").optJSONObject(0).optString("body"));
    click(app.content, "编辑我的笔记");
    click(dialog(), "修改这条笔记");
    answerPrompt("新的体会");
    assertEquals("新的体会", app.store.list("notes").optJSONObject(0).optString("body"));
    click(app.content, "编辑我的笔记");
    click(dialog(), "删除这条笔记");
    // Confirms the deletion asked about in the dialog, after which no notes remain.
    positive();
    assertEquals(0, app.store.count("notes"));
    // The original text edited on this device.
    recordMenu(1, "编辑原文与译文");
    type("原文", "潜龙，勿用。");
    type("译文", "龙潜藏着。");
    click("保存修改");
    assertEquals("键卦", app.subtitle.getText().toString());
    assertTrue(screen().contains("潜龙，勿用。") && screen().contains("龙潜藏着。"));
    // A whole-record annotation whose reference opens the hexagram it names.
    recordMenu(0, "添加整条注释");
    // The doubled backslash gives the single \ref{h-000000} that the screen shows as 参见黄卦.
    answerPrompt("参见\\ref{h-000000}");
    assertTrue(screen(), screen().contains("参见黄卦"));
    tapLink(app.content, "参见黄卦");
    assertEquals("黄卦", app.subtitle.getText().toString());
  }
}
