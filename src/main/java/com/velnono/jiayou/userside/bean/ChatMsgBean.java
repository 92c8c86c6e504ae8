/*
 * Holder for one customer-service chat message. All fields are strings, so the sender role and the
 * time are kept as text.
 */
package com.velnono.jiayou.userside.bean;

/**
 * 在线客服消息（type "1" 用户提问，"2" 客服回答）
 */
public class ChatMsgBean {

    private String id;
    private String uid;
    private String content;
    private String time;
    /**
     * Compared as text, so checks must use the strings "1" and "2" rather than numbers; this class
     * gives other values no meaning.
     */
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
