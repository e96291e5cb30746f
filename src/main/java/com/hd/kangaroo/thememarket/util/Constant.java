/*
 * Integer codes shared across the app: one group for the state of a theme download, and one for
 * the message types a Handler gets about list loading, feedback sending and new topics.
 */
package com.hd.kangaroo.thememarket.util;

/**
 * @description Constant---常量类
 *
 */
public class Constant {
	/**
	 * @Description---下载状态：准备下载、正在下载、下载成功、下载失败、应用主题
	 */
	public static final int STATUS_DOWNLOAD_PREPARE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOAD_SUCCESS = 2;
    public static final int STATUS_DOWNLOAD_FAILED = 3;
    public static final int STATUS_APPLY = 4;
    
    /**
	 * Description---Handler消息：获取列表、发送反馈、最新主题
	 */
    public static final int HANDLER_GETLIST_START = 0;
    public static final int HANDLER_GETLIST_SUCCES = 1;
    public static final int HANDLER_GETLIST_FAILED = 2;
    
    /**
     * Feedback codes go on from 3, so within the same Handler they stay distinct from the list
     * codes 0 to 2.
     */
    public static final int HANDLER_SEND_FD_CONTENT_SUCCESS = 3;
    public static final int HANDLER_SEND_FD_FAILED = 4;
    public static final int HANDLER_SEND_FD_MSG_SUCCESS = 5;
    
    public static final int HANDLER_TOPIC_NEW = 6;
}
