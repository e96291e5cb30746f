package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

/**
 * Stand-in for the feedback SDK's agent, which no registry serves: the called members only.
 * The conversation is kept on the device; no developer replies arrive without the service.
 */
public class FeedbackAgent {

	private Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * The app's one conversation, as last stored on the device.
	 */
	public Conversation getDefaultConversation() {
		return new Conversation(mContext);
	}
}
