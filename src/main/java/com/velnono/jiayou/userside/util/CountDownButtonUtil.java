/*
 * Turns a "get code" button into a 60-second countdown: start disables it and shows the full
 * count, the timer rewrites its text once a second, and on finish restart re-enables it with its
 * original label.
 */
package com.velnono.jiayou.userside.util;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * 获取验证码按钮倒计时（60 秒）
 */
public class CountDownButtonUtil {

    private static final long TOTAL_TIME = 60 * 1000;
    private static final long INTERVAL = 1000;

    private Button button;
    private CountDownTimer timer;

    public CountDownButtonUtil(Button button) {
        this.button = button;
        timer = new CountDownTimer(TOTAL_TIME, INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds the remaining milliseconds up to whole seconds, e.g. 58,010 ms gives
                // (58010+999)/1000 = 59.
                CountDownButtonUtil.this.button.setText((millisUntilFinished + 999) / 1000 + "秒后重新获取");
            }

            @Override
            public void onFinish() {
                restart();
            }
        };
    }

    /** 开始倒计时，按钮不可点 */
    public void start() {
        button.setEnabled(false);
        button.setText(TOTAL_TIME / 1000 + "秒后重新获取");
        timer.start();
    }

    /** 停止倒计时 */
    public void cancel() {
        // Only stops the ticks; the button stays disabled with its last text until restart is
        // called.
        timer.cancel();
    }

    /** 恢复按钮 */
    public void restart() {
        button.setEnabled(true);
        button.setText("获取验证码");
    }
}
