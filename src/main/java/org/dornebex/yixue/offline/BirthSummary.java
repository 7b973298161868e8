/*
 * Builds a three-line Chinese summary of a stored birth record: the solar date, then the lunar
 * date with an optional time, then the hour description followed by the month-rule note.
 */
package org.dornebex.yixue.offline;

import org.json.JSONObject;

/** Readable birth summary. */
final class BirthSummary {
    static String text(JSONObject item) {
        // Pillar-only records, and records without a date, get a single fixed line instead.
        if (item == null || item.optString("mode").equals("pillars")
                || item.optString("date").isEmpty()) {
            return "直接录入四柱（未提供公历与农历日期）";
        }
        // A precomputed solarDate or lunarDate field wins. Otherwise the entered date fills
        // whichever calendar matches mode, and the other calendar shows as pending conversion.
        String solar = item.optString("solarDate", item.optString("mode")
                .equals("solar") ? item.optString("date") : "待换算");
        String lunar = item.optString("lunarDate",
                item.optString("mode").equals("lunar")
                        ? (item.optBoolean("leap") ? "闰月 " : "") + item.optString("date")
                        : "待换算");
        String time = item.optString("time");
        // In pillar hour mode the hour pillar replaces the clock time. A missing calendarRule
        // counts as lunar.
        String hour = item.optString("hourMode").equals("pillar")
                ? "时柱 " + (item.optString("hourPillar").isEmpty()
                ? "未详" : item.optString("hourPillar")) + "（单独填写；钟表时刻未详）"
                : time.isEmpty() ? "时刻未详" : time + "（北京时间）";
        return "公历 " + solar + "\n农历 " + lunar
                + (time.isEmpty() ? "" : " " + time) + "\n"
                + hour + " · " + (item.optString("calendarRule", "lunar").equals("lunar")
                ? "农历换年换月" : "立春换年、节气换月");
    }
}
