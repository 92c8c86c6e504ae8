// Stand-in for the Baidu search SDK's PoiResult: the places a city search found (null list when none); not the real SDK.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class PoiResult {
    private final ArrayList<PoiInfo> allPoi;

    PoiResult(ArrayList<PoiInfo> allPoi) {
        this.allPoi = allPoi;
    }

    public List<PoiInfo> getAllPoi() {
        return allPoi;
    }
}
