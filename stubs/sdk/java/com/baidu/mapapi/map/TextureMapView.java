// Stand-in for the Baidu map SDK's TextureMapView: a plain view holding the map state (a BaiduMap) with children for the map surface, the logo (child 1), the zoom and scale controls; draws no tiles; not the real SDK.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class TextureMapView extends FrameLayout {

    private final BaiduMap map = new BaiduMap();
    private final View zoomControls;
    private final View scaleControl;

    public TextureMapView(Context context) {
        this(context, null);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new View(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(new ImageView(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT));
        zoomControls = new View(context);
        addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT));
        scaleControl = new View(context);
        addView(scaleControl, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT));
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

    /** The activity's lifecycle: this stand-in draws nothing, so there is nothing to pause, resume or release. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
