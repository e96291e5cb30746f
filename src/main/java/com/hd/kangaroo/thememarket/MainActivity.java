/*
 * Hosts the main screen: it inflates the main layout, keeps the SlidingDrawerLayout found by id,
 * and passes resume and destroy events on to it.
 */
package com.hd.kangaroo.thememarket;

import android.app.Activity;
import android.os.Bundle;

import com.hd.kangaroo.thememarket.widget.SlidingDrawerLayout;

/**
 * 主界面
 * 
 */
public class MainActivity extends Activity {
	private SlidingDrawerLayout slidingDrawerLayout;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    	slidingDrawerLayout=(SlidingDrawerLayout) findViewById(R.id.layout);
    }
    
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Runs on every resume, including the first one right after onCreate, so the drawer
    	// rebuilds its contents each time the screen returns to the foreground.
    	slidingDrawerLayout.notifyDataSetChanged();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	slidingDrawerLayout.destory();
    }
    
}
