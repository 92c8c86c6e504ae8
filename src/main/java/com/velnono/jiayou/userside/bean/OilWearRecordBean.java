/*
 * Holder for one fuel-consumption entry. Quantity and mileage are kept as strings as received, so
 * computing consumption needs both parsed.
 */
package com.velnono.jiayou.userside.bean;

/**
 * 油耗记录
 */
public class OilWearRecordBean {

    private String id;
    private String userId;
    private String carId;
    /**
     * A string, so an empty or non-numeric value is stored without complaint.
     */
    private String oilQuantity;
    private String mileage;
    /**
     * Kept as text in whatever form it was set; nothing here parses it.
     */
    private String time;

    public void setId(String id) {
        this.id = id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public String getOilQuantity() {
        return oilQuantity;
    }

    public void setOilQuantity(String oilQuantity) {
        this.oilQuantity = oilQuantity;
    }

    public String getMileage() {
        return mileage;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
