/*
 * Adapter for the detail gallery. Each page shows a topic's name, a download button, and an
 * AutoViewSwitcher with one image page per URL in the topic's comma-separated picture list. Images
 * load through the ImageLoader shared in the base class. The button's state and clicks are handed
 * to MyBaseAdapter.downLoadApk. The gallery reference is passed up so the base class can find a
 * button by its tag when a download finishes.
 */
package com.hd.kangaroo.thememarket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hd.kangaroo.thememarket.R;
import com.hd.kangaroo.thememarket.bean.NDNewTopic;
import com.hd.kangaroo.thememarket.widget.AutoViewSwitcher;
import com.hd.kangaroo.thememarket.widget.SlideOnePageGallery;
import com.velririx.android.util.StringUtil;

import java.util.List;

/**
 * 详情列表适配器
 * 
 * 
 */
public class DetailAdapter extends MyBaseAdapter {

	private List<NDNewTopic> ndNewTopics;
	private LayoutInflater inflater;

	public DetailAdapter(Context context, List<NDNewTopic> ndNewTopics,SlideOnePageGallery mGallery) {
		super(context);
		this.inflater = LayoutInflater.from(context);
		this.ndNewTopics = ndNewTopics;
		this.mGallery=mGallery;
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
	private static class ViewHolder {
		private TextView title;
		private Button download;
		private AutoViewSwitcher switcherView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			convertView=inflater.inflate(R.layout.detail_gallery_item, null);
			holder=new ViewHolder();
			holder.title=(TextView) convertView.findViewById(R.id.detail_gallery_title);
			holder.download=(Button) convertView.findViewById(R.id.detail_gallery_download);
			holder.switcherView=(AutoViewSwitcher) convertView.findViewById(R.id.detail_gallery_images);
			convertView.setTag(holder);
		}else {
			holder=(ViewHolder) convertView.getTag();
		}
		// A reused view still holds the previous topic's pages, so the list is emptied first. With
		// an empty URL string the switcher keeps no pages and setViews is not called.
		holder.switcherView.getViewList().clear();
		String urlList = ndNewTopics.get(position).getTopicPicList();
		if(!StringUtil.isEmpty(urlList)){
			// For example, "a.jpg,b.jpg" gives two pages, each inflated from the page layout and
			// added to the switcher in order.
			String urls[] = urlList.split(",");
			for (int i=0; i<urls.length;i++){
				View layout = inflater.inflate(R.layout.detail_gallery_pageview, null);
				ImageView image = (ImageView) layout.findViewById(R.id.detail_pageview_one_image);
				mImageLoader.displayImage(urls[i], image, options);
				holder.switcherView.addToViewList(layout);
			}
			holder.switcherView.setViews();
			
		}
		
	    holder.title.setText(ndNewTopics.get(position).getTopicName());
	    String apkUrl=ndNewTopics.get(position).getApk();
	    // The file name is everything after the last slash, so ".../blue.apk" gives "blue.apk",
	    // which is placed under localPath. If the URL has no slash, lastIndexOf returns -1 and the
	    // whole URL is used.
	    String apkName=apkUrl.substring(apkUrl.lastIndexOf("/")+1, apkUrl.length());
	    String apkPath=localPath+apkName;
	    downLoadApk(ndNewTopics, apkUrl, apkPath, position, holder.download);
		return convertView;
	}

}
