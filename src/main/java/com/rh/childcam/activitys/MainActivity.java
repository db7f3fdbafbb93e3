/*
 * Main screen with a bottom bar of four buttons that either swap the fragment in the container or
 * open the camera page. A tab change goes through doOnSelectTab: it records lastTab, lets
 * changeFragment replace the fragment and set curTab, then has updateTab highlight curTab. The
 * album tab works asynchronously. A background thread reads the camera's work state and tries to
 * stop recording, and only after that succeeds does a UI-thread callback commit the album
 * fragment. The album fragment reports edit mode back through onCallback, which swaps the tab bar
 * for the edit bar. The edit buttons and activity results are passed on to that fragment.
 */
package com.rh.childcam.activitys;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selnelor.cameralib.service.MessageService;
import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.utils.LogAgent;
import com.selnelor.cameralib.utils.ToastManager;
import com.rh.childcam.business.CamManager;
import com.rh.childcam.business.EventBus.EventMessage;
import com.selnelor.cameralib.common.OnCallback;
import com.rh.childcam.fragment.DeviceFragment;
import com.rh.childcam.fragment.UserFragment;
import com.rh.childcam.main.BaseActivity;
import com.rh.childcam.main.BaseFragment;

public class MainActivity extends BaseActivity implements View.OnClickListener, OnCallback<Integer> {

    private static final String TAG = "MainActivity";
    /**
     * Fragments are created on first selection and reused on later ones.
     */
    DeviceFragment deviceFragment;
    PhotoFragment photoFragment;
    UserFragment userFragment;
    /**
     * curTab holds the button view id of the fragment on screen. It is 0 until initView selects
     * the connection tab.
     */
    int curTab;
    int lastTab;

    ImageView ivConnect;
    ImageView ivPhoto;
    ImageView ivCamer;
    ImageView ivUser;
    LinearLayout llFragment;
    LinearLayout llBottom;
    RadioGroup rgBottom;

    ImageView ivDownShare;
    TextView tvSwitchWifiType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
        // The message service is started on every creation of this activity.
        startService(new Intent(this, MessageService.class));
    }

    private void initView() {
        setContentView(R.layout.activity_cc_main);

        ivConnect = findViewById(R.id.ivConnect);
        ivConnect.setOnClickListener(this);
        ivPhoto = findViewById(R.id.ivPhoto);
        ivPhoto.setOnClickListener(this);
        ivCamer = findViewById(R.id.ivSync);
        ivCamer.setOnClickListener(this);
        ivUser = findViewById(R.id.ivUser);
        ivUser.setOnClickListener(this);
        llFragment = findViewById(R.id.llFragmentContainer);
        rgBottom = findViewById(R.id.rgBottom);
        llBottom = findViewById(R.id.llPhotoOpt);
        ivDownShare = findViewById(R.id.ivDownload);
        ivDownShare.setOnClickListener(this);
        findViewById(R.id.ivDel).setOnClickListener(this);
        findViewById(R.id.ivCopy).setOnClickListener(this);

        // Starts on the connection tab; curTab is still 0 here.
        doOnSelectTab(R.id.ivConnect);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The album's dialogs (FileProcessor) are started by this activity: their results go on to
     * the album fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (photoFragment != null) {
            photoFragment.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onReceiveChildMsg(EventMessage eventMessage) {

    }

    /***
     * 底部按钮点击
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();

        // The four tab buttons change the page, and the three edit-bar buttons go to the album
        // fragment.
        switch (id) {
            case R.id.ivConnect:
            case R.id.ivPhoto:
            case R.id.ivSync:
            case R.id.ivUser:
                doOnSelectTab(id);
                break;
            case R.id.ivDel:
            case R.id.ivCopy:
            case R.id.ivDownload:

                doPhotoEdit(id);
                break;

        }

    }


    /**
     * lastTab is saved before changeFragment may overwrite curTab. For ivSync curTab is unchanged,
     * so the highlight stays on the previous tab; for ivPhoto it changes only once the album is
     * shown.
     */
    private void doOnSelectTab(int id) {

        lastTab = curTab;
        changeFragment(id);
        updateTab(curTab);
    }

    private void changeFragment(int id) {

        // One transaction is begun for every id but committed only at the end of the switch. The
        // album branch returns early and commits it later from its callback, and the camera branch
        // commits it with nothing added.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        switch (id) {
            case R.id.ivConnect: // 连接
                if (deviceFragment == null) {
                    deviceFragment = new DeviceFragment();
                }
                transaction.replace(R.id.llFragmentContainer, deviceFragment);
                curTab = id;
                break;
            case R.id.ivSync:
                // Unlike the album, the camera page opens even without a connection; the toast
                // only warns.
                if (!CamManager.getInstance().isConnect()) {
                    ToastManager.displayToast(this, getResources().getString(R.string.cc_main_album_sel_failure_net));
                }
                goPreviewCam();
                break;
            case R.id.ivPhoto:
                if (!CamManager.getInstance().isConnect()) {
                    ToastManager.displayToast(this, getResources().getString(R.string.cc_main_album_sel_failure_net));
                    return;
                }
                // 事务在回调中提交
                final int tabOnTap = curTab;
                showPhotoFragment(new OnCallback<Boolean>() {
                    @Override
                    public void onCallback(int status, String data, Boolean dat) {

                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Dropped when another tab was chosen meanwhile. Status 1 means
                                // recording was stopped. Any other status shows a toast and never
                                // commits, and the tabs stay as they were.
                                if (curTab != tabOnTap) {
                                    return;
                                }
                                if (status == 1) {

                                    // This activity is registered as the album's callback, so
                                    // edit-mode changes reach onCallback below.
                                    if (photoFragment == null) {
                                        photoFragment = new PhotoFragment();
                                        photoFragment.setPhotoFragCallBack(MainActivity.this);
                                    }

                                    // This uses the transaction begun in changeFragment, now
                                    // committed on the UI thread after the camera answered.
                                    transaction.replace(R.id.llFragmentContainer, photoFragment);
                                    // The user may have left meanwhile; the album is there on return.
                                    transaction.commitAllowingStateLoss();
                                    curTab = id;
                                    updateTab(curTab);
                                } else {
                                    showToast(getResources().getString(R.string.cc_main_album_sel_failure_net));
                                }
                            }
                        });
                    }
                });
                // Returns before the shared commit below, which would otherwise commit before the
                // album is ready.
                return;
            case R.id.ivUser:
                if (userFragment == null) {
                    userFragment = new UserFragment();
                    // The listener does nothing with the fragment's operations.
                    userFragment.setFragOperateListener(new BaseFragment.FragOperateListener() {
                        @Override
                        public void onOperate(BaseFragment.BaseFragmentOperateBean data) {
                        }
                    });
                }
                transaction.replace(R.id.llFragmentContainer, userFragment);
                curTab = id;
                break;
        }
        transaction.commit();

    }

    /**
     * 更新底部tab状态
     */
    private void updateTab(int id) {
        // All four are cleared first, so at most one stays selected. An id with no matching case,
        // such as 0, leaves none selected.
        ivConnect.setSelected(false);
        ivPhoto.setSelected(false);
        ivCamer.setSelected(false);
        ivUser.setSelected(false);

        switch (id) {
            case R.id.ivConnect:
                ivConnect.setSelected(true);
                break;
            case R.id.ivSync:
                ivCamer.setSelected(true);
                break;
            case R.id.ivPhoto:
                ivPhoto.setSelected(true);
                break;
            case R.id.ivUser:
                ivUser.setSelected(true);
                break;
            default:
                break;

        }
    }

    private void goPreviewCam() {
        // The camera page opens on top; this activity stays underneath without finishing.
        Intent in = new Intent(this, CamSyncActivity.class);
        startActivity(in);

    }

    /***
     * 显示相册页面
     */
    private void showPhotoFragment(final OnCallback<Boolean> cb) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                Common.WorkState workState = null;

                try {
                    workState = new Common.WorkState();
                    // getWorkState fills the fresh WorkState from the camera; a failure is only
                    // printed.
                    GlobalData.CAMERA_DEVICE.getWorkState(workState);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An active emergency record forces the emergency state, which skips stopping and
                // reports 3; once the camera reports it ended, that state is dropped again.
                if ("true".equals(workState.emrrecord)) {
                    GlobalData.CAMERA_DEVICE.workState = "STATEMNG_EMR_BEGIN";
                } else if ("false".equals(workState.emrrecord)) {
                    GlobalData.CAMERA_DEVICE.workState = "WORK_STATE_IDLE";
                }
                if (!"STATEMNG_EMR_BEGIN".equals(GlobalData.CAMERA_DEVICE.workState)) {//如果设备不在紧急录像状态，就进行停止录制
                    // A returnCode of 0 from the stop command reports status 1, which commits the
                    // album. Any other result falls through to status 3.
                    if (GlobalData.CAMERA_DEVICE.recordCommandStartOrStop("stop").returnCode == 0) {
                        cb.onCallback(1, null, null);
                        return;
                    }
                }
                // Status 3 makes the UI callback show the no-connection toast instead of the
                // album.
                cb.onCallback(3, null, null);
            }
        }).start();


    }


    /**
     * Unlike the splash screen's version, this one does not finish, so Back returns here.
     */
    private void goSetWifi() {
        LogAgent.d(TAG, "ivBrowseFile Click");
        Intent intent = new Intent(this, SetWifiSSIDActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCallback(int status, String data, Integer obj) {

        // obj is the mode reported by the album fragment: 1 shows the edit bar and 2 shows the
        // tabs again. A status of 2 picks the download icon, and any other status picks share.
        switch (obj) {
            case 1:

                updateBottom(false, status == 2);
                break;
            case 2:

                updateBottom(true, status == 2);
                break;


        }
    }

    /***
     * 更新底部bar
     *
     * @param isDown
     */
    private void updateBottom(boolean isTab, boolean isDown) {
        if (isTab) {
            rgBottom.setVisibility(View.VISIBLE);
            llBottom.setVisibility(View.GONE);
        } else {
            rgBottom.setVisibility(View.GONE);
            llBottom.setVisibility(View.VISIBLE);
        }

        // The same button shows download when isDown is true and share otherwise.
        ivDownShare.setImageDrawable(getResources().getDrawable(isDown ? R.drawable.cc_btn_photo_edit_download : R.drawable.cc_btn_photo_edit_share));
    }

    /***
     * 调用图片页面 编辑按钮
     */
    private void doPhotoEdit(int id) {

        // Edit clicks are ignored until the album fragment has been created.
        if (photoFragment != null) {
            photoFragment.doEdit(id);
        }

    }

}
