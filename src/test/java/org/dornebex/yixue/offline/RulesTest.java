/*
 * Checks the store and search rules directly, mostly without going through screens: backup
 * validation, merge and replace restores, website import onto existing case codes, cast and case
 * filters, text replacement plans and reverse calendar lookup. Inputs are built by hand with
 * Json.obj, and failures are checked by the exact message the app throws, so a changed wording
 * breaks these tests as surely as a changed rule.
 */
package org.dornebex.yixue.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends AppRun {
  /**
   * Passes only if the action throws IllegalArgumentException with exactly this message; finishing
   * normally fails with "accepted", and any other exception type propagates and fails the test.
   */
  static void refused(Runnable action, String message) {
    try {
      action.run();
      fail("accepted: " + message);
    } catch (IllegalArgumentException expected) {
      assertEquals(message, expected.getMessage());
    }
  }

  static String backup(JSONArray documents) {
    String payload = Json.obj("documents", documents).toString();
    // The payload is the documents object serialized to a string, and sha256 is computed over
    // exactly that string, so any later change to the payload text leaves the hash disagreeing.
    return Json.obj("format", "yixue-offline-backup", "version", 1, "payload", payload, "sha256", Json.hash(payload)).toString();
  }

  static JSONObject document(String kind, String id, JSONObject value, String updatedAt) {
    return Json.obj("kind", kind, "id", id, "value", value, "updatedAt", updatedAt);
  }

  @Test public void backupValidationRefusesForeignTamperedAndDuplicateFiles() {
    start();
    LocalStore store = app.store;
    JSONObject folder = Json.obj("id", "f1", "name", "收藏");
    String good = backup(new JSONArray().put(document("folders", "f1", folder, "2026-01-01T00:00:00Z")));
    // A valid file yields its documents, one here.
    assertEquals(1, store.validateBackup(good).length());
    // A wrong format is refused with the message asking for this app's backup file.
    refused(() -> store.validateBackup(Json.obj("format", "other", "version", 1).toString()), "请选择本应用导出的完整备份文件。");
    JSONObject tampered = Json.object(good);
    // The payload text changes while sha256 stays the same, so the hash check must fail.
    Json.put(tampered, "payload", tampered.optString("payload").replace("收藏", "改过"));
    refused(() -> store.validateBackup(tampered.toString()), "文件校验失败，内容可能不完整或被改动。");
    // The same kind and id twice is refused even though the two timestamps differ.
    refused(() -> store.validateBackup(backup(new JSONArray()
        .put(document("folders", "f1", folder, "2026-01-01T00:00:00Z"))
        .put(document("folders", "f1", folder, "2026-01-02T00:00:00Z")))), "备份资料格式无效。");
    // An updatedAt that is not an ISO instant is refused with its own message.
    refused(() -> store.validateBackup(backup(new JSONArray()
        .put(document("folders", "f1", folder, "yesterday")))), "备份时间格式无效。");
  }

  @Test public void mergeKeepsTheNewerLocalRowAndReplaceTakesTheBackup() throws Exception {
    start();
    LocalStore store = app.store;
    store.save("folders", "f1", Json.obj("id", "f1", "name", "本机较新"));
    store.save("folders", "f2", Json.obj("id", "f2", "name", "本机较旧"));
    String file = backup(new JSONArray()
        .put(document("folders", "f1", Json.obj("id", "f1", "name", "备份"), "2020-01-01T00:00:00Z"))
        .put(document("folders", "f2", Json.obj("id", "f2", "name", "备份更新"), "2999-01-01T00:00:00Z")));
    // In merge mode (second argument false) a backup row wins only when newer than the local one:
    // f1's 2020 copy loses to the fresh local save, f2's 2999 copy wins, so 1 row is restored.
    assertEquals(1, store.restore(file, false, false));
    assertEquals("本机较新", store.get("folders", "f1").optString("name"));
    assertEquals("备份更新", store.get("folders", "f2").optString("name"));
    // Replace mode takes every backup row whatever its time, so both rows are restored.
    assertEquals(2, store.restore(file, true, false));
    assertEquals("备份", store.get("folders", "f1").optString("name"));
  }

  @Test public void websiteImportRemapsCasesOntoExistingCodes() {
    start();
    LocalStore store = app.store;
    JSONArray pillars = new JSONArray().put("甲子").put("乙丑").put("丙寅").put("");
    // The local case carries caseCode web-7, the id the website export uses for the same case.
    store.saveCase(Json.obj("id", "local-1", "caseCode", "web-7", "name", "旧名", "visibility", "private", "pillars", pillars));
    String payload = Json.obj("documents", new JSONArray()
        .put(document("cases", "web-7", Json.obj("id", "web-7", "name", "网站命例", "visibility", "private", "pillars", pillars), "2999-01-01T00:00:00Z"))
        .put(document("meta", "profile", Json.obj("caseId", "web-7", "name", "网站命例", "pillars", pillars), "2999-01-01T00:00:00Z"))).toString();
    store.importWebsite(Json.obj("format", "yixue-website-export", "version", 1, "payload", payload, "sha256", Json.hash(payload)).toString());
    // The imported web-7 lands on local-1: its name is updated, no web-7 row is created, and the
    // profile's caseId is rewritten to local-1.
    assertEquals("网站命例", store.get("cases", "local-1").optString("name"));
    assertEquals(null, store.get("cases", "web-7"));
    assertEquals("local-1", store.get("meta", "profile").optString("caseId"));
    // A sha256 that does not match the payload is refused with the shorter website message.
    refused(() -> store.importWebsite(Json.obj("format", "yixue-website-export", "payload", payload, "sha256", "0").toString()), "文件校验失败。");
  }

  /**
   * Saves a cast whose creation and occurrence times are equal and whose hexagramId is built from
   * sourceCode, so "111111" gives "h-111111".
   */
  JSONObject castRecord(String id, String created, String sourceCode, int moving) {
    JSONObject cast = Json.obj("id", id, "createdAt", created, "occurredAt", created, "sourceCode", sourceCode,
        "hexagramId", "h-" + sourceCode, "movingLine", moving, "subject", id);
    app.store.save("casts", id, cast);
    return cast;
  }

  @Test public void castFiltersByNumberDateMovingLineAndScope() {
    start();
    CastScreens casts = app.casts;
    JSONObject first = castRecord("a", "2026-01-01T02:00:00Z", "111111", 1);
    JSONObject second = castRecord("b", "2026-02-01T17:00:00Z", "000101", 3);
    JSONObject third = castRecord("c", "2026-03-01T02:00:00Z", "000000", 6);
    // Ordinals must be rebuilt from the snapshot after the saves; here a, b, c number 1, 2, 3, so
    // the range 2..3 leaves out the first.
    casts.ordinals = CastNumbers.index(app.lib.snapshot("casts"));
    casts.numberFrom = 2; casts.numberTo = 3;
    assertFalse(casts.matches(first));
    assertTrue(casts.matches(second) && casts.matches(third));
    // Zero on both ends turns the number filter off.
    casts.numberFrom = 0; casts.numberTo = 0;
    // 17:00 UTC is the next day in Beijing.
    casts.from = "2026-02-02"; casts.to = "2026-02-02";
    assertTrue(casts.matches(second));
    assertFalse(casts.matches(first) || casts.matches(third));
    // Empty dates turn the date filter off.
    casts.from = ""; casts.to = "";
    casts.moving = 6;
    assertTrue(casts.matches(third));
    assertFalse(casts.matches(second));
    casts.moving = 0;
    // 011111 is what 键 becomes with its first line moving.
    casts.hexagram = "h-011111";
    // The first cast's base is h-111111; scope 0 does not match it on h-011111, while scopes 1 and
    // 2 do, and scope 2 still leaves out the second cast.
    casts.matchScope = 0;
    assertFalse(casts.matches(first));
    casts.matchScope = 1;
    assertTrue(casts.matches(first));
    casts.matchScope = 2;
    assertTrue(casts.matches(first));
    assertFalse(casts.matches(second));
  }

  @Test public void caseSearchReadsPillarPositions() {
    start();
    JSONObject item = Json.obj("id", "x", "name", "某人", "visibility", "private",
        "pillars", new JSONArray().put("甲子").put("乙丑").put("丙寅").put("丁卯"));
    // 丙寅 is the third pillar, so mode 0 matches it as 日柱 and not as 年柱.
    assertTrue(CaseSearch.matches(app.lib, item, "private", "丙寅日柱", "", 0));
    assertFalse(CaseSearch.matches(app.lib, item, "private", "丙寅年柱", "", 0));
    // Mode 1 reads a hexagram name at a position: 屯 fits the day position and not the month.
    assertTrue(CaseSearch.matches(app.lib, item, "private", "屯日", "", 1));
    assertFalse(CaseSearch.matches(app.lib, item, "private", "屯月", "", 1));
    // 乾 reads as the code's 键; 甲子 is 键 over 键, 丙寅 is 贯 over 震.
    assertTrue(CaseSearch.matches(app.lib, item, "private", "乾年", "", 3));
    assertTrue(CaseSearch.matches(app.lib, item, "private", "震日", "", 4));
    assertFalse(CaseSearch.matches(app.lib, item, "private", "震日", "", 3));
    // The public scope never matches a private item, even with an empty query.
    assertFalse(CaseSearch.matches(app.lib, item, "public", "", "", 0));
  }

  @Test public void replacementRefusesEmptyOrSameTextAndChangedRecords() {
    start();
    refused(() -> ReplacementPlan.find(app.lib, "", "龙", 0), "查找文字不能为空。");
    refused(() -> ReplacementPlan.find(app.lib, "龙", "龙", 0), "替换前后文字相同，请修改替换内容。");
    refused(() -> ReplacementPlan.yilin(app.lib, "", "x", 0), "请填写要查找的文字，并使用不同的替换文字。");
    // With scope 1, 潜龙 → 伏龙 finds exactly one change.
    ReplacementPlan plan = ReplacementPlan.find(app.lib, "潜龙", "伏龙", 1);
    assertEquals(1, plan.changes.size());
    // Editing the record after the preview must make the plan refuse to apply.
    app.lib.editRecord("h-111111:2", "潜龙，勿用。", "");
    refused(() -> plan.apply(app.lib, plan.all()), "预览后有内容发生变化，请重新查询后再替换。尚未应用本次替换。");
    // The record still holds the edited text rather than 伏龙, so nothing from the plan was written.
    assertEquals("潜龙，勿用。", app.lib.original(app.lib.record(app.lib.node("h-111111"), "h-111111:2")));
  }

  @Test public void reverseLookupFindsTheHoursOfFourPillars() throws Exception {
    // Pillars go year, month, day, hour, searched over 1984–2043 under the lunar rule; exactly one
    // date fits, with the hour pillar giving the 07:00–08:59 span.
    JSONArray found = org.dornebex.calendar.ReverseCalendar.find(
        new JSONArray("[\"庚午\",\"辛巳\",\"壬午\",\"甲辰\"]"), 1984, 2043, "lunar");
    assertEquals(1, found.length());
    assertEquals("1990-05-17", found.optJSONObject(0).optString("date"));
    assertEquals("07:00–08:59", found.optJSONObject(0).optString("start") + "–" + found.optJSONObject(0).optString("end"));
    // Without the year, month and day pillars the lookup is refused.
    refused(() -> org.dornebex.calendar.ReverseCalendar.find(new JSONArray(), 1984, 2043, "lunar"), "请先选择年、月、日三柱；时柱可不详。");
  }
}
