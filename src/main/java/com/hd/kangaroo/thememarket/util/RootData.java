/*
 * Keeps one shared, lazily created list of the newest topics. add replaces its contents, the
 * getter hands out the live list, and destory drops both the list and the shared instance, so the
 * next getInstance builds a fresh one.
 */
package com.hd.kangaroo.thememarket.util;

import com.hd.kangaroo.thememarket.bean.NDNewTopic;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 
 * @description 存储最新主题的数据管理类
 * 
 *
 */
public class RootData {
	
	private static RootData data;
	
	private List<NDNewTopic> ndNewTopics;
	
	public RootData(){
		ndNewTopics = new ArrayList<NDNewTopic>();
	}
	
	public static RootData getInstance(){
		if(data == null){
			data = new RootData();
		}
		return data;
	}
	
	
	public void add(List<NDNewTopic> ndNewTopics){
		// A null argument leaves the stored topics as they are.
		if(ndNewTopics != null){
			this.ndNewTopics.clear();
			this.ndNewTopics.addAll(ndNewTopics);
		}
		
	}
	
	public List<NDNewTopic> getNdNewTopicsList(){
		return ndNewTopics;
	}
 
	
	public void destory(){
		ndNewTopics.clear();
		ndNewTopics = null;
		data = null;
	}
}
