/*
 * Maps three-digit binary trigrams to digits by position in ORDER (111 to 1 through 001 to 4, and
 * 000 to 0) to build codes such as Φ10 for 111000, and XORs six-digit codes position by position.
 */
package org.dornebex.yixue.offline;

import java.util.Arrays;

final class YilinOrder {
    static final String[] ORDER = {"111","101","011","001","110","100","010","000"};
    static String code(String value) { return "Φ" + digit(value.substring(0, 3)) + digit(value.substring(3)); }
    static int digit(String trigram) { return trigram.equals("000") ? 0 : Arrays.asList(ORDER).indexOf(trigram) + 1; }

    static String xor(String left, String right) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 6; i++) builder.append(left.charAt(i) == right.charAt(i) ? '0' : '1');
        return builder.toString();
    }
}
