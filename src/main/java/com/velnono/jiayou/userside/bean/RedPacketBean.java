/*
 * Holds one red packet record with id, names, card fields, start and end times as text, and two
 * money amounts as doubles. It is filled through its setters and read back through its getters.
 */
package com.velnono.jiayou.userside.bean;

/**
 * 红包
 */
public class RedPacketBean {

    private String id;
    private String name;
    private String card_name;
    private String card_pwd;
    /**
     * Start and end times are kept as raw strings and are not parsed or compared in this class.
     */
    private String start_time;
    private String end_time;
    /**
     * Amounts are doubles, so sums or comparisons made elsewhere carry binary floating-point
     * rounding.
     */
    private double value;
    private double limit_price;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCard_name(String card_name) {
        this.card_name = card_name;
    }

    public void setCard_pwd(String card_pwd) {
        this.card_pwd = card_pwd;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getLimit_price() {
        return limit_price;
    }

    public void setLimit_price(double limit_price) {
        this.limit_price = limit_price;
    }
}
