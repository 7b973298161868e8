/*
 * Turns free-form date input into ISO yyyy-MM-dd text and rejects ranges whose start falls after
 * their end. It accepts eight digits, or a four-digit year, month and day joined by a dash, slash,
 * dot or Chinese date characters.
 */
package org.dornebex.yixue.offline;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Normalizes user-entered dates to ISO form and checks the order of a date range. */
final class DateRange {

    static String normalize(String value) {
        String text = value.trim();
        if (text.isEmpty()) {
            return "";
        }
        // Year zero is rejected with its own message before any parsing.
        if (text.startsWith("0000")) {
            throw new IllegalArgumentException("年份须从 1 年开始。");
        }
        try {
            // "20261018" splits into 2026, 10 and 18 and becomes "2026-10-18". An impossible day
            // such as 20260230 makes LocalDate.of throw, and that input ends in the generic error
            // below.
            if (text.matches("[0-9]{8}")) {
                return LocalDate.of(
                        Integer.parseInt(text.substring(0, 4)),
                        Integer.parseInt(text.substring(4, 6)),
                        Integer.parseInt(text.substring(6, 8))
                ).toString();
            }
            Matcher match = Pattern.compile("([0-9]{4})\\s*[-/.年]\\s*([0-9]{1,2})\\s*[-/.月]\\s*([0-9]{1,2})日?").matcher(text);
            if (match.matches()) {
                return LocalDate.of(
                        Integer.parseInt(match.group(1)),
                        Integer.parseInt(match.group(2)),
                        Integer.parseInt(match.group(3))
                ).toString();
            }
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException("日期无效。可点选日历，或输入例如 20261018、2026/10/18。");
    }

    static void validate(String start, String end) {
        // An empty bound leaves that side open. Because normalized dates are fixed-width and
        // zero-padded, comparing the strings gives chronological order.
        if (!start.isEmpty() && !end.isEmpty() && start.compareTo(end) > 0) {
            throw new IllegalArgumentException("开始日期不能晚于结束日期。");
        }
    }
}
