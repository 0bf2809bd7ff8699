/*
 * Runs streaming HTTP POST requests for the web layer and reports their progress as plugin events.
 * postStream builds an OkHttp request from the call's options, stores the Call under the caller's
 * id and enqueues it. On a response it sends one meta event, then chunk events of decoded text,
 * then resolves with the full body. Failures reject with a code of timeout, aborted, network or
 * stream. cancel and handleOnDestroy reach in-flight requests through the shared id map, which the
 * OkHttp callbacks clear as each request ends.
 */
package com.alvator.reader;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

/**
 * 原生流式 HTTP：走 OkHttp，通过 Capacitor Plugin 事件（meta / chunk）逐段回传 UTF-8 文本。
 */
@CapacitorPlugin(name = "NativeHttp")
public class NativeHttpPlugin extends Plugin {
  private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
  /**
   * Built once in load(); each request derives its own client from it with newBuilder so that it
   * can have its own timeouts.
   */
  private OkHttpClient client;
  /**
   * Written from the plugin call thread and from OkHttp callback threads, hence the concurrent
   * map. A repeated id overwrites the earlier entry, so cancel then reaches only the newest call
   * with that id.
   */
  private final Map<String, Call> active = new ConcurrentHashMap<>();

  @Override
  public void load() {
    client =
        new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            // 默认读超时 300s
            .readTimeout(300, TimeUnit.SECONDS)
            .build();
  }

  @PluginMethod
  public void postStream(PluginCall call) {
    String id = call.getString("id");
    String url = call.getString("url");
    String bodyText = call.getString("body", "");
    Integer timeoutMs = call.getInt("timeoutMs", 300_000);
    JSObject headersObj = call.getObject("headers", new JSObject());
    // Rejects before anything is enqueued, so no meta or chunk event is sent for an invalid
    // request.
    if (id == null || id.isEmpty() || url == null || url.isEmpty()) {
      call.reject("invalid_request", "invalid_request");
      return;
    }

    Request.Builder reqBuilder =
        new Request.Builder().url(url).post(RequestBody.create(bodyText, JSON));
    // Headers whose value getString gives as null are skipped. Names or values that OkHttp refuses
    // with IllegalArgumentException are dropped without failing the request.
    Iterator<String> keys = headersObj.keys();
    while (keys.hasNext()) {
      String k = keys.next();
      String v = headersObj.getString(k);
      if (k != null && v != null) {
        try {
          reqBuilder.header(k, v);
        } catch (IllegalArgumentException ignored) {
        }
      }
    }

    // The read and whole-call timeouts share this value, so with timeoutMs 5000 a stream still
    // fails after 5 s in total even while bytes keep arriving.
    int ms = timeoutMs != null ? timeoutMs : 300_000;
    OkHttpClient callClient =
        client.newBuilder()
            .readTimeout(ms, TimeUnit.MILLISECONDS)
            .callTimeout(ms, TimeUnit.MILLISECONDS)
            .build();
    Call httpCall = callClient.newCall(reqBuilder.build());
    // Registered before enqueue so that cancel can find the request as soon as postStream returns.
    active.put(id, httpCall);
    httpCall.enqueue(
        new Callback() {
          @Override
          public void onFailure(Call c, IOException e) {
            // The two-argument remove drops the entry only while it still maps to this call, so a
            // newer call under the same id stays cancellable.
            active.remove(id, c);
            // Socket and call timeouts both arrive as InterruptedIOException.
            // A call timeout also cancels the call, so it is told apart before the cancel flag.
            if (e instanceof InterruptedIOException) {
              call.reject("timeout", "timeout");
              return;
            }
            if (c.isCanceled()) {
              call.reject("aborted", "aborted");
              return;
            }
            String em = e.getMessage();
            call.reject(em == null || em.isEmpty() ? "network" : em, "network");
          }

          @Override
          public void onResponse(Call c, Response response) {
            ResponseBody responseBody = response.body();
            String ct = response.header("Content-Type", "");
            StringBuilder full = new StringBuilder();
            try {
              JSObject meta = new JSObject();
              meta.put("id", id);
              meta.put("status", response.code());
              meta.put("contentType", ct != null ? ct : "");
              // Sent before any chunk and for every status code; non-2xx bodies are streamed the
              // same way.
              notifyListeners("meta", meta);

              if (responseBody != null) {
                // 以 8192 字节为单位读取，每段解码后作为 chunk 事件推送；
                // 末尾不完整的 UTF-8 字符留到下一段再解码
                BufferedSource source = responseBody.source();
                Buffer buf = new Buffer();
                boolean done = false;
                while (!done) {
                  done = source.read(buf, 8192L) == -1L;
                  // Until the end, trailing bytes of an unfinished character stay in buf. If a
                  // read ends with two bytes of a three-byte character, those two wait for the
                  // next read. The final pass flushes everything left.
                  String chunk = buf.readUtf8(done ? buf.size() : completeUtf8Length(buf));
                  // Skips reads that produced only part of a character.
                  if (chunk.isEmpty()) continue;
                  full.append(chunk);
                  JSObject chunkData = new JSObject();
                  chunkData.put("id", id);
                  chunkData.put("text", chunk);
                  notifyListeners("chunk", chunkData);
                }
              }

              JSObject out = new JSObject();
              out.put("status", response.code());
              out.put("contentType", ct != null ? ct : "");
              out.put("body", full.toString());
              active.remove(id, c);
              call.resolve(out);
            } catch (Exception e) {
              active.remove(id, c);
              // A timeout while the body is streaming is also reported as aborted here, unlike in
              // onFailure.
              if (c.isCanceled() || e instanceof InterruptedIOException) {
                call.reject("aborted", "aborted");
              } else {
                String em = e.getMessage();
                call.reject(em == null || em.isEmpty() ? "stream" : em, "stream");
              }
            } finally {
              // Closing releases the response on success and on every error path.
              response.close();
            }
          }
        });
  }

  // 缓冲区中以完整 UTF-8 字符结尾的字节数
  private static long completeUtf8Length(Buffer buf) {
    // Walks back over at most the last four bytes to the first byte that is not a continuation
    // byte (10xxxxxx). That byte's high bits give the sequence length. If the sequence is cut
    // short, the count stops just before it. For example, with size 10, byte 8 = 0xE2 (needs 3)
    // and byte 9 a continuation byte, 10 - 8 = 2 < 3, so 8 is returned. An empty buffer returns 0.
    long size = buf.size();
    for (long i = size - 1; i >= 0 && i >= size - 4; i--) {
      int b = buf.getByte(i) & 0xFF;
      if ((b & 0xC0) != 0x80) {
        int need = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : b >= 0xC0 ? 2 : 1;
        return size - i >= need ? size : i;
      }
    }
    return size;
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    String id = call.getString("id");
    if (id != null) {
      // Cancelling makes the pending call end through onFailure or the onResponse catch, which
      // rejects it as aborted. An unknown id still resolves.
      Call c = active.remove(id);
      if (c != null) c.cancel();
    }
    call.resolve();
  }

  @Override
  protected void handleOnDestroy() {
    // Cancels every request still in flight when the plugin is destroyed.
    for (Call c : active.values()) c.cancel();
    active.clear();
    super.handleOnDestroy();
  }
}
