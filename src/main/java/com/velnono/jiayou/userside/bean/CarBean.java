/*
 * Mutable holder for one car. Its identity, contact and vehicle details are all strings, and it
 * has two boolean flags. Each string starts null and each flag starts false until its setter runs.
 */
package com.velnono.jiayou.userside.bean;

/**
 * 爱车
 */
public class CarBean {

    private String id;
    /**
     * Stored exactly as given; no plate format is checked here.
     */
    private String plateNumber;
    /**
     * Kept as text rather than a number, so the form the source uses is preserved.
     */
    private String gasolineLabel;
    private String color;
    private String contact;
    /**
     * A plain string with no format check; it can differ from the number stored elsewhere for the
     * user.
     */
    private String phone;
    private String type;
    private String brand;
    private String model;
    private boolean isDefault;
    /**
     * The one flag with both a getter and a setter; it starts false.
     */
    private boolean select;

    /**
     * Returns null until setId is called.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public String getGasolineLabel() {
        return gasolineLabel;
    }

    public void setGasolineLabel(String gasolineLabel) {
        this.gasolineLabel = gasolineLabel;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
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
