/*
 * Shows the device camera's live preview over the device Wi-Fi, or a paged connection help when
 * that Wi-Fi is missing, and drives the device's capture, event recording, sound, playback and
 * horizontal-line settings. When connected, startPlay opens an RTSP session through NPClient.
 * onNPCData then feeds the SDP and video packets that arrive into the Player decoder, which draws
 * on mSurfaceHolder. Device commands leave through AmbaUtil.sendRequest, and their replies and
 * notifications arrive in receiverMessage, which reposts them to MyHandler so that all view
 * changes happen on the fragment's thread. portID and clientID are shared by startPlay, onNPCData
 * and stopPlay: startPlay claims them, the data callback uses them, and stopPlay releases them and
 * puts both back to -1. Full-screen preview (mIsZooming) is left again on pause, on back and on
 * any disconnect, so the activity's orientation and tab bar come back.
 */
package com.hikvision.automobile.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.hikvision.automobile.R;
import com.hikvision.automobile.activity.FAQActivity;
import com.hikvision.automobile.activity.HikPlayActivity;
import com.hikvision.automobile.activity.ImageViewActivity;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.activity.SettingActivity;
import com.hikvision.automobile.activity.WifiListActivity;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.base.BaseFragment;
import com.hikvision.automobile.constant.Constant;
import com.hikvision.automobile.constant.Help;
import com.hikvision.automobile.customview.HorizontalLinePopupWindow;
import com.hikvision.automobile.listener.AmbaListener;
import com.hikvision.automobile.listener.BackHandlerHelper;
import com.hikvision.automobile.listener.FragmentBackHandler;
import com.hikvision.automobile.listener.FragmentListener;
import com.hikvision.automobile.model.DeviceFileModel;
import com.hikvision.automobile.model.GridItemModel;
import com.hikvision.automobile.model.NotificationJson;
import com.hikvision.automobile.model.TakePhotoJson;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.AnalysicResult;
import com.hikvision.automobile.utils.ErrorInfo;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.NetworkUtil;
import com.hikvision.automobile.utils.PreferencesUtils;
import com.hikvision.automobile.utils.ScreenUtil;
import com.hikvision.automobile.utils.StringUtil;
import com.hikvision.automobile.utils.TranslateUtil;
import com.umeng.analytics.MobclickAgent;

import easypermissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.MediaPlayer.PlayM4.Player;
import org.hik.np.NPClient;
import org.hik.np.NPClientCB;

/**
 *
 * show the real view of the car;
 * if the wifi is connected but the device is not activated ,please remind the user to activate the device;
 * if the wifi isn't connected,show the camera connecting help;
 */
public class CameraFragment extends BaseFragment implements View.OnClickListener,
        AmbaListener, FragmentListener, NPClientCB.NPCDataCB, NPClientCB.NPCMsgCB,
        EasyPermissions.PermissionCallbacks, FragmentBackHandler,
        CompoundButton.OnCheckedChangeListener, NumberPicker.OnValueChangeListener {

    public static final String TAG = CameraFragment.class.getSimpleName();
    /**
     * Size in bytes of the decoder's stream buffer handed to openStreamAdvanced when the SDP
     * arrives: 1024 * 1024 * 2 = 2,097,152 bytes.
     */
    private static int BUFF_SIZE = 1024*1024*2;

    /**
     * Selectors for showLayout: -1 builds the help and connect screen, 0 the live preview screen,
     * and any other value changes nothing.
     */
    private static final int LAYOUT_NOT_CONNECTED = -1;
    private static final int LAYOUT_CONNECTED = 0;

    private LinearLayout llMain;
    private RelativeLayout rlTopPreview;
    private TextView tvRecordTime;
    private ImageView ivRecordDot;
    private RelativeLayout rlBottomPreview;
    private ImageButton ibVoicePreview;
    private ImageButton ibZoomPreview;
    private ImageButton ibCameraPreview;
    private ToggleButton tbPreviewCamera;

    private SurfaceView mSurface;  //播放窗口
    private SurfaceHolder mSurfaceHolder;
    private ImageView ivSurfaceCover;
    private Button btnPlay;
    private LinearLayout llRedLine;

    /** Video resolution */
    private TextView tvVideoInfo;
    /** SD card status */
    private ImageView ivSdStatus;

    private ImageButton ibSwitchChannel;

    private ImageButton ibSetting = null;
    private ImageButton ibLine = null;

    private RelativeLayout rlNotConnected;
    private RelativeLayout rlConnected;

    private Button btnCapture = null;
    private Button btnRecord = null;
    private Button btnPlayback = null;

    /**
     * mChannel and mRtspAddr always change together, in the channel switch click and in the
     * handler's camera-unplug case; channel 1 pairs with RTSP_ADDR_CH_1 and channel 2 with
     * RTSP_ADDR_CH_2.
     */
    private int mChannel = 1;
    private String mRtspAddr = RTSP_ADDR_CH_1;

    private Player player = null; // 播放器库操作入口类
    /**
     * -1 means no decoder port is held; startPlay only accepts ports from 0 to 15 and stopPlay
     * resets the value to -1 after freeing it.
     */
    private int portID = -1;   //播放通道号
    private NPClient npclient = null; //网络库操作入口类
    private NPClient.NPCSignalProtocol NPCProtocol = null;
    /**
     * -1 means no NPClient session exists; npcCreate sets it in startPlay and stopPlay resets it
     * after closing and destroying the session.
     */
    private int clientID = -1; //作为连接的唯一标志

    /**
     * Becomes true only once the SDP has opened the stream and play was called; pausePlay flips it
     * to track pause and resume.
     */
    private boolean mIsPlaying = false;
    private boolean mIsZooming = false;// whether the preview is in full screen
    private boolean mIsSilence = false;// whether the voice is silence

    /**
     * Set when the voice button sends its request, and cleared by the handler on the sound_switch
     * reply, on an error reply for it, or when the send failed.
     */
    private boolean mIsChangingVoice = false;// whether voice is being changed
    private ErrorInfo mErrorInfo;  //错误信息查询
    /**
     * Changed only by onWifiConnected and onWifiDisconnected; onResume and stopPlay need it true,
     * in addition to the NetworkUtil checks, before they show the play button.
     */
    private boolean mIsWifiConnected = true; // whether the device wifi is connected

    private ImageView ivLatest;
    private ImageView ivLatestPlay;
    private TextView tvLatest;
    private RelativeLayout rlCameraTitle;
    private TextView tvLocation;


    /**
     * Values of nDataType in onNPCData; only the SDP and video cases are handled there, and the
     * other codes reach the default branch, which only logs them.
     */
    private static final int NPC_DATA_SDP = 0;
    private static final int NPC_DATA_VIDEO = 1;
    private static final int NPC_DATA_AUDIO = 2;
    private static final int NPC_DATA_MULTI = 3;
    private static final int NPC_DATA_HEAD = 4;
    /**
     * Local message IDs that the record runnable posts to myHandler. They share the what values
     * with device replies, and neither 16 nor 17 is in the subscribe list.
     */
    private static final int MSG_ON_EVENT_RECORD = 16;
    private static final int MSG_STOP_EVENT_RECORD = 17;
    /**
     * Sub-stream RTSP addresses for the two camera channels on the device at Config.DEVICE_IP;
     * startPlay opens whichever one mRtspAddr holds.
     */
    private static final String RTSP_ADDR_CH_1 = "rtsp://" + com.hikvision.automobile.constant.Config.DEVICE_IP + "/ch1/sub/av_stream";
    private static final String RTSP_ADDR_CH_2 = "rtsp://" + com.hikvision.automobile.constant.Config.DEVICE_IP + "/ch2/sub/av_stream";

    /**
     * A new popup is built on every ib_line click; its cancel and confirm buttons report back
     * through onClick, which dismisses it.
     */
    private HorizontalLinePopupWindow linePopup;

    /**
     * Latest capture or new file announced by the device; it is null before any such notification
     * and after resetAlbum, and enterPlayActivity ignores null.
     */
    private TakePhotoJson mLatestJson;

    private ViewPager vpHelp = null;
    private RadioGroup rgHelp = null;

    /**
     * Ratio the line popup will confirm, as a percentage; it is seeded from preferences when the
     * popup opens and updated by onValueChange.
     */
    private int mLineValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        HikLog.debugLog(TAG, "CameraFragment onCreateView");
        return super.onCreateView(inflater, container, R.layout.fragment_camera);
    }

    /**
     * Looks up every view, routes their clicks to onClick, takes the Player and NPClient
     * singletons, and builds the help pager with one indicator dot per Help value.
     */
    @Override
    public void findView(View rootView) {
        HikLog.infoLog(TAG, "camera fragment create view");
        llMain = (LinearLayout) rootView.findViewById(R.id.ll_main);

        rlTopPreview = (RelativeLayout) rootView.findViewById(R.id.rl_top_bar_preview);
        tvRecordTime = (TextView) rootView.findViewById(R.id.tv_record_time);
        ivRecordDot = (ImageView) rootView.findViewById(R.id.iv_record_dot);

        rlBottomPreview = (RelativeLayout) rootView.findViewById(R.id.rl_bottom_bar_preview);
        ibVoicePreview = (ImageButton) rootView.findViewById(R.id.btn_voice_preview);
        ibVoicePreview.setOnClickListener(this);
        ibZoomPreview = (ImageButton) rootView.findViewById(R.id.btn_zoom_preview);
        ibZoomPreview.setOnClickListener(this);
        ibCameraPreview = (ImageButton) rootView.findViewById(R.id.btn_preview_camera);
        ibCameraPreview.setOnClickListener(this);
        tbPreviewCamera = (ToggleButton) rootView.findViewById(R.id.switch_camera);
        tbPreviewCamera.setOnClickListener(this);

        mSurface = (SurfaceView) rootView.findViewById(R.id.player_surface);
        mSurface.setOnClickListener(this);
        mSurfaceHolder = mSurface.getHolder();

        ivSurfaceCover = (ImageView) rootView.findViewById(R.id.surface_cover);
        btnPlay = (Button) rootView.findViewById(R.id.camera_play);
        btnPlay.setOnClickListener(this);
        llRedLine = (LinearLayout) rootView.findViewById(R.id.red_line);

        tvVideoInfo = (TextView) rootView.findViewById(R.id.tv_video_info);
        ivSdStatus = (ImageView) rootView.findViewById(R.id.iv_sd_status);
        ibSwitchChannel = (ImageButton) rootView.findViewById(R.id.btn_switch_channel);
        ibSwitchChannel.setOnClickListener(this);
        ibSetting = (ImageButton) rootView.findViewById(R.id.ib_setting);
        ibSetting.setOnClickListener(this);
        ibLine = (ImageButton) rootView.findViewById(R.id.ib_line);
        ibLine.setOnClickListener(this);

        rlNotConnected = (RelativeLayout) rootView.findViewById(R.id.rl_not_connected);
        Button btnConnectWifi = (Button) rootView.findViewById(R.id.btn_connect_wifi);
        btnConnectWifi.setOnClickListener(this);

        rlConnected = (RelativeLayout) rootView.findViewById(R.id.rl_connected);
        btnCapture = (Button) rootView.findViewById(R.id.btn_capture);
        btnRecord = (Button) rootView.findViewById(R.id.btn_record);
        btnPlayback = (Button) rootView.findViewById(R.id.btn_playback);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnPlayback.setOnClickListener(this);

        // Both libraries are reached through getInstance; startPlay checks these fields and
        // NPCProtocol for null before any stream work.
        player = Player.getInstance();
        npclient = NPClient.getInstance();
        NPCProtocol = new NPClient.NPCSignalProtocol();

        rlCameraTitle = (RelativeLayout) rootView.findViewById(R.id.camera_title);
        ImageButton ibCameraHelp = (ImageButton) rootView.findViewById(R.id.camera_help);
        ibCameraHelp.setOnClickListener(this);
        tvLocation = (TextView) rootView.findViewById(R.id.tv_location);
        RelativeLayout rlLatest = (RelativeLayout) rootView.findViewById(R.id.rl_latest);
        rlLatest.setOnClickListener(this);
        ivLatest = (ImageView) rootView.findViewById(R.id.iv_latest);
        ivLatestPlay = (ImageView) rootView.findViewById(R.id.iv_latest_play);
        tvLatest = (TextView) rootView.findViewById(R.id.tv_latest);

        vpHelp = (ViewPager) rootView.findViewById(R.id.vp_help);
        rgHelp = (RadioGroup) rootView.findViewById(R.id.rg_help);
        vpHelp.setAdapter(new Adapter());
        final int dim = TranslateUtil.dip2px(getActivity(), 5);
        for (Help help : Help.values()) {
            final RadioButton rb = new RadioButton(getActivity());
            rb.setId(help.getId());
            // The dots are disabled so a tap cannot change the selection; they only follow the
            // pager through onPageSelected.
            rb.setEnabled(false);
            rb.setButtonDrawable(R.drawable.selector_dot_gray_check_to_blue);
            rb.setPadding(dim, dim, dim, dim);
            rgHelp.addView(rb);
        }
        // Selects the dot of the pager's current page so that the indicator is right before the
        // first swipe.
        rgHelp.check(Help.values()[vpHelp.getCurrentItem()].getId());
        // Integer division keeps half the page count alive on each side, for example 5 help pages
        // keep 2 neighbours loaded.
        vpHelp.setOffscreenPageLimit(Help.values().length/2);
        vpHelp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing.
            }

            @Override
            public void onPageSelected(int position) {
                // Indexes Help.values() in the same order the Adapter uses, so the checked dot
                // always matches the page shown.
                rgHelp.check(Help.values()[position].getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Do nothing.
            }
        });
    }

    @Override
    public void initView(View rootView) {
        // The surface callback ignores every event; the holder is handed straight to player.play
        // in onNPCData.
        mSurfaceHolder.addCallback(mSurfaceCallback);
        addSubscribeList();
        // ErrorInfo maps device error codes to text for startCameraSetting and for the handler's
        // error branch, so both need initView to have run first.
        mErrorInfo = new ErrorInfo(getActivity());
    }

    /**
     * set the subscribe list
     */
    private void addSubscribeList() {
        // Message IDs that AmbaUtil should deliver to receiverMessage; the handler's switch reacts
        // to 769, 517, 7, 4, 2 and 1288 from this list.
        List<Integer> subscribeList = new ArrayList<>();
        subscribeList.add(769);
        subscribeList.add(513);
        subscribeList.add(517);
        subscribeList.add(7);
        subscribeList.add(-10);
        subscribeList.add(4);
        subscribeList.add(2);
        subscribeList.add(1288);
        // The listener is registered under the class's simple name as its key.
        AmbaUtil.getInstance().registerAmbaListener(CameraFragment.class.getSimpleName(), subscribeList, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        HikLog.infoLog(TAG, "camera fragment on attach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        HikLog.infoLog(TAG, "camera fragment on detach");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        // Every pause ends the stream, so after resume the user has to press play again; leaving
        // full screen restores portrait and the tab layout.
        stopPlay();
        if (mIsZooming) {
            previewZoomIn();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        // The preview screen needs all three: device Wi-Fi available, device Wi-Fi connected, and
        // no disconnect broadcast since the last connect.
        if (NetworkUtil.isDeviceWifiAvailable(getActivity())
                && NetworkUtil.isDeviceWifiConnected(getActivity())
                && mIsWifiConnected) {
            // Only the cover and play button are shown here; the stream does not start until
            // btnPlay or the dialog confirm calls startPlay.
            showSurfaceCover();
            llRedLine.setVisibility(View.GONE);
            showLayout(LAYOUT_CONNECTED);
            getLocation();
            btnPlay.setVisibility(View.VISIBLE);
            setSurfaceInfo();
        } else {
            showLayout(LAYOUT_NOT_CONNECTED);
            btnPlay.setVisibility(View.GONE);
        }
    }

    private void getLocation() {

    }

    /**
     * set the SD Card status,Resolution info and voice status
     */
    public void setSurfaceInfo() {
        // Reads the shared Constant values for resolution, sound and SD state, which are filled
        // outside this class; an inactive device hides the info and disables the capture controls.
        if (!MainActivity.DEVICE_ACTIVATED) {
            tvVideoInfo.setVisibility(View.GONE);
            ivSdStatus.setVisibility(View.GONE);
            ibVoicePreview.setVisibility(View.GONE);
            ibLine.setVisibility(View.GONE);
            changeButtonStatus(false);
        } else {
            String resolution = TranslateUtil.translateToCN(Constant.RESOLUTION, getActivity());
            if (StringUtil.isEmpty(resolution)) {
                tvVideoInfo.setVisibility(View.GONE);
            } else {
                tvVideoInfo.setText(TranslateUtil.translateToCN(Constant.RESOLUTION, getActivity()));
                tvVideoInfo.setVisibility(View.VISIBLE);
            }
            ibVoicePreview.setVisibility(View.VISIBLE);
            // Only "on" (any case) counts as sound on; any other value is treated as silence, and
            // mIsSilence decides which value the voice button requests next.
            if (Constant.VOICE_STATUS.equalsIgnoreCase("on")) {
                mIsSilence = false;
                ibVoicePreview.setImageResource(R.drawable.btn_sound_bg);
            } else {
                mIsSilence = true;
                ibVoicePreview.setImageResource(R.drawable.btn_silence_bg);
            }
            // The SD icon works as a warning, shown whenever the status is not "normal", and the
            // capture controls are enabled only for "normal".
            if (!Constant.SD_STATUS.equalsIgnoreCase("normal")) {
                ivSdStatus.setVisibility(View.VISIBLE);
            } else {
                ivSdStatus.setVisibility(View.GONE);
            }
            if (Constant.SD_STATUS.equalsIgnoreCase("normal")) {
                changeButtonStatus(true);
            } else {
                changeButtonStatus(false);
            }
            setHorizontalLine();
        }
    }

    /**
     * Places the red line at ratio percent of the preview height: in portrait 200 dp * 65 / 100 =
     * 130 dp top margin, and in full screen with a 1080 px screen height 1080 * 65 / 100 = 702 px.
     */
    private void setHorizontalLine() {
        if (PreferencesUtils.getBoolean(getActivity(), "horizontal_line_support", false)) {
            ibLine.setVisibility(View.VISIBLE);
        } else {
            ibLine.setVisibility(View.GONE);
        }
        final int ratio = PreferencesUtils.getInt(getActivity(), "horizontal_line_ratio", 65);
        if (mIsZooming) {
            // Integer arithmetic multiplies before dividing, so the percentage is not truncated to
            // zero first.
            final int marginTopLand = ScreenUtil.getScreenHeight(getActivity()) * ratio / 100;
            final RelativeLayout.LayoutParams linePara2 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, TranslateUtil.dip2px(getActivity(), 2));
            linePara2.setMargins(5, marginTopLand, 5, 0);
            llRedLine.setLayoutParams(linePara2);
        } else {
            final int marginTop = TranslateUtil.dip2px(getActivity(), 200f * ratio / 100);
            final RelativeLayout.LayoutParams linePara = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, TranslateUtil.dip2px(getActivity(), 2));
            linePara.setMargins(5, marginTop, 5, 0);
            llRedLine.setLayoutParams(linePara);
        }
    }

    /**
     * Same placement with a ratio passed in, so the picker can preview a value without reading or
     * writing preferences; only confirm stores it.
     */
    private void setHorizontalLine(final int ratio) {
        if (PreferencesUtils.getBoolean(getActivity(), "horizontal_line_support", false)) {
            ibLine.setVisibility(View.VISIBLE);
        } else {
            ibLine.setVisibility(View.GONE);
        }
        if (mIsZooming) {
            final int marginTopLand = ScreenUtil.getScreenHeight(getActivity()) * ratio / 100;
            final RelativeLayout.LayoutParams linePara2 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, TranslateUtil.dip2px(getActivity(), 2));
            linePara2.setMargins(5, marginTopLand, 5, 0);
            llRedLine.setLayoutParams(linePara2);
        } else {
            final int marginTop = TranslateUtil.dip2px(getActivity(), 200f * ratio / 100);
            final RelativeLayout.LayoutParams linePara = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, TranslateUtil.dip2px(getActivity(), 2));
            linePara.setMargins(5, marginTop, 5, 0);
            llRedLine.setLayoutParams(linePara);
        }
    }

    /**
     * btnRecord alone is switched through clickable and alpha here, while the recording cycle in
     * beforeEventRecord and afterEventRecord switches its enabled flag.
     */
    private void changeButtonStatus(boolean enable) {
        btnCapture.setEnabled(enable);
        btnPlayback.setEnabled(enable);
        ibCameraPreview.setEnabled(enable);
        tbPreviewCamera.setEnabled(enable);
        if (enable) {
            btnRecord.setClickable(true);
            btnRecord.setAlpha(1.0f);
            btnCapture.setAlpha(1.0f);
            btnPlayback.setAlpha(1.0f);
        } else {
            btnRecord.setClickable(false);
            btnRecord.setAlpha(0.5f);
            btnCapture.setAlpha(0.5f);
            btnPlayback.setAlpha(0.5f);
        }
    }

    /**
     * Toggles between the preview and the help screens; the connected case leaves btnPlay to the
     * caller, while the not-connected case hides it.
     */
    private void showLayout(int type) {
        HikLog.infoLog(TAG, "show type is " + type);
        switch (type) {
            case LAYOUT_NOT_CONNECTED:
                llRedLine.setVisibility(View.GONE);
                hideSurfaceCover();
                mSurface.setVisibility(View.GONE);
                rlTopPreview.setVisibility(View.GONE);
                rlBottomPreview.setVisibility(View.GONE);

                rlNotConnected.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.GONE);
                rlConnected.setVisibility(View.GONE);
                ibSetting.setVisibility(View.GONE);
                ibLine.setVisibility(View.GONE);

                // The help pager and its dots appear only while no device Wi-Fi is connected.
                vpHelp.setVisibility(View.VISIBLE);
                rgHelp.setVisibility(View.VISIBLE);
                break;
            case LAYOUT_CONNECTED:
                showSurfaceCover();
                mSurface.setVisibility(View.VISIBLE);
                rlTopPreview.setVisibility(View.VISIBLE);
                rlBottomPreview.setVisibility(View.VISIBLE);

                rlNotConnected.setVisibility(View.GONE);
                rlConnected.setVisibility(View.VISIBLE);
                ibSetting.setVisibility(View.VISIBLE);

                vpHelp.setVisibility(View.GONE);
                rgHelp.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * enter setting layout to change Camera settings
     */
    private void startCameraSetting() {
        MobclickAgent.onEvent(getActivity(), "D_setting");
        // An inactive device gets the text ErrorInfo holds for code -28; settings open only when
        // AmbaUtil reports an enabled client, otherwise a not-connected warning is shown.
        if (!MainActivity.DEVICE_ACTIVATED) {
            int errorPosition = mErrorInfo.getErrorPosition(-28);
            showToastFailure(getActivity(), mErrorInfo.getErrorReason(errorPosition));
        } else if (AmbaUtil.getInstance().isClientEnable()) {
            final Intent settingIt = new Intent(getActivity(), SettingActivity.class);
            startActivity(settingIt);
        } else {
            showToastWarning(getActivity(), getString(R.string.camera_not_connected));
        }
    }

    private void showSurfaceCover() {
        // The visibility check stops a second 800 ms fade from restarting the animation on a cover
        // that is already showing.
        if (ivSurfaceCover.getVisibility() == View.VISIBLE) {
            // Do nothing.
        } else {
            final Animation inAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            inAnim.setDuration(800);
            ivSurfaceCover.setAnimation(inAnim);
            ivSurfaceCover.setVisibility(View.VISIBLE);
        }
    }

    private void hideSurfaceCover() {
        if (ivSurfaceCover.getVisibility() == View.VISIBLE) {
            final Animation outAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            outAnim.setDuration(800);
            ivSurfaceCover.setAnimation(outAnim);
            ivSurfaceCover.setVisibility(View.GONE);
        } else {
            // Do nothing.
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * receive the socket's message and show them it the UI
     * @param msgID message type
     * @param msg the message obtained from socket
     */
    @Override
    public void receiverMessage(int msgID, final String msg) {
        // Wraps the ID in what and the raw text in obj and queues it on myHandler, so MyHandler
        // does the parsing and view changes on the thread that created the fragment.
        Message message = Message.obtain();
        message.what = msgID;
        message.obj = msg;
        myHandler.sendMessage(message);
    }

    /**
     * Null or empty text puts the placeholder thumbnail back and clears the caption; otherwise the
     * message is parsed and its thumbnail loaded, with a play overlay for file type 3.
     */
    private void setmLatestJson(final String msg) {
        if (StringUtil.isEmpty(msg)) {
            Glide.with(getContext()).load(R.drawable.img_screenshot)
                    .placeholder(R.drawable.img_screenshot)
                    .fallback(R.drawable.img_screenshot).into(ivLatest);
            ivLatestPlay.setVisibility(View.GONE);
            tvLatest.setText("");
        } else {
            mLatestJson = getModel(msg);
            tvLatest.setText(getString(R.string.new_capture_hint, FileUtil.getFileDateTime(mLatestJson.getUrl())));
            if (mLatestJson.getFileType() == 3) {
                Glide.with(getContext()).load(mLatestJson.getThumbnailUrl())
                        .placeholder(R.drawable.img_screenshot)
                        .fallback(R.drawable.img_screenshot).into(ivLatest);
                ivLatestPlay.setVisibility(View.VISIBLE);
            } else {
                Glide.with(getContext()).load(mLatestJson.getThumbnailUrl())
                        .placeholder(R.drawable.img_screenshot)
                        .fallback(R.drawable.img_screenshot).into(ivLatest);
                ivLatestPlay.setVisibility(View.GONE);
                // The success toast appears for every non-video file announced, whether the
                // notification type was photo_taken or file_new.
                showToastSuccess(getActivity(), getString(R.string.take_photo_success));
            }
        }
    }

    /**
     * parse the message into a model and set its file type and urls
     */
    private TakePhotoJson getModel(String msg) {
        //the path is same for video and photo
        final TakePhotoJson model = JSON.parseObject(msg, TakePhotoJson.class);
        // Type 2 marks an image and 3 a video; the HTTP URL and the thumbnail path both come from
        // the same device path in param.
        if (AmbaUtil.isImageFile(model.getParam())) {
            model.setFileType(2);
        } else {
            model.setFileType(3);
        }
        model.setUrl(AmbaUtil.getHTTPUrl(model.getParam()));
        model.setThumbnailUrl(FileUtil.getThumbPath(AmbaUtil.getHTTPUrl(model.getParam())));
        return model;
    }

    /**
     * the wifi is connected by the broadcast
     */
    @Override
    public void onWifiConnected() {
        // The views are checked for null because the broadcast can arrive before findView has run;
        // the stream is not started here.
        if (btnPlay != null) {
            btnPlay.setVisibility(View.VISIBLE);
        }
        if (llRedLine != null) {
            llRedLine.setVisibility(View.GONE);
        }
        showLayout(LAYOUT_CONNECTED);
        mIsWifiConnected = true;
    }

    /**
     * the wifi is disconnected by the broadcast
     */
    @Override
    public void onWifiDisconnected() {
        // Full screen is left before the stream is stopped, and the flag is cleared last, after
        // the layout has already switched to the help screen.
        if (mIsZooming) {
            previewZoomIn();
        }
        stopPlay();
        if (btnPlay != null) {
            btnPlay.setVisibility(View.VISIBLE);
        }
        if (llRedLine != null) {
            llRedLine.setVisibility(View.GONE);
        }
        showLayout(LAYOUT_NOT_CONNECTED);
        resetAlbum();
        mIsWifiConnected = false;
    }

    /**
     * the service is disconnected by the broadcast
     */
    @Override
    public void onDeviceDisconnected() {
        // Same teardown as a Wi-Fi loss, but mIsWifiConnected is left unchanged, so onResume can
        // show the preview again once the device returns.
        if (mIsZooming) {
            previewZoomIn();
        }
        stopPlay();
        if (btnPlay != null) {
            btnPlay.setVisibility(View.VISIBLE);
        }
        if (llRedLine != null) {
            llRedLine.setVisibility(View.GONE);
        }
        showLayout(LAYOUT_NOT_CONNECTED);
        resetAlbum();
    }

    /**
     * reset the latest file preview
     */
    private void resetAlbum() {
        mLatestJson = null;
        setmLatestJson(null);
    }

    @Override
    public boolean onBackPressed() {
        final boolean handled;
        if (mIsZooming) {
            previewZoomIn();
            handled = true;
        } else {
            handled = BackHandlerHelper.handleBackPress(this);
        }
        return handled;
    }

    /**
     * interact with the device, take photos record video or change camera settings
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()){
            // In full screen a tap on the video shows or hides both overlay bars and the preview
            // shutter together.
            case R.id.player_surface:
                if(mIsZooming){
                    if (rlBottomPreview.getVisibility() == View.VISIBLE) {
                        rlTopPreview.setVisibility(View.GONE);
                        rlBottomPreview.setVisibility(View.GONE);
                        ibCameraPreview.setVisibility(View.GONE);
                    } else {
                        rlTopPreview.setVisibility(View.VISIBLE);
                        rlBottomPreview.setVisibility(View.VISIBLE);
                        ibCameraPreview.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.btn_switch_channel:
                // The switch button stays disabled for 4000 ms so that stop-and-restart cycles
                // cannot overlap; a switch always tears down the old session before opening the
                // other channel.
                ibSwitchChannel.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ibSwitchChannel.setEnabled(true);
                    }
                }, 4000);
                if (mChannel == 1) {
                    stopPlay();
                    mRtspAddr = RTSP_ADDR_CH_2;
                    mChannel = 2;
                    startPlay();
                } else if (mChannel == 2) {
                    stopPlay();
                    mRtspAddr = RTSP_ADDR_CH_1;
                    mChannel = 1;
                    startPlay();
                }
                break;
            case R.id.camera_play:
                startPlay();
                break;
            case R.id.btn_preview_camera:
                // A checked toggle means photo mode and an unchecked toggle means record mode; the
                // switch_camera case only swaps the shutter icon to match.
                if (tbPreviewCamera.isChecked()) {
                    captureImage();
                } else {
                    startEventRecord();
                }
                break;
            case R.id.switch_camera:
                if (tbPreviewCamera.isChecked()) {
                    //capture
                    ibCameraPreview.setImageResource(R.drawable.btn_preview_capture_bg);
                } else {
                    //recorder
                    ibCameraPreview.setImageResource(R.drawable.btn_preview_record_bg);
                }
                break;
            case R.id.btn_zoom_preview:
                MobclickAgent.onEvent(getActivity(), "D_full");
                if (!mIsZooming) {
                    previewZoomOut();
                } else {
                    previewZoomIn();
                }
                break;
            case R.id.btn_voice_preview:
                // The flag is set before the dialog opens so that other replies arriving meanwhile
                // do not close it; the requested value is the opposite of mIsSilence and is
                // remembered for the reply.
                mIsChangingVoice = true;
                ((MainActivity) getActivity()).showCustomProgressDialog(getString(R.string.set_param_loading));
                if (mIsSilence) {
                    mVoiceStatusToChange = "on";
                    AmbaUtil.getInstance().sendRequest(2, "on", "sound_switch");
                } else {
                    mVoiceStatusToChange = "off";
                    AmbaUtil.getInstance().sendRequest(2, "off", "sound_switch");
                }
                MobclickAgent.onEvent(getActivity(), "D_voice");
                break;
            // Buttons of the activity's custom dialog; confirm starts the preview before the
            // dialog is dismissed.
            case R.id.dialog_cancel:
                ((BaseActivity) getActivity()).dismissCustomDialog();
                break;
            case R.id.dialog_confirm:
                startPlay();
                ((BaseActivity) getActivity()).dismissCustomDialog();
                break;
            case R.id.camera_help:
                MobclickAgent.onEvent(getActivity(), "D_help");
                final Intent helpIt = new Intent(getContext(), FAQActivity.class);
                startActivity(helpIt);
                break;
            case R.id.ib_setting:
                startCameraSetting();
                break;
            case R.id.ib_line:
                // The picker starts at the stored ratio without telling onValueChange, so confirm
                // sends that value unless the picker is moved.
                mLineValue = PreferencesUtils.getInt(getActivity(), "horizontal_line_ratio", 65);
                linePopup = new HorizontalLinePopupWindow(getActivity(), this, this, this);
                linePopup.showAtLocation(llMain, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.btn_connect_wifi:
                // If the phone is already on the device Wi-Fi, a wifi_connect_success broadcast is
                // sent instead of opening the Wi-Fi list.
                if (NetworkUtil.isDeviceWifiConnected(getActivity())) {
                    Intent intent = new Intent();
                    intent.setAction("wifi_connect_success");
                    getActivity().sendBroadcast(intent);
                } else {
                    prepareWifiListActivity();
                }
                break;
            case R.id.rl_latest:
                enterPlayActivity(mLatestJson);
                break;
            case R.id.btn_record:
                startEventRecord();
                break;
            case R.id.btn_capture:
                captureImage();
                break;
            case R.id.btn_playback:
                startPlayBack();
                break;
            case R.id.btn_line_cancel:
                // Cancel puts the line back at the stored ratio, undoing any positions previewed
                // by onValueChange.
                setHorizontalLine();
                linePopup.dismiss();
                break;
            case R.id.btn_line_confirm:
                // The ratio goes to the device as decimal text with type horizonline and is then
                // stored; the line already sits there from the picker preview.
                String content = String.valueOf(mLineValue);
                AmbaUtil.getInstance().sendRequest(2, content, "horizonline");
                PreferencesUtils.putInt(getActivity(), "horizontal_line_ratio", mLineValue);
                linePopup.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Shows or hides the line and stores the choice in horizontal_line_shown, which startPlay
        // reads with a default of true.
        if (isChecked) {
            llRedLine.setVisibility(View.VISIBLE);
            PreferencesUtils.putBoolean(getActivity(), "horizontal_line_shown", true);
        } else {
            llRedLine.setVisibility(View.GONE);
            PreferencesUtils.putBoolean(getActivity(), "horizontal_line_shown", false);
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Records the value for confirm and moves the line live, without saving it.
        mLineValue = newVal;
        setHorizontalLine(newVal);
    }

    /**
     * set the preview in full screen
     */
    public void previewZoomOut() {
        // Turns the activity to landscape and full screen, hides the title and tabs, and stretches
        // the surface and cover to screen width plus statusHeight by screen height.
        getActivity().getWindow().getDecorView().setFocusable(true);
        getActivity().getWindow().getDecorView().requestFocus();
        mSurface.setFocusable(true);
        mSurface.requestFocus();
        final int statusHeight = ScreenUtil.getBottomStatusHeight(getActivity());
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        rlCameraTitle.setVisibility(View.GONE);
        ((MainActivity) getActivity()).hideTabLayout();
        final DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int screenWidth = dm.widthPixels;
        final int screenHeight = dm.heightPixels;
        // For example a 1920 x 1080 reading with statusHeight 120 gives a 2040 x 1080 surface; the
        // cover gets the same size so it covers the video exactly.
        mSurface.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth + statusHeight, screenHeight));
        ivSurfaceCover.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth + statusHeight, screenHeight));
        // mIsZooming must be true before setHorizontalLine runs so the line is placed using the
        // screen height.
        mIsZooming = true;
        ibZoomPreview.setImageResource(R.drawable.btn_zoom_in_bg);
        rlBottomPreview.setBackgroundResource(R.drawable.bg_preview_land_bottom);
        ibCameraPreview.setVisibility(View.VISIBLE);
        tbPreviewCamera.setVisibility(View.VISIBLE);
        setHorizontalLine();
    }

    /**
     * set the preview back to normal screen
     */
    public void previewZoomIn() {
        // Reverses previewZoomOut: portrait, window flags cleared, title and tabs back, and a 200
        // dp tall surface, the height that setHorizontalLine's portrait branch assumes.
        getActivity().getWindow().getDecorView().setFocusable(true);
        getActivity().getWindow().getDecorView().requestFocus();
        mSurface.setFocusable(true);
        mSurface.requestFocus();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        rlCameraTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).showTabLayout();
        final DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int screenWidth = dm.widthPixels;
        mSurface.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, TranslateUtil.dip2px(getActivity(), 200)));
        ivSurfaceCover.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, TranslateUtil.dip2px(getActivity(), 200)));
        mIsZooming = false;
        ibZoomPreview.setImageResource(R.drawable.btn_zoom_out_bg);
        rlBottomPreview.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
        ibCameraPreview.setVisibility(View.GONE);
        tbPreviewCamera.setVisibility(View.GONE);
        // Both bars are forced visible because a tap in full screen may have hidden them.
        rlTopPreview.setVisibility(View.VISIBLE);
        rlBottomPreview.setVisibility(View.VISIBLE);
        setHorizontalLine();
    }

    /**
     * open the latest file in the player or in the image viewer
     */
    private void enterPlayActivity(TakePhotoJson model) {
        MobclickAgent.onEvent(getActivity(), "D_last_file");
        // With no latest file only the analytics event is sent; videos open in HikPlayActivity and
        // anything else in ImageViewActivity, both given the URL as mediaPath.
        if (model != null) {
            final Intent playIntent;
            if (model.getFileType() == 3) {
                playIntent = new Intent(getActivity(), HikPlayActivity.class);
                playIntent.putExtra("mediaPath", model.getUrl());
            } else {
                playIntent = new Intent(getActivity(), ImageViewActivity.class);
                playIntent.putExtra("mediaPath", model.getUrl());
            }
            startActivity(playIntent);
        }
    }

    /**
     * take a photo on the device
     */
    private void captureImage() {
        MobclickAgent.onEvent(getActivity(), "D_capture");
        // The reply comes back as message 769, where the handler opens a progress dialog with 5000
        // and the failure text; the next message the handler receives, such as the photo_taken
        // notification, closes it.
        AmbaUtil.getInstance().sendRequest(769, null, null);
    }

    /**
     * start an event record on the device
     */
    private void startEventRecord() {
        MobclickAgent.onEvent(getActivity(), "D_record");
        // The reply comes back as message 517, which starts the on-screen record timer.
        AmbaUtil.getInstance().sendRequest(517, null, null);
    }

    /**
     * request the cycle file list for playback
     */
    private void startPlayBack() {
        // The dialog is given 15000 and a failure text; the 1288 reply closes it and opens the
        // returned file list in the player.
        MobclickAgent.onEvent(getActivity(), "D_cycle_playback");
        ((MainActivity) getActivity())
                .showCustomProgressDialog(
                        getString(R.string.start_playback_loading),
                        15000,
                        false,
                        getString(R.string.play_back_failed));
        AmbaUtil.getInstance().sendRequest(1288,"0",null);
    }

    /**
     * open surfaceView and show media
     */
    private void startPlay() {
        MobclickAgent.onEvent(getActivity(), "D_live");
        // The channel switch appears only when the device reports more than one stream and a
        // second camera is on.
        if(!StringUtil.isEmpty(Constant.STREAM_NUM) && Integer.parseInt(Constant.STREAM_NUM) > 1 && Constant.SEC_CAMERA_ALIVE.equalsIgnoreCase("on")) {
            ibSwitchChannel.setVisibility(View.VISIBLE);
        } else {
            ibSwitchChannel.setVisibility(View.GONE);
        }
        if ((player == null) || (npclient == null) || (NPCProtocol == null)) {
            HikLog.errorLog(TAG, "startPlay player == null  || npclient == null || NPCProtocol == null");
            return;
        }

        portID = player.getPort(); //获取播放库选择播放通道
        // Ports outside 0..15 are refused before any session is created, so stopPlay has nothing
        // of the client side to undo.
        if (portID < 0||portID>15) {
            HikLog.errorLog(TAG, "startPlay getPort fail portID=" + portID);
            return;
        }

        //选择硬件解码播放
        if (!player.setHardDecode(portID, 1)) {
            int errorCode = player.getLastError(portID);
            HikLog.errorLog(TAG, "setHardDecode error code is " + errorCode);
        }

        // A negative clientID aborts playback. portID has already been taken from player.getPort
        // at this point, so stopPlay frees it.
        clientID = npclient.npcCreate(mRtspAddr,0); //创建播放
        if (clientID < 0) {
            HikLog.errorLog(TAG, "startPlay npcCreate fail clientID=" + clientID);
            stopPlay();
            return;
        }
        byte szUrl[] = null;
        HikLog.infoLog(TAG,mRtspAddr);
        if (mRtspAddr != null)
        {
            byte[] szUrlOld = mRtspAddr.getBytes(Charset.forName("UTF-8"));
            try
            {
                szUrl = new byte[szUrlOld.length+1];
                for(int i=0; i<szUrlOld.length; i++)
                {
                    szUrl[i] = szUrlOld[i];
                    HikLog.infoLog(TAG,"NPCCreate szUrl["+i+"]="+szUrl[i]);
                }
                szUrl[szUrl.length-1] = '\0';
            }
            catch(Exception e1){
                e1.printStackTrace();
            }
        }
        // The message callback is registered first and the stream is opened second. A nonzero
        // result from either call aborts startPlay and releases the port and the client.
        int nRet = npclient.npcSetMsgCallBack(clientID, this, szUrl); //注册回调监听
        if (nRet != 0) {
            HikLog.errorLog(TAG, "startPlay npcSetMsgCallBack fail nRet=" + nRet);
            stopPlay();
            return;
        }

        int nopen = npclient.npcOpen(clientID, this, szUrl);  //打开获取到的 流
        if (nopen != 0) {
            HikLog.errorLog(TAG, "startPlay npcOpen fail nopen=" + nopen);
            stopPlay();
            return;
        }

        // With a second camera the cover stays for one more second before hiding; otherwise it is
        // hidden as soon as npcOpen succeeds.
        if(!StringUtil.isEmpty(Constant.STREAM_NUM) && Integer.parseInt(Constant.STREAM_NUM) > 1 && Constant.SEC_CAMERA_ALIVE.equalsIgnoreCase("on")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideSurfaceCover();
                    btnPlay.setVisibility(View.GONE);
                }
            }, 1 * 1000);
        } else {
            hideSurfaceCover();
            btnPlay.setVisibility(View.GONE);
        }

        // The line appears only if the user has not turned it off (default shown) and the device
        // supports it (default unsupported).
        if (PreferencesUtils.getBoolean(getActivity(), "horizontal_line_shown", true)
                && PreferencesUtils.getBoolean(getActivity(), "horizontal_line_support", false)) {
            llRedLine.setVisibility(View.VISIBLE);
        }
        // The screen is kept on while streaming; stopPlay clears the same flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * close the stream and surfaceView,also stop the network data transport
     */
    public void stopPlay() {
        // Teardown runs whenever the libraries exist, even when portID or clientID is still -1.
        // The player port is reset, stopped, closed and freed before the client session is closed
        // and destroyed.
        if (ibSwitchChannel != null) {
            ibSwitchChannel.setVisibility(View.GONE);
        }
        if (player != null) {
            HikLog.infoLog(TAG, "stopPlay1");
            player.resetBuffer(portID,1);
            player.stop(portID);//如果之前已经播放了视频需要先停止播放
            player.closeStream(portID);
            player.freePort(portID);
            portID = -1;
        }
        if (npclient != null){
            HikLog.infoLog(TAG, "stopPlay2");
            npclient.npcClose(clientID);
            npclient.npcDestroy(clientID);
            clientID = -1;
        }
        mIsPlaying = false;
        // The cover and play button come back only when the device Wi-Fi is still up; otherwise
        // the disconnect handlers have already switched layouts.
        if (NetworkUtil.isDeviceWifiAvailable(getActivity())
                && NetworkUtil.isDeviceWifiConnected(getActivity())
                && mIsWifiConnected) {
            showSurfaceCover();
            btnPlay.setVisibility(View.VISIBLE);
            llRedLine.setVisibility(View.GONE);
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Toggles between pause (1) and resume (0) on the current port based on mIsPlaying, and flips
     * the flag to match.
     */
    private void pausePlay() {
        if (player != null) {
            if(mIsPlaying) {
                player.pause(portID, 1);
                mIsPlaying = false;
            }else{
                player.pause(portID, 0);
                mIsPlaying = true;
            }
        }
    }

    @Override
    public void onNPCData(int nClientId, int nDataType, byte[] byData, int nDataLen, byte[] userData) {
        // The SDP must come first: it sets the stream mode, opens the stream with the SDP bytes as
        // session info of type 1, and starts drawing on the surface. Only after that can the video
        // packets fed below be decoded on that port.
        switch (nDataType)
        {
            case NPC_DATA_SDP:
                if (player != null) {
                    HikLog.infoLog(TAG, "NPC_DATA_SDP inputData 1 nDataLen=" + nDataLen);
                    if (!player.setStreamOpenMode(portID, 0)) {
                        HikLog.errorLog(TAG, "onNPCData setStreamOpenMode fail");
                    }

                    Player.SESSION_INFO info = new Player.SESSION_INFO();
                    info.nInfoLen = nDataLen;
                    info.nInfoType = 1;
                    // nInfoLen tells the player how many bytes of byData are the SDP; BUFF_SIZE
                    // sets the source buffer for the packets that follow.
                    if (!player.openStreamAdvanced(portID, 1, info, byData, BUFF_SIZE)) {
                        HikLog.errorLog(TAG, "onNPCData openStreamAdvanced fail err=" + player.getLastError(portID));
                    }
                    if (!player.play(portID, mSurfaceHolder)) {
                        HikLog.errorLog(TAG, "onNPCData play fail");
                    }
                    mIsPlaying = true;
                }

                break;
            case NPC_DATA_VIDEO:
                if (player != null) {
                    HikLog.infoLog(TAG, "NPC_DATA_VIDEO inputData 1 nDataLen=" + nDataLen);
                    // A rejected packet is only logged, and the remaining source buffer is logged
                    // after every packet.
                    if (!player.inputData(portID, byData, nDataLen)) {
                        HikLog.infoLog(TAG, "inputData fail nDataLen=" + nDataLen);
                    }
                    int sourcebuf = player.getSourceBufferRemain(portID);
                    HikLog.infoLog(TAG, "inputData 1 sourcebuf=" + sourcebuf);
                }

                break;
            default:
                HikLog.errorLog(TAG, "onNPCData nDataType=" + nDataType);
                break;

        }
    }

    @Override
    public void onNPCMsg(int arg0, int arg1, byte[] arg2, int arg3, byte[] arg4) {

    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that builds the
     * fragment.
     */
    private final Handler myHandler = new MyHandler(this);

    /**
     * the static handler prevents from leaking memory
     */
    private static class MyHandler extends Handler {
        /**
         * Holds the fragment only weakly so queued messages do not keep it alive; a message
         * arriving after the fragment or its activity is gone is dropped.
         */
        private final WeakReference<Fragment> mfragment;

        MyHandler(Fragment fragment) {
            mfragment = new WeakReference<Fragment>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            final CameraFragment fragment = ((CameraFragment) mfragment.get());
            final int msgID = message.what;
            final String msg;
            // Messages without obj, such as the record timer's empty messages, become "", which
            // the success branch accepts.
            if(message.obj == null){
                msg = "";
            }else {
                msg = message.obj.toString();
            }
            if (fragment != null) {
                final MainActivity theActivity = (MainActivity) fragment.getActivity();
                if (theActivity != null) {
                    // Every reply closes the progress dialog except while a voice change is
                    // pending. That keeps the dialog opened by btn_voice_preview up until the
                    // reply of type sound_switch, or the failure to send it, clears
                    // mIsChangingVoice.
                    if (!fragment.mIsChangingVoice) {
                        theActivity.dismissCustomDialog();
                    }
                    // AmbaUtil reports a send failure with this text in place of a reply; for a
                    // failed capture a failure toast is shown unless the activity is finishing.
                    if ("amba_send_failed".equalsIgnoreCase(msg)) {
                        // A voice change that could not be sent ends here: its dialog is closed.
                        if (msgID == 2 && fragment.mIsChangingVoice) {
                            fragment.mIsChangingVoice = false;
                            theActivity.dismissCustomDialog();
                        }
                        if (msgID == 769 && !theActivity.isFinishing()) {
                            String photoMsg = String.format(fragment.getString(R.string.take_photo_failed));
                            fragment.showToastFailure(theActivity, photoMsg);
                        }
                    } else if (StringUtil.isEmpty(msg) || AnalysicResult.getRval(msg) == 0) {
                        switch (msgID) {
                            case 769:
                                theActivity.showCustomProgressDialog(fragment.getString(R.string.take_photo_loading),
                                        5000,
                                        false,
                                        fragment.getString(R.string.take_photo_failed));
                                break;
                            case 517:
                                // A successful record reply locks the controls and starts the
                                // timer runnable one second later.
                                fragment.beforeEventRecord();
                                fragment.handler.postDelayed(fragment.runnable, 1000);
                                break;
                            case 7:
                                // Notifications are acted on only while the device is activated;
                                // the type names which field of the shared state or view changes.
                                if (MainActivity.DEVICE_ACTIVATED) {
                                    final NotificationJson notifyJson = AmbaUtil.getNotificationJSON(msg);
                                    if(notifyJson.getType().equalsIgnoreCase("photo_taken") || notifyJson.getType().equalsIgnoreCase("file_new")) {
                                        fragment.setmLatestJson(msg);
                                    } else if ("SD_rm".equalsIgnoreCase(notifyJson.getType()) || "SD_err".equalsIgnoreCase(notifyJson.getType())) {
                                        fragment.resetAlbum();
                                        fragment.changeButtonStatus(false);
                                    } else if ("SD_insert".equalsIgnoreCase(notifyJson.getType())) {
                                        fragment.changeButtonStatus(true);
                                    } else if ("RES_CHG".equalsIgnoreCase(notifyJson.getType())) {
                                        // The new resolution is written to the shared Constant so
                                        // setSurfaceInfo shows it on the next resume.
                                        Constant.RESOLUTION = notifyJson.getParam();
                                        fragment.tvVideoInfo.setText(TranslateUtil.translateToCN(Constant.RESOLUTION, fragment.getActivity()));
                                    } else if ("AUDIO_SWITCH".equalsIgnoreCase(notifyJson.getType())) {
                                        Constant.VOICE_STATUS = notifyJson.getParam();
                                        if (Constant.VOICE_STATUS.equalsIgnoreCase("on")) {
                                            fragment.mIsSilence = false;
                                            fragment.ibVoicePreview.setImageResource(R.drawable.btn_sound_bg);
                                        } else {
                                            fragment.mIsSilence = true;
                                            fragment.ibVoicePreview.setImageResource(R.drawable.btn_silence_bg);
                                        }
                                    } else if ("camera".equalsIgnoreCase(notifyJson.getType())) {
                                        // Plugging or unplugging a second camera stops the
                                        // preview; on unplug a channel 2 selection falls back to
                                        // channel 1, so the next play opens an address that still
                                        // exists.
                                        switch (notifyJson.getParam()) {
                                            case "tvi_in":
                                            case "usb_in":
                                            case "ahd_in":
                                                Constant.SEC_CAMERA_ALIVE = "on";
                                                fragment.stopPlay();
                                                break;
                                            case "tvi_out":
                                            case "usb_out":
                                            case "ahd_out":
                                                Constant.SEC_CAMERA_ALIVE = "off";
                                                fragment.stopPlay();
                                                if (RTSP_ADDR_CH_2.equalsIgnoreCase(fragment.mRtspAddr)) {
                                                    fragment.mRtspAddr = RTSP_ADDR_CH_1;
                                                    fragment.mChannel = 1;
                                                }
                                                break;
                                                default:
                                                    break;
                                        }
                                    }
                                }
                                break;
                            case 4:
                                fragment.resetAlbum();
                                break;
                            case 2:
                                String type = AnalysicResult.getType(msg);
                                if ("sound_switch".equalsIgnoreCase(type)) {
                                    fragment.mIsChangingVoice = false;
                                    theActivity.dismissCustomDialog();
                                    // The value comes from the click that sent the request; any
                                    // other value, such as the initial "", leaves the icon
                                    // unchanged.
                                    if (fragment.mVoiceStatusToChange.equalsIgnoreCase("on")) {
                                        fragment.mIsSilence = false;
                                        fragment.ibVoicePreview.setImageResource(R.drawable.btn_sound_bg);
                                    } else if (fragment.mVoiceStatusToChange.equalsIgnoreCase("off")) {
                                        fragment.mIsSilence = true;
                                        fragment.ibVoicePreview.setImageResource(R.drawable.btn_silence_bg);
                                    }
                                }
                                break;
                            case MSG_ON_EVENT_RECORD:
                                fragment.onEventRecord();
                                break;
                            case MSG_STOP_EVENT_RECORD:
                                fragment.afterEventRecord();
                                fragment.handler.removeCallbacks(fragment.runnable);
                                break;
                            case 1288:
                                // The list is used only while this fragment is visible, so a reply
                                // arriving after the user has switched tabs does not open the
                                // player.
                                if (fragment.getUserVisibleHint()) {
                                    DeviceFileModel model = AmbaUtil.getInstance().getDeviceFileList(msg, AmbaUtil.getInstance().getNormalType());
                                    List<GridItemModel> list = model.getFileList();
                                    if (list.size() > 0) {
                                        // The first file starts playing, and all the files are
                                        // passed as mediaPaths with autoPlay so the player can
                                        // move through them.
                                        final String firstVideoPath = AmbaUtil.getHTTPUrl(list.get(0).getPath());
                                        final ArrayList<String> videoPaths = new ArrayList<>();
                                        for (GridItemModel item : list) {
                                            videoPaths.add(AmbaUtil.getHTTPUrl(item.getPath()));
                                        }
                                        final Intent intent = new Intent(fragment.getActivity(), HikPlayActivity.class);
                                        intent.putExtra("mediaPath", firstVideoPath);
                                        intent.putStringArrayListExtra("mediaPaths", videoPaths);
                                        intent.putExtra("autoPlay",true);
                                        fragment.startActivity(intent);
                                    } else {
                                        fragment.showToastWarning(theActivity, theActivity.getString(R.string.no_latest_video));
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Every error reply closes the dialog and shows the ErrorInfo text for its
                        // rval; a failed sound switch also ends the pending voice change.
                        if (msgID == 2 && "sound_switch".equalsIgnoreCase(AnalysicResult.getType(msg))) {
                            fragment.mIsChangingVoice = false;
                        }
                        theActivity.dismissCustomDialog();
                        int errorPosition = fragment.mErrorInfo.getErrorPosition(AnalysicResult.getRval(msg));
                        fragment.showToastFailure(theActivity, fragment.mErrorInfo.getErrorReason(errorPosition));
                    }
                }
            }
        }
    }

    Handler handler = new Handler();
    /**
     * Seconds shown by the record timer. runnable raises it and afterEventRecord sets it back to
     * 0.
     */
    private int mRecordProgress = 0;
    /**
     * Sound value last requested by the voice button, compared against the sound_switch reply.
     */
    private String mVoiceStatusToChange = "";
    /**
     * Ticks once per second. Runs 1 to 6 raise the counter to 1..6 and post a display update each
     * time. The seventh run, at about 7 s, sees 6 and posts the stop message, whose handler
     * removes any further callbacks.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mRecordProgress == 6) {
                myHandler.sendEmptyMessage(MSG_STOP_EVENT_RECORD);
            } else {
                mRecordProgress++;
                myHandler.sendEmptyMessage(MSG_ON_EVENT_RECORD);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * get the location permit before opening wifiListActivity
     */
    public void prepareWifiListActivity() {
        // Opens the Wi-Fi list only with both location permissions granted; otherwise it asks for
        // them with request code 1, which the permission callbacks below match.
        String[] perms = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            gotoWifiListActivity();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                    CameraFragment.this,
                    getString(R.string.permission_location_denied),
                    1,
                    perms);
        }
    }

    private void gotoWifiListActivity() {
        Intent intent = new Intent(getActivity(), WifiListActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands the system result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 1:
                gotoWifiListActivity();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 1:
                List<String> p = new ArrayList<>();
                p.add(Manifest.permission.ACCESS_FINE_LOCATION);
                p.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                // Gives EasyPermissions the never-ask-again text and the sure and cancel labels
                // for the denied location permissions.
                EasyPermissions.checkDeniedPermissionsNeverAskAgain(this,
                        getString(R.string.permission_location_denied_forever), R.string.sure, R.string.cancel, p);
                break;
            default:
                break;
        }
    }

    /**
     * Locks every control that could start another command while recording, sets the timer to
     * zero, and unchecks the toggle so the shutter shows record mode.
     */
    private void beforeEventRecord() {
        btnCapture.setEnabled(false);
        btnCapture.setAlpha(0.5f);
        btnRecord.setEnabled(false);
        btnPlayback.setEnabled(false);
        btnPlayback.setAlpha(0.5f);

        tvRecordTime.setVisibility(View.VISIBLE);
        tvRecordTime.setText(StringUtil.formatLongToMinSecStr(0L));
        ivRecordDot.setVisibility(View.VISIBLE);

        ibCameraPreview.setImageResource(R.drawable.btn_preview_record_press);
        ibCameraPreview.setEnabled(false);
        tbPreviewCamera.setChecked(false);
        tbPreviewCamera.setEnabled(false);
        ibVoicePreview.setEnabled(false);
    }

    private void onEventRecord() {
        // The dot flips each tick, so it blinks once per second while the counter text advances.
        tvRecordTime.setText(StringUtil.formatLongToMinSecStr(mRecordProgress));
        if (ivRecordDot.getVisibility() == View.VISIBLE) {
            ivRecordDot.setVisibility(View.GONE);
        } else {
            ivRecordDot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlocks the controls that beforeEventRecord locked and sets the counter back to 0 so the
     * next recording starts from zero.
     */
    private void afterEventRecord() {
        btnCapture.setEnabled(true);
        btnCapture.setAlpha(1.0f);
        btnRecord.setEnabled(true);
        btnPlayback.setEnabled(true);
        btnPlayback.setAlpha(1.0f);

        tvRecordTime.setVisibility(View.INVISIBLE);
        tvRecordTime.setText(getString(R.string.zero_time_2));
        ivRecordDot.setVisibility(View.GONE);

        ibCameraPreview.setImageResource(R.drawable.btn_preview_record);
        ibCameraPreview.setEnabled(true);
        tbPreviewCamera.setEnabled(true);
        ibVoicePreview.setEnabled(true);
        mRecordProgress = 0;
    }

    /**
     * Builds one centred ImageView per Help value; each page's view is its own key object, so
     * isViewFromObject compares the view with it and destroyItem removes it.
     */
    private class Adapter extends PagerAdapter {
        private final Help[] mHelpArray = Help.values();

        /**
         * @see PagerAdapter#getCount()
         */
        @Override
        public int getCount() {
            return mHelpArray.length;
        }

        /**
         * @see PagerAdapter#isViewFromObject(View, Object)
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * @see PagerAdapter#instantiateItem(ViewGroup, int)
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ImageView imageView = new ImageView(CameraFragment.this.getActivity());
            imageView.setImageResource(mHelpArray[position].getImage());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setBackgroundColor(Color.TRANSPARENT);
            container.addView(imageView);
            return imageView;
        }

        /**
         * @see PagerAdapter#destroyItem(ViewGroup, int, Object)
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * SurfaceHolder callback.
     */
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Do nothing.
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            // Do nothing.
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Do nothing.
        }
    };
}
