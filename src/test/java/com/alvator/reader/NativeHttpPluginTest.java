/*
 * Drives the NativeHttp plugin's postStream, addListener and cancel calls through WebPage against
 * a local MockWebServer, covering the happy path, error statuses, header filtering, validation,
 * refused connections, timeouts and cancellation. Each call returns a callback id at once;
 * listener events and call results both arrive as answers that WebPage records while await() pumps
 * the main looper. Because of this, listeners must be added before the stream is started, and
 * events() is read only after the stream's own answer has been awaited.
 */
package com.alvator.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeHttpPluginTest {
  /**
   * A fresh server and page per test, since JUnit builds a new instance for each test method.
   */
  private final MockWebServer server = new MockWebServer();
  private final WebPage page = new WebPage();
  private String url;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port; url is then the /chat path on that port.
    server.start(InetAddress.getByName("127.0.0.1"), 0);
    url = server.url("/chat").toString();
  }

  @After
  public void stopServer() throws Exception {
    server.shutdown();
  }

  /**
   * Adds id and url to the given options object itself and returns the callback id without
   * waiting, so a test can send cancel or other calls before awaiting the stream.
   */
  private String postStream(String id, JSONObject options) throws Exception {
    return page.call("NativeHttp", "postStream", options.put("id", id).put("url", url));
  }

  /**
   * The returned id is the callback id that every later event of this name is answered under,
   * which is how events() finds them.
   */
  private String listen(String eventName) throws Exception {
    return page.call("NativeHttp", "addListener", new JSONObject().put("eventName", eventName));
  }

  /**
   * Concatenates chunk texts in the order the answers were recorded, which is the order they
   * reached the page.
   */
  private static String joined(List<JSONObject> chunks) throws Exception {
    StringBuilder text = new StringBuilder();
    for (JSONObject chunk : chunks) text.append(chunk.getString("text"));
    return text.toString();
  }

  /**
   * A rejected call still arrives as an answer, with success false and an error object carrying
   * the code.
   */
  private static void assertRejected(String code, JSONObject answer) throws Exception {
    assertFalse(answer.getBoolean("success"));
    assertEquals(code, answer.getJSONObject("error").getString("code"));
  }

  @Test
  public void postStreamSendsMetaThenChunksAndResolvesBody() throws Exception {
    server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain").setBody("once upon a time"));
    String meta = listen("meta");
    String chunk = listen("chunk");
    JSONObject options =
        new JSONObject().put("body", "{\"q\":1}").put("headers", new JSONObject().put("X-Token", "t1"));
    // Callback ids run meta 1, chunk 2, stream 3, so awaiting 3 also records the earlier event
    // answers.
    JSONObject answer = page.await(postStream("r1", options));

    RecordedRequest request = server.takeRequest();
    assertEquals("POST", request.getMethod());
    assertEquals("{\"q\":1}", request.getBody().readUtf8());
    assertEquals("t1", request.getHeader("X-Token"));
    // The first answer the page got belongs to the meta listener, so meta comes before any chunk
    // and before the stream resolves.
    assertEquals(meta, page.answers.get(0).getString("callbackId"));
    JSONObject metaData = page.events(meta).get(0);
    assertEquals("r1", metaData.getString("id"));
    assertEquals(200, metaData.getInt("status"));
    assertEquals("text/plain", metaData.getString("contentType"));
    assertEquals("r1", page.events(chunk).get(0).getString("id"));
    assertEquals("once upon a time", joined(page.events(chunk)));
    JSONObject data = answer.getJSONObject("data");
    assertEquals(200, data.getInt("status"));
    assertEquals("text/plain", data.getString("contentType"));
    assertEquals("once upon a time", data.getString("body"));
  }

  @Test
  public void chunksNeverSplitMultiByteCharacters() throws Exception {
    String body = "书页之间🌙夜读";
    // Two bytes every 10 ms means each three-byte CJK character and the four-byte emoji are split
    // across reads.
    server.enqueue(new MockResponse().setBody(body).throttleBody(2, 10, TimeUnit.MILLISECONDS));
    String chunk = listen("chunk");
    page.await(postStream("r2", new JSONObject()));

    List<JSONObject> chunks = page.events(chunk);
    // More than one chunk proves the body really arrived in pieces; no U+FFFD shows no chunk was
    // decoded from half a character.
    assertTrue(chunks.size() > 1);
    for (JSONObject c : chunks) assertFalse(c.getString("text").contains("\uFFFD"));
    assertEquals(body, joined(chunks));
  }

  @Test
  public void errorStatusStillResolvesAfterMeta() throws Exception {
    // An HTTP error status still resolves the call, with the status in both meta and the result.
    server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
    String meta = listen("meta");
    JSONObject answer = page.await(postStream("r3", new JSONObject()));
    assertEquals(500, page.events(meta).get(0).getInt("status"));
    assertEquals(500, answer.getJSONObject("data").getInt("status"));
  }

  @Test
  public void headerThatOkHttpRefusesIsDropped() throws Exception {
    server.enqueue(new MockResponse());
    // The space makes "Bad Name" an invalid header name; the call must still succeed and send the
    // valid header.
    JSONObject headers = new JSONObject().put("Bad Name", "x").put("X-Kept", "yes");
    JSONObject answer = page.await(postStream("r4", new JSONObject().put("headers", headers)));
    assertTrue(answer.getBoolean("success"));
    RecordedRequest request = server.takeRequest();
    assertEquals("yes", request.getHeader("X-Kept"));
    assertNull(request.getHeader("Bad Name"));
  }

  @Test
  public void missingIdOrUrlIsRejected() throws Exception {
    JSONObject noId = new JSONObject().put("url", url);
    // Both id and url are required; either missing rejects with invalid_request.
    assertRejected("invalid_request", page.await(page.call("NativeHttp", "postStream", noId)));
    JSONObject noUrl = new JSONObject().put("id", "r5");
    assertRejected("invalid_request", page.await(page.call("NativeHttp", "postStream", noUrl)));
  }

  @Test
  public void refusedConnectionIsRejectedAsNetwork() throws Exception {
    // With the server shut down the connection is refused, giving the network code.
    server.shutdown();
    assertRejected("network", page.await(postStream("r6", new JSONObject())));
  }

  @Test
  public void slowHeadersTimeOutAndStalledBodyAborts() throws Exception {
    // Headers held 3 s past the 500 ms limit give timeout; a body sending 3 bytes every 3 s after
    // prompt headers gives aborted instead.
    server.enqueue(new MockResponse().setHeadersDelay(3, TimeUnit.SECONDS));
    assertRejected("timeout", page.await(postStream("r7", new JSONObject().put("timeoutMs", 500))));
    server.enqueue(new MockResponse().setBody("stalls here").throttleBody(3, 3, TimeUnit.SECONDS));
    assertRejected("aborted", page.await(postStream("r8", new JSONObject().put("timeoutMs", 500))));
  }

  @Test
  public void cancelAbortsStreamInFlightAndResolvesForUnknownId() throws Exception {
    // NO_RESPONSE keeps the request open with no reply, so the stream stays in flight until
    // cancelled.
    server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
    String stream = postStream("r9", new JSONObject());
    JSONObject cancelled = page.await(page.call("NativeHttp", "cancel", new JSONObject().put("id", "r9")));
    assertTrue(cancelled.getBoolean("success"));
    assertRejected("aborted", page.await(stream));
    // Cancelling an id with no stream still succeeds.
    JSONObject unknown = page.await(page.call("NativeHttp", "cancel", new JSONObject().put("id", "none")));
    assertTrue(unknown.getBoolean("success"));
  }

  @Test
  public void cancelReachesNewerStreamWhenEarlierOneWithSameIdEnds() throws Exception {
    server.enqueue(new MockResponse().setBodyDelay(300, TimeUnit.MILLISECONDS));
    server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
    String earlier = postStream("r11", new JSONObject());
    // Waiting for the first request to reach the server fixes the order, so the newer stream with
    // the same id starts second.
    server.takeRequest();
    String newer = postStream("r11", new JSONObject());
    // The earlier stream ends after its 300 ms body delay; ending it must not stop cancel from
    // reaching the newer one.
    page.await(earlier);
    page.await(page.call("NativeHttp", "cancel", new JSONObject().put("id", "r11")));
    assertRejected("aborted", page.await(newer));
  }

  @Test
  public void destroyingActivityAbortsStreamInFlight() throws Exception {
    server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
    String stream = postStream("r10", new JSONObject());
    // takeRequest makes sure the request is in flight before the activity is destroyed.
    server.takeRequest();
    page.activity.destroy();
    assertRejected("aborted", page.await(stream));
  }
}
