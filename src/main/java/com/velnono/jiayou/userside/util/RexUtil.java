/*
 * Checks strings against three precompiled patterns: a full URL, any http or https address, and a
 * mainland mobile number. Each check returns false for null.
 */
package com.velnono.jiayou.userside.util;

import java.util.regex.Pattern;

/**
 * 正则校验
 */
public class RexUtil {

    /** 完整的网址：协议 + 主机名（可带端口、路径） */
    private static final Pattern URL = Pattern.compile(
            "^(https?|ftp)://[\\w\\-]+(\\.[\\w\\-]+)*(:\\d+)?([/?#]\\S*)?$", Pattern.CASE_INSENSITIVE);

    /** 以 http:// 或 https:// 开头的地址 */
    private static final Pattern URL2 = Pattern.compile("^https?://\\S+$", Pattern.CASE_INSENSITIVE);

    /** 手机号码 */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean checkUrl(String url) {
        // The URL checks trim surrounding spaces first; checkMobile does not, so " 13812345678"
        // fails.
        return url != null && URL.matcher(url.trim()).matches();
    }

    /**
     * Accepts any run of non-space characters after the scheme, so it is looser than checkUrl.
     */
    public static boolean checkUrl2(String url) {
        return url != null && URL2.matcher(url.trim()).matches();
    }

    public static boolean checkMobile(String mobile) {
        // Exactly 11 digits: a 1, a digit from 3 to 9, then nine more.
        return mobile != null && MOBILE.matcher(mobile).matches();
    }
}
