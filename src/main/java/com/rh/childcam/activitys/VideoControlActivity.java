/*
 * Plays a list of video URIs, passed in through the intent, on a SurfaceView, and shows the state
 * of that playback in on-screen controls. Commands such as load, play, pause, seek, volume and
 * stop go as messages to a handler on the PlayControlThread's looper. Results come back to
 * PlayStateChangedHandler on the main thread, which updates isPlaying, the play icon, the loading
 * dialog and the progress display. EventHandler runs the UI timers: a 500 ms progress poll while
 * playing, and the auto-hiding of the overlay and of the volume and brightness panels. Loading
 * starts when the surface is created, so onCreate builds the control thread before it adds the
 * surface callback. Broadcast receivers, registered in onStart and removed in onStop, close the
 * screen on certain camera state changes.
 */
package com.rh.childcam.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnelor.cameralib.player.PlayControlThread;
import com.selnelor.cameralib.struct.SyncStateMessage;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.SyncMessageManager;
import com.selnelor.cameralib.utils.ToastManager;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.receiver.WifiDisconnectReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VideoControlActivity extends Activity {
	private static final String TAG = "VideoControlActivity";
	
	static {
		// Runs once, when the class is first initialized, so the libraries are loaded before any
		// instance creates a PlayControlThread.
		GlobalData.loadLibrarys();
	}
	
	/**
	 * Handler bound to the control thread's looper, with the thread itself as the
	 * Handler.Callback, so every command sent here is processed on that thread rather than on the
	 * UI thread.
	 */
	private Handler mPlayControlHandler;
	/**
	 * Builds a new thread only if none exists or the old one has died, so repeated calls do not
	 * start a second looper. This must run before setCallbacks, because the surface callback uses
	 * mPlayControlThread directly.
	 */
	private void startPlayControlHandler() {
		if ( mPlayControlThread == null || mPlayControlThread.isAlive() == false ) {
			mPlayControlThread = new PlayControlThread("PlayControlThread", mPlayStateChangedHandler, this);
			mPlayControlThread.start();
			mPlayControlHandler = new Handler(mPlayControlThread.getLooper(), mPlayControlThread);
		}
	}
	
	/**
	 * Ends the control thread's loop. onDestroy clears its pending messages first, so queued
	 * commands are dropped rather than run.
	 */
	private void stopMessageHandler() {
		mPlayControlThread.quit();
	} 
	
	/**
	 * VIDEO_PULL loads the URI at playingIndex. isClickPlay is set so that the next play tap sends
	 * VIDEO_PLAY (resume) instead of loading the file again.
	 */
	private void videoPushDmr(View view) {
		// The dialog stays up until a result message, normally LOCAL_PLAY_SET_URI_RESULT, arrives
		// and closes it.
		showLoadingDialog(true);
		if ( mPlayControlThread != null ) {
			mPlayControlThread.unRegisterPlayListener();
			Message msg = mPlayControlHandler.obtainMessage();

			msg.what = PlayControlThread.VIDEO_PULL;
			msg.obj = mAllURIs.get(playingIndex);
			mPlayControlHandler.sendMessage(msg);
		}
		isClickPlay = true;
	}

	// 消息处理器，避免资源泄露 
	private static class EventHandler extends Handler {
		// WeakReference to the outer class's instance.
        private WeakReference<VideoControlActivity> activity = null;
        /**
         * Holds the activity only weakly, so a delayed message still in the queue, such as the
         * 8-second hide, does not keep a finished activity in memory.
         */
        public EventHandler(VideoControlActivity activity){
        	this.activity = new WeakReference<VideoControlActivity>(activity);
        }	
        public void handleMessage(Message msg) {
        	// After the activity has been collected, queued messages are dropped without touching
        	// any view.
        	VideoControlActivity outerActivity = activity.get();
            if (outerActivity == null) {
                Log.d(TAG, "WeakReference Outer Activity is NULL");
                return;
            }
			switch (msg.what) {
			// This message reschedules itself every 500 ms only while playing. It stops once the
			// activity is destroyed, a seek is in progress, or playback stops. Play-state messages
			// SEEK_BUFFERRING_END, UPDATE_PLAY_STATE_PLAYING, VIDEO_SEEK_RESULT and
			// LOCAL_PLAY_SET_URI_RESULT start it again.
			case MSG_REFRESH_PROGRESS:{
				Log.d(TAG,"isDestory="+outerActivity.isDestory+" bSeeking="+outerActivity.bSeeking);
				if ( outerActivity.isDestory == false && outerActivity.bSeeking == false ) {
					// 如果当前是播放状态
					if ( outerActivity.isPlaying ) {
						outerActivity.refreshProgress();
						sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS, 500);                    
					}
				}
				}
				break;
			// Showing the overlay removes any pending hide and schedules a new one 8 seconds
			// later, so an earlier timer cannot cut the new display short.
			case MSG_SHOW_OVERLAY:{
				Log.d(TAG,"MSG_SHOW_OVERLAY");
				if ( outerActivity.isShowOverlay == false ) {
					outerActivity.isShowOverlay = true;
					outerActivity.layoutOverlay.setVisibility(View.VISIBLE);
					removeMessages(MSG_HIDE_OVERLAY);
					sendEmptyMessageDelayed(MSG_HIDE_OVERLAY, 8000);
				}
				}
				break;
			// Hiding the overlay also sets both side panels to GONE. MSG_HIDE_VOLUME and
			// MSG_HIDE_BRIGHTNESS use INVISIBLE instead, which keeps their layout space.
			case MSG_HIDE_OVERLAY:{
				Log.d(TAG,"MSG_HIDE_OVERLAY");
				if ( outerActivity.isShowOverlay ) {
					outerActivity.isShowOverlay = false;
					outerActivity.layoutOverlay.setVisibility(View.GONE);
					outerActivity.layoutBrightness.setVisibility(View.GONE);
					outerActivity.layoutVolume.setVisibility(View.GONE);
				}
				}
				break;
			case MSG_HIDE_VOLUME:
				outerActivity.layoutVolume.setVisibility(View.INVISIBLE);
				break;
			case MSG_HIDE_BRIGHTNESS:
				outerActivity.layoutBrightness.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}         
    }

	/**
	 * Attached to the play, next and prev buttons and to the seek bar. Pressing cancels the
	 * overlay's auto-hide and releasing restarts it at 8 seconds, so the controls stay visible
	 * while the user works them.
	 */
	private class setOntouchListen implements View.OnTouchListener{
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			switch(motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mEventHandler.removeMessages(MSG_HIDE_OVERLAY);
					break;
				case MotionEvent.ACTION_UP:
					mEventHandler.sendEmptyMessageDelayed(MSG_HIDE_OVERLAY, 8000);

					break;

			}
			// Returning false lets the view go on to handle its own click or drag.
			return false;
		}
	}

	/**
	 * Created in a field initializer while the activity is constructed, so it binds to the main
	 * looper and its UI updates run on the UI thread. The control thread receives it in its
	 * constructor and posts its play-state results here.
	 */
	private class PlayStateChangedHandler extends Handler {
    	@Override
        public void handleMessage(Message msg) {
    		Log.d(TAG,"msg.what = "+msg.what);
            switch (msg.what) {
            case PlayControlThread.SEEK_BUFFERRING_START:
            	// Buffering during a seek counts as not playing, which also stops the 500 ms
            	// progress poll until SEEK_BUFFERRING_END restarts it.
            	showLoadingDialog(true);
            	isPlaying = false;
            	ivPlay.setImageResource(R.drawable.selector_button_play);
            	break;
            case PlayControlThread.SEEK_BUFFERRING_END:
            	showLoadingDialog(false);
            	ivPlay.setImageResource(R.drawable.selector_button_pause);
            	isPlaying = true;
            	mEventHandler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
            	break;
            case PlayControlThread.SEEK_BUFFERRING_LOAD:{
            	// arg1 carries a buffering percentage, shown in the dialog in place of the waiting
            	// text.
            	txtDialog.setText(msg.arg1 + "%");
            	break;
            }
        	case PlayControlThread.UPDATE_PLAY_STATE_PLAYING:{
        		ivPlay.setImageResource(R.drawable.selector_button_pause);
        		isPlaying = true;
    			mEventHandler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
            	break;
            }
            case PlayControlThread.VIDEO_SEEK_RESULT:
            	// 定位完成 
            	showLoadingDialog(false);
            	bSeeking = false;
            	mEventHandler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
            	break;
            case PlayControlThread.SET_VOLUME_RESULT:
            	showLoadingDialog(false);
            	mEventHandler.sendEmptyMessageDelayed(MSG_HIDE_VOLUME, 2000);
            	break;
            case PlayControlThread.LOCAL_PLAY_SET_URI_RESULT:{
            	showLoadingDialog(false);
                // CONTROL_SUCCESS in arg1 means the load succeeded. Any other value keeps the play
                // icon and shows a failure toast.
                if (msg.arg1 == PlayControlThread.CONTROL_SUCCESS) {
                    isPlaying = true;
                    mEventHandler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
                    // The video's width and height are only known once the URI has loaded, so the
                    // surface is resized here to the real aspect ratio.
                    resizeSurfaceView(getResources().getConfiguration());
                    ivPlay.setImageResource(R.drawable.selector_button_pause);
                    // mDuration is kept in seconds, while getDuration and getCurrentPosition
                    // report milliseconds; refreshProgress divides by 1000 the same way.
                    mDuration = mPlayControlThread.getDuration() / 1000;
                } else {
                    isClickPlay = false;
                    ToastManager.displayToast(VideoControlActivity.this, R.string.video_play_fail);
                }
            	break;
            }
            case PlayControlThread.VIDEO_PAUSE_RESULT:
            	showLoadingDialog(false);
            	// Only a successful pause flips the state; on failure the icon and isPlaying stay
            	// as they were.
            	if (msg.arg1 == PlayControlThread.CONTROL_SUCCESS) {
            		isPlaying = false;
            		ivPlay.setImageResource(R.drawable.selector_button_play);
            	}
            	break;
            case PlayControlThread.VIDEO_PLAY_RESULT:{
            	showLoadingDialog(false);
            	if (msg.arg1 == PlayControlThread.CONTROL_SUCCESS) {
            		isPlaying = true;
            		ivPlay.setImageResource(R.drawable.selector_button_pause);
            	}
            	break;
            }
            case PlayControlThread.UPDATE_PLAY_STATE_PAUSED:
            	isPlaying = false;
            	ivPlay.setImageResource(R.drawable.selector_button_play);
            	break;
            case PlayControlThread.UPDATE_PLAY_STATE_STOPPED:
            case PlayControlThread.UPDATE_PLAY_STATE_NO_MEDIA_PRESENT:{
            	showLoadingDialog(false);
            	isClickPlay = false;
            	isPlaying = false;
            	// VIDEO_STOP asks the thread to stop after an end or error. isClickPlay is cleared
            	// so the next play tap loads the file again.
            	mPlayControlHandler.sendEmptyMessage(PlayControlThread.VIDEO_STOP);
                break;
            }
            case PlayControlThread.UPDATE_VOLUME:{
                // arg1 is a 0-100 level scaled to 15 steps with integer division. For example, 60
                // gives 60*15/100 = 9, and the level bar becomes 9/15 = 60% of the full bar's
                // height; 50 gives 7, not 7.5.
                mCurrentVolume = msg.arg1 * 15 / 100;
                ViewGroup.LayoutParams params = viewVolumeLevel.getLayoutParams();
                params.height = (int)(viewVolumeMax.getHeight() * (mCurrentVolume / 15.0) );
                viewVolumeLevel.setLayoutParams(params);
                tvVolumeLevel.setText(Integer.toString(mCurrentVolume));
                layoutVolume.setVisibility(View.VISIBLE);
                mEventHandler.sendEmptyMessageDelayed(MSG_HIDE_VOLUME, OVERLAY_TIME_AUTO_HIDE);
            	break;
            }
            case PlayControlThread.UPDATE_POSITION:{
            	showLoadingDialog(false);
            	// Here arg1 is the duration and arg2 the position, both in seconds. A duration of
            	// 0 leaves the previous duration label in place.
            	mDuration = msg.arg1;
            	if ( mDuration > 0 )
            		tvDuration.setText(seconds2String(mDuration));
            	// 重新获取后未超过时长则要设置 
            	if ( msg.arg2 <= msg.arg1 ) {
            		mCurrentPosition = msg.arg2;
            		tvCurrentPosition.setText(seconds2String(mCurrentPosition));
            		// Progress is a 0-100 percentage. For example, position 30 of 120 gives
            		// 30*100/120 = 25, and with no duration the bar goes to 0.
            		int progress = (mDuration > 0 ) 
    						? mCurrentPosition * 100 / mDuration : 0;
            		seekBar.setProgress(progress);
            	}
            	Log.i(TAG, "duration=" + mDuration);
            	Log.i(TAG, "current position=" + mCurrentPosition);
            	break;
            }
            case PlayControlThread.VIDEO_STOP_RESULT:{
            	showLoadingDialog(false);
                // refreshViewStatus zeroes mDuration and resets both labels, so the duration is
                // saved first and shown again. After a stop the total length stays visible while
                // the position reads 00:00:00.
                int dura = mDuration;
                refreshViewStatus();
                if (dura > 0)
                    tvDuration.setText(seconds2String(dura));
                break;
            }
            case PlayControlThread.PLAY_ERROR:{
            	showLoadingDialog(false);
            	// Clearing isClickPlay makes the next play tap load the file again instead of
            	// sending VIDEO_PLAY.
            	isClickPlay = false;
            	refreshViewStatus();
            	break;
            }
            default:
            	// Any other code only closes the loading dialog.
            	showLoadingDialog(false);
            }
            super.handleMessage(msg);
        }
    }

    // 声音亮度调节时的状态定义 
    private static final int TOUCH_ACTION_NULL = 0;
    private static final int TOUCH_ACTION_SEEK = 1;
    private static final int TOUCH_ACTION_VOLUME = 2;
    private static final int TOUCH_ACTION_BRIGHTNESS = 3;
    
    /**
     * Codes for EventHandler only. They travel on a different handler from PlayControlThread's
     * codes, so the two sets never meet in one switch.
     */
    private static final int MSG_REFRESH_PROGRESS = 1;
    private static final int MSG_SHOW_OVERLAY = 2;
    private static final int MSG_HIDE_OVERLAY = 3;
    private static final int MSG_HIDE_VOLUME = 4;
    private static final int MSG_HIDE_BRIGHTNESS = 5;

    private static final int OVERLAY_TIME_AUTO_HIDE = 3000;    // 消隐时长，单位毫秒
    private static final int MIN_MOVE_DISTANCE = 20;            // 判定 Touch Move 事件的最小移动距离 
    
    /**
     * Intent extras: "list" is an ArrayList of URI strings and "start" is the index to play first.
     */
    public static final String INTENT_FLAG_LIST = "list";
    public static final String INTENT_FLAG_START_INDEX = "start";
    
    /**
     * Pixel sizes of the default display, refreshed on every surface resize because rotation swaps
     * width and height. The gestures and the surface layout both use them.
     */
    private int screenWidth;   
    private int screenHeight;
    private float density;
    
    private ImageView ivBack = null;
    private ImageView ivPlay = null;
    private ImageView ivNext = null;
    private ImageView ivPrev = null;
    private RelativeLayout layoutOverlay = null;
    private LinearLayout layoutBrightness = null;
    private LinearLayout layoutVolume = null;
    private TextView tvCurrentPosition = null;
    private TextView tvDuration = null;
    private TextView tvTitle = null;
    private TextView tvBrightnessLevel = null;
    private TextView tvVolumeLevel= null;
    private View viewBrightnessLevel = null;
    private View viewVolumeLevel = null;
    private View viewBrightnessMax= null;
    private View viewVolumeMax= null;
    private SeekBar seekBar = null;
    private SurfaceView surface= null;
    
    /**
     * Reset on each ACTION_DOWN and set by the first ACTION_MOVE that guessTouchAction can
     * classify, so one drag stays on one action until the finger goes down again.
     */
    private int touchAction = TOUCH_ACTION_NULL;
    /**
     * True while the user drags the seek bar thumb; both the progress poll and refreshProgress
     * stop so they do not move the thumb under the finger.
     */
    private boolean bSeeking = false;
    private boolean bAutoBrightness = false;
    
    /**
     * The last portrait height computed from the video's real size. It is reused when a resize
     * happens while the video size is not known.
     */
    private int srcVideoHeight = 0;
    /**
     * Starts at 15 and is replaced by the stream maximum the first time a volume drag reaches
     * doTouchVolume.
     */
    private int maxAudioVolume = 15;
    private AudioManager audioManager = null;

    // Intent 带入的多个 URI 
    private ArrayList<String> mAllURIs = null;
    private int playingIndex = 0;
    
    private boolean isDestory = false;
    private boolean isPause = false;
    /**
     * onCreate sets this to false through refreshViewStatus before any playback starts.
     */
    private boolean isPlaying = true;
    /**
     * True once the current file has been sent with VIDEO_PULL. It decides whether a play tap
     * resumes (VIDEO_PLAY) or loads the file again, and it is cleared on load failure, stop, no
     * media and play error.
     */
    private boolean isClickPlay = false;
    /**
     * The overlay starts out visible; onCreate schedules its first hide 8 seconds later.
     */
    private boolean isShowOverlay = true;
    
    /**
     * Length in seconds, where 0 means not yet known. While it is 0, the seek listener and
     * refreshProgress do nothing, which also keeps refreshProgress from dividing by zero.
     */
    private int mDuration = 0;
    private int mCurrentPosition;
    private int mCurrentVolume;

    private PlayControlThread mPlayControlThread = null;

    private Handler mPlayStateChangedHandler = new PlayStateChangedHandler();
    private Handler mEventHandler = new EventHandler(this);
    /**
     * Created on the first showLoadingDialog call and released in onDestroy.
     */
    private Dialog mLoadingDialog;
	/**
	 * Inflated once in findAllViews and reused as the dialog's content.
	 */
	private View vDialog;
	private TextView txtDialog;
    private WifiDisconnectReceiver disconnectReceiver;
    private ImageView imageLine;
    /**
     * Needs findAllViews and startPlayControlHandler to have run first, because the listeners use
     * the views and mPlayControlHandler.
     */
    private void setCallbacks() {
        surface.getHolder().addCallback(new SurfaceHolderCallback());
        seekBar.setOnSeekBarChangeListener(new SeekListener());
        // Three cases: if playing, pause; if not playing and nothing loaded, load the current URI;
        // if loaded but stopped or paused, resume.
        ivPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 如果播放中，则暂停 
				if (isPlaying) {
					showLoadingDialog(true);
					Log.i(TAG, "Pause");
					mPlayControlHandler.sendEmptyMessage(PlayControlThread.VIDEO_PAUSE);
				} else {
					if (!isClickPlay) {
						videoPushDmr(v);
					} else {
						showLoadingDialog(true);
						Log.i(TAG, "Play");
						mPlayControlHandler.sendEmptyMessage(PlayControlThread.VIDEO_PLAY);
					}
				}
			}
		});

        View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Prev and next stop at the ends of the list instead of wrapping around. With
				// three URIs at index 2, next returns here without doing anything.
				if (mAllURIs == null || mAllURIs.size() <= 0)
					return;
				if (view == ivPrev && playingIndex > 0) {
					playingIndex -= 1;
					Log.d(TAG, "Prev");
				} else if (view == ivNext && playingIndex < mAllURIs.size() - 1) {
					playingIndex += 1;
					Log.d(TAG, "Next");
				} else {
					return;
				}
				// The new index is loaded first. The title and controls are then reset while the
				// load result is still on its way.
				videoPushDmr(null);
				refreshTitleBar();
				refreshViewStatus();
				if (surface.getVisibility() != View.GONE) {
					surface.setVisibility(View.GONE);
				}
				if (surface.getVisibility() != View.VISIBLE) {
					surface.setVisibility(View.VISIBLE);
				}
			}
        };
        ivPrev.setOnClickListener(listener);
        ivNext.setOnClickListener(listener);
        
        ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

    }

    private void refreshTitleBar() {
    	if (mAllURIs != null) {
    		// The title is the text after the last '/', plus the position in the list. For
    		// ".../a.mp4" at index 0 of 3 it reads "a.mp4 (1/3)"; a URI without '/' is shown
    		// whole, because lastIndexOf gives -1.
    		String tail = String.format(" (%d/%d)", playingIndex + 1, mAllURIs.size());
    		String currentUri = mAllURIs.get(playingIndex);
    		int pos = currentUri.lastIndexOf('/');
			tvTitle.setText(currentUri.substring(pos + 1) + tail);
		}
    }
    
    /**
     * Reads the position straight from the control thread rather than by message; only the 500 ms
     * loop in EventHandler calls it.
     */
    private void refreshProgress() {
    	if (isDestory || mDuration == 0 || bSeeking ) {
    		return;
    	}
		tvDuration.setText(seconds2String(mDuration));
        int p = mPlayControlThread.getCurrentPosition();
        mCurrentPosition = p / 1000;
        Log.d(TAG, "position=" + p + " mDuration=" + mDuration);
        // The position p is in milliseconds and mDuration in seconds. For example, p = 45000 and
        // mDuration = 90 give 4500000/90/1000 = 50.
        seekBar.setProgress(p * 100 / mDuration / 1000);
        tvCurrentPosition.setText(seconds2String(mCurrentPosition));
    }
    
    /**
     * Called from onCreate and from every surface resize, so width and height match the current
     * orientation.
     */
    private void updateScreenWidthHeight() {
    	DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;   
        screenHeight = dm.heightPixels;
        density = dm.density;
    }

    private void findAllViews() {
    	surface = findViewById(R.id.surfaceView);
    	layoutOverlay = findViewById(R.id.layoutOverlay);
    	ivBack = findViewById(R.id.ivBack);
        ivPlay = findViewById(R.id.ivPlay);
        ivNext = findViewById(R.id.ivNext);
        ivPrev = findViewById(R.id.ivPrev);
        tvCurrentPosition = findViewById(R.id.tvCurrentPosition);
        tvDuration = findViewById(R.id.tvDuration);
        tvTitle = findViewById(R.id.tvTitle);
        seekBar = findViewById(R.id.sbProgress);
        layoutBrightness = findViewById(R.id.layoutBrightness);
        layoutVolume = findViewById(R.id.layoutVolume);
        viewBrightnessLevel = findViewById(R.id.viewBrightnessLevel);
        viewVolumeLevel = findViewById(R.id.viewVolumeLevel);
        tvBrightnessLevel = findViewById(R.id.tvBrightnessLevel);
        tvVolumeLevel = findViewById(R.id.tvVolumeLevel);
        viewBrightnessMax = findViewById(R.id.viewBrightnessMax);
        viewVolumeMax = findViewById(R.id.viewVolumeMax);
        // The side panels start hidden and appear only while a drag adjusts them.
        layoutVolume.setVisibility(View.INVISIBLE);
		layoutBrightness.setVisibility(View.INVISIBLE);
		imageLine = findViewById(R.id.imageLine);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vDialog = inflater.inflate(R.layout.dmc_control_loading_dialog, null, true);
		txtDialog = vDialog.findViewById(R.id.txtDialog);
		// Each control gets its own listener, which holds or restarts the overlay's auto-hide.
		ivPlay.setOnTouchListener(new setOntouchListen());
		ivNext.setOnTouchListener(new setOntouchListen());
		ivPrev.setOnTouchListener(new setOntouchListen());
		seekBar.setOnTouchListener(new setOntouchListen());
	}

    /**
     * Does nothing after onDestroy or between onPause and onResume, so no dialog is shown for an
     * activity that is not in the foreground.
     */
    private void showLoadingDialog(final boolean bShow) {
		if ( isDestory || isPause ) {
			return ;
		}
		if (mLoadingDialog == null) {
			mLoadingDialog = new Dialog(this,R.style.ott_process_dialog);
			mLoadingDialog.setContentView(vDialog);
			// Cancelling the dialog, for example with the back key, closes the whole activity
			// rather than just the dialog.
			mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}
		if ( bShow ) {
			if (!mLoadingDialog.isShowing()) {
				mLoadingDialog.setCanceledOnTouchOutside(false);
				// Each show resets the text to the waiting string, replacing any buffering
				// percentage from an earlier show.
				txtDialog.setText(R.string.push_waiting);
				mLoadingDialog.show();
			}
		} else {
			if (mLoadingDialog.isShowing()){
				mLoadingDialog.dismiss();
			}
		}
	}

    private class SurfaceHolderCallback implements SurfaceHolder.Callback {
        /**
         * Each time the surface is created, the player is bound to it and the current URI is
         * loaded again, so playback also restarts when the surface comes back after it was
         * destroyed.
         */
        public void surfaceCreated(SurfaceHolder holder) {
        	Log.d(TAG, "surfaceCreated()");
        	mPlayControlThread.startPlayer(holder);
        	videoPushDmr(null);
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        	Log.d(TAG, String.format("surfaceChanged(), [%d,%d], format:%d", width, height, format));
        }

        /**
         * Pending commands are discarded before the player stops, so none of them run against a
         * player without a surface.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {
        	Log.d(TAG, "surfaceDestroyed()");
        	mPlayControlHandler.removeCallbacksAndMessages(null);
			if ( mPlayControlThread != null) {
				mPlayControlThread.stopPlayer();
			}
        }
    }

    private class SeekListener implements SeekBar.OnSeekBarChangeListener {
        /**
         * While the duration is unknown, dragging is ignored and the thumb snaps back to 0 on
         * release.
         */
        public void onStartTrackingTouch(SeekBar bar) {
        	if ( mDuration == 0 )
        		return ;
        	bSeeking = true;
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        	if ( mDuration == 0)
        		return ;
        	// Previews the target time while dragging. For example, with 120 s and progress 25 of
        	// max 100, it shows 120*25/100 = 30 s, "00:00:30".
        	tvCurrentPosition.setText(seconds2String(mDuration * bar.getProgress() / bar.getMax()));
        }

        public void onStopTrackingTouch(SeekBar bar) {
        	if ( mDuration == 0 ) {
        		bar.setProgress(0);
        		return ;
        	}
        	bSeeking = false;
			showLoadingDialog(true);
			Message msg = mPlayControlHandler.obtainMessage();
			msg.what = PlayControlThread.VIDEO_SEEK;
			// obj is the product mDuration * progress, boxed as an Integer, and the control thread
			// reads it. For 120 s at 25 it is 3000.
			msg.obj = mDuration * bar.getProgress();
			Log.d(TAG, "setSeekP=" + (mDuration * bar.getProgress() / bar.getMax()));
        	mPlayControlHandler.sendMessage(msg);
        }
    }

    /**
     * Setup order matters: the views come first, then the screen size and the intent list, then
     * the control thread, and only then the listeners that use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dmc_video_control);
        Log.d(TAG,"onCreate");
        findAllViews();
        updateScreenWidthHeight();
        
        // If there is no intent, finish is called, but the rest of onCreate still runs.
        Intent intent = getIntent();
        if (intent != null ) {
        	mAllURIs = intent.getStringArrayListExtra(INTENT_FLAG_LIST);
        	if ( mAllURIs != null ) {
        		// A start index past the end of the list falls back to the first item.
        		playingIndex = intent.getIntExtra(INTENT_FLAG_START_INDEX, 0);
            	if ( playingIndex >= mAllURIs.size() )
            		playingIndex = 0;
        	}
        	isDestory = false;
        } else {
        	finish();
        }

        // Must come before setCallbacks, whose surface callback calls startPlayer on this thread.
        startPlayControlHandler();
        setCallbacks();
        refreshViewStatus();
        refreshTitleBar();
        // First overlay hide, matching isShowOverlay starting out true.
        mEventHandler.sendEmptyMessageDelayed(MSG_HIDE_OVERLAY, 8000);
    }
    
    /**
     * Resets to the stopped state. Zeroing mDuration turns off seeking and the progress poll until
     * a new duration arrives.
     */
    private void refreshViewStatus() {
    	mDuration = 0;
		mCurrentPosition = 0;
		seekBar.setProgress(0);
		isPlaying = false;
		ivPlay.setImageResource(R.drawable.selector_button_play);
		tvDuration.setText("00:00:00");
        tvCurrentPosition.setText("00:00:00");
		surface.setVisibility(View.VISIBLE);
    }

	@Override
	protected void onStart() {
		Log.d(TAG,"onStart");
		bAutoBrightness = isAutoBrightness();
		if ( bAutoBrightness ) {
			WindowManager.LayoutParams params=getWindow().getAttributes();
			params.screenBrightness=0.5f;
			getWindow().setAttributes(params);
		}

		// Both receivers are registered here and unregistered in onStop, so they are active only
		// while the activity is visible.
		disconnectReceiver = new WifiDisconnectReceiver(VideoControlActivity.this);
		IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(disconnectReceiver,intentFilter);
		mMsgReceiver = new MessageReceiver();
		registerReceiver(mMsgReceiver, new IntentFilter("com.selnelor.CAMERA_DEVICE.MESSAGE_ACTION"));

		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d(TAG,"onResume");
		isPause = false;
		// The line image is shown only when the camera device's IP differs from
		// GlobalData.DEFAULTE_IP.
		if (!GlobalData.CAMERA_DEVICE.ip.equals(GlobalData.DEFAULTE_IP)) {
			imageLine.setVisibility(View.VISIBLE);
		} else {
			imageLine.setVisibility(View.GONE);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// From here until onResume, showLoadingDialog does nothing.
		isPause = true;
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d(TAG,"onStop");
		// Each receiver is released and then set to null, so onStop leaves none registered and
		// onStart registers new ones.
		if (disconnectReceiver != null) {
			disconnectReceiver.release();
			unregisterReceiver(disconnectReceiver);
			disconnectReceiver = null;
		}
		if(mMsgReceiver!=null){
			unregisterReceiver(mMsgReceiver);
			mMsgReceiver = null;
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG,"onDestroy");
		// Set first, so any message still being handled sees the activity as destroyed and skips
		// the dialog and the progress refresh.
		isDestory = true;
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}
		// Both queues are cleared before the control thread quits, so no delayed UI timer or
		// pending command runs after this point.
		mEventHandler.removeCallbacksAndMessages(null);
		mPlayControlHandler.removeCallbacksAndMessages(null);
		stopMessageHandler();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG,"onConfigurationChanged()");
		// Landscape fills the screen; portrait keeps full width and derives the height from the
		// video.
		resizeSurfaceView(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Anchor point of the current gesture. The drag handlers move it forward after each step they
	 * apply, so each step counts from the previous one, not from the first touch.
	 */
	private int savedX = 0;
	private int savedY = 0;
	/**
	 * False from ACTION_DOWN until ACTION_UP; runOnclick reads it to tell a tap from a held
	 * finger.
	 */
	private boolean mTouchHandUp = true;
	/**
	 * Posted 350 ms after each ACTION_DOWN. It toggles the overlay only if the finger has been
	 * lifted by then, so a quick tap shows or hides the controls and a long hold does not.
	 */
	Runnable runOnclick = new Runnable() {
		@Override
		public void run() {
			if (mTouchHandUp) {
				if (isShowOverlay) {
					mEventHandler.sendEmptyMessage(MSG_HIDE_OVERLAY);
				} else {
					mEventHandler.sendEmptyMessage(MSG_SHOW_OVERLAY);
				}
			}
		}
	};
	/**
	 * Gets only the touches that no child view consumed, so the buttons and the seek bar do not
	 * start these gestures.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
		// A new touch cancels the overlay's auto-hide and schedules the tap check; the gesture
		// type is chosen later, on movement.
		case MotionEvent.ACTION_DOWN:
			savedX = (int)event.getRawX();
			savedY = (int)event.getRawY();
			touchAction = TOUCH_ACTION_NULL;
			Log.d(TAG,"ACTION_DOWN"+" MSG_REFRESH_PROGRESS");
			mEventHandler.removeMessages(MSG_HIDE_OVERLAY);
			mTouchHandUp = false;
			mEventHandler.postDelayed(runOnclick,350);
			break;
		case MotionEvent.ACTION_UP:
			mTouchHandUp=true;
			mEventHandler.sendEmptyMessageDelayed(MSG_HIDE_OVERLAY, 8000);
			// Volume is set locally during the drag, and the final level reaches the control
			// thread only once, on release.
			if (touchAction == TOUCH_ACTION_VOLUME) {
                Message msg = mPlayControlHandler.obtainMessage();
                msg.what = PlayControlThread.SET_VOLUME;
                msg.obj = mCurrentVolume;
                mPlayControlHandler.sendMessage(msg);
			} else if (touchAction == TOUCH_ACTION_BRIGHTNESS) {
				mEventHandler.sendEmptyMessageDelayed(MSG_HIDE_BRIGHTNESS, 1000);
			}
			break;
		// Only brightness and volume act during a move. A horizontal drag is classified as
		// TOUCH_ACTION_SEEK but changes nothing here.
		case MotionEvent.ACTION_MOVE:
			// map to the function
			if(touchAction == TOUCH_ACTION_NULL) {
				touchAction = guessTouchAction(event);
			}
			switch(touchAction) {
			case TOUCH_ACTION_BRIGHTNESS:
				doTouchBrightness(event);
				break;
			case TOUCH_ACTION_VOLUME:
				doTouchVolume(event);
				break;
			
			}
			break;
		}

		return super.onTouchEvent(event);
	}

    /**
     * Maps vertical drag distance to volume steps. With a 1920 px screen and a maximum of 15, one
     * step is 128 px, so a 260 px upward drag adds 260/128 = 2 steps.
     */
    private void doTouchVolume(MotionEvent event) {
    	if ( audioManager == null ) {
    		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            maxAudioVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	}

    	// 滑动分辨率，可调整滑动灵敏度 ，每次修改值 1
    	int pixelsPerVolume = screenHeight / maxAudioVolume;
    	int currentX = (int) event.getRawX();
		int currentY= (int) event.getRawY();
		// 移动距离不足一级时忽略
		if(Math.abs(savedY - currentY) < pixelsPerVolume ){
			return;
		}
		
		// The current level is read from the system each time, so a change made elsewhere is
		// picked up.
		int oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// savedY - currentY is positive for an upward drag, so up raises the volume and down
		// lowers it; the result is clamped to 0 to max.
		int newVolume = oldVolume + (savedY - currentY) / pixelsPerVolume ;
		if (newVolume < 0) {
			newVolume = 0;
		}
		
		if (newVolume > maxAudioVolume) {
			newVolume = maxAudioVolume;
		}
		
		// mCurrentVolume, which ACTION_UP sends with SET_VOLUME, changes only when the level
		// really changed. The bar below always shows newVolume.
		if (oldVolume != newVolume) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
			mCurrentVolume = newVolume;
		}
		mEventHandler.removeMessages(MSG_HIDE_VOLUME);
        ViewGroup.LayoutParams params = viewVolumeLevel.getLayoutParams();
        params.height = (int)(viewVolumeMax.getHeight() * ( newVolume * 1.0f / maxAudioVolume) );
        viewVolumeLevel.setLayoutParams(params);
        tvVolumeLevel.setText(Integer.toString(newVolume));
        layoutVolume.setVisibility(View.VISIBLE);
        // The anchor moves only after a full step, so a slow drag adds up its distance until it
        // crosses the next step.
        savedX = currentX;
		savedY = currentY;
    }
    
    private void doTouchBrightness(MotionEvent event) {
    	// With a 1920 px screen this is 1920/255 = 7 px per level.
    	int pixelsPerBrightLevel = screenHeight / 255;
    	int currentX = (int) event.getRawX();
		int currentY = (int) event.getRawY();
		// 移动距离不足一级时忽略
		if(Math.abs(savedY - currentY) < pixelsPerBrightLevel){
			return;
		}
		
		// As with the volume, the drag since the last anchor moves the current level: a 70 px
		// upward drag raises it by 70/7 = 10. A window that has not set its own brightness starts
		// from the system's. The result is clamped to 1..255 below.
		float oldBrightness = getWindow().getAttributes().screenBrightness;
		int oldLight = oldBrightness < 0 ? Settings.System.getInt(getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 128) : Math.round(oldBrightness * 255);
		int newLight = oldLight + (savedY - currentY) / pixelsPerBrightLevel;
		if (newLight < 1) {
			newLight = 1;
		}
		
		if (newLight > 255) {
			newLight = 255;
		}
		
		float curBrightness = newLight / 255.0f;
    	WindowManager.LayoutParams layout = getWindow().getAttributes();
    	layout.screenBrightness = curBrightness;
        getWindow().setAttributes(layout);
        
        ViewGroup.LayoutParams params = viewBrightnessLevel.getLayoutParams();
        params.height = (int)(viewBrightnessMax.getHeight() * (curBrightness) );
        viewBrightnessLevel.setLayoutParams(params);
        // The label uses 15 steps like the volume: 255 shows 15 and 128 shows 128*15/255 = 7.
        tvBrightnessLevel.setText(Integer.toString(newLight * 15 / 255));
        layoutBrightness.setVisibility(View.VISIBLE);
        savedX = currentX;
		savedY = currentY;
	}
    
    /**
     * Decides a gesture from the movement since ACTION_DOWN. Until it returns something other than
     * NULL, it is tried again on each move.
     */
    private int guessTouchAction(MotionEvent event) {
    	int midScreen = screenWidth / 2;
    	int fromX = (int) event.getRawX();
    	int fromY= (int) event.getRawY();
    	int moveX = Math.abs(savedX - fromX);
    	int moveY = Math.abs(savedY - fromY);
    	
    	// Under 20 px on both axes, the gesture stays undecided.
    	if (moveX < MIN_MOVE_DISTANCE && moveY < MIN_MOVE_DISTANCE)
    		return TOUCH_ACTION_NULL;
    	
    	// A drag that is more horizontal than vertical counts as a seek; when the two distances
    	// are equal, the vertical branch is used.
    	if (moveX > moveY) {
    		return TOUCH_ACTION_SEEK;
    	} else if (moveY > MIN_MOVE_DISTANCE){
    		// The start and the current point must both lie in the same half. On a 1080 px screen
    		// (middle at 540), a 40 px upward drag that starts at x=300 adjusts brightness; a drag
    		// that crosses the middle stays undecided.
    		if (savedX < midScreen && fromX < midScreen) {
    			return TOUCH_ACTION_BRIGHTNESS;
    		} else if (savedX > midScreen && fromX > midScreen) {
    			return TOUCH_ACTION_VOLUME;
    		}
    	}
    	
    	return TOUCH_ACTION_NULL;
    }
    
    private boolean isAutoBrightness()
	{
		return false;
	}

	/**
	 * Formats seconds as hours, minutes and seconds. For example, 3725 gives 1 h, 125/60 = 2 min
	 * and 3725%60 = 5 s, "01:02:05"; hours do not wrap, so 90000 gives "25:00:00".
	 */
	private String seconds2String(int seconds) {
    	int hour = seconds / 3600;
    	int minute = (seconds % 3600) / 60;
    	int second = seconds % 60;
    	// 此处分钟与秒打印两位数 
		String strTime = String.format("%02d:%02d:%02d", hour, minute, second);
		return strTime;
	}
	 
	private void resizeSurfaceView(Configuration newConfig) {
		updateScreenWidthHeight();
		// A null config falls back to the current resource configuration.
		Configuration cfg = newConfig == null ? getResources().getConfiguration() : newConfig;
		ViewGroup.LayoutParams lp = surface.getLayoutParams();
		if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	lp.width = screenWidth;
        	lp.height = screenHeight;
        	surface.setLayoutParams(lp);
        } else {
        	// 竖屏时填满屏幕 
        	lp.width = screenWidth;
        	// 使用设置的默认值做基准 
        	lp.height = (int) (getResources().getDimension(R.dimen.video_default_height) * density);
        	// 按实际播放分辨率计算高度 
        	int videoH = mPlayControlThread.getVideoHeight();
        	int videoW = mPlayControlThread.getVideoWidth();
        	// Height follows the video's aspect ratio. For example, a 1080 px wide screen and a
        	// 1920x1080 video give 1080*1080/1920 = 607 px.
        	if ( videoW > 0 && videoH > 0 ) {
        		lp.height = (int) (screenWidth * videoH * 1.0f / videoW);
        		srcVideoHeight = lp.height;
        		Log.d(TAG, String.format("Screen:[%d,%d], Video:[%d,%d], Set Surface:[%d,%d]", 
                		screenWidth, screenHeight, videoW, videoH, screenWidth, lp.height));
        	} else {
        		// 如果是重新恢复，使用之前记录好的高度 
        		if( srcVideoHeight > 0 )
        			lp.height = srcVideoHeight;
        	}
        	surface.setLayoutParams(lp);
        }
	}

	/**
	 * Reads the "data" extra through SyncMessageManager and acts only on MSG_SYNC_STATE messages;
	 * null or unparsed messages are ignored.
	 */
	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = SyncMessageManager.parseSyncMessage(intent.getStringExtra("data"));
			if(msg==null){
				return;
			}
			switch (msg.what) {
				case SyncMessageManager.MSG_SYNC_STATE:
					SyncStateMessage stateMessage = (SyncStateMessage)msg.obj;

					// A work mode switch to PLAYBACK, UVC or USB_STORAGE, a power-off, or a
					// STATEMNG_START event closes the activity; onStop then unregisters this
					// receiver.
					if (("STATEMNG_SWITCH_WORKMODE".equals(stateMessage.eventid)
									&& "PLAYBACK".equals(stateMessage.arg2))
							|| ("STATEMNG_SWITCH_WORKMODE".equals(stateMessage.eventid)
									&& "UVC".equals(stateMessage.arg2))
							|| ("STATEMNG_SWITCH_WORKMODE".equals(stateMessage.eventid)
									&& "USB_STORAGE".equals(stateMessage.arg2))
							|| "STATEMNG_POWEROFF".equals(stateMessage.eventid)) {
						finish();
						return;
					}else if("STATEMNG_START".equals(stateMessage.eventid)){
						finish();
						return;
					}
					switch(stateMessage.eventid){
						case "STORAGEMNG_FS_CHECK_FAILED":

							break;
						case "STORAGEMNG_DEV_ERROR":

							break;
						case "STORAGEMNG_FS_EXCEPTION":
						case "STORAGEMNG_DEV_UNPLUGED":

							break;

					}
					break;
			}
		}
	}
	/**
	 * Created in onStart and set back to null in onStop.
	 */
	private MessageReceiver mMsgReceiver = null;

}
