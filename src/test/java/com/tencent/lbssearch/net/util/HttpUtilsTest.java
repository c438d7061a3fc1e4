/*
 * Checks HttpUtils against a local HttpServer that picks its reply by request path: a parsed
 * success, an API-level error inside a 200, a non-JSON 200, a 500, a delayed reply, and a refused
 * connection after the server stops. Other tests cover category joining, manifest key lookup,
 * argument checks, parsing and writing JSON trees, and fromJson. Each test gets a fresh server
 * from startServer, which stopServer stops afterwards.
 */
package com.tencent.lbssearch.net.util;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.net.http.AsyncHttpClient;
import com.tencent.lbssearch.net.http.RequestParams;
import com.tencent.lbssearch.net.http.ResponseHandler;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    /**
     * Gson target for the test replies: status and message come from BaseObject, and title comes
     * from the "/ok" body.
     */
    public static class Place extends BaseObject {
        String title;
    }

    private HttpServer server;
    private String base;
    /**
     * Volatile because the server thread writes the raw query and the test thread reads it.
     */
    private volatile String query;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                query = exchange.getRequestURI().getRawQuery();
                String body = path.equals("/ok") ? "{\"status\":0,\"message\":\"query ok\",\"title\":\"Park\"}"
                        : path.equals("/denied") ? "{\"status\":311,\"message\":\"key denied\"}"
                        : path.equals("/err") ? "oops" : "not json";
                // The 300 ms delay keeps the request active while stateFollowsRequest checks its
                // state.
                if (path.equals("/slow")) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                exchange.sendResponseHeaders(path.equals("/err") ? 500 : 200, body.length());
                exchange.getResponseBody().write(body.getBytes("UTF-8"));
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** 通过HttpUtils.get请求，返回监听器唯一一次听到的参数 */
    private List<Object> ask(String path) throws InterruptedException {
        final BlockingQueue<List<Object>> heard = new LinkedBlockingQueue<List<Object>>();
        RequestParams params = new RequestParams();
        params.put("filter", HttpUtils.joinCategories("a", "b"));
        HttpUtils.get(base + path, params, Place.class, new HttpResponseListener() {
            public void onSuccess(int statusCode, Header[] headers, BaseObject object) {
                heard.add(Arrays.<Object>asList(statusCode, object));
            }

            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                heard.add(Arrays.<Object>asList(statusCode, responseString, throwable));
            }
        });
        // Waits up to 5 s for the first callback, which is null if none came. It then requires
        // that no second callback arrives within 300 ms, so each outcome is reported once.
        List<Object> call = heard.poll(5, TimeUnit.SECONDS);
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
        return call;
    }

    @Test
    public void getReportsEachOutcomeOnce() throws Exception {
        List<Object> ok = ask("/ok");
        assertEquals(200, ok.get(0));
        assertEquals("Park", ((Place) ok.get(1)).title);
        // RequestParams URL-encodes the filter value "category=a,b", so '=' becomes %3D and ','
        // becomes %2C.
        assertEquals("filter=category%3Da%2Cb", query);
        // A 200 reply whose JSON status is 311 must go to onFailure with the HTTP code and the
        // message. A body that is not JSON gives -1 and "unknown error".
        assertEquals(Arrays.<Object>asList(200, "key denied", null), ask("/denied"));
        assertEquals(Arrays.<Object>asList(-1, "unknown error", null), ask("/text"));
        assertEquals(Arrays.<Object>asList(500, "oops", null), ask("/err"));
        // With the server stopped the connection fails, so the listener expects status 0, an empty
        // string and the IOException.
        server.stop(0);
        List<Object> down = ask("/ok");
        assertEquals(Arrays.<Object>asList(0, ""), down.subList(0, 2));
        assertTrue(down.get(2) instanceof IOException);
    }

    @Test
    public void stateFollowsRequest() throws Exception {
        final CountDownLatch called = new CountDownLatch(1);
        HttpUtils utils = new HttpUtils(new AsyncHttpClient().get(base + "/slow", null,
                new ResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                        called.countDown();
                    }

                    public void onFailure(int statusCode, Header[] headers, String responseBody,
                                          Throwable error) {
                    }
                }));
        // The /slow reply is still pending here, so the task is active and not finished.
        assertTrue(utils.isActive());
        assertFalse(utils.isFinished());
        assertTrue(called.await(5, TimeUnit.SECONDS));
        // finished is set before onSuccess runs, so once the latch opens the state is already
        // final.
        assertTrue(utils.isFinished());
        assertFalse(utils.isActive());
        assertTrue(utils.clearIfDone());
    }

    @Test
    public void joinCategories() {
        // A null array yields an empty string, while an empty array still yields the "category="
        // prefix.
        assertEquals("", HttpUtils.joinCategories((String[]) null));
        assertEquals("category=", HttpUtils.joinCategories());
        assertEquals("category=a,b", HttpUtils.joinCategories("a", "b"));
    }

    @Test
    public void getApiKeyReadsManifestMetaData() {
        Context context = RuntimeEnvironment.getApplication();
        // Without the TencentMapSDK metadata entry the key is an empty string.
        assertEquals("", HttpUtils.getApiKey(context));
        Bundle metaData = new Bundle();
        metaData.putString("TencentMapSDK", "KEY-1");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(
                context.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals("KEY-1", HttpUtils.getApiKey(context));
    }

    @Test
    public void requireNonNullAndCheckArgumentThrow() {
        try {
            HttpUtils.requireNonNull(null);
            fail();
        } catch (NullPointerException expected) {
        }
        try {
            HttpUtils.checkArgument(false);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void parseReaderAndWriteJson() throws IOException {
        String json = "{\"a\":[1,\"b\",null]}";
        JsonElement tree = HttpUtils.parseReader(new JsonReader(new StringReader(json)));
        StringWriter out = new StringWriter();
        HttpUtils.writeJson(tree, new JsonWriter(out));
        assertEquals(json, out.toString());
        // Empty input parses to the JsonNull singleton, while truncated JSON throws
        // JsonSyntaxException.
        assertSame(JsonNull.INSTANCE, HttpUtils.parseReader(new JsonReader(new StringReader(""))));
        try {
            HttpUtils.parseReader(new JsonReader(new StringReader("{\"a\":")));
            fail();
        } catch (JsonSyntaxException expected) {
        }
    }

    @Test
    public void fromJson() {
        Place place = HttpUtils.fromJson("{\"status\":2,\"title\":\"Park\"}", Place.class);
        assertEquals(2, place.status);
        assertEquals("Park", place.title);
        // fromJson returns null instead of throwing for empty input, malformed JSON or a null
        // target class.
        assertNull(HttpUtils.fromJson("", Place.class));
        assertNull(HttpUtils.fromJson("{\"status\":", Place.class));
        assertNull(HttpUtils.fromJson("{}", null));
    }
}
