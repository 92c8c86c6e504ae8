/*
 * Mutable holder for one order: identity, state, timing, vehicle, contact, address, amounts,
 * invoice, payment and map coordinates, almost all as strings. buildingList is the single
 * collection and select the single boolean. Nothing here parses or checks values. Each field
 * starts null, and select starts false, until its setter runs, so readers must handle null for any
 * value that was never provided.
 */
package com.velnono.jiayou.userside.bean;

import java.util.ArrayList;

/**
 * 订单
 */
public class OrderBean {

    /**
     * A separate value from orderNumber; both are opaque strings with no format enforced.
     */
    private String id;
    private String orderNumber;
    private String gasolineLabel;
    private String userId;
    /**
     * A raw string code that this class gives no meaning, so comparisons against it are textual.
     */
    private String orderState;
    private String payStatus;
    /**
     * The time fields stay in whatever text form they were set; no parsing or time-zone handling
     * happens here.
     */
    private String dueTime;
    private String wait_time;
    private String remindeTime;
    private String plateNumber;
    private String contact;
    private String phone;
    private String address;
    private String remark;
    /**
     * Amounts are strings, so sums or comparisons need parsing first, while the exact decimal
     * digits received are preserved.
     */
    private String orderAmount;
    private String realAmount;
    /**
     * invoice, invoiceTitle and invoiceAddress are independent fields with no consistency check
     * between them.
     */
    private String invoice;
    private String invoiceTitle;
    private String invoiceAddress;
    private String type;
    private String carBrand;
    private String model;
    private String carColor;
    /**
     * The only collection field. It starts null, and both accessors pass the list reference
     * through, so a caller's later edits show up in this order.
     */
    private ArrayList<String> buildingList;
    /**
     * Kept as a raw string; the values are not interpreted here.
     */
    private String payType;
    /**
     * A field named getTime, so its accessor is getGetTime; like the other times, it is a plain
     * string.
     */
    private String getTime;
    private String sendTime;
    private String createTime;
    private String estimatedTime;
    private String sendPhone;
    /**
     * Coordinates are strings, so a caller must parse them before any distance or map use; no
     * range is checked.
     */
    private String longitude;
    private String latitude;
    /**
     * A second coordinate pair, separate from longitude and latitude, with the same string
     * handling.
     */
    private String car_longitude;
    private String car_latitude;
    /**
     * Null until assigned; holds the id as text.
     */
    private String staffId;
    /**
     * A raw string code with no meaning fixed here, compared as text like orderState.
     */
    private String commentState;
    /**
     * The only primitive field, so it starts false rather than null.
     */
    private boolean select;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getGasolineLabel() {
        return gasolineLabel;
    }

    public void setGasolineLabel(String gasolineLabel) {
        this.gasolineLabel = gasolineLabel;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOrderState() {
        return orderState;
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public String getDueTime() {
        return dueTime;
    }

    public void setDueTime(String dueTime) {
        this.dueTime = dueTime;
    }

    public String getWait_time() {
        return wait_time;
    }

    public void setWait_time(String wait_time) {
        this.wait_time = wait_time;
    }

    public String getRemindeTime() {
        return remindeTime;
    }

    public void setRemindeTime(String remindeTime) {
        this.remindeTime = remindeTime;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(String orderAmount) {
        this.orderAmount = orderAmount;
    }

    public String getRealAmount() {
        return realAmount;
    }

    public void setRealAmount(String realAmount) {
        this.realAmount = realAmount;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getInvoiceTitle() {
        return invoiceTitle;
    }

    public void setInvoiceTitle(String invoiceTitle) {
        this.invoiceTitle = invoiceTitle;
    }

    public String getInvoiceAddress() {
        return invoiceAddress;
    }

    public void setInvoiceAddress(String invoiceAddress) {
        this.invoiceAddress = invoiceAddress;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCarBrand(String carBrand) {
        this.carBrand = carBrand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setCarColor(String carColor) {
        this.carColor = carColor;
    }

    /**
     * Returns the stored list itself, or null if none was set; no copy is made.
     */
    public ArrayList<String> getBuildingList() {
        return buildingList;
    }

    /**
     * Stores the caller's list reference, so later changes to that list are seen through
     * getBuildingList.
     */
    public void setBuildingList(ArrayList<String> buildingList) {
        this.buildingList = buildingList;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getGetTime() {
        return getTime;
    }

    public void setGetTime(String getTime) {
        this.getTime = getTime;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getEstimatedTime() {
        return estimatedTime;
    }

    public void setEstimatedTime(String estimatedTime) {
        this.estimatedTime = estimatedTime;
    }

    public String getSendPhone() {
        return sendPhone;
    }

    public void setSendPhone(String sendPhone) {
        this.sendPhone = sendPhone;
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

    /**
     * Read separately from getLongitude, so callers must choose which pair they want.
     */
    public String getCar_longitude() {
        return car_longitude;
    }

    public void setCar_longitude(String car_longitude) {
        this.car_longitude = car_longitude;
    }

    public String getCar_latitude() {
        return car_latitude;
    }

    public void setCar_latitude(String car_latitude) {
        this.car_latitude = car_latitude;
    }

    public String getStaffId() {
        return staffId;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }

    public String getCommentState() {
        return commentState;
    }

    public void setCommentState(String commentState) {
        this.commentState = commentState;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
