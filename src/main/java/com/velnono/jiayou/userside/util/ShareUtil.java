/*
 * Sets share text on one Umeng social service and, in a separate call, picks the share platforms.
 */
package com.velnono.jiayou.userside.util;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

/**
 * 友盟分享：设置分享内容并添加分享平台
 */
public class ShareUtil {

    /**
     * Obtained under the "com.umeng.share" descriptor when the object is created.
     */
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    public ShareUtil(Activity activity, String content) {
        // Only the content is set here; platforms are added only when addSharePlatform is called,
        // and the activity argument is not used.
        mController.setShareContent(content);
    }

    /** 添加微信、朋友圈、QQ、新浪微博 */
    public void addSharePlatform() {
        mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.QQ, SHARE_MEDIA.SINA);
    }
}
