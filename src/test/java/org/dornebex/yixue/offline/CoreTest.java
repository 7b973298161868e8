/*
 * Checks the app's core computations: casting from three numbers, input validation in the engine
 * routes, birth pillars against the calendar library, case creation with CSV and JSON export, and
 * the Yilin outcome filter. core() calls an engine route directly and waits for its reply,
 * bypassing the screens.
 */
package org.dornebex.yixue.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CoreTest extends AppRun {
  /** Runs a route of the core page and returns its reply. */
  JSONObject core(String route, JSONObject command) {
    // The engine answers through a callback, so replies are gathered in a list and the first is
    // returned once until() sees one.
    List<JSONObject> replies = new ArrayList<>();
    app.engine().call(route, command, replies::add);
    until(() -> !replies.isEmpty());
    return replies.get(0);
  }

  @Test public void castRecordsBothHexagramsAndTheMovingLine() {
    start();
    cast("出行", "123", "456", "789");
    String shown = screen();
    assertTrue(shown, shown.contains("晋卦") && shown.contains("旅卦"));
    assertTrue(shown.contains("本卦 · 六三") && shown.contains("众允，悔亡。"));
    assertTrue(shown.contains("变卦 · 九三") && shown.contains("旅焚其次，丧其童仆，贞厉。"));
    JSONObject saved = app.store.list("casts").optJSONObject(0);
    assertEquals("000101", saved.optString("sourceCode"));
    assertEquals(3, saved.optInt("movingLine"));
    assertEquals("unreviewed", saved.optString("accuracy"));
  }

  @Test public void routesRefuseImpossibleInput() throws Exception {
    start();
    // A first number of 99 and, below, a third of 1000 are both answered with an error field
    // instead of a cast.
    assertTrue(core("cast", Json.obj("numbers", new org.json.JSONArray("[99,456,789]"))).has("error"));
    assertTrue(core("cast", Json.obj("numbers", new org.json.JSONArray("[123,456,1000]"))).has("error"));
    // 2024 has no leap fourth month.
    JSONObject leap = core("birth", Json.obj("birth", Json.obj("mode", "lunar", "date", "2024-04-01",
        "leap", true, "time", "", "calendarRule", "lunar", "hourMode", "clock")));
    // The invalid lunar month gets this exact message.
    assertEquals("该农历月份、闰月或日期无效。", leap.optString("error"));
    // A day that does not exist in its solar month is refused too, as is an unknown route below.
    assertTrue(core("birth", Json.obj("birth", Json.obj("mode", "solar", "date", "2023-02-29",
        "time", "", "calendarRule", "lunar"))).has("error"));
    assertTrue(core("nothing", new JSONObject()).has("error"));
  }

  @Test public void birthAgreesWithTheDateLookup() {
    start();
    for (String rule : new String[] {"lunar", "solar-terms"}) {
      // For both calendar rules, the route's pillars and solar date must equal a direct
      // CalendarInfo.query with the same input.
      JSONObject reply = core("birth", Json.obj("birth", Json.obj("mode", "lunar", "date", "2023-02-10",
          "leap", true, "time", "23:30", "calendarRule", rule, "hourMode", "clock")));
      JSONObject expected = org.dornebex.calendar.CalendarInfo.query("lunar", "2023-02-10", "23:30", true, rule);
      assertEquals(expected.optJSONArray("pillars").toString(), reply.optJSONArray("pillars").toString());
      assertEquals(expected.optString("solarDate"), reply.optJSONObject("birth").optString("solarDate"));
    }
    // In pillar hour mode the given hour pillar is taken as is and becomes the fourth pillar.
    JSONObject hour = core("birth", Json.obj("birth", Json.obj("mode", "solar", "date", "1990-05-17",
        "time", "", "calendarRule", "lunar", "hourMode", "pillar", "hourPillar", "甲子")));
    assertEquals("甲子", hour.optJSONArray("pillars").optString(3));
  }

  @Test public void newCaseFromASolarDateGetsPillarsAndSaves() {
    start();
    click(app.navigation, "命例");
    click("添加命例");
    type("人物名称", "测试人物");
    // The birth fields are set directly rather than through the pickers; running changed starts
    // the automatic pillar computation the test then waits for.
    app.cases.activeBirth.date = "1990-05-17";
    app.cases.activeBirth.time = "08:30";
    app.cases.activeBirth.changed.run();
    // This solar birth at that hour yields these four pillars, which are saved with the case.
    until(() -> screen().contains("已自动排柱：庚午 辛巳 壬午 甲辰"));
    click("保存命例");
    until(() -> app.store.count("cases") == 1);
    JSONObject saved = app.store.list("cases").optJSONObject(0);
    assertEquals("[\"庚午\",\"辛巳\",\"壬午\",\"甲辰\"]", saved.optJSONArray("pillars").toString());
    assertEquals("1990-05-17", saved.optJSONObject("birth").optString("solarDate"));
  }

  @Test public void caseLibraryExportsCsvAndJsonThatImportsBack() throws Exception {
    start();
    // The case is written straight to the store with an empty hour pillar, and lib.invalidate
    // makes the library read it when the page opens.
    app.store.saveCase(Json.obj("id", "c1", "name", "甲", "visibility", "private", "gender", "男",
        "pillars", new org.json.JSONArray("[\"甲子\",\"丙寅\",\"戊辰\",\"\"]"), "birthInfo", "", "description", "说明"));
    app.lib.invalidate();
    click(app.navigation, "命例");
    String csv = export(0);
    // Each CSV row carries the name, a blank, the gender and another blank, then each pillar
    // followed by three hexagram names.
    assertTrue(csv, csv.contains("\"甲\",\"\",\"男\",\"\",\"甲子\",\"键\",\"键\",\"键\",\"丙寅\",\"屯\",\"贯\",\"震\""));
    String json = export(1);
    JSONObject body = new JSONObject(json);
    assertEquals("yixue-bazi-cases", body.optString("format"));
    app.store.deleteCase("c1");
    // After the original is deleted, the JSON export imports back as one case.
    assertEquals(1, app.store.importWebsite(json));
    assertEquals("甲", app.store.list("cases").optJSONObject(0).optString("name"));
  }

  @Test public void yilinOutcomeFilterNarrowsTheChapter() {
    start();
    click(app.navigation, "卦典");
    click("焦氏易林");
    // Before filtering, all 64 verses of the chapter are visible; the lucky outcome leaves 3.
    assertEquals(64, app.yilin.visible.size());
    click("搜索筛选");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    Spinner outcomes = spinner(dialog.getWindow().getDecorView(), "吉凶");
    int lucky = -1;
    // The lucky option is located by its text prefix rather than by a fixed position.
    for (int i = 0; i < outcomes.getCount(); i++) if (String.valueOf(outcomes.getItemAtPosition(i)).startsWith("吉 · ")) lucky = i;
    assertTrue(String.valueOf(outcomes.getAdapter().getCount()), lucky > 0);
    outcomes.setSelection(lucky);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(3, app.yilin.visible.size());
    // An unedited verse shows the labels read from its text.
    assertTrue(screen(), screen().contains("出行"));
  }

  /** Opens the library's export dialog, picks a format and answers the system file saver. */
  String export(int format) throws Exception {
    click("导出命例");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // Format 0 is CSV and anything else is JSON, which also picks the file suffix checked in
    // saved().
    spinner(dialog.getWindow().getDecorView(), "格式").setSelection(format);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    return saved(format == 0 ? ".csv" : ".json");
  }
}
