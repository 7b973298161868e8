/*
 * Formats the date and time strings shared by the pickers as zero-padded yyyy-MM-dd and HH:mm,
 * using Locale.ROOT so the digits stay ASCII. For example, date(988, 3, 7) gives 0988-03-07.
 */
package org.dornebex.yixue.offline;

import java.time.YearMonth;
import java.util.Locale;

final class BirthSelection {
    static String date(int year, int month, int day) {
        return String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day);
    }

    static String time(int hour, int minute) {
        return String.format(Locale.ROOT, "%02d:%02d", hour, minute);
    }

    static int days(int year, int month, boolean lunarCalendar) {
        return lunarCalendar ? 30 : YearMonth.of(year, month).lengthOfMonth();
    }

    /**
     * Reverses the padding for display, so 0988-03-07 becomes 988年3月7日.
     */
    static String label(String date) {
        if (date.isEmpty()) return "未选择（点击选择年月日）";
        String[] parts = date.split("-");
        return Integer.parseInt(parts[0]) + "年"
                + Integer.parseInt(parts[1]) + "月"
                + Integer.parseInt(parts[2]) + "日";
    }
}
