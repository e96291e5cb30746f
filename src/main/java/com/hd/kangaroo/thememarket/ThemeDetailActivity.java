/*
 * Shows one theme per page in a swipeable gallery. The gallery is backed by the shared topic list
 * from RootData and opens at the index passed in the "position" extra. Selecting a page clears
 * that topic's new flag and writes it back through the ORMLite DAO. It then stops the previous
 * page's image switcher and starts the one on the selected page. The current switcher is also
 * stopped in onPause and restarted in onResume, following the activity lifecycle.
 */
package com.hd.kangaroo.thememarket;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.hd.kangaroo.thememarket.adapter.DetailAdapter;
import com.hd.kangaroo.thememarket.adapter.MyBaseAdapter;
import com.hd.kangaroo.thememarket.bean.NDNewTopic;
import com.hd.kangaroo.thememarket.nao.DatabaseHelper;
import com.hd.kangaroo.thememarket.util.RootData;
import com.hd.kangaroo.thememarket.widget.AutoViewSwitcher;
import com.hd.kangaroo.thememarket.widget.SlideOnePageGallery;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * 主题详情界面
 * 
 */
public class ThemeDetailActivity extends Activity {
	private SlideOnePageGallery mGallery;
	private MyBaseAdapter mAdapter;
	/**
	 * Switcher on the page that is selected now; onPause and onResume stop and restart it.
	 */
	private AutoViewSwitcher currentViewSwticher;
	/**
	 * Switcher that was started last. Keeping it lets the next selection stop it first, so only
	 * one page animates at a time.
	 */
	private AutoViewSwitcher lastViewSwticher;
	private Dao<NDNewTopic, Integer> newTopicNao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_layout);
		newTopicNao = DatabaseHelper.getHelper(ThemeDetailActivity.this).getNewslistDataDao();
		
		initView();
	}
	
	private void initView() {
		mGallery = (SlideOnePageGallery)findViewById(R.id.detail_gallery);
	    mAdapter = new DetailAdapter(getApplicationContext(), RootData.getInstance().getNdNewTopicsList(),mGallery);
	    mGallery.setAdapter(mAdapter);
	    // Selection callbacks wait until a fling settles, so pages passed over during a fling are
	    // neither marked read nor started.
	    mGallery.setCallbackDuringFling(false);
	    mGallery.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View convertView, int position, long id) {
                System.out.println("ThemeDetail onItemSelected :" + position);
                
                try {
                	// A SQLException is only printed. The switcher code below still runs, so the
                	// page animates even if the row was not saved.
                	NDNewTopic ndnewTopic = (NDNewTopic) mAdapter.getItem(position);
                	ndnewTopic.setNew(false);
					newTopicNao.update(ndnewTopic);
				} catch (SQLException e) {
					e.printStackTrace();
				}
                
                if (lastViewSwticher != null) {
                    lastViewSwticher.stop();
                }
                // The switcher is looked up inside the selected item view every time, because the
                // gallery can reuse item views for other positions.
                currentViewSwticher = (AutoViewSwitcher) convertView.findViewById(R.id.detail_gallery_images);
                currentViewSwticher.start();
                
                lastViewSwticher = currentViewSwticher;
            }

            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
	    // The listener is attached before this call, so it also handles the page chosen here. A
	    // missing extra opens page 0.
	    mGallery.setSelection(getIntent().getIntExtra("position", 0));
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    if (currentViewSwticher != null) {
	        currentViewSwticher.stop();
	    }
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    if (currentViewSwticher != null) {
	        currentViewSwticher.start();
	    }
	}
	
	
}
