// Stand-in for the Baidu map SDK's TextureMapView: a plain view holding the map state (a BaiduMap) with children for the map surface, the logo (child 1), the zoom controls and the scale; draws no tiles; not the real SDK.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ZoomControls;

public class TextureMapView extends FrameLayout {

    private final BaiduMap map = new BaiduMap();
    private final ZoomControls zoomControls;
    private final View scaleControl;

    public TextureMapView(Context context) {
        this(context, null);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new View(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(new ImageView(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT));
        zoomControls = new ZoomControls(context);
        zoomControls.setOnZoomInClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(1);
            }
        });
        zoomControls.setOnZoomOutClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomBy(-1);
            }
        });
        addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT));
        scaleControl = new View(context);
        addView(scaleControl, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT));
    }

    private void zoomBy(float delta) {
        MapStatus status = map.getMapStatus();
        map.setMapStatus(MapStatusUpdateFactory.newMapStatus(
                new MapStatus.Builder().target(status.target).zoom(status.zoom + delta).build()));
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
        zoomControls.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showScaleControl(boolean show) {
        scaleControl.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
