/*
 * Drives the app through its screens to check the math pane: a lesson whose KaTeX output, height
 * and reference link are read back from the WebView, the relation and adjacency diagrams that must
 * measure and draw without throwing, and the hexagram structure tab with its formulas and swap
 * buttons. Each test clicks by visible text and then reads the pane's HTML or the subtitle, so
 * every step depends on the screen the click before it left behind.
 */
package org.dornebex.yixue.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;

public class MathPaneTest extends AppRun {
  /** What the pane page wrote into its document. */
  String pane(WebView view) throws Exception {
    List<String> html = new ArrayList<>();
    view.evaluateJavascript("document.getElementById('pane').innerHTML", html::add);
    // The callback hands back the value JSON-encoded, as a quoted string with escaped quotes;
    // wrapping it as "[...]" and reading element 0 turns it back into plain HTML. get(0) needs the
    // callback to have run before evaluateJavascript returns.
    return new JSONArray("[" + html.get(0) + "]").getString(0);
  }

  @Test public void lessonRendersTakesItsHeightAndFollowsAReference() throws Exception {
    start();
    click(app.navigation, "资料");
    click("易学导读");
    click("01　八经卦的符号");
    WebView view = app.mathViews.get(0);
    String html = pane(view);
    assertTrue(html, html.contains("class=\"katex\""));
    assertTrue(html.contains(">键卦</a>"));
    // A height other than 100 dp shows the view was resized to what the page reported.
    assertTrue(view.getLayoutParams().height != app.ui.dp(100));
    Matcher link = Pattern.compile("onclick=\"([^\"]*)\"").matcher(html);
    assertTrue(link.find());
    // A browser runs an onclick attribute as a function body.
    view.evaluateJavascript("(function () {" + link.group(1).replace("&quot;", "\"") + "})()", null);
    idle();
    assertEquals("键卦", app.subtitle.getText().toString());
    app.onBackPressed();
    click("下一课");
    assertEquals("易学导读 · 第 2 课", app.subtitle.getText().toString());
    click("编辑这节课程（本机）");
    type("标题", "关系的集合");
    click("保存本机课程");
    assertEquals("关系的集合", app.lib.lessons().optJSONObject(1).optString("title"));
  }

  @Test public void relationAndAdjacencyDiagramsDraw() {
    start();
    click(app.navigation, "资料");
    click("易学导读");
    for (String lesson : new String[] {"02　基本关系集合", "03　汉明邻接"}) {
      click(lesson);
      List<View> diagrams = new ArrayList<>();
      collect(app.content, diagrams);
      assertTrue(lesson, !diagrams.isEmpty());
      for (View diagram : diagrams) {
        diagram.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(660, View.MeasureSpec.EXACTLY));
        diagram.layout(0, 0, 640, 660);
        diagram.draw(new Canvas(Bitmap.createBitmap(640, 660, Bitmap.Config.ARGB_8888)));
      }
      app.onBackPressed();
    }
  }

  /**
   * Walks the tree depth first and keeps every TheoryDiagram, including diagrams nested inside
   * other views.
   */
  static void collect(View view, List<View> out) {
    if (view instanceof TheoryDiagram) out.add(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
  }

  @Test public void structureTabShowsTheSevenFormulas() throws Exception {
    start();
    click(app.navigation, "卦典");
    click("屯");
    click("结构生成");
    String html = pane(app.mathViews.get(0));
    // Splitting on the marker with limit -1 gives one more piece than there are matches, even when
    // the HTML ends with the marker: 7 formulas give 8 pieces.
    assertEquals(7, html.split("class=\"formula\"", -1).length - 1);
    assertTrue(html.contains("上卦 · 贯 · 动象映射关系"));
    assertTrue(html.contains("class=\"katex-display\""));
    click("交换上、下卦");
    assertEquals("解卦", app.subtitle.getText().toString());
    click("结构生成");
    click("颠倒爻位（综卦）");
    assertEquals("蹇卦", app.subtitle.getText().toString());
  }
}
