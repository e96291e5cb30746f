/*
 * Builds a sliding drawer that shows a gallery of theme topics and a feedback panel, and keeps the
 * topic list fresh. Construction inflates the layout, fills the gallery from topics cached in the
 * database, wires the click listeners and starts a timer. The timer posts fetch requests to
 * mHandler on the UI thread. Fetches run on a worker thread with retries, and results return to
 * the handler, which merges them into the database and into the RootData list that the gallery
 * adapter reads. Feedback text goes both to the app's own server through NDNewTopicNao and to the
 * default feedback conversation, whose sync callbacks update the reply list and an unread badge.
 */
package com.hd.kangaroo.thememarket.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.hd.kangaroo.thememarket.R;
import com.hd.kangaroo.thememarket.ThemeDetailActivity;
import com.hd.kangaroo.thememarket.adapter.MyBaseAdapter;
import com.hd.kangaroo.thememarket.adapter.ReplyListAdapter;
import com.hd.kangaroo.thememarket.adapter.ThumbnailAdapter;
import com.hd.kangaroo.thememarket.bean.NDNewTopic;
import com.hd.kangaroo.thememarket.nao.DatabaseHelper;
import com.hd.kangaroo.thememarket.nao.NDNewTopicNao;
import com.hd.kangaroo.thememarket.util.Constant;
import com.hd.kangaroo.thememarket.util.RootData;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.velririx.android.base.BaseNao;
import com.velririx.android.util.NetworkUtil;
import com.velririx.android.util.StringUtil;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SlidingDrawerLayout extends LinearLayout implements View.OnClickListener {
	private LinearLayout linearLayout;
	private MultiDirectionSlidingDrawer mDrawer;
	private View mClickView;
	private ViewSwitcher mViewSwitcher;
	private TextView mFeedback;
	private ViewSwitcher feedbackSwitcher;
	private EditText feedbackContent, feedbackMsg;
	private SlideOnePageGallery mGallery;
	private ListView feedbackReplyListView;
	private TextView feedbackReplyTips, feedback_msg_tip;
	private ReplyListAdapter replyListAdapter;
	private Conversation defaultConversation;
	private MyBaseAdapter adapter;
	private Button toSettingNet;
	private RelativeLayout noNetlayout;
	private ProgressBar noNetPb;
	private TextView noNetTip;
	// 用户反馈消息ID
	private int userFeedbackSno = -1;
	/**
	 * Set by the list merge when any topic is new or changed. It is cleared right after the handle
	 * starts swaying, so the delayed HANDLER_TOPIC_NEW message later reads false and stops the
	 * animation.
	 */
	private boolean isHasUpdate = false;
	private TimerTask task;
	private final Timer timer = new Timer();

	public SlidingDrawerLayout(Context context) {
		super(context);
		init(context);
	}

	public SlidingDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * The layout is inflated with no parent and only added as this view's child at the end. All
	 * child lookups therefore go through linearLayout or mDrawer until that point.
	 */
	private void init(Context context) {
		linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.slidingdrawer_layout, null);
		mDrawer = (MultiDirectionSlidingDrawer) linearLayout
				.findViewById(R.id.drawer);
		mViewSwitcher = (ViewSwitcher) mDrawer.findViewById(R.id.switcher);
		mClickView = linearLayout.findViewById(R.id.clickview);
		mClickView.setOnClickListener(this);
		mDrawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				mFeedback.setVisibility(View.VISIBLE);
				mClickView.setVisibility(View.VISIBLE);
				findViewById(R.id.handle_btn).setBackgroundResource(R.drawable.handl_close);
				//抽屉打开,停止旋转
				ButtonSway(getContext(), false);
			}
		});
		mDrawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				mFeedback.setVisibility(View.GONE);
				mClickView.setVisibility(View.GONE);
				findViewById(R.id.handle_btn).setBackgroundResource(R.drawable.handl_open);
				//抽屉关闭,停止旋转
				ButtonSway(getContext(), false);
			}
		});

		// 缩略图列表
		mGallery = (SlideOnePageGallery) mDrawer.findViewById(R.id.gallery);
		final Dao<NDNewTopic, Integer> newTopicNao = DatabaseHelper.getHelper(
				getContext()).getNewslistDataDao();
		try {
			// Cached topics are loaded into RootData before the adapter is built, so the gallery
			// shows the last known list before any network fetch. A query failure is only logged
			// and leaves RootData as it was.
			RootData.getInstance().add(newTopicNao.queryForAll());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		adapter = new ThumbnailAdapter(context, RootData.getInstance()
				.getNdNewTopicsList(), mGallery);
		mGallery.setAdapter(adapter);
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The tapped topic is marked as no longer new and saved before the detail
					// screen opens. The detail activity gets only the gallery position, so it must
					// resolve the topic from the same shared list.
					NDNewTopic topic = (NDNewTopic) adapter.getItem(position);
					topic.setNew(false);
					newTopicNao.update(topic);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(getContext(),
						ThemeDetailActivity.class);
				intent.putExtra("position", position);
				getContext().startActivity(intent);
			}
		});

		// 反馈切换器
		mFeedback = (TextView) mDrawer.findViewById(R.id.feedback);
		mFeedback.setOnClickListener(this);
		feedbackSwitcher = (ViewSwitcher) mDrawer
				.findViewById(R.id.feedback_swithcer);
		mDrawer.findViewById(R.id.back).setOnClickListener(this);
		feedbackSwitcher.findViewById(R.id.feedback_reply_send)
				.setOnClickListener(this);
		feedbackSwitcher.findViewById(R.id.feedback_content_send)
				.setOnClickListener(this);
		feedbackReplyTips = (TextView) feedbackSwitcher
				.findViewById(R.id.feedback_reply_tips);

		feedbackContent = (EditText) feedbackSwitcher
				.findViewById(R.id.feedback_content);
		feedbackMsg = (EditText) feedbackSwitcher
				.findViewById(R.id.feedback_msg);
		feedback_msg_tip = (TextView) feedbackSwitcher
				.findViewById(R.id.feedback_msg_tip);
		feedbackReplyListView = (ListView) feedbackSwitcher
				.findViewById(R.id.feedback_reply_listview);
		setListViewHeader();
		replyListAdapter = new ReplyListAdapter(getContext());
		feedbackReplyListView.setAdapter(replyListAdapter);
		FeedbackAgent agent = new FeedbackAgent(getContext());
		defaultConversation = agent.getDefaultConversation();

		noNetlayout = (RelativeLayout) mDrawer.findViewById(R.id.thumbnail_nonet);
		toSettingNet = (Button) noNetlayout.findViewById(R.id.setting_net);
		toSettingNet.setOnClickListener(this);
		noNetPb = (ProgressBar) noNetlayout.findViewById(R.id.nonet_pb);
		noNetTip = (TextView) noNetlayout.findViewById(R.id.nonet_tip);

		/*
		 * 新启动一timer任务，并指定其执行时间。
		 * Timer类的延迟执行，需要结合TimerTask使用，因此定义TimerTask。
		 */
		task = new TimerTask() {
			@Override
			public void run() {
				// This runs on the timer's own thread, so it only posts a message. The actual work
				// in getThemeTopicList then runs on the handler's thread. mHandler is a field
				// initializer, so it already exists when init runs.
				mHandler.sendEmptyMessageDelayed(Constant.HANDLER_GETLIST_START, 1000);
			}
		};
		/*
		 * 周期地发送消息来刷新主题列表。
		 * 这里2000为等待2000毫秒后启动任务， 后面为循环执行的周期，循环执行就是每隔21600000毫秒执行一次。
		 */
		timer.schedule(task, 2000, 21600000);
		addView(linearLayout);
	}

	private void setListViewHeader() {
	}

	void sync() {
		// Both callbacks update views, so they rely on the conversation delivering results where
		// view access is allowed.
		Conversation.SyncListener listener = new Conversation.SyncListener() {
			@Override
			public void onSendUserReply(List<Reply> replyList) {
				if (replyList == null)
					return;
				replyListAdapter.notifyDataSetChanged();
				if ((replyListAdapter != null && replyListAdapter.getCount() > 0)) {
					feedback_msg_tip.setVisibility(View.GONE);
					// Selecting an index equal to the count scrolls the list to its last row,
					// where the newest reply is.
					feedbackReplyListView.setSelection(replyListAdapter
							.getCount());
				} else {
					feedback_msg_tip.setVisibility(View.VISIBLE);
					feedback_msg_tip
							.setText(getContext()
									.getString(
											R.string.umeng_fb_reply_content_default));
				}
			}

			@Override
			public void onReceiveDevReply(List<DevReply> replyList) {
				// The badge count is shown only while the feedback switcher is not on child 1, the
				// page the reply button opens. That page shows replies directly.
				if (replyList != null && replyList.size() > 0
						&& feedbackSwitcher.getDisplayedChild() != 1) {
					feedbackReplyTips.setVisibility(View.VISIBLE);
					feedbackReplyTips
							.setText(String.valueOf(replyList.size()));
				}
			}
		};
		defaultConversation.sync(listener);
	}

	@Override
	public void onClick(View v) {
		int viewid = v.getId();
		if (viewid == R.id.clickview) {
			mDrawer.animateClose();
		} else if (viewid == R.id.feedback) {
			sync();
			mViewSwitcher.showNext();
		} else if (viewid == R.id.back) {
			// Back works in two levels. From the feedback switcher's second page it returns to the
			// first. From the first page it hides the keyboard and flips the outer switcher back
			// to the thumbnail view.
			if (feedbackSwitcher.getDisplayedChild() == 1)
				feedbackSwitcher.showPrevious();
			else {
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(feedbackContent.getWindowToken(), 0);
				}
				mViewSwitcher.showPrevious();
			}
		} else if (viewid == R.id.feedback_content_send) {
			sendNdNewTopicFeedback(feedbackContent.getText().toString(), feedbackMsg.getText().toString());
		} else if (viewid == R.id.feedback_reply_send) {
			feedbackReplyTips.setVisibility(View.GONE);
			feedbackSwitcher.showNext();
		} else if (viewid == R.id.setting_net) {
			requestNetWork();
		}
	}

	private void requestNetWork() {
		// With no network this only opens Wi-Fi settings and returns. With a network it swaps the
		// tip and button for the progress bar and fetches at once.
		if (!NetworkUtil.isNetworkAvailable(getContext())) {
			Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			getContext().startActivity(intent);
		} else {
			noNetTip.setVisibility(View.GONE);
			toSettingNet.setVisibility(View.GONE);
			noNetPb.setVisibility(View.VISIBLE);
			getThemeTopicList();
		}
	}

	/**
	 * 获取最新的主题列表
	 * 
	 * 如果没网络则显示无网状态
	 */
	private synchronized void getThemeTopicList() {
		if (!NetworkUtil.isNetworkAvailable(getContext())) {
			noNetTip.setVisibility(View.VISIBLE);
			toSettingNet.setVisibility(View.VISIBLE);
			noNetlayout.setVisibility(View.VISIBLE);
			noNetTip.setText("哎呀!你的网络好像被路过的喵星人关掉了!");
			noNetPb.setVisibility(View.GONE);
		} else {
			// Up to three attempts are made. For example, if all three fail, i goes 1, 2, 3. On
			// the third failure FAILED is sent if RootData has no topics, otherwise SUCCES with no
			// payload, which hides the no-network layout and keeps the cached list. The printed
			// count on success is the number of earlier failed attempts.
			new Thread(new Runnable() {
				public void run() {
					int i = 0;
					while (i < 3) {// 当出现异常时，重试3次连接
						NDNewTopicNao ndNewTopicNao = BaseNao.getInstance(NDNewTopicNao.class, getContext());
						try {
							List<NDNewTopic> ndNewTopics = ndNewTopicNao.getNDNewTopicList(getContext(), 0, Integer.MAX_VALUE);
							Message msg = mHandler.obtainMessage();
							msg.what = Constant.HANDLER_GETLIST_SUCCES;
							msg.obj = ndNewTopics;
							mHandler.sendMessage(msg);
							System.out.println("成功，连接第 " + i + " 次");
							break;
						} catch (Exception e) {
							i++;
							System.out.println("不可用，连接第 " + i + " 次");
							e.printStackTrace();
							if (i >= 3) {
								if (RootData.getInstance().getNdNewTopicsList() == null
										|| RootData.getInstance().getNdNewTopicsList().size() == 0) {
									mHandler.sendEmptyMessage(Constant.HANDLER_GETLIST_FAILED);
								} else {
									mHandler.sendEmptyMessage(Constant.HANDLER_GETLIST_SUCCES);
								}
							}
						}
					}
				}
			}).start();
		}
	}

	/**
	 * 反馈问题
	 */
	private void sendNdNewTopicFeedback(String feedBack, String contact) {
		// Checks run in order: network first, then empty content. Either check shows a toast and
		// sends nothing.
		if (!NetworkUtil.isNetworkAvailable(getContext())) {
			Toast.makeText(getContext(),
					"网络不可用，请检查网络连接设置", Toast.LENGTH_SHORT).show();
		} else if (StringUtil.isEmpty(feedBack)) {
			Toast.makeText(getContext(), "请填写反馈内容",
					Toast.LENGTH_SHORT).show();
		} else {
			// The server send runs in the background. On failure it posts HANDLER_SEND_FD_FAILED,
			// which shows a toast. The UI steps below do not wait for it, so the input is cleared
			// and the page advances even if that send later fails.
			new Thread(new Runnable() {
				@Override
				public void run() {
					NDNewTopicNao ndNewTopicNao = BaseNao.getInstance(
							NDNewTopicNao.class, getContext());
					try {
						userFeedbackSno = ndNewTopicNao.sendNdNewTopicFeedback(getContext(),
								userFeedbackSno, feedBack, contact);
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(Constant.HANDLER_SEND_FD_FAILED);
					}
				}
			}).start();
			// The same text is also added to the default conversation and synced. This is how it
			// shows up in the reply list.
			defaultConversation.addUserReply(feedBack);
			sync();
			feedbackContent.getEditableText().clear();
			feedbackSwitcher.showNext();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.HANDLER_GETLIST_START:
				getThemeTopicList();
				break;
			// A null payload, from the retry path with cached data, only hides the no-network
			// layout.
			case Constant.HANDLER_GETLIST_SUCCES:
				noNetlayout.setVisibility(View.GONE);
				@SuppressWarnings("unchecked")
				List<NDNewTopic> ndNewTopics = (List<NDNewTopic>) msg.obj;
				if (ndNewTopics != null) {
					List<NDNewTopic> tempNewTopics = new ArrayList<NDNewTopic>();
					Dao<NDNewTopic, Integer> newTopicNao = DatabaseHelper.getHelper(
							getContext()).getNewslistDataDao();
					QueryBuilder<NDNewTopic, Integer> preparedQuery = newTopicNao.queryBuilder();
					for (NDNewTopic ndNewTopic : ndNewTopics) {
						try {
							// Each fetched topic is matched to a cached row by packageName. A
							// changed updateTime marks it new. An equal one keeps the cached new
							// flag. Copying the cached id makes the update overwrite that row. An
							// unknown package is inserted and counts as an update.
							preparedQuery.where().eq("packageName", ndNewTopic.getPackageName());
							NDNewTopic cachedTopic = newTopicNao.queryForFirst(preparedQuery.prepare());
							if (cachedTopic != null) {
								if (!cachedTopic.getUpdateTime().equals(ndNewTopic.getUpdateTime())) {
									ndNewTopic.setNew(true);
									isHasUpdate = true;
								} else {
									ndNewTopic.setNew(cachedTopic.isNew());
								}
								ndNewTopic.setId(cachedTopic.get_id());
								newTopicNao.update(ndNewTopic);
							} else {
								newTopicNao.create(ndNewTopic);
								isHasUpdate = true;
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
						// A topic is added to the list even when its database write failed, so the
						// gallery still shows it.
						tempNewTopics.add(ndNewTopic);
					}
					RootData.getInstance().add(tempNewTopics);
					adapter.notifyDataSetChanged();

					// When anything changed, the handle sways, and a HANDLER_TOPIC_NEW message 30
					// s later stops it unless another merge has set the flag again.
					if (isHasUpdate){
						ButtonSway(getContext(), isHasUpdate);
						isHasUpdate = false;
						//30秒后,停止旋转
						mHandler.sendEmptyMessageDelayed(Constant.HANDLER_TOPIC_NEW, 30*1000);
					}
				}
				break;
			case Constant.HANDLER_GETLIST_FAILED:
				// 多次连接失败且没有缓存数据
				noNetTip.setVisibility(View.VISIBLE);
				toSettingNet.setVisibility(View.GONE);
				noNetlayout.setVisibility(View.VISIBLE);
				String tip = "你的网速太慢了,点击刷新拯救这个崩坏的世界吧!";
				SpannableString msp = new SpannableString(tip);
				msp.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						requestNetWork();
					}
				}, tip.indexOf("刷"), tip.indexOf("拯"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				noNetTip.setMovementMethod(LinkMovementMethod.getInstance());
				noNetTip.setText(msp);
				noNetPb.setVisibility(View.GONE);
				break;
			case Constant.HANDLER_SEND_FD_CONTENT_SUCCESS:
				feedbackContent.getEditableText().clear();
				feedbackSwitcher.showNext();
				break;
			case Constant.HANDLER_SEND_FD_FAILED:
				Toast.makeText(getContext(), "发送失败", Toast.LENGTH_SHORT).show();
				break;
			case Constant.HANDLER_SEND_FD_MSG_SUCCESS:
				feedbackSwitcher.showPrevious();
				mViewSwitcher.showPrevious();
				Toast.makeText(getContext(), "发送成功", Toast.LENGTH_SHORT).show();
				feedback_msg_tip.setText("感谢你的反馈,\n我们正在认真阅读...");
				break;
			case Constant.HANDLER_TOPIC_NEW:
				ButtonSway(getContext(), isHasUpdate);
				break;
			}
		}
	};

	public void destory() {
		// This clears the topic list that is shared through RootData, and stops the refresh timer.
		RootData.getInstance().destory();
		// A cancelled Timer cannot schedule again, so the timer posts no further refresh messages
		// for this view.
		timer.cancel();
	}

	/**
	 * 刷新主题列表
	 */
	public void notifyDataSetChanged() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	public MultiDirectionSlidingDrawer getDrawer(){
		return mDrawer;
	}
	
	/**
	 * 关闭市场
	 */
	public void colseMarket(){
		// Closing is animated only when the drawer is open, so a call on a closed drawer does
		// nothing.
		if (mDrawer.isOpened()) {
			mDrawer.animateClose();
		}
	}
	
	/**
	 * 抽屉按钮旋转
	 * @param context
	 * @param isNeedSway true:旋转，false:取消旋转
	 */
	public void ButtonSway(Context context, boolean isNeedSway){
		// The handle button is found through this view's hierarchy, so it only works once init has
		// added the inflated layout. false only clears the animation that is running.
		if (isNeedSway){
			Animation animation = AnimationUtils.loadAnimation(context, R.anim.slidingdrawer_button_sway);
			findViewById(R.id.handle_btn).startAnimation(animation);
		} else {
			findViewById(R.id.handle_btn).clearAnimation();
		}
	}
}
