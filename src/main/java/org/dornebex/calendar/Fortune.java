/*
 * Produces the text for the ten-year fortune periods (大运) of a chart. text picks the most precise
 * route the stored data allows. With a full birth date and clock time it asks the library's Yun
 * for the start age and the years of each period. With a date but no time it lists only the order,
 * and only when the year and month pillars stay the same all day. Otherwise it falls back to the
 * entered pillars. sequence supplies the order-only listing in both fallback cases.
 */
package org.dornebex.calendar;

import static org.dornebex.calendar.PillarFields.EARTHLY_BRANCHES;
import static org.dornebex.calendar.PillarFields.HEAVENLY_STEMS;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;
import com.nlf.calendar.eightchar.DaYun;
import com.nlf.calendar.eightchar.Yun;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Fortune {
  /**
   * Locates the month pillar in the sixty-pair cycle and lists the next eight pairs when running
   * forward or the previous eight when running backward. Example: month 丙寅 is index 2, and
   * backward gives 乙丑, 甲子, then (2-3+60)%60 = 59, which is 癸亥. Any sex value other than 男 counts
   * as female here.
   */
  public static String sequence(String year, String month, String sex) {
    if (year.length() != 2 || month.length() != 2 || HEAVENLY_STEMS.indexOf(year.charAt(0)) < 0) {
      return "大运：年柱或月柱不详，无法确定顺序。";
    }
    int monthIndex = -1;
    // Only stem/branch pairs of equal parity occur among the sixty indices, so a mismatched month
    // such as 甲丑 leaves monthIndex at -1.
    for (int index = 0; index < 60; index++) {
      String pillar = "" + HEAVENLY_STEMS.charAt(index % 10) + EARTHLY_BRANCHES.charAt(index % 12);
      if (pillar.equals(month)) {
        monthIndex = index;
      }
    }
    if (monthIndex < 0) {
      return "大运：月柱无效。";
    }
    // Yang-year male or yin-year female runs forward, otherwise backward.
    boolean yangYear = HEAVENLY_STEMS.indexOf(year.charAt(0)) % 2 == 0;
    boolean forward = yangYear == sex.equals("男");
    StringBuilder result = new StringBuilder("大运 · ").append(forward ? "顺排" : "逆排").append("\n");
    for (int count = 1; count <= 8; count++) {
      int index = (monthIndex + (forward ? count : -count) + 60) % 60;
      result.append(count == 1 ? "" : " → ")
          .append(HEAVENLY_STEMS.charAt(index % 10))
          .append(EARTHLY_BRANCHES.charAt(index % 12));
    }
    return result.toString();
  }

  public static String text(JSONObject info) {
    String sex = info.optString("gender");
    if (!sex.equals("男") && !sex.equals("女")) {
      return "大运：请补充性别后查看。";
    }
    JSONObject birth = info.optJSONObject("birth");
    // Entries whose mode is "pillars" skip the calendar route even when a date is present.
    if (birth != null && !birth.optString("mode").equals("pillars") && !birth.optString("date").isEmpty()) {
      try {
        JSONObject exact = CalendarInfo.query(
            birth.optString("mode"), birth.optString("date"), birth.optString("time"),
            birth.optBoolean("leap"), "solar-terms");
        // Without a clock time, the pillars at 00:00 and 23:59 are compared. A solar term falling
        // within that day changes the year or month pillar between them, and then the order is
        // ambiguous.
        if (birth.optString("time").isEmpty()) {
          JSONObject start = CalendarInfo.query(birth.optString("mode"), birth.optString("date"),
              "00:00", birth.optBoolean("leap"), "solar-terms");
          JSONObject end = CalendarInfo.query(birth.optString("mode"), birth.optString("date"),
              "23:59", birth.optBoolean("leap"), "solar-terms");
          JSONArray pillars = exact.optJSONArray("pillars");
          if (!start.optJSONArray("pillars").optString(0).equals(end.optJSONArray("pillars").optString(0))
              || !start.optJSONArray("pillars").optString(1).equals(end.optJSONArray("pillars").optString(1))) {
            return "大运：当日有节令交接，时刻不详，不能给出唯一的大运顺序与起运。";
          }
          return sequence(pillars.optString(0), pillars.optString(1), sex)
              + "\n按节令年、月柱列出干支顺序；钟表出生时刻不详，未推定起运年龄。";
        }
        // Reuses the solar date returned by query, so lunar-mode births are already converted. The
        // time string is non-empty here and has already been validated by query.
        String[] dateParts = exact.optString("solarDate").split("-");
        String[] timeParts = birth.optString("time").split(":");
        Lunar lunar = Solar.fromYmdHms(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]),
            Integer.parseInt(dateParts[2]), Integer.parseInt(timeParts[0]), Integer.parseInt(timeParts[1]), 0).getLunar();
        // 1 selects male and 0 female; the second argument is the library's sect option for
        // computing the start.
        Yun yun = lunar.getEightChar().getYun(sex.equals("男") ? 1 : 0, 1);
        StringBuilder result = new StringBuilder("大运 · ").append(yun.isForward() ? "顺排" : "逆排").append("\n")
            .append(yun.getStartYear()).append("年").append(yun.getStartMonth()).append("个月")
            .append(yun.getStartDay()).append("天起运 · ").append(yun.getStartSolar().toYmd());
        // The entry with index 0 is skipped, which leaves eight of the nine requested periods.
        for (DaYun item : yun.getDaYun(9)) {
          if (item.getIndex() == 0) {
            continue;
          }
          result.append("\n").append(item.getGanZhi()).append(" · ")
              .append(item.getStartAge()).append("–").append(item.getEndAge()).append("岁 · ")
              .append(item.getStartYear()).append("–").append(item.getEndYear());
        }
        return result.append("\n大运按节令八字：阳男阴女顺排、阴男阳女逆排，三天折一年；不改动命例所选的月柱排法。起止岁数为虚岁。").toString();
      } catch (Exception error) {
        return "大运：出生资料尚不完整，暂不能计算。";
      }
    }
    // Without a usable birth date, the stored pillars give only the order, and no start age can be
    // computed.
    JSONArray pillars = info.optJSONArray("pillars");
    return (pillars == null ? "大运：资料不全。" : sequence(pillars.optString(0), pillars.optString(1), sex))
        + "\n按所填年、月柱列出顺序；未提供完整出生日期，无法确定起运。";
  }
}
