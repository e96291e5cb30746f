package com.umeng.fb.model;

import java.util.Date;

/**
 * Stand-in for the feedback SDK's reply: a text and its time.
 */
public class Reply {

	String content;
	Date datetime;
	boolean sent;

	Reply(String content, Date datetime, boolean sent) {
		this.content = content;
		this.datetime = datetime;
		this.sent = sent;
	}

	public String getContent() {
		return content;
	}

	public Date getDatetime() {
		return datetime;
	}
}
