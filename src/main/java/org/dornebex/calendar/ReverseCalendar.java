/*
 * Finds the dates and minute ranges, across a span of Gregorian years, whose computed year, month,
 * day and hour pillars match a target, with a blank hour target acting as a wildcard. find filters
 * years by the year pillar, steps through each year 60 days at a time from the day pillar of 1
 * January, then probes each candidate date hour by hour and, where needed, minute by minute
 * through pillars. add turns each closed range into a result record.
 */
package org.dornebex.calendar;

import java.time.LocalDate;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReverseCalendar {
  static final String HEAVENLY_STEMS = "甲乙丙丁戊己庚辛壬癸";
  static final String EARTHLY_BRANCHES = "子丑寅卯辰巳午未申酉戌亥";

  /**
   * Since 60 is the least common multiple of 10 and 12, n and n + 60 give the same pair, and 0–59
   * give 60 distinct pairs; floorMod keeps negative n in range.
   */
  public static String cycle(int n) {
    return "" + HEAVENLY_STEMS.charAt(Math.floorMod(n, 10))
        + EARTHLY_BRANCHES.charAt(Math.floorMod(n, 12));
  }

  /**
   * Empty or unknown text yields -1, which find uses to reject input.
   */
  public static int index(String pillar) {
    for (int i = 0; i < 60; i++) {
      if (cycle(i).equals(pillar)) return i;
    }
    return -1;
  }

  /**
   * Minutes count from midnight, so 725 becomes "12:05".
   */
  static JSONArray pillars(LocalDate day, int minute, String rule) {
    return CalendarInfo.query("solar", day.toString(),
        String.format(Locale.ROOT, "%02d:%02d", minute / 60, minute % 60), false, rule)
        .optJSONArray("pillars");
  }

  /**
   * Only the first four entries are compared, and an empty wanted entry accepts any value.
   */
  static boolean matches(JSONArray actual, JSONArray wanted) {
    for (int i = 0; i < 4; i++) {
      if (!wanted.optString(i).isEmpty() && !wanted.optString(i).equals(actual.optString(i))) {
        return false;
      }
    }
    return true;
  }

  public static JSONArray find(JSONArray target, int startYear, int endYear, String rule) {
    // A difference of at most 599 allows 600 years inclusive, e.g. 1984–2583.
    if (startYear < 1 || endYear > 9998 || endYear < startYear || endYear - startYear > 599) {
      throw new IllegalArgumentException("请选择 1–9998 年内、跨度不超过 600 年的范围。");
    }
    for (int i = 0; i < 3; i++) {
      if (index(target.optString(i)) < 0) throw new IllegalArgumentException("请先选择年、月、日三柱；时柱可不详。");
    }
    if (!target.optString(3).isEmpty() && index(target.optString(3)) < 0) {
      throw new IllegalArgumentException("时柱无效。");
    }
    JSONArray list = new JSONArray();
    int yearPillar = index(target.optString(0));
    int dayPillar = index(target.optString(2));
    try {
      for (int year = startYear; year <= endYear; year++) {
        if (Thread.currentThread().isInterrupted()) {
          throw new IllegalArgumentException("查询已取消。");
        }
        // A calendar year can carry its own year pillar or the previous one's.
        int y = year - 4;
        // Subtracting 4 maps 1984 to index 0; a year is kept when it or the year before carries
        // the target index modulo 60.
        if (!cycle(y).equals(cycle(yearPillar)) && !cycle(y - 1).equals(cycle(yearPillar))) continue;
        LocalDate first = LocalDate.of(year, 1, 1);
        int offset = index(pillars(first, 0, rule).optString(2));
        // Day pillars repeat every 60 days; check each candidate and the day after it.
        for (int day = Math.floorMod(dayPillar - offset, 60) - 1; day < first.lengthOfYear();
            day += 60) {
          // With k = floorMod(dayPillar - offset, 60), each pass scans zero-based days k - 1 and
          // k, e.g. offset 10 and target 15 give 5 and 6 January, then 60 days later; day -1 is
          // skipped.
          for (int cycleOffset = 0; cycleOffset <= 1; cycleOffset++) {
            int dayIndex = day + cycleOffset;
            if (dayIndex < 0 || dayIndex >= first.lengthOfYear()) continue;
            LocalDate date = first.plusDays(dayIndex);
            int start = -1;
            int end = -1;
            // start and end are minutes of the open range (start < 0 means none); current holds
            // the full pillars it opened with.
            JSONArray current = null;
            for (int hour = 0; hour < 24; hour++) {
              int blockStart = hour * 60;
              int blockEnd = blockStart + 59;
              JSONArray startPillars = pillars(date, blockStart, rule);
              JSONArray endPillars = pillars(date, blockEnd, rule);
              // An hour counts as fully matching when both its first and last minute match.
              boolean wholeMatch = matches(startPillars, target) && matches(endPillars, target);
              if (wholeMatch) {
                // Extension also needs identical full pillars, including non-target entries, so a
                // blank hour target still splits ranges where the hour pillar changes.
                if (start >= 0 && end + 1 == blockStart
                    && current.toString().equals(startPillars.toString())) {
                  end = blockEnd;
                } else {
                  if (start >= 0) add(list, date, start, end, current, rule);
                  start = blockStart;
                  end = blockEnd;
                  current = startPillars;
                }
              } else {
                // A range that this hour's start continues with identical pillars stays open for
                // the minute scan.
                if (start >= 0 && !current.toString().equals(startPillars.toString())) {
                  add(list, date, start, end, current, rule);
                  start = -1;
                }
                // Only one end of the hour matches: scan it minute by minute.
                if (matches(startPillars, target) || matches(endPillars, target)) {
                  for (int minute = blockStart; minute <= blockEnd; minute++) {
                    JSONArray minutePillars = pillars(date, minute, rule);
                    if (matches(minutePillars, target)) {
                      if (start < 0) {
                        start = minute;
                        current = minutePillars;
                      }
                      end = minute;
                    } else if (start >= 0) {
                      add(list, date, start, end, current, rule);
                      start = -1;
                    }
                  }
                }
              }
            }
            if (start >= 0) add(list, date, start, end, current, rule);
          }
        }
      }
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
    return list;
  }

  /**
   * Formats minutes as HH:mm, so 1439 becomes 23:59, and stores a birth object in pillar mode with
   * an empty time.
   */
  static void add(JSONArray list, LocalDate date, int start, int end, JSONArray pillars,
      String rule) throws Exception {
    String startTime = String.format(Locale.ROOT, "%02d:%02d", start / 60, start % 60);
    String endTime = String.format(Locale.ROOT, "%02d:%02d", end / 60, end % 60);
    list.put(new JSONObject().put("date", date.toString()).put("start", startTime).put("end", endTime)
        .put("pillars", pillars).put("calendarRule", rule)
        .put("birth", new JSONObject().put("mode", "solar").put("date", date.toString())
            .put("time", "").put("hourMode", "pillar")
            .put("hourPillar", pillars.optString(3)).put("calendarRule", rule)));
  }
}
