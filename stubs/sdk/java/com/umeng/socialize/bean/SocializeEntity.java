// Stand-in for the Umeng share SDK's SocializeEntity: names the share service that answered a post; not the real SDK.
package com.umeng.socialize.bean;

public class SocializeEntity {

    public final String descriptor;

    public SocializeEntity(String descriptor) {
        this.descriptor = descriptor;
    }
}
