/*
 * Adds a date button and a time button to a form, and each button opens a picker dialog. The
 * chosen birth date (yyyy-MM-dd or empty) and time (HH:mm or empty) are kept in mutable fields.
 * After a confirmed pick, the button labels are refreshed and the changed callback runs. Owners
 * assign changed to react, and may also write date and time directly and then call mode or labels
 * to redraw.
 */
package org.dornebex.yixue.offline;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.TimePickerDialog;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;

final class BirthControls {
    final MainActivity activity;
    final Ui ui;
    /**
     * Defaults to a no-op, so a pick made before an owner assigns a callback does nothing extra.
     */
    Runnable changed = () -> {};
    String date;
    String time;
    boolean lunar;
    final Button dateButton;
    final Button timeButton;

    BirthControls(MainActivity activity, LinearLayout parent, JSONObject initial) {
        this.activity = activity;
        ui = this.activity.ui;
        date = initial == null ? "" : initial.optString("date");
        time = initial == null ? "" : initial.optString("time");
        dateButton = ui.button(parent, "出生日期",
                this::pickDate);
        timeButton = ui.button(parent, "出生时刻",
                this::pickTime);
        // Initial labels use solar wording because lunar stays false until mode is called.
        labels();
    }

    /**
     * The lunar flag only changes the labels and the day limit used in pickDate. The directPillars
     * flag disables both pickers.
     */
    void mode(boolean directPillars, boolean isLunar) {
        lunar = isLunar;
        dateButton.setEnabled(!directPillars);
        timeButton.setEnabled(!directPillars);
        labels();
    }

    void labels() {
        dateButton.setText((lunar ? "农历日期 · " : "公历日期 · ")
                + BirthSelection.label(date));
        // A time of 08:30 is shown as 08时30分, and an empty time reads as unknown.
        timeButton.setText("出生时刻 · " + (time.isEmpty() ? "不详（点击选择）"
                : time.replace(":", "时") + "分（北京时间）"));
    }

    /**
     * Adds a labelled picker as an equal-weight column of the row. The initial value is clamped
     * into [min, max], so a stored day 31 with max 30 shows 30.
     */
    NumberPicker number(LinearLayout parent, String label, int min, int max, int value) {
        LinearLayout column = ui.column();
        parent.addView(column, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView title = ui.small(label);
        title.setGravity(Gravity.CENTER);
        column.addView(title);
        NumberPicker picker = new NumberPicker(activity);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(Math.max(min, Math.min(max, value)));
        picker.setWrapSelectorWheel(false);
        // Lets the picker's own text field take focus so that a number can be typed, as the dialog
        // hint offers.
        picker.setDescendantFocusability(NumberPicker.FOCUS_AFTER_DESCENDANTS);
        column.addView(picker, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return picker;
    }

    void pickDate() {
        // With no date yet, the dialog opens on today's date in Shanghai. The date must split on
        // hyphens into three integers, or parsing throws.
        String current = date.isEmpty() ? LocalDate.now(ZoneId.of("Asia/Shanghai")).toString() : date;
        String[] parts = current.split("-");
        int year = Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1]);
        int day = Integer.parseInt(parts[2]);
        LinearLayout content = ui.column();
        content.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        content.addView(ui.small("可滑动选择，也可点年份输入数字。"));
        LinearLayout row = ui.row();
        content.addView(row);
        NumberPicker yearPicker = number(row, "年", 1, 9999, year);
        NumberPicker monthPicker = number(row, "月", 1, 12, month);
        // Solar limits come from YearMonth, so 2024-02 allows 29 days, while lunar months always
        // allow 30.
        NumberPicker dayPicker = number(row, "日", 1, BirthSelection.days(year, month, lunar), day);
        Runnable syncDays = () -> {
            int allowed = BirthSelection.days(yearPicker.getValue(), monthPicker.getValue(), lunar);
            // The day is capped to the new month's length before it is restored. For example, day
            // 31 becomes 28 after switching to February 2023.
            int selectedDay = Math.min(dayPicker.getValue(), allowed);
            dayPicker.setValue(1);
            dayPicker.setMaxValue(allowed);
            dayPicker.setValue(selectedDay);
        };
        yearPicker.setOnValueChangedListener((ignored, oldValue, newValue) -> syncDays.run());
        monthPicker.setOnValueChangedListener((ignored, oldValue, newValue) -> syncDays.run());
        new android.app.AlertDialog.Builder(activity)
                .setTitle(lunar ? "选择农历年月日" : "选择公历年月日").setView(content)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (ignored, which) -> {
                    // Clearing focus first commits any number typed into a picker's text field, so
                    // that getValue reads it.
                    content.clearFocus();
                    date = BirthSelection.date(yearPicker.getValue(), monthPicker.getValue(),
                            dayPicker.getValue());
                    labels();
                    changed.run();
                })
                .show();
    }

    void pickTime() {
        // Hours come from characters 0-1 and minutes from 3-4, so time must be HH:mm. An empty
        // time opens the dialog at 12:00.
        int hour = time.isEmpty() ? 12 : Integer.parseInt(time.substring(0, 2));
        int minute = time.isEmpty() ? 0 : Integer.parseInt(time.substring(3, 5));
        TimePickerDialog dialog = new TimePickerDialog(activity, (ignored, selectedHour, selectedMinute) -> {
            time = BirthSelection.time(selectedHour, selectedMinute);
            labels();
            changed.run();
        }, hour, minute, true);
        dialog.setTitle("出生时刻（北京时间）");
        // The neutral button clears the time instead of setting one, and still notifies changed.
        dialog.setButton(TimePickerDialog.BUTTON_NEUTRAL, "时刻不详", (ignored, which) -> {
            time = "";
            labels();
            changed.run();
        });
        dialog.show();
    }
}
