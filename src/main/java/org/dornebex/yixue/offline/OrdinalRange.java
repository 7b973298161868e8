/*
 * Parses optional from/to number filters typed as text and tests whether a positive number lies in
 * the resulting range, where 0 means an open end.
 */
package org.dornebex.yixue.offline;

final class OrdinalRange {
    static int number(String value) {
        String text = value.trim(); if (text.isEmpty()) return 0; // 空值表示不按此维筛选。
        StringBuilder normalized = new StringBuilder(); // 统一把各脚本数字转为 ASCII。
        for (int index = 0; index < text.length(); index++) {
            // Character.digit accepts any Unicode decimal digit, so fullwidth "１２" becomes 12. Any
            // other character, including a sign or an inner space, is rejected.
            int digit = Character.digit(text.charAt(index), 10);
            if (digit < 0) throw new IllegalArgumentException("编号只能填写正整数。");
            normalized.append(digit);
        }
        try {
            int result = Integer.parseInt(normalized.toString());
            if (result > 0) return result;
        } catch (NumberFormatException ignored) {}
        // Reached for "0" or for values beyond int range, such as "3000000000".
        throw new IllegalArgumentException("编号须为 1–2147483647 的正整数。");
    }

    static int[] parse(String from, String to) {
        int lower = number(from); int upper = number(to);
        if (lower > 0 && upper > 0 && lower > upper) throw new IllegalArgumentException("开始编号不能大于结束编号。");
        return new int[] {lower, upper};
    }

    static boolean contains(int value, int from, int to) {
        // A non-positive value never matches.
        return value > 0 && (from == 0 || value >= from) && (to == 0 || value <= to);
    }
}
