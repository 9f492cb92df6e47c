/*
 * Launches the app's launcher activity under Robolectric and replays its page load by calling the
 * activity's WebViewClient.shouldInterceptRequest directly, printing each answer. start() uses
 * launch() and frame() to reach the views, reads the cover text and the last loaded URL, fetches
 * that page, then fetches every src or href it references. launch(), frame() and request() are
 * static so MainActivityTest can reach the same activity, views and requests.
 */
package com.calmevia.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does Android's part under Robolectric. It launches the app as the launcher would and,
 * since Robolectric's WebView fetches nothing, plays the page load through the activity's own
 * WebViewClient. Run it with `mvn -q test -Dtest=LaunchExample`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public final class LaunchExample {
  @Test public void start() throws Exception {
    // The casts assume the WebView is child 0 and the cover TextView child 1; any other layout
    // order fails here with ClassCastException.
    ViewGroup frame = frame(launch().get());
    WebView game = (WebView) frame.getChildAt(0);
    String cover = ((TextView) frame.getChildAt(1)).getText().toString();
    // Blank-line breaks in the cover text become " / " so the screen prints on one line.
    System.out.println("Screen: " + cover.replace("\n\n", " / "));
    String url = shadowOf(game).getLastLoadedUrl();
    System.out.println("WebView loads: " + url);
    String page = fetch(game, url);
    // Only double-quoted src and href values match. Each is resolved against the page URL, so
    // "app.js" found in .../game/index.html is fetched as .../game/app.js.
    Matcher link = Pattern.compile("(?:src|href)=\"([^\"]+)\"").matcher(page);
    while (link.find()) fetch(game, URI.create(url).resolve(link.group(1)).toString());
  }

  private static String fetch(WebView game, String url) throws Exception {
    // The request goes straight to the client, as the WebView would hand it over. A null answer,
    // meaning the client declines the URL, ends the run with a NullPointerException on getData.
    WebResourceResponse answer =
      shadowOf(game).getWebViewClient().shouldInterceptRequest(game, request(url, "GET"));
    byte[] body = answer.getData().readAllBytes();
    System.out.println("GET " + url + " -> " + answer.getStatusCode() + " " + answer.getMimeType() +
      (answer.getEncoding() == null ? "" : "; charset=" + answer.getEncoding()) + ", " +
      body.length + " bytes");
    // The body is always decoded as UTF-8, whatever charset the answer reports.
    return new String(body, "UTF-8");
  }

  /** Resolves the launcher activity from the manifest; takes it through create, start, resume. */
  static ActivityController<? extends Activity> launch() throws Exception {
    // The launch intent comes from the manifest Robolectric loads. Without a launcher entry it is
    // null, and getComponent then throws.
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("com.calmevia.game");
    Class<? extends Activity> type =
      Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(type, intent).setup();
  }

  /** The activity's own FrameLayout: the WebView is child 0, the cover above it. */
  static ViewGroup frame(Activity activity) {
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** A request as the WebView hands it to shouldInterceptRequest for the main frame. */
  static WebResourceRequest request(String url, String method) {
    // Only the URL and method vary. Every request claims the main frame, no redirect, no gesture
    // and no headers, so the client's checks always see those same values.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
