/*
 * Renders the home-screen widget with four pillar cells, using data that WidgetCalendar builds
 * from a bundled JSON asset plus the stored calendar rule and names. Broadcasts and refresh calls
 * both hand the work to one background thread, which rebuilds the views for every placed instance
 * and then schedules the next refresh alarm. That alarm sends REFRESH back into onReceive, so the
 * widget keeps itself current. When no instances remain, the alarm is cancelled. On failure the
 * widget shows an error layout and retries after thirty minutes.
 */
package org.dornebex.yixue.offline;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.widget.RemoteViews;

import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Home-screen widget showing the current flow hexagrams, refreshed by alarms and system broadcasts. */
public final class FlowWidget extends AppWidgetProvider {
    static final String REFRESH = "org.dornebex.yixue.offline.WIDGET_REFRESH";
    static final String PILLAR = "flowPillar";
    /**
     * A single thread runs updates one at a time, so overlapping broadcasts never build views or
     * set the alarm concurrently, and the asset parsing stays off the main thread.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Loaded once per process and shared afterwards; volatile makes the loaded instance visible to
     * other threads.
     */
    private static volatile WidgetCalendar calendar;

    /**
     * Parses the bundled asset on first use and reuses it after that. In the code shown, it is
     * only called from update on the worker thread.
     */
    private static WidgetCalendar calendar(Context context) throws Exception {
        if (calendar == null) {
            calendar = new WidgetCalendar(Json.object(Json.read(context.getAssets().open("flow-widget.json"), 1024 * 1024)));
        }
        return calendar;
    }

    /**
     * Resources are looked up by name at run time. A missing name throws, and inside update's try
     * block that leads to the error layout.
     */
    static int resource(Context context, String type, String name) {
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("Missing widget resource: " + name);
        }
        return id;
    }

    /**
     * Request code 0 and a fixed action make every call yield the same PendingIntent. That lets
     * cancel match the alarm set earlier and lets each new alarm replace the previous one.
     */
    static PendingIntent refreshIntent(Context context) {
        return PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, FlowWidget.class)
                        .setAction(REFRESH)
                        .addFlags(Intent.FLAG_RECEIVER_FOREGROUND),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Using 100 + pillar as the request code gives each pillar its own PendingIntent, so the
     * PILLAR extras for cells 0 to 3 don't overwrite one another. Pillar 3 is also what the
     * heading, clock and error taps open.
     */
    static PendingIntent openIntent(Context context, int pillar) {
        return PendingIntent.getActivity(
                context,
                100 + pillar,
                new Intent(context, MainActivity.class)
                        .putExtra(PILLAR, pillar)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * A dialog with manual steps appears when the launcher can't pin widgets or refuses the
     * request. On success, refreshIntent serves as the callback, so the new widget is rendered
     * once the user confirms.
     */
    static void pin(MainActivity activity) {
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        if (!manager.isRequestPinAppWidgetSupported() || !manager.requestPinAppWidget(
                new ComponentName(activity, FlowWidget.class),
                null,
                refreshIntent(activity)
        )) {
            new AlertDialog.Builder(activity)
                    .setTitle("添加当前流卦小组件")
                    .setMessage("长按安卓桌面的空白处 → 小组件（或窗口小工具）→ 易学·离线 → 当前流卦，拖到桌面即可。部分桌面不支持应用内直接添加。")
                    .setPositiveButton("知道了", null)
                    .show();
        } else {
            activity.ui.toast("请在系统窗口确认添加小组件。");
        }
    }

    /**
     * The application context is captured because the queued work can outlive the calling
     * component.
     */
    static void refresh(Context context) {
        Context app = context.getApplicationContext();
        worker.execute(() -> update(app));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget callbacks. The actions listed below also trigger a
        // full render, including time, date, timezone and package-replaced events.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (REFRESH.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_RESTORED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // goAsync keeps the broadcast alive until finish runs in the finally block, even if
            // update throws, so the receiver isn't considered done before the views are posted.
            BroadcastReceiver.PendingResult pending = goAsync();
            Context app = context.getApplicationContext();
            worker.execute(() -> {
                try {
                    update(app);
                } finally {
                    pending.finish();
                }
            });
        }
    }

    private static void update(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, FlowWidget.class));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With no widgets placed, cancelling the shared alarm ends the refresh chain.
        if (ids.length == 0) {
            alarms.cancel(refreshIntent(context));
            return;
        }

        Instant now = Instant.now();
        // This is the baseline time for the next alarm; a month boundary further down can pull it
        // earlier, and a failure replaces it.
        long nextRefresh = WidgetCalendar.nextUpdate(now);
        try {
            WidgetCalendar source = calendar(context);
            JSONObject settings;
            JSONObject publication;
            try (LocalStore store = new LocalStore(context)) {
                settings = store.get("meta", "settings");
                publication = store.get("meta", "publication");
            }
            // Any rule other than "solar-terms", including a missing setting, becomes "lunar". The
            // rule selects both the snapshot and the month table used after rendering.
            String calendarRule = settings == null ? "lunar" : settings.optString("calendarRule", "lunar");
            if (!calendarRule.equals("solar-terms")) calendarRule = "lunar";
            JSONObject names = publication == null ? null : publication.optJSONObject("names");
            JSONObject snapshot = source.snapshot(now, calendarRule, names);
            AppPalette palette = Appearance.palette(context);

            RemoteViews views = new RemoteViews(context.getPackageName(), resource(context, "layout", "flow_widget"));
            views.setInt(resource(context, "id", "widget_root"), "setBackgroundResource",
                    resource(context, "drawable", palette.dark ? "widget_background_dark" : "widget_background"));
            views.setOnClickPendingIntent(resource(context, "id", "widget_heading"), openIntent(context, 3));
            views.setOnClickPendingIntent(resource(context, "id", "widget_clock"), openIntent(context, 3));
            views.setOnClickPendingIntent(resource(context, "id", "widget_refresh"), refreshIntent(context));
            views.setTextViewText(resource(context, "id", "widget_zone"),
                    "北京时间 · " + (calendarRule.equals("lunar") ? "农历排盘" : "节气排盘"));
            views.setTextViewText(resource(context, "id", "widget_status"),
                    "农历 " + snapshot.optString("lunarDate"));
            for (String id : new String[]{"widget_heading", "widget_clock"}) {
                views.setTextColor(resource(context, "id", id), palette.ink);
            }
            for (String id : new String[]{"widget_zone", "widget_status", "widget_hint"}) {
                views.setTextColor(resource(context, "id", id), palette.muted);
            }
            views.setTextColor(resource(context, "id", "widget_refresh"), palette.accent);
            JSONArray cells = snapshot.optJSONArray("cells");
            // cells is read by index 0 to 3, matching PillarGrid.LABELS, with one object per
            // pillar.
            for (int pillar = 0; pillar < 4; pillar++) {
                JSONObject cell = cells.optJSONObject(pillar);
                String code = cell.optString("pillar");
                String gua = cell.optString("name");
                int cellId = resource(context, "id", "widget_cell_" + pillar);
                views.setInt(cellId, "setBackgroundResource",
                        resource(context, "drawable", palette.dark ? "widget_cell_dark" : "widget_cell"));
                views.setOnClickPendingIntent(cellId, openIntent(context, pillar));
                views.setTextViewText(resource(context, "id", "widget_label_" + pillar),
                        PillarGrid.LABELS[pillar] + " · " + code);
                views.setTextViewText(resource(context, "id", "widget_name_" + pillar), gua + "卦");
                views.setTextViewText(resource(context, "id", "widget_pair_" + pillar),
                        "上" + cell.optString("upper") + " · 下" + cell.optString("lower"));
                for (String id : new String[]{"label", "pair"}) {
                    views.setTextColor(resource(context, "id", "widget_" + id + "_" + pillar), palette.muted);
                }
                views.setTextColor(resource(context, "id", "widget_name_" + pillar), palette.ink);
                // The glyph drawable is named after the cell's code and tinted with the palette
                // ink, so it follows the light or dark theme.
                views.setImageViewIcon(resource(context, "id", "widget_gua_" + pillar), Icon.createWithResource(context,
                        resource(context, "drawable", "widget_gua_" + cell.optString("code"))).setTint(palette.ink));
                views.setContentDescription(cellId, PillarGrid.LABELS[pillar] + code + "，" + gua + "卦，上"
                        + cell.optString("upper") + "下" + cell.optString("lower") + "，点击查看");
            }
            // Every instance receives the same views in a single call.
            manager.updateAppWidget(ids, views);

            // Refresh again just after the next month boundary if it comes before the regular update.
            JSONArray months = source.data.optJSONObject("months").optJSONArray(calendarRule);
            // Each month entry is an array whose first element is its start in epoch millis, and
            // the loop takes the first start later than now. If the regular update is at 10:00 and
            // a month starts at 09:30, the alarm moves to 09:30:01.
            for (int index = 0; index < months.length(); index++) {
                long startedAt = months.optJSONArray(index).optLong(0);
                if (startedAt > now.toEpochMilli()) {
                    nextRefresh = Math.min(nextRefresh, startedAt + 1_000L);
                    break;
                }
            }
        } catch (Exception error) {
            // Each instance gets its own error layout, and tapping it opens the app at pillar 3.
            for (int id : ids) {
                RemoteViews fallback = new RemoteViews(context.getPackageName(),
                        resource(context, "layout", "flow_widget_error"));
                fallback.setTextViewText(resource(context, "id", "widget_error"),
                        "当前流卦暂未更新\n点击打开应用，或稍后刷新");
                fallback.setOnClickPendingIntent(resource(context, "id", "widget_error"), openIntent(context, 3));
                manager.updateAppWidget(id, fallback);
            }
            // After a failure the next attempt is thirty minutes from now, whatever was computed
            // before.
            nextRefresh = now.plusSeconds(30 * 60).toEpochMilli();
        }
        // RTC_WAKEUP with setAndAllowWhileIdle can fire during Doze, though the system may defer
        // it. Each run sets one alarm through the shared intent, which replaces the previous one.
        alarms.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                nextRefresh,
                refreshIntent(context)
        );
    }
}
