// Stand-in for the Baidu map SDK's BitmapDescriptorFactory: makes a marker icon from a drawable resource; not the real SDK.
package com.baidu.mapapi.map;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId);
    }
}
