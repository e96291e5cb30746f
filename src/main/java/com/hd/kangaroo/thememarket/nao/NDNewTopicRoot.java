/*
 * Carries one theme-server response: a topic list, error and status codes, a message, description
 * and update-log text, a package name, a feedback serial number and a list of replies. Only
 * getters exist. Both lists start out empty, so they are never null unless something replaces
 * them.
 */
package com.hd.kangaroo.thememarket.nao;

import com.hd.kangaroo.thememarket.bean.NDNewTopic;
import com.hd.kangaroo.thememarket.bean.Reply;

import java.util.ArrayList;
import java.util.List;

/**
 * 主题服务器的返回数据
 */
public class NDNewTopicRoot {

	private List<NDNewTopic> topics = new ArrayList<NDNewTopic>();
	private int error;
	private String message;
	private int status;
	private String topicDesc;
	private String topicUpLog;
	private String packageName;
	private int userFeedbackSno;
	private List<Reply> replys = new ArrayList<Reply>();

	public List<NDNewTopic> getTopics() {
		return topics;
	}

	public int getError() {
		return error;
	}

	public String getMessage() {
		return message;
	}

	public int getStatus() {
		return status;
	}

	public String getTopicDesc() {
		return topicDesc;
	}

	public String getTopicUpLog() {
		return topicUpLog;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getUserFeedbackSno() {
		return userFeedbackSno;
	}

	public List<Reply> getReplys() {
		return replys;
	}
}
