// Stand-in for the WeChat SDK's ConstantsAPI: the command type of a payment; not the real SDK.
package com.tencent.mm.sdk.constants;

public class ConstantsAPI {
    public static final int COMMAND_PAY_BY_WX = 5;
}
