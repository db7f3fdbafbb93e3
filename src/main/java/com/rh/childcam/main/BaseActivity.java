/*
 * Common base for the app's screens. On create, it registers with the default EventBus, makes the
 * status bar translucent through StatusBarUtil and records itself in MainActivityManager; it exits
 * the process if AppContext reports the app is not normal. Resume and pause mark it as the top
 * activity so the manager can report foreground and background, and destroy unregisters it and
 * drops it from the manager's stack. Start calls add uniform transition animations, and the
 * progress and toast helpers share one lazily created ProgressUtil. EventBus messages arrive on
 * the main thread in onReceiveMsg and are passed on to each subclass's onReceiveChildMsg.
 */
package com.rh.childcam.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.rh.childcam.common.customview.dialog.CustomDialog;
import com.selnelor.dashcam.R;
import com.rh.childcam.business.EventBus.EventMessage;
import com.selnelor.dashcam.utils.LogAgent;
import com.rh.childcam.utils.ProgressUtil;
import com.rh.childcam.utils.StatusBarUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";

    private CustomDialog mCustomizeDialogs;

    /**
     * Static, so one flag is shared by every screen; it is read through shouldAlertUpgrade in
     * onResume.
     */
    private static boolean alertUpgrade = false;

    /**
     * Holds a color resource id, not a color value; setTint resolves it with
     * getResources().getColor.
     */
    private int colorTint = R.color.common_bg_blue;

    /**
     * Once disableBaseTint clears this flag, setTint leaves the window unchanged for this
     * activity.
     */
    boolean isTintByBase = true;

    /**
     * Expects a color resource id; the tint is applied at once unless disableBaseTint was called
     * earlier.
     */
    public void setCustomTintColor(int c){
        colorTint = c;
        setTint();
    }

    /**
     * The flag is cleared before setTint is called, so that call returns immediately.
     */
    public void disableBaseTint(){
        isTintByBase = false;
        setTint();
    }

    /**
     * Does nothing after disableBaseTint. On API 21 and above, content is laid out behind the
     * status bar, which is drawn in colorTint (common_bg_blue unless set). On API 19 and 20 only the
     * translucent flag is added.
     */
    private void setTint(){
        if (!isTintByBase){
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(getResources().getColor(colorTint));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams winParams = getWindow().getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            winParams.flags |= bits;
        }
    }

    /**
     * onCreate uses this StatusBarUtil path rather than setTint, so the base tint only applies
     * once a subclass calls setCustomTintColor or disableBaseTint.
     */
    private void setTintWithCompact(){
        StatusBarUtil.setActivityTranslcent(this);
    }

    /**
     * Static variant for any Activity: on API 21 and above it lays content out behind a
     * transparent status bar and adds no translucent window flags.
     */
    public static void setStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.common_bg_transparent));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams winParams = activity.getWindow().getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            winParams.flags |= bits;
        }
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }


    /**
     * Does nothing below API 19. Otherwise it clears translucent status, then creates a
     * SystemBarTintManager for this activity, disables its status bar tint and sets its tint
     * resource to transparent.
     */
    public void disableTranslucent(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(false);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(false);
            tintManager.setStatusBarTintResource(R.color.common_bg_transparent);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is undone in onDestroy. EventBus needs the class to have a @Subscribe
        // method, which onReceiveMsg supplies for every subclass.
        EventBus.getDefault().register(this);
        setTintWithCompact();
        // 添加Activity到堆栈
        MainActivityManager.getInstance().addActivity(this);

        // Checked after this activity has been added to the stack, so finishAllActivity also
        // finishes this one before the process exits.
        if(!AppContext.getInstance().isNormal) {
            // 结束所有Activity
            MainActivityManager.getInstance().finishAllActivity();
            System.exit(2366);
            return;
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If no activity was top before, the manager tells its listeners the app came to the
        // foreground. Switching from screen A to screen B runs A's onPause (background) and then
        // B's onResume (foreground), so both events fire on every switch.
        MainActivityManager.getInstance().setTopActivity(this);

        // Only logs; nothing is shown while the shared flag is false.
        if (BaseActivity.shouldAlertUpgrade()){
            LogAgent.d(TAG, "showAppUpgradeDialog:" + getClass().getSimpleName());

        }
    }

    @Override
    protected void onPause() {
        // The manager clears the top activity and reports background only if this activity is
        // still the recorded top.
        MainActivityManager.getInstance().unsetTopActivity(this);

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops EventBus messages from reaching a destroyed screen. The
        // manager may then report background and, if this was the last tracked activity, inactive.
        EventBus.getDefault().unregister(this);
        // 从Activity堆栈中移除
        MainActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MainActivityManager.getInstance().finishActivity(this);
    }

    @Override
    public void startActivity(Intent intent) {
        // overridePendingTransition has to follow the start call to apply to it, so every
        // startActivity from a subclass gets the fade pair.
        super.startActivity(intent);
        //添加统一特效
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }

    /**
     * 从下而上展现
     * @param intent
     */
    public void startActivityWithUpDownAnimation(Intent intent){
        // Calls super directly, which bypasses the fade override in this class's startActivity; 0
        // means this screen gets no exit animation.
        super.startActivity(intent);
        overridePendingTransition(R.anim.anim_push_down_in, 0);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        //添加统一特效
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }

    /**
     * 结束除指定界面外的所有Activity
     */
    public void popExc(Activity act) {
        // Finishes every other tracked activity and keeps act, which does not have to be this
        // activity.
        MainActivityManager.getInstance().finishActivityExcept(act);
    }


    /**
     * Created on first use by showProgressDialog or showToast and reused after that; the hide and
     * cancel methods do nothing before then.
     */
    private ProgressUtil mProgressUtil = null;

    public void showProgressDialog(String message) {
        if (mProgressUtil == null) {
            mProgressUtil = new ProgressUtil(this);
        }
        mProgressUtil.showProgressDialog(message, false);
    }

    public void hideProgressDialog() {
        // Same effect as cancelProgressDialog.
        if (mProgressUtil != null) {
            mProgressUtil.cancelProgressDialog();
        }
    }

    public void showToast(String message){
        if (mProgressUtil == null) {
            mProgressUtil = new ProgressUtil(this);
        }
        mProgressUtil.showToast(message);
    }
    public void showToast(int resMessage){
        if (mProgressUtil == null) {
            mProgressUtil = new ProgressUtil(this);
        }
        mProgressUtil.showToast(resMessage);
    }

    /**
     * 取消等待框
     */
    public void cancelProgressDialog() {
        if (mProgressUtil != null) {
            mProgressUtil.cancelProgressDialog();
        }
    }

    /**
     * 横竖屏切换
     */
    public boolean changeOrientation() {
        // The decision uses the current configuration, so any state other than landscape,
        // including undefined, switches to landscape with fullscreen. The method returns true for
        // landscape and false for portrait.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Clearing only the fullscreen bit and writing the attributes back keeps the other
            // window flags; the no-limits flag is then cleared as well.
            lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(lp);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            return false;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            return true;
        }
    }

    public void showPermissionDeniedHint(int stringResId) {
        // Takes a string resource id and shows it as a long toast directly, without ProgressUtil.
        Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
    }

    public static boolean shouldAlertUpgrade() {
        return alertUpgrade;
    }

    /**收到EventBus消息*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(EventMessage msg){
        // The MAIN thread mode delivers every message on the UI thread, so subclass handlers can
        // touch views.
        LogAgent.d(TAG, "onReceiveMsg: " + msg.toString());
        onReceiveChildMsg(msg);
    }

    /**收到EventBus消息*/
    public abstract void onReceiveChildMsg(EventMessage msg);

}
