// Stand-in for the WeChat SDK's WXAPIFactory: makes an IWXAPI that answers a PayReq as WeChat would, by starting the app's wxapi.WXPayEntryActivity with the answer (cancelled, unless a test called setPaid(true)); not the real SDK.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

    private static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";
    private static final String EXTRA_PREPAY_ID = "_wxapi_payresp_prepayid";
    private static final String EXTRA_EXT_DATA = "_wxapi_payresp_extdata";

    private static volatile boolean paid = false;

    /** Test hook: whether later payments succeed. Unpaid by default. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context);
    }

    private static class Api implements IWXAPI {
        private final Context context;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof PayReq)) {
                return false;
            }
            PayReq payReq = (PayReq) req;
            final Intent intent = new Intent();
            intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_COMMAND_TYPE, payReq.getType());
            if (paid) {
                intent.putExtra(EXTRA_ERR_CODE, 0);
            } else {
                intent.putExtra(EXTRA_ERR_CODE, -2);
                intent.putExtra(EXTRA_ERR_STR, "用户取消");
            }
            intent.putExtra(EXTRA_PREPAY_ID, payReq.prepayId);
            intent.putExtra(EXTRA_EXT_DATA, payReq.extData);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    context.startActivity(intent);
                }
            });
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)
                    || intent.getIntExtra(EXTRA_COMMAND_TYPE, 0) != ConstantsAPI.COMMAND_PAY_BY_WX) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
            resp.extData = intent.getStringExtra(EXTRA_EXT_DATA);
            handler.onResp(resp);
            return true;
        }
    }
}
