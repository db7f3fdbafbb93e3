/*
 * Screen that checks for an app update and downloads it. A click on the upgrade button passes an
 * 800 ms double-click guard and then asks the shared IAppUpdate for a version check. A new version
 * is kept in mPVersionCheck and offered in a two-button CustomDialog, whose right button starts
 * the download through AppDownloader. Downloader events are posted to the UI handler: progress
 * moves a bar and a percentage label, whose left margin is computed from widths measured after
 * layout, and finish or failure ends the flow. isDownloadCancel drops progress events that arrive
 * after finish, failure or cancelUpgrade.
 */
package com.rh.childcam.business.appupgrade;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnelor.dashcam.R;
import com.rh.childcam.business.EventBus.EventMessage;
import com.rh.childcam.business.appupgrade.interfaces.IAppDownLoader;
import com.rh.childcam.business.appupgrade.interfaces.IAppUpdate;
import com.rh.childcam.common.customview.CustomTitlebar;
import com.rh.childcam.common.customview.dialog.CustomDialog;
import com.rh.childcam.main.BaseActivity;
import com.rh.childcam.main.MainActivityManager;
import com.rh.childcam.utils.AppUtils;
import com.selnelor.dashcam.utils.LogAgent;
import com.selnelor.cameralib.utils.ToastManager;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * app版本升级
 */
public class UpgradeActivity extends BaseActivity {
    private static final int REQUEST_CODE_EXTERNAL_STORAGE = 1004;
    public static final String NEW_VERSION_INFO_STR = "version_str";
    private static final String TAG = "UpgradeActivity";
    public PVersionCheck mPVersionCheck;
    IAppUpdate appUpdate;


    //UI Ctrl
    private TextView mTvVersion;
    private Button mBtnUpgrade;
    private ProgressBar mPbDownload;
    private TextView progressText;
    private LinearLayout mllProgLayout, mllButtonLayout;
    private TextView mTvBottomTips;
    /**
     * Pixel widths captured by initScreenWidth after layout. A value of 0 means not yet measured,
     * and updateShowProgressUI then registers the measuring listeners again.
     */
    public int screenWidth = 0;
    public int progressWidth = 0;
    public int textWidth = 0;

    /**
     * Time in ms of the last accepted click; clicks rejected by isFastDoubleClick don't update it.
     */
    private long lastClickTime;//防重复点击对

    /**
     * Created on first use and reused for later prompts.
     */
    private CustomDialog mCustomizeDialogs;
    /**
     * Reset to null by cancelProgressDialog so the next showProgressDialog builds a fresh dialog.
     */
    private ProgressDialog progressDialog = null;

    private boolean isForce = false;

    private CustomTitlebar mTitlebar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initViewsAndListeners, which looks up views in this layout.
        setContentView(R.layout.activity_upgrade);

        initViewsAndListeners();
    }


    /**
     * Built during activity construction on the main thread, so it posts to the main looper;
     * startUpgrade uses it to move downloader events onto that thread.
     */
    Handler mHandlerUI = new Handler();

    public void updateShowNewVersionInfo(PVersionCheck pVersionCheck) {
    }
    LinearLayout.LayoutParams params = null;

    /**
     * 升级完成更新 UI
     */
    public void upgradeFinishUpdateUI(PVersionCheck versionCheck) {
    }

    /**
     * appUpdate is UpdateAgent's updater, so the version it checks is the one the dialog reads.
     */
    private void checkVersion() {
        // Fetched on first use and reused for later checks.
        if(appUpdate == null){
            appUpdate = UpdateAgent.getInstance().getAppUpdate();
        }

        appUpdate.requstCheckUpdate(new IAppUpdate.OnCheckVersionListener() {
            @Override
            public void onEvent(int event, PVersionCheck data) {
                switch (event){
                    case EID_CHECK_HAS_NEW:
                    {
                        // startUpgrade returns early unless this is set, so only a positive check
                        // makes a download possible.
                        mPVersionCheck = data;
                        // The dialog reads the same version from UpdateAgent; data is kept in
                        // mPVersionCheck for startUpgrade.
                        showAppUpgradeDialog();

                        break;
                    }

                    // No update and a failed check both end in the same toast.
                    case EID_CHECK_NO_NEW:
                    case EID_CHECK_FAILURE:
                    {
                        LogAgent.i("UpgradeActivity", "check error !");
                        showToast(R.string.cc_upgrade_check_no_new);
                        break;
                    }
                }
            }
        });
    }

    public void initViewsAndListeners() {
        mTvVersion = findViewById(R.id.tvVersion);
        mBtnUpgrade = findViewById(R.id.upgrade_button);
        mPbDownload = findViewById(R.id.upgrade_progress);
        progressText = findViewById(R.id.progress_text);
        mllProgLayout = findViewById(R.id.upgrade_gress_layout);
        mllButtonLayout = findViewById(R.id.upgrade_button_layout);
        mTvBottomTips = findViewById(R.id.upgrade_bottom_tips);

        mBtnUpgrade.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A press within 800 ms of the last accepted click is ignored, so one tap can't
                // start two checks.
                if(isFastDoubleClick()) return ;

                checkVersion();
            }
        });

        mTitlebar = findViewById(R.id.tb_upgrade);
        mTitlebar.initViewOnlyTitle("检测到新版本");

        // startUpgrade replaces this instance with one built from the checked version.
        appDownloader = new AppDownloader(this, mPVersionCheck);
    }

    /**
     * 执行升级
     */
    private void doUpgrade() {
        startUpgrade();
        updateDownGress(0);
    }

    public void showAppUpgradeDialog() {
        // Returns while the dialog is up, so repeated checks don't stack prompts.
        if (mCustomizeDialogs != null) {
            if(mCustomizeDialogs.isShowing()){
                return;
            }
        }

            final PVersionCheck versionInfo = UpdateAgent.getInstance().getAppUpdate().getNewVersion();
            // No dialog is shown when the updater reports no new version.
            if (versionInfo != null) {
                // The dialog and its dismiss listener are built once; the button callback below is
                // set on every call so it captures the current versionInfo.
                if (mCustomizeDialogs == null) {
                    mCustomizeDialogs = new CustomDialog(UpgradeActivity.this);
                    mCustomizeDialogs.setButtonText(R.string.cc_upgrade_cancel, R.string.cc_upgrade_ok);

                    mCustomizeDialogs.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            LogAgent.d(TAG, "showAppUpgradeDialog.onDismiss");
                        }
                    });

                    mCustomizeDialogs.setCanceledOnTouchOutside(false);
                }

                mCustomizeDialogs.setButtonProperty(new CustomDialog.IDialogsCallBack() {
                    @Override
                    public void DialogsCallBack(CustomDialog.ButtonType buttonType, CustomDialog dialogs) {
                        switch (buttonType) {
                            case leftButton: {
                                // When condition is "2" the left button does nothing and the
                                // dialog stays open.
                                if (versionInfo.condition.equals("2")) {
                                    break;
                                }

                                dialogs.dismiss();
                                break;
                            }

                            case rightButton: {
                                // Dismiss first, then download; startUpgrade does nothing while
                                // mPVersionCheck is null.
                                dialogs.dismiss();
                                startUpgrade();
                                break;
                            }

                            default:
                                break;
                        }
                    }
                });

                LogAgent.d(TAG, "showAppUpgradeDialog, curAct: " + UpgradeActivity.this.getLocalClassName() + "   " + "topAct: " + MainActivityManager.getInstance().getTopActivity().getLocalClassName());

                mCustomizeDialogs.show();
            }
    }

    public void showUpgradeToast(int strid) {
        ToastManager.displayToast(this, strid);
    }

    public void updateShowProgressUI() {
        mllButtonLayout.setVisibility(View.GONE);
        mllProgLayout.setVisibility(View.VISIBLE);

        mTvBottomTips.setVisibility(View.GONE);

        // A zero width means layout hasn't been measured yet, so measuring is requested. Margins
        // computed before it completes use the zeros.
        if (progressWidth == 0 || screenWidth == 0 || textWidth == 0) {
            initScreenWidth();
        }
    }



    public void updateDownGress(int result) {

        //设置progressBar的进度
        updateShowProgressUI();

        // Values outside 0..100 still switch to the progress layout but leave the bar, label and
        // margin unchanged.
        if (result >= 0 && result <= 100) {
            mPbDownload.setProgress(result);
            progressText.setText(result + "％");

            //根据屏幕的宽度动态的设置TextView的位置

            int changeLeftWidth = getCurrentTextMarginLeftWidth(result);

            //将获得的横坐标的值赋值给字体的leftMargin（左外边距）
            params = (LinearLayout.LayoutParams) progressText.getLayoutParams();

            params.leftMargin = changeLeftWidth;
            progressText.setLayoutParams(params);
        }
    }


    public void initScreenWidth() {
        //程序运行过程中动态的获得进度条的宽度
        ViewTreeObserver vto1 = mPbDownload.getViewTreeObserver();
        // Each listener removes itself on its first global layout, so each width is read once,
        // after the view has a real size.
        vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mPbDownload.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                progressWidth = mPbDownload.getWidth();
            }
        });

        //程序运行过程中动态的获得进度布局的宽度
        ViewTreeObserver vto2 = mllProgLayout.getViewTreeObserver();
        vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mllProgLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                screenWidth = mllProgLayout.getWidth();
            }
        });

        //程序运行过程中动态的获得进度文字的宽度
        ViewTreeObserver vto3 = progressText.getViewTreeObserver();
        vto3.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                progressText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                textWidth = progressText.getWidth();
            }
        });
    }


    public int getCurrentTextMarginLeftWidth(int result) {
        // Centers the label over the bar's current end: half the spare layout width, plus the
        // filled part of the bar, minus half the label. For layout 1080, bar 800, label 80 and
        // 50%: 140 + 400 - 40 = 500. Multiplying before dividing by 100 keeps integer precision.
        return (screenWidth - progressWidth) / 2 + progressWidth * result / 100 - textWidth / 2;
    }

    /**
     * 快速点击检测
     */
    public boolean isFastDoubleClick() {

        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;

        // A gap of exactly 0 ms, or a negative one after the clock moves back, counts as a new
        // click.
        if (0 < timeD && timeD < 800) {

            return true;
        }

        lastClickTime = time;
        return false;
    }


    @Override
    public void showProgressDialog(String msgID) {
        // Skipped while the activity is finishing, so no dialog is attached to a window that is
        // going away.
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
        }
        progressDialog.setMessage(msgID);
        progressDialog.show();
    }


    @Override
    public void cancelProgressDialog() {
        if (isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            // Cleared so the next showProgressDialog builds a new dialog.
            progressDialog = null;
        }
    }

    // 当App的强制更新没完成的情况下，点击手机返回按钮的时候，不能关闭升级界面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isForce) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void checkApkLength(final String netUrl) {
        new Thread() {
            public void run() {
                int fileLength = -1;
                try {
                    URL url = new URL(netUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    fileLength = conn.getContentLength();
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }.start();
    }

    public static String bytesToMB(long byteCount) {
        BigDecimal bytes = new BigDecimal(byteCount);
        BigDecimal bytesPerMB = new BigDecimal(1048576);
        // Rounds up at two decimals, so 1048577 bytes gives 1.01MB. 1572864 bytes gives 1.5MB
        // because the float drops the trailing zero.
        float result = bytes.divide(bytesPerMB, 2, BigDecimal.ROUND_UP).floatValue();
        return result + "MB";
    }





    AppDownloader appDownloader = null;
    String versionStr = null;
    boolean isDownloadCancel = false;
    public void startUpgrade() {
        if (mPVersionCheck == null) {
            return ;
        }

        // Cleared so progress from the new download is shown again.
        isDownloadCancel = false;
        // A new downloader on each call; the finish handler and cancelUpgrade act on this latest
        // one.
        appDownloader = new AppDownloader(this, mPVersionCheck);
        appDownloader.startDownLoadApk(new IAppDownLoader() {
            @Override
            public void onEvent(final int event, final Object data) {
                // Downloader events may arrive on another thread; posting keeps every view change
                // on the handler's thread.
                mHandlerUI.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (event) {
                            case AppDownloader.DOWN_GRESS: {
                                //下载进度
                                if(data != null){
                                    // Progress still queued after a finish, failure or cancel is
                                    // dropped.
                                    if(!isDownloadCancel){
                                        updateDownGress((Integer)data);
                                    }
                                }

                                break;
                            }
                            case AppDownloader.DOWN_FINISH: {
                                //下载完成
                                isDownloadCancel = true;
                                // Read from the downloader that raised the event, then handed to
                                // the installer.
                                String apkFilePath = appDownloader.getApkLocalFilePath();
                                AppUtils.installApp(UpgradeActivity.this, apkFilePath);
                                upgradeFinishUpdateUI(mPVersionCheck);
                                break;
                            }

                            case AppDownloader.DOWN_FAILURE: {

                                //更新失败！
                                isDownloadCancel = true;
                                showUpgradeToast( R.string.upgrade_result_down_failure );
                                break;
                            }

                            default:
                                break;
                        }
                    }
                });
            }
        });
    }


    public void cancelUpgrade(){
        if(appDownloader != null){
            // Set before cancelling so progress already posted to the handler is ignored.
            isDownloadCancel = true;
            appDownloader.cancelDownLoad();
            upgradeFinishUpdateUI(mPVersionCheck);
        }
    }

    @Override
    public void onReceiveChildMsg(EventMessage eventMessage) {

    }

}
