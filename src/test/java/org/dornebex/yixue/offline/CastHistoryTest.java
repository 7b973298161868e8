/*
 * Builds three casts, then drives the history list through a number-range filter, multi-select
 * into a new folder, and the folder view with pinning and reordering. It then renames and deletes
 * the folder and deletes all records through select-all. Progress is read from the count line and
 * from the stored casts and folders.
 */
package org.dornebex.yixue.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

public class CastHistoryTest extends AppRun {
  /**
   * The list's count line: its start gives shown and total records, and its end names the active
   * filter.
   */
  String count() {
    return app.casts.count.getText().toString();
  }

  @Test public void historyFiltersFoldersPinsAndDeletes() {
    start();
    cast("甲事", "123", "456", "789");
    cast("乙事", "123", "456", "334");
    cast("丙事", "123", "456", "776");
    click(app.navigation, "占卜");
    click("历史记录");
    assertTrue(count(), count().startsWith("共 3 / 3 条"));
    // A number range from the filter dialog.
    click("搜索筛选");
    type("开始编号", "2");
    type("结束编号", "3");
    click(dialog(), "应用筛选");
    // Numbers 2 to 3 leave two of the three records, and the line ends with that range.
    assertTrue(count(), count().startsWith("共 2 / 3 条") && count().endsWith("#2–3"));
    click("搜索筛选");
    click(dialog(), "重置筛选");
    assertTrue(count().startsWith("共 3 / 3 条"));
    // Two records into a new folder.
    ((View) find(app.root, "#1 · 甲事").getParent().getParent()).performLongClick();
    idle();
    // The long press on the first row's container started selection mode with that record
    // selected; this adds the second record.
    click("选择第 2 条占卜");
    click(app.root, "加入收藏夹");
    AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
    // The picker's neutral button opens the new-folder prompt; after the prompt, the picker's
    // positive button adds the selection.
    picker.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    idle();
    answerPrompt("要事");
    picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    JSONObject folder = app.store.list("folders").optJSONObject(0);
    assertEquals("要事", folder.optString("name"));
    click("清空");
    // The folder opened from the chooser, with pins and their order.
    click("选择收藏夹");
    pick(1);
    assertTrue(count(), count().startsWith("共 2 / 3 条 · 要事"));
    click(find(app.root, "#2 · 乙事").getRootView(), "置顶");
    click(app.root, "置顶");
    // Pinned records show the pin mark in their titles.
    assertTrue(screen(), screen().contains("#2 · 置顶 · 乙事") && screen().contains("#1 · 置顶 · 甲事"));
    click("下移");
    // Moving a pin down raises its pinOrder, here to 2.
    assertEquals(2, pinOrder("乙事"));
    // Rename and delete from the folder manager; the records stay.
    click("退出“要事”收藏夹，返回全部记录；长按切换收藏夹");
    click("选择收藏夹");
    pick(2);
    click("重命名");
    answerPrompt("大事");
    assertEquals("大事", app.store.list("folders").optJSONObject(0).optString("name"));
    click("删除收藏夹");
    positive();
    assertEquals(0, app.store.count("folders"));
    // Deleting the folder removes every membership from the records, but the records themselves
    // remain.
    assertEquals(0, app.store.list("casts").optJSONObject(0).optJSONArray("memberships").length());
    // Select all, then delete.
    click("查看全部占卜记录");
    click("全选");
    click("删除");
    positive();
    assertEquals(0, app.store.count("casts"));
  }

  /**
   * Reads the pinOrder of the first membership of the first cast with that subject, or returns -1
   * when no cast matches; it throws if that cast has no memberships.
   */
  int pinOrder(String subject) {
    for (int i = 0; i < app.store.list("casts").length(); i++) {
      JSONObject cast = app.store.list("casts").optJSONObject(i);
      if (cast.optString("subject").equals(subject)) return cast.optJSONArray("memberships").optJSONObject(0).optInt("pinOrder");
    }
    return -1;
  }
}
