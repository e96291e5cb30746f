/*
 * Holds the text and time of one feedback reply; both fields have getters only, with no setters.
 */
package com.hd.kangaroo.thememarket.bean;

/**
 * 反馈回复
 */
public class Reply {

    /**
     * 回复内容
     */
    private String content;
    /**
     * 回复时间
     */
    private String time;

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }
}
