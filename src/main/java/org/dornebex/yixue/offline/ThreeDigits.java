/*
 * Keeps an edited numeric field to at most three digits with no leading zero; complete accepts
 * only values from 100 to 999.
 */
package org.dornebex.yixue.offline;

final class ThreeDigits {
    /**
     * Returns the text to put in place of the destination range: only digits that fit within three
     * characters, dropping a zero that would lead.
     */
    static String insertion(CharSequence source, int start, int end, CharSequence destination, int destinationStart, int destinationEnd) {
        String kept = destination.subSequence(0, destinationStart).toString();
        String rest = destination.subSequence(destinationEnd, destination.length()).toString();
        StringBuilder added = new StringBuilder();
        for (int i = start; i < end; i++) {
            char value = source.charAt(i);
            boolean digit = value >= '0' && value <= '9';
            if (digit && kept.length() + rest.length() + added.length() < 3
                    && (!kept.isEmpty() || added.length() != 0 || value != '0')) {
                added.append(value);
            }
        }
        String next = kept + added + rest;
        // If the edit would still leave a leading zero, the replaced text is returned, which
        // undoes the edit: deleting the "1" of "105" gives back "1".
        return !next.isEmpty() && next.charAt(0) == '0'
                ? destination.subSequence(destinationStart, destinationEnd).toString()
                : added.toString();
    }

    static boolean complete(String value) {
        return value.matches("[1-9][0-9]{2}");
    }
}
