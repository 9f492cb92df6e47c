/*
 * Runs an offline web game in a full-screen WebView, with a cover text view on top until the page
 * reports that it is ready. openGame builds a locked-down WebView and answers its requests from
 * packaged assets through respondToLocalRequest. scheduleStartupChecks then starts a poll
 * (checkBoot) and a timeout, both gated by the shared loaded and backgrounded flags. Startup
 * failures escalate: BOOT-CANVAS, or a renderer exit before ready, first retries with software
 * rendering, while other codes first retry through a bundled bootstrap page; after that a dialog
 * is shown. Each retry destroys the WebView and rebuilds it on the next main-loop turn, and back
 * presses and pauses are forwarded to the page as script.
 */
package com.calmevia.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public final class MainActivity extends Activity {
  private static final String TAG = "CalmeVia";
  /**
   * Serves as both the entry host and the base URL for the bootstrap page; its host is the only
   * one respondToLocalRequest accepts.
   */
  private static final String ORIGIN = "https://appassets.androidplatform.net/";
  private static final String ENTRY_URL = ORIGIN + "game/index.html";
  private static final String LOCAL_ASSET_PREFIX = "file:///android_asset/game/";
  /**
   * Measured from each scheduleStartupChecks call, so onPause cancels the wait and onResume starts
   * a fresh 12-second wait.
   */
  private static final int BOOT_WAIT_MS = 12_000;
  /**
   * 32 * 1024 = 32768 bytes, the most readBootstrap accepts from boot-local.html.
   */
  private static final int BOOTSTRAP_LIMIT = 32 * 1024;

  /**
   * Runs the poll, the timeout and deferred restarts on the main thread, where the views and flags
   * are touched.
   */
  private final Handler bootHandler = new Handler(Looper.getMainLooper());
  private FrameLayout frame;
  private TextView bootCover;
  private WebView game;
  private AlertDialog exitDialog;
  /**
   * True only after the page answers "ready"; releaseGame resets it for each rebuilt WebView.
   */
  private boolean loaded;
  private boolean backgrounded;
  /**
   * safeGraphics and assetFallback survive restartGame, so each recovery is tried at most once per
   * activity instance.
   */
  private boolean safeGraphics;
  private boolean assetFallback;
  /**
   * A timeout that is not ignored goes through failStartup like any page-reported code.
   */
  private final Runnable bootTimeout = new Runnable() {
    @Override public void run() {
      if (game != null && !loaded && !backgrounded) failStartup(game, "BOOT-TIMEOUT");
    }
  };
  /**
   * Reads the game field when it runs, so after a restart it probes the new WebView.
   */
  private final Runnable bootPoll = new Runnable() {
    @Override public void run() { checkBoot(game); }
  };

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);
    // Both branches draw behind the system bars; the frame's insets listener then pads the content
    // back into view.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
    else getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

    frame = new FrameLayout(this);
    frame.setBackgroundColor(Color.rgb(24, 60, 53));
    bootCover = new TextView(this);
    bootCover.setGravity(Gravity.CENTER);
    bootCover.setTextSize(17);
    bootCover.setTextColor(Color.rgb(251, 232, 194));
    bootCover.setBackgroundColor(Color.rgb(24, 60, 53));
    bootCover.setText("灯下小摊\n\n正在打开…");
    frame.addView(bootCover, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Padding the frame by the bar and cutout insets keeps both the WebView and the cover out from
    // under the bars.
    frame.setOnApplyWindowInsetsListener((view, wi) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets i = wi.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(i.left, i.top, i.right, i.bottom);
      } else view.setPadding(
        wi.getSystemWindowInsetLeft(), wi.getSystemWindowInsetTop(),
        wi.getSystemWindowInsetRight(), wi.getSystemWindowInsetBottom());
      return wi;
    });
    setContentView(frame);
    openGame();
    frame.requestApplyInsets();
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void openGame() {
    // openGame can run from a posted restart, when the activity may already be finishing.
    if (isFinishing() || isDestroyed()) return;
    bootCover.setVisibility(View.VISIBLE);
    bootCover.setText(assetFallback ? "灯下小摊\n\n正在以兼容方式打开…" : "灯下小摊\n\n正在打开…");
    // Captured in a final local so this WebView's client keeps the mode it was created in, even if
    // assetFallback changes later.
    final boolean bundledFiles = assetFallback;
    try {
      game = new WebView(this);
      game.setBackgroundColor(Color.rgb(24, 60, 53));
      if (safeGraphics) game.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      WebSettings s = game.getSettings();
      s.setJavaScriptEnabled(true);
      s.setDomStorageEnabled(true);
      // File and content access are off and network loads are blocked, so page content arrives
      // only through shouldInterceptRequest.
      s.setAllowFileAccess(false);
      s.setAllowContentAccess(false);
      s.setAllowFileAccessFromFileURLs(false);
      s.setAllowUniversalAccessFromFileURLs(false);
      s.setBlockNetworkLoads(true);
      s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      s.setSupportMultipleWindows(false);
      s.setJavaScriptCanOpenWindowsAutomatically(false);
      s.setMediaPlaybackRequiresUserGesture(true);
      s.setBuiltInZoomControls(false);
      s.setDisplayZoomControls(false);
      s.setSupportZoom(false);
      s.setTextZoom(100);

      game.setWebChromeClient(new WebChromeClient());
      game.setWebViewClient(new WebViewClient() {
        @Override public WebResourceResponse shouldInterceptRequest(
            WebView view, WebResourceRequest request) {
          Uri uri = request.getUrl();
          String scheme = uri.getScheme();
          // data and blob URLs are left to WebView because they carry their own content.
          if ("data".equals(scheme) || "blob".equals(scheme)) return null;
          // In fallback mode, packaged file URLs pass through to WebView's own loading and are not
          // intercepted.
          if (bundledFiles && uri.toString().startsWith(LOCAL_ASSET_PREFIX)) return null;
          return respondToLocalRequest(uri, request.getMethod());
        }
        @Override public void onReceivedError(
            WebView view, WebResourceRequest request, WebResourceError error) {
          // Only a failed main document counts as a startup failure; errors on subresources are
          // ignored here.
          if (request.isForMainFrame()) {
            Log.e(TAG, "Game page load failed. WebView error " + error.getErrorCode());
            failStartup(view, "BOOT-WEB-" + error.getErrorCode());
          }
        }
        @Override public void onReceivedHttpError(
            WebView view, WebResourceRequest request, WebResourceResponse response) {
          if (request.isForMainFrame())
            failStartup(view, "BOOT-HTTP-" + response.getStatusCode());
        }
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
          Log.e(TAG, "WebView renderer exited. Crashed: " + detail.didCrash());
          // Returning true tells WebView that the exit is handled, so the app process is not
          // killed along with the renderer.
          if (!loaded && recoverGraphics(view)) return true;
          showLoadFailure(view, "BOOT-RENDER");
          return true;
        }
        // Every navigation is refused, so the WebView stays on the document it loaded.
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          return true;
        }
        @Override @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
      });
      // Index 0 puts the WebView under the cover, which stays visible until the page reports
      // ready.
      frame.addView(game, 0, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      if (bundledFiles) {
        // With ORIGIN as base, relative URLs in the bootstrap resolve to the intercepted host.
        game.loadDataWithBaseURL(ORIGIN, readBootstrap(), "text/html", null, ORIGIN);
      } else {
        game.loadUrl(ENTRY_URL);
      }
      scheduleStartupChecks();
    } catch (IOException missing) {
      Log.e(TAG, "Missing local startup document", missing);
      showLoadFailure(game, "BOOT-APP-ASSET");
    } catch (RuntimeException failure) {
      Log.e(TAG, "Could not open game WebView", failure);
      showLoadFailure(game, "BOOT-NATIVE");
    }
  }

  /**
   * Allows only GET on https with the exact host, no query, and a path under /game/ that uses
   * letters, digits, '.', '/' or '-' with no ".." or "//". For example, /game/img/a.png opens
   * asset game/img/a.png as image/png, /game/a%20b.png fails the pattern with 403, and /game/x.svg
   * gets 404.
   */
  private WebResourceResponse respondToLocalRequest(Uri uri, String method) {
    String path = uri.getEncodedPath();
    boolean exactHost = "https".equals(uri.getScheme()) &&
      "appassets.androidplatform.net".equals(uri.getEncodedAuthority());
    if (!"GET".equals(method) || !exactHost || uri.getEncodedQuery() != null || path == null ||
        !path.startsWith("/game/") || !path.matches("/[a-zA-Z0-9./-]+") ||
        path.contains("..") || path.contains("//")) {
      return emptyResponse(403, "Offline only");
    }
    String type;
    // index.html is the only HTML path served; other .html paths fall through to 404.
    if (path.equals("/game/index.html")) type = "text/html";
    else if (path.endsWith(".js")) type = "application/javascript";
    else if (path.endsWith(".css")) type = "text/css";
    else if (path.endsWith(".webp")) type = "image/webp";
    else if (path.endsWith(".png")) type = "image/png";
    else if (path.endsWith(".jpg")) type = "image/jpeg";
    else if (path.endsWith(".woff2")) type = "font/woff2";
    else if (path.endsWith(".ttf")) type = "font/ttf";
    else return emptyResponse(404, "Asset not found");
    try {
      // Dropping the leading slash turns the URL path into an asset-relative name.
      InputStream body = getAssets().open(path.substring(1));
      // A charset is set only for text types and JavaScript; images and fonts are served as raw
      // bytes.
      String charset = type.startsWith("text/") || type.equals("application/javascript")
        ? "UTF-8" : null;
      return new WebResourceResponse(type, charset, 200, "OK",
        Collections.singletonMap("Cache-Control", "no-store"), body);
    } catch (IOException missing) {
      Log.w(TAG, "Missing packaged resource: " + path);
      return emptyResponse(404, "Asset not found");
    }
  }

  /**
   * Returns a zero-length text body so a blocked or unknown request ends with a status instead of
   * reaching the network.
   */
  private static WebResourceResponse emptyResponse(int status, String message) {
    return new WebResourceResponse("text/plain", "UTF-8", status, message,
      Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Reads in 4096-byte chunks and checks the size before each write: with 30000 bytes already
   * read, a full 4096-byte chunk would reach 34096 > 32768 and throws.
   */
  private String readBootstrap() throws IOException {
    try (InputStream in = getAssets().open("boot-local.html");
         ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      for (int count; (count = in.read(buffer)) != -1;) {
        if (out.size() + count > BOOTSTRAP_LIMIT) throw new IOException("Oversized startup document");
        out.write(buffer, 0, count);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Removing both callbacks first lets onResume call this again without stacking a second poll or
   * timeout; the first probe runs after 120 ms.
   */
  private void scheduleStartupChecks() {
    bootHandler.removeCallbacks(bootTimeout);
    bootHandler.removeCallbacks(bootPoll);
    if (backgrounded || loaded) return;
    bootHandler.postDelayed(bootPoll, 120);
    bootHandler.postDelayed(bootTimeout, BOOT_WAIT_MS);
  }

  /**
   * The probe returns 'loading', 'ready' or the page's error code, and it hides the full-btn
   * element on ready; evaluateJavascript delivers the result JSON-encoded, so strings arrive in
   * quotes.
   */
  private void checkBoot(final WebView requestedView) {
    if (requestedView == null || requestedView != game || loaded || backgrounded) return;
    String probe =
      "(function(){" +
      "var boot=window.CartBoot;" +
      "if(!boot)return 'loading';" +
      "if(boot.status==='error')return boot.code;" +
      "if(boot.status!=='ready')return 'loading';" +
      "document.getElementById('full-btn').style.display='none';" +
      "return 'ready';" +
      "})()";
    requestedView.evaluateJavascript(probe, new ValueCallback<String>() {
      @Override public void onReceiveValue(String value) {
        // The answer arrives asynchronously, so the view may have been replaced, or the activity
        // paused, in the meantime.
        if (requestedView != game || loaded || backgrounded) return;
        if ("\"ready\"".equals(value)) {
          loaded = true;
          // Clearing every message cancels both the pending timeout and any queued poll.
          bootHandler.removeCallbacksAndMessages(null);
          bootCover.setVisibility(View.GONE);
          Log.i(TAG, "Game ready (local bootstrap: " + assetFallback +
            ", software graphics: " + safeGraphics + ")");
        } else if (value != null && value.matches("\"BOOT-[A-Z-]+\"")) {
          failStartup(requestedView, value.substring(1, value.length() - 1));
        } else {
          // A poll queued by onResume while this answer was pending is replaced, so one chain runs.
          bootHandler.removeCallbacks(bootPoll);
          bootHandler.postDelayed(bootPoll, 250);
        }
      }
    });
  }

  /**
   * One-shot: once safeGraphics is set, later renderer or canvas failures are not retried this
   * way.
   */
  private boolean recoverGraphics(WebView requestedView) {
    if (requestedView != game || safeGraphics) return false;
    safeGraphics = true;
    restartGame();
    return true;
  }

  /**
   * Trace: a first BOOT-TIMEOUT sets assetFallback and restarts, and a second one shows the
   * dialog; BOOT-CANVAS skips the bootstrap retry and goes to software rendering once, then to the
   * dialog.
   */
  private void failStartup(WebView requestedView, String code) {
    if (requestedView != game || loaded) return;
    if ("BOOT-CANVAS".equals(code) && recoverGraphics(requestedView)) return;
    if (!assetFallback && !"BOOT-CANVAS".equals(code)) {
      Log.w(TAG, "Retrying with packaged file bootstrap after " + code);
      assetFallback = true;
      restartGame();
    } else showLoadFailure(requestedView, code);
  }

  /**
   * openGame is posted after releaseGame has cleared the handler, so the clear cannot drop it, and
   * the new view is built outside the callback that failed.
   */
  private void restartGame() {
    releaseGame();
    bootHandler.post(new Runnable() {
      @Override public void run() { openGame(); }
    });
  }

  /**
   * Failures from a view that has already been replaced are ignored; "reopen" recreates the
   * activity, which starts over with fresh flags.
   */
  private void showLoadFailure(WebView requestedView, String code) {
    if (requestedView != game) return;
    Log.e(TAG, "Could not enter game: " + code);
    releaseGame();
    if (isFinishing() || isDestroyed()) return;
    new AlertDialog.Builder(this)
      .setTitle("暂时无法进入游戏")
      .setMessage("请重新打开游戏。如果仍然失败，把下方代码和手机型号发给我们。\n\n" + code)
      .setPositiveButton("重新打开", new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) { recreate(); }
      })
      .setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) { finish(); }
      })
      .setCancelable(false)
      .show();
  }

  /**
   * Does nothing before ready, so the callback is never invoked in that case.
   */
  private void runJs(String code, ValueCallback<String> result) {
    if (game != null && loaded) game.evaluateJavascript(code, result);
  }

  /**
   * Closes the audio screen, or presses pause during play, depending on the shell's data-screen
   * value, then switches the page audio to pause mode.
   */
  private void pauseGame() {
    runJs(
      "(function(){" +
      "var s=document.getElementById('game-shell');" +
      "if(s&&s.dataset.screen==='audio')document.getElementById('audio-close').click();" +
      "if(s&&s.dataset.screen==='play')document.getElementById('pause-btn').click();" +
      "if(window.CartAudio)CartAudio.setMode('pause');" +
      "})()",
      null);
  }

  @Override protected void onPause() {
    // Setting backgrounded first makes an in-flight probe answer be dropped.
    backgrounded = true;
    bootHandler.removeCallbacks(bootTimeout);
    bootHandler.removeCallbacks(bootPoll);
    pauseGame();
    if (game != null) {
      game.onPause();
      // pauseTimers pauses JavaScript timers for every WebView in the process, not just this one.
      game.pauseTimers();
    }
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    backgrounded = false;
    if (game != null) {
      game.onResume();
      game.resumeTimers();
      // Restarts the checks only while still booting, with the full 12-second wait again.
      if (!loaded) scheduleStartupChecks();
    }
  }

  @Override public void onBackPressed() {
    // Before ready, back keeps its default behaviour.
    if (!loaded || game == null) {
      super.onBackPressed();
      return;
    }
    // Presses the button that closes or leaves the current screen; a screen missing from the route
    // table answers 'exit', which asks for confirmation.
    runJs(
      "(function(){" +
      "var mode=document.getElementById('game-shell').dataset.screen;" +
      "var route={supplies:'supply-back',audio:'audio-close',story:'story-close'," +
      "title:'level-back-btn',shop:'shop-close',play:'pause-btn'," +
      "pause:'resume-btn',end:'home-btn',hub:'hub-welcome-btn'};" +
      "if(route[mode]){document.getElementById(route[mode]).click();return 'handled';}" +
      "return 'exit';" +
      "})()",
      new ValueCallback<String>() {
        @Override public void onReceiveValue(String value) {
          // The isShowing check keeps repeated back presses from stacking exit dialogs.
          if ("\"exit\"".equals(value) && !isFinishing() &&
              (exitDialog == null || !exitDialog.isShowing())) {
            exitDialog = new AlertDialog.Builder(MainActivity.this)
              .setTitle("收摊回家？")
              .setMessage("金币、升级和关卡星级已自动保存在本机。")
              .setNegativeButton("继续逛逛", null)
              .setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) { finish(); }
              })
              .create();
            exitDialog.show();
          }
        }
      });
  }

  @Override protected void onDestroy() {
    releaseGame();
    super.onDestroy();
  }

  /**
   * Clears loaded and all handler messages, then detaches the WebView before destroying it, so no
   * callback reaches a destroyed view through the game field.
   */
  private void releaseGame() {
    loaded = false;
    bootHandler.removeCallbacksAndMessages(null);
    if (game != null) {
      if (game.getParent() instanceof ViewGroup) ((ViewGroup) game.getParent()).removeView(game);
      game.destroy();
      game = null;
    }
  }
}
