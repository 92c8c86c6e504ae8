// Stand-in for the Baidu map SDK's OverlayOptions: describes an overlay to add to a BaiduMap; not the real SDK.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    /** Makes the overlay these options describe; BaiduMap.addOverlay puts it on the map. */
    abstract Overlay newOverlay();
}
