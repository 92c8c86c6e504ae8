// Stand-in for the Baidu map SDK's InfoWindow: a view shown on the map above a point; not the real SDK.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public final class InfoWindow {
    private final View view;

    public InfoWindow(View view, LatLng position, int yOffset) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
