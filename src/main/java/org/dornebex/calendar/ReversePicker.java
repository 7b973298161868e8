/*
 * Shows a dialog for entering four pillars and a 60-year window, runs ReverseCalendar.find on a
 * background thread, and lets the user pick a clock time inside one matching range. Results return
 * through runOnUiThread; a list dialog shows each range, and a time picker limits the chosen
 * minute to that range before the updated record goes to done and the dialog closes. Dismissing
 * the dialog interrupts the worker, which find checks once per year.
 */
package org.dornebex.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReversePicker {
  public static void open(Activity activity, JSONArray initial, String rule,
      Consumer<JSONObject> done) {
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    // 16 dp converted to pixels.
    int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
    root.setPadding(pad, pad, pad, pad);
    TextView note = new TextView(activity);
    note.setText("选择四柱与公历年份范围。结果表示可能的北京时间段，不能推定出生分钟；"
        + "月柱默认按农历换月。");
    root.addView(note);
    ReverseWindow window = new ReverseWindow();
    LinearLayout yearRow = new LinearLayout(activity);
    Button earlier = new Button(activity);
    Button later = new Button(activity);
    earlier.setText("前60年");
    later.setText("后60年");
    TextView yearLabel = new TextView(activity);
    yearRow.addView(earlier);
    yearRow.addView(yearLabel, new LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    yearRow.addView(later);
    root.addView(yearRow);
    // The label shows the window with its end excluded; each button is disabled when that shift
    // would leave 1–9998.
    Runnable update = () -> {
      yearLabel.setText(window.start + "–" + window.end() + "\n不含末年");
      earlier.setEnabled(window.canShift(-1));
      later.setEnabled(window.canShift(1));
    };
    earlier.setOnClickListener(v -> {
      window.shift(-1);
      update.run();
    });
    later.setOnClickListener(v -> {
      window.shift(1);
      update.run();
    });
    update.run();
    String[] labels = {"年柱", "月柱", "日柱", "时柱（可不详）"};
    PillarFields[] fields = new PillarFields[4];
    for (int i = 0; i < 4; i++) {
      // A null initial array leaves every field blank.
      fields[i] = new PillarFields(activity, labels[i],
          initial == null ? "" : initial.optString(i));
      root.addView(fields[i]);
    }
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(root);
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("四柱反查日期与时段")
        .setView(scroll).setNegativeButton("取消", null).setPositiveButton("查询", null).create();
    // A one-element array lets the lambdas replace and read the running thread.
    Thread[] worker = new Thread[1];
    dialog.setOnDismissListener(d -> {
      if (worker[0] != null) worker[0].interrupt();
    });
    // Setting the listener after showing replaces the default handler, so a click keeps the dialog
    // open while the query runs.
    dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(v -> {
          try {
            int start = window.start;
            // end() is exclusive, so a window starting at 1984 queries 1984–2043, within find's
            // 600-year limit.
            int end = window.end() - 1;
            JSONArray target = new JSONArray();
            for (PillarFields field : fields) target.put(field.value());
            // The disabled button stops a second worker from starting while one runs.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("正在查询…");
            worker[0] = new Thread(() -> {
              try {
                JSONArray found = ReverseCalendar.find(target, start, end, rule);
                activity.runOnUiThread(() -> {
                  // A result arriving after the activity is destroyed or the dialog is dismissed
                  // is dropped.
                  if (activity.isDestroyed() || !dialog.isShowing()) return;
                  dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                  dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("查询");
                  if (found.length() == 0) {
                    note.setText("该年份范围内没有匹配结果，请核对四柱与月柱排法。");
                    return;
                  }
                  String[] items = new String[found.length()];
                  for (int i = 0; i < items.length; i++) {
                    JSONObject item = found.optJSONObject(i);
                    // Each item shows the date, the range and the pillars with brackets and quotes
                    // stripped.
                    items[i] = item.optString("date") + "  " + item.optString("start") + "–"
                        + item.optString("end") + "\n" + item.optJSONArray("pillars")
                            .toString().replaceAll("[\\[\\]\"]", "");
                  }
                  new AlertDialog.Builder(activity).setTitle("共 " + items.length + " 个"
                      + "匹配时段").setItems(items, (ignoredItem, index) -> {
                        JSONObject affected = found.optJSONObject(index);
                        String fromTime = affected.optString("start");
                        String toTime = affected.optString("end");
                        // The picker opens in 24-hour mode at the range's start, parsed from its
                        // HH:mm text.
                        TimePickerDialog picker = new TimePickerDialog(activity,
                            (view, hour, minute) -> {
                              String chosen = String.format(Locale.ROOT, "%02d:%02d",
                                  hour, minute);
                              // Zero-padded HH:mm strings compare in time order, so this checks
                              // the inclusive range.
                              if (chosen.compareTo(fromTime) < 0
                                  || chosen.compareTo(toTime) > 0) {
                                Toast.makeText(activity, "请选择 " + fromTime + "–" + toTime
                                    + " 内的时刻", Toast.LENGTH_LONG).show();
                                return;
                              }
                              try {
                                // The time goes on both the record and its birth object, which
                                // switches to clock mode.
                                affected.put("time", chosen).getJSONObject("birth")
                                    .put("time", chosen).put("hourMode", "clock");
                              } catch (Exception ignored) { return; }
                              dialog.dismiss();
                              done.accept(affected);
                            }, Integer.parseInt(fromTime.substring(0, 2)),
                            Integer.parseInt(fromTime.substring(3)), true);
                        picker.setTitle(affected.optString("date") + " · "
                            + fromTime + "–" + toTime + "（请选择用于排盘的时刻，"
                            + "非推定出生分钟）");
                        picker.show();
                      }).setNegativeButton("返回查询", null).show();
                });
              } catch (Exception e) {
                activity.runOnUiThread(() -> {
                  if (dialog.isShowing() && !activity.isDestroyed()) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("查询");
                    // Shows find's validation or cancellation message; a wrapped checked exception
                    // shows its cause's description.
                    note.setText(e.getMessage());
                  }
                });
              }
            }, "reverse-calendar");
            worker[0].start();
          } catch (Exception e) {
            // Reached when reading the fields or starting the thread throws.
            note.setText("请填写有效的起止年份。");
          }
        }));
    dialog.show();
  }
}
