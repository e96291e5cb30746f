/*
 * Adapter base for a fling gallery whose list methods return empty defaults, plus static helpers
 * that walk a view tree depth-first to find a gallery layout, an ImageView or a LinearLayout by
 * tag, or to collect every ImageView's String tag. recycleBitmap ties these together: it gathers
 * the tags still present in a gallery layout, then recycles and evicts every cached bitmap whose
 * key is not among them, so cache keys are expected to equal ImageView tags. getBitMapCache
 * returns null here, so recycleBitmap only does work where that method yields a map.
 */
package com.velririx.android.adapter;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velririx.android.ui.NDElementLayout;
import com.velririx.android.ui.NDFlingGalleryLayout;
import com.velririx.android.ui.NDFlingHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public  class NDFlingAdapter  extends BaseAdapter {

	/**
	 * Returns zero, so an AdapterView bound to this adapter shows no rows; getItem, getItemId and
	 * getView likewise return empty defaults.
	 */
	public int getCount() {

		return 0;
	}

	
	public Object getItem(int position) {
		return null;
	}

	
	public long getItemId(int position) {
		return 0;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	/**
	 * Always returns true and ignores its layout, pool and position.
	 */
	public boolean makeView(NDElementLayout convertLayout, ExecutorService threadPool, int position){
		return true;
		
	}
	
	public void delayLoadImage(){
		
	}
	
	public NDFlingHandler getHandler(){
		
		return null;
	}
	
	public void showProgress(){
		Log.e(this.getClass().getName(), "showProgress:"+System.currentTimeMillis());
		
	}
	
	public void hideProgress(){
		Log.e(this.getClass().getName(), "hideProgress:"+System.currentTimeMillis());
		
	}
	
	/**
	 * A bitmap survives only if some ImageView under the given layout carries its key as a String
	 * tag. For example, with keys a, b, c and visible tags a, c, only b is recycled and removed.
	 */
	public void recycleBitmap(NDFlingGalleryLayout  flinggalleryLayout){
		if(this.getBitMapCache()!=null){
			List<String> stringTags=new ArrayList();
			List<String> deletetags=new ArrayList();
			findAllImageStringTag(stringTags,flinggalleryLayout);
			for (String string:stringTags) {
				Log.e(this.getClass().getName(), "string:"+string);
				
			}
			// Keys are collected into deletetags first and removed in a later pass, so the map is
			// not modified while its key set is being iterated.
			Iterator<String> it=this.getBitMapCache().keySet().iterator();
			while(it.hasNext()){
				String key= it.next();
				Log.e(this.getClass().getName(), "key:"+key);
				if(!stringTags.contains(key))
					deletetags.add(key);
			}
			Log.e(this.getClass().getName(), "key:---------------------------------------");
			
			for (String tag:deletetags) {
		
				Bitmap bitmap=this.getBitMapCache().get(tag);
				if(bitmap!=null)
					try{
	             bitmap.recycle();
	             // A collection is requested after each recycle, once per evicted bitmap.
	             System.gc();
	             Log.e(this.getClass().getName(), "do recycleBitmap:"+tag);
					}catch(Exception e){
						e.printStackTrace();
					}
					// The removal sits outside the null check, so a key mapped to null is still
					// evicted, and a bitmap is evicted even when recycle threw.
					this.getBitMapCache().remove(tag);
			}
			
			
		
			
		}
		
		
	}

	public Map<String, Bitmap> getBitMapCache() {
	
		return null;
	}
	/**
	 * 对移动到当前的Element进行处理
	 * @param elementLayout 当前的Element
	 * @param currentApkItemPosition 当前Item的位置
	 */
	public void  endSetCurrentPosition(NDElementLayout elementLayout, int currentApkItemPosition){
		
		
	}

	/**
	 * 输出Element中所有图片tag的log
	 * @param index
	 * @return void
	 */
	public void flingGalleryLog(NDElementLayout elementViews,int index) { 
		Log.e(this.getClass().getName(), "flingGalleryLog index:"+index);
		List<String> tags=new ArrayList();
		findAllImageStringTag(tags,elementViews);
		
		for (String string : tags) {
			Log.e(this.getClass().getName(), "log Image error!"+string);
		}
		
	}

	
	/**
	 * 递归寻找gallery
	 * @param viewGroup
	 * @return
	 */
	public static NDFlingGalleryLayout findFlingGalleryLayout(ViewGroup viewGroup){
		// The root itself is tested first, then children in index order, so the shallowest,
		// earliest match on that path is returned; null when no gallery exists anywhere below.
		if(viewGroup instanceof NDFlingGalleryLayout)
			return (NDFlingGalleryLayout )viewGroup;
		else{
			for(int i=0;i<viewGroup.getChildCount();i++){
				View view=viewGroup.getChildAt(i);
				if(view instanceof ViewGroup){
					NDFlingGalleryLayout flingView=findFlingGalleryLayout((ViewGroup)view);
					if(flingView!=null)
						return flingView;
				}
			}
		}
		return null;
		
	}
	public static ImageView findImageViewByStringTag(ViewGroup viewGroup,String tag){
		// Only ImageView children are compared, never the root, and the first match in depth-first
		// child order wins.
		for(int i=0;i<viewGroup.getChildCount();i++){
			View view=viewGroup.getChildAt(i);
			if(view instanceof ImageView){
				ImageView img=(ImageView) view;
				Object stag=view.getTag();
				if(stag!=null&&stag instanceof String){
						if(stag.equals(tag)){
							return img;
						}
					}
					
				}
			else if(view instanceof ViewGroup){
				ImageView img= findImageViewByStringTag((ViewGroup)view,tag);
				if(img!=null)
					return img;
			}
		}
		return null;
		
	}
	/**
	 * Same search as the String version but compares any tag with equals, so the tag's own equals
	 * decides matches; a null tag argument never matches.
	 */
	public static ImageView findImageViewByObjectTag(ViewGroup viewGroup,Object tag){
		for(int i=0;i<viewGroup.getChildCount();i++){
			View view=viewGroup.getChildAt(i);
			if(view instanceof ImageView){
				ImageView img=(ImageView) view;
				Object stag=view.getTag();
				if(stag!=null&&stag instanceof Object){
					if(stag.equals(tag)){
						return img;
					}
				}
				
			}
			else if(view instanceof ViewGroup){
				ImageView img= findImageViewByObjectTag((ViewGroup)view,tag);
				if(img!=null)
					return img;
			}
		}
		return null;
		
	}
	/**
	 * Appends to the caller's list in depth-first order; duplicate tags are added each time they
	 * occur and non-String tags are skipped.
	 */
	public static void findAllImageStringTag(List<String> tags,ViewGroup viewGroup){
		for(int i=0;i<viewGroup.getChildCount();i++){
			View  view=viewGroup.getChildAt(i);
			if(view instanceof ImageView){
				Object stag=view.getTag();
				if(stag!=null&&stag instanceof String){
					tags.add((String) stag);
				}
			}else if(view instanceof ViewGroup){
				findAllImageStringTag(tags,(ViewGroup)view);	
			}
		}
	}
	/**
	 * 递归查询
	 * @param viewGroup
	 * @param tag
	 * @return
	 */
	public static LinearLayout findLinearLayoutByStringTag(ViewGroup viewGroup,String tag){
		// Unlike the ImageView searches, the root is tested too, and a match needs both the
		// LinearLayout type and an equal String tag.
		Object stag=viewGroup.getTag();
		if(viewGroup instanceof LinearLayout &&stag!=null&&stag instanceof String&&stag.equals(tag)){
			return (LinearLayout) viewGroup;
		}else{
			for(int i=0;i<viewGroup.getChildCount();i++){
				View view=viewGroup.getChildAt(i);
				if(view instanceof ViewGroup){
					LinearLayout layout=findLinearLayoutByStringTag((ViewGroup)view,tag);
					if(layout!=null)
						return layout;
				}
			}
		}
		return null;

	}
	
	}
