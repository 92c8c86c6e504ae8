// Stand-in for the Baidu map SDK's BaiduMap: keeps the map's status, overlays and info window and calls the app's listeners; a test reads the map and acts as a user through getOverlays, getInfoWindow and perform*; not the real SDK.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    private MapStatus mapStatus = new MapStatus.Builder().build();
    private final List<Overlay> overlays = new ArrayList<>();
    private InfoWindow infoWindow;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMapStatusChangeListener mapStatusChangeListener;

    BaiduMap() {
    }

    public void setMapStatus(MapStatusUpdate update) {
        mapStatus = update.status;
        if (mapStatusChangeListener != null) {
            mapStatusChangeListener.onMapStatusChangeStart(mapStatus);
            mapStatusChangeListener.onMapStatusChange(mapStatus);
            mapStatusChangeListener.onMapStatusChangeFinish(mapStatus);
        }
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        overlay.map = this;
        overlays.add(overlay);
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
    }

    /** Takes every overlay and the info window off the map. */
    public void clear() {
        for (Overlay overlay : overlays) {
            overlay.map = null;
        }
        overlays.clear();
        infoWindow = null;
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mapStatusChangeListener = listener;
    }

    /** For tests: the overlays now on the map, in the order they were added. */
    public List<Overlay> getOverlays() {
        return new ArrayList<>(overlays);
    }

    /** For tests: the info window shown, or null when none is. */
    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    /** For tests: a user's tap on the map at a point. */
    public void performClick(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** For tests: a user's long press on the map at a point. */
    public void performLongClick(LatLng point) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(point);
        }
    }

    /** For tests: a user's tap on a marker; only a marker on this map can be tapped. Returns whether the tap was consumed. */
    public boolean performMarkerClick(Marker marker) {
        if (markerClickListener == null || !overlays.contains(marker)) {
            return false;
        }
        return markerClickListener.onMarkerClick(marker);
    }
}
