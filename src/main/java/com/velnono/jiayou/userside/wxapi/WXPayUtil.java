/*
 * Starts a WeChat payment: pay creates an SDK API object for APP_ID, registers the app, then sends
 * a PayReq; WXPayEntryActivity receives the reply and broadcasts it.
 */
package com.velnono.jiayou.userside.wxapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付：向微信发起支付请求，结果由 WXPayEntryActivity 接收并广播
 */
public class WXPayUtil {

    /** 微信开放平台 AppID（项目没有申请，留空） */
    public static final String APP_ID = "";

    private Context mContext;

    /** body 商品描述，totalFen 金额（分），outTradeNo 商户订单号，type 1 订单支付 2 充值：统一下单用，项目没有商户号，不发送 */
    public WXPayUtil(Context context, String body, int totalFen, String outTradeNo, int type) {
        this.mContext = context;
    }

    public void pay() {
        // Every call creates and registers a new API object.
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, APP_ID);
        api.registerApp(APP_ID);

        api.sendReq(new PayReq());
    }
}
