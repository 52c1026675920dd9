/*
 * Plays a video from a local download folder or streams it from a URL through a native player,
 * loops playback inside a cut window of up to 16 seconds, cuts that window and offers it for
 * upload. The surface callback calls startPlay, which picks playLocal or the permission-gated
 * playOnLine. The player's display and end callbacks post to a Handler, which moves the strip
 * cursor and jumps back to the window start. For streams, network chunks fill headBuffer first, go
 * to the player in one call, then pass through a temp file that ReadFileBytesThread feeds to the
 * player. onPause tears everything down according to playMode.
 */
package com.hikvision.automobile.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.adapter.ThumbGalleryAdapter;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.customview.SharePopupWindow;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.NetworkUtil;
import com.hikvision.automobile.utils.PreferencesUtils;
import com.hikvision.automobile.utils.ScreenUtil;
import com.hikvision.automobile.utils.StringUtil;
import com.hikvision.automobile.utils.WifiManagerHelper;
import com.hikvision.mediaedit.HikMediaEditor;
import com.youku.uploader.IUploadResponseHandler;
import com.youku.uploader.YoukuUploader;

import easypermissions.EasyPermissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;
import org.hik.np.NPClient;
import org.hik.np.NPClientCB;
import org.json.JSONException;
import org.json.JSONObject;

public class HikPlayClipActivity extends BaseActivity implements View.OnClickListener, NPClientCB.NPCMsgCB, NPClientCB.NPCDataCB, EasyPermissions.PermissionCallbacks {

    public static final String TAG = HikPlayClipActivity.class.getSimpleName();
    /**
     * Message type checked in onNPCMsg; when it arrives, head data still held in headBuffer is
     * handed to the player.
     */
    private static final int NPC_STREAM_CLOSE = 1;
    /**
     * Data type codes compared in onNPCData. Only NPC_DATA_MULTI carries bytes that reach the
     * player; the other types are only logged.
     */
    private static final int NPC_DATA_MULTI = 3;
    private static final int NPC_DATA_SDP = 0;
    private static final int NPC_DATA_VIDEO = 1;
    private static final int NPC_DATA_AUDIO = 2;
    private static final int NPC_DATA_HEAD = 4;
    /**
     * What-code the display callback posts for each frame. Its value 100 keeps it apart from the
     * play-mode values 0 and 2, which the same handler receives as end-of-file messages.
     */
    public static final int DISPLAY_CB = 100;
    /**
     * Play modes serve three purposes: they are the state stored in playMode, the what-code posted
     * by playEndCB, and the selector for the teardown branch in stopPlayer.
     */
    private static final int PLAY_MODE_STREAM_FILE = 2;
    private static final int PLAY_MODE_LOCAL_FILE = 0;
    /**
     * Milliseconds the surface click listener waits for a second tap before it treats the first
     * tap as a single click.
     */
    private static final int DOUBLE_CLICK_TIME = 300;
    /**
     * Request code for the token screen. onActivityResult matches it, stores the returned token
     * and starts the upload.
     */
    public static final int REQUEST_CODE_GET_YOUKU_TOKEN = 1;

    //---------------初始化播放器--------------
    private View svCover;
    private SurfaceView svPlayer;
    private SurfaceHolder shPlayer;
    private String filePath = "";
    // 播放库的port
    private int port = -1;
    private ImageButton ibCenterPlay;
    /**
     * Null whenever no playback is set up. stopPlayer and resetPlayer set it back to null after
     * freeing the port, and pauseOrResume reads null as "start afresh".
     */
    private Player player;
    /**
     * Mirrors the player's pause state. pausePlay, pausePlayAndBuffering and resumePlay each act
     * only when this flag shows a change is needed, and they flip it only after the player call
     * succeeds.
     */
    private boolean isPause;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private TextView tvCenterPlay;
    private ProgressBar pbBuffering;
    private NPClient npclient = null;
    /**
     * Set only by playLocal or playOnLine. It stays 0 (local) until one of them runs, so an early
     * onPause takes the local branch of stopPlayer.
     */
    private int playMode;
    /**
     * -1 while no network client exists. npcCreate returns a negative value on failure, and
     * stopPlayer resets the field after closing and destroying the client.
     */
    private int clientID = -1;
    /**
     * UTF-8 bytes of filePath followed by one zero byte. It is passed to npcSetMsgCallBack and
     * npcOpen.
     */
    private byte[] szUrl = null;
    /**
     * Clip length in whole seconds. It limits the cut window, sets how many thumbnails exist (one
     * per 4 seconds) and decides whether startCut cuts or shares the whole file (16 seconds or
     * less).
     */
    private long fileTotalSeconds = 0;
    /**
     * Whole seconds played. It is saved when the surface is destroyed or the activity pauses. On
     * the first frame of the next playback, setProgressValue seeks back to it.
     */
    private int playedTime = 0;
    private ReadFileBytesThread readFileBytesThread;

    /**
     * Ties playback to the surface lifecycle: a new surface starts playback, and a destroyed one
     * records the position reached.
     */
    SurfaceHolder.Callback surfaceCallBack = new SurfaceHolder.Callback() {

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            HikLog.debugLog(TAG, "surfaceDestroyed");
            if (player != null) {
                // Saved before the surface goes away so that the first frame of the next playback
                // can seek back to this second.
                playedTime = player.getPlayedTime(port);
                HikLog.debugLog(TAG, "getPlayedTime = " + playedTime);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            HikLog.debugLog(TAG, "surfaceCreated");
            // startCut sets isGotoShare. After that, a recreated surface does not restart the clip
            // behind the share popup.
            if (!isGotoShare) {
                startPlay();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            HikLog.debugLog(TAG, "surfaceChanged");
        }
    };
    /**
     * Temp file for stream data that arrives after the head buffer. onNPCData appends to it
     * through one stream, and ReadFileBytesThread reads it back through a second stream on the
     * same file.
     */
    private String tmpPath = Config.CACHE_PATH + "tmp.txt";
    private File tmpFile;
    private FileInputStream tmpFileInputStream;
    private FileOutputStream tmpFileOutputStream;
    private AudioManager audioManager;
    private String playBuffer = "";
    /**
     * True while no first tap is pending. The surface click listener clears it on the first tap
     * and sets it again when a second tap or the timer resolves the gesture.
     */
    private boolean waitDouble = true;
    private boolean isGotoShare = false;
    /**
     * Megabytes the player's source buffer must hold before a buffering pause ends. While it is 0,
     * ReadFileBytesThread skips the whole pause-and-resume block.
     */
    private int playBufferSize = 0;
    /**
     * True when the reader thread may start a buffering pause. It is false after a pause has
     * begun, until the resume condition is met.
     */
    private boolean startBuffering = true;
    /**
     * Set by onNPCMsg when the network stream ends. The reader thread then resumes playback right
     * away instead of waiting for buffered data.
     */
    private boolean streamClosed = false;
    /**
     * startPlay resets this flag. setProgressValue uses it to hide the spinner and do the one-time
     * seek to playedTime on the first displayed frame only.
     */
    private boolean isFirstFrame = true;

    //---------------初始化剪切控件--------------
    private RelativeLayout rlVideoThumbs;
    private RecyclerView rvVideoThumbs;
    private ThumbGalleryAdapter mAdapter;
    /**
     * Paths of thumbnail images, one for each 4 seconds of video. The adapter shows this list, and
     * createThumbnailsFromVideo changes it only through runOnUiThread.
     */
    private List<String> mVideoThumbs = new ArrayList<String>();
    private LinearLayout llVideoCursor;
    /**
     * Cursor that slides over the strip by a quarter of an item width for each played second,
     * since one item stands for 4 seconds.
     */
    private ImageView ivThumbCursor;
    private LinearLayout llThumbClip;
    private LinearLayout llShareBottom;
    // 裁剪的开始和结束的秒数
    private int mCutStartSecond = 0;
    /**
     * The window defaults to 0–16 seconds. The scroll listener moves it only when the file is
     * longer than 16 seconds, and the loop check in setProgressValue uses the end value.
     */
    private int mCutEndSecond = 16;
    /**
     * Last played second the cursor was animated for. Display callbacks come once per frame, so
     * this keeps each second to one animation.
     */
    private int mAnimationTime = 0;
    /**
     * Output of the cut and the file the upload sends. For clips of 16 seconds or less, startCut
     * points it at the source file instead.
     */
    private String cutDesPath = Config.CACHE_PATH + "clip_des.mp4";
    private String cutTmpPath = Config.CACHE_PATH + "clip_tmp.mp4";
    private SharePopupWindow sharePopup;
    private TextView tvUploadValue;
    private ProgressBar pbUpload;
    private YoukuUploader uploader;

    /**
     * The player calls this at end of file. Posting playMode moves the work to the UI thread,
     * where setEndValue jumps back to the cut window start.
     */
    private PlayerCallBack.PlayerPlayEndCB playEndCB = new PlayerCallBack.PlayerPlayEndCB() {
        public void onPlayEnd(int nPort) {
            HikLog.debugLog(TAG, "playEndCB");
            myHandler.sendEmptyMessage(playMode);
        }
    };

    private PlayerCallBack.PlayerFileRefCB fileRefCB = new PlayerCallBack.PlayerFileRefCB() {
        @Override
        public void onFileRefDone(int nPort) {
            HikLog.debugLog(TAG, "file ref done with port:" + nPort);
        }
    };

    /**
     * Called for each decoded frame. Posting DISPLAY_CB hands cursor movement and the loop check
     * to setProgressValue on the UI thread.
     */
    private PlayerCallBack.PlayerDisplayCB displayCB = new PlayerCallBack.PlayerDisplayCB() {
        public void onDisplay(int nPort, byte[] pBuf, int nSize, int nWidth, int nHeight,
                              int nStamp, int nType, int nReserved) {
            myHandler.sendEmptyMessage(DISPLAY_CB);
        }
    };
    /**
     * Gathers the first stream data, up to 2 MB, so the player receives one large block to start
     * from. It is handed over once more than 1.5 MB has arrived or the stream closes, then set to
     * null.
     */
    private byte[] headBuffer = new byte[2 * 1024 * 1024];
    private int headByteLength = 0;
    /**
     * True until the head block is handed to the player. After that, onNPCData sends stream chunks
     * to the temp file.
     */
    private boolean isHeadData = true;

    /**
     * Holds the activity weakly so a queued message does not keep a finished screen in memory.
     * Messages that arrive after the activity has been collected are dropped.
     */
    private static class MyHandler extends Handler {
        WeakReference<HikPlayClipActivity> mActivity;

        MyHandler(HikPlayClipActivity activity) {
            mActivity = new WeakReference<HikPlayClipActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HikPlayClipActivity theActivity = mActivity.get();
            if (theActivity != null) {
                switch (msg.what) {
                    // End-of-file messages carry the play mode as their what-code. Both modes loop
                    // back to the window start.
                    case PLAY_MODE_LOCAL_FILE:
                    case PLAY_MODE_STREAM_FILE:
                        theActivity.setEndValue();
                        break;
                    case DISPLAY_CB:
                        theActivity.setProgressValue();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so it binds to the main looper
     * and its messages run on the UI thread.
     */
    private MyHandler myHandler = new MyHandler(this);

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen off pauses playback, and unlocking (USER_PRESENT) resumes it.
            // ACTION_SCREEN_ON is registered but matches none of these branches.
            if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                HikLog.debugLog(TAG, action);
                pausePlay();
            } else if (action.equalsIgnoreCase(Intent.ACTION_USER_PRESENT)) {
                HikLog.debugLog(TAG, action);
                resumePlay();
            } else if ("disconnect_shutdown".equalsIgnoreCase(action)) {
                showToastWarning(HikPlayClipActivity.this, getString(R.string.camera_not_connected));
                if (playMode == PLAY_MODE_STREAM_FILE) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hik_play_clip);
        // Order matters. initPlayer registers the surface callback that calls startPlay, and
        // startPlay uses filePath from initData and the labels from initViews.
        initData();
        initViews();
        initPlayer();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction("disconnect_shutdown");
        // Unregistered in onDestroy.
        registerReceiver(mReceiver, filter);
    }

    private void initData() {
        filePath = getIntent().getStringExtra("mediaPath");
        HikLog.debugLog(TAG, "filePath = " + filePath);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private void initViews() {
        // 标题栏
        initTitleBar(getString(R.string.video_clip));
        // The back button is hidden. The Cancel button in the bottom bar finishes the screen
        // instead.
        findViewById(R.id.ib_back).setVisibility(View.INVISIBLE);
        tvCurrentTime = (TextView) findViewById(R.id.tv_current_time);
        // Both labels show the cut window, not the playback position. They start at 0 and 16
        // seconds until the strip is scrolled or playLocal reads a shorter length.
        tvCurrentTime.setText(StringUtil.formatLongToTimeStr(mCutStartSecond));
        tvTotalTime = (TextView) findViewById(R.id.tv_total_time);
        tvTotalTime.setText(StringUtil.formatLongToTimeStr(mCutEndSecond));
        //视频缩略图
        rlVideoThumbs = (RelativeLayout) findViewById(R.id.rl_video_thumbs);
        rvVideoThumbs = (RecyclerView) findViewById(R.id.rv_video_thumbs);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // 设置横向
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvVideoThumbs.setLayoutManager(linearLayoutManager);
        mAdapter = new ThumbGalleryAdapter(this, mVideoThumbs);
        rvVideoThumbs.setAdapter(mAdapter);
        // 设置滚动监听器
        rvVideoThumbs.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Files of 16 seconds or less have a fixed window covering the whole file, so
                // scroll events change nothing for them.
                if (fileTotalSeconds > 16) {
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            //滚动停止时，按当前位置更新剪切的开始和结束时间
                            mCutStartSecond = getCutStartTime2();
                            // The end is capped at the file length. With a 50-second file and a
                            // start of 40, the end is min(50, 56) = 50, which gives a 10-second
                            // window.
                            mCutEndSecond = Math.min((int) fileTotalSeconds, mCutStartSecond + 16);
                            tvCurrentTime.setText(StringUtil.formatLongToTimeStr(mCutStartSecond));
                            tvTotalTime.setText(StringUtil.formatLongToTimeStr(mCutEndSecond));
                            // Seeks to the new start and resumes, so the chosen window plays right
                            // after the scroll settles.
                            startPlayAtTime(mCutStartSecond);
                            break;
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            //拖动时暂停播放
                            pausePlay();
                            //移动时清除游标动画
                            ivThumbCursor.clearAnimation();
                            break;
                        case RecyclerView.SCROLL_STATE_SETTLING:
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        //视频剪切游标
        ivThumbCursor = (ImageView) findViewById(R.id.iv_thumb_cursor);
        //剪切纵向LinearLayout
        llThumbClip = (LinearLayout) findViewById(R.id.ll_thumb_clip);
        llShareBottom = (LinearLayout) findViewById(R.id.ll_share_bottom);
        findViewById(R.id.btn_share_cancel).setOnClickListener(this);
        findViewById(R.id.btn_share_clip).setOnClickListener(this);
    }


    private void initPlayer() {
        //中间播放按钮
        ibCenterPlay = (ImageButton) findViewById(R.id.btn_center_play);
        ibCenterPlay.setOnClickListener(this);
        tvCenterPlay = (TextView) findViewById(R.id.tv_center_play);
        // 缓冲进度条
        pbBuffering = (ProgressBar) findViewById(R.id.pb_buffering);
        svCover = findViewById(R.id.sv_cover);
        // 播放view
        svPlayer = (SurfaceView) findViewById(R.id.sv_player);
        int screenWidth = ScreenUtil.getScreenWidth(this);
        // The cover and the player get a 16:9 box across the screen width; a 1080-pixel width
        // gives a height of 1080 * 9 / 16 = 607.
        svCover.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth
                * 9 / 16));
        svPlayer.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth
                * 9 / 16));
        shPlayer = svPlayer.getHolder();
        // Playback is not started here. surfaceCreated starts it once the holder is ready, and
        // surfaceDestroyed saves the position.
        shPlayer.addCallback(surfaceCallBack);
        svPlayer.setEnabled(true);
        // Taps on the video go through the single/double tap detector. Only a double tap toggles
        // play and pause.
        svPlayer.setOnClickListener(singleAndDoubleClickListener);
    }

    /**
     * Loops at end of file. Pausing first is needed because startPlayAtTime resumes through
     * resumePlay, which acts only while isPause is true.
     */
    private void setEndValue() {
        pausePlay();
        startPlayAtTime(mCutStartSecond);
    }

    /**
     * Runs for every displayed frame. It finishes first-frame setup, moves the strip cursor one
     * second at a time and jumps back to the window start once playback passes the window end.
     */
    private void setProgressValue() {
        boolean success;
        if (player != null) {
            if (isFirstFrame) {
                pbBuffering.setVisibility(View.GONE);
                isFirstFrame = false;
                // Applies only when a position was saved by surfaceDestroyed or onPause. For
                // non-http paths it seeks to that second (times 1000 for milliseconds) and
                // resumes.
                if (playedTime != 0) {
                    pausePlay();
                    if (player != null && !filePath.toLowerCase(Locale.US).startsWith("http://")) {
                        HikLog.debugLog(TAG, "setPlayedTimeEx: " + playedTime);
                        success = player.setPlayedTimeEx(port, (playedTime * 1000));
                        HikLog.debugLog(TAG, "setPlayedTimeEx:" + success);
                        if (!success) {
                            int errorCode = player.getLastError(port);
                            HikLog.debugLog(TAG, "setPlayedTimeEx " + errorCode);
                        }
                        resumePlay();
                    }
                }
            }
            // Whole seconds played. It drives both the cursor step and the loop check below.
            int time = player.getPlayedTime(port);
            // Animates only when the second changes and the offset from the window start lies
            // between 1 and min(16, length). With start 10 and time 13, the cursor slides from 2
            // to 3 quarter-item widths.
            if (time != mAnimationTime && (time - mCutStartSecond <= Math.min(16, fileTotalSeconds)) && time - mCutStartSecond - 1 >= 0) {
                int perFrameWidth = getResources().getDimensionPixelSize(R.dimen.thumb_gallery_item_width) / 4;
                TranslateAnimation animation = new TranslateAnimation((time - mCutStartSecond - 1) * perFrameWidth, (time - mCutStartSecond) * perFrameWidth, 0, 0);
                // One second of linear motion spans one played second. setFillAfter keeps the
                // cursor at its end point until the next step.
                animation.setDuration(1000);
                animation.setInterpolator(new LinearInterpolator());
                animation.setFillAfter(true);
                ivThumbCursor.startAnimation(animation);
                mAnimationTime = time;
            }
            if (mCutEndSecond != 0) {
                // Loop rule: with a window of 10–26, playback reaching second 27 is paused and
                // sent back to second 10.
                if (time > mCutEndSecond) {
                    pausePlay();
                    startPlayAtTime(mCutStartSecond);
                }
            }
        }
    }

    /**
     * Prefers a downloaded copy, looked up by file name first in the event folder and then in the
     * normal folder. The original path is streamed only when neither copy exists.
     */
    public void startPlay() {
        svCover.setVisibility(View.GONE);
        pbBuffering.setVisibility(View.VISIBLE);
        isFirstFrame = true;
        isPause = false;
        ibCenterPlay.setVisibility(View.GONE);
        tvCenterPlay.setVisibility(View.GONE);
        String fileName = FileUtil.getFileNameWithType(filePath);
        String localEventPath = Config.EVENT_DOWNLOAD_PATH + fileName;
        boolean localEventExists = FileUtil.fileExists(localEventPath);
        String localNormalPath = Config.NORMAL_DOWNLOAD_PATH + fileName;
        boolean localNormalExists = FileUtil.fileExists(localNormalPath);
        if (localEventExists) {
            filePath = localEventPath;
            playLocal();
        } else if (localNormalExists) {
            filePath = localNormalPath;
            playLocal();
        } else {
            preparePlayOnLine();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_center_play:
                pauseOrResume();
                break;
            case R.id.btn_share_cancel:
                finish();
                break;
            case R.id.btn_share_clip:
                startCut(mCutStartSecond, mCutEndSecond);
                break;
            // The phone's network decides the route. On Wi-Fi the user is first asked to drop that
            // network; with mobile data a data-use warning comes first; otherwise the flow goes
            // straight to the token lookup.
            case R.id.btn_youku_share:
                if (NetworkUtil.isDeviceWifiConnected(this)) {
                    showDisconnectDialog();
                } else if (NetworkUtil.isMobileNetworkAvailable(this)) {
                    showYoukuUploadDialog();
                } else {
                    gotoGetYoukuTokenActivity();
                }
                break;
            default:
                break;
        }
    }

    /**
     * On confirm, disables the current Wi-Fi network, then continues with the same mobile-data
     * check that onClick uses.
     */
    private void showDisconnectDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
        ((TextView) v.findViewById(R.id.confirm_title)).setText(R.string.dialog_title_alert);
        ((TextView) v.findViewById(R.id.confirm_content)).setText(getString(R.string.share_to_disconnect_device));
        v.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
            }
        });
        v.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiManagerHelper.getInstance().disableCurrentNetwork();
                dismissCustomDialog();
                if (NetworkUtil.isMobileNetworkAvailable(HikPlayClipActivity.this)) {
                    showYoukuUploadDialog();
                } else {
                    gotoGetYoukuTokenActivity();
                }
            }
        });
        showCustomDialog(v, R.style.CustomDialog, null, null, null, true);
    }

    /**
     * With no player, for example after onPause freed it or a setup step failed, a tap starts
     * playback again from the beginning.
     */
    private void pauseOrResume() {
        if (player == null) {
            startPlay();
        } else if (isPause) {
            // 继续播放
            resumePlay();
        } else {
            // 暂停播放
            pausePlay();
        }
    }

    /**
     * pause(port, 1) pauses, and resumePlay uses pause(port, 0). The flag and the "paused" label
     * change only when the call succeeds, so isPause follows the last successful call.
     */
    private void pausePlay() {
        boolean success;
        if (player != null && !isPause) {
            success = player.pause(port, 1);
            if (!success) {
                int errorCode = player.getLastError(port);
                HikLog.debugLog(TAG, "pause failed: error code is " + errorCode);
            } else {
                isPause = true;
                tvCenterPlay.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same as pausePlay, but shows the buffering spinner instead of the paused label.
     * ReadFileBytesThread calls it through runOnUiThread when the player's source buffer runs low.
     */
    private void pausePlayAndBuffering() {
        boolean success;
        if (player != null && !isPause) {
            success = player.pause(port, 1);
            if (!success) {
                int errorCode = player.getLastError(port);
                HikLog.debugLog(TAG, "pause failed: error code is " + errorCode);
            } else {
                isPause = true;
                pbBuffering.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears every overlay on success, whether playback was paused by the user, by buffering or by
     * a seek.
     */
    private void resumePlay() {
        boolean success;
        if (player != null && isPause) {
            success = player.pause(port, 0);
            if (!success) {
                int errorCode = player.getLastError(port);
                HikLog.debugLog(TAG, "resume failed: error code is " + errorCode);
            } else {
                isPause = false;
                ibCenterPlay.setVisibility(View.GONE);
                tvCenterPlay.setVisibility(View.GONE);
                pbBuffering.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Streaming writes a temp file in the cache folder, so storage permission is checked first.
     * Request code 3 sends a later grant back to playOnLine through onPermissionsGranted.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void preparePlayOnLine() {
        String[] permissionArray = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, permissionArray)) {
            playOnLine();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_write_storage_denied), 3, permissionArray);
        }
    }

    /**
     * Builds the stream pipeline. It prepares the temp file and its two streams, opens a player
     * port in stream mode with a 20 MB buffer, starts display and sound, opens the network client
     * for filePath and starts the reader thread. A failure in the mode, open or play step frees
     * the port and stops.
     */
    public void playOnLine() {
        boolean success;
        //播放在线视频
        try {
            File tmpDir = new File(Config.CACHE_PATH);
            if (!tmpDir.exists()) {
                success = tmpDir.mkdirs();
                if (!success) {
                    HikLog.debugLog(TAG, "mkdirs() return false");
                }
            }
            tmpFile = new File(tmpPath);
            // Any old temp file is deleted and a new empty one is created, so data from an earlier
            // stream is never fed to the player.
            if (tmpFile.exists()) {
                FileUtil.deleteFile(tmpFile);
            }
            if (!tmpFile.exists()) {
                success = tmpFile.createNewFile();
                if (!success) {
                    HikLog.debugLog(TAG, "createNewFile() return false");
                }
            }
            // The input stream reads from the start of the file while the output stream appends
            // chunks, so the reader sees data in arrival order.
            tmpFileInputStream = new FileInputStream(tmpFile);
            tmpFileOutputStream = new FileOutputStream(tmpFile);
        } catch (IOException e) {
            e.printStackTrace();
            showToastFailure(this, getString(R.string.file_err));
            return;
        }
        // Head buffering starts over for each stream, because a previous run sets headBuffer to
        // null after handing it off.
        headBuffer = new byte[2 * 1024 * 1024];
        headByteLength = 0;
        isHeadData = true;
        // Set before any early return below, so onPause still uses the stream teardown, which
        // closes the temp streams opened above.
        playMode = PLAY_MODE_STREAM_FILE;
        // 得到播放的库实例
        player = Player.getInstance();
        HikLog.debugLog(TAG, "player version is " + player.getSdkVersion());
        npclient = NPClient.getInstance();
        NPClient.NPCSignalProtocol NPCProtocol = new NPClient.NPCSignalProtocol();
        if ((player != null) && (npclient != null) && (NPCProtocol != null)) {
            clientID = npclient.npcCreate(filePath, NPClient.NPCSignalProtocol.NPC_PRO_AUTO);
            if (clientID < 0) {
                HikLog.errorLog(TAG, "startPlay npcCreate fail clientID=" + clientID);
            } else {
                // 获得port
                port = player.getPort();
                // Only ports 0–15 are accepted. Outside that range, setup stops here.
                if (port < 0 || port > 15) {
                    return;
                }
                // 设置播放结束回调
                success = player.setFileEndCB(port, playEndCB);
                HikLog.debugLog(TAG, "set tmpFile end callback result is " + success);
                if (!success) {
                    int errorCode = player.getLastError(port);
                    HikLog.errorLog(TAG, "set tmpFile end callback error code is " + errorCode);
                }
                // 以流的方式打开
                success = player.setStreamOpenMode(port, 1);
                HikLog.debugLog(TAG, "set stream mode result is " + success);
                if (!success) {
                    int errorCode = player.getLastError(port);
                    HikLog.errorLog(TAG, "setStreamModeResult error code is " + errorCode);
                    resetPlayer();
                    return;
                }

                //一次申请20M缓冲区
                success = player.openStream(port, null, 40, 20 * 1024 * 1024);
                HikLog.debugLog(TAG, "open stream result is " + success);
                if (!success) {
                    int errorCode = player.getLastError(port);
                    HikLog.errorLog(TAG, "openStreamResult error code is " + errorCode);
                    resetPlayer();
                    return;
                }
                // A hard-decode failure is only logged, and setup carries on.
                if (!player.setHardDecode(port, 1)) {
                    int errorCode = player.getLastError(port);
                    HikLog.errorLog(TAG, "setHardDecode error code is " + errorCode);
                }
                //设置显示回调
                success = player.setDisplayCB(port, displayCB);
                HikLog.debugLog(TAG, "set display callback result is " + success);
                if (!success) {
                    int errorCode = player.getLastError(port);
                    HikLog.errorLog(TAG, "set display callback error code is " + errorCode);
                }
                // 播放音频
                success = player.playSound(port);
                HikLog.debugLog(TAG, "play sound result is " + success);
                if (!success) {
                    int errorCode = player.getLastError(port);
                    HikLog.errorLog(TAG, "play sound error code is " + errorCode);
                }
                success = player.adjustWaveAudio(port, 100);
                HikLog.debugLog(TAG, "set volume result is " + success);
                if (!success) {
                    int errorCode = player.getLastError(port);
                    HikLog.errorLog(TAG, "set volume error code is " + errorCode);
                }
                // 播放在port对应的surfaceview中
                success = player.play(port, shPlayer);
                Log.i(TAG, "play result is " + success);
                if (!success) {
                    int errorCode = player.getLastError(port);
                    Log.i(TAG, "play error code is " + errorCode);
                    resetPlayer();
                    return;
                }

                if (filePath != null) {
                    // filePath转为utf-8编码，末尾补0
                    byte[] szUrlOld = filePath.getBytes(Charset.forName("UTF-8"));
                    try {
                        szUrl = new byte[szUrlOld.length + 1];
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    for (int i = 0; i < szUrlOld.length; i++) {
                        szUrl[i] = szUrlOld[i];
                        HikLog.infoLog(TAG, "NPCCreate szUrl[" + i + "]=" + szUrl[i]);
                    }
                    szUrl[szUrl.length - 1] = 0;
                }
                // npcOpen runs only after the message callback is set. If either step fails, the
                // reader thread is never started.
                int nRet = npclient.npcSetMsgCallBack(clientID, this, szUrl);
                if (nRet != 0) {
                    HikLog.errorLog(TAG, "startPlay npcSetMsgCallBack fail nRet=" + nRet);
                } else {
                    nRet = npclient.npcOpen(clientID, this, szUrl);
                    if (nRet != 0) {
                        HikLog.errorLog(TAG, "startPlay npcOpen fail nopen=" + nRet);
                    } else {
                        // For PS packaging, the length comes from FileUtil. If that gives 0, a
                        // background request reads the companion ".thm" file at the same URL and
                        // takes the length from its header bytes.
                        if(Constant.PACKAGE_FORMAT.equalsIgnoreCase("PS")){
                            int seconds = FileUtil.getVideoSeconds(filePath);
                            if(seconds != 0){
                                fileTotalSeconds = seconds;
                                tvTotalTime.setText(StringUtil.formatLongToTimeStr(seconds));
                            }else{
                                // The network request runs off the UI thread. Its failure toast
                                // and getVideoTime's label update are posted back with
                                // runOnUiThread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean result = getThumbnailFromWeb(filePath.replace(".mp4", ".thm"));
                                        HikLog.debugLog(TAG,"getThumbnailFromWeb result is " + result);
                                        if(!result){
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showToastFailure(HikPlayClipActivity.this,getString(R.string.get_file_length_failed));
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        }
                        // Buffering state is reset before the reader starts. The reader waits
                        // while player is null and feeds the temp file once data is written.
                        startBuffering = true;
                        streamClosed = false;
                        readFileBytesThread = new ReadFileBytesThread();
                        readFileBytesThread.start();
                    }
                }
            }
        } else {
            HikLog.errorLog(TAG, "startPlay player == null  || npclient == null || NPCProtocol == null");
        }
    }

    /**
     * Releases only the player port after a failed setup step. It does not close the network
     * client or the temp file streams.
     */
    private void resetPlayer() {
        if (player != null) {
            player.freePort(port);
            port = -1;
            player = null;
        }
    }

    /**
     * Opens the file directly on a port. Unlike the stream path, failed steps are only logged and
     * setup continues; only a bad port stops it. It ends by building the thumbnail strip.
     */
    private void playLocal() {
        playMode = PLAY_MODE_LOCAL_FILE;
        boolean success;
        // 得到播放的库实例
        player = Player.getInstance();
        HikLog.debugLog(TAG, "player version is " + player.getSdkVersion());
        // 获得port
        port = player.getPort();
        if (port < 0 || port > 15) {
            return;
        }
        // 设置播放结束回调
        success = player.setFileEndCB(port, playEndCB);
        HikLog.debugLog(TAG, "set tmpFile end callback result is " + success);
        if (!success) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "set tmpFile end callback error code is " + errorCode);
        }
        success = player.setFileRefCB(port, fileRefCB);
        HikLog.debugLog(TAG, "set tmpFile ref callback result is " + success);
        if (!success) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "set tmpFile ref callback error code is " + errorCode);
        }
        success = player.openFile(port, filePath);
        HikLog.debugLog(TAG, "open tmpFile result is " + success);
        if (!success) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "open tmpFile error code is " + errorCode);
        }
        if (!player.setHardDecode(port, 1)) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "setHardDecode error code is " + errorCode);
        }
        //获取文件总秒数
        long seconds = player.getFileTime(port);
        fileTotalSeconds = seconds;
        if(seconds < 16){
            tvTotalTime.setText(StringUtil.formatLongToTimeStr(seconds));
        }
        //设置显示回调
        success = player.setDisplayCB(port, displayCB);
        HikLog.debugLog(TAG, "set display callback result is " + success);
        if (!success) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "set display callback error code is " + errorCode);
        }
        // 播放音频
        success = player.playSound(port);
        HikLog.debugLog(TAG, "play sound result is " + success);
        if (!success) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "play sound error code is " + errorCode);
        }
        success = player.adjustWaveAudio(port, 100);
        HikLog.debugLog(TAG, "set volume result is " + success);
        if (!success) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "set volume error code is " + errorCode);
        }
        // 播放在port对应的surfaceview中
        success = player.play(port, shPlayer);
        HikLog.debugLog(TAG, "play result is " + success);
        if (!success) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "play error code is " + errorCode);
        }

        // Runs after fileTotalSeconds is set above, because the thumbnail count comes from it.
        createThumbnailsFromVideo();
    }

    /**
     * Saves the position, then releases everything for the current mode. When the surface comes
     * back, surfaceCreated starts playback afresh and the first frame seeks to the saved second.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (player != null) {
            playedTime = player.getPlayedTime(port);
        }
        stopPlayer(playMode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    /**
     * The token is stored under "youku_access_token", so later uploads reuse it without opening
     * the token screen again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            switch (requestCode) {
                case REQUEST_CODE_GET_YOUKU_TOKEN:
                    if (resultCode == RESULT_OK) {
                        String accessToken = data.getStringExtra("access_token");
                        PreferencesUtils.putString(this, "youku_access_token", accessToken);
                        startYoukuUpload(accessToken);
                    }
                    break;
            }
        }
    }

    /**
     * Teardown order for both modes: the display callback is cleared first so no more frame
     * messages are posted, then stop, disable hard decode, close, and free the port. The stream
     * branch first closes and destroys the network client and stops the reader thread. Only then
     * does it close the temp streams and reset the player buffer.
     */
    private void stopPlayer(int playMode) {
        boolean success;
        switch (playMode) {
            case PLAY_MODE_LOCAL_FILE:
                if (player != null) {
                    player.setDisplayCB(port, null);
                    success = player.stop(port);
                    HikLog.debugLog(TAG, "play end result:" + success);
                    success = player.setHardDecode(port, 0);
                    HikLog.debugLog(TAG, "set hard decode result:" + success);
                    success = player.closeFile(port);
                    HikLog.debugLog(TAG, "play close result:" + success);
                    success = player.freePort(port);
                    HikLog.debugLog(TAG, "free port result:" + success);
                    player = null;
                    port = -1;
                }
                break;
            case PLAY_MODE_STREAM_FILE:
                if (npclient != null) {
                    npclient.npcClose(clientID);   //close stream
                    npclient.npcDestroy(clientID);
                    clientID = -1;
                }
                if (readFileBytesThread != null) {
                    readFileBytesThread.stopData();
                }
                try {
                    if (tmpFileInputStream != null) {
                        tmpFileInputStream.close();
                    }
                    if (tmpFileOutputStream != null) {
                        tmpFileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (player != null) {
                    success = player.resetBuffer(port, 1);
                    HikLog.debugLog(TAG, "reset buffer result is " + success);
                    player.setDisplayCB(port, null);
                    success = player.stop(port);
                    HikLog.debugLog(TAG, "play end result:" + success);
                    success = player.setHardDecode(port, 0);
                    HikLog.debugLog(TAG, "set hard decode result:" + success);
                    success = player.closeStream(port);
                    HikLog.debugLog(TAG, "play close result:" + success);
                    success = player.freePort(port);
                    HikLog.debugLog(TAG, "free port result:" + success);
                    player = null;
                    port = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the first 14 bytes of the URL and passes them to getVideoTime. It returns false on a
     * non-200 status, an empty read, a rejected header or an IOException, and the connection is
     * closed on every path.
     */
    private boolean getThumbnailFromWeb(String urlString) {
        boolean success = true;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            // Connecting waits up to 10 seconds, and each read up to 6 seconds.
            conn.setConnectTimeout(10000);// 设置超时时间为10秒
            conn.setReadTimeout(6000);
            conn.setDoInput(true);
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                // 得到输入流
                InputStream is = conn.getInputStream();
                byte[] buffer = new byte[14];
                int length = is.read(buffer);
                is.close();
                if(length > 0){
                    boolean result = getVideoTime(buffer);
                    if(result){
                        conn.disconnect();
                    }else{
                        conn.disconnect();
                        success = false;
                    }
                }else{
                    conn.disconnect();
                    success = false;
                }
            }else{
                conn.disconnect();
                success = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (conn != null) {
                conn.disconnect();
            }
            success = false;
        }
        return success;
    }

    /**
     * 从视频数据码流中获取时间
     */
    private boolean getVideoTime(byte[] data){
        boolean success = false;
        try{
            if(data.length < 14){
                HikLog.errorLog(TAG,"data length is not correct!");
            }else{
                byte[] startByte = new byte[]{data[3],data[2]};
                int startValue = Integer.valueOf(StringUtil.bytes2HexString(startByte),16);
                int start = 58111;//0xE2FF
                if(startValue != start){
                    HikLog.errorLog(TAG,"start code is not correct!");
                }else{
                    byte[] time = new byte[]{data[10],data[11],data[12],data[13]};
                    final int milliseconds = Integer.valueOf(StringUtil.bytes2HexString(time),16);
                    HikLog.debugLog(TAG,"video time is " + milliseconds);
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            // Rounded to the nearest second, so 15500 ms becomes 16 s. It runs
                            // later on the UI thread, after this method has already returned true.
                            fileTotalSeconds = Math.round(milliseconds / 1000.0);
                            tvTotalTime.setText(StringUtil.formatLongToTimeStr(Math.round(milliseconds / 1000.0)));
                        }
                    });
                    success = true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Only NPC_DATA_MULTI data is used. Early chunks collect in headBuffer until more than 1.5 MB
     * has arrived, then go to the player in one inputData call. Later chunks are appended to the
     * temp file for ReadFileBytesThread.
     */
    @Override
    public void onNPCData(int nClientID, int nDataType, byte[] byData, int nDataLen, byte[] _byUrl) {
        switch (nDataType) {
            case NPC_DATA_SDP:
                HikLog.debugLog(TAG, "NPC_DATA_SDP");
                break;
            case NPC_DATA_VIDEO:
                HikLog.debugLog(TAG, "NPC_DATA_VIDEO");
                break;
            case NPC_DATA_AUDIO:
                HikLog.debugLog(TAG, "NPC_DATA_AUDIO");
                break;
            case NPC_DATA_MULTI:
                if(player != null){
                    HikLog.infoLog(TAG, "NPC_DATA_MULTI nDataLen=" + nDataLen);
                    if (isHeadData) {
                        System.arraycopy(byData, 0, headBuffer, 0 + headByteLength,
                                nDataLen);
                        headByteLength += nDataLen;
                        HikLog.debugLog(TAG,"byte length = " + headByteLength);
                        // 1.5 MB is 1572864 bytes. With 64 KB chunks, the 25th chunk brings the
                        // total to 1600 KB, which crosses the limit and triggers the hand-off.
                        if (headByteLength > (1.5 * 1024 * 1024)) {
                            boolean success = player.inputData(port, headBuffer,
                                    headByteLength);
                            if (!success) {
                                HikLog.infoLog(TAG, "inputData fail nDataLen=" + nDataLen);
                            }
                            HikLog.infoLog(TAG, "inputData 1 sourcebuf=" + player.getSourceBufferRemain(port));
                            isHeadData = false;
                            headBuffer = null;
                        }
                    } else {
                        writeFileSdcardFile(byData);
                    }
                }
                break;
            case NPC_DATA_HEAD:
                HikLog.debugLog(TAG, "NPC_DATA_HEAD");
                break;
            default:
                HikLog.errorLog(TAG, "onNPCData nDataType=" + nDataType);
                break;
        }
    }

    /**
     * When the stream closes before the head buffer reached 1.5 MB, as with a short clip, that
     * partial block is given to the player now so the clip still plays.
     */
    @Override
    public void onNPCMsg(int nClientID, int nMsgType, byte[] byMsgData, int nMsgLen, byte[] _byUrl) {
        switch (nMsgType) {
            case NPC_STREAM_CLOSE:
                HikLog.debugLog(TAG, "NPC_STREAM_CLOSE");
                streamClosed = true;
                if (isHeadData) {
                    if (player != null) {
                        boolean success = player.inputData(port, headBuffer, headByteLength);
                        if (!success) {
                            HikLog.infoLog(TAG, "inputData fail");
                        }
                        HikLog.infoLog(TAG, "inputData 1 sourcebuf=" + player.getSourceBufferRemain(port));
                        isHeadData = false;
                        headBuffer = null;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Appends a network chunk to the temp file. A failed write is only logged, and that chunk is
     * not retried.
     */
    public void writeFileSdcardFile(byte[] bytes) {
        try {
            tmpFileOutputStream.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at most 512 KB of data written but not yet read. Example: with 700 KB pending, this
     * pass gets 512 KB and the next gets 188 KB. It returns an empty array when nothing is
     * pending, or null if available() throws.
     */
    public byte[] readFileSdcardFile() {
        byte[] buffer = null;
        try {
            int length = tmpFileInputStream.available();
            if (length > 512 * 1024) {
                length = 512 * 1024;
            }
            buffer = new byte[length];
            tmpFileInputStream.read(buffer);
        } catch (Exception e) {
            HikLog.debugLog(TAG, "exception:" + e.toString());
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * A stream cannot outlive the app going to the background, so the screen closes. Local
     * playback stays until onPause tears it down.
     */
    @Override
    protected void onAppEnterBackground() {
        super.onAppEnterBackground();
        if (playMode == PLAY_MODE_STREAM_FILE) {
            finish();
        }
    }

    private void singleClick() {
    }

    /**
     * A double tap on the video toggles play and pause.
     */
    private void doubleClick() {
        pauseOrResume();
    }

    /**
     * The first tap clears waitDouble and starts a 300 ms timer thread. A second tap before the
     * timer fires sets waitDouble back and runs doubleClick. If the timer finds waitDouble still
     * false, it resets it and posts singleClick to the UI thread.
     */
    private View.OnClickListener singleAndDoubleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (waitDouble == true) {
                waitDouble = false;
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(DOUBLE_CLICK_TIME);
                            if (!waitDouble) {
                                waitDouble = true;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        singleClick();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
            } else {
                waitDouble = true;
                doubleClick();
            }
        }
    };

    /**
     * 调节音量
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys adjust the music stream directly and are consumed here, so they change
        // media volume on this screen. All other keys go to the default handling.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 3:
                // Code 3 comes from preparePlayOnLine, so a grant continues straight into stream
                // setup.
                playOnLine();
                break;
            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        List<String> permissionList = new ArrayList<String>();
        permissionList.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        switch (requestCode) {
            case 2:
            case 3:
                EasyPermissions.checkDeniedPermissionsNeverAskAgain(this, getString(R.string.permission_write_storage_denied_forever), R.string.sure, R.string.cancel, permissionList);
                break;
            default:
                break;
        }
    }

    /**
     * 从视频中获取缩略图
     */
    public void createThumbnailsFromVideo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(filePath);
                // The adapter reads mVideoThumbs on the UI thread, so it is changed only there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mVideoThumbs.clear();
                        mAdapter.notifyDataSetChanged();
                    }
                });
                String path;
                // Example: 18 seconds gives i = 0..4, which is 5 thumbnails at 0, 4, 8, 12 and 16
                // s. For 16 seconds, i = 4 is skipped because 16 % 4 == 0, leaving 4 thumbnails.
                for (int i = 0; i <= fileTotalSeconds / 4; i++) {
                    if (i == fileTotalSeconds / 4 && fileTotalSeconds % 4 == 0) {
                        continue;
                    }
                    path = Config.CACHE_PATH + FileUtil.getFileName(filePath) + File.separator + i + ".jpg";
                    if (!FileUtil.fileExists(path)) {
                        // Time is in microseconds, so i = 3 asks for 12,000,000 µs, which is 12 s.
                        // The nearest sync frame is used.
                        Bitmap bitmap = retriever.getFrameAtTime(i * 4 * 1000 * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        FileUtil.saveBitmap(bitmap, Config.CACHE_PATH + FileUtil.getFileName(filePath) + File.separator, path, 1);
                    }
                    final String thumbPath = path;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mVideoThumbs.add(thumbPath);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 从指定的秒数开始播放
     */
    private void startPlayAtTime(int second) {
        boolean success;
        if (player != null && !filePath.toLowerCase(Locale.US).startsWith("http://")) {
            HikLog.debugLog(TAG, "setPlayedTimeEx: " + second);
            // 设置时间
            success = player.setPlayedTimeEx(port, second * 1000);
            HikLog.debugLog(TAG, "setPlayedTimeEx:" + success);
            if (!success) {
                int errorCode = player.getLastError(port);
                HikLog.debugLog(TAG, "setPlayedTimeEx " + errorCode);
            }
            resumePlay();
        }
    }

    private int getCutStartTime(){
        final LinearLayoutManager layoutManager = (LinearLayoutManager) rvVideoThumbs.getLayoutManager();
        int position = layoutManager.findFirstVisibleItemPosition();

        View firstVisibleChildView = layoutManager.findViewByPosition(position +1);
        int itemWidth = firstVisibleChildView.getWidth();
        int totalWidth = itemWidth * mVideoThumbs.size();
        return (int) (((position +1) * itemWidth - firstVisibleChildView.getLeft()) * fileTotalSeconds / totalWidth);
    }

    /**
     * Maps the strip's scroll offset to seconds, with each item standing for 4 seconds. The next
     * item's left edge is the first visible item's right edge, so itemWidth minus that left edge
     * is how much of the first item has scrolled out. Example: width 200, position 2, left 50
     * gives round(8 + 150/200 * 4) = 11.
     */
    private int getCutStartTime2(){
        final LinearLayoutManager layoutManager = (LinearLayoutManager) rvVideoThumbs.getLayoutManager();
        int position = layoutManager.findFirstVisibleItemPosition();
        View firstVisibleChildView = layoutManager.findViewByPosition(position +1);
        int itemWidth = firstVisibleChildView.getWidth();
        long startSecond = Math.round((position) * 4 + ((itemWidth - firstVisibleChildView.getLeft())/((double)itemWidth)) * 4);
        HikLog.debugLog(TAG,"start second = " + startSecond);
        return (int) startSecond;
    }

    /**
     * Sets isGotoShare so a recreated surface won't restart playback, then pauses. Clips of 16
     * seconds or less are shared as they are. Longer ones are cut to the window with the media
     * editor on a background thread.
     */
    private void startCut(final int startTime, final int endTime) {
        isGotoShare = true;
        pausePlay();
        if(fileTotalSeconds <= 16){
            cutDesPath = filePath;
            showSharePopup();
        }else{
            //剪切
            showCustomProgressDialog(getString(R.string.video_cutting), 60 * 1000, false, getString(R.string.video_cut_failed));
            // The listener is set on the shared editor instance before the edit thread starts, so
            // onFinish reaches this screen. Result 0 counts as success, and each outcome is posted
            // to the UI thread.
            HikMediaEditor.getInstance().setMediaEditListener(new HikMediaEditor.MediaEditListener() {
                @Override
                public void onFinish(String info, int result) {
                    HikLog.debugLog("MediaEditor", "info: " + info + " , result: " + result);
                    if (result == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissCustomDialog();
                                showToastSuccess(HikPlayClipActivity.this, getString(R.string.video_cut_success));
                                showSharePopup();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissCustomDialog();
                                showToastFailure(HikPlayClipActivity.this, getString(R.string.video_cut_failed));
                            }
                        });
                    }
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Start and end are the cut window in seconds. The output goes to cutDesPath,
                    // which the upload later sends.
                    HikMediaEditor.getInstance().StartEdit(filePath, cutDesPath, cutTmpPath, startTime, endTime);
                }
            }).start();
        }
    }

    private void showSharePopup() {
        sharePopup = new SharePopupWindow(HikPlayClipActivity.this, HikPlayClipActivity.this);
        sharePopup.setVideoShare();
        sharePopup.showAtLocation((View) findViewById(R.id.rl_main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Warns that the upload will use mobile data. Confirm continues to the token lookup, and
     * cancel just closes the dialog.
     */
    private void showYoukuUploadDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
        ((TextView) v.findViewById(R.id.confirm_title)).setText(R.string.dialog_title_alert);
        ((TextView) v.findViewById(R.id.confirm_content)).setText(R.string.youku_upload_mobile);
        v.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
            }
        });
        v.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoGetYoukuTokenActivity();
                dismissCustomDialog();
            }
        });
        showCustomDialog(v, R.style.CustomDialog, null, null, null, true);
    }

    /**
     * Reuses a saved token to upload at once. Without one, it opens the token screen, and
     * onActivityResult starts the upload. It expects showSharePopup to have run, because
     * sharePopup is dismissed here.
     */
    private void gotoGetYoukuTokenActivity() {
        // 获取保存的youku access token
        String youkuAccessToken = PreferencesUtils.getString(this, "youku_access_token");
        if (StringUtil.isEmpty(youkuAccessToken)) {
            this.startActivityForResult(new Intent(HikPlayClipActivity.this, GetYoukuTokenActivity.class), REQUEST_CODE_GET_YOUKU_TOKEN);
        } else {
            startYoukuUpload(youkuAccessToken);
        }
        sharePopup.dismiss();
    }

    /**
     * 上传到优酷网
     */
    private void startYoukuUpload(String accessToken) {
        HikLog.debugLog("youku", "startYoukuUpload " + cutDesPath);
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);

        HashMap<String, String> uploadInfo = new HashMap<>();
        uploadInfo.put("title", String.valueOf(System.currentTimeMillis()));
        uploadInfo.put("tags", String.valueOf(System.currentTimeMillis()));
        uploadInfo.put("file_name", cutDesPath);
        uploader = YoukuUploader.getInstance("YOUR_YOUKU_CLIENT_ID", "YOUR_YOUKU_CLIENT_SECRET", getApplicationContext());
        uploader.upload(params, uploadInfo, new IUploadResponseHandler() {
            @Override
            public void onStart() {
                HikLog.debugLog("youku", "onStart");
                showUploadingProgressDialog();
            }

            @Override
            public void onSuccess(JSONObject response) {
                HikLog.debugLog("youku", "onSuccess " + response.toString());
                dismissCustomDialog();
                showToastSuccess(HikPlayClipActivity.this,getString(R.string.youku_upload_success));
            }

            @Override
            public void onProgressUpdate(int counter) {
                HikLog.debugLog("youku", counter + "");
                // These views are set by showUploadingProgressDialog, which onStart calls before
                // any progress arrives.
                tvUploadValue.setText(counter + "%");
                pbUpload.setProgress(counter);
            }

            @Override
            public void onFailure(JSONObject errorResponse) {
                HikLog.debugLog("youku", "onFailure " + errorResponse.toString());
                dismissCustomDialog();//取消进度条
                try {
                    // On error code 1008, the token screen opens again, and the result path
                    // retries the upload. The failure toast still shows.
                    if (errorResponse.getJSONObject("error").getInt("code") == 1008) {
                        startActivityForResult(new Intent(HikPlayClipActivity.this, GetYoukuTokenActivity.class), REQUEST_CODE_GET_YOUKU_TOKEN);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showToastFailure(HikPlayClipActivity.this,getString(R.string.youku_upload_failed));
            }

            @Override
            public void onFinished() {
                HikLog.debugLog("youku", "onFinished");
            }
        });
    }

    /**
     * Stores the dialog's value label and progress bar in fields for onProgressUpdate. Its cancel
     * button stops the uploader and closes the dialog.
     */
    private void showUploadingProgressDialog() {
        View v =  LayoutInflater.from(this).inflate(R.layout.dialog_download_with_cancel, null);
        ((TextView) v.findViewById(R.id.tv_download_title)).setText(getString(R.string.youku_uploading));
        tvUploadValue = (TextView) v.findViewById(R.id.tv_download_value);
        pbUpload = (ProgressBar) v.findViewById(R.id.pb_download);
        v.findViewById(R.id.tv_download_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploader.cancel();
                dismissCustomDialog();
            }
        });
        showCustomDialog(v, R.style.CustomDialog, null, null, null, false);
    }


    //---------------------从网上读取数据并供SDK解码的实现思路-----------------------------------
    private class ReadFileBytesThread extends Thread {
        /**
         * Volatile so the loop sees stopData's change made on the UI thread.
         */
        private volatile boolean runFlg = true;
        private boolean isThreadPause = false;

        /**
         * notify wakes the thread if it is waiting in onThreadWait, so it can see runFlg is false
         * and leave run.
         */
        synchronized void stopData() {
            runFlg = false;
            notify();
        }

        synchronized void onThreadPause() {
            isThreadPause = true;
        }

        /**
         * Blocks until stopData or onThreadResume calls notify. The loop then checks player and
         * the pause flag again.
         */
        private void onThreadWait() {
            try {
                synchronized (this) {
                    // stopData sets runFlg under the same lock, so a stop is never missed.
                    if (runFlg) {
                        wait();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        synchronized void onThreadResume() {
            isThreadPause = false;
            notify();
        }

        @Override
        public void run() {
            byte[] readBytes;
            while (runFlg) {
                // The UI thread may release the player at any time; each pass uses the one it read.
                Player player = HikPlayClipActivity.this.player;
                // With no player or while paused, the thread sleeps in wait instead of spinning.
                if ((player == null) || isThreadPause) {
                    onThreadWait();
                    continue;
                }
                // Data arrives in chunks of up to 512 KB. An empty array means onNPCData has not
                // written anything new yet.
                readBytes = readFileSdcardFile();
                if ((readBytes != null) && (readBytes.length > 0)) {

                    HikLog.infoLog(TAG, "input data bytes length = " + readBytes.length);
                    HikLog.infoLog(TAG, "inputData 1 sourcebuf="
                            + player.getSourceBufferRemain(port));
                    // 开始缓冲
                    if (playBufferSize != 0) {
                        // 小于0.5M暂停等待缓冲
                        if (!streamClosed && startBuffering
                                && player.getSourceBufferRemain(port) < 512 * 1024) {
                            HikLog.debugLog(TAG, "less than 0.5M，start buffering");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pausePlayAndBuffering();
                                }
                            });
                            // Marks a buffering pause as in progress, so it is not started again
                            // until the resume branch sets the flag back.
                            startBuffering = false;
                        }
                        // 大于缓冲大小或流已关闭,开始播放
                        if (streamClosed
                                || (!startBuffering && player.getSourceBufferRemain(port) > playBufferSize * 1024 * 1024)) {
                            HikLog.debugLog(TAG, "stop buffering " + playBufferSize + "M，start playing");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    resumePlay();
                                }
                            });
                            startBuffering = true;
                        }
                    }
                    // Retries every 100 ms until the player accepts the chunk. The loop also ends
                    // on stop or pause, and in that case the chunk is dropped.
                    while (runFlg && !isThreadPause
                            && !player.inputData(port, readBytes,
                            readBytes.length)) {
                        HikLog.infoLog(TAG, "inputData fail nDataLen = " + readBytes.length);
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // Nothing new in the temp file, so it polls again after 100 ms.
                    HikLog.infoLog(TAG, "readBytes == null || readBytes length = 0");
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
