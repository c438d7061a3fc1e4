package com.tencent.lbssearch.net.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tencent.lbssearch.net.http.AsyncHttpClient;
import com.tencent.lbssearch.net.http.TaskState;
import com.tencent.lbssearch.net.http.RequestParams;
import com.tencent.lbssearch.net.http.ResponseHandler;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;

import java.io.EOFException;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.Header;

public class HttpUtils {

    /**
     * 弱引用
     */
    private final WeakReference<TaskState> stateRef;

    /**
     * <p>
     * Http GET请求
     * </p>
     *
     * @param url      请求地址
     * @param params   请求参数
     * @param cls      Http返回数据类型
     * @param listener Http返回数据监听器
     */
    public static <T> void get(String url, RequestParams params,
                               final Class<T> cls, final HttpResponseListener listener) {

        AsyncHttpClient client = new AsyncHttpClient();
        new StringBuilder("url:").append(url);
        client.get(url, params, new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseBody) {
                new StringBuilder("http get return data:\n")
                        .append(responseBody.toString());
                //利用Gson包将JSON字符串转换成对应的实体类
                BaseObject result = (BaseObject) fromJson(responseBody.toString(), cls);
                if (listener != null) {
                    // Three outcomes: a parsed result with an OK status is a success, a parsed
                    // result with a bad status reports its own message, and a null result (empty
                    // body, malformed JSON or null cls) reports status -1 with "unknown error".
                    if (result != null
                            && result.isStatusOk()) {
                        listener.onSuccess(statusCode, headers, result);
                    } else if (result != null) {
                        listener.onFailure(statusCode, headers,
                                result.message, null);
                    } else {
                        listener.onFailure(-1, headers, "unknown error",
                                null);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseBody, Throwable error) {
                new StringBuilder("http get failed:").append(responseBody);
                if (listener != null) {
                    listener.onFailure(statusCode, headers, responseBody,
                            error);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBytes, Throwable error) {
                super.onFailure(statusCode, headers, responseBytes, error);
                new StringBuilder("http get failed:").append(responseBytes);
                if (listener != null) {
                    // A null byte array is passed on as an empty string, so the listener always
                    // gets a non-null message here.
                    listener.onFailure(statusCode, headers, responseBytes != null ? new String(
                                    responseBytes) : "",
                            error);
                }
            }
        });
    }


    /**
     * <p>
     * 将查询类型称组装成字符串
     * </p>
     *
     * @param categories Poi数据类别
     * @return 组装后的字符串
     */
    public static String joinCategories(String... categories) {
        // A null array gives an empty string and an empty array gives just "category="; for
        // example ("a", "b") gives "category=a,b".
        String categoryStr = "";
        if (categories != null) {
            categoryStr = "category=";
            for (int i = 0; i < categories.length; i++) {
                if (i == 0) {
                    categoryStr += categories[i];
                } else {
                    categoryStr += "," + categories[i];
                }
            }
        }
        return categoryStr;
    }

    /**
     * <p>
     * 获取开发密钥(Key)
     * </p>
     *
     * @param context 应用程序上下文
     * @return 开发密钥(Key)字符串
     */
    public static String getApiKey(Context context) {
        String key = "";
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Bundle.getString returns null when the "TencentMapSDK" entry is absent, so callers
            // can get null as well as the empty string left when the package lookup fails or the
            // manifest has no meta-data.
            if (info.metaData != null)
                key = info.metaData.getString("TencentMapSDK");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return key;
    }

    public HttpUtils(TaskState state) {
        stateRef = new WeakReference<TaskState>(state);
    }

    /**
     * 是否处于活动状态
     */
    public boolean isActive() {
        // When the state has been collected or cleared, this returns true, so a task nobody holds
        // any more counts as active.
        TaskState state = stateRef.get();
        return state == null || state.isActive();
    }

    /**
     * 判断工作是否结束
     */
    public boolean isFinished() {
        // As with isActive, a missing state counts as finished.
        TaskState state = stateRef.get();
        return state == null || state.isFinished();
    }

    /**
     * 若已结束或不再处于活动状态，清除弱引用
     */
    public boolean clearIfDone() {
        // Clearing happens when either check holds; afterwards get() yields null, so both isActive
        // and isFinished return true from then on.
        boolean done = isFinished() || !isActive();
        if (done)
            stateRef.clear();
        return done;
    }

    /**
     * @throws NullPointerException if {@code obj} is {@code null}
     */
    public static <T> T requireNonNull(T obj) {
        if (obj == null)
            throw new NullPointerException();
        return obj;
    }

    /**
     * @throws IllegalArgumentException if {@code expression} is false
     */
    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the next value from the JSON stream as a parse tree.
     *
     * @throws JsonParseException if there is an I/O error, or the stream
     *                            is malformed
     */
    public static JsonElement parseReader(JsonReader reader)
            throws JsonParseException {
        // isEmpty turns false only after peek() finds a token, so an EOFException before any token
        // means an empty document and yields JsonNull, while one after it means a truncated value
        // and becomes JsonSyntaxException.
        boolean isEmpty = true;
        try {
            reader.peek();
            isEmpty = false;
            return TypeAdapters.JSON_ELEMENT.read(reader);
        } catch (EOFException e) {
            // Empty documents yield JsonNull instead of throwing.
            if (isEmpty) {
                return JsonNull.INSTANCE;
            }
            // The stream ended prematurely.
            throw new JsonSyntaxException(e);
        } catch (MalformedJsonException e) {
            throw new JsonSyntaxException(e);
        } catch (IOException e) {
            throw new JsonIOException(e);
        } catch (NumberFormatException e) {
            throw new JsonSyntaxException(e);
        }
    }

    /**
     * Writes {@code jsonElement} to {@code writer}.
     *
     * @throws IOException if there was a problem writing to the writer
     */
    public static void writeJson(JsonElement jsonElement, JsonWriter writer)
            throws IOException {
        TypeAdapters.JSON_ELEMENT.write(writer, jsonElement);
    }

    /**
     * This method deserializes the specified Json into an object of the
     * specified class. Returns null if the Json is empty, the class is null,
     * or the Json is malformed.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        if (classOfT == null) {
            return null;
        }
        T object = null;
        GsonBuilder builder = new GsonBuilder();
        // Each call builds a fresh Gson with default settings.
        Gson gson = builder.create();
        try {
            // Only JsonSyntaxException is caught and turned into a null result; any other
            // exception from Gson reaches the caller.
            object = gson.fromJson(json, classOfT);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return object;
    }
}
