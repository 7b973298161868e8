/*
 * Casts once, then works through the record's page: editing notes, verifying with an occurrence
 * time, adding the record to a new folder and deleting it. The store is checked after each step.
 */
package org.dornebex.yixue.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class CastDetailTest extends AppRun {
  @Test public void detailEditsVerifiesFilesAndDeletes() {
    start();
    cast("出行", "123", "456", "789");
    type("问占事项", "远行");
    type("解读批注", "宜缓行");
    type("核验说明", "果然顺利");
    type("发生时间（ISO 8601，含时区）", "明天");
    click("保存批注与核验");
    // A time lacking a zone is refused with a dialog whose message opens with the request to
    // include one.
    assertTrue(String.valueOf(org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).startsWith("请填写包含时区的时间"));
    type("发生时间（ISO 8601，含时区）", "2026-10-17T08:00:00+08:00");
    // Position 1 of the outcome menu is stored as accurate.
    spinner(app.root, "核验结果").setSelection(1);
    click("保存批注与核验");
    JSONObject saved = app.store.list("casts").optJSONObject(0);
    assertEquals("远行", saved.optString("subject"));
    assertEquals("宜缓行", saved.optString("interpretation"));
    assertEquals("accurate", saved.optString("accuracy"));
    // The stored time is converted to UTC, so 08:00 at +08:00 becomes 00:00Z.
    assertEquals("2026-10-17T00:00:00Z", saved.optString("occurredAt"));
    // With no folder yet, one is made first, then ticked.
    click("加入 / 移出收藏夹");
    answerPrompt("旅途");
    AlertDialog folders = (AlertDialog) ShadowDialog.getLatestDialog();
    // Row 0 is the folder just made through the prompt; it is ticked, then the positive button
    // applies the choice.
    org.robolectric.Shadows.shadowOf(folders.getListView()).performItemClick(0);
    folders.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(1, app.store.list("casts").optJSONObject(0).optJSONArray("memberships").length());
    click("删除此记录");
    positive();
    assertEquals(0, app.store.count("casts"));
    assertEquals("随机数占卜 · 本地记录", app.subtitle.getText().toString());
  }
}
