// Stand-in for the Baidu map SDK's MapStatusUpdateFactory: makes the update that moves the map to a status; not the real SDK.
package com.baidu.mapapi.map;

public final class MapStatusUpdateFactory {

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status);
    }
}
