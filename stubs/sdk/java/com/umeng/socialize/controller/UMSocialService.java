// Stand-in for the Umeng share SDK's UMSocialService: share content, platform config and posting; not the real SDK.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;

public interface UMSocialService {

    void setShareContent(String content);

    String getShareContent();

    SocializeConfig getConfig();

    void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener);
}
