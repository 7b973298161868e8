/*
 * Exercises the reading pages: the flow page's four pillars and calendar-rule switch, the index
 * search by text and ganzhi, a hexagram's grouped records, glossary search and editing, and the
 * date lookup. Expected text is computed from the app's own calendar and library where possible,
 * so the checks follow the current time.
 */
package org.dornebex.yixue.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ContentTest extends AppRun {
  @Test public void flowShowsTheFourPillarsAndSwitchesRule() {
    start();
    WidgetCalendar calendar = app.flowCalendar;
    // The pillars for now under the lunar rule are what the page should show, each with its upper
    // trigram and hexagram name.
    String[] pillars = calendar.pillars(Instant.now(), "lunar");
    String shown = screen();
    for (String pillar : pillars) {
      assertTrue(pillar, shown.contains(pillar + " · 上" + app.lib.pillar(pillar).optString("upper")));
      assertTrue(shown.contains(app.lib.name(app.lib.pillar(pillar)) + "卦"));
    }
    assertTrue(shown.contains("农历：" + calendar.lunarDate(Instant.now())));
    // The year pillar, with its structure and ganzhi tabs.
    JSONObject year = app.lib.pillar(pillars[0]);
    // The year pillar's card is found by its content description, which joins position, pillar and
    // hexagram.
    click("年柱，" + pillars[0] + "，" + app.lib.name(year) + "卦");
    assertTrue(screen().contains("年柱 · " + pillars[0] + " · " + app.lib.name(year) + "卦"));
    click("结构生成");
    // The structure tab adds exactly one math view.
    assertEquals(1, app.mathViews.size());
    click("干支对应");
    assertTrue(screen().contains(pillars[0] + " · 六十甲子第 ") && screen().contains("四柱位置研究批注"));
    click("历法：农历换年换月  ▾");
    ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    // Item 1 of the rule list is stored as solar-terms in settings and changes the month pillar
    // shown, index 1.
    shadowOf(choices).performItemClick(1);
    idle();
    assertEquals("solar-terms", app.store.get("meta", "settings").optString("calendarRule"));
    assertTrue(screen().contains("历法：立春、节气  ▾"));
    assertTrue(screen().contains(calendar.pillars(Instant.now(), "solar-terms")[1]));
  }

  @Test public void indexSearchesByTextAndGanzhi() {
    start();
    click(app.navigation, "卦典");
    type("搜索卦名、干支、经文或译文", "密云不雨");
    // A phrase found in two hexagrams' text lists both, each with its upper and lower trigrams.
    assertTrue(screen().contains("2 卦匹配"));
    assertTrue(screen().contains("小畜卦 · 上巽 / 下键"));
    assertTrue(screen().contains("小过卦 · 上震 / 下艮"));
    type("搜索卦名、干支、经文或译文", "丙寅");
    assertTrue(screen().contains("1 卦匹配"));
    click("查看匹配经文");
    assertEquals("屯卦", app.subtitle.getText().toString());
    // A hit opened after another tab was in use starts on the text tab with the match.
    click("干支对应");
    click(app.navigation, "卦典");
    type("搜索卦名、干支、经文或译文", "密云不雨");
    click("查看匹配经文");
    assertTrue(screen().contains("密云不雨，自我西郊。"));
  }

  @Test public void detailShowsGroupedRecords() {
    start();
    click(app.navigation, "卦典");
    click("键");
    String shown = screen();
    assertTrue(shown.contains("元亨，利贞。"));
    assertTrue(shown.contains("初九") && shown.contains("上九") && shown.contains("用九"));
    assertTrue(shown.contains("见群龙无首，吉。"));
  }

  @Test public void glossarySearchesAndOpensAnEntry() {
    start();
    click(app.navigation, "资料");
    click("通用字词");
    // The glossary starts with 10 entries, and searching by a definition narrows it to one.
    assertTrue(screen().contains("共 10 个词条"));
    type("搜索字词、释义或拼音首字母", "通达");
    assertTrue(screen().contains("共 1 个词条"));
    click("亨");
    assertEquals("字词释义", app.subtitle.getText().toString());
    assertTrue(screen().contains("通达。"));
    assertTrue(screen().contains("条卦辞或爻辞原文包含此字词"));
    click("编辑字词与释义");
    type("释义", "通顺。");
    click("保存字词");
    assertEquals("字词释义", app.subtitle.getText().toString());
    assertTrue(screen().contains("通顺。"));
    app.onBackPressed();
    idle();
    click("添加字词");
    type("字词", "无咎");
    type("释义", "没有过失。");
    click("保存字词");
    // Adding a word raises the count to 11, and deleting it below returns the count to 10.
    assertEquals(11, app.lib.words().size());
    type("搜索字词、释义或拼音首字母", "无咎");
    click("无咎");
    // The added word's page counts the judgment and line texts containing it, here 93.
    assertTrue(screen().contains("共 93 条卦辞或爻辞原文包含此字词"));
    click("删除此字词");
    positive();
    assertEquals(10, app.lib.words().size());
  }

  @Test public void dateLookupShowsPillarsWithHexagrams() {
    start();
    click(app.navigation, "资料");
    click("日期与干支查询");
    String shown = screen();
    assertTrue(shown, shown.contains("年柱：") && shown.contains(" · 上卦 "));
    assertTrue(shown.contains("农历换年换月（默认）"));
    Spinner rule = spinner(app.root, "月柱排法");
    // Selection 1 of the month-rule spinner switches to the solar-term rule, which the copied text
    // then names.
    rule.setSelection(1);
    idle();
    assertTrue(screen().contains("节气换月、立春换年"));
    click("复制完整时间信息");
    String copied = clipboardText();
    assertTrue(copied, copied.contains("排柱规则：节气换月、立春换年") && copied.contains(" · 上卦 "));
  }
}
