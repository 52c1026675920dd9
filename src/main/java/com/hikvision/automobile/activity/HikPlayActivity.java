/*
 * Plays one recorded video, either a local file opened directly in the PlayM4 player or an http
 * URL fetched through an NPClient stream, and draws the clip's GPS track on a map while it plays.
 * For streams, onNPCData first collects bytes in headBuffer and hands them to the player in one
 * inputData call. Later chunks are appended to a temp file, which ReadFileBytesThread reads back
 * into the player, pausing for buffering when configured. Each displayed frame posts DISPLAY_CB to
 * MyHandler, whose setProgressValue updates the seek bar and total time on the main thread;
 * play-end callbacks post the play mode and lead to setEndValue or playNext. Playback starts only
 * from surfaceCreated or later, because player.play draws on shPlayer, and surfaceDestroyed saves
 * playedTime so the first frame of the next start seeks back to it.
 */
package com.hikvision.automobile.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.utils.AESUtils;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.NetworkUtil;
import com.hikvision.automobile.utils.PreferencesUtils;
import com.hikvision.automobile.utils.ScreenUtil;
import com.hikvision.automobile.utils.StringUtil;
import com.hikvision.automobile.utils.VehInfoUtil;
import com.hikvision.automobile.utils.WifiManagerHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import easypermissions.EasyPermissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;
import org.hik.np.NPClient;
import org.hik.np.NPClientCB;

/**
 * Acts as its own click listener, NPClient message and data callback, permission callback and
 * reverse geocode listener; the NPClient callbacks only touch player input, the temp file and
 * shared flags, never views.
 */
public class HikPlayActivity extends BaseActivity implements View.OnClickListener, NPClientCB.NPCMsgCB, NPClientCB.NPCDataCB, EasyPermissions.PermissionCallbacks, OnGetGeoCoderResultListener {

    public static final String TAG = HikPlayActivity.class.getSimpleName();
    /**
     * Message code for a displayed frame; it must stay apart from PLAY_MODE_LOCAL_FILE and
     * PLAY_MODE_STREAM_FILE, because MyHandler switches on all three in one switch and those two
     * values double as play-end messages.
     */
    public static final int DISPLAY_CB = 100;

    // single and double click
    private static final int DOUBLE_CLICK_TIME = 300;
    /**
     * True while no tap is pending. The first tap on the video sets it false and starts a 300 ms
     * wait; a second tap in that window sets it back to true, which counts as a double click and
     * also stops the waiting thread from firing a single click.
     */
    private boolean waitDouble = true;

    // video view
    private SurfaceView svPlayer;
    private View svCover;
    private SurfaceHolder shPlayer;

    // data from marker or list
    private String filePath = "";
    /**
     * Playlist used by previous, next, auto play and delete; it is null when the intent carries no
     * mediaPaths extra, which initViews and the delete dialog check.
     */
    private ArrayList<String> videoPathArray = new ArrayList<>();
    /**
     * Fixed once in initData from the path the activity was opened with; it keeps its value even
     * after filePath is switched to a downloaded local copy, so the map and the delete button stay
     * hidden for such files.
     */
    private boolean isOnlineFile = false;

    // auto play the list cycle
    private boolean autoPlay = false;
    /**
     * Intent extra key; when true, a play-end message moves on with playNext instead of stopping
     * at setEndValue.
     */
    public static final String PARAM_AUTO_PLAY = "autoPlay";

    // map view UI
    private TextView tvLocation;
    private MapView mMapView;
    /**
     * Set by drawMapView: true only when at least one GPS point was parsed; prepareDrawMapView and
     * drawMapView set it false when the file is online or its GPS sidecar is missing or yields no
     * point.
     */
    private boolean isMapAvailable = false;

    // whether in landscape mode
    private boolean isLandscape = false;

    // download modes
    private static final int DOWNLOAD_MODE_NORMAL = 0;
    /**
     * Download modes: normal plays the downloaded copy afterwards, share opens HikPlayClipActivity
     * on it.
     */
    private static final int DOWNLOAD_MODE_SHARE = 1;

    // download state
    private int downloadMode;
    /**
     * Target folder and paths of the current download, set in startForegroundDownload;
     * clearUnCompletedFile deletes fileDownloadPath, its tmp twin, thumbDownloadPath and
     * gpsDownloadPath after a failure or cancel.
     */
    private String fileDownloadDir;
    private String fileDownloadPath;
    private String thumbDownloadPath;
    private String gpsDownloadPath;

    // download http handle
    private HttpHandler<File> httpHandler;

    // progress bar
    private ProgressBar pbBuffering;
    private ProgressBar pbDownload;

    // the seek bar of play progress
    private SeekBar sbPlay;

    // landscape controller bar and download button
    private LinearLayout llControllerBarLandscape;
    private Button btnBottomDownload;

    // play view
    private ImageButton ibCenterPlay;
    private TextView tvCenterPlay;
    private ImageButton ibPlayBack;
    private ImageButton ibPlayDelete;
    private LinearLayout llControllerBar;
    private LinearLayout llPlayBottom;

    // buttons in portrait mode
    private ImageButton btnPause;
    private ImageButton btnZoomOut;
    private ImageButton btnScreenshot;
    private ImageButton btnPrevious;
    private ImageButton btnNext;

    // landscape zoom in button and share button
    private ImageButton btnZoomIn;
    private Button btnBottomShare;

    // text views that show the current time and total time
    private TextView tvCurrentTime;
    private TextView tvTotalTime;

    // text views for download
    private TextView tvDownloadValue;

    // audio manager for volume key control
    private AudioManager audioManager;

    // index of current playing file
    private int currentIndex;

    // player columns
    private boolean isPause;
    /**
     * Null whenever nothing is playing: playLocal and playOnLine set it, stopPlayer and
     * resetPlayer clear it, and the UI methods and the reader thread check it before use.
     */
    private Player player;
    /**
     * Player port, -1 when none is held; a port outside 0 to 15 makes playLocal and playOnLine
     * give up.
     */
    private int port = -1;

    // value of play modes
    private static final int PLAY_MODE_LOCAL_FILE = 0;
    /**
     * Play modes; MyHandler also receives these values as message codes from playEndCB, so they
     * must not collide with DISPLAY_CB.
     */
    private static final int PLAY_MODE_STREAM_FILE = 2;

    // play mode
    private int playMode;

    // NPC client
    private NPClient npclient = null;

    // NPC stream id
    private int clientID = -1;

    // file server URL
    private byte[] szUrl = null;

    // NPC data type
    private static final int NPC_DATA_SDP = 0;
    /**
     * NPClient data types seen in onNPCData; only NPC_DATA_MULTI carries data that is fed to the
     * player, the others are only logged.
     */
    private static final int NPC_DATA_VIDEO = 1;
    private static final int NPC_DATA_AUDIO = 2;
    private static final int NPC_DATA_MULTI = 3;
    private static final int NPC_DATA_HEAD = 4;

    // NPC stream status
    private static final int NPC_STREAM_CLOSE = 1;

    // tmpFile resource descriptors
    private File tmpFile;
    /**
     * Both streams work on the same temp file: the output stream appends chunks from onNPCData
     * while ReadFileBytesThread reads behind it through the input stream, so the file acts as a
     * queue between the network and the player.
     */
    private FileOutputStream tmpFileOutputStream;
    private FileInputStream tmpFileInputStream;
    /**
     * Reader thread of the current stream session; each playOnLine creates a new one and
     * stopPlayer ends it.
     */
    private ReadFileBytesThread readFileBytesThread;

    // tmpFile path
    private String tmpPath = Config.CACHE_PATH + "tmp.txt";

    // tmpFile total seconds
    private long fileTotalSeconds = 0;

    // seconds has played before pop
    private int playedTime = 0;

    // buffer size when playing stream tmpFile
    private boolean startBuffering = true;
    /**
     * Set by NPC_STREAM_CLOSE and cleared whenever a stream is opened; once set, a buffering pause
     * ends and the end-of-input call may be sent.
     */
    private boolean streamClosed = false;
    /**
     * Buffer threshold in megabytes taken from the play_buffer preference: 0, 5 or 10. Zero turns
     * the buffering pause in the reader thread off.
     */
    private int playBufferSize = 0;
    /**
     * Guards the end-of-input call inputData(port, null, -1) so it is sent at most once per start;
     * startPlay clears it.
     */
    private boolean playEnd = false;
    /**
     * True until the stream's total time is read or maxTryCount retries run out; PS streams skip
     * this lookup in setProgressValue.
     */
    private boolean isFirstCB = true;

    // retries for retrieving the file length
    private final int maxTryCount = 10;
    /**
     * Count of frames whose total time came back unknown; once it has reached maxTryCount, the
     * next unknown result ends the lookup.
     */
    private int tryCount = 0;

    /**
     * True until the first displayed frame of a start; that frame enables seeking, hides the
     * buffering spinner and seeks back to playedTime.
     */
    private boolean isFirstFrame = true;

    // baidu map
    private BaiduMap mBaiduMap;
    /**
     * Car trail and car marker drawn by the map timer; each tick removes the previous pair before
     * drawing new ones.
     */
    private Overlay mCarOverlay = null;
    private Marker mCarMarker = null;
    private Polyline mPolyline;
    private Timer mBaiduMapTimer;
    private TimerTask mBaiduMapTimerTask;
    /**
     * mBaiduPoints holds the whole converted track and the timer indexes it by played seconds, so
     * entry n is drawn at second n; mCarPoints is the part already driven.
     */
    private List<LatLng> mBaiduPoints = new ArrayList<>();
    private List<LatLng> mCarPoints = new ArrayList<>();

    // Baidu GeoCoder
    private GeoCoder mSearch = null;

    /**
     * Set before opening HikPlayClipActivity and never cleared, so after the share screen a
     * recreated surface no longer starts playback by itself; the center play button does.
     */
    private boolean isGotoShare = false;

    // the surface view call back
    SurfaceHolder.Callback surfaceCallBack = new SurfaceHolder.Callback() {
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The played position is kept before setEndValue frees the player, and the first frame
            // of the next start seeks back to it.
            HikLog.debugLog(TAG, "surfaceDestroyed");
            if (player != null) {
                playedTime = player.getPlayedTime(port);
                HikLog.debugLog(TAG, "getPlayedTime = " + playedTime);
                setEndValue(playMode);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            HikLog.debugLog(TAG, "surfaceCreated");
            // Playback is started here rather than in onCreate because player.play needs the
            // surface held by shPlayer.
            if (!isGotoShare) {
                startPlay();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            HikLog.debugLog(TAG, "surfaceChanged");
        }
    };

    // seek bar in both portrait and landscape mode
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            HikLog.debugLog(TAG, "onProgressChanged :" + progress);
            // Only drags update the labels here; progress coming from playback is written by
            // setProgressValue.
            if (fromUser) {
                sbPlay.setProgress(progress);
                tvCurrentTime.setText(StringUtil.formatLongToTimeStr(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            HikLog.debugLog(TAG, "onStartTrackingTouch");
            // startBuffering is false only while the reader thread holds a buffering pause; a drag
            // during that time starts no pause and no seek.
            if (startBuffering) {
                // Pausing first sets isPause, which the resumePlay inside the seek helpers needs
                // in order to act.
                if (player != null && !isPause) {
                    pausePlay();
                }
                myHandler.removeCallbacks(autoDisappearRunnable);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            HikLog.debugLog(TAG, "onStopTrackingTouch");
            if (startBuffering) {
                // Local files seek in place; streams reopen the connection at the new position,
                // which needs a live NPClient.
                if (player != null && !filePath.toLowerCase(Locale.US).startsWith("http://")) {
                    int progress = seekBar.getProgress();
                    startPlayLocalAtTime(progress);
                } else if (player != null && npclient != null) {
                    int progress = seekBar.getProgress();
                    startPlayOnlineAtTime(progress);
                }
                if (isLandscape) {
                    // In landscape the controls hide again 3 s after the drag ends;
                    // onStartTrackingTouch cancelled the earlier hide.
                    myHandler.postDelayed(autoDisappearRunnable, 3 * 1000);
                }
            }
        }
    };

    // disappear the buttons in landscape mode
    Runnable autoDisappearRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable is posted through myHandler; the runOnUiThread wrapper keeps the view
            // changes on the main thread in any case.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnZoomIn.setVisibility(View.GONE);
                    llControllerBarLandscape.setVisibility(View.INVISIBLE);
                }
            });
        }
    };

    // player call backs
    private PlayerCallBack.PlayerPlayEndCB playEndCB = new PlayerCallBack.PlayerPlayEndCB() {
        @Override
        public void onPlayEnd(int port) {
            HikLog.debugLog(TAG, "playEndCB");
            // Sends the current play mode as the message code, so MyHandler either auto-advances
            // or ends playback for that mode on the main thread.
            myHandler.sendEmptyMessage(playMode);
        }
    };

    /**
     * Registered by playLocal; the callback only logs.
     */
    private PlayerCallBack.PlayerFileRefCB fileRefCB = new PlayerCallBack.PlayerFileRefCB() {
        @Override
        public void onFileRefDone(int port) {
            HikLog.debugLog(TAG, "file ref done with port:" + port);
        }
    };

    private PlayerCallBack.PlayerDisplayCB displayCB = new PlayerCallBack.PlayerDisplayCB() {
        @Override
        public void onDisplay(int port, byte[] data, int dataLength, int width, int height, int frameTime, int dataType, int reserved) {
            // Fires for each displayed frame; only a message is posted here, and setProgressValue
            // does the UI work on the main thread.
            myHandler.sendEmptyMessage(DISPLAY_CB);
        }
    };

    // stream head buffer
    private byte[] headBuffer = new byte[2 * 1024 * 1024];
    /**
     * headBuffer gathers the first stream bytes in memory, up to 2 MB, and headByteLength counts
     * how many are filled. isHeadData stays true until that block is handed to the player, after
     * which headBuffer is set to null and later chunks go to the temp file.
     */
    private int headByteLength = 0;
    private boolean isHeadData = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData runs before initViews because initViews reads videoPathArray and filePath;
        // initPlayer only registers the surface callback, and playback starts later when the
        // surface is created.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hik_play);

        // initialize data
        initData();

        // initialize all the view
        initViews();

        // initialize map view
        initMapView();

        // initialize player and surface view
        initPlayer();

        // Screen off pauses and unlocking resumes playback; the disconnect_shutdown action warns
        // and closes stream playback. The receiver is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction("disconnect_shutdown");
        registerReceiver(mReceiver, intentFilter);
    }

    private void initData() {
        // The mediaPath extra has to be present, since startsWith is called on it directly.
        filePath = getIntent().getStringExtra("mediaPath");
        isOnlineFile = filePath.startsWith("http://");

        HikLog.debugLog(TAG, "filePath = " + filePath);

        videoPathArray = getIntent().getStringArrayListExtra("mediaPaths");

        autoPlay = getIntent().getBooleanExtra(PARAM_AUTO_PLAY, false);

        // Maps the play_buffer preference to megabytes: play_buffer_5 gives 5, play_buffer_10
        // gives 10, any other value gives 0 and no buffering pause.
        switch (PreferencesUtils.getString(this, "play_buffer", "play_buffer_0")) {
            case "play_buffer_5":
                playBufferSize = 5;
                break;
            case "play_buffer_10":
                playBufferSize = 10;
                break;
            default:
                playBufferSize = 0;
                break;
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private void initViews() {
        sbPlay = (SeekBar) findViewById(R.id.progress_bar_landscape);
        sbPlay.setOnSeekBarChangeListener(seekBarChangeListener);

        tvCurrentTime = (TextView) findViewById(R.id.tv_current_time_landscape);
        tvTotalTime = (TextView) findViewById(R.id.tv_total_time_landscape);
        llControllerBar = (LinearLayout) findViewById(R.id.ll_controller_bar);

        btnPause = (ImageButton) findViewById(R.id.btn_pause);
        btnPause.setOnClickListener(this);

        btnZoomOut = (ImageButton) findViewById(R.id.btn_zoom_out);
        btnZoomOut.setOnClickListener(this);

        btnScreenshot = (ImageButton) findViewById(R.id.btn_screenshot);
        btnScreenshot.setOnClickListener(this);

        btnPrevious = (ImageButton) findViewById(R.id.btn_previous);
        btnPrevious.setOnClickListener(this);
        btnNext = (ImageButton) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);

        btnZoomIn = (ImageButton) findViewById(R.id.btn_zoom_in);
        btnZoomIn.setOnClickListener(this);

        llControllerBarLandscape = (LinearLayout) findViewById(R.id.ll_controller_bar_landscape);

        llPlayBottom = (LinearLayout) findViewById(R.id.ll_play_bottom);

        btnBottomDownload = (Button) findViewById(R.id.btn_bottom_download);
        btnBottomDownload.setOnClickListener(this);

        btnBottomShare = (Button) findViewById(R.id.btn_bottom_share);
        btnBottomShare.setOnClickListener(this);

        // Previous and next are enabled only for a list of two or more paths. currentIndex becomes
        // -1 when filePath is not in the list, and playNext and playPrevious then do nothing.
        if (videoPathArray != null && videoPathArray.size() > 1) {
            btnPrevious.setEnabled(true);
            btnNext.setEnabled(true);
            currentIndex = videoPathArray.indexOf(filePath);
        } else {
            btnPrevious.setEnabled(false);
            btnNext.setEnabled(false);
        }
    }

    private void initMapView() {
        tvLocation = (TextView) findViewById(R.id.tv_location);
        mMapView = (MapView) findViewById(R.id.mapview);
        mBaiduMap = mMapView.getMap();

        // create GeoCoder to decode
        mSearch = GeoCoder.newInstance();
        // Reverse geocoding results for the car position come back to this activity's
        // onGetReverseGeoCodeResult.
        mSearch.setOnGetGeoCodeResultListener(this);
    }

    /**
     * Reads the GPS sidecar file stored next to the video. Online files and videos without one get
     * no map and no location text. If the phone is on Wi-Fi, a dialog first offers to disable the
     * current network and draws the map only after confirmation.
     */
    private void prepareDrawMapView() {
        final byte[] bytes = FileUtil.file2byte(FileUtil.getGPSPath(filePath));

        if (isOnlineFile || bytes == null) {
            isMapAvailable = false;
            tvLocation.setVisibility(View.GONE);
            mMapView.setVisibility(View.GONE);
            return;
        }

        if (NetworkUtil.isDeviceWifiConnected(this)) {
            showDisconnectDialog(bytes);
        } else {
            drawMapView(bytes);
        }
    }

    /**
     * Parses the GPS text into map points, draws the full track with start and end markers, fits
     * the camera and starts the car timer. Records are split on the sequence },{ and then on
     * commas; the first two fields hold latitude and longitude as integers after a colon.
     */
    private void drawMapView(final byte[] bytes) {
        // clear data
        mBaiduPoints.clear();
        mCarPoints.clear();
        mBaiduMap.clear();

        try {
            String gpsInfoStr = new String(bytes, Charset.forName("UTF-8")).trim();
            HikLog.debugLog("BaiduMap", gpsInfoStr);
            // For a record text such as k:3120,m:12140 the fields are k:3120 and m:12140, and the
            // parts after each colon parse to 3120 and 12140 before VehInfoUtil.getRealPosition
            // turns them into the double values LatLng takes.
            String[] gpsInfoArray = gpsInfoStr.split("\\},\\{");

            double realLat, realLng;
            LatLng point;
            LatLng baiduPoint;

            for (String gpsPointStr : gpsInfoArray) {
                String[] gpsPointArray = gpsPointStr.split(",");
                String gpsLatStr = gpsPointArray[0];
                String gpsLngStr = gpsPointArray[1];
                HikLog.debugLog("BaiduMap", gpsLatStr + " " + gpsLngStr);
                // A field that does not parse throws, and the catch below ends the loop, keeping
                // the points converted before it.
                int lat = Integer.parseInt(gpsLatStr.substring(gpsLatStr.indexOf(":") + 1, gpsLatStr.length()));
                int lng = Integer.parseInt(gpsLngStr.substring(gpsLngStr.indexOf(":") + 1, gpsLngStr.length()));
                HikLog.debugLog("BaiduMap", lat + " " + lng);
                realLat = VehInfoUtil.getRealPosition(lat);
                realLng = VehInfoUtil.getRealPosition(lng);
                HikLog.debugLog("BaiduMap", realLat + " " + realLng);

                point = new LatLng(realLat, realLng);

                // Converts raw GPS coordinates into the coordinate system the map SDK draws in.
                CoordinateConverter converter = new CoordinateConverter();
                converter.from(CoordinateConverter.CoordType.GPS);
                converter.coord(point);
                baiduPoint = converter.convert();
                mBaiduPoints.add(baiduPoint);
            }
        } catch (Exception e1) {
            HikLog.debugLog("BaiduMap", e1.getMessage());
        }

        // A GPS file without one parseable record is treated as no GPS file.
        if (mBaiduPoints.isEmpty()) {
            isMapAvailable = false;
            tvLocation.setVisibility(View.GONE);
            mMapView.setVisibility(View.GONE);
            return;
        }

        isMapAvailable = true;

        // Whole route as a dotted line; the car timer later draws the part already driven in a
        // second colour on top.
        OverlayOptions ooPolyline = new PolylineOptions().width(10).dottedLine(true).color(0xFF583129).points(mBaiduPoints);
        mPolyline = (Polyline) mBaiduMap.addOverlay(ooPolyline);

        // set the points to be shown in the map view
        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                setMapArea();
            }
        });
        setMapArea();

        // start point
        LatLng startPoint = mBaiduPoints.get(0);
        // The first and last points get start and end markers; with a single point both land on
        // the same spot.
        BitmapDescriptor startBitmap = BitmapDescriptorFactory.fromResource(R.drawable.img_map_start);
        OverlayOptions startOption = new MarkerOptions().position(startPoint).icon(startBitmap);
        mBaiduMap.addOverlay(startOption);

        // end point
        LatLng endPoint = mBaiduPoints.get(mBaiduPoints.size() - 1);
        BitmapDescriptor endBitmap = BitmapDescriptorFactory.fromResource(R.drawable.img_map_end);
        OverlayOptions endOption = new MarkerOptions().position(endPoint).icon(endBitmap);
        mBaiduMap.addOverlay(endOption);

        // The timer moves the car once a second; pausePlay and setEndValue stop it, and resumePlay
        // restarts it for local files.
        startTimer();
    }

    /**
     * Builds bounds around every track point and moves the camera so all of them fit in the map
     * view's current size; the update is both animated and set directly.
     */
    private void setMapArea() {
        // make the points shown in the map view
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng p : mBaiduPoints) {
            builder = builder.include(p);
        }
        LatLngBounds latlngBounds = builder.build();
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(latlngBounds, mMapView.getWidth(), mMapView.getHeight());
        mBaiduMap.animateMapStatus(mMapStatusUpdate);
        mBaiduMap.setMapStatus(mMapStatusUpdate);
    }

    /**
     * Confirming disables the current Wi-Fi network through WifiManagerHelper and then draws the
     * map; cancelling only closes the dialog.
     */
    private void showDisconnectDialog(final byte[] bytes) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
        ((TextView) v.findViewById(R.id.confirm_title)).setText(R.string.dialog_title_alert);
        ((TextView) v.findViewById(R.id.confirm_content)).setText(getString(R.string.map_to_disconnect_device));
        v.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
            }
        });
        v.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // disconnect wifi
                WifiManagerHelper.getInstance().disableCurrentNetwork();
                drawMapView(bytes);
                dismissCustomDialog();
            }
        });
        showCustomDialog(v, R.style.CustomDialog, null, null, null, true);
    }

    /**
     * Each second the task reads the played seconds and uses them as an index into the track: at
     * 12 s the car sits on point 12 and the trail covers points 0 to 12. Once played seconds reach
     * the number of points, the timer stops itself. Existing timer and task objects are reused,
     * and only stopTimer drops them.
     */
    private void startTimer() {
        if (mBaiduMapTimer == null) {
            mBaiduMapTimer = new Timer();
        }
        if (mBaiduMapTimerTask == null) {
            mBaiduMapTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // ReverseGeoCode
                    int playTimeSeconds = 0;
                    // With no player the index stays 0, so the car shows at the start point.
                    if (player != null) {
                        playTimeSeconds = player.getPlayedTime(port);
                    }

                    if (playTimeSeconds >= mBaiduPoints.size()) {
                        stopTimer();
                    } else {
                        // The old car marker and trail are removed so each tick shows one car and
                        // one trail.
                        if (mCarMarker != null) {
                            mCarMarker.remove();
                        }
                        if (mCarOverlay != null) {
                            mCarOverlay.remove();
                        }

                        // draw car icon
                        LatLng point = mBaiduPoints.get(playTimeSeconds);
                        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.img_map_car);
                        OverlayOptions option = new MarkerOptions().position(point).icon(bitmap).anchor(0.5f, 0.5f);
                        mCarMarker = (Marker) mBaiduMap.addOverlay(option);

                        // draw car trajectory
                        mCarPoints.clear();
                        for (int i = 0; i <= playTimeSeconds; i++) {
                            mCarPoints.add(mBaiduPoints.get(i));
                        }
                        // The trail is drawn only from two points on, so at second 0 only the car
                        // marker appears.
                        if (mCarPoints.size() > 1) {
                            OverlayOptions ooPolyline = new PolylineOptions().width(10).dottedLine(true).color(0xFF2A7DED).points(mCarPoints);
                            mCarOverlay = mBaiduMap.addOverlay(ooPolyline);
                        }
                        // The address for the car position arrives later in
                        // onGetReverseGeoCodeResult, which writes it into tvLocation.
                        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(point));
                    }
                }
            };
        }
        mBaiduMapTimer.schedule(mBaiduMapTimerTask, 0, 1000);
    }

    /**
     * Both fields are nulled after cancel because a cancelled java.util.Timer or TimerTask cannot
     * be scheduled again; the next startTimer builds fresh ones.
     */
    private void stopTimer() {
        if (mBaiduMapTimer != null) {
            mBaiduMapTimer.cancel();
            mBaiduMapTimer = null;
        }
        if (mBaiduMapTimerTask != null) {
            mBaiduMapTimerTask.cancel();
            mBaiduMapTimerTask = null;
        }
    }

    /**
     * Forward geocoding is never requested here; the empty body only satisfies
     * OnGetGeoCoderResultListener.
     */
    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
        // A missing result, a missing address or any error code shows the unknown text instead.
        if (reverseGeoCodeResult != null && reverseGeoCodeResult.getAddress() != null
                && reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
            tvLocation.setText(reverseGeoCodeResult.getAddress());
        } else {
            tvLocation.setText(getString(R.string.unknown));
        }
    }

    /**
     * Finds the player views and sizes the cover and the surface to the screen width at 16:9; for
     * example, 1080 px wide gives 1080 * 9 / 16 = 607 px high after integer division.
     */
    private void initPlayer() {
        ibPlayBack = (ImageButton) findViewById(R.id.ib_play_back);
        ibPlayBack.setOnClickListener(this);
        ibPlayDelete = (ImageButton) findViewById(R.id.ib_play_delete);
        ibPlayDelete.setOnClickListener(this);
        // Files opened from a URL cannot be deleted from here, so the delete button is hidden.
        if (isOnlineFile) {
            ibPlayDelete.setVisibility(View.GONE);
        }
        ibCenterPlay = (ImageButton) findViewById(R.id.btn_center_play);
        ibCenterPlay.setOnClickListener(this);
        tvCenterPlay = (TextView) findViewById(R.id.tv_center_play);

        pbBuffering = (ProgressBar) findViewById(R.id.pb_buffering);

        svCover = findViewById(R.id.sv_cover);

        svPlayer = (SurfaceView) findViewById(R.id.sv_player);

        int screenWidth = ScreenUtil.getScreenWidth(this);

        svCover.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (screenWidth * 9) / 16));
        svPlayer.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (screenWidth * 9) / 16));

        shPlayer = svPlayer.getHolder();
        shPlayer.addCallback(surfaceCallBack);
        svPlayer.setEnabled(true);

        // single and double click listener
        svPlayer.setOnClickListener(singleAndDoubleClickListener);
    }

    /**
     * Seeks a local file by time: the seek bar works in seconds and setPlayedTimeEx takes
     * milliseconds, so 75 becomes 75000. A failed seek is only logged, and playback resumes either
     * way.
     */
    private void startPlayLocalAtTime(int time) {
        boolean success = player.setPlayedTimeEx(port, time * 1000);
        HikLog.debugLog(TAG, "setPlayedTimeEx:" + success);
        if (!success) {
            int errorcode = player.getLastError(port);
            HikLog.debugLog(TAG, "setPlayedTimeEx " + errorcode);
        }
        resumePlay();
    }

    /**
     * Seeks a stream by restarting the download at the byte offset the player maps to the chosen
     * time. The order matters: the old connection is closed and the reader paused before the temp
     * file is emptied, and the player's buffer is reset so no data from the old position plays.
     * Only then is the stream reopened from the offset and the reader resumed.
     */
    private void startPlayOnlineAtTime(int time) {
        // Seeking to the end or beyond it also signals end of input to the player, at most once
        // per start.
        if (!playEnd && time >= fileTotalSeconds) {
            HikLog.debugLog(TAG, "player input data -1");
            player.inputData(port, null, -1);
            playEnd = true;
        }

        // get the file offset with time
        int offset = player.getPlayTimeOffset(port, time * 1000);

        // the stream is stopped and connection is closed
        int npcCloseResult = npclient.npcClose(clientID);
        HikLog.debugLog(TAG, "npcClose result is " + npcCloseResult);

        // stop reading the tmpFile
        if (readFileBytesThread != null) {
            // Only a flag is set; the thread stops feeding on its next check and then waits for
            // onThreadResume.
            readFileBytesThread.onThreadPause();
        }

        // close and recreate the tmp file
        try {
            // Both streams are closed and reopened on a new empty file, so the reader starts at
            // the first byte of the data requested from the offset.
            tmpFileInputStream.close();
            tmpFileOutputStream.close();

            tmpFile = new File(tmpPath);
            if (tmpFile.exists()) {
                FileUtil.deleteFile(tmpFile);
            }
            if (!tmpFile.exists()) {
                if (!tmpFile.createNewFile()) {
                    HikLog.debugLog(TAG, "createNewFile() return false");
                }
            }
            tmpFileOutputStream = new FileOutputStream(tmpFile);
            tmpFileInputStream = new FileInputStream(tmpFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // reset the player
        player.resetBuffer(port, 1);

        // open the stream
        int nopen = npclient.npcOpenEx(clientID, this, szUrl, offset);
        HikLog.debugLog(TAG, "npcopen: " + nopen);
        // If reopening fails, the reader stays paused and playback stays paused from the drag.
        if (nopen != 0) {
            HikLog.errorLog(TAG, "startPlay npcOpen fail nopen=" + nopen);
        } else {
            // start reading the tmpFile
            if (readFileBytesThread != null) {
                readFileBytesThread.onThreadResume();
            }

            // The fresh stream starts outside a buffering pause and not yet closed.
            startBuffering = true;
            streamClosed = false;
            resumePlay();
        }
    }

    /**
     * Resets the controls to the stopped state and frees the player for the given mode; it runs at
     * play end, on surface loss, and before delete, download and share. Callers pass playMode, so
     * only the teardown matching the current session runs.
     */
    private void setEndValue(int mode) {
        // set end value
        stopTimer();
        btnPause.setImageResource(R.drawable.btn_play_bg);
        tvCurrentTime.setText(getString(R.string.zero_time));
        sbPlay.setProgress(0);
        ibCenterPlay.setVisibility(View.VISIBLE);
        btnScreenshot.setEnabled(false);
        btnScreenshot.setAlpha(0.5f);
        pbBuffering.setVisibility(View.GONE);
        stopPlayer(mode);
    }

    /**
     * update the control bar display
     */
    private void setProgressValue() {
        // Runs on the main thread for every displayed frame. The first frame of a start enables
        // seeking, hides the spinner and restores playedTime; later frames keep trying to read the
        // total time and copy the played seconds into the seek bar and label.
        if (player != null) {
            if (isFirstFrame) {
                if (playMode == PLAY_MODE_STREAM_FILE) {
                    // Streams in PS package format stay unseekable; their total time comes from
                    // playOnLine instead of getFileTime.
                    if (Constant.PACKAGE_FORMAT.equalsIgnoreCase("PS")) {
                        sbPlay.setEnabled(false);
                    } else {
                        sbPlay.setEnabled(true);
                    }
                } else {
                    sbPlay.setEnabled(true);
                }
                pbBuffering.setVisibility(View.GONE);
                isFirstFrame = false;

                // pausePlay first sets isPause, so the resumePlay at the end of either seek helper
                // actually resumes; playedTime is then cleared so the restore runs once.
                if (playedTime != 0) {
                    pausePlay();
                    if (filePath.toLowerCase(Locale.US).startsWith("http://")) {
                        startPlayOnlineAtTime(playedTime);
                    } else {
                        startPlayLocalAtTime(playedTime);
                    }
                    playedTime = 0;
                }
            }

            // The player may not know a stream's length yet; a result whose hex form is FFFFFFFF
            // counts as unknown and is retried on later frames, up to maxTryCount times.
            if (isFirstCB && !Constant.PACKAGE_FORMAT.equalsIgnoreCase("PS")) {
                fileTotalSeconds = player.getFileTime(port);
                HikLog.debugLog(TAG, "file total seconds = " + fileTotalSeconds);
                if (Long.toHexString(fileTotalSeconds).equalsIgnoreCase("FFFFFFFF")) {
                    if (tryCount < maxTryCount) {
                        tryCount++;
                    } else {
                        HikLog.debugLog(TAG, "get tmpFile total length failed!");
                        isFirstCB = false;
                    }
                } else {
                    String fileTotalLength = StringUtil.formatLongToTimeStr(fileTotalSeconds);
                    HikLog.debugLog(TAG, "file total length = " + fileTotalLength);
                    tvTotalTime.setText(fileTotalLength);
                    // The seek bar's unit is seconds, matching getPlayedTime below.
                    sbPlay.setMax((int) fileTotalSeconds);
                    isFirstCB = false;
                }
            }
            int time = player.getPlayedTime(port);
            sbPlay.setProgress(time);
            if (!Long.toHexString(fileTotalSeconds).equalsIgnoreCase("FFFFFFFF")) {
                // The shown time is capped at the total: 62 played seconds on a 60 s file shows
                // 60.
                long shownTime = time > fileTotalSeconds ? fileTotalSeconds : time;
                tvCurrentTime.setText(StringUtil.formatLongToTimeStr(shownTime));
                // Once the stream has closed and playback has reached the total, the player gets
                // the end-of-input call, once per start.
                if (!playEnd && streamClosed && time >= fileTotalSeconds) {
                    HikLog.debugLog(TAG, "player input data -1");
                    player.inputData(port, null, -1);
                    playEnd = true;
                }
            } else {
                // With the total unknown, the label shows the raw played seconds.
                tvCurrentTime.setText(StringUtil.formatLongToTimeStr(time));
            }
        }
    }

    /**
     * Resets the play controls and picks a source: a local path plays directly, and a URL plays a
     * downloaded copy from the event or normal download folder when one exists under the same file
     * name, otherwise it streams. The download button is enabled only when streaming.
     */
    public void startPlay() {
        // hide the cover
        svCover.setVisibility(View.GONE);

        // show buffering view
        pbBuffering.setVisibility(View.VISIBLE);

        // init the view to start play
        btnScreenshot.setEnabled(false);
        btnScreenshot.setAlpha(0.5f);
        sbPlay.setEnabled(false);
        playEnd = false;
        isFirstFrame = true;
        isPause = false;
        btnPause.setImageResource(R.drawable.btn_play_pause_bg);
        ibCenterPlay.setVisibility(View.GONE);
        tvCenterPlay.setVisibility(View.GONE);

        // start to play
        if (!filePath.startsWith("http://")) {
            playLocal();
            btnBottomDownload.setEnabled(false);
        } else {
            String fileName = FileUtil.getFileNameWithType(filePath);

            String localEventPath = Config.EVENT_DOWNLOAD_PATH + fileName;
            boolean localEventExists = FileUtil.fileExists(localEventPath);

            String localNormalPath = Config.NORMAL_DOWNLOAD_PATH + fileName;
            boolean localNormalExists = FileUtil.fileExists(localNormalPath);

            // The event folder is checked before the normal one; filePath is switched to the local
            // copy, so later seeks and share treat it as local.
            if (localEventExists) {
                filePath = localEventPath;
                playLocal();
                btnBottomDownload.setEnabled(false);
            } else if (localNormalExists) {
                filePath = localNormalPath;
                playLocal();
                btnBottomDownload.setEnabled(false);
            } else {
                // Streaming first checks storage permissions, because the stream is buffered
                // through a file under Config.CACHE_PATH.
                preparePlayOnLine();
                btnBottomDownload.setEnabled(true);
            }
        }

        // prepare to draw the map
        prepareDrawMapView();
    }

    /**
     * Center play and the portrait pause button share pauseOrResume, which also starts playback
     * when no player is held.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pause: // portrait pause button
                pauseOrResume();
                break;
            case R.id.btn_zoom_out: // portrait zoom out button
                zoomOut();
                break;
            case R.id.btn_previous: // play previous
                playPrevious();
                break;
            case R.id.btn_next:  // play next
                playNext();
                break;
            case R.id.btn_zoom_in: // landscape zoom in button
                zoomIn();
                break;
            case R.id.btn_center_play:  // center play button
                pauseOrResume();
                break;
            case R.id.ib_play_back: // back button
                finish();
                break;
            case R.id.ib_play_delete: // delete button
                showDeleteDialog();
                break;
            case R.id.btn_bottom_download: // download button
                prepareDownload(DOWNLOAD_MODE_NORMAL);
                break;
            case R.id.btn_bottom_share:  // share button
                gotoShareActivity();
                break;
        }
    }

    /**
     * After confirmation, playback stops, the video, its thumbnail and its GPS sidecar are
     * deleted, and a delete_single broadcast carries the file name. The dialog then moves filePath
     * to a neighbouring list entry but does not start it; the cover stays shown until play is
     * tapped.
     */
    private void showDeleteDialog() {
        final String fileName = FileUtil.getFileNameWithType(filePath);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
        ((TextView) view.findViewById(R.id.confirm_title)).setText(R.string.dialog_title_alert);
        ((TextView) view.findViewById(R.id.confirm_content)).setText(getString(R.string.delete_file_sure_with_name, fileName));
        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
            }
        });
        view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stop and set end value
                setEndValue(playMode);
                tvTotalTime.setText(getString(R.string.zero_time));
                svCover.setVisibility(View.VISIBLE);
                dismissCustomDialog();
                // delete the tmpFile
                boolean b1 = FileUtil.deleteFile(new File(filePath));
                boolean b2 = FileUtil.deleteFile(new File(FileUtil.getThumbPath(filePath)));
                boolean b3 = FileUtil.deleteFile(new File(FileUtil.getGPSPath(filePath)));
                HikLog.debugLog(TAG, "delete tmpFile " + b1 + " " + b2 + " " + b3);
                showToastSuccess(HikPlayActivity.this, getString(R.string.delete_success));
                // send a broadcast to the main activity
                Intent intent = new Intent();
                intent.setAction("delete_single");
                intent.putExtra("fileName", FileUtil.getFileNameWithType(filePath));
                sendBroadcast(intent);
                // Opened for a single file without a path list: nothing is left to play.
                if (videoPathArray == null) {
                    finish();
                    return;
                }
                // delete and refresh the content
                currentIndex = videoPathArray.indexOf(filePath);
                if (currentIndex == -1) {
                    showToastFailure(HikPlayActivity.this, getString(R.string.delete_failed));
                } else {
                    videoPathArray.remove(filePath);
                    if (videoPathArray.size() == 0) {
                        finish();
                    } else {
                        if (currentIndex == videoPathArray.size()) {
                            currentIndex = currentIndex - 1;
                        }
                        filePath = videoPathArray.get(currentIndex);
                        HikLog.debugLog(TAG, "after delete " + filePath);
                        if (videoPathArray.size() > 1) {
                            btnPrevious.setEnabled(true);
                            btnNext.setEnabled(true);
                        } else {
                            btnPrevious.setEnabled(false);
                            btnNext.setEnabled(false);
                        }
                    }
                }
            }
        });
        showCustomDialog(view, R.style.CustomDialog, null, null, null, true);
    }

    private void captureVideoImage() {
    }

    /**
     * Stops playback, keeping the position, and downloads the video under a temporary name,
     * renaming it on success; the thumbnail and GPS sidecar download alongside, and their outcome
     * is only logged. The target folder follows the file kind reported by AmbaUtil: history files
     * go to the normal folder, event files to the event folder.
     */
    private void startForegroundDownload(final int mode) {

        if (player != null) {
            // Kept so that replaying the downloaded copy resumes at the same point on its first
            // frame.
            playedTime = player.getPlayedTime(port);
        }

        setEndValue(playMode);

        showDownloadingProgressDialog();

        // The button stays disabled while this download runs; onFailure enables it again.
        btnBottomDownload.setEnabled(false);

        final String fileName = FileUtil.getFileNameWithType(filePath);

        // The video is written as its name plus tmp, so a file under the final name exists only
        // once it is complete, and startPlay's local lookup never picks up a partial download.
        final String fileNameTmp = fileName + "tmp";

        if (AmbaUtil.isHistoryFile(filePath)) {
            fileDownloadDir = Config.NORMAL_DOWNLOAD_PATH;
            fileDownloadPath = Config.NORMAL_DOWNLOAD_PATH + fileName;
        } else if (AmbaUtil.isEventFile(filePath)) {
            fileDownloadDir = Config.EVENT_DOWNLOAD_PATH;
            fileDownloadPath = Config.EVENT_DOWNLOAD_PATH + fileName;
        }

        final String fileDownloadPathTmp = fileDownloadPath + "tmp";

        HttpUtils httpUtils = new HttpUtils();
        httpHandler = httpUtils.download(filePath, fileDownloadPathTmp, false, false, new RequestCallBack<File>() {

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                try {
                    // Percent with two decimals: 512 of 2048 bytes gives 25.00 and a bar value of
                    // 25. A total of 0 produces a non-finite double that BigDecimal rejects, and
                    // the catch skips that update.
                    BigDecimal bd = new BigDecimal((double) (current * 100) / total).setScale(2, BigDecimal.ROUND_HALF_UP);
                    HikLog.debugLog("httpUtils", bd + "%");
                    tvDownloadValue.setText(bd + "%");
                    pbDownload.setProgress(bd.intValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                HikLog.debugLog("httpUtils", "onSuccess = " + responseInfo);

                // rename the downloaded original tmpFile
                FileUtil.renameFile(fileDownloadDir, fileNameTmp, fileName);

                // scan the downloaded original file
                Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(new File(fileDownloadPath));
                mediaIntent.setData(uri);
                sendBroadcast(mediaIntent);

                // send broadcast
                Intent intent = new Intent();
                intent.setAction("download_begin");
                intent.putExtra("fileName", FileUtil.getFileNameWithType(filePath));
                sendBroadcast(intent);

                // From here filePath is local, so startPlay plays the copy and share no longer
                // downloads.
                filePath = fileDownloadPath;
                showToastSuccess(HikPlayActivity.this, FileUtil.getFileNameWithType(filePath) + " " + getString(R.string.download_success));
                dismissCustomDialog();
                // In share mode isGotoShare keeps the surface from restarting playback behind the
                // share screen.
                if (mode == DOWNLOAD_MODE_SHARE) {
                    isGotoShare = true;
                    Intent intent1 = new Intent(HikPlayActivity.this, HikPlayClipActivity.class);
                    intent1.putExtra("mediaPath", fileDownloadPath);
                    startActivity(intent1);
                } else {
                    // play the downloaded file
                    startPlay();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                HikLog.debugLog("httpUtils", "onFailure = " + e + "String = " + s);
                HikLog.debugLog("httpUtils", "filePath = " + filePath);
                // Partial files are removed and the download button is enabled again; playback is
                // not restarted.
                clearUnCompletedFile();
                btnBottomDownload.setEnabled(true);
                showToastFailure(HikPlayActivity.this, FileUtil.getFileNameWithType(filePath) + " " + getString(R.string.download_error));
                dismissCustomDialog();
            }
        });

        // Thumbnail and GPS paths are derived from the local video path, so they sit where
        // FileUtil.getThumbPath and getGPSPath look for them later.
        thumbDownloadPath = FileUtil.getThumbPath(fileDownloadPath);
        httpUtils.download(FileUtil.getThumbPath(filePath), thumbDownloadPath, new RequestCallBack<File>() {

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                HikLog.debugLog("httpUtils", "thumb downloading");
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                HikLog.debugLog("httpUtils", "thumb downloaded");
            }

            @Override
            public void onFailure(HttpException e, String s) {
                HikLog.debugLog("httpUtils", "thumb download failed");
            }
        });

        gpsDownloadPath = FileUtil.getGPSPath(fileDownloadPath);
        // The GPS sidecar comes from FileUtil.getGPSUrl built from the file name, not from the
        // video URL.
        httpUtils.download(FileUtil.getGPSUrl(FileUtil.getFileName(filePath)), gpsDownloadPath, new RequestCallBack<File>() {

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                HikLog.debugLog("httpUtils", "gps downloading");
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                HikLog.debugLog("httpUtils", "gps downloaded");
            }

            @Override
            public void onFailure(HttpException e, String s) {
                HikLog.debugLog("httpUtils", "gps download failed");
            }
        });
    }

    /**
     * Shows download progress in a dialog whose views are kept in tvDownloadValue and pbDownload
     * for onLoading. Cancel aborts the video download, removes partial files and restarts
     * playback, which streams again because no finished copy exists.
     */
    private void showDownloadingProgressDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_download_with_cancel, null);
        ((TextView) v.findViewById(R.id.tv_download_title)).setText(getString(R.string.downloading));
        tvDownloadValue = (TextView) v.findViewById(R.id.tv_download_value);
        pbDownload = (ProgressBar) v.findViewById(R.id.pb_download);
        v.findViewById(R.id.tv_download_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                httpHandler.cancel();
                clearUnCompletedFile();
                startPlay();
                dismissCustomDialog();
            }
        });
        showCustomDialog(v, R.style.CustomDialog, null, null, null, false);
    }

    /**
     * Deletes the final and tmp video paths plus the thumbnail and GPS targets, whichever of them
     * exist.
     */
    private void clearUnCompletedFile() {
        FileUtil.deleteFile(new File(fileDownloadPath));
        FileUtil.deleteFile(new File(fileDownloadPath + "tmp"));
        FileUtil.deleteFile(new File(thumbDownloadPath));
        FileUtil.deleteFile(new File(gpsDownloadPath));
    }

    /**
     * A stream must be downloaded before sharing, so that case runs the share-mode download; a
     * local file stops playback and opens the share screen right away.
     */
    private void gotoShareActivity() {
        // share button taps
        if (filePath.startsWith("http://")) {
            // the file is still not downloaded, download simply and then go to share activity
            prepareDownload(DOWNLOAD_MODE_SHARE);
        } else {
            setEndValue(playMode);
            isGotoShare = true;
            Intent intent = new Intent(this, HikPlayClipActivity.class);
            intent.putExtra("mediaPath", filePath);
            startActivity(intent);
        }
    }

    /**
     * Switches to full-screen landscape: hides the portrait controls, the map and the bottom bar,
     * shows the landscape controls for 3 s, and sizes the video to the screen height, with the
     * width widened by ScreenUtil.getBottomStatusHeight.
     */
    private void zoomOut() {
        isLandscape = true;
        int statusHeight = ScreenUtil.getBottomStatusHeight(this);

        // landscape mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // show full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // hide portrait control bar
        llControllerBar.setVisibility(View.GONE);

        tvLocation.setVisibility(View.GONE);
        mMapView.setVisibility(View.GONE);

        llPlayBottom.setVisibility(View.GONE);

        ibPlayBack.setVisibility(View.GONE);
        ibPlayDelete.setVisibility(View.GONE);
        llControllerBarLandscape.setVisibility(View.VISIBLE);

        myHandler.postDelayed(autoDisappearRunnable, 3 * 1000);
        btnZoomIn.setVisibility(View.VISIBLE);

        int screenWidth = ScreenUtil.getScreenWidth(this);
        int screenHeight = ScreenUtil.getScreenHeight(this);
        svCover.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth + statusHeight, screenHeight));
        svPlayer.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth + statusHeight, screenHeight));
    }

    /**
     * Returns to portrait: restores the portrait controls and the 16:9 video size, hides the
     * zoom-in button and cancels a pending auto-hide. The delete button comes back only for files
     * not opened from a URL.
     */
    private void zoomIn() {
        isLandscape = false;
        // portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // clear full screen
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // portrait control bar
        llControllerBar.setVisibility(View.VISIBLE);

        if (isMapAvailable) {
        }

        llPlayBottom.setVisibility(View.VISIBLE);

        ibPlayBack.setVisibility(View.VISIBLE);
        if (!isOnlineFile) {
            ibPlayDelete.setVisibility(View.VISIBLE);
        }
        btnZoomIn.setVisibility(View.GONE);
        int screenWidth = ScreenUtil.getScreenWidth(this);
        svCover.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (screenWidth * 9) / 16));
        svPlayer.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (screenWidth * 9) / 16));
        myHandler.removeCallbacks(autoDisappearRunnable);
    }

    /**
     * Keeps the mode in downloadMode because a permission request finishes in
     * onPermissionsGranted, which reads it from there; request code 2 marks a download.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void prepareDownload(final int mode) {
        downloadMode = mode;
        String[] permissionArray = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, permissionArray)) {
            startForegroundDownload(mode);
        } else {
            // request code 2: download
            EasyPermissions.requestPermissions(this, getString(R.string.permission_write_storage_denied),
                    2, permissionArray);
        }
    }

    /**
     * With no player, for example after play end or a delete, the button starts a new playback.
     */
    private void pauseOrResume() {
        if (player == null) {
            startPlay();
        } else {
            if (isPause) {
                resumePlay();
            } else {
                pausePlay();
            }
        }
    }

    /**
     * player.pause(port, 1) pauses and pause(port, 0) in resumePlay resumes; isPause and the icons
     * change only when the call succeeds. The map timer is stopped only in local mode.
     */
    private void pausePlay() {
        if (player != null && !isPause) {
            boolean result = player.pause(port, 1);
            if (!result) {
                int errorCode = player.getLastError(port);
                HikLog.debugLog(TAG, "pause failed: error code is " + errorCode);
            } else {
                isPause = true;
                btnPause.setImageResource(R.drawable.btn_play_bg);
                tvCenterPlay.setVisibility(View.VISIBLE);
                if (playMode == PLAY_MODE_LOCAL_FILE) {
                    stopTimer();
                }
            }
        }
    }

    /**
     * Pause taken by the reader thread when the source buffer runs low: the pause button is
     * disabled and the spinner shown, and resumePlay undoes both.
     */
    private void pausePlayAndBuffering() {
        if (player != null && !isPause) {
            boolean result = player.pause(port, 1);
            if (!result) {
                int errorCode = player.getLastError(port);
                HikLog.debugLog(TAG, "pause failed: error code is " + errorCode);
            } else {
                isPause = true;
                btnPause.setEnabled(false);
                pbBuffering.setVisibility(View.VISIBLE);
                btnScreenshot.setEnabled(false);
                btnScreenshot.setAlpha(0.5f);
                if (playMode == PLAY_MODE_LOCAL_FILE) {
                    stopTimer();
                }
            }
        }
    }

    /**
     * Resumes only from a paused state and restores the controls that pausePlay or
     * pausePlayAndBuffering changed; local files restart the map timer.
     */
    private void resumePlay() {
        if (player != null && isPause) {
            boolean result = player.pause(port, 0);
            if (!result) {
                int errorCode = player.getLastError(port);
                HikLog.debugLog(TAG, "resume failed: error code is " + errorCode);
            } else {
                isPause = false;
                btnPause.setEnabled(true);
                btnPause.setImageResource(R.drawable.btn_play_pause_bg);
                ibCenterPlay.setVisibility(View.GONE);
                tvCenterPlay.setVisibility(View.GONE);
                pbBuffering.setVisibility(View.GONE);
                if (playMode == PLAY_MODE_LOCAL_FILE) {
                    startTimer();
                }
            }
        }
    }

    /**
     * Wraps around: in a list of 3, index 2 goes to 0. The old session is stopped with its own
     * playMode before startPlay sets up the new file, and currentIndex is updated last.
     */
    private void playNext() {
        if (currentIndex == -1) {
            return;
        }

        // play next file in the video path array
        int i;
        if (currentIndex == videoPathArray.size() - 1) {
            i = 0;
        } else {
            i = currentIndex + 1;
        }

        filePath = videoPathArray.get(i);

        stopTimer();
        stopPlayer(playMode);
        startPlay();

        currentIndex = i;
    }

    /**
     * Mirror of playNext: index 0 wraps to the last entry.
     */
    private void playPrevious() {
        if (currentIndex == -1) {
            return;
        }

        // play previous file in the video path array
        int i;
        if (currentIndex == 0) {
            i = videoPathArray.size() - 1;
        } else {
            i = currentIndex - 1;
        }

        filePath = videoPathArray.get(i);

        stopTimer();
        stopPlayer(playMode);
        startPlay();

        currentIndex = i;
    }


    /**
     * Streaming writes into Config.CACHE_PATH, so storage permission comes first; request code 3
     * resumes with playOnLine in onPermissionsGranted.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void preparePlayOnLine() {
        String[] permissionArray = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, permissionArray)) {
            playOnLine();
        } else {
            // request code 3: play online
            EasyPermissions.requestPermissions(this, getString(R.string.permission_write_storage_denied),
                    3, permissionArray);
        }
    }

    /**
     * Sets up a stream session: an empty temp file with its reader and writer, fresh head-buffer
     * state, an NPClient session for filePath and a player port in stream mode. It then registers
     * callbacks, starts playback on the surface, opens the connection and finally starts the
     * reader thread. Several setup failures free the port through resetPlayer and return.
     */
    public void playOnLine() {
        try {
            File tmpDir = new File(Config.CACHE_PATH);
            if (!tmpDir.exists()) {
                if (!tmpDir.mkdirs()) {
                    HikLog.debugLog(TAG, "mkdirs() return false");
                }
            }

            tmpFile = new File(tmpPath);

            // A temp file from an earlier session is deleted so the new stream starts at byte 0.
            if (tmpFile.exists()) {
                FileUtil.deleteFile(tmpFile);
            }
            if (!tmpFile.exists()) {
                if (!tmpFile.createNewFile()) {
                    HikLog.debugLog(TAG, "createNewFile() return false");
                }
            }
            tmpFileInputStream = new FileInputStream(tmpFile);
            tmpFileOutputStream = new FileOutputStream(tmpFile);
        } catch (IOException e1) {
            e1.printStackTrace();
            showToastFailure(this, getString(R.string.file_err));
            return;
        }

        // A new head buffer is needed because the previous session set headBuffer to null once it
        // was handed over.
        headBuffer = new byte[2 * 1024 * 1024];
        headByteLength = 0;
        isHeadData = true;
        isFirstCB = true;
        tryCount = 0;

        playMode = PLAY_MODE_STREAM_FILE;
        player = Player.getInstance();
        HikLog.debugLog(TAG, "player version is " + player.getSdkVersion());

        npclient = NPClient.getInstance();

        NPClient.NPCSignalProtocol NPCProtocol = new NPClient.NPCSignalProtocol();

        if (player == null || npclient == null || NPCProtocol == null) {
            HikLog.errorLog(TAG, "startPlay player == null  || npclient == null || NPCProtocol == null");
            return;
        }

        // A negative id means the client could not be created for this URL.
        clientID = npclient.npcCreate(filePath, NPClient.NPCSignalProtocol.NPC_PRO_AUTO);
        if (clientID < 0) {
            HikLog.errorLog(TAG, "startPlay npcCreate fail clientID=" + clientID);
            return;
        }

        // Only ports 0 to 15 are accepted.
        port = player.getPort();
        if (port < 0 || port > 15) {
            return;
        }

        // set the tmpFile play end callback
        boolean setFeResult = player.setFileEndCB(port, playEndCB);
        HikLog.debugLog(TAG, "set tmpFile end callback result is " + setFeResult);
        if (!setFeResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "set tmpFile end callback error code is " + errorCode);
        }

        // set to stream play mode
        boolean setStreamModeResult = player.setStreamOpenMode(port, 1);
        HikLog.debugLog(TAG, "set stream mode result is " + setStreamModeResult);
        // Unlike the callback setters, failing to enter stream mode or to open the stream aborts
        // and frees the port.
        if (!setStreamModeResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "setStreamModeResult error code is " + errorCode);
            resetPlayer();
            return;
        }

        // open the stream
        boolean openStreamResult = player.openStream(port, null, 40, 20 * 1024 * 1024);
        HikLog.debugLog(TAG, "open stream result is " + openStreamResult);
        if (!openStreamResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "openStreamResult error code is " + errorCode);
            resetPlayer();
            return;
        }

        // set hard decode
        boolean setHardDecodeResult = player.setHardDecode(port, 1);
        if (!setHardDecodeResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "setHardDecode error code is " + errorCode);
        }

        // set display callback
        boolean displayResult = player.setDisplayCB(port, displayCB);
        HikLog.debugLog(TAG, "set display callback result is " + displayResult);
        if (!displayResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "set display callback error code is " + errorCode);
        }

        // Registers a handler for extra data blocks in the stream: it decrypts the bytes after the
        // first 12 with AESUtils, compares the first seven decrypted bytes with a fixed marker and
        // then reads validity, latitude and longitude with VehInfoUtil. The values are only
        // logged.
        player.setAdditionalCallback(port, 0x10, new PlayerCallBack.PlayerAdditionalCB() {
            @Override
            public void onAdditional(int nPort, int nType, int nStrVersion, int nTimeStamp, int nLength, byte[] data) {

                byte[] dataToDecrypt = Arrays.copyOfRange(data, 12, data.length);
                byte[] dataAfterDecrypt = new byte[512];
                int flag = AESUtils.AESDecrypt(dataToDecrypt, dataToDecrypt.length, dataAfterDecrypt, 1024, 0, null);
                HikLog.debugLog(TAG, "AESDecrypt flag = " + flag);

                byte[] head = {dataAfterDecrypt[0], dataAfterDecrypt[1], dataAfterDecrypt[2], dataAfterDecrypt[3], dataAfterDecrypt[4], dataAfterDecrypt[5], dataAfterDecrypt[6]};
                HikLog.debugLog(TAG, "head = " + new String(head, Charset.forName("UTF-8")));

                if ("HIK_VEH".equalsIgnoreCase((new String(head, Charset.forName("UTF-8"))))) {
                    int isValid = VehInfoUtil.getIsValid(dataAfterDecrypt);
                    double latitude = VehInfoUtil.getRealLatitude(dataAfterDecrypt);
                    double longitude = VehInfoUtil.getRealLongitude(dataAfterDecrypt);
                    HikLog.debugLog(TAG, isValid + " " + latitude + " " + longitude);
                }
            }
        });

        // play sound
        boolean soundResult = player.playSound(port);
        HikLog.debugLog(TAG, "play sound result is " + soundResult);
        if (!soundResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "play sound error code is " + errorCode);
        }

        // adjust volume
        boolean volumeResult = player.adjustWaveAudio(port, 100);
        HikLog.debugLog(TAG, "set volume result is " + volumeResult);
        if (!volumeResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "set volume error code is " + errorCode);
        }

        // play
        boolean playResult = player.play(port, shPlayer);
        Log.i(TAG, "play result is " + playResult);
        if (!playResult) {
            int errorCode = player.getLastError(port);
            Log.i(TAG, "play error code is " + errorCode);
            resetPlayer();
            return;
        }

        // build the null-terminated URL and set message call back
        if (filePath != null) {
            // NPClient takes the URL as bytes with a trailing zero: a 20-byte URL becomes a
            // 21-byte array whose last byte is 0.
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
        // The message callback is set before the stream opens, so the NPC_STREAM_CLOSE notice
        // reaches onNPCMsg.
        int nRet = npclient.npcSetMsgCallBack(clientID, this, szUrl);
        if (nRet != 0) {
            HikLog.errorLog(TAG, "startPlay npcSetMsgCallBack fail nRet=" + nRet);
            return;
        }

        // Once open, data arrives through onNPCData and is split between headBuffer and the temp
        // file.
        int nopen = npclient.npcOpen(clientID, this, szUrl);
        if (nopen != 0) {
            HikLog.errorLog(TAG, "startPlay npcOpen fail nopen=" + nopen);
            return;
        }

        // PS streams take their length from FileUtil.getVideoSeconds; when that gives 0, a
        // background thread reads it from the first bytes at the thumbnail URL and shows a toast
        // if that fails.
        if (Constant.PACKAGE_FORMAT.equalsIgnoreCase("PS")) {
            int seconds = FileUtil.getVideoSeconds(filePath);
            if (seconds != 0) {
                fileTotalSeconds = seconds;
                tvTotalTime.setText(StringUtil.formatLongToTimeStr(seconds));
                sbPlay.setMax(seconds);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean result = getThumbnailFromWeb(FileUtil.getThumbPath(filePath));
                        HikLog.debugLog(TAG, "getThumbnailFromWeb result is " + result);
                        if (!result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToastFailure(HikPlayActivity.this, getString(R.string.get_file_length_failed));
                                }
                            });
                        }
                    }
                }).start();
            }
        }

        // The session starts with no buffering pause in force and the stream open.
        startBuffering = true;
        streamClosed = false;

        // read tmpFile data and input to player
        readFileBytesThread = new ReadFileBytesThread();
        readFileBytesThread.start();

    }

    /**
     * Frees the port and drops the player after a failed stream setup.
     */
    private void resetPlayer() {
        if (player != null) {
            player.freePort(port);
            port = -1;
            player = null;
        }
    }

    /**
     * Local playback needs no temp file or reader, since the player opens filePath itself. The
     * total length is read right after openFile and written to the label, the seek bar and
     * fileTotalSeconds. Failures of the callback setters and of openFile are logged without
     * stopping.
     */
    private void playLocal() {
        playMode = PLAY_MODE_LOCAL_FILE;

        player = Player.getInstance();
        HikLog.debugLog(TAG, "player version is " + player.getSdkVersion());

        port = player.getPort();
        if (port < 0 || port > 15) {
            return;
        }

        // set the tmpFile play end callback
        boolean setFeResult = player.setFileEndCB(port, playEndCB);
        HikLog.debugLog(TAG, "set tmpFile end callback result is " + setFeResult);
        if (!setFeResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "set tmpFile end callback error code is " + errorCode);
        }

        // set tmpFile ref done callback
        boolean setFcResult = player.setFileRefCB(port, fileRefCB);
        HikLog.debugLog(TAG, "set tmpFile ref callback result is " + setFcResult);
        if (!setFcResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "set tmpFile ref callback error code is " + errorCode);
        }

        // open tmpFile
        boolean openResult = player.openFile(port, filePath);
        HikLog.debugLog(TAG, "open tmpFile result is " + openResult);
        if (!openResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "open tmpFile error code is " + errorCode);
        }

        // set hard decode
        boolean setHardDecodeResult = player.setHardDecode(port, 1);
        if (!setHardDecodeResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "setHardDecode error code is " + errorCode);
        }

        // get video total seconds
        long seconds = player.getFileTime(port);
        tvTotalTime.setText(StringUtil.formatLongToTimeStr(seconds));
        sbPlay.setMax((int) player.getFileTime(port));
        fileTotalSeconds = seconds;

        // set display callback
        boolean displayResult = player.setDisplayCB(port, displayCB);
        HikLog.debugLog(TAG, "set display callback result is " + displayResult);
        if (!displayResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "set display callback error code is " + errorCode);
        }

        // Same extra data handler as in playOnLine; it only logs the decoded position.
        player.setAdditionalCallback(port, 0x10, new PlayerCallBack.PlayerAdditionalCB() {
            @Override
            public void onAdditional(int nPort, int nType, int nStrVersion, int nTimeStamp, int nLength, byte[] data) {
                byte[] dataToDecrypt = Arrays.copyOfRange(data, 12, data.length);
                byte[] dataAfterDecrypt = new byte[512];
                int flag = AESUtils.AESDecrypt(dataToDecrypt, dataToDecrypt.length, dataAfterDecrypt, 1024, 0, null);
                HikLog.debugLog(TAG, "AESDecrypt flag = " + flag);

                byte[] head = {dataAfterDecrypt[0], dataAfterDecrypt[1], dataAfterDecrypt[2], dataAfterDecrypt[3], dataAfterDecrypt[4], dataAfterDecrypt[5], dataAfterDecrypt[6]};
                HikLog.debugLog(TAG, "head = " + new String(head, Charset.forName("UTF-8")));

                if ("HIK_VEH".equalsIgnoreCase((new String(head, Charset.forName("UTF-8"))))) {
                    int isValid = VehInfoUtil.getIsValid(dataAfterDecrypt);
                    double latitude = VehInfoUtil.getRealLatitude(dataAfterDecrypt);
                    double longitude = VehInfoUtil.getRealLongitude(dataAfterDecrypt);
                    HikLog.debugLog(TAG, isValid + " " + latitude + " " + longitude);
                }
            }
        });

        // play sound
        boolean soundResult = player.playSound(port);
        HikLog.debugLog(TAG, "play sound result is " + soundResult);
        if (!soundResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "play sound error code is " + errorCode);
        }

        // adjust volume
        boolean volumeResult = player.adjustWaveAudio(port, 100);
        HikLog.debugLog(TAG, "set volume result is " + volumeResult);
        if (!volumeResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "set volume error code is " + errorCode);
        }

        // play
        boolean playResult = player.play(port, shPlayer);
        HikLog.debugLog(TAG, "play result is " + playResult);
        if (!playResult) {
            int errorCode = player.getLastError(port);
            HikLog.errorLog(TAG, "play error code is " + errorCode);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen is kept on only while the activity is in the foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Cleans up the map view, stops the map timer, frees the geocoder, tears down the current play
     * mode and unregisters the receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();

        stopTimer();

        if (mSearch != null) {
            mSearch.destroy();
        }

        stopPlayer(playMode);
        unregisterReceiver(mReceiver);
    }

    /**
     * Teardown for one play mode. Local: the display callback is cleared first so no more
     * DISPLAY_CB messages arrive, then the player stops, hardware decoding is switched off, the
     * file is closed and the port freed. Stream: the NPClient session is closed and destroyed, the
     * reader thread ended and the temp file streams closed, then the player's buffer is reset
     * before the same stop sequence closes the stream. With player already null only the
     * non-player steps run.
     */
    private void stopPlayer(int type) {
        boolean stopResult;
        boolean decodeResult;
        boolean closeResult;
        boolean resetBufferResult;
        switch (type) {
            case PLAY_MODE_LOCAL_FILE:
                if (player != null) {
                    player.setDisplayCB(port, null);
                    stopResult = player.stop(port);
                    HikLog.debugLog(TAG, "play end result:" + stopResult);
                    decodeResult = player.setHardDecode(port, 0);
                    HikLog.debugLog(TAG, "set hard decode result:" + decodeResult);
                    closeResult = player.closeFile(port);
                    HikLog.debugLog(TAG, "play close result:" + closeResult);
                    boolean freeResult = player.freePort(port);
                    HikLog.debugLog(TAG, "free port result:" + freeResult);
                    player = null;
                    port = -1;
                }
                break;
            case PLAY_MODE_STREAM_FILE:
                if (npclient != null) {
                    npclient.npcClose(clientID);
                    npclient.npcDestroy(clientID);
                    clientID = -1;
                }
                if (readFileBytesThread != null) {
                    // Ends the reader loop and wakes it if it is waiting.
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
                    resetBufferResult = player.resetBuffer(port, 1);
                    HikLog.debugLog(TAG, "reset buffer result is " + resetBufferResult);
                    player.setDisplayCB(port, null);
                    stopResult = player.stop(port);
                    HikLog.debugLog(TAG, "play end result:" + stopResult);
                    decodeResult = player.setHardDecode(port, 0);
                    HikLog.debugLog(TAG, "set hard decode result:" + decodeResult);
                    closeResult = player.closeStream(port);
                    HikLog.debugLog(TAG, "play close result:" + closeResult);
                    boolean freeResult = player.freePort(port);
                    HikLog.debugLog(TAG, "free port result:" + freeResult);
                    player = null;
                    port = -1;
                }
                break;
        }
    }

    /**
     * Fetches the first 14 bytes at the given URL, with 10 s connect and 6 s read timeouts, and
     * hands them to getVideoTime. Returns true only for HTTP 200, a non-empty read and a header
     * getVideoTime accepts; any IOException gives false.
     */
    private boolean getThumbnailFromWeb(final String urlString) {
        boolean success = true;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(6 * 1000);
            conn.setDoInput(true);
            if (200 == conn.getResponseCode()) {
                InputStream is = conn.getInputStream();
                byte[] buffer = new byte[14];
                int length = is.read(buffer);
                is.close();
                if (length > 0) {
                    final boolean result = getVideoTime(buffer);
                    if (result) {
                        conn.disconnect();
                    } else {
                        conn.disconnect();
                        success = false;
                    }
                } else {
                    conn.disconnect();
                    success = false;
                }
            } else {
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
     * Reads a stream length from a 14-byte header. Bytes 3 and 2, in that order, must form the
     * fixed start value; bytes 10 to 13 form the length in milliseconds, most significant first.
     * For bytes 10 to 13 of 00 00 F0 3C the value is 0xF03C = 61500 ms, which rounds to 62 s.
     */
    private boolean getVideoTime(final byte[] data) {
        boolean success = false;
        try {
            if (data.length < 14) {
                HikLog.errorLog(TAG, "data length is not correct!");
            } else {
                byte[] startByte = {data[3], data[2]};
                int startValue = Integer.valueOf(StringUtil.bytes2HexString(startByte), 16);
                int start = 0xE2FF;
                if (startValue != start) {
                    HikLog.errorLog(TAG, "start code is not correct!");
                } else {
                    byte[] time = {data[10], data[11], data[12], data[13]};
                    // Integer.valueOf with radix 16 throws for a value above 0x7FFFFFFF, and the
                    // catch turns that into false.
                    final int milliseconds = Integer.valueOf(StringUtil.bytes2HexString(time), 16);
                    HikLog.debugLog(TAG, "video time is " + milliseconds);
                    // The views are touched on the main thread because this runs on the background
                    // thread started in playOnLine.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fileTotalSeconds = Math.round(milliseconds / 1000.0);
                            tvTotalTime.setText(StringUtil.formatLongToTimeStr(Math.round(milliseconds / 1000.0)));
                            sbPlay.setMax((int) Math.round(milliseconds / 1000.0));
                        }
                    });
                    success = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Only NPC_DATA_MULTI is played. Its chunks first fill headBuffer; once more than 1.5 MB is
     * gathered, or the next chunk would not fit in the 2 MB, the block goes to the player in one
     * inputData call, and later chunks are appended to the temp file for the reader thread. With
     * 512 KB chunks, the first three make exactly 1.5 MB, not yet over the limit; the fourth still
     * fits and raises it to 2 MB, which is handed over.
     */
    @Override
    public void onNPCData(int nClientId, int nDataType, byte[] byData, int nDataLen, byte[] userData) {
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
                if (player != null) {
                    HikLog.infoLog(TAG, "NPC_DATA_MULTI nDataLen=" + nDataLen);
                    // When the chunk does not fit, the buffered block goes first and the chunk
                    // itself starts the temp file, keeping the byte order.
                    if (isHeadData && nDataLen > headBuffer.length - headByteLength) {
                        // head buffer cannot take this chunk, hand over what is buffered and continue with the tmpFile
                        if (!player.inputData(port, headBuffer, headByteLength)) {
                            HikLog.infoLog(TAG, "inputData fail nDataLen=" + headByteLength);
                        }
                        HikLog.infoLog(TAG, "inputData 1 sourcebuf=" + player.getSourceBufferRemain(port));
                        isHeadData = false;
                        headBuffer = null;
                        writeFileSdcardFile(byData);
                    } else if (isHeadData) {
                        System.arraycopy(byData, 0, headBuffer, headByteLength + 0, nDataLen);
                        headByteLength += nDataLen;
                        HikLog.debugLog(TAG, "byte length = " + headByteLength);
                        if (headByteLength > 1.5 * 1024 * 1024) {
                            // input data
                            if (!player.inputData(port, headBuffer, headByteLength)) {
                                HikLog.infoLog(TAG, "inputData fail nDataLen=" + nDataLen);
                            }
                            HikLog.infoLog(TAG, "inputData 1 sourcebuf=" + player.getSourceBufferRemain(port));
                            isHeadData = false;
                            headBuffer = null;
                        }
                    } else {
                        // save the data to the tmpFile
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
     * A close before the head threshold was reached, as with a short file, hands over whatever
     * headBuffer holds; streamClosed also lets the reader end a buffering pause and
     * setProgressValue send the end-of-input call.
     */
    @Override
    public void onNPCMsg(int clientId, int msgType, byte[] msgData, int msgDataLen, byte[] userData) {
        switch (msgType) {
            case NPC_STREAM_CLOSE:
                HikLog.debugLog(TAG, "NPC_STREAM_CLOSE");
                streamClosed = true;
                if (isHeadData && player != null) {
                    if (!player.inputData(port, headBuffer, headByteLength)) {
                        HikLog.infoLog(TAG, "inputData fail");
                    }
                    HikLog.infoLog(TAG, "inputData 1 sourcebuf=" + player.getSourceBufferRemain(port));
                    isHeadData = false;
                    headBuffer = null;
                }
                break;
        }
    }

    /**
     * Appends a chunk to the temp file; errors, such as a write after stopPlayer closed the
     * stream, are only printed.
     */
    public void writeFileSdcardFile(byte[] bytes) {
        try {
            tmpFileOutputStream.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the bytes written but not yet read, at most 512 KB per call: with 700 KB waiting,
     * 512 KB come now and the rest on the next pass. An empty array means nothing new yet, and
     * null means the read threw.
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
     * A stream session ends when the app goes to the background; a local file stays open.
     */
    @Override
    protected void onAppEnterBackground() {
        super.onAppEnterBackground();
        if (playMode == PLAY_MODE_STREAM_FILE) {
            finish();
        }
    }

    /**
     * Moves bytes from the tmp file into the player on its own thread, because inputData can
     * refuse data while the player's source buffer is full. It runs while runFlg is true. It
     * blocks in wait() while paused or while player is null, until onThreadResume or stopData
     * notifies it.
     */
    private class ReadFileBytesThread extends Thread {
        /**
         * runFlg is volatile because stopData sets it from another thread while run polls it
         * without the lock.
         */
        private volatile boolean runFlg = true;
        private boolean isThreadPause = false;

        synchronized void stopData() {
            runFlg = false;
            notify();
        }

        /**
         * Only sets the flag; the run loop notices it on its next check and then waits in
         * onThreadWait.
         */
        synchronized void onThreadPause() {
            isThreadPause = true;
        }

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

        /**
         * Clears the pause and wakes the thread if it is waiting.
         */
        synchronized void onThreadResume() {
            isThreadPause = false;
            notify();
        }

        @Override
        public void run() {
            while (runFlg) {
                // The UI thread may release the player at any time; each pass uses the one it read.
                Player player = HikPlayActivity.this.player;
                if (player != null && !isThreadPause) {
                    byte[] readBytes = readFileSdcardFile();
                    if (readBytes != null && readBytes.length > 0) {
                        HikLog.infoLog(TAG, "input data bytes length = " + readBytes.length);
                        HikLog.infoLog(TAG, "inputData 1 sourcebuf=" + player.getSourceBufferRemain(port));
                        // The buffering pause applies only when a buffer size is configured. While
                        // the stream is open and no pause is held, a getSourceBufferRemain value
                        // below 0.5 MB pauses playback; the pause ends when the stream closes or
                        // the value exceeds playBufferSize MB. With a setting of 5, playback
                        // pauses at 0.4 MB and resumes above 5 MB.
                        if (playBufferSize != 0) {
                            if (!streamClosed && startBuffering) {
                                if (player.getSourceBufferRemain(port) < (0.5 * 1024 * 1024)) {// start buffering
                                    HikLog.debugLog(TAG, "less than 0.5M，start buffering");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pausePlayAndBuffering();
                                        }
                                    });
                                    // Set here rather than in the posted runnable, so the next
                                    // pass does not post a second pause.
                                    startBuffering = false;
                                }
                            }
                            if (streamClosed || (!startBuffering && (player.getSourceBufferRemain(port) > playBufferSize * 1024 * 1024))) {// stop buffering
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
                        // Retried every 100 ms until the player accepts the bytes, so a full
                        // source buffer never drops data. The loop exits without feeding if the
                        // thread is paused for a seek or stopped; those bytes are
                        // then not fed.
                        while (runFlg && !isThreadPause && !player.inputData(port, readBytes, readBytes.length)) {
                            HikLog.infoLog(TAG, "inputData fail nDataLen = " + readBytes.length);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Nothing new in the temp file yet; the thread waits 100 ms for onNPCData
                        // to append more.
                        HikLog.infoLog(TAG, "readBytes == null || readBytes length = 0");
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Reached when paused or when player is null; onThreadResume or stopData wakes it.
                    onThreadWait();
                }
            }
        }
    }

    /**
     * In landscape a single tap toggles the landscape controls and schedules or cancels the 3 s
     * auto-hide; in portrait it does nothing.
     */
    private void singleClick() {
        if (isLandscape) {
            if (llControllerBarLandscape.getVisibility() != View.VISIBLE) {
                btnZoomIn.setVisibility(View.VISIBLE);
                llControllerBarLandscape.setVisibility(View.VISIBLE);
                myHandler.postDelayed(autoDisappearRunnable, 3 * 1000);
            } else {
                btnZoomIn.setVisibility(View.GONE);
                llControllerBarLandscape.setVisibility(View.INVISIBLE);
                myHandler.removeCallbacks(autoDisappearRunnable);
            }
        }
    }

    /**
     * A double tap pauses or resumes, or starts playback when no player is held.
     */
    private void doubleClick() {
        pauseOrResume();
    }

    /**
     * A first tap starts a thread that sleeps DOUBLE_CLICK_TIME and then, if no second tap came,
     * runs singleClick on the main thread. Taps at 0 ms and 200 ms give one double click and no
     * single click; a lone tap gives a single click about 300 ms later.
     */
    View.OnClickListener singleAndDoubleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (waitDouble) {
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
     * Handles messages on the main thread through a weak reference, so a pending message does not
     * keep a finished activity alive. Codes: DISPLAY_CB for a frame, and the two play mode values
     * for play end.
     */
    private static class MyHandler extends Handler {

        WeakReference<HikPlayActivity> mActivity;

        MyHandler(HikPlayActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HikPlayActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case DISPLAY_CB:
                    theActivity.setProgressValue();
                    break;
                case PLAY_MODE_LOCAL_FILE:
                case PLAY_MODE_STREAM_FILE:
                    // Auto play moves to the next list entry, wrapping at the end; otherwise the
                    // session ends with the mode the callback reported.
                    if (theActivity.autoPlay) {
                        theActivity.playNext();
                    } else {
                        theActivity.setEndValue(msg.what);
                    }
                    break;
            }
        }
    }

    /**
     * Created during construction, so it runs on the main thread's looper.
     */
    private MyHandler myHandler = new MyHandler(this);

    /**
     * receive screen and device disconnect actions
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen off pauses and unlocking resumes; a device disconnect shows a warning and
            // closes only stream playback.
            final String action = intent.getAction();
            if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                HikLog.debugLog(TAG, action);
                pausePlay();
            } else if (action.equalsIgnoreCase(Intent.ACTION_USER_PRESENT)) {
                HikLog.debugLog(TAG, action);
                resumePlay();
            } else if ("disconnect_shutdown".equalsIgnoreCase(action)) {
                showToastWarning(HikPlayActivity.this, getString(R.string.camera_not_connected));
                if (playMode == PLAY_MODE_STREAM_FILE) {
                    finish();
                }
            }
        }
    };

    /**
     * Volume keys change the music stream with the system volume UI and sound and are reported as
     * handled; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // EasyPermissions turns the result into onPermissionsGranted or onPermissionsDenied calls.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Resumes the action that asked: code 3 starts streaming, and code 2 starts the download with
     * the mode saved in prepareDownload.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 3: // play online
                playOnLine();
                break;
            case 2: // download
                startForegroundDownload(downloadMode);
                break;
        }
    }

    /**
     * Both request codes show the same prompt through checkDeniedPermissionsNeverAskAgain for the
     * two storage permissions.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        switch (requestCode) {
            case 3: // play online
                EasyPermissions.checkDeniedPermissionsNeverAskAgain(this,
                        getString(R.string.permission_write_storage_denied_forever), R.string.sure,
                        R.string.cancel, permissionList);
                break;
            case 2: // download
                EasyPermissions.checkDeniedPermissionsNeverAskAgain(this,
                        getString(R.string.permission_write_storage_denied_forever), R.string.sure,
                        R.string.cancel, permissionList);
                break;
        }
    }
}
