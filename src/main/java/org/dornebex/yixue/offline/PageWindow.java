/*
 * Counts items revealed in batches of 30, never exceeding the given total.
 */
package org.dornebex.yixue.offline;

final class PageWindow {
    static final int SIZE = 30;
    private int loaded;

    int loaded(){return loaded;}

    int next(int total) {
        loaded=Math.min(total,loaded+SIZE);
        return loaded;
    }
}
