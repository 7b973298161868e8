/*
 * Adds a WebView that renders labelled text and formula blocks through a bundled page, passing
 * theme colours, the blocks and resolved reference labels as one JSON payload. Reference links in
 * the block texts are resolved before loading, so the page receives their labels. The page calls
 * back through the NativeMath bridge to open a reference or report its content height. The view is
 * registered in activity.mathViews, and height reports for views no longer in that list are
 * ignored.
 */
package org.dornebex.yixue.offline;

import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

final class MathPane {
    static JSONObject block(String label, String text, boolean formula) {
        return Json.obj("label", label, "text", text, "formula", formula);
    }

    static void show(MainActivity activity, LinearLayout body, JSONArray blocks) {
        WebView view = new WebView(activity);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setHorizontalScrollBarEnabled(false);
        view.setVerticalScrollBarEnabled(false);
        JSONObject targets = new JSONObject();
        // Every entry in blocks must be a JSON object with a text field to scan.
        for (int i = 0; i < blocks.length(); i++) {
            Matcher matcher = References.LINK.matcher(blocks.optJSONObject(i).optString("text"));
            while (matcher.find()) {
                // The link pattern has two alternatives, so the reference is taken from group 1
                // when it matched and from group 2 otherwise.
                String reference = matcher.group(matcher.group(1) != null ? 1 : 2);
                References.Target target = References.find(activity.lib, reference);
                // References that do not resolve are left out of targets.
                if (target != null) Json.put(targets, reference, target.label);
            }
        }
        JSONObject payload = Json.obj(
                "colors", Json.obj("ink", hex(activity.ui.ink), "muted", hex(activity.ui.muted),
                        "accent", hex(activity.ui.accent), "paper", hex(activity.ui.paper),
                        "border", hex(activity.ui.border)),
                "blocks", blocks,
                "targets", targets);
        // The render call is passed to CoreEngine.configure as a callback, and the payload is
        // inlined as a JavaScript object literal.
        CoreEngine.configure(view, activity, () -> view.evaluateJavascript(
                "OfflineMath.render(" + payload.toString() + ")", null));
        // Text zoom follows the system font scale; for example, a scale of 1.15 gives 115 percent.
        view.getSettings().setTextZoom(Math.round(activity.getResources().getConfiguration().fontScale * 100f));
        view.addJavascriptInterface(new Object() {
            @JavascriptInterface public void open(String reference) {
                // Bridge methods are called off the UI thread, so the work is posted to the
                // activity handler and skipped once the activity is destroyed.
                activity.handler.post(() -> {
                    if (!activity.destroyed) activity.reader.openReference(reference);
                });
            }
            // Resizes the view to the content height reported by the page.
            @JavascriptInterface public void size(double height) {
                activity.handler.post(() -> {
                    if (activity.destroyed || !activity.mathViews.contains(view)
                            || !Double.isFinite(height) || height <= 0) return;
                    // Heights above 50,000 are capped before the dp conversion. The comparison
                    // below avoids re-laying out when nothing changed.
                    int desired = activity.ui.dp((float) Math.min(height, 50_000));
                    if (view.getLayoutParams().height != desired) {
                        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, desired));
                    }
                });
            }
        }, "NativeMath");
        // Starts at a 100dp height until the page reports its real size.
        body.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.ui.dp(100)));
        activity.mathViews.add(view);
        // Loaded after the bridge is added, because a JavaScript interface only becomes visible to
        // pages loaded afterwards.
        view.loadUrl("https://appassets.androidplatform.net/math/pane.html");
    }

    static String hex(int color) {
        // Masking drops the alpha byte, so 0xFF1A2B3C becomes "#1a2b3c".
        return String.format(Locale.ROOT, "#%06x", color & 0xffffff);
    }
}
