/*
 * Shows a live RTSP preview from a camera reached over Wi-Fi and lets the user pick photo or
 * recording mode, take a photo or start and stop recording, and toggle between camera channels 0
 * and 1. Worker threads resolve the channel and stream URL and post MSG_PLAYER_CONNECT to
 * MsgHandler. MsgHandler runs initAndStartPlayer on the main thread once the surface exists, and
 * the surface callbacks and destroyPlayer release the player. Camera pushes arrive as broadcasts
 * in MessageReceiver and go through processMsgSyncState, which updates the shared workState, the
 * record timer, the emergency-recording overlay and the SD prompts. The static player and the
 * fields mCamId, mCamChnl and mRtspURL are written from worker threads and read on the main
 * thread. initAndStartPlayer, destroyPlayer and the workers' player.stop calls all lock on the
 * activity.
 */
package com.rh.childcam.activitys;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnelor.cameralib.common.OnCallback;
import com.selnelor.cameralib.file.FileListManager;
import com.selnelor.cameralib.service.MessageService;
import com.selnelor.cameralib.struct.DirectoryBean;
import com.selnelor.cameralib.struct.SyncStateMessage;
import com.selnelor.cameralib.ui.dialog.ProgressDialog;
import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.SyncMessageManager;
import com.selnelor.cameralib.utils.ToastManager;
import com.selnelor.camplayer.HiCamPlayer;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.adapter.LineSwitchAdapter;
import com.selnelor.dashcam.receiver.WifiDisconnectReceiver;
import com.rh.childcam.utils.CommonUtil;
import com.selnelor.dashcam.utils.LogAgent;
import com.rh.childcam.business.SoundEffect;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Clicks on the mode, command and return icons all come to onClick, which picks the action by view
 * id.
 */
public class CamSyncActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "CamSyncActivity";
    static final boolean IS_HIDE_INF_BAR = true;

    /**
     * What-codes handled by MsgHandler.handleMessage. A code works only if it differs from every
     * other code here, because the handler switches on these values.
     */
    private final int MSG_COMMAND_RESULT = 0;
    private final int MSG_STATE_INFO = 1;
    private final int MSG_HIDE_SAVED = 2;
    private final int MSG_PLAYER_CONNECT = 3;
    private final int MSG_SETTING_CHANGED = 4;
    private final int MSG_SD_PROMPT = 5;
    private final int MSG_PREFERENCE_LOADED = 7;
    private final int MSG_CONFIGURATION_CHANGED = 8;
    private final int MSG_CHECK_WAKEUP = 10;
    private final int MSG_WAKEUP_SUCCESS = 11;
    private final int MSG_WAKEUP_FAILED = 12;
    private final int MSG_ENABLE_BUTTONS = 13;
    private final int MSG_DESTROY_PLAYER = 14;
    private final int MSG_BLACK_SURFACE = 15;
    private final int MSG_DEVICE_DISCONNECTED = 16;
    private final int GET_LINE_REFRESH_UI = 17;
    private final int LINE_CHANGE_CLICK = 28;
    private final int MSG_REFRESH_SENSOR_ID = 29;
    private final int MSG_PLAYBACK_MODE = 30;
    private final int MSG_UVC_MODE = 31;
    private final int MSG_USB_STORAGE_MODE = 32;
    private final int MSG_RESPONSE_ERROR = 403;
    private final int MSG_POST_ERROR = 404;
    private final int MSG_POST_PROGRESSBAR = 33;

    private RecyclerView lineSwitchRecyclerView;
    private LineSwitchAdapter lineSwitchAdapter;
    private TextView tvStorageAvailable;
    private ImageView ivBatteryCapacity;
    private ImageView ivWifiSignal;
    private Button switchSensorBtn;
    private ImageView ivSwitchCamera;
    private ImageView ivSwitchDv;
    private ImageView ivCommand;
    private LinearLayout layoutInfoBar;
    private RelativeLayout layoutCommandBar;
    private TextView mTextEmrRecording;
    private TextView sensorNumTxt;
    private TextView sensorIdTxt;
    private RelativeLayout layoutFragLand = null;
    private RelativeLayout layoutFragPort = null;
    private ProgressBar pbStorgeUsageVolume;

    private TextView tvPrompt;
    private SurfaceView surface;
    private RelativeLayout layoutEmrRecording = null;
    private ProgressBar mProgressBar;
    private Timer timer;

    private SurfaceHolder holder;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed. While it is false, initAndStartPlayer
     * and setSurfaceBlack return at once and player errors do not queue a reconnect.
     */
    private volatile boolean bSurfaceOK = false;
    /**
     * Counts failed starts in initAndStartPlayer. Failures one to five each schedule a retry and
     * raise it to 5. The sixth failure sees 5 > 4, shows connect_failed and sets it back to 0.
     * That toast path is the only place it is reset.
     */
    private int connectCount = 0;

    private ProgressDialog snapDialog;
    private WifiBroadcastReceiver wifiReceiver;
    private WifiDisconnectReceiver disconnectReceiver;
    private MessageReceiver messageReceiver;
    private HomeKeyReceiver homeKeyReceiver;
    private String mStrSSID;
    private DownloadReceiver downloadReceiver;

    private ImageView mVideoImg;
    private Handler mBackgroundHandler;
    private HandlerThread mHandlerThread;
    /**
     * Created during construction on the main thread, so its messages run on the main looper.
     * Every UI change queued by worker threads and player callbacks passes through it.
     */
    private final MsgHandler handler = new MsgHandler(this);
    private DisplayMetrics mPortraitDM;
    /**
     * Cleared by FullScreenTask and set again on touch down. processMsgConfigurationChanged reads
     * it to give the newly found bars the same visibility.
     */
    private boolean isShowOverlay = true;
    /**
     * Both flags are set by UpdateStateTask. deviceAttr is queried on every run until
     * getDeviceAttr returns 0, and the work state is read on one run only.
     */
    private boolean deviceAttrLoaded = false;
    private boolean remotePreferLoaded = false;
    /**
     * Only 0 and 1 occur here. Each channel toggle flips it, and onStart or UpdateStateTask may
     * overwrite it with the camera's preview id.
     */
    private int mCamId = 0;
    private String mCamChnl =  "1";
    /**
     * Computed when the instance is built. mCamChnl is declared above it, so "1" is already set
     * when this runs. onStart applies the same livestream replacement, while the channel toggles
     * store getVideoRtspURL's result unchanged.
     */
    private String mRtspURL = GlobalData.CAMERA_DEVICE.getVideoRtspURL(mCamChnl).replace("livestream","bk_livestream");
    private String camnum;
    private boolean IsTOcamchnl = false;
    private FullScreenTask fullScreenTask = null;
    private PopupWindow mWindow = null;
    private String sdState = "";
    /**
     * Resource id of the current SD prompt, where -1 means none. It is written by the onStart
     * worker and by processMsgSyncState, and a storage payload that matches no case leaves it
     * unchanged.
     */
    private int resId = -1;
    private Animation imgAnimation;
    /**
     * The same list object is handed to every LineSwitchAdapter built in findViewsFromFrag.
     * initLineSwitchData refills it on a worker thread and then asks the main thread to notify the
     * adapter.
     */
    private List<DirectoryBean> directoryBeanList = new LinkedList<>();
    private boolean isCreate = false;

    /**
     * Static, so a player outlives one activity instance until destroyPlayer releases it. Volatile
     * because it is read without the lock from the surface callback, the player listener and
     * resizeSurfaceView.
     */
    private static volatile HiCamPlayer player = null;
    /**
     * Seconds shown by the record label. isStart follows the camera's start and stop pushes
     * through doOnRecord, and isModePhoto follows its mode pushes through updateOnModeMsg.
     */
    int recordSeconds;
    Timer recordTimer;
    boolean isModePhoto;
    boolean isStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findLocalViews and findIncludedViews look up their views,
        // and resizeSurfaceView needs the surface they find.
        setContentView(R.layout.main);
        isCreate = true;
        LogAgent.d(TAG, "oncreate");
        findLocalViews();
        findIncludedViews();
        setButtonListeners();
        // A null config makes resizeSurfaceView use the current orientation. No player exists yet,
        // so portrait starts at the 208 dp default height.
        resizeSurfaceView(null);

        holder = surface.getHolder();
        // Registering the callback is what starts playback: surfaceCreated posts the first
        // MSG_PLAYER_CONNECT.
        holder.addCallback(new SurfaceHolderCallback());

        fullScreenTask = new FullScreenTask();

        Intent service = new Intent(this, MessageService.class);
        startService(service);
        // Camera commands such as registerClient and snapCommand run on this looper so they stay
        // off the main thread. onDestroy quits it.
        mHandlerThread = new HandlerThread("Thread for PHOTO/RECORD CGI");
        mHandlerThread.start();
        mBackgroundHandler = new Handler(mHandlerThread.getLooper());

        // Set before registerClient is posted below, so it is in place when that call runs.
        GlobalData.CAMERA_DEVICE.deviceAttr.type = "117";

        homeKeyReceiver = new HomeKeyReceiver();
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        homeFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen-off and home-key broadcasts finish the activity. The receiver stays registered
        // until onDestroy.
        registerReceiver(homeKeyReceiver, homeFilter);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // getConnectionInfo is checked for null here. When it is null, the MAC address and SSID
        // keep their earlier values.
        if (wifiInfo != null) {
            GlobalData.CAMERA_DEVICE.macAddress = wifiInfo.getBSSID();
            GlobalData.CAMERA_DEVICE.SSID = wifiInfo.getSSID();
        }
        // register message receiver
        messageReceiver = new MessageReceiver();
        // Camera state pushes arrive under this action, and MessageReceiver turns them into
        // processMsgSyncState calls. It is unregistered in onDestroy.
        registerReceiver(messageReceiver, new IntentFilter("com.selnelor.CAMERA_DEVICE.MESSAGE_ACTION"));
        // The work mode is queried on a worker thread. Only PLAYBACK, UVC and USB_STORAGE post a
        // toast after 200 ms, and any other value, null included, posts nothing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String type = GlobalData.CAMERA_DEVICE.getWorkMode();
                if ("PLAYBACK".equals(type))
                {
                    handler.sendEmptyMessageDelayed(MSG_PLAYBACK_MODE, 200);
                }
                else if ("UVC".equals(type))
                {
                    handler.sendEmptyMessageDelayed(MSG_UVC_MODE, 200);
                }
                else if ("USB_STORAGE".equals(type))
                {
                    handler.sendEmptyMessageDelayed(MSG_USB_STORAGE_MODE, 200);
                }
            }
        }).start();

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                GlobalData.CAMERA_DEVICE.registerClient();
            }
        });

        // Puts the camera into photo mode at start, matching isModePhoto.
        setModeOnInit();
    }

    /**
     * updateMode refreshes the icons without waiting for setWofkMode's callback, so the UI shows
     * photo mode even if the camera rejects it. In that case only the failure toast shows.
     */
    private void setModeOnInit() {
        isModePhoto = true;
        switchMode(isModePhoto);
        updateMode();
    }

    /**
     * Rebuilds the list as 20 beans with ids "0" to "19" and names numbered 1 to 20. The list is
     * changed on this worker thread, and only GET_LINE_REFRESH_UI on the main thread tells the
     * adapter.
     */
    private void initLineSwitchData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (directoryBeanList != null && directoryBeanList.size() > 0) {
                    directoryBeanList.clear();
                }
                for (int i = 0; i < 20; i++) {
                    DirectoryBean bean = new DirectoryBean();
                    bean.setId(i+"");
                    bean.setName("线路"+(i+1));
                    directoryBeanList.add(bean);
                }
                handler.sendEmptyMessage(GET_LINE_REFRESH_UI);
            }
        }).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogAgent.d(TAG, "onStart");
        // Resolving the preview id, channel and URL goes through the camera client, so it runs on
        // its own thread. The connect message is sent only after mRtspURL holds the camera's
        // channel.
        new Thread() {
            @Override
            public void run() {
                super.run();
                // First get Rtsp & mCamChnl
                String camNum = GlobalData.CAMERA_DEVICE.getPreviewCamId();
                if (camNum != null) {
                    // A preview id that is not a number throws here. The thread then ends with no
                    // connect and no SD prompt posted.
                    mCamId = Integer.parseInt(camNum);
                }
                mCamChnl = GlobalData.CAMERA_DEVICE.getcamchnl(mCamId);
                mRtspURL = GlobalData.CAMERA_DEVICE.getVideoRtspURL(mCamChnl);
                mRtspURL = mRtspURL.replace("livestream","bk_livestream");
                Log.d(TAG, "Dv onReceive: " + mCamChnl + " mRtspURL:" + mRtspURL);
                // A player the surface already started on the default URL is stopped, so this
                // connect plays the camera's channel instead of returning early.
                HiCamPlayer started = player;
                if (started != null) {
                    started.stop();
                }
                // If the surface is not ready yet, the connect returns early, and surfaceCreated
                // queues its own connect later.
                handler.sendEmptyMessage(MSG_PLAYER_CONNECT);
                sdState = GlobalData.CAMERA_DEVICE.getSdPromptInfo();
                // A null SD state posts nothing. "SDPROMPT_AVAILABLE" and any unknown value post
                // -1, which clears the prompt. For example "SDPROMPT_OUT" posts sd_prompt_out, and
                // promptSdInfo then disables the command button.
                if (sdState != null) {
                    switch (sdState) {
                        case "SDPROMPT_OUT":
                            resId = R.string.sd_prompt_out;
                            break;
                        case "SDPROMPT_AVAILABLE":
                            resId = -1;
                            break;
                        case "SDPROMPT_SPEED_LOW":
                            resId = R.string.sd_prompt_speed_low;
                            break;
                        case "SDPROMPT_PREPARING":
                            resId = R.string.sd_prompt_preparing;
                            break;
                        case "SDPROMPT_ERROR_PLUG":
                            resId = R.string.sd_prompt_error_plug;
                            break;
                        case "SDPROMPT_DAMAGED_CHANGE":
                            resId = R.string.sd_prompt_damaged_change;
                            break;
                        case "SDPROMPT_NEED_FORMAT":
                            resId = R.string.sd_prompt_need_format;
                            break;
                        case "SDPROMPT_BUTT":
                            resId = R.string.sd_prompt_butt;
                            break;
                        default:
                            resId = -1;
                            break;
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_SD_PROMPT;
                    msg.arg1 = resId;
                    handler.sendMessage(msg);
                }

                LogAgent.d(TAG, "onCreate mCamId = " + mCamId + ", camchnl = " + mCamChnl +
                        ", mRtspURL = " + mRtspURL);
            }
        }.start();

    }

    @Override
    protected void onResume() {
        LogAgent.d(TAG, "onResume");
        isCreate = false;
        super.onResume();

        // With Wi-Fi off, the method returns before registering either receiver, before starting
        // the full-screen timer and before clearing the download cache. onPause's null checks
        // cover that case.
        disconnectReceiver = new WifiDisconnectReceiver(this);
        if (!disconnectReceiver.mHiWifiManager.isWifiEnabled()) {
            disconnectReceiver = null;
            LogAgent.d(TAG,"onResume ! isWifiEnabled");
            return ;
        }
        // The signal-level receiver gets RSSI and network-state changes, and the disconnect
        // receiver gets network-state changes only.
        IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        IntentFilter wifiStateFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(disconnectReceiver, wifiStateFilter);

        wifiReceiver = new WifiBroadcastReceiver();
        registerReceiver(wifiReceiver, filter);
        // Shows the bars and schedules them to hide 5 s later.
        resetFullScreenTask();
        FileListManager.clearDownloadCache();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogAgent.d(TAG, "onStop");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if ( downloadReceiver != null) {
            unregisterReceiver( downloadReceiver);
            downloadReceiver = null;
        }
        // Drops a pending hide, so it cannot run on the bars after the activity is stopped.
        handler.removeCallbacks(fullScreenTask);
        // Releases the player and clears queued connects. After a restart, the surface callback
        // and onStart's connect build a new one.
        destroyPlayer();
        // Clearing the SSID lets the next CONNECTED broadcast adopt whatever network is then
        // current instead of comparing against the old one.
        mStrSSID = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogAgent.d(TAG, "onPause");
        // Each receiver registered in onResume is unregistered here and nulled, so the next
        // onResume registers fresh instances.
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
        if (disconnectReceiver != null) {
            unregisterReceiver(disconnectReceiver);
            disconnectReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        LogAgent.d(TAG, "onDestroy");
        // Clears every queued message and runnable, including connect retries and delayed prompts,
        // so none run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        // The background looper stops here, which is why unregisterClient below runs on a new
        // thread instead of mBackgroundHandler.
        mHandlerThread.quit();
        mBackgroundHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(messageReceiver);
        messageReceiver = null;
        unregisterReceiver(homeKeyReceiver);
        homeKeyReceiver = null;
        // Resets the shared device state, because the camera client in GlobalData outlives this
        // activity.
        GlobalData.CAMERA_DEVICE.workState = "WORK_STATE_IDLE";
        new Thread() {
            @Override
            public void run() {
                GlobalData.CAMERA_DEVICE.unregisterClient();
            }
        }.start();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        LogAgent.d(TAG, "onConfigurationChanged");
        // The surface size changes at once. The view rebinding is queued, and removing a pending
        // message first merges a burst of changes into one rebind.
        resizeSurfaceView(newConfig);

        handler.removeMessages(MSG_CONFIGURATION_CHANGED);
        handler.sendEmptyMessage(MSG_CONFIGURATION_CHANGED);
    }

    private void processMsgConfigurationChanged() {
        // Portrait and landscape use different included layouts, so views and listeners must be
        // found again and attached to the layout now visible.
        findIncludedViews();
        setButtonListeners();

        if (!isShowOverlay) {
            layoutInfoBar.setVisibility(View.INVISIBLE);
            layoutCommandBar.setVisibility(View.INVISIBLE);
        } else {
            layoutInfoBar.setVisibility(View.VISIBLE);
            layoutCommandBar.setVisibility(View.VISIBLE);
        }

        updateUIByModeAndWorkState();
        hidePopwinMenu();

        // Command clicks are turned back on, including any that promptSdInfo disabled.
        setCmdMsgEnable(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSwitchDv:
                switchMode(false);
                break;
            case R.id.ivSwitchPhotoGraph:
                switchMode(true);
                break;
            case R.id.ivCommand:
                modeCommand();
                break;
            case R.id.ivReturn:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The dialog is built lazily and then reused. It uses a system-alert window type and cannot be
     * dismissed by the user, so only hideSnapingDialog closes it.
     */
    private void showSnapingDialog() {
        if (snapDialog == null) {
            ProgressDialog.Builder builder = new ProgressDialog.Builder(this);
            builder.setTitle(R.string.snap_and_download);
            builder.setMessage("");
            snapDialog = builder.create();
            snapDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            snapDialog.setCanceledOnTouchOutside(false);
            snapDialog.setCancelable(false);
        }
        snapDialog.show();
    }

    private void hideSnapingDialog() {
        if (snapDialog != null ) {
            snapDialog.hide();
        }
        // Dropping the reference means the next showSnapingDialog builds a fresh dialog.
        snapDialog = null;
    }

    /**
     * Runs on the main thread, because MessageReceiver is registered without a handler. The mode
     * arrives in arg2, and eventid selects the action.
     */
    private void processMsgSyncState(SyncStateMessage message) {
        String mode = message.arg2;
        String arg1 = message.arg1;
        String result = message.result;
        String eventid = message.eventid;
        String payload = message.payload;
        LogAgent.d(TAG,"SyncMsg mode = " + mode + ", arg1 = " + arg1 + ", result = " + result
                + ", eventid = " + eventid + ", payload = " + payload);

        // In these modes, or on power-off, no live-view state is changed. Only PLAYBACK tells the
        // user why.
        if ("PLAYBACK".equals(mode) || "STATEMNG_POWEROFF".equals(eventid) || "UVC".equals(mode) || "USB_STORAGE".equals(mode))
        {
            if ("PLAYBACK".equals(mode))
            {
                ToastManager.displayToast(this,R.string.playback_mode_no_live_play);
            }
            return;
        }

        switch (eventid)
        {
            case "STATEMNG_TRIGGER":
                // The shutter sound plays only on success. Either prompt clears 1.5 s later
                // through MSG_HIDE_SAVED.
                if ("SUCCESS".equals(result))
                {
                    SoundEffect.getInstance().playSound(R.raw.shutter);
                    promptSaved(R.string.saved);
                }
                else
                {
                    promptSaved(R.string.unsaved);
                }
                break;

            case "STATEMNG_SWITCH_WORKMODE":
                // Only successful NORM_REC and PHOTO switches update the UI. Other modes and
                // failures change nothing here.
                if ("SUCCESS".equals(result))
                {
                    if ("NORM_REC".equals(mode))
                    {
                        updateOnModeMsg(false);
                    }
                    else if ("PHOTO".equals(mode))
                    {
                        updateOnModeMsg(true);
                    }
                }
                break;

            case "STATEMNG_START":
                if ("SUCCESS".equals(result))
                {
                    // The record timer and command icon follow the camera's confirmation, not the
                    // button press in modeCommand.
                    doOnRecord(true);
                    GlobalData.CAMERA_DEVICE.workState = "STATEMNG_START";
                    mVideoImg.setAnimation(imgAnimation);
                    mVideoImg.setVisibility(View.VISIBLE);
                }

                break;

            case "STATEMNG_STOP":
                if ("SUCCESS".equals(result))
                {
                    doOnRecord(false);
                    GlobalData.CAMERA_DEVICE.workState = "STATEMNG_STOP";
                    mVideoImg.clearAnimation();
                    mVideoImg.setVisibility(View.GONE);
                }
                break;

            case "STATEMNG_EMR_BEGIN":
                // During an emergency recording the blinking icon is hidden and the full overlay
                // is shown. MSG_POST_PROGRESSBAR leaves the overlay alone while workState is
                // STATEMNG_EMR_BEGIN.
                if ("SUCCESS".equals(result))
                {
                    GlobalData.CAMERA_DEVICE.workState = "STATEMNG_EMR_BEGIN";
                    mVideoImg.clearAnimation();
                    mVideoImg.setVisibility(View.GONE);
                    layoutEmrRecording.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mTextEmrRecording.setVisibility(View.VISIBLE);
                }
                break;

            case "STATEMNG_EMR_END":
                if ("SUCCESS".equals(result))
                {
                    // The end of an emergency recording returns to normal recording, so workState
                    // goes back to STATEMNG_START and the blinking icon resumes.
                    GlobalData.CAMERA_DEVICE.workState = "STATEMNG_START";
                    layoutEmrRecording.setVisibility(View.INVISIBLE);
                    mVideoImg.setAnimation(imgAnimation);
                    mVideoImg.setVisibility(View.VISIBLE);
                }
                break;

            case "STORAGEMNG_DEV_ERROR":
            case "STORAGEMNG_MOUNT_FAILED":
            case "STORAGEMNG_FS_CHECK_FAILED":
            case "STORAGEMNG_FS_EXCEPTION":
                // Any of these storage failures forgets the SD card info, so takeSnapshot refuses
                // with no_sd_card until it is set again.
                GlobalData.CAMERA_DEVICE.sdCardInfo = null;
                updateInfoBar();
                break;

            case "STORAGEMNG_DEV_UNPLUGED":
                GlobalData.CAMERA_DEVICE.sdCardInfo = null;
                backToDeviceManage();
                break;

            case "STATEMNG_LIVE_SWITCH":
                // On success the label shows channel 1 as the back sensor and any other id as the
                // front sensor.
                if ("SUCCESS".equals(result))
                {
                    if(mCamId == 1)
                    {
                        sensorIdTxt.setText(getResources().getString(
                                R.string.back_sensor));
                    }else
                    {
                        sensorIdTxt.setText(getResources().getString(
                                R.string.front_sensor));
                    }
                }
                else
                {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (0 == mCamId)
                            {
                                mCamId = 1;
                            }else
                            {
                                mCamId = 0;
                            }
                            mCamChnl = GlobalData.CAMERA_DEVICE.getcamchnl(mCamId);
                            mRtspURL = GlobalData.CAMERA_DEVICE.getVideoRtspURL(mCamChnl);

                            // Drops any queued reconnect so that the restart with the reverted
                            // channel comes from MSG_REFRESH_SENSOR_ID. Stopping the player lets
                            // that restart take the reset path. The activity's lock keeps
                            // destroyPlayer from releasing it meanwhile; with no surface there is
                            // no player to stop.
                            handler.removeMessages(MSG_PLAYER_CONNECT);
                            synchronized (CamSyncActivity.this) {
                                if (player != null) {
                                    player.stop();
                                }
                            }
                            handler.sendEmptyMessage(MSG_REFRESH_SENSOR_ID);
                        }
                    }).start();

                    // The toast shows at once on the main thread, while the worker above reverts
                    // the channel.
                    ToastManager.displayToast(this,R.string.live_switch_failed);
                }
                break;
        }

        // For any storage event, the payload sets the prompt again. For example
        // "SDPROMPT_NEED_FORMAT" shows sd_prompt_need_format and disables the command button, and
        // a payload with no case shows the previous resId again.
        if (null != eventid && eventid.startsWith("STORAGE")) {

            switch (payload) {
                case "SDPROMPT_OUT":
                    resId = R.string.sd_prompt_out;
                    break;
                case "SDPROMPT_SPEED_LOW":
                    resId = R.string.sd_prompt_speed_low;
                    break;
                case "SDPROMPT_PREPARING":
                    resId = R.string.sd_prompt_preparing;
                    break;
                case "SDPROMPT_ERROR_PLUG":
                    resId = R.string.sd_prompt_error_plug;
                    break;
                case "SDPROMPT_DAMAGED_CHANGE":
                    resId = R.string.sd_prompt_damaged_change;
                    break;
                case "SDPROMPT_NEED_FORMAT":
                    resId = R.string.sd_prompt_need_format;
                    break;
                case "SDPROMPT_BUTT":
                    resId = R.string.sd_prompt_butt;
                    break;
                case "SDPROMPT_AVAILABLE":
                    resId = -1;
                    break;
            }
            promptSdInfo(resId);
        }
    }

    private void resetFullScreenTask() {
        LogAgent.d(TAG, "reset FullScreenTask");
        // Removing first keeps at most one hide pending, so the 5 s count restarts from this call.
        handler.removeCallbacks(fullScreenTask);
        handler.postDelayed(fullScreenTask, 5000);
        layoutInfoBar.setVisibility(View.VISIBLE);
        layoutCommandBar.setVisibility(View.VISIBLE);
    }


    /**
     * Must run after findIncludedViews, because the listeners attach to views from the layout for
     * the current orientation.
     */
    private void setButtonListeners() {
        ivCommand.setOnClickListener(this);
        // Touches on the command icon also go to onTouchEvent, which restarts the overlay hide
        // timer. Returning false lets the click still reach onClick.
        ivCommand.setOnTouchListener(new setTouchListener());
        // The overlay takes every touch, so controls under it cannot be pressed while it is
        // visible.
        layoutEmrRecording.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The button is made invisible in findViewsFromFrag. The listener only takes effect if the
        // button is shown. Each press flips the channel, for example 0 to 1, on a worker thread
        // because getcamchnl and getVideoRtspURL go through the camera client.
        switchSensorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (0 == mCamId)
                        {
                            mCamId = 1;
                        }else
                        {
                            mCamId = 0;
                        }
                        mCamChnl = GlobalData.CAMERA_DEVICE.getcamchnl(mCamId);
                        mRtspURL = GlobalData.CAMERA_DEVICE.getVideoRtspURL(mCamChnl);

                        LogAgent.d(TAG, "previewcamid mCamId = " + mCamId + ", mCamChnl = " + mCamChnl);
                        // Stopping the player is what sends the next initAndStartPlayer down the
                        // reset path with the new mRtspURL. A player that is still playing would
                        // make it return early and keep showing the old channel. The activity's
                        // lock keeps destroyPlayer from releasing it meanwhile; with no surface
                        // there is no player to stop.
                        synchronized (CamSyncActivity.this) {
                            if (player != null) {
                                player.stop();
                            }
                        }
                        handler.sendEmptyMessage(MSG_REFRESH_SENSOR_ID);
                    }
                }).start();
            }
        });
    }

    private void setCmdMsgEnable(boolean en) {
        ivCommand.setEnabled(en);
    }

    /**
     * Removing the pending hide gives a second prompt within 1.5 s its full time. The hide clears
     * the text but leaves the view visible.
     */
    private void promptSaved(int prompReId) {
        handler.removeMessages(MSG_HIDE_SAVED);
        tvPrompt.setText(prompReId);
        tvPrompt.setVisibility(View.VISIBLE);
        handler.sendEmptyMessageDelayed(MSG_HIDE_SAVED, 1500);
    }

    /**
     * -1 means the SD card is usable: the prompt is cleared and the command button is enabled. Any
     * resource id shows that message and disables the button, so no photo or recording can be
     * triggered.
     */
    private void promptSdInfo(int prompReId) {
        if ( -1 == prompReId) {
            tvPrompt.setText("");
            ivCommand.setEnabled(true);
        }
        else {
            tvPrompt.setText(prompReId);
            ivCommand.setEnabled(false);
        }
        tvPrompt.setVisibility(View.VISIBLE);
    }

    private void resizeSurfaceView(Configuration config) {
        //当横向时，Surface全屏
        //当为竖向时，Surface宽度铺满，高度按视频比例
        if (config == null) {
            config = getResources().getConfiguration();
        }

        ViewGroup.LayoutParams params = surface.getLayoutParams();

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            surface.setLayoutParams(params);
        }
        else
        {
            // The metrics are cached on the first portrait pass, so later portrait passes reuse
            // the portrait width.
            if (mPortraitDM == null) {
                mPortraitDM = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(mPortraitDM);
            }
            int wScreen = mPortraitDM.widthPixels;
            int hScreen = mPortraitDM.heightPixels;
            // Default height is 208 dp in pixels, for example 624 px at density 3.0.
            int targetHeight = (int)(208 * mPortraitDM.density);

            params.width = wScreen;
            params.height = targetHeight;

            if (player != null) {
                int ht = player.getVideoHeight();
                int wt = player.getVideoWidth();
                if (wt > 0 && ht > 0) {
                    // Height follows the video's aspect ratio. For example, a 1080 px wide screen
                    // with 1920x1080 video gives 1080*1080/1920 = 607.5, truncated to 607.
                    params.height = (int)(wScreen * ht * 1.0f / wt);
                    LogAgent.d(TAG, String.format("Screen:[%d,%d], Video:[%d,%d], Set Surface:[%d,%d]",
                            wScreen, hScreen, wt, ht, wScreen, params.height));
                }
            }

            surface.setLayoutParams(params);
        }
    }

    /**
     * Synchronized on the activity, so it cannot overlap destroyPlayer or a worker's player.stop.
     * Callers stop the player first when the URL changes, because a playing player makes this
     * return without using url.
     */
    synchronized
    private void initAndStartPlayer(String url) {
        if (!bSurfaceOK)
        {
            LogAgent.d(TAG, "initAndStartPlayer return. !bSurfaceOK");
            return;
        }

        try
        {
            if (player != null)
            {
                if (player.isPlaying())
                {
                    LogAgent.d(TAG, "Player is playing");
                    // Pending retries are dropped because playback is already running. The
                    // MSG_PLAYER_CONNECT case posts a new check after this returns.
                    handler.removeMessages(MSG_PLAYER_CONNECT);
                    return;
                }
                else
                {
                    LogAgent.d(TAG, "Reset Player");
                    // A stopped or failed player is reset and reused with the new url instead of
                    // being released.
                    player.reset();
                }
            }
            else
            {
                LogAgent.d(TAG, "Create Player");
                player = new HiCamPlayer();
            }

            // A fresh listener is attached on every start, after reset or creation.
            player.setHiCamPlayerListener(new AhPlayerListener());

            player.setDataSource(url);
            Log.d(TAG,"setDataSource success: " + url);
            player.setDisplay(holder);
            player.prepare();
            player.start();
        }
        catch (Exception e)
        {
            LogAgent.e(TAG, "Start Player Exception");
            e.printStackTrace();
        }
        finally
        {
            // Success is judged by isPlaying after the attempt, so an exception and a start that
            // does not play are handled the same way.
            if (player == null || !player.isPlaying())
            {
                // Exception occurs or player is unavailable
                LogAgent.d(TAG, "start player failed, reconnect later");
                if (connectCount > 4)
                {
                    ToastManager.displayToast(this,R.string.connect_failed);
                    connectCount = 0;
                }
                else
                {
                    connectCount++;
                    handler.sendEmptyMessageDelayed(MSG_PLAYER_CONNECT, 1000);
                }
            }
            else {
                // Once playing, the portrait surface height can follow the real video size.
                resizeSurfaceView(null);
            }
        }
    }

    /**
     * Holds the same lock as initAndStartPlayer, so release never runs while a start is in
     * progress. Removing queued connects stops reconnect attempts, though a handler case that is
     * already running still posts its follow-up.
     */
    synchronized
    private void destroyPlayer() {
        if (player != null) {
            LogAgent.d(TAG, "Destroy Player ---");
            player.release();
            player = null;
            LogAgent.d(TAG, "Destroy Player FINISH");
            handler.removeMessages(MSG_PLAYER_CONNECT);
        }
    }

    /*
     * Find java called views in xml
     */
    private void findLocalViews() {
        surface = findViewById(R.id.surfaceView);
        tvPrompt = findViewById(R.id.tvPrompt);
        layoutFragLand = findViewById(R.id.layoutFragLand);
        layoutFragPort = findViewById(R.id.layoutFragPort);
        layoutEmrRecording = findViewById(R.id.layoutEmrRecording);
        mProgressBar = findViewById(R.id.progressBar);
        mTextEmrRecording = findViewById(R.id.textEmrRecording);
        // The text starts visible, and MSG_POST_PROGRESSBAR then sets it by player state.
        mTextEmrRecording.setVisibility(View.VISIBLE);
        mVideoImg = findViewById(R.id.video_icon);
        // Alpha goes from 1 to 0 over 1 s and then back, so the record icon blinks once every 2 s.
        imgAnimation = new AlphaAnimation(1, 0);
        imgAnimation.setDuration(1000);
        imgAnimation.setRepeatCount(Animation.INFINITE);//无限循环
        imgAnimation.setRepeatMode(Animation.REVERSE);//动画重复执行的方式：反转播放
        mVideoImg.setAnimation(imgAnimation);
        // Found from the activity root only once, so it is not re-found when the orientation
        // changes.
        tvTimeRecord = findViewById(R.id.tvTime);
    }

    /*
     * Find java called views in RelativeLayout fragment
     */
    private void findViewsFromFrag(RelativeLayout layoutFrag) {
        findViewById(R.id.ivReturn).setOnClickListener(this);
        tvStorageAvailable = layoutFrag.findViewById(R.id.tvStorageAvailable);
        ivBatteryCapacity = layoutFrag.findViewById(R.id.ivBatteryCapacity);
        ivWifiSignal = layoutFrag.findViewById(R.id.ivWifiSignal);
        ivSwitchCamera = findViewById(R.id.ivSwitchPhotoGraph);
        ivSwitchCamera.setOnClickListener(this);
        ivSwitchDv = findViewById(R.id.ivSwitchDv);
        ivSwitchDv.setOnClickListener(this);
        ivCommand = layoutFrag.findViewById(R.id.ivCommand);
        layoutInfoBar = layoutFrag.findViewById(R.id.layoutInfoBar);
        layoutCommandBar = layoutFrag.findViewById(R.id.layoutCommandBar);
        pbStorgeUsageVolume = layoutFrag.findViewById(R.id.pbStorgeUsageVolume);
        lineSwitchRecyclerView = layoutFrag.findViewById(R.id.recycler_view);
        // The line list scrolls vertically in landscape and horizontally in portrait.
        lineSwitchRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        } else {
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }
        lineSwitchRecyclerView.setLayoutManager(linearLayoutManager);
        lineSwitchRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // A new adapter is created on each orientation change, but it wraps the same
        // directoryBeanList.
        lineSwitchAdapter = new LineSwitchAdapter(this,handler,directoryBeanList);
        lineSwitchRecyclerView.setAdapter(lineSwitchAdapter);
        switchSensorBtn = layoutFrag.findViewById(R.id.switch_sensor);
        sensorNumTxt = layoutFrag.findViewById(R.id.sensor_num);
        sensorIdTxt = layoutFrag.findViewById(R.id.sensor_id);
        // The channel toggle button and sensor label start invisible on each lookup.
        switchSensorBtn.setVisibility(View.INVISIBLE);
        sensorIdTxt.setVisibility(View.INVISIBLE);
    }

    private void updateCommandBar() {
        ivSwitchDv.setVisibility(View.VISIBLE);
        ivSwitchCamera.setVisibility(View.VISIBLE);
    }

    /**
     * 根据屏幕方向找到并设置对应的布局
     */
    private void findIncludedViews() {
        //执行部分ui初始化
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Only the layout for the current orientation is visible and bound, and the other is
            // set GONE.
            layoutFragPort.setVisibility(View.GONE);
            layoutFragLand.setVisibility(View.VISIBLE);
            findViewsFromFrag(layoutFragLand);
        } else {
            layoutFragLand.setVisibility(View.GONE);
            layoutFragPort.setVisibility(View.VISIBLE);
            findViewsFromFrag(layoutFragPort);
        }
    }

    private void updateUIByModeAndWorkState() {
        updateInfoBar();
        updateCommandBar();
        updateSettingBar();
    }

    /**
     * Paints the surface opaque black. lockCanvas returns null when the surface cannot be drawn,
     * and then nothing is drawn.
     */
    private void setSurfaceBlack() {
        if (!bSurfaceOK) {
            return;
        }
        SurfaceHolder holder = surface.getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            canvas.drawARGB(255, 0, 0, 0);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    private void hidePopwinMenu() {
        if (mWindow != null) {
            if (mWindow.isShowing()) {
                mWindow.dismiss();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity and is still passed on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogAgent.d(TAG, "KeyEvent.KEYCODE_BACK4");
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on ACTION_DOWN is what delivers the later ACTION_UP. Down shows the bars
        // and cancels the hide, and up schedules it 5 s later.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isShowOverlay = true;
                handler.removeCallbacks(fullScreenTask);
                layoutInfoBar.setVisibility(View.VISIBLE);
                layoutCommandBar.setVisibility(View.VISIBLE);
                updateUIByModeAndWorkState();
                break;

            case MotionEvent.ACTION_UP:
                handler.postDelayed(fullScreenTask, 5000);
                break;
        }
        return true;
    }

    private void updateSettingBar() {}

    private void updateInfoBar() {}

    /**
     * Posted to the UI thread because it is called from mode callbacks. It plays the start sound
     * on every call, including the initial mode setup.
     */
    private void updateMode()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SoundEffect.getInstance().playSound(R.raw.s_start);
                ivSwitchCamera.setSelected(isModePhoto);
                ivSwitchDv.setSelected(!isModePhoto);
                ivCommand.setImageResource(isModePhoto ? R.drawable.cc_btn_camer_sync_photograph : R.drawable.cc_selector_camer_sync_rec);
                ivCommand.setSelected(false);
            }
        });
    }

    private void updateModecCommand() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivCommand.setSelected(isStart);
            }
        });
    }

    private void switchMode(boolean isPhoto) {
        // The callback may arrive off the UI thread, so the toast is posted. Only failure is
        // reported here, and the mode icons change when the camera's STATEMNG_SWITCH_WORKMODE push
        // arrives.
        GlobalData.CAMERA_DEVICE.setWofkMode(isPhoto, new OnCallback<Boolean>() {
            @Override
            public void onCallback(int code, String msg, Boolean object) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!object) {
                            ToastManager.displayToast(CamSyncActivity.this, "设置模式失败");
                        }
                    }
                });
            }
        });
    }

    private void updateOnModeMsg(boolean isPhoto) {
        // Leaving recording for photo mode also resets isStart and stops the timer, so the next
        // video command sends "start".
        isModePhoto = isPhoto;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isModePhoto) {
                    isStart = false;
                    stopCountTime();
                }
                updateMode();
            }
        });
    }

    private void modeCommand() {
        // In photo mode, a "trigger" result is only toasted. In video mode, isStart picks the
        // command: false sends "start", and a successful STATEMNG_START push then calls
        // doOnRecord(true).
        if (isModePhoto) {
            GlobalData.CAMERA_DEVICE.modeAction("trigger", new OnCallback<Boolean>() {
                @Override
                public void onCallback(int code, String msg, Boolean object) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (object) {
                                ToastManager.displayToast(CamSyncActivity.this, "拍照成功");
                            } else {
                                ToastManager.displayToast(CamSyncActivity.this, "拍照失败");
                            }
                        }
                    });
                }
            });
        } else {
            GlobalData.CAMERA_DEVICE.modeAction(isStart ? "stop" : "start", new OnCallback<Boolean>() {
                @Override
                public void onCallback(int code, String msg, Boolean object) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!object) {
                                ToastManager.displayToast(CamSyncActivity.this, "操作失败");
                            }
                        }
                    });
                }
            });
        }
    }

    private void doOnRecord(boolean isStart) {
        // The field is set before posting, so the UI runnable and a later modeCommand see the new
        // state.
        this.isStart = isStart;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CamSyncActivity.this.isStart) {
                    startCountTime();
                } else {
                    stopCountTime();
                }
                SoundEffect.getInstance().playSound(R.raw.s_start);
                updateModecCommand();
            }
        });
    }

    private class HomeKeyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_CLOSE_SYSTEM_DIALOGS finishes the activity only when its reason extra is
            // "homekey". Any other reason, or no extra, is ignored.
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null)
                {
                    if (reason.equals("homekey"))
                    {
                        finish();
                    }
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                finish();
            }
        }

    }

    class setTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            onTouchEvent(event);
            return false;
        }
    }

    // Handler
    private class MsgHandler extends Handler {
        /**
         * Holds the activity weakly and skips messages once it has been collected.
         */
        private WeakReference<CamSyncActivity> activity = null;

        public MsgHandler(CamSyncActivity act) {
            activity = new WeakReference<CamSyncActivity>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            CamSyncActivity act = activity.get();
            if (act == null) {
                LogAgent.d(TAG, "MsgHandler: weakReference is NULL, gave up handle message");
                return;
            }

            //更新UI
            LogAgent.d(TAG, "msg.what = " + msg.what);

            switch (msg.what) {
                case MSG_COMMAND_RESULT:
                    promptSaved(msg.arg1);
                    break;

                case MSG_STATE_INFO:
                    act.updateInfoBar();
                    break;

                case MSG_HIDE_SAVED:
                    act.tvPrompt.setText("");
                    break;

                case MSG_SD_PROMPT:
                    act.promptSdInfo(msg.arg1);
                    break;

                case MSG_PREFERENCE_LOADED:
                    act.updateUIByModeAndWorkState();
                    break;

                case MSG_CONFIGURATION_CHANGED:
                    act.processMsgConfigurationChanged();
                    break;

                case MSG_PLAYER_CONNECT:
                    // Clearing duplicate connects first means at most one is pending. The
                    // follow-up after the call repeats the check every second, and
                    // initAndStartPlayer returns early while playing or while the surface is gone.
                    removeMessages(MSG_PLAYER_CONNECT);
                    act.initAndStartPlayer(mRtspURL);
                    sendEmptyMessageDelayed(MSG_PLAYER_CONNECT, 1000);
                    break;

                case MSG_ENABLE_BUTTONS:
                    act.setCmdMsgEnable(true);
                    break;

                case MSG_DESTROY_PLAYER:
                    act.destroyPlayer();
                    break;

                case MSG_BLACK_SURFACE:
                    act.setSurfaceBlack();
                    break;
                case MSG_DEVICE_DISCONNECTED:
                    act.backToDeviceManage();
                    break;
                case GET_LINE_REFRESH_UI:
                    // An empty list gets no refresh.
                    if (null == directoryBeanList || directoryBeanList.size() <= 0) break;
                    lineSwitchAdapter.notifyDataSetChanged();
                    break;
                case MSG_REFRESH_SENSOR_ID:
                    LogAgent.d(TAG,"MSG_REFRESH_SENSOR_ID: mCamChnl = " + mCamChnl);
                    // A single start with the new mRtspURL after a channel toggle. If it fails,
                    // its finally block schedules the retries.
                    act.initAndStartPlayer(mRtspURL);
                    break;
                case MSG_POST_ERROR:
                    ToastManager.displayToast(CamSyncActivity.this,R.string.no_connect_chamhnl);
                    break;
                case MSG_POST_PROGRESSBAR :
                    // The overlay follows the player: hidden while it plays, else shown with only
                    // the progress bar. During an emergency recording it stays as the camera's
                    // push set it, until the push of its end.
                    if ("STATEMNG_EMR_BEGIN".equals(GlobalData.CAMERA_DEVICE.workState)) {
                        break;
                    }
                    if (player != null && player.isPlaying()) {
                        mTextEmrRecording.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.INVISIBLE);
                        layoutEmrRecording.setVisibility(View.INVISIBLE);
                    } else {
                        mTextEmrRecording.setVisibility(View.INVISIBLE);
                        mProgressBar.setVisibility(View.VISIBLE);
                        layoutEmrRecording.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_PLAYBACK_MODE:
                    ToastManager.displayToast(CamSyncActivity.this,R.string.playback_mode_no_live_play);
                    break;

                case MSG_UVC_MODE:
                    ToastManager.displayToast(CamSyncActivity.this,R.string.uvc_mode_no_live_play);
                    break;

                case MSG_USB_STORAGE_MODE:
                    ToastManager.displayToast(CamSyncActivity.this,R.string.storage_mode_no_live_play);
                    break;
                case LINE_CHANGE_CLICK:
                    // Senders must put a String in obj, or the cast throws.
                    String itemStr = (String) msg.obj;
                    ToastManager.displayToast(CamSyncActivity.this,"播放"+itemStr);
                    break;
            }
            // The base Handler.handleMessage does nothing, so this call has no effect on the cases
            // above.
            super.handleMessage(msg);
        }
    }

    /**
     * Runs on a timer thread. It polls the camera and then asks the main thread to refresh the
     * info bar.
     */
    class UpdateStateTask extends TimerTask {

        @Override
        public void run() {
            if (!deviceAttrLoaded) {
                // Keep querying deviceAttr until success
                if (0 == GlobalData.CAMERA_DEVICE.getDeviceAttr(GlobalData.CAMERA_DEVICE.deviceAttr)) {
                    // device attr from remote get
                    deviceAttrLoaded = true;
                }
            }

            if (!remotePreferLoaded) {
                camnum = GlobalData.CAMERA_DEVICE.getCamNum();

                Common.WorkState ws = new Common.WorkState();
                GlobalData.CAMERA_DEVICE.getWorkState(ws);
                // The work state is read on the first run only. Emergency recording takes priority
                // over running, and running over idle.
                if ("true".equals(ws.emrrecord)) {
                    GlobalData.CAMERA_DEVICE.workState = "STATEMNG_EMR_BEGIN";
                } else if ("true".equals(ws.running)) {
                    GlobalData.CAMERA_DEVICE.workState = "STATEMNG_START";
                } else {
                    GlobalData.CAMERA_DEVICE.workState = "WORK_STATE_IDLE";
                }

                remotePreferLoaded = true;
            }

            int connectState = GlobalData.CAMERA_DEVICE.setConnect();
            LogAgent.d(TAG, "(timer != null) = " + (timer != null));
            // A failed connection leads to a new registerClient only while timer is non-null.
            if ((connectState == Common.RTN_ERROR) && ( timer != null)) {
                GlobalData.CAMERA_DEVICE.registerClient();
            }

                // A null channel is resolved again on a separate thread, so this task does not
                // wait for it.
                if (mCamChnl == null) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            String camNum = GlobalData.CAMERA_DEVICE.getPreviewCamId();
                            if (camNum != null)
                            {
                                mCamId = Integer.parseInt(camNum);
                            }
                            mCamChnl = GlobalData.CAMERA_DEVICE.getcamchnl(mCamId);
                            mRtspURL = GlobalData.CAMERA_DEVICE.getVideoRtspURL(mCamChnl);
                        }
                    }.start();
                }
            LogAgent.e(TAG, " setConnect() = " + connectState + ", mCamId = " + mCamId + " mCamChnl = "
                    + mCamChnl + ", camnum = " + camnum);
                handler.sendEmptyMessage(MSG_STATE_INFO);
        }
    }

    /**
     * Posted on the main-thread handler, so it can change views directly. It hides both bars and
     * records that the overlay is off.
     */
    class FullScreenTask implements Runnable {
        @Override
        public void run() {
            LogAgent.d(TAG, "Set FullScreen");
            isShowOverlay = false;
            layoutInfoBar.setVisibility(View.INVISIBLE);
            layoutCommandBar.setVisibility(View.INVISIBLE);
        }
    }

    class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            WifiManager mWifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            LogAgent.d(TAG, "WifiBroadcastReceiver action = " + action);
            if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                // The RSSI is mapped to 5 levels, 0 to 4, and the signal icon shows the matching
                // level.
                int level = WifiManager.calculateSignalLevel(mWifiManager
                        .getConnectionInfo().getRssi(), 5);
                ivWifiSignal.setImageLevel(level);
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.DetailedState state = info.getDetailedState();
                LogAgent.d(TAG, "networkInfo.getDetailedState = " + info.getDetailedState());
                if (state == NetworkInfo.DetailedState.CONNECTED) {
                    // Reads the name through disconnectReceiver. This receiver is registered only
                    // in the onResume branch that also registers disconnectReceiver.
                    String currentSSID = disconnectReceiver.mHiWifiManager.getConnectWifiName();
                    // The first connection after onStop remembers its SSID. A later connection to
                    // a different, non-null SSID returns before the BSSID is updated.
                    if (mStrSSID != null && !mStrSSID.equals("")) {

                        if (currentSSID != null && !mStrSSID.equals(currentSSID)) {
                            LogAgent.d(TAG, "startWifiSet");
                            return;
                        }
                    } else {
                        mStrSSID = currentSSID;
                    }

                    // get the wifi bssid
                    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                    if (wifiInfo != null) {
                        GlobalData.CAMERA_DEVICE.macAddress = wifiInfo.getBSSID();
                    }
                }
             }
        }
    }

    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            Log.d(TAG, "Dv onReceive: " + data);
            Message m = SyncMessageManager.parseSyncMessage(data);
            // Unparsable data is dropped, and only sync-state messages are handled.
            if (m == null) {
                return;
            }

            switch (m.what) {
                case SyncMessageManager.MSG_SYNC_STATE:
                    processMsgSyncState((SyncStateMessage) m.obj);
                    break;

                default:
                    break;
            }
        }
    }

    class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an id gives -1. Ids other than the tracked snapshot download are
            // ignored.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            Log.d(TAG, "Down onReceive: " + downloadId);
            if (downloadId != GlobalData.CAMERA_DEVICE.downloadingImageID) {
                LogAgent.d(TAG, "Not my download file,ignore");
                return;
            }

            File downloadedImage = new File(GlobalData.CAMERA_DEVICE.downloadingImageName);
            String strText = "Snap error";
            // The loop body runs once, because both branches break. A missing file reports "Snap
            // error", and an existing file reports its name.
            while (true) {
                if (!downloadedImage.exists()) {
                    // File.length() is 0 for a missing file, so this branch always tries to
                    // delete.
                    if (0 == downloadedImage.length()) {
                        downloadedImage.delete();
                    }
                    break;
                }

                LogAgent.d(TAG, "download finish = " + downloadedImage.getName());
                strText = downloadedImage.getName();
                break;
            }

            ToastManager.displayToast(CamSyncActivity.this, strText);

            // The dialog is closed whether or not the file arrived.
            hideSnapingDialog();
        }
    }

    class SurfaceHolderCallback implements SurfaceHolder.Callback {
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            LogAgent.d(TAG, String.format("surfaceChanged:%d,%d", width, height));
            return;
        }

        public void surfaceCreated(SurfaceHolder holder) {
            LogAgent.d(TAG, "surfaceCreated");
            // The flag is set before the connect is posted, so initAndStartPlayer does not return
            // at its surface check.
            bSurfaceOK = true;
            if ( player == null || !player.isPlaying())
            {
                LogAgent.d(TAG, "MSG_PLAYER_CONNECT");
                handler.sendEmptyMessage(MSG_PLAYER_CONNECT);
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            LogAgent.d(TAG, "surfaceDestroyed");
            // Clearing the flag first makes queued connects and player errors return early.
            // destroyPlayer then releases the player under the lock.
            bSurfaceOK = false;
            destroyPlayer();
        }
    }

    class AhPlayerListener implements HiCamPlayer.HiCamPlayerStateListener {

        @Override
        public void onBufferingUpdate(HiCamPlayer player, int percent) {

        }

        @Override
        public void onASRChange(HiCamPlayer player) {
        }

        @Override
        public void onStateChange(HiCamPlayer player, HiCamPlayer.HiCamPlayerState state) {
            // Any state change while the player is not playing queues a reconnect. Every state
            // change sets the overlay to the player's state (MSG_POST_PROGRESSBAR).
            if(!player.isPlaying())
            {
                handler.sendEmptyMessageDelayed(MSG_PLAYER_CONNECT,250);
            }
            handler.sendEmptyMessageDelayed(MSG_POST_PROGRESSBAR, 250);
        }

        @Override
        public void onError(HiCamPlayer player, String message, int code) {
            // Errors after the surface is gone are only logged. Otherwise a reconnect runs 500 ms
            // later.
            LogAgent.e(TAG, "player onError " + message);
            if (!bSurfaceOK)
            {
                return;
            }
            handler.sendEmptyMessageDelayed(MSG_PLAYER_CONNECT,500);
        }

        @Override
        public void onFinish(HiCamPlayer player) {
            // When playback finishes, the player reconnects after 250 ms, and the overlay shows
            // the progress state until it plays again.
            handler.sendEmptyMessageDelayed(MSG_PLAYER_CONNECT,250);
            handler.sendEmptyMessageDelayed(MSG_POST_PROGRESSBAR, 250);
        }
    }

    private void backToDeviceManage() {

    }

    //解决静音模式
    private boolean getDoNotDisturbSlience(Context mContext, boolean isSilent) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 7.0 以上特殊适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                // 如果未开启勿扰模式权限 则跳转开启
                Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                mContext.startActivity(intent);
                return false;
            }
        }

        CommonUtil.setVolume(mContext, isSilent);
        return true;
    }

    /**
     * The record time label, set from findLocalViews.
     */
    TextView tvTimeRecord;

    private void startCountTime()
    {
        // Any running timer is cancelled first, so only one timer advances recordSeconds. The first
        // tick runs at once, so the label moves from 00:00 to 00:01 right away.
        stopCountTime();
        recordSeconds = 0;
        tvTimeRecord.setText("00:00");
        tvTimeRecord.setVisibility(View.VISIBLE);
        // A daemon timer thread, so it does not keep the process alive. Passing a Date of now with
        // a 1000 ms period starts the ticks at once.
        recordTimer = new Timer("updateStateTimer", true);
        recordTimer.schedule(new UpdateRecordTimer(), new Date(), 1000);
    }

    private void stopCountTime()
    {
        // Cancelling keeps the reference. A second cancel on the same Timer has no effect, so
        // repeated stops are harmless.
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        tvTimeRecord.setText("00:00");
        tvTimeRecord.setVisibility(View.GONE);
    }

    class UpdateRecordTimer extends TimerTask
    {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // recordSeconds is changed only on the UI thread. For example, 75 shows "01:15".
                    // Minutes do not wrap, so 3600 shows "60:00".
                    recordSeconds++;
                    int min = recordSeconds / 60;
                    int sec = recordSeconds % 60;
                    final String time = String.format("%02d:%02d", min, sec);
                    tvTimeRecord.setText(time);
                }
            });
        }
    }

    private void takeSnapshot() {
        // No SD card info, or an sdState of 2 or 3, shows no_sd_card and sends no command.
        if (GlobalData.CAMERA_DEVICE.sdCardInfo == null ||
                2 == GlobalData.CAMERA_DEVICE.sdCardInfo.sdState ||
                        3 == GlobalData.CAMERA_DEVICE.sdCardInfo.sdState) {
            ToastManager.displayToast(this,R.string.no_sd_card);
            return;
        }

        if (3 == GlobalData.CAMERA_DEVICE.sdCardInfo.sdState) {
            ToastManager.displayToast(this,R.string.sd_full);
            return;
        }

        // The snapshot command runs on the background looper. Only a return code of -1 is
        // reported, as the unsaved prompt through MSG_COMMAND_RESULT and promptSaved.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (-1 == GlobalData.CAMERA_DEVICE.snapCommand().returnCode) {
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_COMMAND_RESULT;
                    msg.arg1 = R.string.unsaved;
                    handler.sendMessage(msg);
                }
            }
        });
    }
}
