/*
 * Polls the prompt page every 20 ms on its own thread while page.running is true, handing each
 * newly seen key code, or 0, to dispatchTask.
 */
package com.a.net;

/**
 * 定时轮询任务
 */
final class PollTask implements Runnable {

    // 外层管理器
    private final ActivationManager manager;

    PollTask(ActivationManager manager) {
        this.manager = manager;
    }

    public final void run() {
        while (ActivationManager.getPage(manager).running) {
            TextPager page;
            int keys;
            // 取出新按下的键，无新按键时为 0
            if ((page = ActivationManager.getPage(this.manager)).pendingKeys != page.lastKeys) {
                page.lastKeys = page.pendingKeys;
                page.pendingKeys = 0;
                keys = page.lastKeys;
            } else {
                keys = 0;
            }

            // Called on every pass, even with 0, which matches no key code in dispatchTask.
            ActivationManager.dispatchTask(this.manager, keys);

            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                ;
            }
        }

    }
}
