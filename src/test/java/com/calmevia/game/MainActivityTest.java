/*
 * Checks MainActivity's start-up, asset serving, boot probing, pause and back handling under
 * Robolectric. Each test gets a freshly launched activity from LaunchExample.launch() and reads
 * the WebView and cover through the activity's frame. ShadowLooper advances main-looper time so
 * the activity's delayed probes and timeouts fire on demand. Probes are answered by invoking the
 * last evaluateJavascript callback with a JSON-quoted string, either "ready" or a failure code.
 * Each test then checks the cover, the WebView and any dialog.
 */
package com.calmevia.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
  /**
   * The asset origin the activity serves from. Other hosts and plain http are refused, as are
   * queries and odd paths under it.
   */
  private static final String ORIGIN = "https://appassets.androidplatform.net/";
  private ActivityController<? extends Activity> controller;
  private Activity activity;

  @Before public void launch() throws Exception {
    controller = LaunchExample.launch();
    activity = controller.get();
  }

  private ViewGroup frame() { return LaunchExample.frame(activity); }

  private WebView game() { return (WebView) frame().getChildAt(0); }

  /**
   * The cover is taken as the last child rather than a fixed index, so the lookup holds however
   * many views sit beneath it.
   */
  private TextView cover() { return (TextView) frame().getChildAt(frame().getChildCount() - 1); }

  /** Lets the first probe run and hands it the page's answer. */
  private void answerProbe(String value) {
    // Advancing 120 ms lets the first delayed probe evaluate its script. The assertion confirms it
    // is the boot probe before its callback is fed.
    ShadowLooper.idleMainLooper(120);
    ShadowWebView web = shadowOf(game());
    assertTrue(web.getLastEvaluatedJavascript().contains("window.CartBoot"));
    // Values arrive JSON-encoded, as evaluateJavascript delivers them, hence the quotes in
    // "\"ready\"".
    web.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    // Draining the looper runs whatever the activity posts in response, such as a cover change,
    // reload or dialog, before the assertions look.
    ShadowLooper.idleMainLooper();
  }

  private static byte[] packaged(String asset) throws Exception {
    // The relative path resolves from the working directory, so the test must run from the project
    // root.
    return Files.readAllBytes(Paths.get("src/main/assets", asset));
  }

  private WebResourceResponse serve(String url, String method) {
    return shadowOf(game()).getWebViewClient()
      .shouldInterceptRequest(game(), LaunchExample.request(url, method));
  }

  private void clickAndIdle(AlertDialog dialog, int which, String label) {
    // Checking the label first proves the click hits the intended button, not just whatever sits
    // at that index.
    assertEquals(label, dialog.getButton(which).getText().toString());
    dialog.getButton(which).performClick();
    ShadowLooper.idleMainLooper();
  }

  @Test public void launchShowsCoverAndLoadsEntryOffline() {
    assertEquals("灯下小摊\n\n正在打开…", cover().getText().toString());
    assertEquals(View.VISIBLE, cover().getVisibility());
    assertEquals(ORIGIN + "game/index.html", shadowOf(game()).getLastLoadedUrl());
    assertTrue(game().getSettings().getJavaScriptEnabled());
    // With network loads blocked, every page resource must come through shouldInterceptRequest.
    assertTrue(game().getSettings().getBlockNetworkLoads());
  }

  @Test public void servesPackagedFilesWithTypeAndCharset() throws Exception {
    String[][] files = {{"index.html", "text/html"}, {"app.js", "application/javascript"}};
    for (String[] file : files) {
      WebResourceResponse answer = serve(ORIGIN + "game/" + file[0], "GET");
      assertEquals(200, answer.getStatusCode());
      assertEquals(file[1], answer.getMimeType());
      assertEquals("UTF-8", answer.getEncoding());
      // Byte equality with the file under src/main/assets shows the content is served unchanged.
      assertArrayEquals(packaged("game/" + file[0]), answer.getData().readAllBytes());
    }
  }

  @Test public void refusesWhatIsNotAPlainLocalGet() {
    assertEquals(403, serve(ORIGIN + "game/index.html", "POST").getStatusCode());
    String[] refused = {"https://example.com/game/index.html",
      "http://appassets.androidplatform.net/game/index.html", ORIGIN + "game/index.html?x=1",
      ORIGIN + "game/../boot-local.html", ORIGIN + "game//index.html"};
    // Other hosts, plain http, query strings, ".." segments and doubled slashes each get 403, like
    // POST above.
    for (String url : refused) assertEquals(url, 403, serve(url, "GET").getStatusCode());
    // An unknown extension and a missing file both get 404 rather than 403.
    assertEquals(404, serve(ORIGIN + "game/app.txt", "GET").getStatusCode());
    assertEquals(404, serve(ORIGIN + "game/missing.js", "GET").getStatusCode());
    // A data: URL gets null, which leaves the WebView to handle it itself.
    assertNull(serve("data:text/plain,hi", "GET"));
  }

  @Test public void readyAnswerHidesCover() {
    answerProbe("\"ready\"");
    assertEquals(View.GONE, cover().getVisibility());
  }

  @Test public void failedStartReopensThroughBootstrapThenShowsCode() throws Exception {
    WebView first = game();
    answerProbe("\"BOOT-SCRIPT\"");
    // BOOT-SCRIPT replaces the WebView with a new instance that loads boot-local.html's text, with
    // the asset origin as base URL.
    assertNotSame(first, game());
    assertEquals("灯下小摊\n\n正在以兼容方式打开…", cover().getText().toString());
    ShadowWebView.LoadDataWithBaseURL load = shadowOf(game()).getLastLoadDataWithBaseURL();
    assertEquals(ORIGIN, load.baseUrl);
    assertEquals(new String(packaged("boot-local.html"), "UTF-8"), load.data);

    // The reopened page never answers ready: 12 s later the start fails for good.
    ShadowLooper.idleMainLooper(11_999);
    // One millisecond short of the limit there is still no dialog, which pins the timeout to
    // exactly 12,000 ms of looper time after the reopen.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    ShadowLooper.idleMainLooper(1);
    AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("暂时无法进入游戏", shadowOf(failure).getTitle().toString());
    assertTrue(shadowOf(failure).getMessage().toString().endsWith("BOOT-TIMEOUT"));
    clickAndIdle(failure, DialogInterface.BUTTON_NEGATIVE, "退出游戏");
    // The negative button finishes the activity.
    assertTrue(activity.isFinishing());
  }

  @Test public void canvasFailureRetriesOnceWithSoftwareLayer() {
    answerProbe("\"BOOT-CANVAS\"");
    // The first BOOT-CANVAS switches to a software layer and reloads the entry page. A second
    // BOOT-CANVAS gives up with the failure dialog.
    assertEquals(View.LAYER_TYPE_SOFTWARE, game().getLayerType());
    assertEquals(ORIGIN + "game/index.html", shadowOf(game()).getLastLoadedUrl());
    answerProbe("\"BOOT-CANVAS\"");
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
      .endsWith("BOOT-CANVAS"));
  }

  @Test public void pauseOnceReadyPausesThePage() {
    answerProbe("\"ready\"");
    controller.pause();
    // Pausing once ready runs a page script naming 'pause-btn' and also calls WebView.onPause.
    assertTrue(shadowOf(game()).getLastEvaluatedJavascript().contains("'pause-btn'"));
    assertTrue(shadowOf(game()).wasOnPauseCalled());
  }

  @Test public void bootChecksStopWhilePausedAndRestartOnResume() {
    WebView first = game();
    controller.pause();
    // With 20 s idle while paused, the WebView is not replaced, so paused time never counts toward
    // the start limit.
    ShadowLooper.idleMainLooper(20_000);
    assertSame(first, game());
    // Resuming starts the whole 12 s window again.
    controller.resume();
    ShadowLooper.idleMainLooper(11_999);
    assertSame(first, game());
    // The last millisecond reaches 12 s after resume and triggers the reopen with a new WebView.
    ShadowLooper.idleMainLooper(1);
    assertNotSame(first, game());
  }

  @Test public void backBeforeReadyLeaves() {
    activity.onBackPressed();
    // Before ready, back finishes at once without asking the page.
    assertTrue(activity.isFinishing());
  }

  @Test public void backOnceReadyRoutesIntoPageAndAsksOnceBeforeLeaving() {
    answerProbe("\"ready\"");
    activity.onBackPressed();
    ShadowWebView web = shadowOf(game());
    // Once ready, back asks the page through a script. A "handled" answer ends there, while "exit"
    // opens the leave dialog.
    assertTrue(web.getLastEvaluatedJavascript().contains("hub:'hub-welcome-btn'"));
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
    AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("收摊回家？", shadowOf(leave).getTitle().toString());
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
    // A second "exit" while that dialog is up registers no new dialog.
    assertSame(leave, ShadowAlertDialog.getLatestAlertDialog());
    clickAndIdle(leave, DialogInterface.BUTTON_POSITIVE, "退出游戏");
    assertTrue(activity.isFinishing());
  }
}
