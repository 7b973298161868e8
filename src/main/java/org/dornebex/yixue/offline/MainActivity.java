/*
 * Builds a single window with a header bar, a hidden reading-tools strip, a content frame and a
 * bottom navigation bar, then fills the frame with one screen at a time. Each screen is a Runnable
 * kept in current; page() clears the frame and hands back a fresh scrollable column, go() pushes
 * ReturnPage snapshots onto history, and onBackPressed pops them. The library is opened on the
 * single-thread files executor, and the screen helpers are created on the main thread once it is
 * ready. The flow screen shows a live clock and four pillars computed from a bundled asset,
 * refreshed by a self-rescheduling tick. Background jobs, errors, dialogs and document-picker
 * saves and imports all go through shared helpers here.
 */
package org.dornebex.yixue.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  Ui ui;
  LocalStore store;
  Library lib;
  ReaderScreens reader;
  CastScreens casts;
  CaseScreens cases;
  DataScreens data;
  YilinScreens yilin;
  ResearchNotes researchNotes;
  TheoryScreens theory;
  PillarNotes pillarNotes;
  CoreEngine core;

  LinearLayout root;
  LinearLayout content;
  Button back;
  TextView heading, subtitle;
  LinearLayout readingTools;
  /**
   * busy is true while a work() task runs, restoring is true only while ReturnPage.open re-renders
   * a page, and destroyed is set in onDestroy and checked by posted callbacks so they do nothing
   * afterwards.
   */
  boolean busy, restoring, destroyed;

  /**
   * Every page() call and onDestroy tears down all WebViews in this list through closeMath, so a
   * view added here lives no longer than the page that shows it.
   */
  final List<WebView> mathViews = new ArrayList<>();
  ScrollView pageScroll;
  FrameLayout frame;
  String section = "flow";
  /**
   * current re-renders the visible page; onLeave runs before any navigation or background job and
   * is reset to a no-op by page().
   */
  Runnable current, onLeave = () -> {};
  /**
   * Stack of earlier pages: go() pushes, onBackPressed pops, home() clears, and the back button
   * shows only while it is non-empty.
   */
  final Deque<ReturnPage> history = new ArrayDeque<>();
  /**
   * Cancels a pending scroll restore; it runs when a new page is built and on every touch-down.
   */
  Runnable stopRestoring = () -> {};
  /**
   * Remembers the requested section so that home() calls made before the library loads take effect
   * once it is ready.
   */
  String startupSection = "flow";
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * One thread runs library opening, every work() task and the final store close, so they never
   * overlap and run in submission order.
   */
  final ExecutorService files = Executors.newSingleThreadExecutor();
  ProgressDialog progress;
  /**
   * Holds at most one pending debounced search per input view.
   */
  final Map<View, Runnable> searches = new WeakHashMap<>();

  NavigationBar navigation;

  WidgetCalendar flowCalendar;
  private final FlowClock wallClock = new FlowClock();
  private TextView flowTime, flowDate, flowLunar;
  private LinearLayout flowResults, flowDetail;
  private JSONArray flowPillars;
  /**
   * Calendar rule plus pillar text of the last render; an unchanged value means the pillar views
   * are left as they are.
   */
  private String flowSignature = "";
  /**
   * Minute of the last pillar request; Long.MIN_VALUE forces the next updateFlow to compute again.
   */
  private long flowMinute = Long.MIN_VALUE;
  /**
   * flowPillar is the selected pillar index, kept in 0..3 with 3 as the default; flowDetailTab
   * picks the detail tab.
   */
  private int flowPillar = 3, flowDetailTab = 0;

  private static final int SAVE = 101, OPEN = 102;
  /**
   * At most one of pendingExport and pendingExportFile is set, and it stays set from the save
   * request until onActivityResult.
   */
  byte[] pendingExport;
  File pendingExportFile;
  Consumer<String> importHandler;

  /**
   * Updates the flow screen, then reschedules itself for the delay FlowClock computes from the
   * current time. onPause removes it, onResume restarts it, and it stops once destroyed is set.
   */
  final Runnable tick = new Runnable() {
    public void run() {
      if (destroyed) return;
      updateFlow();
      handler.postDelayed(this, FlowClock.nextDelay(System.currentTimeMillis()));
    }
  };

  @Override public void onCreate(Bundle saved) {
    // The theme must be set before super.onCreate for it to apply to the window.
    setTheme(getResources().getIdentifier(
        Appearance.palette(this).dark ? "AppTheme.Dark" : "AppTheme.Light", "style", getPackageName()));
    super.onCreate(saved);
    // Clamps the requested pillar into 0..3, so an extra of 7 gives 3 and -2 gives 0.
    flowPillar = Math.max(0, Math.min(3, getIntent().getIntExtra("flowPillar", 3)));
    ui = new Ui(this);
    root = ui.column();
    root.setBackgroundColor(ui.bg);
    // Pads the root by the system bar insets so the header and navigation bar are not drawn under
    // them.
    root.setOnApplyWindowInsetsListener((v, inset) -> {
      int top, bottom, left, right;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets bars = inset.getInsets(WindowInsets.Type.systemBars());
        top = bars.top; bottom = bars.bottom; left = bars.left; right = bars.right;
      } else {
        top = inset.getSystemWindowInsetTop();
        bottom = inset.getSystemWindowInsetBottom();
        left = inset.getSystemWindowInsetLeft();
        right = inset.getSystemWindowInsetRight();
      }
      v.setPadding(left, top, right, bottom);
      return inset;
    });
    LinearLayout bar = ui.row();
    bar.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
    back = new Button(this);
    back.setText("‹");
    back.setBackground(ui.ripple(ui.bg, 24, false));
    back.setStateListAnimator(null);
    back.setTextSize(28);
    back.setContentDescription("返回上一页");
    back.setOnClickListener(v -> onBackPressed());
    bar.addView(back, new LinearLayout.LayoutParams(ui.dp(46), ui.dp(48)));
    LinearLayout labels = ui.column();
    heading = ui.text("易学", 22);
    heading.setTypeface(null, Typeface.BOLD);
    subtitle = ui.small("全部资料保存在此手机");
    labels.addView(heading);
    labels.addView(subtitle);
    bar.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    root.addView(bar);
    readingTools = ui.column();
    readingTools.setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(4));
    readingTools.setBackgroundColor(ui.paper);
    readingTools.setVisibility(View.GONE);
    root.addView(readingTools);
    frame = new FrameLayout(this);
    root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    navigation = new NavigationBar(this);
    root.addView(navigation);
    setContentView(root);
    root.requestApplyInsets();

    boolean screenSelected = getIntent().hasExtra("flowPillar");
    // A widget intent carrying flowPillar always opens the flow screen; otherwise the saved
    // section is used, with flow as the default.
    startupSection = screenSelected ? "flow" : saved == null ? "flow" : saved.getString("section", "flow");
    navigation.select(startupSection);
    try {
      store = new LocalStore(this);
      // Placeholder page shown while the library opens in the background.
      page("本机资料");
      files.execute(() -> {
        try {
          // Opened off the UI thread; the screen helpers are built afterwards on the main thread
          // because they depend on lib.
          Library opened = new Library(this, store);
          handler.post(() -> {
            if (destroyed) return;
            lib = opened;
            reader = new ReaderScreens(this);
            casts = new CastScreens(this);
            cases = new CaseScreens(this);
            data = new DataScreens(this);
            yilin = new YilinScreens(this);
            researchNotes = new ResearchNotes(this);
            theory = new TheoryScreens(this);
            pillarNotes = new PillarNotes(this);
            home(startupSection);
          });
        } catch (Exception e) {
          // The failure message reaches the user only if the activity still exists.
          handler.post(() -> { if (!destroyed) error(e.getMessage()); });
        }
      });
    } catch (Exception e) {
      // A store failure happens before any background work, so the message is shown inline on a
      // page.
      page("资料打开失败");
      content.addView(ui.text(e.getMessage(), 16));
    }
  }

  /** Destroys WebView-backed mathematics resources, including their native bridge. */
  void closeMath() {
    for (WebView view : mathViews) {
      // The bridge is removed and the view detached before destroy so nothing can call into a
      // destroyed page.
      view.removeJavascriptInterface("NativeMath");
      if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
      view.destroy();
    }
    mathViews.clear();
  }

  LinearLayout page(String title) {
    // Order matters: pending scroll restores and the previous page's reader state and WebViews are
    // dropped before the old views leave the frame.
    stopRestoring.run();
    stopRestoring = () -> {};
    if (reader != null) reader.pageChanged();
    closeMath();
    frame.removeAllViews();
    onLeave = () -> {};
    subtitle.setText(title);
    back.setVisibility(history.isEmpty() ? View.GONE : View.VISIBLE);
    pageScroll = new ScrollView(this);
    pageScroll.setFillViewport(true);
    content = ui.column();
    content.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(24));
    pageScroll.addView(content);
    frame.addView(pageScroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return content;
  }

  void go(Runnable next) {
    // The snapshot is taken before current changes, because ReturnPage copies current, the scroll
    // position and reader state when it is constructed. That needs reader and yilin, so go() may
    // be called only after the library has loaded.
    onLeave.run();
    if (current != null) history.push(new ReturnPage());
    current = next;
    next.run();
  }

  void refresh() {
    if (current == null) return;
    // Keeps the scroll position across a re-render of the same page.
    Viewport viewport = Viewport.capture(frame);
    current.run();
    if (viewport != null) stopRestoring = viewport.restore(frame);
  }

  /** A previous page, restored with its reader tab, focus, selection and scroll position. */
  final class ReturnPage {
    final Runnable render = current;
    final Viewport viewport = Viewport.capture(frame);
    final int readerTab = reader.detailTab;
    final String focus = reader.focusRecord, hex = reader.selectedHex;
    final Runnable restoreYilin = yilin.captureState();

    void open() {
      reader.detailTab = readerTab;
      reader.focusRecord = focus;
      reader.selectedHex = hex;
      restoreYilin.run();
      current = render;
      // finally clears the flag even if rendering throws; the saved viewport is restored only
      // after the page has been rebuilt.
      restoring = true;
      try {
        render.run();
      } finally {
        restoring = false;
      }
      if (viewport != null) stopRestoring = viewport.restore(frame);
    }
  }

  void home(String which) {
    startupSection = which;
    // Before the library loads, only the selection and the startup section are recorded, and the
    // page appears once loading finishes.
    if (lib == null) {
      navigation.select(which);
      return;
    }
    onLeave.run();
    reader.clearSelection();
    history.clear();
    section = which;
    navigation.select(which);
    // Any name other than the four listed opens the data screen.
    current = which.equals("flow") ? this::flow
        : which.equals("reader") ? reader::index
        : which.equals("casts") ? casts::index
        : which.equals("cases") ? cases::index : data::index;
    current.run();
  }

  CoreEngine engine() {
    if (core == null) {
      // Created on first use and attached to the root view; onResume, onPause and onDestroy
      // forward to it only when it exists.
      core = new CoreEngine(this, () -> {});
      core.attach(root);
    }
    return core;
  }

  /**
   * Computes flow pillars locally; other routes go to the core engine, with the
   * publication view attached for casting and case export.
   */
  void call(String route, JSONObject payload, Consumer<JSONObject> completed) {
    if (route.equals("flow")) {
      try {
        // The calendar is read once from the asset, with a size argument of 1 << 20 (1,048,576),
        // and reused by later calls.
        if (flowCalendar == null)
          flowCalendar = new WidgetCalendar(
              Json.object(Json.read(getAssets().open("flow-widget.json"), 1 << 20)));
        // A missing or empty timestamp means now; the rule defaults to lunar.
        Instant when = payload.optString("timestamp").isEmpty()
            ? Instant.now() : Instant.parse(payload.optString("timestamp"));
        JSONArray pillars = new JSONArray();
        String[] computed = flowCalendar.pillars(when, payload.optString("rule", "lunar"));
        for (String pillar : computed) pillars.put(pillar);
        // For the flow route, completed runs synchronously before call returns, and failures go to
        // error() rather than to the caller.
        completed.accept(Json.obj("pillars", pillars, "lunarDate", flowCalendar.lunarDate(when)));
      } catch (Exception e) {
        error(e.getMessage());
      }
      return;
    }
    // Casting receives both names and records; a case export receives names only, with records
    // left null.
    if (route.equals("cast") || route.equals("exportCases")) {
      JSONObject source = lib.publicationView();
      Json.put(payload, "publication", Json.obj("names", source.optJSONObject("names"),
          "records", route.equals("cast") ? source.optJSONObject("records") : null));
    }
    engine().call(route, payload, response -> {
      if (destroyed) return;
      // An engine response that has an error key is shown as an error, and completed is not
      // called.
      if (response.has("error")) error(response.optString("error"));
      else {
        try {
          completed.accept(response);
        } catch (Exception e) {
          error(e.getMessage() == null ? "操作未能完成。" : e.getMessage());
        }
      }
    });
  }

  void debounce(View input, Runnable search) {
    // A new keystroke cancels the search still waiting for the same input, so only the last one
    // fires 220 ms after typing stops.
    Runnable old = searches.remove(input);
    if (old != null) handler.removeCallbacks(old);
    Runnable run = () -> {
      searches.remove(input);
      // The search is skipped if the input has left the window by the time the delay ends.
      if (!destroyed && input.isAttachedToWindow()) search.run();
    };
    searches.put(input, run);
    handler.postDelayed(run, 220);
  }

  /** Runs file or calculation work off the UI thread and presents failures calmly. */
  <T> void work(String label, Callable<T> task, Consumer<T> done) {
    // Only one job at a time; a second request is refused with a toast instead of being queued.
    if (busy) { ui.toast("正在处理资料，请稍候。"); return; }
    onLeave.run();
    busy = true;
    progress = new ProgressDialog(this);
    progress.setMessage(label + "…");
    progress.setIndeterminate(true);
    progress.setCancelable(false);
    progress.show();
    // The task runs on the files thread; its result or exception is copied into final locals so
    // the posted lambda can use them.
    files.execute(() -> {
      T value = null;
      Exception failure = null;
      try {
        value = task.call();
      } catch (Exception e) {
        failure = e;
      }
      T result = value;
      Exception error = failure;
      handler.post(() -> {
        // busy and the dialog are cleared even after destroy so no stale state remains; done runs
        // only while the activity is alive.
        busy = false;
        if (progress != null) {
          progress.dismiss();
          progress = null;
        }
        if (destroyed) return;
        // A null exception message is replaced by a generic text.
        if (error != null) error(error.getMessage() == null ? "操作未能完成。" : error.getMessage());
        else {
          try {
            done.accept(result);
          } catch (Exception e) {
            error(e.getMessage());
          }
        }
      });
    });
  }

  void error(String message) {
    // Drop cached library state so it is reloaded after a failure.
    if (lib != null) lib.invalidate();
    new AlertDialog.Builder(this)
        .setTitle("未能完成").setMessage(message)
        .setPositiveButton("知道了", null)
        .show();
  }

  void confirm(String title, String message, Runnable yes) {
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(title).setMessage(message)
        .setNegativeButton("取消", null)
        .setPositiveButton("确认", (ignored, which) -> {
          try {
            yes.run();
          } catch (Exception e) {
            error(e.getMessage());
          }
        })
        .create();
    dialog.show();
    // The positive button is styled as a delete action only when the title begins with the delete
    // word.
    ui.colorButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE),
        title.startsWith("删除") ? "删除" : "确认");
  }

  void prompt(String title, String initial, Consumer<String> save) {
    EditText input = new ClearEditText(this, ui.muted);
    input.setText(initial);
    input.setTextSize(16);
    input.setMinLines(2);
    input.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12));
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(title).setView(input)
        .setNegativeButton("取消", null)
        .setPositiveButton("保存", null)
        .create();
    // The click listener is replaced after the dialog is shown, so the dialog closes only when
    // save succeeds; if save throws, the dialog stays open with the text kept.
    dialog.setOnShowListener(shown ->
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
          try {
            save.accept(input.getText().toString());
            dialog.dismiss();
          } catch (Exception e) {
            error(e.getMessage());
          }
        }));
    dialog.show();
  }

  void hexCard(LinearLayout parent, JSONObject hex, int moving, String label) {
    // A null hexagram draws nothing; hexRecordCard has no such check.
    if (hex == null) return;
    LinearLayout card = hexCardNoButton(parent, hex, moving, label);
    ui.clickable(card, "查看" + lib.name(hex) + "卦经文",
        () -> reader.openRecord(hex.optString("id"), ""));
  }

  void hexRecordCard(LinearLayout parent, JSONObject hex, int moving, String label) {
    LinearLayout card = hexCardNoButton(parent, hex, moving, label);
    // Opens the hexagram focused on the record of the moving line.
    String preferred = lib.movingRecord(hex, moving);
    ui.clickable(card, label + "，查看第" + moving + "爻经文",
        () -> reader.openRecord(hex.optString("id"), preferred));
  }

  LinearLayout hexCardNoButton(LinearLayout parent, JSONObject hex) {
    return hexCardNoButton(parent, hex, 0, "");
  }

  LinearLayout hexCardNoButton(LinearLayout parent, JSONObject hex, int moving, String label) {
    LinearLayout card = ui.card(parent);
    LinearLayout row = ui.row();
    row.addView(new GuaView(this, hex.optString("sourceCode"), moving),
        new LinearLayout.LayoutParams(ui.dp(74), ui.dp(110)));
    LinearLayout names = ui.column();
    names.setPadding(ui.dp(16), 0, 0, 0);
    if (!label.isEmpty()) names.addView(ui.small(label));
    names.addView(ui.title(lib.name(hex) + "卦"));
    names.addView(ui.text("上卦：" + hex.optString("upper") + "　下卦：" + hex.optString("lower"), 15));
    // A moving value of 0 leaves out the moving-line suffix.
    names.addView(ui.small(hex.optString("sourceCode") + (moving > 0 ? " · 第 " + moving + " 爻动" : "")));
    row.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    card.addView(row);
    return card;
  }

  private String calendarRule() {
    JSONObject settings = store.get("meta", "settings");
    // Without saved settings, the lunar rule is used.
    return settings == null ? "lunar" : settings.optString("calendarRule", "lunar");
  }

  private boolean flowVisible() {
    // Flow updates apply only on the flow section's root page, after flow() has built its views.
    return section.equals("flow") && history.isEmpty() && flowResults != null;
  }

  void flow() {
    LinearLayout body = page("当前流卦 · 北京时间");
    LinearLayout clock = ui.card(body);
    clock.addView(ui.small("北京时间 · UTC+8"));
    flowTime = ui.text(wallClock.time(), 38);
    flowTime.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    flowTime.setFontFeatureSettings("tnum");
    clock.addView(flowTime);
    flowDate = ui.text(wallClock.date(), 15);
    clock.addView(flowDate);
    flowLunar = ui.small("正在计算农历与干支…");
    clock.addView(flowLunar);
    ui.button(clock, "历法：" + (calendarRule().equals("lunar") ? "农历换年换月" : "立春、节气") + "  ▾", () ->
        new AlertDialog.Builder(this)
            .setTitle("流卦历法")
            .setSingleChoiceItems(new String[] {"农历换年、换月", "立春换年、节气换月"},
                calendarRule().equals("lunar") ? 0 : 1, (dialog, index) -> {
              // The choice is saved, the home-screen widget is refreshed, and the screen is
              // rebuilt so the button label shows the new rule.
              JSONObject settings = store.get("meta", "settings");
              if (settings == null) settings = new JSONObject();
              Json.put(settings, "calendarRule", index == 0 ? "lunar" : "solar-terms");
              store.save("meta", "settings", settings);
              dialog.dismiss();
              FlowWidget.refresh(this);
              flow();
            })
            .setNegativeButton("取消", null)
            .show());
    ui.button(body, "＋ 添加当前流卦桌面小组件", () -> FlowWidget.pin(this));
    ui.section(body, "年 · 月 · 日 · 时");
    flowResults = ui.column();
    body.addView(flowResults);
    flowDetail = ui.column();
    body.addView(flowDetail);
    // Both values are reset so that updateFlow renders the new views even when the minute and
    // pillars are unchanged.
    flowSignature = "";
    flowMinute = Long.MIN_VALUE;
    updateFlow();
  }

  void updateFlow() {
    // Also skipped while a job runs, so the screen is not redrawn under the progress dialog.
    if (!flowVisible() || busy) return;
    flowTime.setText(wallClock.time());
    flowDate.setText(wallClock.date());
    long minute = wallClock.minute();
    // The clock text changes on every tick, but pillars are requested at most once per minute.
    if (minute == flowMinute) return;
    flowMinute = minute;
    LinearLayout expected = flowResults;
    call("flow", Json.obj(
        "timestamp", wallClock.instant().toString(),
        "rule", calendarRule()), response -> {
      // If the page changed or a job started, flowMinute is reset so the next tick tries again.
      if (!flowVisible() || expected != flowResults || busy) {
        flowMinute = Long.MIN_VALUE;
        return;
      }
      flowLunar.setText("农历：" + response.optString("lunarDate"));
      JSONArray pillars = response.optJSONArray("pillars");
      String signature = calendarRule() + pillars.toString();
      // Minutes that yield the same pillars under the same rule leave the views untouched.
      if (signature.equals(flowSignature)) return;
      flowSignature = signature;
      flowPillars = pillars;
      renderFlowPillars();
      renderFlowDetail();
    });
  }

  void renderFlowPillars() {
    flowResults.removeAllViews();
    // Selecting a pillar re-renders both the grid and the detail for the new index.
    PillarGrid.render(ui, lib, flowResults, flowPillars, flowPillar, true, selected -> {
      flowPillar = selected;
      renderFlowPillars();
      renderFlowDetail();
    });
  }

  void renderFlowDetail() {
    flowDetail.removeAllViews();
    JSONObject pillar = lib.pillar(flowPillars.optString(flowPillar));
    String[] names = {"年柱", "月柱", "日柱", "时柱"};
    ui.section(flowDetail, names[flowPillar] + " · " + flowPillars.optString(flowPillar)
        + " · " + lib.name(pillar) + "卦");
    ui.tabs(flowDetail, new String[] {"经文释文", "结构生成", "干支对应"}, flowDetailTab, tab -> {
      flowDetailTab = tab;
      renderFlowDetail();
    });
    // Tab 1 shows the structure and tab 2 the correspondence; any other value shows the records.
    if (flowDetailTab == 1) theory.structure(flowDetail, pillar);
    else if (flowDetailTab == 2) theory.correspondence(flowDetail, pillar, flowPillar);
    else reader.records(flowDetail, pillar, pillar.optJSONArray("records"), "");
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (intent.hasExtra("flowPillar")) {
      // The detail tab is reset, and the screen switches only if a page is already shown and the
      // library is ready; otherwise the clamped pillar is used when flow is next built.
      flowPillar = Math.max(0, Math.min(3, intent.getIntExtra("flowPillar", 3)));
      flowDetailTab = 0;
      if (current != null && lib != null) home("flow");
    }
  }

  @Override protected void onResume() {
    super.onResume();
    FlowWidget.refresh(this);
    if (core != null) core.resume();
    // Forces a fresh pillar computation on return, since time may have passed while paused.
    flowMinute = Long.MIN_VALUE;
    // Removing first keeps a single tick chain even if onResume runs twice.
    handler.removeCallbacks(tick);
    handler.post(tick);
  }

  @Override protected void onPause() {
    FlowWidget.refresh(this);
    // work() already ran onLeave when its job started.
    if (!busy) onLeave.run();
    handler.removeCallbacks(tick);
    if (core != null) core.pause();
    super.onPause();
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    // Only the section survives recreation; the page history does not.
    state.putString("section", section);
    super.onSaveInstanceState(state);
  }

  @Override public void onBackPressed() {
    onLeave.run();
    // Back first returns to the previous page, then to the flow section, and only then leaves the
    // activity.
    if (!history.isEmpty()) history.pop().open();
    else if (!section.equals("flow")) home("flow");
    else super.onBackPressed();
  }

  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    // Any touch-down cancels a pending scroll restore so it does not fight the user's own
    // scrolling.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      stopRestoring.run();
      stopRestoring = () -> {};
    }
    return super.dispatchTouchEvent(event);
  }

  void saveFile(String name, String mime, String text) {
    saveFile(name, mime, text.getBytes(StandardCharsets.UTF_8));
  }

  /** Holds the payload in memory until the user chooses a destination. */
  void saveFile(String name, String mime, byte[] payload) {
    // Only one save can be pending because onActivityResult has a single slot for the payload.
    if (pendingExport != null || pendingExportFile != null) {
      error("请先完成当前保存。");
      return;
    }
    pendingExport = payload;
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(mime)
        .putExtra(Intent.EXTRA_TITLE, name);
    try {
      startActivityForResult(intent, SAVE);
    } catch (Exception e) {
      pendingExport = null;
      error("未找到系统文件保存器。");
    }
  }

  /** Saves a prepared file without loading it into a byte array; the file is deleted afterwards. */
  void saveFile(String name, String mime, File payload) {
    if (pendingExport != null || pendingExportFile != null) {
      // The prepared file is deleted whenever the save is refused or cannot start, since nothing
      // else would remove it.
      payload.delete();
      error("请先完成当前保存。");
      return;
    }
    pendingExportFile = payload;
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(mime)
        .putExtra(Intent.EXTRA_TITLE, name);
    try {
      startActivityForResult(intent, SAVE);
    } catch (Exception e) {
      pendingExportFile = null;
      payload.delete();
      error("未找到系统文件保存器。");
    }
  }

  void openFile(Consumer<String> imported) {
    // Replaces any earlier handler; onActivityResult uses it once and clears it.
    importHandler = imported;
    try {
      startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), OPEN);
    } catch (Exception e) {
      importHandler = null;
      error("未找到系统文件选择器。");
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == SAVE) {
      byte[] payload = pendingExport;
      File file = pendingExportFile;
      // Pending state is cleared before the result is checked, so a cancelled picker also frees
      // the slot.
      pendingExport = null;
      pendingExportFile = null;
      if (result == RESULT_OK && data != null && (payload != null || file != null)) {
        Uri target = data.getData();
        work("正在保存文件", () -> {
          // The wt mode truncates an existing target before writing.
          try (OutputStream output = getContentResolver().openOutputStream(target, "wt")) {
            if (output == null) throw new IOException("无法写入文件");
            if (file == null) output.write(payload);
            else {
              // The file is copied in 8192-byte chunks instead of being loaded whole.
              try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length);
              }
            }
          } finally {
            // The temporary file is deleted whether the copy succeeds or fails.
            if (file != null) file.delete();
          }
          return true;
        }, ok -> ui.toast("文件已保存。"));
      } else if (file != null) {
        // A cancelled save still removes the prepared file.
        file.delete();
      }
    } else if (request == OPEN) {
      Consumer<String> imported = importHandler;
      importHandler = null;
      if (result == RESULT_OK && data != null && imported != null) {
        Uri source = data.getData();
        // The file is read on the files thread with a size argument of 32 << 20 (33,554,432), and
        // the text is passed to the stored handler on the main thread.
        work("正在读取文件", () -> Json.read(getContentResolver().openInputStream(source),
            32 << 20), imported);
      }
    }
  }

  @Override protected void onDestroy() {
    destroyed = true;
    // Drops the tick, debounced searches and posted results so none of them run after destroy.
    handler.removeCallbacksAndMessages(null);
    closeMath();
    if (core != null) core.close();
    if (progress != null) { progress.dismiss(); progress = null; }
    // The close is queued behind any pending file work, and shutdown lets already queued tasks
    // finish before the thread stops.
    files.execute(() -> { if (store != null) store.close(); });
    files.shutdown();
    super.onDestroy();
  }
}
