/*
 * Exercises the flow home-screen widget under Robolectric. Placing it and sending the update
 * broadcast fills the four pillar cells and schedules a refresh alarm, a time-change broadcast
 * with no widget placed cancels that alarm, and tapping a cell opens the main activity on that
 * pillar, whether it is starting fresh or already running. Updates finish off the main thread, so
 * helpers poll the shadow alarm manager while idling the main looper until the expected state
 * appears.
 */
package org.dornebex.yixue.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.time.Instant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

public class WidgetTest extends AppRun {
  /**
   * The shadows of the application's widget and alarm services are shared by all the tests and
   * helpers below.
   */
  final Context context = RuntimeEnvironment.getApplication();
  final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
  final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

  /** Places the widget as the launcher does and sends the system's update broadcast. */
  View placeAndUpdate() {
    // The layout is looked up by name, and createWidget returns the id under which getViewFor
    // later hands back the written views.
    int id = widgets.createWidget(FlowWidget.class, FlowWidget.resource(context, "layout", "flow_widget"));
    context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, FlowWidget.class));
    // The alarm is set once the views are written.
    for (int i = 0; i < 200 && alarms.peekNextScheduledAlarm() == null; i++) {
      shadowOf(android.os.Looper.getMainLooper()).idle();
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    return widgets.getViewFor(id);
  }

  @Test public void updateFillsTheFourCellsAndSchedulesTheNextRefresh() {
    View view = placeAndUpdate();
    String shown = texts(view).toString();
    WidgetCalendar calendar = new WidgetCalendar(Json.object(readAsset("flow-widget.json")));
    String[] pillars = calendar.pillars(Instant.now(), "lunar");
    assertTrue(shown, shown.contains("年柱 · " + pillars[0]) && shown.contains("时柱 · " + pillars[3]));
    // The hour cell shows the name stored for the hour pillar in the table, followed by 卦.
    String hour = calendar.data.optJSONObject("pillars").optJSONObject(pillars[3]).optString("name");
    assertTrue(shown.contains(hour + "卦"));
    assertTrue(shown.contains("农历 " + calendar.lunarDate(Instant.now())));
    long next = alarms.peekNextScheduledAlarm().getTriggerAtMs();
    // The refresh must be in the future and no later than the next update time computed now.
    assertTrue(next > System.currentTimeMillis() && next <= WidgetCalendar.nextUpdate(Instant.now()));
  }

  @Test public void withNoWidgetTheRefreshAlarmIsCancelled() {
    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC,
        System.currentTimeMillis() + 60_000, FlowWidget.refreshIntent(context));
    context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setClass(context, FlowWidget.class));
    // Polls until the alarm is gone, with the same four-second cap as placeAndUpdate.
    for (int i = 0; i < 200 && alarms.peekNextScheduledAlarm() != null; i++) {
      shadowOf(android.os.Looper.getMainLooper()).idle();
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    assertEquals(null, alarms.peekNextScheduledAlarm());
  }

  @Test public void cellTapOpensTheAppOnThatPillar() {
    View view = placeAndUpdate();
    view.findViewById(FlowWidget.resource(context, "id", "widget_cell_0")).performClick();
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // Cell 0 carries pillar index 0, the year; cell 2 below carries the day.
    assertEquals(0, opened.getIntExtra(FlowWidget.PILLAR, -1));
    // Started by the tap.
    controller = Robolectric.buildActivity(MainActivity.class, opened).setup();
    app = controller.get();
    until(() -> app.lib != null && screen().contains("年柱 · " + app.flowCalendar.pillars(Instant.now(), "lunar")[0] + " · "));
    // Already running, on another page.
    click(app.navigation, "卦典");
    view.findViewById(FlowWidget.resource(context, "id", "widget_cell_2")).performClick();
    // newIntent delivers the second tap to the running activity, which must switch to the flow
    // section from the 卦典 page.
    controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    until(() -> screen().contains("日柱 · " + app.flowCalendar.pillars(Instant.now(), "lunar")[2] + " · "));
    assertEquals("flow", app.section);
    // Without launcher support for pinning, the button explains the manual steps.
    click("＋ 添加当前流卦桌面小组件");
    assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("长按安卓桌面"));
  }

  /**
   * Turns an IOException into an AssertionError so callers need no throws clause.
   */
  String readAsset(String name) {
    try {
      return Json.read(context.getAssets().open(name), 1 << 20);
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
  }
}
