// Stand-in for the Umeng share SDK's UMServiceFactory: one share service per descriptor, answering as a phone without the chosen app installed (code 40000, never 200); not the real SDK.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.HashMap;
import java.util.Map;

public class UMServiceFactory {

    /** The code the share service gives when the platform's client app is not installed. */
    private static final int CLIENT_NOT_INSTALLED = 40000;

    private static final Map<String, UMSocialService> services = new HashMap<>();

    public static synchronized UMSocialService getUMSocialService(String descriptor) {
        UMSocialService service = services.get(descriptor);
        if (service == null) {
            service = new Service(descriptor);
            services.put(descriptor, service);
        }
        return service;
    }

    private static class Service implements UMSocialService {
        private final String descriptor;
        private final SocializeConfig config = new SocializeConfig();
        private String shareContent;

        Service(String descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        public void setShareContent(String content) {
            shareContent = content;
        }

        @Override
        public String getShareContent() {
            return shareContent;
        }

        @Override
        public SocializeConfig getConfig() {
            return config;
        }

        @Override
        public void postShare(Context context, final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart();
                    listener.onComplete(platform, CLIENT_NOT_INSTALLED, new SocializeEntity(descriptor));
                }
            });
        }
    }
}
