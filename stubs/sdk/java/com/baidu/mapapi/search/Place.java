// Stand-in helper of the Baidu SDK stand-ins (no such class in the real SDK): the places of baidu_places.txt on the class path (name, address, province, city, district, latitude, longitude, tab-separated), which the location and search stand-ins read.
package com.baidu.mapapi.search;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Place {
    public final String name;
    public final String address;
    public final String province;
    public final String city;
    public final String district;
    public final LatLng location;

    private static List<Place> places;

    private Place(String[] f) {
        name = f[0];
        address = f[1];
        province = f[2];
        city = f[3];
        district = f[4];
        location = new LatLng(Double.parseDouble(f[5]), Double.parseDouble(f[6]));
    }

    /** All places of the file, in file order. */
    public static synchronized List<Place> all() {
        if (places == null) {
            List<Place> list = new ArrayList<>();
            try (InputStream in = Place.class.getResourceAsStream("/baidu_places.txt")) {
                if (in != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] f = line.split("\t");
                        if (f.length == 7) {
                            list.add(new Place(f));
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read baidu_places.txt", e);
            }
            places = Collections.unmodifiableList(list);
        }
        return places;
    }

    /** The place nearest the point, or null when there are no places. */
    public static Place nearest(LatLng point) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place place : all()) {
            double d = DistanceUtil.getDistance(point, place.location);
            if (d < bestDistance) {
                bestDistance = d;
                best = place;
            }
        }
        return best;
    }

    public PoiInfo toPoiInfo() {
        PoiInfo info = new PoiInfo();
        info.name = name;
        info.address = address;
        info.city = city;
        info.location = location;
        return info;
    }
}
