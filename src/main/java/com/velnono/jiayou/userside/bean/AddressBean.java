/*
 * Mutable holder for one saved address: contact name and mobile, address text, coordinates as
 * doubles, a default flag and a select flag read through isSelect. Strings start null and both
 * flags start false until a setter runs.
 */
package com.velnono.jiayou.userside.bean;

/**
 * 地址
 */
public class AddressBean {

    private String id;
    private String user_id;
    private String accept_name;
    private String mobile;
    private String address;
    /**
     * Coordinates start at 0.0, which is itself a valid position, so an unset address cannot be
     * told apart by its value.
     */
    private double longitude;
    private double latitude;
    /**
     * Written only through setDefault; it starts false.
     */
    private boolean isDefault;
    /**
     * Starts false for each new instance and changes only through setSelect.
     */
    private boolean select;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setAccept_name(String accept_name) {
        this.accept_name = accept_name;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
