package com.tencent.lbssearch.net.http;

import org.apache.http.Header;

/**
 * Http应答处理器，在请求线程中调用
 */
public abstract class ResponseHandler {

    /**
     * 应答状态为2xx
     */
    public abstract void onSuccess(int statusCode, Header[] headers,
                                   String responseBody);

    /**
     * 应答状态不是2xx
     */
    public abstract void onFailure(int statusCode, Header[] headers,
                                   String responseBody, Throwable error);

    /**
     * 请求未得到应答，默认不做处理
     */
    public void onFailure(int statusCode, Header[] headers,
                          byte[] responseBytes, Throwable error) {
    }
}
