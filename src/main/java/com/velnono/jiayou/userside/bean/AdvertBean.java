/*
 * Holder for an advertisement's name, link target and image reference; all three are plain strings
 * that start null.
 */
package com.velnono.jiayou.userside.bean;

/**
 * 首页广告
 */
public class AdvertBean {

    private String name;
    private String url;
    private String image;

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
