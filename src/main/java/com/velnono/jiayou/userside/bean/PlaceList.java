/*
 * Holds one delivery area or fuel point: names, a longitude and latitude kept as text, and an
 * integer range, filled through setters and read through getters.
 */
package com.velnono.jiayou.userside.bean;

/**
 * 配送区域 / 加油点
 */
public class PlaceList {

    private String area_name;
    private String oil_name;
    /**
     * Coordinates are strings here, so any distance or map math must parse them first.
     */
    private String longitude;
    private String latitude;
    private int ranges;

    public String getArea_name() {
        return area_name;
    }

    public void setArea_name(String area_name) {
        this.area_name = area_name;
    }

    public void setOil_name(String oil_name) {
        this.oil_name = oil_name;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public int getRanges() {
        return ranges;
    }

    public void setRanges(int ranges) {
        this.ranges = ranges;
    }
}
