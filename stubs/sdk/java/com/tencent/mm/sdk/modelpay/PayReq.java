// Stand-in for the WeChat SDK's PayReq: the payment request the app sends to WeChat; not the real SDK.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }
}
