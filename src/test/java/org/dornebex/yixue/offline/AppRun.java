/*
 * Base class for the app's Robolectric tests. start() launches MainActivity, and each helper finds
 * views by their shown text, hint or content description, acts on them, then waits. Every action
 * ends in idle(), which advances the main looper past delayed work and then polls until the app's
 * busy flag clears, so the next assertion sees settled state. Dialogs, popups, the clipboard and
 * the system file saver are reached through Robolectric shadows of the latest one shown. The
 * controller and app fields set by start() are shared by every helper and torn down by close()
 * after each test.
 */
package org.dornebex.yixue.offline;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as the launcher does and drives it through what is on screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp")
public abstract class AppRun {
  /**
   * Set by start(); close() only tears it down when it is non-null, so a test that never starts
   * the app still finishes without error.
   */
  ActivityController<MainActivity> controller;
  /**
   * The running activity that every helper reads views and state through; a test that recreates
   * the activity must take it again from the controller.
   */
  MainActivity app;

  MainActivity start() {
    // The user taps the screen, so the window is in touch mode as on a phone.
    try {
      ((android.app.Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry")
          .getMethod("getInstrumentation").invoke(null)).setInTouchMode(true);
    } catch (ReflectiveOperationException e) {
      // Any failure to reach the instrumentation or set touch mode fails the test at once rather
      // than letting it run in the wrong mode.
      throw new AssertionError(e);
    }
    // setup() takes the activity through create, start and resume, but the app's own loading is
    // not finished when it returns.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    app = controller.get();
    // The library and current page arrive later from the app's file thread, so start() returns
    // only once both are non-null.
    until(() -> app.lib != null && app.current != null);
    return app;
  }

  /** Runs the main looper, letting the app's file thread and delayed posts through, until done. */
  void until(BooleanSupplier done) {
    // Up to 400 rounds, each of which drains due main-looper work and then checks the condition.
    // On a miss it sleeps 20 ms of real time for background threads and advances the looper clock
    // 250 ms so delayed posts can fire. That caps a wait at about 8 s of sleeping and 100 s of
    // simulated time.
    for (int i = 0; i < 400; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
      ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
    fail("the app did not get there in time");
  }

  /**
   * Pauses, stops and destroys the activity after every test, then drains the looper so posts left
   * by teardown are run before the next test.
   */
  @org.junit.After public void close() {
    if (controller != null) controller.pause().stop().destroy();
    ShadowLooper.idleMainLooper();
  }

  /** Casts from the 占卜 tab as a user does and waits for the record's page. */
  void cast(String subject, String first, String second, String third) {
    // The subject and numbers go into fields found by their hints or labels, so the cast form must
    // be showing; the wait ends when the record page's subtitle appears.
    click(app.navigation, "占卜");
    type("此次问占事项", subject);
    type("数字 1", first);
    type("数字 2", second);
    type("数字 3", third);
    click("生成并记录本次占卜");
    until(() -> app.subtitle.getText().toString().equals("占卜记录与核验"));
  }

  /** Answers the system file saver with a file of the test's own and returns what was written. */
  String saved(String suffix) {
    // The app may launch the saver after other queued work, so this waits until a
    // started-for-result intent is queued before taking it.
    until(() -> org.robolectric.Shadows.shadowOf(app).peekNextStartedActivityForResult() != null);
    android.content.Intent request = org.robolectric.Shadows.shadowOf(app).getNextStartedActivityForResult().intent;
    org.junit.Assert.assertEquals(android.content.Intent.ACTION_CREATE_DOCUMENT, request.getAction());
    // The suggested file name doubles as the assertion message, so a mismatch reports what the app
    // proposed.
    org.junit.Assert.assertTrue(request.getStringExtra(android.content.Intent.EXTRA_TITLE), request.getStringExtra(android.content.Intent.EXTRA_TITLE).endsWith(suffix));
    try {
      // The reply points at a fresh temp file, so the app's write lands where the test can read it
      // back as UTF-8 once idle() lets the file thread finish.
      java.io.File target = java.io.File.createTempFile("saved", suffix);
      org.robolectric.Shadows.shadowOf(app).receiveResult(request, android.app.Activity.RESULT_OK,
          new android.content.Intent().setData(android.net.Uri.fromFile(target)));
      idle();
      return new String(java.nio.file.Files.readAllBytes(target.toPath()), java.nio.charset.StandardCharsets.UTF_8);
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
  }

  /** Opens the record menu (⋮) of the n-th record on screen and picks an item. */
  void recordMenu(int record, String item) {
    // The index counts the visible menu buttons inside app.content in depth-first order; an index
    // past the last one throws.
    findAll(app.content, "⋮", new ArrayList<>()).get(record).performClick();
    popup(item);
  }

  /** Picks an item of the popup menu that is showing. */
  void popup(String item) {
    // Calls the click listener directly with the first item whose title equals the text exactly,
    // so the popup need not be laid out; with no match the test fails.
    android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
    for (int i = 0; i < menu.getMenu().size(); i++) {
      if (menu.getMenu().getItem(i).getTitle().toString().equals(item)) {
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
        idle();
        return;
      }
    }
    fail("no menu item " + item);
  }

  /** Taps the first link (ClickableSpan) in the text view showing the given text. */
  void tapLink(View root, String text) {
    // Only views whose whole text equals the given text are tried; the first of them holding any
    // ClickableSpan has its first span clicked.
    for (View view : findAll(root, text, new ArrayList<>())) {
      CharSequence shown = ((TextView) view).getText();
      if (shown instanceof android.text.Spanned) {
        android.text.style.ClickableSpan[] links = ((android.text.Spanned) shown).getSpans(0, shown.length(), android.text.style.ClickableSpan.class);
        if (links.length > 0) {
          links[0].onClick(view);
          idle();
          return;
        }
      }
    }
    fail("no link in " + text);
  }

  /** The latest dialog's window, for finding its views. */
  static View dialog() {
    // Throws if no dialog has been shown, since there is then no latest dialog to take a window
    // from.
    return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
  }

  android.content.ClipboardManager clipboard() {
    return (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
  }

  String clipboardText() {
    // Assumes a clip is present and reads only its first item, as text.
    return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
  }

  /** Waits for an image on the clipboard and returns its address, as a pasting app reads it. */
  android.net.Uri clipboardImage() {
    // Polls until the first clip item carries a URI, because the copy may finish only after
    // several looper rounds.
    until(() -> clipboard().hasPrimaryClip() && clipboard().getPrimaryClip().getItemAt(0).getUri() != null);
    return clipboard().getPrimaryClip().getItemAt(0).getUri();
  }

  android.graphics.Bitmap readImage(android.net.Uri uri) throws java.io.IOException {
    try (java.io.InputStream input = app.getContentResolver().openInputStream(uri)) {
      // Returns null when the stream does not decode as an image, and callers then fail when they
      // read the width.
      return android.graphics.BitmapFactory.decodeStream(input);
    }
  }

  /** Presses the positive button of the latest dialog. */
  void positive() {
    ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  /** Picks an item from the latest list dialog. */
  void pick(int item) {
    // The item index counts list rows from the top of the latest AlertDialog's list.
    org.robolectric.Shadows.shadowOf(((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
    idle();
  }

  /** Types into the open prompt dialog and presses its positive button. */
  void answerPrompt(String text) {
    android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    List<View> fields = new ArrayList<>();
    // Takes the first EditText in depth-first order, so prompts are expected to put their input
    // field first.
    collectFields(dialog.getWindow().getDecorView(), fields);
    ((EditText) fields.get(0)).setText(text);
    dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  /**
   * Unlike collect(), this also visits hidden views, so an invisible field still counts.
   */
  static void collectFields(View view, List<View> out) {
    if (view instanceof EditText) out.add(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectFields(((ViewGroup) view).getChildAt(i), out);
    }
  }

  /** The spinner that follows the given label. */
  static android.widget.Spinner spinner(View root, String label) {
    View labelView = find(root, label);
    assertNotNull("no menu labelled " + label, labelView);
    ViewGroup parent = (ViewGroup) labelView.getParent();
    // The spinner must be the label's next sibling in the same parent; any other layout makes the
    // cast fail.
    return (android.widget.Spinner) parent.getChildAt(parent.indexOfChild(labelView) + 1);
  }

  /** Lets debounced searches, layout and the file thread finish. */
  void idle() {
    // The 300 ms of simulated time lets debounced work fire first; the poll then waits for the
    // app's busy flag to drop.
    ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
    until(() -> !app.busy);
  }

  static List<String> texts(View view) {
    List<String> out = new ArrayList<>();
    collect(view, out);
    return out;
  }

  private static void collect(View view, List<String> out) {
    // A view that is not VISIBLE hides its whole subtree, matching what a user sees.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) out.add(((TextView) view).getText().toString());
    // A view with both text and a content description adds two entries.
    if (view.getContentDescription() != null) out.add(view.getContentDescription().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
  }

  String screen() {
    // Entries are joined with newlines, so a contains check can match inside one view's text or
    // across adjacent entries.
    return String.join("\n", texts(app.root));
  }

  static View find(View view, String text) {
    List<View> found = findAll(view, text, new ArrayList<>());
    return found.isEmpty() ? null : found.get(0);
  }

  static List<View> findAll(View view, String text, List<View> out) {
    // A match needs the whole string to be equal: a TextView's text, an EditText's hint or a
    // content description. Hidden subtrees are skipped, and results come in depth-first order.
    if (view.getVisibility() != View.VISIBLE) return out;
    if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)
        || view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint()))
        || view.getContentDescription() != null && view.getContentDescription().toString().equals(text)) {
      out.add(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findAll(((ViewGroup) view).getChildAt(i), text, out);
    }
    return out;
  }

  /** Clicks the first view showing the text that is clickable, itself or through a parent. */
  void click(String text) {
    click(app.root, text);
  }

  void click(View root, String text) {
    for (View view : findAll(root, text, new ArrayList<>())) {
      // Fields can match by hint, but clicking one presses nothing, so they are passed over.
      if (view instanceof EditText) continue;
      while (!view.isClickable() && view != root && view.getParent() instanceof View) view = (View) view.getParent();
      // The loop above climbs to the nearest clickable ancestor, stopping at root; if nothing on
      // that path is clickable, the next match is tried.
      if (view.isClickable()) {
        view.performClick();
        idle();
        return;
      }
    }
    fail("nothing to click: " + text);
  }

  /** Types into the field with that hint, or the one that follows the given label. */
  void type(String label, String value) {
    View labelView = find(app.root, label);
    // Falls back to the latest dialog when the main window has no such label, so dialog fields are
    // reached by the same call.
    if (labelView == null && org.robolectric.shadows.ShadowDialog.getLatestDialog() != null) labelView = find(dialog(), label);
    assertNotNull("no field labelled " + label, labelView);
    ViewGroup parent = (ViewGroup) labelView.getParent();
    // A hint match is the field itself; a label match takes the next sibling, which must be an
    // EditText.
    EditText field = labelView instanceof EditText ? (EditText) labelView
        : (EditText) parent.getChildAt(parent.indexOfChild(labelView) + 1);
    field.setText(value);
    idle();
  }
}
