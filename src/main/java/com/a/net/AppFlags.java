/*
 * Holds process-wide static flags; activate sets activated on success.
 */
package com.a.net;

/**
 * 全局状态标记类
 */
public final class AppFlags {

    static int retryCount = 0;
    
    // 是否已激活成功
    static boolean activated = false;
}
