/*
 * Lists the replies of the feedback agent's default conversation as chat bubbles. Developer
 * replies are aligned left with the developer label and left background; user replies are aligned
 * right with the user label and right background. Each row also shows the reply's date and
 * content. The conversation is fetched again from the agent on every notifyDataSetChanged.
 * getCount, getItem and getView all read its reply list directly.
 */
package com.hd.kangaroo.thememarket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hd.kangaroo.thememarket.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.text.SimpleDateFormat;
import java.util.List;

public class ReplyListAdapter extends BaseAdapter 
{
	/**
	 * Cached conversation, replaced only in notifyDataSetChanged.
	 */
	private Conversation defaultConversation;
	private FeedbackAgent agent;
	LayoutInflater mInflater;  
	Context mContext;
	
	public ReplyListAdapter(Context c)
	{
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		agent = new FeedbackAgent(mContext);
		defaultConversation = agent.getDefaultConversation();
	}
	
	@Override
	public void notifyDataSetChanged() 
	{
		// The conversation is fetched again before the base notify, so the rebuilt rows read the
		// current one.
		this.defaultConversation = agent.getDefaultConversation();
		super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() 
	{        
		List<Reply> replyList = defaultConversation.getReplyList();
		// A null reply list counts as empty instead of failing.
		return (replyList == null) ? 0 : replyList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		if (convertView == null) 
		{  
			convertView = mInflater.inflate(R.layout.umeng_fb_list_item,null);  
			holder = new ViewHolder();
			holder.replyDate = (TextView) convertView.findViewById(R.id.umeng_fb_reply_date);
			holder.replyContent = (TextView) convertView.findViewById(R.id.umeng_fb_reply_content);
			holder.replyUser =(TextView) convertView.findViewById(R.id.fb_reply_user);
			holder.replyDev = (TextView) convertView.findViewById(R.id.fb_reply_dev);
			holder.replyLayout=(LinearLayout) convertView.findViewById(R.id.fb_reply_layout);
			holder.replyContentBg = (FrameLayout) convertView.findViewById(R.id.fb_reply_content_bg);
			convertView.setTag(holder);  
		} 
		else 
		{  
			holder = (ViewHolder) convertView.getTag();  
		} 
		Reply reply =defaultConversation.getReplyList().get(position);
		// A new params object is built for each row. Adding rules to a reused one would keep an
		// earlier row's alignment, leaving both left and right set.
		RelativeLayout.LayoutParams reLayout =new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		// Every bubble sits below the reply header view inside the row.
		reLayout.addRule(RelativeLayout.BELOW,R.id.umeng_fb_list_reply_header);
		
		if (reply instanceof DevReply) 
		{	
			//设置回复列表的显示方向为左边
		   reLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		   holder.replyLayout.setLayoutParams(reLayout);
		   holder.replyUser.setVisibility(android.view.View.GONE);
		   holder.replyDev.setVisibility(android.view.View.VISIBLE);
		   holder.replyContentBg.setBackgroundResource(R.drawable.fb_reply_left_bg);
		} 
		else 
		{
			//设置回复列表的显示方向为右边
			reLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.replyLayout.setLayoutParams(reLayout);
			holder.replyDev.setVisibility(android.view.View.GONE);
			holder.replyUser.setVisibility(android.view.View.VISIBLE);
			holder.replyContentBg.setBackgroundResource(R.drawable.fb_reply_right_bg);
		}
		
		// Formats the reply time with the default locale's date-time style.
		holder.replyDate.setText(SimpleDateFormat.getDateTimeInstance().format(reply.getDatetime()));
		holder.replyContent.setText(reply.getContent());
		return convertView;
	}

	@Override
	public Object getItem(int position) 
	{
		// Unlike getCount, this does not check for a null reply list; position must be below
		// getCount().
		return defaultConversation.getReplyList().get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	class ViewHolder 
	{  
		TextView replyDate;
		TextView replyContent;
		TextView replyDev;
		TextView replyUser;
		LinearLayout replyLayout;
		FrameLayout replyContentBg;
	}  	
	
}
