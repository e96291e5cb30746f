package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the feedback SDK's conversation: the called members only. The replies are kept
 * in SharedPreferences; sync marks the user's replies sent and reports them, and reports the
 * developer replies received, of which none arrive without the service.
 */
public class Conversation {

	private static final String PREFERENCES = "umeng_fb_conversation";
	private static final String REPLIES = "replies";

	private final SharedPreferences preferences;
	private final List<Reply> replyList = new ArrayList<Reply>();

	public interface SyncListener {
		void onSendUserReply(List<Reply> replyList);

		void onReceiveDevReply(List<DevReply> replyList);
	}

	public Conversation(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		try {
			JSONArray array = new JSONArray(preferences.getString(REPLIES, "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Date date = new Date(o.getLong("datetime"));
				replyList.add(o.getBoolean("dev") ? new DevReply(o.getString("content"), date)
						: new Reply(o.getString("content"), date, o.getBoolean("sent")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<Reply> getReplyList() {
		return replyList;
	}

	public void addUserReply(String content) {
		replyList.add(new Reply(content, new Date(), false));
		save();
	}

	/**
	 * Sync only flags the user's unsent replies as sent and saves them on the device, while the
	 * feedback SDK sends them to its service. The listener is called at once on the calling
	 * thread, and onReceiveDevReply always gets an empty list.
	 */
	public void sync(SyncListener listener) {
		List<Reply> sent = new ArrayList<Reply>();
		for (Reply reply : replyList) {
			if (!reply.sent) {
				reply.sent = true;
				sent.add(reply);
			}
		}
		save();
		listener.onSendUserReply(sent);
		listener.onReceiveDevReply(new ArrayList<DevReply>());
	}

	private void save() {
		JSONArray array = new JSONArray();
		try {
			for (Reply reply : replyList) {
				array.put(new JSONObject().put("content", reply.content).put("datetime", reply.datetime.getTime())
						.put("sent", reply.sent).put("dev", reply instanceof DevReply));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		preferences.edit().putString(REPLIES, array.toString()).commit();
	}
}
