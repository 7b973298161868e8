/*
 * Lets the user pick one ganzhi pillar with two spinners. The stem spinner has a placeholder as
 * its first entry. The branch spinner is rebuilt from the chosen stem, so only pairs that occur in
 * the sixty-cycle can be picked. The selection lives in selectedStem and selectedBranch; value
 * joins them and set loads them. The updating flag mutes the listeners while the code itself
 * changes the spinners, and changed fires only when the user alters the combined value.
 */
package org.dornebex.calendar;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class PillarFields extends LinearLayout {
  static final String HEAVENLY_STEMS = "甲乙丙丁戊己庚辛壬癸";
  static final String EARTHLY_BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
  public final Spinner stem;
  public final Spinner branch;
  /**
   * Callback run after the user changes the pillar; replace it to react to edits.
   */
  public Runnable changed = () -> {};
  /**
   * True while set or drawBranches reprogram the spinners, so the listeners ignore those
   * selections.
   */
  boolean updating;
  /**
   * Index into HEAVENLY_STEMS, or -1 when no stem is chosen; selectedBranch holds one branch
   * character or is empty.
   */
  int selectedStem = -1;
  String selectedBranch = "";

  public PillarFields(Activity activity, String label, String value) {
    super(activity);
    setOrientation(VERTICAL);
    TextView title = new TextView(activity);
    title.setText(label);
    addView(title);
    LinearLayout row = new LinearLayout(activity);
    addView(row);
    stem = new Spinner(activity);
    branch = new Spinner(activity);
    stem.setContentDescription(label + "天干");
    branch.setContentDescription(label + "地支");
    row.addView(stem, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    row.addView(branch, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

    List<String> stems = new ArrayList<>();
    stems.add("天干未详");
    for (char character : HEAVENLY_STEMS.toCharArray()) {
      stems.add(String.valueOf(character));
    }
    stem.setAdapter(new ArrayAdapter<>(activity,
        android.R.layout.simple_spinner_dropdown_item, stems));
    set(value);
    stem.setOnItemSelectedListener(listener(() -> {
      // Position 0 is the placeholder, so subtracting one yields the stem index, or -1 for the
      // placeholder.
      int next = stem.getSelectedItemPosition() - 1;
      if (updating || next == selectedStem) {
        return;
      }
      String before = value();
      selectedStem = next;
      // The branch is kept only if its parity still matches the new stem. For example, switching
      // from 甲 to 丙 keeps 子, but switching to 乙 clears it.
      if (selectedStem < 0 || !branches(selectedStem).contains(selectedBranch)) {
        selectedBranch = "";
      }
      drawBranches();
      // Picking a stem while no branch is chosen leaves value empty before and after, so changed
      // does not run.
      if (!before.equals(value())) {
        changed.run();
      }
    }));
    branch.setOnItemSelectedListener(listener(() -> {
      if (updating) {
        return;
      }
      Object item = branch.getSelectedItem();
      // Placeholder entries are longer than one character and map to no branch.
      String next = item == null || item.toString().length() != 1 ? "" : item.toString();
      if (next.equals(selectedBranch)) {
        return;
      }
      selectedBranch = next;
      changed.run();
    }));
  }

  // Only branches of the same yin/yang parity as the stem form a valid pillar.
  public static List<String> branches(int stem) {
    // Example: stem 1 (乙) yields indices 1, 3, 5, 7, 9 and 11, which are 丑 卯 巳 未 酉 亥. Out-of-range
    // stems, including -1, yield an empty list.
    List<String> result = new ArrayList<>();
    if (stem < 0 || stem >= 10) {
      return result;
    }

    for (int index = stem % 2; index < 12; index += 2) {
      result.add(String.valueOf(EARTHLY_BRANCHES.charAt(index)));
    }
    return result;
  }

  AdapterView.OnItemSelectedListener listener(Runnable run) {
    return new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        run.run();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    };
  }

  void drawBranches() {
    updating = true;
    List<String> values = new ArrayList<>();
    values.add(selectedStem < 0 ? "先选天干" : "地支未详");
    values.addAll(branches(selectedStem));
    branch.setAdapter(new ArrayAdapter<>(getContext(),
        android.R.layout.simple_spinner_dropdown_item, values));
    // A branch not in the new list (indexOf gives -1) falls back to the placeholder at position 0.
    branch.setSelection(Math.max(0, values.indexOf(selectedBranch)));
    branch.setEnabled(isEnabled() && selectedStem >= 0);
    updating = false;
  }

  public String value() {
    if (selectedStem < 0 || selectedBranch.isEmpty()) {
      return "";
    }

    return "" + HEAVENLY_STEMS.charAt(selectedStem) + selectedBranch;
  }

  public void set(String value) {
    String next = value == null ? "" : value;
    // Any value for which ReverseCalendar.index returns a negative result is loaded as empty.
    if (ReverseCalendar.index(next) < 0) {
      next = "";
    }
    // Skips redrawing when nothing changes, but only once an adapter exists, so the constructor's
    // first call always builds the branch list.
    if (next.equals(value()) && branch.getAdapter() != null) {
      return;
    }
    updating = true;
    selectedStem = next.isEmpty() ? -1 : HEAVENLY_STEMS.indexOf(next.charAt(0));
    selectedBranch = next.isEmpty() ? "" : "" + next.charAt(1);
    stem.setSelection(selectedStem + 1);
    drawBranches();
    updating = false;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // The null checks let this method run before the constructor has assigned the spinners. The
    // branch spinner stays disabled until a stem is chosen.
    if (stem != null) {
      stem.setEnabled(enabled);
    }
    if (branch != null) {
      branch.setEnabled(enabled && selectedStem >= 0);
    }
  }
}
