/*
 * Checks that the widget's compact calendar table, read straight from the asset file, gives the
 * same four pillars as CalendarInfo under both month rules. The instants sit on either side of a
 * solar term, around the 23:00 day-pillar turn, inside a year with a leap month, and at the
 * earliest and latest times tried.
 */
package org.dornebex.yixue.offline;

import static org.junit.Assert.assertArrayEquals;

import java.io.FileInputStream;
import java.time.LocalDateTime;

import org.dornebex.calendar.CalendarInfo;
import org.json.JSONArray;
import org.junit.Test;

public class WidgetCalendarTest {
  /** The widget's table agrees with lunar-java's rules in both calendars. */
  @Test public void tableAgreesWithCalendarInfo() throws Exception {
    WidgetCalendar calendar = new WidgetCalendar(Json.object(Json.read(
        new FileInputStream("src/main/assets/flow-widget.json"), 1 << 20)));
    String[] instants = {
        "2024-02-04T16:26", "2024-02-04T16:28", // 立春 2024 at 16:27
        "2026-12-16T23:10", "2026-12-16T22:50", // the day pillar turns at 23:00
        "2023-03-22T12:00", "2023-04-20T08:00", // 2023 has a leap second month
        "1901-01-01T00:30", "2100-12-31T21:00"};
    for (String text : instants) {
      LocalDateTime local = LocalDateTime.parse(text);
      for (String rule : new String[] {"lunar", "solar-terms"}) {
        // CalendarInfo gets the same date and HH:mm text that the widget sees as a wall-clock time
        // in WidgetCalendar.ZONE, so both sides read one clock time.
        JSONArray expected = CalendarInfo.query("solar", local.toLocalDate().toString(),
            String.format("%02d:%02d", local.getHour(), local.getMinute()), false, rule).getJSONArray("pillars");
        String[] want = new String[4];
        for (int i = 0; i < 4; i++) want[i] = expected.getString(i);
        assertArrayEquals(text + " " + rule, want,
            calendar.pillars(local.atZone(WidgetCalendar.ZONE).toInstant(), rule));
      }
    }
  }
}
