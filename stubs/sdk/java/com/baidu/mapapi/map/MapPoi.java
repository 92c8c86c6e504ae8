// Stand-in for the Baidu map SDK's MapPoi: a point of interest drawn by the map itself (none are drawn here); not the real SDK.
package com.baidu.mapapi.map;

public final class MapPoi {
}
