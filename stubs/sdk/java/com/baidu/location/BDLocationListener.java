// Stand-in for the Baidu location SDK's BDLocationListener: receives LocationClient's fixes; not the real SDK.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
