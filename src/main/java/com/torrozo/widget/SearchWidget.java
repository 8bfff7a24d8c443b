/*
 * A search box that collects typed text and submits it after a pause. setSearchText appends text
 * to the display, records the result as pendingQuery and restarts a 3 second timer on
 * timeoutHandler. When message 1001 fires, handleMessage calls submit(null), which passes
 * pendingQuery to the callback's search unless it was the last one submitted. submit with a value
 * searches that value at once, and nothing is searched until setSearchCallback has supplied a
 * callback.
 */
package com.torrozo.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.search.ui.SearchClickListener;
import app.search.ui.SearchHandler;

import com.torrozo.BonatvSearchVideosActivity;
import com.torrozo.R;

public class SearchWidget extends LinearLayout {
	/**
	 * searchValueView是指定的TextView对象
	 */
	public TextView searchValueView;
	/**
	 * submitButton是指定的Button对象
	 */
	public Button submitButton;
	/**
	 * timeoutHandler是指定的SearchHandler对象
	 */
	public Handler timeoutHandler = new SearchHandler(this);
	/**
	 * callback是指定的SearchCallback对象
	 */
	public SearchCallback callback;
	/**
	 * 等待的查询串
	 */
	public String pendingQuery;
	/**
	 * 已经提交的查询串
	 */
	public String submittedQuery;
	/**
	 * SearchCallback接口实现
	 * 
	 *
	 */
	public interface SearchCallback {
		
	}
	
	/**
	 * 构造方法(非默认)
	 * @param context 为该对象设置xml信息的上下文环境
	 * @param attrs 创建布局的参数
	 */
	public SearchWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		
		RelativeLayout layer = (RelativeLayout) LayoutInflater.from(this.getContext()).inflate(R.layout.search_widget, null);
		layer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.addView(layer);
		
		searchValueView = (TextView) this.findViewById(R.id.tv_search_value);
		submitButton = (Button) this.findViewById(R.id.btn_search_submit);
		submitButton.setOnClickListener(new SearchClickListener(this));
	}
	/**
	 * 处理计时消息，到时提交等待的查询串
	 * @param widget 目标SearchWidget
	 * @param msg 信息
	 */
	public static void handleMessage(SearchWidget widget, Message msg) {
		switch(msg.what){
			// 执行计时器命令的具体描述
			case 1001:
				widget.submit(null);
				break;
			default:
				break;
		}
	}
	/**
	 * 首先调用Handler类的removeMessages，通过相应参数删除现有和将要发送到消息队列的符合条件的message，
	 * 然后调用sendEmptyMessageDelayed，发送对应参数的message
	 */
	public final void restartTimer() {
		
		// Removing the queued message first keeps a single timer alive, so the delay counts from
		// the last input: "a" at 0 s and "b" at 2 s submit "ab" at 5 s.
		timeoutHandler.removeMessages(1001);
		timeoutHandler.sendEmptyMessageDelayed(1001, 3000L);
	}
	/**
	 * 通过callback提交查询
	 * @param searchValue 检索字符串
	 */
	public final void submit(String searchValue) {
		
		//如果callback为空就返回
		if (callback == null) return;
		//如果检索字符串为空
		if (searchValue == null) {
			// submittedQuery takes the pendingQuery reference after each submit, so a timer firing
			// again with no new input does not search again; the callback must be a
			// BonatvSearchVideosActivity or the cast throws ClassCastException.
			if (submittedQuery != pendingQuery) {
				((BonatvSearchVideosActivity) callback).search(pendingQuery);
				searchValue = pendingQuery;
			} else
				return;
		} else {
			if (submittedQuery == searchValue) return;
			((BonatvSearchVideosActivity) callback).search(searchValue);
		}
		
		submittedQuery = searchValue;
	}
	/**
	 * 设置检索文本
	 * @param searchValueString 用于检索的字符串
	 */
	public void setSearchText(String searchValueString) {
		//判断文本检索框是否为空
		if (searchValueView == null) return;
		
		// Clearing happens only when text is shown and a query is pending, and the timer restarts
		// only when a callback is set.
		if (searchValueString == null) {
			// 清空检索内容并重新计时
			if (!"".equals(searchValueView.getText().toString()) && pendingQuery != null) {
				pendingQuery = null;
				searchValueView.setText("");
				if (callback != null)
					restartTimer();
			}
			return;
		}
		// Input is appended, so single key presses build up the query.
		searchValueView.setText(searchValueView.getText() + searchValueString);
		
		if (searchValueView.getText().equals(pendingQuery)) return;
		
		pendingQuery = searchValueView.getText().toString();
		restartTimer();
	}
	
	public void setSearchCallback(SearchCallback callback) {
		this.callback = callback;
	}
	
	public void setTypeFace(Typeface tf) {
		
		if (tf == null) return;
		
		if (searchValueView != null) {
			searchValueView.setTypeface(tf);
		}
		
	}
}
