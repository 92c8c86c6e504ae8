// Stand-in for the Alipay SDK's PayTask: answers a payment as a user who cancelled it, unless a test has set it to paid with setPaid(true); not the real SDK.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static volatile boolean paid = false;

    /** Test hook: whether later payments succeed. Unpaid by default. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public PayTask(Activity activity) {
    }

    /** Blocking; to be called off the main thread. */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        if (paid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "}";
        }
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
