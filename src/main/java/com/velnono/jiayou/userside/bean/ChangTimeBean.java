/*
 * Pair of strings for one delivery-time change: the new send time and the moment the change was
 * made, both kept unparsed.
 */
package com.velnono.jiayou.userside.bean;

/**
 * 配送时间修改记录
 */
public class ChangTimeBean {

    private String send_time;
    private String create_time;

    public String getSend_time() {
        return send_time;
    }

    public void setSend_time(String send_time) {
        this.send_time = send_time;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }
}
