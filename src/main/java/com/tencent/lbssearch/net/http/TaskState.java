package com.tencent.lbssearch.net.http;

/**
 * 请求任务的状态
 */
public interface TaskState {

    /**
     * 是否处于活动状态
     */
    boolean isActive();

    /**
     * 是否已结束
     */
    boolean isFinished();
}
