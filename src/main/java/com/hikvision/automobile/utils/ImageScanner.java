/*
 * Collects media on a worker thread and hands the result back through a Handler built on the
 * calling thread, so each callback runs on the thread that started the scan. scanImages merges the
 * system media store's image and video rows into one cursor. scanMedia lists the files under three
 * of the app's download folders.
 */
package com.hikvision.automobile.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.hikvision.automobile.constant.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** 此类用于异步扫描图片和视频,并回调结果 */
public class ImageScanner {
	// 回调
	public interface ScanCompleteCallBack {
		public void scanComplete(Cursor cursor);
	}
	public interface ScanMediaCompleteCallBack {
		public void scanComplete(List<File> files);
	}

	private Context mContext;

	public ImageScanner(Context context) {
		this.mContext = context;
	}

	/** 异步扫描 , 传入一个回调函数 */
	public void scanImages(final ScanCompleteCallBack callback) {
		// A Handler made without a Looper binds to the calling thread, so scanImages must be
		// called from a thread with a Looper, usually the main one.
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				callback.scanComplete((Cursor) msg.obj);
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				ContentResolver mContentResolver = mContext
						.getContentResolver();
				Cursor mImageCursor = mContentResolver.query(mImageUri, null,
						null, null, null);
				Cursor mVideoCursor = mContentResolver.query(mVideoUri, null,
						null, null, null);
				// MergeCursor gives all image rows first, then all video rows; neither cursor is
				// closed here, so the callback owns the merged cursor.
				Cursor[] cursors = new Cursor[] { mImageCursor, mVideoCursor };
				Cursor merCur = new MergeCursor(cursors);
				Message msg = mHandler.obtainMessage();
				msg.obj = merCur;
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	public void scanMedia(final ScanMediaCompleteCallBack callback) {
		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				callback.scanComplete((List<File>) msg.obj);
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				List<File> files = new ArrayList<File>();
				// When external storage is not mounted, an empty list is still delivered, so the
				// callback always runs.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					String normalPath = Config.NORMAL_DOWNLOAD_PATH;
					String eventPath = Config.EVENT_DOWNLOAD_PATH;
					String imagePath = Config.IMG_DOWNLOAD_PATH;

					List<File> normalFiles = FileUtil.getAllFiles(new File(
							normalPath));
					List<File> eventFiles = FileUtil.getAllFiles(new File(
							eventPath));
					List<File> imageFiles = FileUtil.getAllFiles(new File(
							imagePath));
					// Files are listed in the order normal, event, then image folder.
					files.addAll(normalFiles);
					files.addAll(eventFiles);
					files.addAll(imageFiles);
				}
				Message msg = mHandler.obtainMessage();
				msg.obj = files;
				mHandler.sendMessage(msg);
			}
		}).start();
	}
}
