/*
 * Holds the settings and state of one billing run: addresses and record keys, flags, a status
 * message and a log. Log lines always go to the console and also to the buffer when one is set,
 * while results are saved through a key-value store that record creates on first use.
 */
package com.a.net;

import javax.microedition.lcdui.Displayable;

/**
 * 计费配置：计费地址、RMS 记录键、当前状态与日志
 */
final class ActivationConfig {

    // RMS 存储名（实际为 "hyju_" + NAME）
    static final String NAME = "pay";

    int mode;
    /**
     * Cleared by the constructor when a result is already stored under okKey or failKey.
     */
    boolean enabled = true;
    boolean success;
    boolean altId;
    Displayable current;
    String payUrl;
    String channelUrl = "pay.example/channel/report";
    String id = "CHANNEL_ID";
    String okKey = "ok";
    String failKey = "fail";
    String channelKey = "channel";
    String statusMessage;
    StringBuffer buffer;
    KeyValueStore store;

    ActivationConfig() {
        // 已有激活记录时不再计费
        try {
            // A failing store leaves enabled at its default of true, so billing is offered again.
            KeyValueStore saved = new KeyValueStore(NAME);
            this.enabled = saved.load(this.okKey) == null && saved.load(this.failKey) == null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析打包占位串 "$name$:默认值|###"；param 中的 "key=值" 可覆盖默认值
     */
    final String resolveParam(String packed, String key, String param, boolean override) {
        // Example: packed "$n$:5|###" becomes "5|###" after the "$:" cut and "5" after the '|'
        // cut. A packed string without "$:" is only cut at its first '|'.
        String value = packed;
        int start = value.indexOf("$:");
        if (start > -1) {
            value = value.substring(start + 2);
        }
        int end = value.indexOf('|');
        if (end > -1) {
            value = value.substring(0, end);
        }
        if (override && param != null && param.indexOf(key + "=") > -1) {
            // Example: key "n" and param "n=7;x=1" give "7;x=1", which is cut at ';' to "7".
            // Without ';' the cut is at '|', and with neither the rest of param is used. An empty
            // given value keeps the default.
            String given = param.substring(param.indexOf(key + "=") + key.length() + 1);
            end = given.indexOf(';') > -1 ? given.indexOf(';') : given.indexOf('|');
            if (end > -1) {
                given = given.substring(0, end);
            }
            if (given.length() > 0) {
                value = given;
            }
        }
        return value;
    }

    final void log(String text) {
        if (this.buffer != null) {
            this.buffer.append(text).append('\n');
        }
        System.out.println(text);
    }

    /**
     * Only key and value reach the store; the store is created once and reused by later calls.
     */
    final void record(String key, String value, int flags) {
        if (this.store == null) {
            this.store = new KeyValueStore(NAME);
        }
        this.store.save(key, value);
    }

    final String getStatusMessage() {
        // Never returns null, so callers can draw the message as it is.
        return this.statusMessage != null ? this.statusMessage : "";
    }
}
