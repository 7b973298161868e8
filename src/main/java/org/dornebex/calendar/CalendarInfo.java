/*
 * Converts a date, given either on the Gregorian calendar or as a Chinese lunar date, into both
 * calendars plus the four ganzhi pillars, using the com.nlf.calendar Lunar and Solar classes.
 * query validates the input strings, does the conversion and packs the result into a JSONObject.
 * text turns that JSONObject back into display lines and reads only the keys query writes.
 * PillarInfo.text matches those lines literally, so their labels and the layout of the pillar
 * lines must not change.
 */
package org.dornebex.calendar;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.LunarMonth;
import com.nlf.calendar.LunarYear;
import com.nlf.calendar.Solar;
import com.nlf.calendar.util.SolarUtil;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CalendarInfo {
  private static final String HEAVENLY_STEMS = "甲乙丙丁戊己庚辛壬癸";
  private static final String EARTHLY_BRANCHES = "子丑寅卯辰巳午未申酉戌亥";

  /**
   * Every validation failure surfaces as an IllegalArgumentException carrying a user-facing
   * message, which query passes on unchanged.
   */
  static void require(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Expects date as year-month-day and time as hour:minute or blank. mode selects lunar or solar
   * input, and only the rule value "solar-terms" changes the year and month pillars.
   */
  public static JSONObject query(String mode, String date, String time, boolean leap, String rule) {
    try {
      String[] dateParts = date.split("-");
      require(dateParts.length == 3, "请选择年月日。");
      int year = Integer.parseInt(dateParts[0]);
      int month = Integer.parseInt(dateParts[1]);
      int day = Integer.parseInt(dateParts[2]);
      require(year >= 1 && year <= 9999 && month >= 1 && month <= 12 && day >= 1, "日期无效。");

      boolean hasTime = !time.trim().isEmpty();
      // Without a time, noon is used for the conversion, but the hour pillar and hour name are
      // still reported as unknown.
      int hour = 12;
      int minute = 0;
      if (hasTime) {
        String[] timeParts = time.split(":");
        require(timeParts.length == 2, "请选择时刻。");
        hour = Integer.parseInt(timeParts[0]);
        minute = Integer.parseInt(timeParts[1]);
        require(hour >= 0 && hour < 24 && minute >= 0 && minute < 60, "时刻无效。");
      }

      Solar solar;
      Lunar lunar;
      if (mode.equals("lunar")) {
        // Leap months are represented by negative month numbers.
        int targetMonth = leap ? -month : month;
        LunarYear lunarYear = LunarYear.fromYear(year);
        LunarMonth matched = null;
        // The year check keeps only months numbered under the requested year, and the sign of
        // targetMonth decides between a month and its leap twin.
        for (LunarMonth item : lunarYear.getMonths()) {
          if (item.getYear() == year && item.getMonth() == targetMonth) {
            matched = item;
          }
        }
        // Rejects a leap month the year does not have, and any day past that month's length.
        require(matched != null && day <= matched.getDayCount(), "该农历月份、闰月或日期无效。");
        lunar = Lunar.fromYmdHms(year, targetMonth, day, hour, minute, 0);
        solar = lunar.getSolar();
      } else {
        // Any mode other than "lunar" must be exactly "solar"; day is checked against the real
        // month length, so 2023-02-29 fails here.
        require(mode.equals("solar") && day <= SolarUtil.getDaysOfMonth(year, month), "公历日期无效。");
        solar = Solar.fromYmdHms(year, month, day, hour, minute, 0);
        lunar = solar.getLunar();
      }

      int displayMonth = Math.abs(lunar.getMonth());
      // Month stem derived from the year stem; the first lunar month is a 寅 month.
      int monthStem = (lunar.getYearGanIndex() % 5 * 2 + displayMonth + 1) % 10;
      String yearPillar = lunar.getYearInGanZhi();
      // Example: a 甲 year (stem index 0) in month 1 gives stem (0*2+1+1)%10 = 2, which is 丙, and
      // branch (1+1)%12 = 2, which is 寅, so 丙寅. A leap month reuses its base month's pillar
      // through displayMonth.
      String monthPillar = "" + HEAVENLY_STEMS.charAt(monthStem) + EARTHLY_BRANCHES.charAt((displayMonth + 1) % 12);
      String dayPillar = lunar.getDayInGanZhiExact();
      // Any rule value other than "solar-terms" keeps the lunar-month pillars and is reported back
      // as "lunar".
      boolean solarTerms = rule.equals("solar-terms");
      if (solarTerms) {
        yearPillar = lunar.getYearInGanZhiExact();
        monthPillar = lunar.getMonthInGanZhiExact();
      }

      String canonicalTime = hasTime ? String.format(Locale.ROOT, "%02d:%02d", hour, minute) : "";
      String solarDate = String.format(Locale.ROOT, "%04d-%02d-%02d", solar.getYear(), solar.getMonth(), solar.getDay());
      String lunarDate = String.format(Locale.ROOT, "%04d-%02d-%02d", lunar.getYear(), displayMonth, lunar.getDay());
      // 1-based index of the two-hour branch (子 starts at 23:00); 0 when the time is unknown.
      int hourBranch = hasTime ? ((hour + 1) / 2) % 12 + 1 : 0;
      // hourIndex examples: 23:30 gives (24/2)%12+1 = 1, which is 子; 00:10 gives 0%12+1 = 1, also
      // 子; 01:00 gives 2, which is 丑. lunarMonth stays negative for leap months, while lunarDate
      // shows the absolute month.
      return new JSONObject()
          .put("solarDate", solarDate)
          .put("solarText", solar.getYear() + "年" + solar.getMonth() + "月" + solar.getDay() + "日")
          .put("lunarDate", lunarDate)
          .put("lunarText", lunar.getYear() + "年（" + lunar.getYearInGanZhi() + "）"
              + lunar.getMonthInChinese() + "月" + lunar.getDayInChinese())
          .put("lunarYear", lunar.getYear())
          .put("lunarMonth", lunar.getMonth())
          .put("lunarDay", lunar.getDay())
          .put("leap", lunar.getMonth() < 0)
          .put("time", canonicalTime)
          .put("hourIndex", hourBranch)
          .put("hourName", hourBranch == 0 ? "不详" : EARTHLY_BRANCHES.charAt(hourBranch - 1) + "时")
          .put("pillars", new JSONArray().put(yearPillar).put(monthPillar).put(dayPillar)
              .put(hasTime ? lunar.getTimeInGanZhi() : ""))
          .put("rule", solarTerms ? "solar-terms" : "lunar");
    } catch (RuntimeException error) {
      // Validation and parse errors, NumberFormatException included, pass through untouched; only
      // checked exceptions are wrapped below.
      throw error;
    } catch (Exception error) {
      throw new IllegalArgumentException("日期转换失败。", error);
    }
  }

  /**
   * The hour pillar prints as 不详 when it is empty. Each pillar line must stay in the form label,
   * pillar, newline, because PillarInfo.text rewrites these lines by exact text match.
   */
  public static String text(JSONObject info) {
    JSONArray pillars = info.optJSONArray("pillars");
    String time = info.optString("time");
    return "公历：" + info.optString("solarText") + (time.isEmpty() ? "" : " " + time)
        + "\n农历：" + info.optString("lunarText") + " · " + info.optString("hourName")
        + "\n年柱：" + pillars.optString(0)
        + "\n月柱：" + pillars.optString(1)
        + "\n日柱：" + pillars.optString(2)
        + "\n时柱：" + (pillars.optString(3).isEmpty() ? "不详" : pillars.optString(3))
        + "\n排柱规则："
        + (info.optString("rule").equals("solar-terms") ? "节气换月、立春换年" : "农历换年换月（默认）")
        + "\n时间采用北京时间（UTC+8）。";
  }
}
