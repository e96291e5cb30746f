/*
 * Adapter for the thumbnail gallery. Each cell shows a topic's first picture, its name, a download
 * button handled by MyBaseAdapter.downLoadApk, and a "new" badge. While a cell is bound, a topic
 * flagged new loses the flag and is saved through the ORMLite DAO once it is at least two days old
 * or its download status has left the prepare state. The badge then reflects the updated flag.
 */
package com.hd.kangaroo.thememarket.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hd.kangaroo.thememarket.R;
import com.hd.kangaroo.thememarket.bean.NDNewTopic;
import com.hd.kangaroo.thememarket.nao.DatabaseHelper;
import com.hd.kangaroo.thememarket.util.Constant;
import com.hd.kangaroo.thememarket.widget.SlideOnePageGallery;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 缩略图列表适配器
 * 
 * 
 */
public class ThumbnailAdapter extends MyBaseAdapter {

	private List<NDNewTopic> ndNewTopics;
	private LayoutInflater inflater;
	private Dao<NDNewTopic, Integer> newTopicNao;
	/**
	 * Captured once, when the adapter is built; a topic's age is measured against this moment, not
	 * the time its cell is bound.
	 */
	private Date today;
	/**
	 * Parses update times written as yyyy-MM-dd HH:mm:ss, in the default time zone.
	 */
	private SimpleDateFormat sdf;

	@SuppressLint("SimpleDateFormat")
	public ThumbnailAdapter(Context context, List<NDNewTopic> ndNewTopics,SlideOnePageGallery mGallery) {
		super(context);
		this.inflater = LayoutInflater.from(context);
		this.ndNewTopics = ndNewTopics;
		this.mGallery=mGallery;
		newTopicNao = DatabaseHelper.getHelper(context).getNewslistDataDao();
		today = new Date();
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public int getCount() {
		return ndNewTopics.size();
	}

	@Override
	public Object getItem(int position) {
		return ndNewTopics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		private ImageView image;
		private TextView title;
		private Button download;
		private ImageView newtips;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			convertView=inflater.inflate(R.layout.thumbnail_gallery_item, null);
			holder=new ViewHolder();
			holder.image=(ImageView) convertView.findViewById(R.id.thumbnail_gallery_image);
			holder.newtips=(ImageView) convertView.findViewById(R.id.thumbnail_gallery_newtips);
			holder.download=(Button) convertView.findViewById(R.id.thumbnail_gallery_download);
			holder.title=(TextView) convertView.findViewById(R.id.thumbnail_gallery_title);
			convertView.setTag(holder);
		}else {
			holder=(ViewHolder) convertView.getTag();
		}
		
        mImageLoader.displayImage(ndNewTopics.get(position).getFirstTopicPic(), holder.image, options);
	    holder.title.setText(ndNewTopics.get(position).getTopicName());
	    String apkUrl=ndNewTopics.get(position).getApk();
	    String apkName=apkUrl.substring(apkUrl.lastIndexOf("/")+1, apkUrl.length());
	    String apkPath=localPath+apkName;
	    // Runs before the new-flag check because it sets the topic's download status, which that
	    // check reads.
	    downLoadApk(ndNewTopics, apkUrl, apkPath, position, holder.download);
	    //更新数据库
	  	if (ndNewTopics.get(position).isNew()) {
	  		try {
	  			Date topicUpdateTime = sdf.parse(ndNewTopics.get(position).getUpdateTime());
				// 2*24*3600*1000 is 172,800,000 ms, two days, and fits in an int. A topic updated
				// three days before the adapter was built is cleared. A topic updated yesterday
				// but already downloaded or installed is also cleared, because its status is no
				// longer prepare.
				if ((today.getTime() - topicUpdateTime.getTime() >= (2*24*3600*1000)) || (ndNewTopics.get(position).getDownloadStatus()!=Constant.STATUS_DOWNLOAD_PREPARE)) {
					ndNewTopics.get(position).setNew(false);
					newTopicNao.update(ndNewTopics.get(position));
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
	    }
	    // Read after the check, so a flag cleared above hides the badge in the same bind.
	    holder.newtips.setVisibility(ndNewTopics.get(position).isNew() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	
}
