/*
 * Tracks the first year of a 60-year window, from 1984, shifting 60 years only while its last year
 * stays within 1–9998.
 */
package org.dornebex.calendar;

public final class ReverseWindow {
  public int start = 1984;

  public int end() {
    return start + 60;
  }

  public boolean canShift(int direction) {
    int next = start + direction * 60;
    return next >= 1 && next + 59 <= 9998;
  }

  public void shift(int direction) {
    if (!canShift(direction)) throw new IllegalArgumentException("已到可查询年份边界。");
    start += direction * 60;
  }
}
