/*
 * Builds a lookup page where a date and time, entered as solar or lunar, are converted by
 * CalendarInfo.query and shown as text through PillarInfo. Each input change calls draw, which
 * re-queries and keeps the latest result. Switching the calendar type reuses that result to
 * prefill the other calendar's date, and the reverse-lookup and copy buttons read it as well. The
 * changing flag silences draw while several inputs are updated together, and one draw follows the
 * batch.
 */
package org.dornebex.yixue.offline;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;

import org.dornebex.calendar.CalendarInfo;
import org.dornebex.calendar.PillarInfo;
import org.dornebex.calendar.ReversePicker;
import org.json.JSONArray;
import org.json.JSONObject;

/** Standalone date/pillar lookup independent from person records. */
final class CalendarLookup {
    final MainActivity activity;
    BirthControls dates;
    CheckBox leap;
    TextView output;
    /**
     * Holds the latest successful query, or null after a failure. Null turns copying into a no-op
     * and gives the reverse picker an empty pillar list.
     */
    JSONObject result;
    String rule = "lunar";
    /**
     * While true, draw returns early, so a batch of field updates triggers one query instead of
     * one per change.
     */
    boolean changing;
    boolean lunar;

    CalendarLookup(MainActivity activity) { this.activity = activity; }

    void show() {
        LinearLayout page = activity.page("日期与干支查询");
        page.addView(activity.ui.title("日期与干支查询"));
        page.addView(activity.ui.small("独立查询公历、农历和四柱，不会新增命例。"));
        LinearLayout form = activity.ui.card(page);
        ZonedDateTime currentShanghaiTime = ZonedDateTime.now(ZoneOffset.ofHours(8));
        Spinner type = activity.ui.spinner(form, "日期输入",
                new String[]{"公历", "农历"}, lunar ? 1 : 0);
        // The controls start at the current UTC+8 date and time, so the page opens with a result
        // for now.
        dates = new BirthControls(activity, form, Json.obj("date",
                currentShanghaiTime.toLocalDate().toString(), "time",
                String.format(Locale.ROOT, "%02d:%02d",
                        currentShanghaiTime.getHour(), currentShanghaiTime.getMinute())));
        dates.changed = this::draw;
        leap = new CheckBox(activity); leap.setText("农历闰月");
        leap.setTextColor(activity.ui.ink); form.addView(leap); leap.setVisibility(View.GONE);
        // Only a user toggle redraws; changes made during a type switch or a reverse pick are
        // ignored here.
        leap.setOnCheckedChangeListener((ignored, checked) -> { if (!changing) draw(); });
        activity.ui.spinner(form, "月柱排法", new String[]{"农历换月（默认）", "节气换月"}, 0)
                .setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(android.widget.AdapterView<?> parent, View view, int index, long id) {
                        rule = index == 1 ? "solar-terms" : "lunar"; draw();
                    }
                    public void onNothingSelected(android.widget.AdapterView<?> parent) {}
                });
        type.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int index, long id) {
                boolean nextLunar = index == 1;
                // The spinner can report a selection equal to the current type, and in that case
                // nothing is rebuilt.
                if (nextLunar == lunar) return;
                changing = true;
                if (result != null) {
                    // Converts by taking the date that the previous query computed for the other
                    // calendar, so after a solar query the lunarDate string becomes the input.
                    // Leap survives only when switching to lunar.
                    dates.date = result.optString(nextLunar ? "lunarDate" : "solarDate");
                    leap.setChecked(nextLunar && result.optBoolean("leap"));
                }
                lunar = nextLunar;
                dates.mode(false, lunar);
                leap.setVisibility(lunar ? View.VISIBLE : View.GONE);
                changing = false;
                draw();
            }
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
        activity.ui.button(form, "四柱反查日期与时段", () -> ReversePicker.open(activity,
                result == null ? new JSONArray() : result.optJSONArray("pillars"),
                rule, date -> {
                    changing = true;
                    // Reverse-picked dates are solar, so the form returns to solar with leap
                    // cleared. When the type listener then fires, it sees lunar already false and
                    // returns.
                    lunar = false; type.setSelection(0);
                    dates.date = date.optString("date");
                    dates.time = date.optString("time");
                    leap.setChecked(false); dates.mode(false, false); changing = false;
                    draw();
                }));
        output = activity.ui.text("", 17);
        output.setTextIsSelectable(true);
        activity.ui.card(page).addView(output);
        activity.ui.button(page, "复制完整时间信息", () -> {
            if (result != null) {
                TextExport.copy(activity, "日期与干支", "日期与干支",
                        PillarInfo.text(result, PillarInfo.mappings(
                                activity.lib.bundle, activity.lib.publicationView())));
            }
        });
        draw();
    }

    void draw() {
        // Skips while a batch update runs, and before show has built the controls.
        if (changing || dates == null || output == null) return;
        try {
            result = CalendarInfo.query(lunar ? "lunar" : "solar", dates.date,
                    dates.time, leap.isChecked(), rule);
            output.setText(PillarInfo.text(result, PillarInfo.mappings(
                    activity.lib.bundle, activity.lib.publicationView())));
        } catch (Exception e) { result = null; output.setText(e.getMessage()); }
    }
}
