/*
 * Stand-in for the WebView's script engine under Robolectric, whose WebView runs no JavaScript.
 * A Robolectric shadow (registered in robolectric.properties) on Rhino: loadUrl fetches the page
 * through the view's own WebViewClient.shouldInterceptRequest, runs its <script src> files, binds
 * the objects given to addJavascriptInterface, answers XMLHttpRequest for asset URLs through the
 * same interception, calls onPageFinished, and runs evaluateJavascript. It renders nothing: its
 * `document` only keeps what a script writes into an element and reports a plain height.
 */
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ScriptWebView extends ShadowWebView {
  private static final Pattern SCRIPT = Pattern.compile("<script[^>]*\\bsrc=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
  /** What a browser gives a page and this stand-in needs: XMLHttpRequest and a plain document. */
  private static final String HOST = String.join("\n",
      "var window = this, self = this;",
      "function XMLHttpRequest() {}",
      "XMLHttpRequest.prototype.open = function (method, url) { this.url = url; };",
      "XMLHttpRequest.prototype.send = function () {",
      "  var text = __fetch(this.url);",
      "  this.status = text == null ? 403 : 200; this.responseText = text == null ? '' : String(text);",
      "  if (this.status === 200 && this.onload) this.onload(); else if (this.status !== 200 && this.onerror) this.onerror();",
      "};",
      "var document = (function () {",
      "  var elements = {};",
      "  function element(id) { return elements[id] || (elements[id] = { id: id, innerHTML: '', style: {} }); }",
      "  var body = { style: {} };",
      "  Object.defineProperty(body, 'scrollHeight', { get: function () {",
      "    var blocks = 0;",
      "    for (var id in elements) blocks += (String(elements[id].innerHTML).match(/<(div|p|h[1-6])\\b/g) || []).length;",
      "    return 16 + 24 * blocks; } });",
      "  return { body: body, documentElement: body, getElementById: element };",
      "})();");

  @RealObject WebView realView;
  private final Map<String, Object> bridges = new LinkedHashMap<>();
  private ScriptableObject scope;
  private String page;

  @Implementation @Override
  protected void addJavascriptInterface(Object object, String name) {
    super.addJavascriptInterface(object, name);
    bridges.put(name, object);
  }

  @Implementation @Override
  protected void removeJavascriptInterface(String name) {
    super.removeJavascriptInterface(name);
    bridges.remove(name);
  }

  @Implementation @Override
  protected void loadUrl(String url) {
    super.loadUrl(url);
    page = url;
    String html = fetch(url);
    if (html == null) return;
    Context context = enter();
    try {
      scope = context.initStandardObjects();
      ScriptableObject.putProperty(scope, "__fetch", new BaseFunction() {
        @Override public Object call(Context cx, Scriptable s, Scriptable self, Object[] args) {
          return fetch(URI.create(page).resolve(Context.toString(args[0])).toString());
        }
      });
      for (Map.Entry<String, Object> bridge : bridges.entrySet()) {
        ScriptableObject.putProperty(scope, bridge.getKey(), bind(bridge.getValue()));
      }
      context.evaluateString(scope, HOST, "host", 1, null);
      Matcher script = SCRIPT.matcher(html);
      // Only scripts loaded by src are run; inline script bodies are skipped, unlike a WebView,
      // which runs both.
      while (script.find()) {
        String source = URI.create(url).resolve(script.group(1)).toString();
        String code = fetch(source);
        if (code != null) context.evaluateString(scope, code, source, 1, null);
      }
    } finally {
      Context.exit();
    }
    // onPageFinished is called synchronously before loadUrl returns and onPageStarted is never
    // called, whereas a WebView reports both later on the main thread.
    if (getWebViewClient() != null) getWebViewClient().onPageFinished(realView, url);
  }

  @Implementation @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    if (scope == null) return;
    Context context = enter();
    String value;
    try {
      Object result = context.evaluateString(scope, script, "evaluate", 1, null);
      value = result instanceof Undefined ? "null"
          : String.valueOf(NativeJSON.stringify(context, scope, result, null, null));
    } finally {
      Context.exit();
    }
    // The callback runs before evaluateJavascript returns, while a WebView delivers the value
    // asynchronously on the main thread.
    if (callback != null) callback.onReceiveValue(value);
  }

  private static Context enter() {
    Context context = Context.enter();
    context.setLanguageVersion(Context.VERSION_ES6);
    context.setInterpretedMode(true);
    return context;
  }

  /** Each @JavascriptInterface method becomes a function; the object's class may be anonymous. */
  private Scriptable bind(Object target) {
    NativeObject object = new NativeObject();
    for (Method method : target.getClass().getMethods()) {
      if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
      method.setAccessible(true);
      object.put(method.getName(), object, new BaseFunction() {
        @Override public Object call(Context cx, Scriptable s, Scriptable self, Object[] args) {
          Class<?>[] types = method.getParameterTypes();
          Object[] values = new Object[types.length];
          for (int i = 0; i < types.length; i++) {
            Object arg = i < args.length ? args[i] : Undefined.instance;
            values[i] = types[i] == String.class ? Context.toString(arg)
                : types[i] == double.class ? Context.toNumber(arg)
                : types[i] == int.class ? (int) Context.toNumber(arg)
                : types[i] == boolean.class ? Context.toBoolean(arg) : arg;
          }
          try {
            // Interface methods run on the thread that made the script call; a WebView invokes
            // them on a background thread of its own.
            Object result = method.invoke(target, values);
            return result == null ? Undefined.instance : Context.javaToJS(result, s);
          } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
          }
        }
      });
    }
    return object;
  }

  /** Asks the page's own WebViewClient for the resource, as the WebView does. */
  private String fetch(String url) {
    if (getWebViewClient() == null) return null;
    Uri uri = Uri.parse(url);
    WebResourceResponse response = getWebViewClient().shouldInterceptRequest(realView, new WebResourceRequest() {
      @Override public Uri getUrl() { return uri; }
      @Override public boolean isForMainFrame() { return url.equals(page); }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    });
    // A response made without a status (the three-argument constructor) reports 0 and is served.
    if (response == null || response.getData() == null
        || response.getStatusCode() != 0 && response.getStatusCode() != 200) return null;
    try (InputStream input = response.getData(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      input.transferTo(output);
      return output.toString(StandardCharsets.UTF_8);
    } catch (Exception e) {
      return null;
    }
  }
}
