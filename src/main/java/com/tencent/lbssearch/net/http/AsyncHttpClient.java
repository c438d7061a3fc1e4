/*
 * Runs each GET on its own new thread. get appends the encoded parameters to the URL, starts a
 * Request and returns it as its TaskState. The Request reads the status, headers and body, marks
 * itself finished, and then calls one ResponseHandler method on that same thread.
 */
package com.tencent.lbssearch.net.http;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 异步Http客户端，每个请求在新线程中执行
 */
public class AsyncHttpClient {

    /**
     * Http GET请求
     *
     * @return 请求的状态
     */
    public TaskState get(String url, RequestParams params, ResponseHandler handler) {
        String query = params != null ? params.toString() : "";
        if (query.length() > 0) {
            // Joins with '&' when the URL already has a query, so "/s?x=1" plus "k=v" becomes
            // "/s?x=1&k=v".
            url += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        Request request = new Request(url, handler);
        new Thread(request).start();
        return request;
    }

    private static class Request implements Runnable, TaskState {

        private final String url;
        private final ResponseHandler handler;
        /**
         * Volatile because the request thread writes it and callers of isActive and isFinished
         * read it on other threads.
         */
        private volatile boolean finished;

        Request(String url, ResponseHandler handler) {
            this.url = url;
            this.handler = handler;
        }

        public boolean isActive() {
            return !finished;
        }

        public boolean isFinished() {
            return finished;
        }

        public void run() {
            int status;
            List<Header> headers = new ArrayList<Header>();
            String body;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                status = conn.getResponseCode();
                for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                    if (field.getKey() != null) {
                        for (String value : field.getValue()) {
                            headers.add(new BasicHeader(field.getKey(), value));
                        }
                    }
                }
                // Any 2xx code reads the normal stream. Other codes, such as 500 (500/100 = 5),
                // read the error stream, which may be null and then gives "".
                body = read(status / 100 == 2 ? conn.getInputStream() : conn.getErrorStream());
            } catch (IOException e) {
                // No response arrived, so status 0 and null headers go to the byte[] overload of
                // onFailure.
                finished = true;
                handler.onFailure(0, null, (byte[]) null, e);
                return;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Set before the callback, so a handler, or any code it wakes, already sees the task
            // as finished.
            finished = true;
            Header[] array = headers.toArray(new Header[headers.size()]);
            if (status / 100 == 2) {
                handler.onSuccess(status, array, body);
            } else {
                handler.onFailure(status, array, body, null);
            }
        }

        /**
         * 以UTF-8读出应答内容，没有内容时为""
         */
        private static String read(InputStream in) throws IOException {
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return out.toString("UTF-8");
        }
    }
}
