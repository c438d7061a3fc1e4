/*
 * Holds the status code and message every parsed reply carries; a status of zero counts as
 * success.
 */
package com.tencent.lbssearch.httpresponse;

/**
 * 服务器返回数据的基类，由Gson填充
 */
public class BaseObject {

    /**
     * 状态码，0为正常
     */
    public int status;

    /**
     * 状态说明
     */
    public String message;

    /**
     * 状态是否正常
     */
    public boolean isStatusOk() {
        return status == 0;
    }
}
