/*
 * Wraps the native HikMediaEditor library, which is loaded when the class initializes. Callers
 * take the lazily created singleton, set a listener and call StartEdit. The library later calls
 * MediaEditFinishCB, which logs the source path and result code and forwards them to the listener.
 */
package com.hikvision.mediaedit;

import android.util.Log;

public class HikMediaEditor{
	private static HikMediaEditor instance = null;
	public static HikMediaEditor getInstance() {
		if (instance == null) {
			instance = new HikMediaEditor();
		}
		return instance;
	}
	
	public interface MediaEditListener {
		void onFinish(String src, final int ret);
	}
	MediaEditListener listener = null; 
	public MediaEditListener getMediaEditListener() {
		return listener;
	}
	public void setMediaEditListener(MediaEditListener listener) {
		this.listener = listener;
	}

	/*
	 * src				原视频,也可以没有画面
	 * dest				生成新的视频
	 * config			其他参数配置
	 * length 			原视频时长
	 * screenWidth  	当前屏幕width 
	 */
	public native void StartEdit(String src, String dest, String config,
			int length, int screenWidth);

	// 由本地库回调，通知编辑结果
	private void MediaEditFinishCB(String src, final int ret) {
		Log.d("MediaEditor", src + " , result: " + ret);
		// With no listener set, the result is only logged.
		if (listener != null) {
			listener.onFinish(src, ret);
		}
	}
	/**
	 * The private constructor leaves getInstance as the only way to get an instance.
	 */
	private HikMediaEditor() {
	}
	static {
		try {
			System.loadLibrary("HikMediaEditor");
		} catch (Exception e) {
			 e.printStackTrace();
		}
	};
}
