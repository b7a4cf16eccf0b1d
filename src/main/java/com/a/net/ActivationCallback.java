/*
 * Declares the one method called once activation has completed.
 */
package com.a.net;

/**
 * 激活结果回调：激活成功（或无需激活）后继续游戏
 */
public interface ActivationCallback {

    void onFinished();
}
