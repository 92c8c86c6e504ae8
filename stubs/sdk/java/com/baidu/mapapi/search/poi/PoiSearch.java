// Stand-in for the Baidu search SDK's PoiSearch: searches the places file by city and keyword (name or address), answering on the main thread; not the real SDK.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.Place;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;

public class PoiSearch {

    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public void searchInCity(PoiCitySearchOption option) {
        ArrayList<PoiInfo> found = new ArrayList<>();
        String city = option.city;
        String keyword = option.keyword;
        if (city != null && keyword != null) {
            for (Place place : Place.all()) {
                boolean inCity = place.city.contains(city) || city.contains(place.city);
                boolean named = place.name.contains(keyword) || place.address.contains(keyword);
                if (inCity && named) {
                    found.add(place.toPoiInfo());
                }
            }
        }
        final PoiResult result = new PoiResult(found.isEmpty() ? null : found);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetPoiResult(result);
                }
            }
        });
    }

    /** Releases the search: no answer is delivered after this. */
    public void destroy() {
        listener = null;
    }
}
