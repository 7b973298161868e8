/*
 * Shows a column of letter labels over the right edge of the activity frame and reports the chosen
 * letter through the jump callback. setLetters rebuilds one equally weighted label per letter and
 * shows the rail only when there are letters. Touches anywhere on the rail are intercepted, mapped
 * by height to a letter through AlphabetSections.touchIndex, and highlighted with select. The
 * selected letter survives rebuilds, and gestureLetter stops a drag from repeating the jump for
 * the same letter.
 */
package org.dornebex.yixue.offline;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Right-edge A-Z/# fast-scroll rail for long lists. */
final class AlphabetRail extends LinearLayout {
  private final MainActivity activity;
  private final Ui ui;
  private final Consumer<String> jump;
  private final Map<String, TextView> labels = new LinkedHashMap<>();
  private List<String> letters = new ArrayList<>();
  private String selected = "";
  private String gestureLetter = null;

  AlphabetRail(MainActivity activity, Consumer<String> jump) {
    super(activity);
    this.activity = activity;
    ui = activity.ui;
    this.jump = jump;
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);
    setPadding(0, ui.dp(4), 0, ui.dp(4));
    setBackground(ui.shape(ui.bg, 16, false));
    setContentDescription("首字母定位；在右侧上下滑动可跳到对应分组");

    // The constructor adds the rail to activity.frame itself, so creating it is enough to place
    // it. It stays GONE until setLetters receives a non-empty list.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ui.dp(32), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    params.setMargins(0, ui.dp(8), ui.dp(2), ui.dp(8));
    activity.frame.addView(this, params);
    setVisibility(GONE);
  }

  void setLetters(List<String> nextLetters) {
    // An equal list returns early, which keeps the existing labels and their highlight.
    if (letters.equals(nextLetters)) return;
    letters = new ArrayList<>(nextLetters);
    labels.clear();
    removeAllViews();
    for (String letter : letters) {
      TextView label = new TextView(activity);
      label.setText(letter);
      label.setTextSize(10);
      label.setIncludeFontPadding(false);
      label.setGravity(Gravity.CENTER);
      label.setTypeface(null, Typeface.BOLD);
      label.setFocusable(true);
      label.setContentDescription("定位到" + (letter.equals("#") ? "其他首字母" : letter) + "的第一条");
      label.setOnClickListener(clicked -> {
        select(letter);
        jump.accept(letter);
      });
      // Zero height with weight 1 splits the rail's measured height evenly between the labels.
      addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      labels.put(letter, label);
    }
    setVisibility(letters.isEmpty() ? GONE : VISIBLE);
    // Reapplies the last selection to the new labels. If that letter is no longer present, no
    // label is highlighted.
    select(selected);
    requestLayout();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Asks for ui.dp(22) per letter plus padding, but never more than the parent offers unless the
    // mode is UNSPECIFIED. For example, 26 letters at 22 px plus 8 px padding want 580 px, and a
    // 400 px limit gives 400.
    int desired = ui.dp(22) * letters.size() + getPaddingTop() + getPaddingBottom();
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.min(desired, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? desired : MeasureSpec.getSize(heightMeasureSpec)), MeasureSpec.EXACTLY));
  }

  void select(String letter) {
    selected = letter;
    for (Map.Entry<String, TextView> entry : labels.entrySet()) {
      boolean active = entry.getKey().equals(letter);
      TextView label = entry.getValue();
      label.setSelected(active);
      label.setTextColor(active ? ui.onAccent : ui.accent);
      label.setBackground(ui.ripple(active ? ui.accent : ui.bg, 12, false));
    }
  }

  /**
   * Taking every touch while letters exist means the labels never receive touches themselves.
   * Their click listeners run only for clicks raised in other ways, such as accessibility or
   * keyboard.
   */
  @Override public boolean onInterceptTouchEvent(MotionEvent event) { return !letters.isEmpty(); }

  @Override public boolean onTouchEvent(MotionEvent event) {
    if (letters.isEmpty()) return false;
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      gestureLetter = null;
      // Keeps the parent from taking over the gesture while the finger drags along the rail.
      if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    }
    if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
      int index = AlphabetSections.touchIndex(event.getY(), getHeight(), getPaddingTop(), getPaddingBottom(), letters.size());
      String letter = letters.get(index);
      // jump is called only when the letter changes, so moving within one label's band fires once
      // per letter.
      if (!letter.equals(gestureLetter)) {
        gestureLetter = letter;
        select(letter);
        jump.accept(letter);
      }
    }
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      gestureLetter = null;
      if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
      // Pairs the touch handling with performClick, as Android expects of views that override
      // onTouchEvent.
      if (action == MotionEvent.ACTION_UP) performClick();
    }
    return true;
  }

  @Override public boolean performClick() {
    super.performClick();
    return true;
  }
}
