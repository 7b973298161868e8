/*
 * Derives, in Shanghai time, the year, month, day and two-hour sexagenary pillars, the lunar date,
 * and the next refresh time from a precomputed JSON table. pillars and lunarDate each pick their
 * row by binary search on row start timestamps, and snapshot joins both and maps each pillar to a
 * table entry.
 */
package org.dornebex.yixue.offline;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONObject;

final class WidgetCalendar {
    static final String GAN = "甲乙丙丁戊己庚辛壬癸";
    static final String ZHI = "子丑寅卯辰巳午未申酉戌亥";
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    final JSONObject data;
    /**
     * Epoch day of the table's baseDay, the date whose day pillar has cycle index baseIndex.
     */
    final long baseDay;

    WidgetCalendar(JSONObject data) {
        this.data = data;
        baseDay = LocalDate.parse(this.data.optString("baseDay")).toEpochDay();
    }

    /**
     * The stem repeats every 10 and the branch every 12, so index 11 gives 乙亥, and floorMod maps
     * -1 to 癸亥.
     */
    static String cycle(int index) {
        return String.valueOf(GAN.charAt(Math.floorMod(index, 10))) + ZHI.charAt(Math.floorMod(index, 12));
    }

    /**
     * Returns the last row starting at or before timestamp, or row 0 if none does; rounding middle
     * up keeps the loop from stalling when high is low + 1.
     */
    private static JSONArray at(JSONArray rows, long timestamp) {
        int low = 0, high = rows.length() - 1;
        while (low < high) {
            int middle = (low + high + 1) / 2;
            if (rows.optJSONArray(middle).optLong(0) <= timestamp) low = middle;
            else high = middle - 1;
        }
        return rows.optJSONArray(low);
    }

    String lunarDate(Instant instant) {
        JSONArray row = at(data.optJSONArray("lunarMonths"), instant.toEpochMilli());
        // A row holds start millis, start epoch day, year index, month (negative when leap) and
        // month length; a local date three days after the start day gives day 4.
        int day = (int) (instant.atZone(ZONE).toLocalDate().toEpochDay() - row.optLong(1)) + 1;
        int month = row.optInt(3);
        if (day < 1 || day > row.optInt(4)) throw new IllegalArgumentException("农历日期超出桌面历表范围。");
        String[] numbers = {"正","二","三","四","五","六","七","八","九","十","冬","腊"};
        return cycle(row.optInt(2)) + "年 " + (month < 0 ? "闰" : "") + numbers[Math.abs(month) - 1] + "月"
            + (day <= 10 ? "初" + (day == 10 ? "十" : "一二三四五六七八九".substring(day - 1, day))
            : day < 20 ? "十" + "一二三四五六七八九".substring(day - 11, day - 10)
            : day == 20 ? "二十" : day >= 30 ? "三十" : "廿" + "一二三四五六七八九".substring(day - 21, day - 20));
    }

    JSONObject snapshot(Instant instant, String rule, JSONObject names) {
        String[] pillars = pillars(instant, rule);
        JSONArray cells = new JSONArray();
        for (String key : pillars) {
            JSONObject source = data.optJSONObject("pillars").optJSONObject(key);
            String code = source.optString("code");
            // Each pillar string keys an entry whose id must be h- plus a six-digit binary code.
            if (!code.matches("[01]{6}") || !source.optString("id").equals("h-" + code)) {
                throw new IllegalArgumentException("卦象编码无效。");
            }
            cells.put(Json.obj("pillar", key, "id", source.optString("id"), "code", code,
                "name", names == null ? source.optString("name") : names.optString(source.optString("id"), source.optString("name")),
                "upper", source.optString("upper"), "lower", source.optString("lower")));
        }
        return Json.obj("cells", cells, "lunarDate", lunarDate(instant), "rule", rule);
    }

    String[] pillars(Instant instant, String rule) {
        long millis = instant.toEpochMilli();
        // Start is inclusive and end exclusive; snapshot calls this before lunarDate, so
        // out-of-range instants fail here first.
        if (millis < data.optLong("start") || millis >= data.optLong("end")) {
            throw new IllegalArgumentException("当前日期超出桌面历表范围（1901–2100）。请在应用内查看。");
        }
        JSONArray rows = data.optJSONObject("months").optJSONArray(rule);
        if (rows == null) throw new IllegalArgumentException("请选择农历或节气历法。");
        int low = 0, high = rows.length() - 1;
        while (low < high) {
            int middle = (low + high + 1) / 2;
            if (rows.optJSONArray(middle).optLong(0) <= millis) low = middle; else high = middle - 1;
        }
        JSONArray row = rows.optJSONArray(low);
        ZonedDateTime zoned = instant.atZone(ZONE);
        long day = zoned.toLocalDate().toEpochDay() - baseDay + data.optInt("baseIndex");
        // From 23:00 on, the day pillar already counts as the next day.
        if (zoned.getHour() == 23) day += 1;
        int dayIndex = (int) Math.floorMod(day, 60L);
        // Each branch spans two hours beginning at an odd hour: hours 23 and 0 give 子, and hours
        // 13 and 14 give 未.
        int branch = (zoned.getHour() + 1) / 2 % 12;
        // The day stem fixes the stem of the 子 hour: day 乙丑 (index 1) at hour 13 gives (2 + 7) %
        // 10 = 9, which is 癸, so the pillar is 癸未.
        int stem = (dayIndex % 10 % 5 * 2 + branch) % 10;
        return new String[]{cycle(row.optInt(1)), cycle(row.optInt(2)),
            cycle(dayIndex),
            String.valueOf(GAN.charAt(stem)) + ZHI.charAt(branch)};
    }

    static long nextUpdate(Instant instant) {
        // Rounds up to the next whole hour, then advances to the first odd hour or midnight, where
        // the hour pillar or the date changes, and returns that moment plus one second.
        var zoned = instant.atZone(ZONE).plusHours(1).withMinute(0).withSecond(0).withNano(0);
        while (zoned.getHour() != 0 && zoned.getHour() % 2 != 1) zoned = zoned.plusHours(1);
        return zoned.toInstant().toEpochMilli() + 1000;
    }
}
