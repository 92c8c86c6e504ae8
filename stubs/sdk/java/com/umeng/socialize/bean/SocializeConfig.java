// Stand-in for the Umeng share SDK's SocializeConfig: keeps the platforms offered for sharing; not the real SDK.
package com.umeng.socialize.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocializeConfig {

    private List<SHARE_MEDIA> platforms = new ArrayList<>();

    public void setPlatforms(SHARE_MEDIA... platforms) {
        this.platforms = new ArrayList<>(Arrays.asList(platforms));
    }

    public List<SHARE_MEDIA> getPlatforms() {
        return platforms;
    }
}
