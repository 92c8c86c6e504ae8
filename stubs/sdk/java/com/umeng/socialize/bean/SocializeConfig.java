// Stand-in for the Umeng share SDK's SocializeConfig: takes the platforms offered for sharing; not the real SDK.
package com.umeng.socialize.bean;

public class SocializeConfig {

    public void setPlatforms(SHARE_MEDIA... platforms) {
    }
}
