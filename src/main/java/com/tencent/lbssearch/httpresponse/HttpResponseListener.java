package com.tencent.lbssearch.httpresponse;

import org.apache.http.Header;

/**
 * Http返回数据监听器
 */
public interface HttpResponseListener {

    /**
     * 请求成功，返回解析后的数据
     */
    void onSuccess(int statusCode, Header[] headers, BaseObject object);

    /**
     * 请求失败
     */
    void onFailure(int statusCode, Header[] headers, String responseString,
                   Throwable throwable);
}
