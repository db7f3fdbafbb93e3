/*
 * Shows a grid of photos and videos from either the camera device album (type 2) or the phone
 * album (type 1), filtered by an album directory chosen in a three-column strip. FileListManager
 * loads path lists and reports back through the priViewHan handler by msg.what, which updates
 * listPathCon, currentDirectory and the refresh flags. The scroll listener reads those flags to
 * start PhotoAdapter thumbnail tasks for visible cells and to clear bitmaps that scrolled off.
 * Taps open a viewer or toggle selection, and delete, download and share results return through
 * onActivityResult. Receivers registered in onStart and removed in onStop refresh the list on
 * Wi-Fi and storage events.
 */
package com.rh.childcam.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.selnelor.cameralib.file.FileListManager;
import com.selnelor.cameralib.file.FileProcessor;
import com.selnelor.cameralib.file.LocalPathProvider;
import com.selnelor.cameralib.struct.DirectoryBean;
import com.selnelor.cameralib.struct.HiDefine;
import com.selnelor.cameralib.struct.SyncStateMessage;
import com.selnelor.cameralib.ui.HiGridView;
import com.selnelor.cameralib.ui.RefreshHeadView;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.SyncMessageManager;
import com.selnelor.cameralib.utils.ToastManager;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.adapter.AlbumColumAdapter;
import com.selnelor.dashcam.receiver.WifiDisconnectReceiver;
import com.selnelor.dashcam.utils.LogAgent;
import com.rh.childcam.adapter.PhotoAdapter;
import com.selnelor.cameralib.common.OnCallback;
import com.rh.childcam.main.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 *  相册
 */
public class PhotoFragment extends BaseFragment implements View.OnClickListener,OnCallback<Integer> {

    private static final String TAG = "PhotoGraphFragment";
    /**
     * Number of grid positions, counted from the first visible one, whose bitmaps are cleared when
     * the list manager asks for all bitmaps to be dropped.
     */
    private final int MAX_VISIBLE_COUNT = 50;
    /**
     * Paths shown in the grid, null until the first load. Each entry has a path, a numeric ID and
     * a bSelect flag for selection. Loads replace this reference instead of filling it.
     */
    private ArrayList<HiDefine.PathConnection> listPathCon = null;
    private FileListManager mFilelistManager = new FileListManager();
    // 2：设备相册，1：手机相册
    private int mFilebrowserType = 2;
    private WifiDisconnectReceiver mWifiDisReceiver;
    private RefreshHeadView refreshHeadView;
    private PopupWindow preViewWindow;
    private LinearLayout lineDownload;
    private LinearLayout lineShare;
    private LinearLayout lineDelete;
    private LinearLayout lineFileInfo;
    private LocalPathProvider mGetLocalPath;
    /**
     * Tap mode: 0 opens the tapped file, and any other value toggles its selection. Value 2 also
     * limits selection to .JPG paths.
     */
    private int operType = 0;
    private boolean bSelectAll = false;
    private FileProcessor mFileProcessor = new FileProcessor();
    /**
     * Both inner helpers are created from the one mFileProcessor instance, so delete and download
     * work share it.
     */
    private FileProcessor.FileDelete mDeleteFile = mFileProcessor.new FileDelete();
    private FileProcessor.FileDownload mDownloadFile = mFileProcessor.new FileDownload();
    /**
     * Window from the latest onScroll call. The idle handler compares it with the window saved
     * when a drag began.
     */
    private int mFirstVisibleItem;
    private int mVisibleItemCount;
    /**
     * Window saved at the start of a touch scroll. On idle it tells which positions have left the
     * screen.
     */
    private int mLastFirstVisibleItem;
    private int mLastVisibleItemCount;
    private PhotoAdapter mImgAdapter;
    /**
     * Counts selections made through the non-edit tap path. It is reset to 0 after a download.
     */
    private int nSelectCount = 0;
    /**
     * SSID remembered on Wi-Fi disconnect. While it is null, a CONNECTED event triggers no
     * refresh.
     */
    private String mStrSSID = null;
    private HiGridView hiGridView;
    /**
     * -1 means actions apply to the current selection. Any other value is the index of a single
     * item in listPathCon.
     */
    private int mLongPressPos = -1;
    /**
     * When true, the next onScroll starts thumbnail tasks for every visible cell. It clears itself
     * once a non-empty window is seen, and every reload path sets it again.
     */
    private boolean    isRefresh           = true;
    /**
     * Lets onScroll set isRefresh again once after a load if the reported visible count has grown
     * since the previous callback.
     */
    private boolean    bLoadOnce           = false;
    /**
     * The directory list is requested only on the first onResume of this fragment instance,
     * because nothing resets this flag.
     */
    private boolean isRefreshDirectory = false;
    /**
     * False while the pull-to-refresh header owns the touch, so tap-to-open is ignored.
     */
    private boolean isGridClickEnable = true;
    private RecyclerView albumColumRecyclerView;
    private AlbumColumAdapter albumColumAdapter;
    private View vLeftMargin, vRightMargin;
    LinearLayout llPhotoTabDev, llPhotoTabPhone;
    ImageView ivEdit;
    View viewParent;

    /**
     * Last storage event id. Handler case 8 uses it to pick the toast and the retry rule.
     */
    private String mEvent = "";//SD卡事件

    /**
     * Directory passed to every list load and refresh. Case 11 sets it to the first sorted
     * directory, and case 12 sets it to a chosen one.
     */
    private String currentDirectory;//当前目录
    /**
     * This same list instance is given to AlbumColumAdapter, so it is cleared and refilled in
     * place rather than reassigned.
     */
    private List<DirectoryBean> directoryBeanList = new LinkedList<>();
    private final int GET_COLUMN_REFRESH_UI = 0x1b;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, and fully wired by initView before it is returned.
        viewParent =  inflater.inflate(R.layout.frag_photo, null);
        initView(viewParent);
        return viewParent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogAgent.d(TAG,"onCreate");
    }

    /**
     * Order matters. findView creates mImgAdapter and the popup rows that photoOrDVswitch and the
     * listeners below use, and initNew must find ivEdit before the item click listener reads it.
     */
    private void initView(View viewParent){
        findView(viewParent);
        if (2 == mFilebrowserType) {
            // For the device album only, this tells the camera that the album is being accessed;
            // the call runs on a new thread.
            setAccessAlbum(true);
        }
        photoOrDVswitch();
        initNew(viewParent);
        hiGridView.setAdapter(mImgAdapter);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Portrait means height is greater than width, so a square screen keeps both margins.
        if (dm.heightPixels > dm.widthPixels) {//如果是竖屏模式，去掉横着的margin，不然会影响显示
            vLeftMargin.setVisibility(View.GONE);
            vRightMargin.setVisibility(View.GONE);
        }

        // The manager asks for bitmaps to be dropped either for one position or for up to
        // MAX_VISIBLE_COUNT positions from mFirstVisibleItem.
        mFilelistManager.setFileListManagerListen(new FileListManager.FileListManagerListener() {
            @Override
            public void onRemoveBitmap(int position) {
                mImgAdapter.clearAllBitmap(position, 1);
            }

            @Override
            public void onRemoveAllBitmap() {
                mImgAdapter.clearAllBitmap(mFirstVisibleItem, MAX_VISIBLE_COUNT);
            }
        });

        hiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (ivEdit.isSelected()) {//编辑。选择图片
                    LogAgent.d(TAG,"onItemClick 选择图片");
                    // In edit mode only the list flag changes, and the whole grid is re-bound to
                    // show it.
                    listPathCon.get(position).bSelect = !listPathCon.get(position).bSelect;
                    mImgAdapter.notifyDataSetChanged();
                } else {//查看图片
                    LogAgent.d(TAG,"onItemClick 查看图片");
                    // Ignored while a pull gesture is in progress, so releasing a pull over a cell
                    // does not open it.
                    if (!isGridClickEnable) return;

                    LogAgent.d(TAG,"onItemClick operType = " + operType);
                    // Mode 0 opens the file. Other modes toggle selection on the row's own views
                    // and keep nSelectCount in step without re-binding the grid.
                    if (operType == 0) {
                        startImageDetail(listPathCon.get(position).strPath, position);
                        LogAgent.d(TAG,"onItemClick:1 operType startImageDetail = "+ listPathCon.get(position).strPath + " >");
                    } else {
                        // In mode 2, only paths ending in upper-case .JPG can be selected.
                        // endsWith is case-sensitive, so a path ending in .jpg is ignored as well.
                        if (2 == operType && !listPathCon.get(position).strPath.endsWith(".JPG")) {
                            LogAgent.d(TAG,"onItemClick:2 operType startImageDetail = "+ listPathCon.get(position).strPath.endsWith(".JPG") + " >");
                            return;
                        }
                        View ivCheckBox = view.findViewById(R.id.ibCheckBox);
                        View ivCheckBg = view.findViewById(R.id.ivCheckBg);
                        if (listPathCon.get(position).bSelect) {
                            listPathCon.get(position).bSelect = false;
                            ivCheckBox.setVisibility(View.GONE);
                            ivCheckBg.setVisibility(View.GONE);
                            nSelectCount--;
                        } else {
                            listPathCon.get(position).bSelect = true;
                            ivCheckBox.setVisibility(View.VISIBLE);
                            ivCheckBg.setVisibility(View.VISIBLE);
                            nSelectCount++;
                        }

                    }
                }

            }
        });



        hiGridView.setOnScrollListener(new  AbsListView.OnScrollListener(){


            // While a finger drags, loading pauses and the current window is saved. When scrolling
            // stops, bitmaps for positions that left the screen are cleared and loading restarts
            // for the new window. Fling needs no action.
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int nVisibleCount;
                int lastFirst;
                int i;

                LogAgent.d(TAG,"nScrollState = " + scrollState + ", mVisibleItemCount = " + mVisibleItemCount);

                switch (scrollState)
                {
                    case SCROLL_STATE_TOUCH_SCROLL:
                        // Pending loads are cancelled so a drag does not queue work for cells that
                        // only pass by.
                        mImgAdapter.cancelAllTasks();
                        mImgAdapter.setClearShowNotFresh(true);
                        mLastFirstVisibleItem = mFirstVisibleItem;
                        mLastVisibleItemCount = mVisibleItemCount;
                        break;
                    case SCROLL_STATE_FLING:
                        break;
                    case SCROLL_STATE_IDLE:
                        int mode = 0;

                        // Scrolled down: clearing starts at the old first position and covers at
                        // most the old visible count. Example: the old window is 0..11 (12 cells).
                        // A new first of 6 clears 0..5; a new first of 20 clears all of 0..11.
                        if (mLastFirstVisibleItem < mFirstVisibleItem)
                        {
                            if (mFirstVisibleItem - mLastFirstVisibleItem > mLastVisibleItemCount)
                            {
                                nVisibleCount = mLastVisibleItemCount;
                            }
                            else
                            {
                                nVisibleCount = mFirstVisibleItem - mLastFirstVisibleItem;
                            }

                            LogAgent.d(TAG,"mLastFirstVisibleItem " + mLastFirstVisibleItem + ", nVisibleCount " + nVisibleCount);
                            mImgAdapter.clearAllBitmap(mLastFirstVisibleItem, nVisibleCount);
                            mode = 0;
                        }
                        else
                        {
                            // Scrolled up or not moved: the part of the old window below the new
                            // one is cleared. Example: old window 20..31, new first 14 with 12
                            // visible gives start 26 and count 12+20-26 = 6, so 26..31 is cleared.
                            // A new first of 0 ends at 12 < 20, so all of 20..31 is cleared.
                            if (mFirstVisibleItem + mVisibleItemCount > mLastFirstVisibleItem)
                            {
                                lastFirst = mFirstVisibleItem + mVisibleItemCount;
                            }
                            else
                            {
                                lastFirst = mLastFirstVisibleItem;
                            }

                            if (mFirstVisibleItem + mVisibleItemCount < mLastFirstVisibleItem)
                            {
                                nVisibleCount = mLastVisibleItemCount;
                            }
                            else
                            {
                                nVisibleCount = mLastVisibleItemCount + mLastFirstVisibleItem - (mFirstVisibleItem + mVisibleItemCount);
                            }

                            LogAgent.d(TAG,"mLastFirstVisibleItem = " + lastFirst +
                                    ", nVisibleCount = " + nVisibleCount);

                            mImgAdapter.clearAllBitmap(lastFirst, nVisibleCount);
                            mode = 1;
                        }

                        // Loads restart for each visible cell, top to bottom after scrolling down
                        // (mode 0) and bottom to top otherwise (mode 1). Child index i maps to
                        // list position i + mFirstVisibleItem.
                        for (i = 0; i < mVisibleItemCount; i++)
                        {
                            if (mode == 0)
                            {
                                mImgAdapter.startTask(view.getChildAt(i), i + mFirstVisibleItem);
                            }
                            else
                            {
                                mImgAdapter.startTask(view.getChildAt(mVisibleItemCount - i - 1), mVisibleItemCount - i - 1 + mFirstVisibleItem);
                            }
                        }
                        mImgAdapter.setClearShow(false);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                int i;
                LogAgent.d(TAG, "onScroll firstVisibleItem " + firstVisibleItem + ", visibleItemCount = " + visibleItemCount);

                mFirstVisibleItem = firstVisibleItem;

                // After a load clears bLoadOnce, the first callback with isRefresh off sets
                // isRefresh again if more cells are visible than before, so newly laid-out cells
                // get thumbnails.
                if (!bLoadOnce && !isRefresh) {
                    if (mVisibleItemCount < visibleItemCount) {
                        isRefresh = true;
                    }
                    bLoadOnce = true;
                }
                mVisibleItemCount = visibleItemCount;
                if (isRefresh) {
                    LogAgent.d(TAG,"mFirstVisibleItem = " + mFirstVisibleItem + ", mVisibleItemCount = " + mVisibleItemCount);
                    // isRefresh stays set while the grid reports no visible cells, so an empty
                    // first layout does not use up the refresh.
                    if (mVisibleItemCount != 0) {
                        isRefresh = false;
                    }
                    for (i = 0; i < mVisibleItemCount; i++) {
                        mImgAdapter.startTask(view.getChildAt(i), i + mFirstVisibleItem);
                    }
                }
            }

        });


        /**
         * 下拉刷新
         */
        refreshHeadView.setOnRefreshListener(new RefreshHeadView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads only the device album. The header closes at once, without waiting
                // for the reload result.
                if (mFilebrowserType == 2) {
                    mFilelistManager.refresh(6, currentDirectory);
                }
                refreshHeadView.finishDataRefreshing();
            }
        });


        /**
         * 监听图片列表触摸，判断是否下拉刷新
         */
        hiGridView.setOnToulisten(new HiGridView.OnTouchEventListen() {
            @Override
            public boolean OnTouchEvent(MotionEvent event) {
                // Pull-to-refresh works only for the device album in mode 0. While the header
                // consumes events, grid taps are disabled, and they are enabled again by the next
                // touch it does not consume.
                if(mFilebrowserType == 2 && operType == 0){
                    if(refreshHeadView.onTouch(event)){
                        mImgAdapter.setClearShowNotFresh(false);
                        isGridClickEnable = false;
                        return true;
                    }
                }
                isGridClickEnable = true;
                return false;
            }
        });

    }


    /**
     * The device tab starts selected, matching the initial type 2.
     */
    private void initNew(View view) {
        ivEdit = view.findViewById(R.id.ivEdit);
        ivEdit.setOnClickListener(this);

        llPhotoTabDev = view.findViewById(R.id.llPhotoTabDev);
        llPhotoTabDev.setOnClickListener(this);
        llPhotoTabDev.setSelected(true);
        llPhotoTabPhone = view.findViewById(R.id.llPhotoTabPhone);
        llPhotoTabPhone.setOnClickListener(this);
        llPhotoTabPhone.setSelected(false);


    }

    /**
     * Registers the Wi-Fi and camera message receivers that onStop removes. Refresh code 5
     * re-reads the device list only when a list was loaded before.
     */
    public void onStart(){
        LogAgent.d(TAG,"onStart");
        starListenWifi();

        if (mFilebrowserType == 2) {
            if (null != listPathCon) {
                mFilelistManager.refresh(5, currentDirectory);
            }
        }
        // Forces the next onScroll to start thumbnail loads for the visible cells.
        isRefresh = true;
        mImgAdapter.setClearShow(false);
        mMessageReceiver = new MessageReceiver();
        getActivity().registerReceiver(mMessageReceiver, new IntentFilter("com.selnelor.CAMERA_DEVICE.MESSAGE_ACTION"));
        super.onStart();
    }

    @Override
    public void onResume() {
        LogAgent.d(TAG,"onResume");
        // The phone album is re-read on every resume, while the device album depends on the
        // refresh paths.
        if(!isRefreshDirectory){
            mFilelistManager.getImageDirectory();
            isRefreshDirectory = true;
        }

        if (mFilebrowserType == 1) {
            getImageUrl();
            LogAgent.d(TAG,"getImageUrl onResume");
        }
        super.onResume();
    }

    /**
     * Reloads listPathCon for the current type and directory and rebinds the adapter. An old
     * non-empty list is emptied and isRefresh is set. The manager's list then replaces the
     * reference, and clear-show is on only during the notify.
     */
    private void getImageUrl(){
        if (null != listPathCon && listPathCon.size() > 0) {
            listPathCon.clear();
            isRefresh = true;
        } else {
            listPathCon = new ArrayList<HiDefine.PathConnection>();
        }

        listPathCon = mFilelistManager.getImageUrl(mFilebrowserType, currentDirectory, true);
        mImgAdapter.setFileList(listPathCon);
        mImgAdapter.setClearShow(true);
        mImgAdapter.notifyDataSetChanged();
        mImgAdapter.setClearShow(false);
    }

    /**
     * Undoes onStart. Wi-Fi listening stops, the list manager exits and thumbnail loads are
     * cancelled. The message receiver is set to null after unregistering, so a later onStop skips
     * it.
     */
    public void onStop(){
        LogAgent.d(TAG,"onStop");
        stopLislenWifi();
        mFilelistManager.exit();
        mImgAdapter.cancelAllTasks();
        if (null != mMessageReceiver) {
            getActivity().unregisterReceiver(mMessageReceiver);
            mMessageReceiver = null;
        }

        super.onStop();
    }

    /**
     * Builds the views and helpers used across the class: the grid with its pull header, the
     * adapter (given listPathCon, still null here), the file-action popup, the local path provider
     * and the directory strip. The list manager and the strip adapter both report to priViewHan.
     */
    private void findView(View viewParent){
        refreshHeadView = viewParent.findViewById(R.id.refresh_header_view);
        hiGridView = viewParent.findViewById(R.id.ibImgGridView);
        refreshHeadView.setAbsListView(hiGridView);
        vLeftMargin = viewParent.findViewById(R.id.left_margin);
        vRightMargin = viewParent.findViewById(R.id.right_margin);

        mFilelistManager.setHandler(priViewHan);
        mImgAdapter = new PhotoAdapter(getActivity(), R.id.ibImgGridView, listPathCon);

        View view = View.inflate(this.getActivity().getApplicationContext(), R.layout.menu_file, null);
        lineDownload = view.findViewById(R.id.ibdownload);
        lineShare = view.findViewById(R.id.ibshare);
        lineDelete = view.findViewById(R.id.ibdelete);
        lineFileInfo = view.findViewById(R.id.ibfileInfo);

        // The popup is focusable, so it takes input until it is dismissed.
        preViewWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        preViewWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));

        mGetLocalPath = new LocalPathProvider(getActivity());

        albumColumRecyclerView = viewParent.findViewById(R.id.recycler_view);
        albumColumRecyclerView.setHasFixedSize(true);//固定大小
        // The directory strip is laid out in three columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setAutoMeasureEnabled(true);
        albumColumRecyclerView.setLayoutManager(gridLayoutManager);
        albumColumRecyclerView.setItemAnimator(new DefaultItemAnimator());
        albumColumAdapter = new AlbumColumAdapter(getActivity(), priViewHan, directoryBeanList);
        albumColumRecyclerView.setAdapter(albumColumAdapter);
    }

    public void onDestroy(){
        LogAgent.d(TAG,"onDestroy");
        mImgAdapter.clearAllBitmap(mFirstVisibleItem, mVisibleItemCount);
        mImgAdapter.release();
        super.onDestroy();
    }

    /**
     * Results carry a dlgType extra that selects the handler. A null intent, missing extras or an
     * unknown type does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogAgent.d(TAG,"onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        if(data == null) {
            return;
        }

        Bundle bundle = data.getExtras();
        if(bundle == null) {
            return;
        }

        int dlgType = bundle.getInt("dlgType");
        switch(dlgType) {
            case 1:
                processPopupForWin(bundle);
                break;

            case 3:
                processDeleteConfirm(bundle);
                mImgAdapter.notifyDataSetChanged();
                break;

            case 2:
                processSwitchImage(bundle);
                break;

            case 4:
                processDeleteFresh(bundle);
                break;

            case 5:
                processDownloadOption(bundle);
                break;
        }
    }

    /**
     * Applies deletions reported back from the image viewer. For each returned path, the bitmap
     * and the list entry are removed from the album of the current type. The shared path list set
     * in startImageDetail is cleared in every case.
     */
    private void processSwitchImage(Bundle bundle) {
        if (bundle.getBoolean("isDeletefile") && bundle.getInt("imgPathLen") != 0) {
            ArrayList<String> pathlist =   bundle.getStringArrayList("imgPath");
            mImgAdapter.removeBitmap(pathlist);
            if (mFilebrowserType == 2) {
                for (int i = 0; i < pathlist.size(); i++) {
                    mFilelistManager.deleteDVFileList(pathlist.get(i));
                }
            } else {
                for (int i = 0; i < pathlist.size(); i++) {
                    mFilelistManager.deletePhotoFileList(pathlist.get(i));
                }
            }
        }
        GlobalData.setArrayPathlist(null);
    }

    /**
     * Runs the popup action on the single item at mLongPressPos. Types 2 to 4 need that index to
     * be valid in listPathCon and reset it to -1 afterwards. Type 1 only opens the delete
     * confirmation.
     */
    private void processPopupForWin(Bundle bundle) {
        int oprateType = bundle.getInt("oprateType");
        switch (oprateType) {
            case 1:
                mDeleteFile.confirmDeletefile(getActivity());
                break;

            case 2:
                // Wi-Fi listening stops before sharing, as it does in shareBySelect.
                stopLislenWifi();
                ArrayList<String> pathList = new ArrayList<String>();
                pathList.add(listPathCon.get(mLongPressPos).strPath);
                FileProcessor.FileShare.shareImg(this.getActivity(), pathList);
                mLongPressPos = -1;
                break;

            case 3:
                ArrayList<String> selectPaths = new ArrayList<String>();
                selectPaths.add(listPathCon.get(mLongPressPos).strPath);
                mDownloadFile.downloadExceptionDlg(selectPaths, mGetLocalPath.getStrSSID(), getActivity());
                mLongPressPos = -1;
                break;

            case 4:
                FileProcessor.FileInfo.fileInfoDialog(this.getActivity(), listPathCon.get(mLongPressPos).strPath);
                mLongPressPos = -1;
                break;
        }
    }

    /**
     * Removes each device file whose ID is in GlobalData's deleted list. The count equals the list
     * size, so success is shown when at least one ID came back and failure when the list is empty.
     */
    private void processDeleteFresh(Bundle bundle){
        int delSuceCount = 0;
        ArrayList<Integer> arrayList = GlobalData.getDeletedIDList();

        for (int i = 0; i<arrayList.size();++i) {
            mFilelistManager.deleteDVFileList(arrayList.get(i).intValue());
            delSuceCount++;
        }
        if (delSuceCount > 0) {
            ToastManager.displayToast(getActivity(), R.string.deletefile_success);
        }else {
            ToastManager.displayToast(getActivity(), R.string.delete_finish_failed);
        }
        isRefresh = true;
        mImgAdapter.setClearShow(false);
        mImgAdapter.notifyDataSetChanged();
    }

    private void processDownloadOption(Bundle bundle) {
        int selectType = bundle.getInt("Option");
        mDownloadFile.downloadFileDialg(getActivity(), mGetLocalPath.getStrSSID(), selectType);
    }

    /**
     * Acts only when the bundle reports the confirm button. With mLongPressPos at -1, the
     * selection is deleted and selection mode ends; otherwise only that item is deleted. Device
     * files go to the delete dialog with paths and IDs, and phone files are deleted here directly.
     * mLongPressPos is reset whether or not the user confirmed.
     */
    private void processDeleteConfirm(Bundle bundle) {

        if(bundle.getBoolean("oprateType", false)) {//判断是否点击了确定按钮
            if (mLongPressPos ==-1) {
                operType = 0;
                viewParent.findViewById(R.id.bottom_toolbar).setVisibility(View.GONE);
                bSelectAll = false;
            }

            if (mFilebrowserType == 2) {

                ArrayList<Integer> delIndx = new ArrayList<Integer>();
                ArrayList<String> arrayList = null;
                if (mLongPressPos == -1) {
                    arrayList = mFilelistManager.getSelectPath(mFilebrowserType, false, delIndx);
                }else{
                    arrayList = new ArrayList<String>();
                    arrayList.add(listPathCon.get(mLongPressPos).strPath);
                    delIndx.add(listPathCon.get(mLongPressPos).nPathID);
                }

                mDeleteFile.startDeleteDlg(arrayList, delIndx, getActivity());
            }else{
                isRefresh = true;
                if (mLongPressPos == -1) {
                    mFilelistManager.deleteSelectFile(mFilebrowserType);
                }else{
                    String path = listPathCon.get(mLongPressPos).strPath;
                    File file = new File(path);
                    if ((file.exists()) && (!file.delete()))
                    {
                        LogAgent.d(TAG,file.getAbsolutePath() + " delete failed");
                    }
                    // The thumbnail path swaps the last four characters for .THM, so /a/IMG1.JPG
                    // becomes /a/IMG1.THM. This assumes a four-character extension.
                    String thumPath = path.substring(0, path.length()-4) + ".THM";

                    File thumFile = new File(thumPath);
                    thumFile.delete(); //缩略图
                    // The bitmap is cleared before the entry is removed, while the position still
                    // points at the deleted item.
                    mImgAdapter.clearAllBitmap(mLongPressPos, 1);
                    listPathCon.remove(mLongPressPos);
                }

                mImgAdapter.setClearShow(false);
                ToastManager.displayToast(this.getActivity(),R.string.deletefile_success);
            }
        }
        mLongPressPos = -1;
    }

    /**
     * Listens only for the device album, and only once until stopLislenWifi runs. On disconnect,
     * the current SSID is remembered and cleared. On connect, code 10 refreshes the list only if
     * an SSID was remembered and the new one differs: drop A and join B refreshes, while rejoining
     * A does not.
     */
    private void starListenWifi(){
        if ((null == mWifiDisReceiver) && (mFilebrowserType == 2))
        {
            mWifiDisReceiver = new WifiDisconnectReceiver(getActivity());
            mWifiDisReceiver.setOnWifilistener(new WifiDisconnectReceiver.setNetworkListener(){
                @Override
                public void onWifiStateChanged(NetworkInfo.DetailedState state){
                    switch(state){
                        case CONNECTED:
                            if(mStrSSID == null)
                            {
                                break;
                            }
                            if (mStrSSID.equals(mGetLocalPath.getStrSSID())) {
                                break;
                            }
                            mFilelistManager.refresh(10, currentDirectory);

                            break;

                        case DISCONNECTED:
                            mStrSSID = mGetLocalPath.getStrSSID();
                            LogAgent.d(TAG,"mStrSSID:" + mStrSSID);
                            mGetLocalPath.setClearSSID();
                            break;
                    }
                }
            });
            IntentFilter mIntentFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");
            getActivity().registerReceiver(mWifiDisReceiver, mIntentFilter);
        }
    }

    /**
     * Releases and unregisters the receiver. The null check makes repeated calls a no-op.
     */
    private void stopLislenWifi(){
        if (null != mWifiDisReceiver) {
            mWifiDisReceiver.release();
            getActivity().unregisterReceiver(mWifiDisReceiver);
            mWifiDisReceiver = null;
        }
    }

    /**
     * The popup shows Download for the device album and Share for the phone album. This is set
     * once from the type at init.
     */
    private void photoOrDVswitch() {
        if (mFilebrowserType == 1) {
            lineDownload.setVisibility(View.GONE);
            lineShare.setVisibility(View.VISIBLE);
        } else {
            lineDownload.setVisibility(View.VISIBLE);
            lineShare.setVisibility(View.GONE);
        }

    }

    /**
     * Visible bitmaps are dropped first. A path not ending in .JPG opens the video player with the
     * manager's filtered list and this path's index in it, which is -1 if absent. A JPG path opens
     * the image viewer for a result; the full path list goes through GlobalData, and
     * processSwitchImage clears it.
     */
    private void startImageDetail(String name, int position){
        if(name == null)
            return;

        mImgAdapter.clearAllBitmap(mFirstVisibleItem, mVisibleItemCount);

        if (!name.endsWith(".JPG")) {
            ArrayList<String> list = mFilelistManager.getImageUrl(mFilebrowserType, listPathCon, 2);

            int state = list.indexOf(name);
            Intent intent = new Intent(getActivity(), VideoControlActivity.class);
            intent.putExtra("start", state);
            intent.putStringArrayListExtra("list", list);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            mImgAdapter.setClearShowNotFresh(false);
        } else {
            Intent intent = new Intent(this.getActivity(), SwitchImageActivity.class);
            intent.putExtra("CurIndex", position);
            intent.putExtra("PathNum", listPathCon.size());
            ArrayList<String> arrayList = new ArrayList<String>();
            for(int i=0; i < listPathCon.size(); i++) {
                arrayList.add(listPathCon.get(i).strPath);
            }
            intent.putExtra("wifiSSID", mGetLocalPath.getStrSSID());
            LogAgent.d(TAG,"mGetLocalPath.wifiSSID = " + mGetLocalPath.getStrSSID());
            GlobalData.setArrayPathlist(arrayList);
            startActivityForResult(intent, 0);
            mImgAdapter.setClearShowNotFresh(true);
        }
    }

    private MessageReceiver mMessageReceiver;
    /**
     * An isUpdateAlbum extra reloads the list. The data extra is parsed into a sync message whose
     * event id picks the reaction, and an unparseable string ends handling there. Storage events
     * refresh the device list with code 8.
     */
    class MessageReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("isUpdateAlbum", false)) {
                LogAgent.d(TAG, "onReceive updateAlbum");
                getImageUrl();
            }
            String syncStr = intent.getStringExtra("data");
            LogAgent.d(TAG, "data = " + syncStr);
            Message message = SyncMessageManager.parseSyncMessage(syncStr);
            if (null == message) {
                return;
            }
            SyncStateMessage syncStateMessage = (SyncStateMessage)message.obj;
            LogAgent.d(TAG, "syncStateMessage.state is " + syncStateMessage.eventid);
            String eventid = syncStateMessage.eventid;
            switch (eventid)
            {
                case "MD_MOTIONSTATE_CHANGE":
                    "1".equals(syncStateMessage.arg1);
                    break;

                case "STORAGEMNG_MOUNTED":
                case "STORAGEMNG_DEV_UNPLUGED":
                case "STORAGEMNG_FS_CHECK_FAILED":
                case "STORAGEMNG_FS_EXCEPTION":
                case "STORAGEMNG_MOUNT_FAILED":
                case "STORAGEMNG_DEV_ERROR":
                    if (mFilebrowserType == 2)
                    {
                        mImgAdapter.clearAllBitmap(mFirstVisibleItem, mVisibleItemCount);
                        mFilelistManager.refresh(8, currentDirectory);
                    }
                    // Recorded for all six storage events whatever the album type, for handler
                    // case 8 to read.
                    mEvent = syncStateMessage.eventid;
                    break;
                case "STATEMNG_EMR_BEGIN":
                    break;
                case "AlbumUpdate":
                    mImgAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Runs the device call on a new thread, off the thread that called it.
     */
    private void setAccessAlbum(final boolean bEnable)
    {
        new Thread(new Runnable(){
            @Override
            public void run(){
                GlobalData.CAMERA_DEVICE.setAccessAlbum(bEnable);
            }
        }).start();
    }

    /**
     * Must be set before any edit or tab click, because those paths call onFragCallBack without a
     * null check.
     */
    public void setPhotoFragCallBack(OnCallback<Integer> callBack){
        this.onFragCallBack = callBack;
    }

    OnCallback<Integer> onFragCallBack;

    /**
     * Handler on the looper of the thread that creates the fragment. msg.obj is a Boolean success
     * flag for codes 5, 6, 8 and 10, the directory list for 11 and the directory name for 12.
     */
    private Handler priViewHan = new Handler()
    {
        // Upper limit on delayed retries after a mount event that leaves the list empty.
        private static final int MAX_FRESH_COUNT = 3;
        private int mFreshCount = 0;

        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case 5:
                case 6:
                    // On success the list is re-read and bLoadOnce is cleared. Either way, the
                    // next onScroll reloads the visible thumbnails.
                    if((Boolean)msg.obj)
                    {
                        bLoadOnce = false;
                        listPathCon = mFilelistManager.getImageUrl(mFilebrowserType, currentDirectory, false);
                    }
                    isRefresh = true;
                    mImgAdapter.setClearShow(false);
                    break;

                case 7:
                    mImgAdapter.notifyDataSetChanged();
                    break;

                case 8://SD卡事件后刷新
                    if((Boolean)msg.obj)
                    {
                        listPathCon = mFilelistManager.getImageUrl(mFilebrowserType, currentDirectory, false);
                        isRefresh = true;
                        mImgAdapter.setClearShow(false);
                        // Maps the event id to a state: unplugged 0, device error 1, FS check
                        // failed 2, FS exception 3, mount failed 4, mounted 5. Any other id stays
                        // -1 and shows no toast.
                        int SDState = -1;
                        switch(mEvent)
                        {
                            case "STORAGEMNG_DEV_UNPLUGED" :
                                SDState = 0;
                                break;

                            case "STORAGEMNG_DEV_ERROR" :
                                SDState = 1;
                                break;

                            case "STORAGEMNG_FS_CHECK_FAILED" :
                                SDState = 2;
                                break;

                            case "STORAGEMNG_FS_EXCEPTION" :
                                SDState = 3;
                                break;

                            case "STORAGEMNG_MOUNT_FAILED" :
                                SDState = 4;
                                break;

                            case "STORAGEMNG_MOUNTED" :
                                SDState = 5;
                                break;
                        }
                        switch(SDState)
                        {

                            case 0:
                                // Unplugging also clears the download cache kept for the current
                                // SSID.
                                mFilelistManager.clearDownloadCache(mGetLocalPath.getStrSSID());
                                ToastManager.displayToast(getActivity(), R.string.event_sdcard_not_exist);
                                mFreshCount = 0;
                                break;

                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                ToastManager.displayToast(getActivity(), R.string.event_sdcard_error);
                                mFreshCount = 0;
                                break;

                            case 5:
                                break;
                        }
                    }
                    else
                    {
                        // After a failed refresh, a mount with an empty list retries every 2 s up
                        // to MAX_FRESH_COUNT times. mFreshCount counts 1, 2, 3 as each delayed
                        // refresh runs, and at 3 the next failure resets it to 0 and stops.
                        if("STORAGEMNG_MOUNTED".equals(mEvent))
                        {
                            if((listPathCon.size() == 0) && (mFreshCount < MAX_FRESH_COUNT))
                            {
                                priViewHan.postDelayed(new Runnable(){
                                    @Override
                                    public void run()
                                    {
                                        mFilelistManager.refresh(8, currentDirectory);
                                        mFreshCount++;
                                    }
                                }, 2000);
                            }
                            else
                            {
                                mFreshCount = 0;
                            }
                        }
                        else
                        {
                            mFreshCount = 0;
                        }
                    }
                    break;

                case 10://切换WiFi后刷新列表
                    // On success, the adapter takes the new SSID and the flags are reset so the
                    // next onScroll reloads thumbnails.
                    if((Boolean)msg.obj)
                    {
                        mFilelistManager.getImageUrl(mFilebrowserType, currentDirectory, false);
                        isRefresh = true;
                        bLoadOnce = false;
                        mImgAdapter.updateSSID();
                        mImgAdapter.setClearShow(false);
                    }
                    break;

                case 11://获取相册目录
                    // Replaces the directory list in place, sorts it by DirectoryBean's natural
                    // order and makes the first entry current. At least one directory is expected,
                    // since get(0) on an empty list throws.
                    if (directoryBeanList.size()> 0){
                        directoryBeanList.clear();
                    }
                    List<DirectoryBean> directoryBeans = (List<DirectoryBean>)msg.obj;
                    directoryBeanList.addAll(directoryBeans);
                    Collections.sort(directoryBeanList);
                    albumColumAdapter.notifyDataSetChanged();
                    currentDirectory = directoryBeanList.get(0).getName();
                    getImageUrl();//获取全部
                    break;
                case 12://切换目录
                    if(directoryBeanList !=null && directoryBeanList.size()>0) {
                        albumColumAdapter.notifyDataSetChanged();
                    }
                    currentDirectory =(String) msg.obj;
                    // All scroll tracking is reset so clears and loads for the new directory start
                    // from position 0.
                    mFirstVisibleItem = mVisibleItemCount = mLastFirstVisibleItem = mLastVisibleItemCount = 0;
                    getImageUrl();//重新获取显示图片
                    break;
            }
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivEdit :
                doOnClickEdit();
                break;

            case R.id.llPhotoTabDev :
                switchStore(true);
                break;

            case R.id.llPhotoTabPhone :
                switchStore(false);
                break;
        }
    }

    /**
     * 选中状态回调
     * @param type 1：切换pos位置的选中状态
     */
    @Override
    public void onCallback(int type, String value, Integer pos) {
        // Type 1 toggles the selection of the item at pos and re-binds the grid. Other types are
        // ignored.
        if (type == 1) {
            listPathCon.get(pos).bSelect = !listPathCon.get(pos).bSelect;
            mImgAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Entry for the host's toolbar. The download button downloads in the device album and shares
     * in the phone album.
     */
    public void doEdit(int viewId) {
        LogAgent.d(TAG, "doEdit: "+ viewId);
        switch (viewId) {
            case R.id.ivDel:
                delFileOnDvBySelect();
                break;

            case R.id.ivDownload:
                if (mFilebrowserType == 2) {
                    downloadFileOnDvBySelect();
                } else {
                    shareBySelect();
                }
                break;
        }
    }

    /**
     * Toggles edit mode and clears the selection flags of both albums. The host is told 1 on
     * entering and 2 on leaving, and the adapter shows or hides the check boxes.
     */
    private void doOnClickEdit() {
        boolean selected = !ivEdit.isSelected();
        ivEdit.setSelected(selected);
        //清空选项
        mFilelistManager.setSelectStatusAll(2, false);
        mFilelistManager.setSelectStatusAll(1, false);
        onFragCallBack.onCallback(mFilebrowserType, null, selected ? 1 : 2);
        mImgAdapter.showCheckBox(selected);
        mImgAdapter.setClearShow(false);
        mImgAdapter.notifyDataSetChanged();
    }

    private void unEdit() {
        ivEdit.setSelected(false);
        //清空选项
        mFilelistManager.setSelectStatusAll(2, false);
        mFilelistManager.setSelectStatusAll(1, false);
        onFragCallBack.onCallback(mFilebrowserType, null, 2);
        mImgAdapter.showCheckBox(false);
        mImgAdapter.setClearShow(false);
        mImgAdapter.notifyDataSetChanged();

    }

    /**
     * 切换相册
     */
    private void switchStore(boolean dev) {
        // The type is set before unEdit and getImageUrl so both act on the new album. The host
        // then receives the edit state, which is always 2 after unEdit.
        LogAgent.d(TAG, "switchStore isDcim: "+dev);
        mFilebrowserType = dev ? 2 : 1;
        unEdit();//重置
        getImageUrl();
        llPhotoTabDev.setSelected(dev);
        llPhotoTabPhone.setSelected(!dev);
        onFragCallBack.onCallback(mFilebrowserType, null,  ivEdit.isSelected() ? 1 : 2);
    }

    /**
     * Collects the paths and IDs of the selection, or of the single item at mLongPressPos, and
     * opens the delete dialog for the current album type.
     */
    private void delFileOnDvBySelect() {

        ArrayList<Integer> delIndx = new ArrayList<Integer>();
        ArrayList<String> arrayList = null;
        if (mLongPressPos == -1) {
            arrayList = mFilelistManager.getSelectPath(mFilebrowserType, false, delIndx);
        }else{
            arrayList = new ArrayList<String>();
            arrayList.add(listPathCon.get(mLongPressPos).strPath);
            delIndx.add(listPathCon.get(mLongPressPos).nPathID);
        }
        if (mFilebrowserType == 2) {
            mDeleteFile.startDeleteDlg(arrayList, delIndx, getActivity());
        } else {
            mDeleteFile.startDeleteDlgSd(arrayList, delIndx, getActivity());
        }
    }

    /**
     * Shares the selected paths. The log line is guarded against a null or empty selection.
     */
    private void shareBySelect() {
        stopLislenWifi();
        ArrayList<String> arrayList = mFilelistManager.getSelectPath(mFilebrowserType, false, null);

        if(arrayList != null && !arrayList.isEmpty())
        {
            LogAgent.d(TAG, "share: " + arrayList.get(0));
        }

        FileProcessor.FileShare.shareImg(this.getActivity(), arrayList);
        operType = 0;
    }

    /**
     * Passes the selected device paths to the download dialog, then leaves selection mode and
     * resets the selection counters.
     */
    private void downloadFileOnDvBySelect() {
        Message msg;
        ArrayList<String> arrayList = mFilelistManager.getSelectPath(mFilebrowserType, false, null);
        mDownloadFile.downloadExceptionDlg(arrayList, mGetLocalPath.getStrSSID(), getActivity());
        msg = priViewHan.obtainMessage();
        msg.what = 0;
        msg.arg1 = 0;
        priViewHan.sendMessage(msg);
        operType = 0;
        viewParent.findViewById(R.id.bottom_toolbar).setVisibility(View.GONE);
        nSelectCount = 0;
        bSelectAll = false;
        mImgAdapter.notifyDataSetChanged();
    }


}
