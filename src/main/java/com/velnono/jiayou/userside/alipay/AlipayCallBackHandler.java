package com.velnono.jiayou.userside.alipay;

/**
 * 支付宝支付结果回调（在主线程调用）
 */
public interface AlipayCallBackHandler {

    /** 支付成功（resultStatus 9000） */
    void onPaySuccess();

    /** 支付失败或取消 */
    void onPayFailure();

    /** 支付结果确认中（resultStatus 8000） */
    void onPayConfirm();
}
