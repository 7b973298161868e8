/*
 * Turns a list of items into display rows grouped by initial letter and records where each letter
 * first appears. letters() lists the recorded letters A to Z with # last. position and letterAt
 * map between letters and rows, and touchIndex converts a rail touch into a letter index.
 */
package org.dornebex.yixue.offline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/** A–Z grouping model with optional heading rows. */
final class AlphabetSections<T> {
  static final class Row<T> {
    final T item;
    final String letter;
    Row(T item, String letter) { this.item = item; this.letter = letter; }
    boolean heading() { return item == null; }
  }

  final List<T> items;
  final List<Row<T>> rows = new ArrayList<>();
  private final Map<String, Integer> starts = new TreeMap<>((left, right) -> {
    if (left.equals(right)) return 0;
    // Because "#" sorts after every letter here, letters() ends with "#" whenever it is present.
    if (left.equals("#")) return 1; // Non-A-Z items stay behind letters in A-Z sorting.
    if (right.equals("#")) return -1;
    return left.compareTo(right);
  });

  /**
   * Items apple, Bear, 7up and avocado with headings give the rows [A, apple, B, Bear, #, 7up, A,
   * avocado]. starts keeps A=0, B=2 and #=4, so an unsorted source gets a second A heading, but a
   * jump goes to the first one.
   */
  AlphabetSections(List<T> source, Function<T, String> initialOf, boolean groupHeadings) {
    items = Collections.unmodifiableList(new ArrayList<>(source));
    String previous = "";
    for (T item : items) {
      String letter = normalize(initialOf.apply(item));
      if (groupHeadings && !letter.equals(previous)) {
        starts.putIfAbsent(letter, rows.size());
        rows.add(new Row<>(null, letter));
      }
      starts.putIfAbsent(letter, rows.size());
      rows.add(new Row<>(item, letter));
      previous = letter;
    }
  }

  static String normalize(String initial) {
    String letter = initial == null ? "" : initial.toUpperCase(Locale.ROOT);
    // Anything other than a single A to Z letter after upper-casing becomes #, including null,
    // empty, multi-character or accented initials.
    return letter.matches("[A-Z]") ? letter : "#";
  }

  List<String> letters() { return new ArrayList<>(starts.keySet()); }

  int position(String letter) {
    Integer position = starts.get(letter);
    return position == null ? -1 : position;
  }

  String letterAt(int position) {
    if (rows.isEmpty()) return "";
    // An out-of-range position is clamped to the first or last row instead of throwing.
    return rows.get(Math.max(0, Math.min(position, rows.size() - 1))).letter;
  }

  /** Clamped thumb-to-letter mapping used by the side rail. */
  static int touchIndex(float y, int height, int topPadding, int bottomPadding, int letterCount) {
    if (letterCount == 0) return -1;
    // The floor of 1 keeps a zero height from dividing by zero. With height 580, padding 4 and 4,
    // and 26 letters, y=300 gives floor(296×26/572)=13, and a y outside the rail clamps to 0 or
    // 25.
    int available = Math.max(1, height - topPadding - bottomPadding);
    int raw = (int) Math.floor((y - topPadding) * letterCount / (float) available);
    return Math.max(0, Math.min(letterCount - 1, raw));
  }
}
