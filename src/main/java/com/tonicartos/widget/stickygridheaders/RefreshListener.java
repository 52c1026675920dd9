/*
 * Pull-to-refresh handler that loads nothing: each refresh or load-more request tells the layout
 * it finished with status 0, after a fixed 5000 ms delay.
 */
package com.tonicartos.widget.stickygridheaders;

import android.os.Handler;
import android.os.Message;

public class RefreshListener implements PullToRefreshLayout.OnRefreshListener{

		/**
		 * Each Handler here is built without a Looper argument, so it binds to the calling thread,
		 * which needs a Looper.
		 */
		@Override
		public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
			
			// 下拉刷新操作
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// 千万别忘了告诉控件刷新完毕了哦！
					pullToRefreshLayout.refreshFinish(0);
				}
			}.sendEmptyMessageDelayed(0, 5000);
		}

		@Override
		public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
			// 加载操作
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// 千万别忘了告诉控件加载完毕了哦！
					pullToRefreshLayout.loadmoreFinish(0);
				}
			}.sendEmptyMessageDelayed(0, 5000);
		}
		
	}
