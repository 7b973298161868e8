/*
 * Launches the app and checks the opening page, the five bottom tabs, and how the back button
 * unwinds a chain of pages.
 */
package org.dornebex.yixue.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppStartTest extends AppRun {
  @Test public void startsOnTheFlowPageWithFiveTabs() {
    start();
    for (String tab : new String[] {"流卦", "卦典", "占卜", "命例", "资料"}) {
      assertTrue(tab, find(app.navigation, tab) != null);
    }
    assertEquals("当前流卦 · 北京时间", app.subtitle.getText().toString());
    click(app.navigation, "资料");
    assertEquals("学习与本地资料", app.subtitle.getText().toString());
  }

  @Test public void backRestoresThePreviousPageAndTab() {
    start();
    click(app.navigation, "卦典");
    click("屯");
    click("干支对应");
    assertEquals(2, app.reader.detailTab);
    click("查看六十甲子对应表");
    assertEquals("六十甲子对应表", app.subtitle.getText().toString());
    // Back must restore both the previous page and its selected detail tab, 2, with that tab's
    // content shown again.
    app.onBackPressed();
    assertEquals("屯卦", app.subtitle.getText().toString());
    assertEquals(2, app.reader.detailTab);
    assertTrue(screen().contains("丙寅 · 六十甲子第 3 位"));
    app.onBackPressed();
    assertEquals("六十四卦 · 原文、译文、注释", app.subtitle.getText().toString());
    // The last back leaves the index and returns to the starting flow section.
    app.onBackPressed();
    assertEquals("flow", app.section);
  }
}
