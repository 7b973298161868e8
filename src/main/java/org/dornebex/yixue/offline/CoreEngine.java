/*
 * Runs computations in a hidden WebView page loaded from app assets. call queues requests until
 * the page reports ready, then sends each one through Offline.dispatch with a unique id. Replies
 * arrive through the NativeCore bridge and are matched to the pending callback by that id. If no
 * reply comes, a 45-second timer answers with an error. Bridge callbacks are reposted to the main
 * thread, where the bookkeeping is updated.
 */
package org.dornebex.yixue.offline;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 隐藏的 WebView 计算核心，通过 NativeCore 接口与原生代码交换结果。 */
final class CoreEngine{
 interface Result{void done(JSONObject response);}
 static final String ORIGIN="https://appassets.androidplatform.net/";
 private final Handler main=new Handler(Looper.getMainLooper());private final WebView engine;
 /**
  * pending maps request ids to callbacks, and waiting holds calls made before ready.
  */
 private final Map<String,Result>pending=new HashMap<>();private final List<Runnable>waiting=new ArrayList<>();
 private boolean ready;private int seq;
 /**
  * ready ignores repeats, so initialized and the queued calls run only once. A reply whose id a
  * timeout has already removed is dropped.
  */
 CoreEngine(Context context,Runnable initialized){engine=new WebView(context);configure(engine,context);engine.addJavascriptInterface(new Object(){@JavascriptInterface public void ready(){main.post(()->{if(ready)return;ready=true;initialized.run();for(Runnable r:waiting)r.run();waiting.clear();});}@JavascriptInterface public void reply(String id,String payload){main.post(()->{Result r=pending.remove(id);if(r!=null)r.done(Json.object(payload));});}},"NativeCore");engine.loadUrl(ORIGIN+"core.html");}
 static void configure(WebView engine,Context context){configure(engine,context,null);}
 /** 配置受限的 WebView，只从应用资源加载本地页面；pane 页面加载完成后回调。 */
 static void configure(WebView engine,Context context,Runnable paneLoaded){WebSettings settings=engine.getSettings();settings.setJavaScriptEnabled(true);settings.setAllowFileAccess(false);settings.setAllowContentAccess(false);settings.setDomStorageEnabled(false);settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);engine.setWebViewClient(new WebViewClient(){@Override public void onPageFinished(WebView view,String url){if(paneLoaded!=null&&url.equals(ORIGIN+"math/pane.html"))paneLoaded.run();}@Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){Uri uri=request.getUrl();String path=uri.getPath();try{if(!trusted(uri)||path==null||path.contains(".."))throw new IOException();String name=path.substring(1);String type=name.endsWith(".js")?"application/javascript":name.endsWith(".json")?"application/json":name.endsWith(".css")?"text/css":name.endsWith(".woff2")?"font/woff2":"text/html";return new WebResourceResponse(type,"UTF-8",context.getAssets().open(name));}catch(Exception e){return new WebResourceResponse("text/plain","UTF-8",403,"Blocked",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));}}@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return !trusted(request.getUrl());}});}
 static boolean trusted(Uri uri){return "https".equals(uri.getScheme())&&"appassets.androidplatform.net".equals(uri.getHost());}
 /**
  * Kept in the layout at 1x1 with near-zero alpha, and hidden from accessibility.
  */
 void attach(LinearLayout root){engine.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);engine.setAlpha(0.01f);root.addView(engine,new LinearLayout.LayoutParams(1,1));}
 void resume(){engine.onResume();}
 void pause(){engine.onPause();}
 /**
  * Ids run "c1", "c2"… and the command JSON is inlined as a script literal, while id and type are
  * quoted. Whichever of reply or timeout removes the entry first is delivered, and the other finds
  * nothing.
  */
 void call(String type,JSONObject command,Result result){Runnable run=()->{String id="c"+(++seq);pending.put(id,result);engine.evaluateJavascript("Offline.dispatch("+JSONObject.quote(id)+","+JSONObject.quote(type)+","+command.toString()+")",null);main.postDelayed(()->{Result r=pending.remove(id);if(r!=null)r.done(Json.obj("error","本地计算超时，请重试。"));},45000);};if(ready)run.run();else waiting.add(run);}
 /**
  * Pending callbacks are discarded without being called.
  */
 void close(){pending.clear();waiting.clear();engine.removeJavascriptInterface("NativeCore");if(engine.getParent() instanceof ViewGroup)((ViewGroup)engine.getParent()).removeView(engine);engine.destroy();}
}
