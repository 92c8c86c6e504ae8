/*
 * Runs one Alipay payment. pay builds the order string from the constructor values and hands it to
 * the SDK's PayTask on a new thread, because that call blocks until the user finishes. The raw
 * result is then posted back to the main looper. handleResult reads resultStatus from it and maps
 * 9000 to success and 8000 to pending confirmation. Every other value, including an unparsable
 * result, counts as failure.
 */
package com.velnono.jiayou.userside.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 支付宝支付：拼订单信息，在子线程调用 PayTask，按 resultStatus 在主线程回调
 */
public class AlipayUtil {

    private Activity mActivity;
    private String subject;     // 商品名称
    private double money;       // 金额（元）
    private String outTradeNo;  // 商户订单号
    private int type;           // 1 订单支付，2 充值（作为 body 传给支付宝）
    private AlipayCallBackHandler mCallBackHandler;

    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread pay is started
     * from.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public AlipayUtil(Activity activity, String subject, double money, String outTradeNo, int type,
                      AlipayCallBackHandler callBackHandler) {
        this.mActivity = activity;
        this.subject = subject;
        this.money = money;
        this.outTradeNo = outTradeNo;
        this.type = type;
        this.mCallBackHandler = callBackHandler;
    }

    public void pay() {
        final String orderInfo = getOrderInfo();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                // 调用支付接口（阻塞，须在子线程）
                final String result = alipay.pay(orderInfo, true);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleResult(result);
                    }
                });
            }
        }).start();
    }

    private void handleResult(String result) {
        // With no callback registered, the result is dropped after the payment finishes.
        if (mCallBackHandler == null) {
            return;
        }
        String resultStatus = getResultStatus(result);
        if (TextUtils.equals(resultStatus, "9000")) {
            mCallBackHandler.onPaySuccess();
        } else if (TextUtils.equals(resultStatus, "8000")) {
            // 支付结果确认中（渠道原因或系统原因）
            mCallBackHandler.onPayConfirm();
        } else {
            mCallBackHandler.onPayFailure();
        }
    }

    /**
     * 订单信息（未签名）
     */
    private String getOrderInfo() {
        // US symbols keep a dot as the decimal separator on any device locale, and the pattern
        // fixes two decimals: 12.5 becomes "12.50" and 3 becomes "3.00".
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        // Each value is wrapped in double quotes and the pairs are joined with &. type goes into
        // body as its number, so 2 gives body="2".
        return "out_trade_no=\"" + outTradeNo + "\""
                + "&subject=\"" + subject + "\""
                + "&body=\"" + type + "\""
                + "&total_fee=\"" + df.format(money) + "\"";
    }

    /**
     * 从 "resultStatus={9000};memo={...};result={...}" 中取 resultStatus
     */
    private static String getResultStatus(String rawResult) {
        // Null yields an empty status, which handleResult treats as failure.
        if (rawResult == null) {
            return "";
        }
        // For "resultStatus={9000};memo={};result={}", the first piece is "resultStatus={9000}".
        // There "={" sits at 12 and the last "}" at 18, so substring(14, 18) returns "9000".
        for (String item : rawResult.split(";")) {
            if (item.startsWith("resultStatus")) {
                int start = item.indexOf("={");
                int end = item.lastIndexOf("}");
                // An item with no braces, or with its last "}" before "={", is skipped and the
                // search moves on to later items.
                if (start >= 0 && end > start) {
                    return item.substring(start + 2, end);
                }
            }
        }
        return "";
    }
}
