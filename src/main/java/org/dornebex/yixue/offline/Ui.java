/*
 * Builds the app's Android views in code with one shared look. A Ui belongs to one Activity,
 * copies that activity's palette into its color fields once, and sizes everything through dp so
 * dimensions follow screen density. Most helpers create a view, style it, add it to the given
 * parent LinearLayout with margins, and return it so callers can keep filling it. Click handlers
 * in button, action and listItem catch any Exception from the callback and pass its message to
 * MainActivity.error, so the activity must be a MainActivity. Label text also steers styling: some
 * prefixes choose primary, constructive or destructive colors and list icons.
 */
package org.dornebex.yixue.offline;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

final class Ui {
  final Activity activity;
  final int ink;
  final int muted;
  final int accent;
  final int bg;
  final int paper;
  final int wash;
  final int border;
  final int onAccent;
  final AppPalette colors;

  Ui(Activity activity) {
    this.activity = activity;
    colors = Appearance.palette(activity);
    ink = colors.ink;
    muted = colors.muted;
    accent = colors.accent;
    bg = colors.bg;
    paper = colors.paper;
    wash = colors.wash;
    border = colors.border;
    onAccent = colors.onAccent;
  }

  /**
   * Converts density-independent pixels to whole pixels, rounding to the nearest; at density
   * 2.625, dp(3) is 7.875 rounded to 8 and dp(48) is exactly 126.
   */
  int dp(float value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  LinearLayout column() {
    LinearLayout view = new LinearLayout(activity);
    view.setOrientation(LinearLayout.VERTICAL);
    return view;
  }

  LinearLayout row() {
    LinearLayout view = new LinearLayout(activity);
    view.setOrientation(LinearLayout.HORIZONTAL);
    view.setGravity(Gravity.CENTER_VERTICAL);
    return view;
  }

  TextView text(String value, int size) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(ink);
    view.setLineSpacing(dp(3), 1.13f);
    view.setPadding(0, dp(4), 0, dp(4));
    return view;
  }

  TextView title(String value) {
    TextView view = text(value, 25);
    view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    view.setPadding(0, dp(8), 0, dp(10));
    return view;
  }

  TextView small(String value) {
    TextView view = text(value, 13);
    view.setTextColor(muted);
    return view;
  }

  /**
   * The radius is given in dp; when a stroke is requested it is 1dp wide and always uses the
   * palette border color.
   */
  GradientDrawable shape(int color, int radius, boolean stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    if (stroke) drawable.setStroke(dp(1), border);
    return drawable;
  }

  /**
   * The ripple keeps the accent's RGB and sets its alpha to 0x22, about 13% opacity, so an accent
   * of 0xff336699 gives a 0x22336699 ripple; the mask only limits the ripple to the rounded shape,
   * and its white color is not drawn.
   */
  Drawable ripple(int color, int radius, boolean stroke) {
    Drawable content = shape(color, radius, stroke);
    Drawable mask = shape(Color.WHITE, radius, false);
    return new RippleDrawable(
        ColorStateList.valueOf((accent & 0x00ffffff) | 0x22000000), content, mask);
  }

  /**
   * card adds itself to parent before returning, full width with its own vertical margins, so
   * callers only fill it.
   */
  LinearLayout card(LinearLayout parent) {
    LinearLayout card = column();
    card.setPadding(dp(18), dp(16), dp(18), dp(16));
    card.setBackground(shape(paper, 20, true));
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(6), 0, dp(10));
    parent.addView(card, params);
    return card;
  }

  Button styledButton(String text, boolean primary) {
    Button button = new Button(activity);
    button.setText(text);
    button.setTextSize(14);
    button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    button.setAllCaps(false);
    button.setTextColor(primary ? onAccent : accent);
    button.setBackground(ripple(primary ? accent : wash, 24, true));
    // TextView's min width and View's minimum width are separate limits; both are cleared so short
    // labels can make narrow buttons.
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setMinHeight(dp(48));
    button.setPadding(dp(12), dp(8), dp(12), dp(8));
    // Removing the state list animator drops the default elevation change on press, so the flat
    // background stays flat.
    button.setStateListAnimator(null);
    // colorButton runs last, so for labels it recognizes, its colors and 12dp corners replace the
    // primary or plain styling set above.
    colorButton(button, text);
    return button;
  }

  void colorButton(Button button, String text) {
    // Only the start of the label is tested; the destructive and constructive prefix lists share
    // no entry, so at most one of the two flags is true.
    boolean destructive = text.matches("^(删除|移除).*");
    boolean constructive =
        text.matches("^(应用|保存|导出|复制|生成|确认|提交|加入).*");
    // Any other label keeps the styling styledButton already applied.
    if (!destructive && !constructive) return;
    // Each of the three colors is picked by role first and then by the palette's dark flag.
    int content =
        destructive ? (colors.dark ? 0xff442726 : 0xffffefed) : colors.dark ? 0xff1d324e : 0xffeaf2ff;
    int foreground =
        destructive ? (colors.dark ? 0xffffc2b9 : 0xff9d3333) : colors.dark ? 0xffc3ddff : 0xff244f95;
    int stroke =
        destructive ? (colors.dark ? 0xff966158 : 0xffe4aba4) : colors.dark ? 0xff5676a2 : 0xffa0bde6;
    GradientDrawable base = shape(content, 12, false);
    base.setStroke(dp(1), stroke);
    button.setTextColor(foreground);
    // The ripple tint is the foreground's RGB at alpha 0x22, the same scheme ripple() uses for the
    // accent.
    button.setBackground(
        new RippleDrawable(
            ColorStateList.valueOf((foreground & 0x00ffffff) | 0x22000000),
            base,
            shape(Color.WHITE, 12, false)));
  }

  Button button(LinearLayout parent, String text, Runnable action) {
    // Primary styling is decided from the label text alone: two prefixes and one exact label
    // qualify.
    boolean primary =
        text.startsWith("保存") || text.startsWith("生成并") || text.equals("导出完整备份");
    Button button = styledButton(text, primary);
    button.setOnClickListener(
        view -> {
          // An exception from the action is reported through MainActivity.error instead of
          // propagating out of the click listener.
          try {
            action.run();
          } catch (Exception exception) {
            ((MainActivity) activity).error(exception.getMessage());
          }
        });
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(7), 0, dp(3));
    parent.addView(button, params);
    return button;
  }

  Button action(LinearLayout parent, String text, Runnable action) {
    Button button = styledButton(text, false);
    // Smaller text and no vertical padding let several of these buttons fit side by side at the
    // fixed 48dp height.
    button.setTextSize(13);
    button.setPadding(dp(4), 0, dp(4), 0);
    button.setOnClickListener(
        view -> {
          try {
            action.run();
          } catch (Exception exception) {
            ((MainActivity) activity).error(exception.getMessage());
          }
        });
    // Width 0 with weight 1 splits the parent's width equally among all action buttons in it, so
    // the parent is expected to be a horizontal row.
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(0, dp(48), 1);
    params.setMargins(dp(3), dp(6), dp(3), dp(4));
    parent.addView(button, params);
    return button;
  }

  EditText field(LinearLayout parent, String label, String value, boolean multi) {
    // An empty label adds no caption view.
    if (!label.isEmpty()) parent.addView(small(label));
    EditText input = new ClearEditText(activity, muted);
    input.setText(value);
    input.setTextSize(16);
    input.setTextColor(ink);
    input.setHintTextColor(muted);
    // Single line unless multi; multi-line fields start text at the top and show at least three
    // lines.
    input.setSingleLine(!multi);
    input.setBackground(shape(paper, 12, true));
    input.setPadding(dp(14), dp(12), dp(14), dp(12));
    input.setMinHeight(dp(52));
    if (multi) {
      input.setGravity(Gravity.TOP);
      input.setMinLines(3);
      input.setInputType(
          InputType.TYPE_CLASS_TEXT
              | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(2), 0, dp(8));
    parent.addView(input, params);
    return input;
  }

  Spinner spinner(LinearLayout parent, String label, String[] values, int selected) {
    if (!label.isEmpty()) parent.addView(small(label));
    Spinner spinner = new Spinner(activity);
    spinner.setAdapter(
        new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, values));
    // Negative indexes such as -1 fall back to the first entry.
    spinner.setSelection(Math.max(0, selected));
    spinner.setBackground(shape(paper, 12, true));
    spinner.setPadding(dp(10), 0, dp(12), 0);
    spinner.setPopupBackgroundDrawable(shape(paper, 12, true));
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
    params.setMargins(0, dp(2), 0, dp(8));
    parent.addView(spinner, params);
    return spinner;
  }

  void section(LinearLayout parent, String text) {
    TextView label = text(text, 13);
    label.setTypeface(null, Typeface.BOLD);
    label.setTextColor(muted);
    label.setPadding(dp(4), dp(22), 0, dp(6));
    parent.addView(label);
  }

  void listItem(LinearLayout parent, String title, String summary, Runnable action) {
    // The icon resource comes from the first keyword group the title contains, checked in the
    // order notes, backup, settings, with book as the default; a title holding both a note keyword
    // and a backup keyword gets notes.
    String resource =
        title.contains("笔记") || title.contains("批注")
            ? "notes"
            : title.contains("备份") || title.contains("导出") || title.contains("导入")
                ? "backup"
                : title.contains("外观") || title.contains("主题")
                    ? "settings"
                    : "book";
    listItem(parent, resource, title, summary, action);
  }

  void listItem(
      LinearLayout parent, String resource, String title, String summary, Runnable action) {
    // card already adds the item to parent; the row inside holds a 40dp icon, a text column that
    // takes the remaining width, and a trailing chevron.
    LinearLayout item = card(parent);
    LinearLayout row = row();
    row.addView(
        new ActionIcon((MainActivity) activity, resource, title, action),
        new LinearLayout.LayoutParams(dp(40), dp(40)));
    LinearLayout content = column();
    content.setPadding(dp(12), 0, dp(8), 0);
    TextView name = text(title, 17);
    name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    content.addView(name);
    // An empty summary leaves only the title.
    if (!summary.isEmpty()) content.addView(small(summary));
    row.addView(content, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    TextView chevron = text("›", 24);
    chevron.setTextColor(muted);
    row.addView(chevron);
    item.addView(row);
    // Replaces card's plain background with a ripple over the same shape, so the whole card shows
    // touch feedback.
    item.setBackground(ripple(paper, 20, true));
    item.setFocusable(true);
    item.setOnClickListener(
        view -> {
          try {
            action.run();
          } catch (Exception exception) {
            ((MainActivity) activity).error(exception.getMessage());
          }
        });
  }

  /**
   * Gives an existing item the card ripple, focusability and an accessibility label; here the
   * action runs directly, without the MainActivity.error handling used by button.
   */
  void clickable(LinearLayout item, String label, Runnable action) {
    item.setBackground(ripple(paper, 20, true));
    item.setFocusable(true);
    item.setContentDescription(label);
    item.setOnClickListener(view -> action.run());
  }

  /**
   * Each tab gets an equal share of width through weight 1. The selected tab is bold accent text
   * on paper and the others are muted on wash. A selected value outside 0 to names.length - 1
   * highlights no tab. Tapping does not restyle the bar; the callback has to rebuild it to move
   * the highlight.
   */
  void tabs(LinearLayout parent, String[] names, int selected, IntConsumer action) {
    LinearLayout bar = row();
    bar.setPadding(dp(4), dp(4), dp(4), dp(4));
    bar.setBackground(shape(wash, 18, false));
    for (int i = 0; i < names.length; i++) {
      TextView label = text(names[i], 13);
      label.setTextColor(i == selected ? accent : muted);
      label.setTypeface(null, i == selected ? Typeface.BOLD : Typeface.NORMAL);
      label.setGravity(Gravity.CENTER);
      label.setPadding(dp(4), dp(10), dp(4), dp(10));
      label.setMinHeight(dp(48));
      label.setSelected(i == selected);
      label.setBackground(ripple(i == selected ? paper : wash, 14, false));
      // A copy made per iteration is needed because the lambda can capture only effectively final
      // locals; it hands the tapped tab's index to action.
      int index = i;
      label.setOnClickListener(view -> action.accept(index));
      bar.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(8), 0, dp(12));
    parent.addView(bar, params);
  }

  CheckBox check(LinearLayout parent, String text, boolean checked) {
    CheckBox box = new CheckBox(activity);
    box.setText(text);
    box.setTextColor(ink);
    box.setTextSize(15);
    box.setMinHeight(dp(48));
    box.setChecked(checked);
    parent.addView(box);
    return box;
  }

  <T> void paged(LinearLayout parent, List<T> items, BiConsumer<LinearLayout, T> draw) {
    paged(parent, items, draw, PageWindow.SIZE);
  }

  <T> void paged(
      LinearLayout parent, List<T> items, BiConsumer<LinearLayout, T> draw, int initial) {
    // Items are drawn in batches into pageParent, which sits above one shared "more" button; each
    // render draws the indexes from window.loaded() up to window.next(items.size()) and then
    // updates the button.
    PageWindow window = new PageWindow();
    LinearLayout pageParent = column();
    parent.addView(pageParent);
    Button button = styledButton("", false);
    parent.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
    Runnable render =
        () -> {
          int start = window.loaded();
          int end = window.next(items.size());
          for (int index = start; index < end; index++) draw.accept(pageParent, items.get(index));
          // The label's page size is fixed at PageWindow.SIZE whatever initial is. The count shown
          // is rows remaining after this batch.
          button.setText("再显示 " + Math.min(PageWindow.SIZE, items.size() - end) + " 条 · 已显示 " + end + " / " + items.size());
          // The button hides once the last item is drawn; with 45 items it stays visible at 40
          // drawn and disappears at 45.
          button.setVisibility(end < items.size() ? View.VISIBLE : View.GONE);
        };
    // Each tap appends the next batch below the rows already in pageParent.
    button.setOnClickListener(view -> render.run());
    // The do-while renders at least once, so an empty list still gets its button text set and
    // hidden; it then keeps rendering until the number of loaded items reaches initial, capped at
    // the list size.
    do render.run(); while (window.loaded() < Math.min(initial, items.size()));
  }

  LinearLayout readingBlock(LinearLayout parent, String label, int kind, Runnable edit) {
    // kind 1, 2 and 3 select the palette's translation, note and personal backgrounds; any other
    // kind gets plain paper.
    int background =
        kind == 1
            ? colors.translation
            : kind == 2 ? colors.note : kind == 3 ? colors.personal : paper;
    // Only kind 2 gets its own stripe and label color, chosen by the dark flag; every other kind
    // uses accent.
    int accentColor = kind == 2 ? (colors.dark ? 0xffe8c77c : 0xff886019) : accent;

    LinearLayout frame = row();
    // Top gravity overrides the vertical centering row() sets, so the stripe and content align at
    // the top of the block.
    frame.setGravity(Gravity.TOP);
    frame.setBackground(shape(background, 12, true));
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(6), 0, dp(8));
    parent.addView(frame, params);

    View stripe = new View(activity);
    stripe.setBackgroundColor(accentColor);
    // A MATCH_PARENT height makes the stripe span the whole block height.
    frame.addView(stripe, new LinearLayout.LayoutParams(dp(3), ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout content = column();
    content.setPadding(dp(12), dp(10), dp(12), dp(12));
    frame.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    LinearLayout header = row();
    TextView name = small(label);
    name.setTypeface(null, Typeface.BOLD);
    name.setTextColor(accentColor);
    header.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // With a null edit callback the header shows only the label.
    if (edit != null) {
      Button menu = styledButton("⋮", false);
      menu.setContentDescription("编辑" + label);
      menu.setOnClickListener(view -> edit.run());
      header.addView(menu, new LinearLayout.LayoutParams(dp(40), dp(40)));
    }
    content.addView(header);
    // Returns the content column, so callers append the block's body below the header.
    return content;
  }

  void toast(String message) {
    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
  }
}
