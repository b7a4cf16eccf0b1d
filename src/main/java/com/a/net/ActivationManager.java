/*
 * Runs a key-driven payment activation flow for a MIDP game. start2 either calls the callback at
 * once when the config is disabled, or resolves the pay URL, lays out a prompt in a TextPager,
 * shows it on a PromptCanvas and starts a PollTask thread. That thread feeds key codes into
 * dispatchTask. On the start key, dispatchTask calls activate to fetch the pay URL and classify
 * the reply by code substrings, then shows a success or retry screen. The start key on the success
 * screen, or cancel on the prompt or failure screen, calls finish, which stops the page, fires the
 * callback only on success and restores the game screen.
 */
package com.a.net;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * 游戏计费激活管理器
 * 负责控制整个计费充值流程：显示提示、发起请求、处理结果
 */
public final class ActivationManager {

    private Display display;

    /**
     * Starts at 1 and is only compared with config.mode in activate, so modes 1 and 0 are the two
     * that get a success message set.
     */
    private int phase;

    private TextPager page;

    private ActivationCallback callback;

    // 计费配置
    private ActivationConfig config;

    /**
     * Holds the in-flight request; activate nulls it at the end, which also drops the one
     * reportChannel built during that call.
     */
    private HttpRequest request;

    public ActivationManager() {
        this.phase = 1;
        
        System.out.println("Acmepay V2.0.4");
        
        this.config = new ActivationConfig();
        this.config.mode = 1;
    }

    /**
     * 启动激活流程
     * 
     * @param display MIDlet 的 Display
     * @param current 当前 Displayable（游戏界面）
     * @param message 显示给用户的提示文本
     * @param callback 激活结果回调
     * @param payUrlParam 用于解析计费地址的参数
     */
    public final void start2(Display display, Displayable current, String message, ActivationCallback callback, String payUrlParam) {
        // When disabled, no prompt is shown and the callback fires immediately, with no change to
        // the display.
        if (!this.config.enabled) {
            callback.onFinished();
        } else {
            this.display = display;
            this.config.current = current;
            this.callback = callback;

            // The resolved URL is stored in the config and only read later, by activate, once the
            // user presses the start key.
            this.config.payUrl = this.config.resolveParam("$lib_pay_URL$:pay.example/bizcontrol/OrderSingleGame?sender=202&cpId=CP_ID&cpServiceId=CP_SERVICE_ID&channelId=CHANNEL_ID|#", "pay_url", payUrlParam, true);
            System.out.println("pay url:" + this.config.payUrl);
            
            // The page lays out for 240x320. The negative codes set below are what dispatchTask
            // compares against the keys PollTask hands it; PollTask passes 0 when no key is new,
            // which matches none of them.
            this.page = new TextPager(240, 320, message);
            this.page.startCode = -6;
            this.page.cancelCode = -7;
            this.page.dirty = false;
            this.page.title = "提示";
            this.page.activationMode = this.config.mode;
            this.page.okCode = -1;
            this.page.retryCode = -2;
            // The canvas and poll threads share this page; the poll loop runs until finish clears
            // page.running.
            PromptCanvas canvas = new PromptCanvas(this.page);
            new Thread(canvas).start();
            this.display.setCurrent(canvas);
            new Thread(new PollTask(this)).start();
        }
    }

    /**
     * Returns true in every case; the enabled check has no effect on the result.
     */
    public final boolean canPay() {
        if (!this.config.enabled) {
            ;
        }

        return true;
    }

    /**
     * 结束计费流程，恢复游戏
     */
    private void finish() {
        // Clearing running ends the PollTask loop on its next check.
        this.page.running = false;
        System.gc();
        // A cancelled or failed flow restores the game screen without calling the callback.
        if (this.callback != null && this.config.success) {
            this.callback.onFinished();
        }

        if (this.config.current != null) {
            this.display.setCurrent(this.config.current);
        }

        // The store is dropped here, so any channel report that saves to it must run before
        // finish, as it does inside activate.
        this.config.buffer = null;
        this.config.current = null;
        this.config.store = null;
    }

    /**
     * 向渠道统计服务器上报激活记录
     */
    private boolean reportChannel() {
        // POSTs the id and URL-encoded user agent to the channel URL. It returns true only when
        // the reply contains "200" anywhere, after saving "1" under channelKey. Any exception,
        // such as a null store or response, yields false.
        try {
            WapPageLoader loader = new WapPageLoader();
            this.request = new HttpRequest();
            this.request.setUrl(this.config.channelUrl);
            this.request.method = "POST";
            String id = this.config.id;
            // Keeps the first four characters of the id and appends a fixed suffix; if the id is
            // shorter than four characters, substring throws and the original id is sent.
            if (this.config.altId) {
                try {
                    id = id.substring(0, 4) + "0007000c0006000a";
                } catch (Exception e) {
                    ;
                }
            }

            // Only the user agent is URL-encoded; the id goes into the body as is.
            this.request.body = "id=" + id + "&" + "ua=" + UrlEncoder.encode(this.request.userAgent, "UTF-8");
            this.config.log("channel url :" + this.config.channelUrl);
            this.config.log("Value :" + this.request.body);
            this.config.log("ua:" + this.request.userAgent);
            try {
                this.config.log("ua:" + System.getProperty("microedition.platform"));
            } catch (Exception e) {
                this.config.log("err: get ua error");
            }

            loader.fetch(this.request);
            if (this.request.response.indexOf("200") > -1) {
                this.config.store.save(this.config.channelKey, "1");
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 执行激活操作
     * 通过 HTTP 请求计费服务器完成充值
     */
    private boolean activate() {
        boolean success = false;
        this.page.title = "提示";
        this.config.log("url:" + this.config.payUrl);

        String response;
        // Any failure while fetching sets the network-error message and returns false before the
        // reply is examined.
        try {
            String payUrl = this.config.payUrl;
            WapPageLoader loader = new WapPageLoader();
            this.request = new HttpRequest();
            this.request.setUrl(payUrl);
            loader.fetch(this.request);
            response = this.request.response;
        } catch (Exception e) {
            e.printStackTrace();
            this.config.statusMessage = "激活失败，请检查网络设置后尝试重新激活!";
            this.config.log("err :" + e.getMessage());
            return false;
        }

        this.config.log("info:" + response);
        // A reply containing "<?xml" anywhere counts as failure. Otherwise codes are matched as
        // substrings in this order: 1300 or 1301 for success, then 1874, then 1323 or 1316, then
        // 9602. For example, a reply holding "1301" with mode 1 records 1301 under failKey, shows
        // the no-charge message and returns true. A reply holding both 1300 and 1301 takes the
        // 1300 branch.
        if (response.indexOf(("<?xml")) == -1) {
            if (response.indexOf("1300") > -1 || response.indexOf("1301") > -1) {
                if (response.indexOf("1300") > -1) {
                    // Messages are set only for mode 1 (equal to phase) or mode 0; for any other
                    // mode statusMessage keeps its earlier value.
                    if (this.config.mode == this.phase) {
                        this.config.statusMessage = "激活成功，请继续游戏。";
                    }

                    if (this.config.mode == 0) {
                        this.config.statusMessage = "激活成功，请继续游戏";
                    }

                    this.config.record(this.config.okKey, "1300", 0);
                } else {
                    this.config.record(this.config.failKey, "1301", 0);
                    if (this.config.mode == this.phase) {
                        this.config.statusMessage = "激活成功，本次激活不扣费，请继续游戏。";
                    }

                    if (this.config.mode == 0) {
                        this.config.statusMessage = "激活成功，本次激活不扣费，请继续游戏。";
                    }
                }

                // Reports on 1300, or on 1301 only when altId is set. It records "0" under
                // channelKey first; reportChannel saves "1" under that key when its POST succeeds.
                if (this.config.altId || response.indexOf("1300") > -1) {
                    this.config.record(this.config.channelKey, "0", 0);

                    try {
                        boolean reported = this.reportChannel();
                        this.config.log("渠道统计：" + reported);
                    } catch (Exception e) {
                        this.config.log("渠道统计：异常" + e.getMessage());
                    }
                }

                // Both 1300 and 1301 count as success and set the global activated flag.
                success = true;
                AppFlags.activated = true;
            } else if (response.indexOf("1874") > -1) {
                this.config.statusMessage = "对不起,您的电话卡不支持此项服务。";
            } else if (response.indexOf("1323") <= -1 && response.indexOf("1316") <= -1) {
                if (response.indexOf("9602") > -1) {
                    this.config.statusMessage = "请您使用CMWAP方式连接网络。";
                } else {
                    this.config.statusMessage = "激活失败，请检查网络设置后尝试重新激活。";
                }
            } else {
                this.config.statusMessage = "您没有定制该业务,请重新下载。";
            }
        } else {
            this.config.statusMessage = "激活失败，请检查网络设置后尝试重新激活。";
        }

        this.request = null;
        return success;
    }

    /**
     * Static accessors let PollTask reach this manager's private state.
     */
    static TextPager getPage(ActivationManager manager) {
        return manager.page;
    }

    /**
     * A start key in mode 0 (prompt) or 3 (failure) runs activate synchronously on the poll
     * thread, so no further key is handled until the HTTP exchange ends. A start key in mode 2
     * (success) finishes. Cancel finishes only in modes 0 and 3. Mode 1 (waiting) ignores every
     * key.
     */
    static void dispatchTask(ActivationManager manager, int key) {
        if (key == manager.page.startCode) {
            switch (manager.page.mode) {
                case 0:
                case 3:
                    // Each attempt, including a retry from mode 3, starts with a fresh buffer.
                    manager.config.buffer = new StringBuffer();
                    manager.page.setMode(1, "游戏联网激活中，请耐心等待...");
                    manager.page.title = "提示";
                    manager.config.success = manager.activate();
                    // Selection is reset before the result screen replaces the waiting text.
                    manager.page.selection = 0;
                    if (manager.config.success) {
                        manager.page.setMode(2, manager.config.getStatusMessage());
                    } else {
                        manager.page.setMode(3, manager.config.getStatusMessage());
                    }
                    break;
                case 2:
                    manager.finish();
            }
        } else if (key == manager.page.cancelCode) {
            switch (manager.page.mode) {
                case 0:
                    manager.finish();
                    break;
                case 3:
                    manager.finish();
            }
        }

    }
}
