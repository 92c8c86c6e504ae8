package com.velnono.jiayou.userside.wxapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.UUID;

/**
 * 微信支付：向微信发起支付请求，结果由 WXPayEntryActivity 接收并广播
 */
public class WXPayUtil {

    /** 微信开放平台 AppID（项目没有申请，留空） */
    public static final String APP_ID = "";

    private Context mContext;
    private String body;        // 商品描述（统一下单用）
    private int totalFen;       // 金额（分，统一下单用）
    private String outTradeNo;  // 商户订单号
    private int type;           // 1 订单支付，2 充值

    public WXPayUtil(Context context, String body, int totalFen, String outTradeNo, int type) {
        this.mContext = context;
        this.body = body;
        this.totalFen = totalFen;
        this.outTradeNo = outTradeNo;
        this.type = type;
    }

    public void pay() {
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, APP_ID);
        api.registerApp(APP_ID);

        // 没有商户密钥，不签名
        PayReq req = new PayReq();
        req.appId = APP_ID;
        req.prepayId = outTradeNo;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = UUID.randomUUID().toString().replace("-", "");
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        req.extData = String.valueOf(type);
        api.sendReq(req);
    }
}
