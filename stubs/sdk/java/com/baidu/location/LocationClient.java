// Stand-in for the Baidu location SDK's LocationClient: a device whose position is the system property stub.location ("lat,lng"); start() delivers one fix on the main thread (none if the property is unset or unparsable), with the address of the nearest place in the places file; not the real SDK.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.Place;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final List<BDLocationListener> listeners = new ArrayList<>();
    private boolean started;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void start() {
        started = true;
        final LatLng fix = readFix();
        if (fix == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                Place place = Place.nearest(fix);
                BDLocation location = place == null
                        ? new BDLocation(fix.latitude, fix.longitude, null, null, null, null)
                        : new BDLocation(fix.latitude, fix.longitude, place.province, place.city, place.district, place.address);
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    private static LatLng readFix() {
        String value = System.getProperty("stub.location");
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
