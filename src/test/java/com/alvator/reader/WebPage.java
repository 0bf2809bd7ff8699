/*
 * Test helper that builds MainActivity and talks to its plugins as the page would: call() posts a
 * JSON message to the androidBridge JavaScript interface, and await() runs the main looper until
 * an answer script for the wanted callback id is evaluated. Every answer seen on the way is kept
 * in answers, so events() can later return listener events that arrived while another call was
 * being awaited.
 */
package com.alvator.reader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app and calls its plugins as the web page does, through Capacitor's androidBridge. */
final class WebPage {
  /**
   * Answers are scripts of this prefix, a JSON object, then a closing parenthesis, which await()
   * strips off.
   */
  private static final String ANSWER = "window.Capacitor.fromNative(";
  final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
  final WebView webView = activity.get().getBridge().getWebView();
  /** Every answer the page got, in order. */
  final List<JSONObject> answers = new ArrayList<>();
  /**
   * Counts calls so each gets a new id, starting at "1".
   */
  private int callbackIds;
  private String lastScript;

  String call(String pluginId, String methodName, JSONObject options) throws Exception {
    String callbackId = String.valueOf(++callbackIds);
    // The JavaScript interface the page posts its calls to, as registered on the shadow WebView.
    MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    bridge.postMessage(
        new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options)
            .toString());
    return callbackId;
  }

  /** Runs the main looper one task at a time until the call is answered, and returns the answer. */
  JSONObject await(String callbackId) throws Exception {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // Gives up after 20 seconds; while the looper is idle it sleeps briefly, because work on other
    // threads can post tasks to it later.
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
      if (looper.isIdle()) {
        Thread.sleep(5);
        continue;
      }
      looper.runOneTask();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      // Each answer is a new script string, so a script seen already is skipped.
      if (script == lastScript || script == null || !script.startsWith(ANSWER)) continue;
      lastScript = script;
      // Drops the prefix and the final character, the closing parenthesis, leaving the answer's
      // JSON.
      JSONObject answer = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
      answers.add(answer);
      // Answers to other calls stay recorded and the loop keeps going until this call's answer
      // arrives.
      if (answer.getString("callbackId").equals(callbackId)) return answer;
    }
    throw new AssertionError("no answer to call " + callbackId);
  }

  /** The data of each answer to a saved call, such as an event listener. */
  List<JSONObject> events(String callbackId) throws Exception {
    List<JSONObject> events = new ArrayList<>();
    for (JSONObject answer : answers) {
      if (answer.getString("callbackId").equals(callbackId)) events.add(answer.getJSONObject("data"));
    }
    return events;
  }
}
