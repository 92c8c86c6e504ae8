// Stand-in for the Baidu search SDK's GeoCoder: reverse-geocodes a point against the places file (address of the nearest place, places within 2 km nearest first), answering on the main thread; not the real SDK.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.Place;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GeoCoder {

    private static final double NEARBY_METRES = 2000;

    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public void reverseGeoCode(ReverseGeoCodeOption option) {
        final ReverseGeoCodeResult result = reverse(option.location);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
    }

    /** Null when there is no point or no place to answer with. */
    private static ReverseGeoCodeResult reverse(final LatLng point) {
        if (point == null) {
            return null;
        }
        Place nearest = Place.nearest(point);
        if (nearest == null) {
            return null;
        }
        List<Place> near = new ArrayList<>();
        for (Place place : Place.all()) {
            if (DistanceUtil.getDistance(point, place.location) <= NEARBY_METRES) {
                near.add(place);
            }
        }
        Collections.sort(near, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Double.compare(DistanceUtil.getDistance(point, a.location), DistanceUtil.getDistance(point, b.location));
            }
        });
        ArrayList<PoiInfo> poiList = new ArrayList<>();
        for (Place place : near) {
            poiList.add(place.toPoiInfo());
        }
        return new ReverseGeoCodeResult(nearest.address, poiList);
    }

    /** Releases the search: no answer is delivered after this. */
    public void destroy() {
        listener = null;
    }
}
