/*
 * Name and price pair for one fuel; the price stays a string, so any arithmetic needs parsing
 * first.
 */
package com.velnono.jiayou.userside.bean;

/**
 * 油价
 */
public class OilPriceBean {

    private String name;
    private String price;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
