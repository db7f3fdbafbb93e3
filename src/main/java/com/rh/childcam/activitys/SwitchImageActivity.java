/*
 * Shows one entry of a shared path list full-screen and lets the user swipe between entries. It
 * keeps three decoded bitmaps in slots 0 (back), 1 (current) and 2 (next), with per-slot flags in
 * bVideoOrJPG and bDecodeSuccess. Swipe and tap codes arrive from SwitchImageView through
 * Pagehandler and onClickHandle; a page turn shifts the slots and leaves one side null, which
 * Pagehandler's code 3 refills. When the current slot only got a placeholder, a worker thread
 * downloads the file into a per-SSID cache and reports through downloadProgress, whose finish step
 * re-decodes slot 1. Deletions are collected in strFileList and handed back to the caller by
 * setReturnForResult.
 */
package com.rh.childcam.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnelor.cameralib.file.FileProcessor;
import com.selnelor.cameralib.player.PlayControlThread;
import com.selnelor.cameralib.ui.SwitchImageView;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.ToastManager;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.receiver.WifiDisconnectReceiver;
import com.selnelor.dashcam.utils.LogAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SwitchImageActivity extends Activity {
    private static final String TAG = "SwitchImageActivity";

    /**
     * Sent back as the "dlgType" extra of the result intent; it shares the value 2 with
     * DOWNLOAD_PROGRESS, but the two go to different receivers, so they never clash.
     */
    private static final int NEED_SELECT_DMR = 2;
    /**
     * Message codes that downLoadImg posts from its worker thread to downloadProgress, in the
     * order start, progress (repeated), finish.
     */
    private static final int DOWNLOAD_START = 1;
    private static final int DOWNLOAD_PROGRESS = 2;
    private static final int DOWNLOAD_FINISH = 3;

    /**
     * Minimum displayed bitmap width in dp; it is multiplied by the screen density, so at density
     * 2.0 any bitmap narrower than 640 px is scaled up to 640 px.
     */
    private static final int MIN_WIDTH = 320;

    /**
     * Guards showing and dismissing toolbarWindow in OnSingleClick, showToolBar and onClickHandle
     * code 3; showToolBar runs inside OnSingleClick's lock, which works because Java monitors are
     * reentrant.
     */
    private final Object toolbarLock = new Object();

    private SwitchImageView switchImageView = null;
    private String mCurrentURI;

    private Bitmap CurBitmap = null;

    /**
     * Holds the slot-1 bitmap that a finished download replaced; it is recycled only at the next
     * download finish or in onDestroy, not at the moment it is replaced.
     */
    private Bitmap lastDownloadBitmap = null;
    private Bitmap NextBitmap = null;
    /**
     * Indexed by slot (0 back, 1 current, 2 next); an entry is true when that slot's path does not
     * end in ".JPG", and slot 1 decides whether the play button is shown.
     */
    private boolean[] bVideoOrJPG = new boolean[3];
    private Bitmap BackBitmap = null;
    private ImageView imgPlay = null;
    private View vBack = null;
    private ImageView ivModeMenu = null;
    private PopupWindow preViewMenuWin;
    private PopupWindow toolbarWindow;
    private RelativeLayout relTopTitle = null;

    /**
     * Either the shared list from GlobalData or the list restored from saved state; CurFileIndex
     * indexes into it, and deletions remove entries from it in place.
     */
    private ArrayList<String> mAllURIs = null;

    private String nextMediaPath;
    private String preMediaPath;

    /**
     * A value of -1 means no entry is selected, which StartHandleProcess sets after the last entry
     * is deleted; nPathListlen comes from the "PathNum" extra and drives every wrap-around, not
     * mAllURIs.size().
     */
    private int CurFileIndex = -1;
    private int nPathListlen = -1;

    /**
     * Set once any deletion happens; it makes setReturnForResult report the deleted paths gathered
     * in strFileList.
     */
    private boolean bEditFile = false;
    private ArrayList<String> strFileList = null;
    /**
     * True while a download thread runs: page turns are ignored, and clearing it makes the
     * worker's read loop stop after its current chunk.
     */
    private boolean bDownload = false;
    /**
     * Per-slot result of the last decode: false when only a thumbnail of a JPG or a placeholder
     * was produced, which makes Pagehandler start a download for slot 1.
     */
    private boolean[] bDecodeSuccess = new boolean[3];
    private TextView tvProgress = null;
    private ProgressBar progressBar = null;

    private FileProcessor mFileProcessor = new FileProcessor();
    /**
     * The download and delete helpers are inner-class instances bound to the single mFileProcessor
     * created above.
     */
    private FileProcessor.FileDownload mDownloadFile = mFileProcessor.new FileDownload();
    private FileProcessor.FileDelete mDeleteFile = mFileProcessor.new FileDelete();
    private LinearLayout lineDownload;
    private LinearLayout lineShare;
    private LinearLayout lineDelete;
    private LinearLayout lineFileInfo;
    /**
     * Offsets for the file menu popup, computed from the display metrics in findView and again on
     * configuration change.
     */
    private int mToolbarHeight = 0;
    private int mToolbarWidth = 0;
    private WifiDisconnectReceiver mWifiDisReceiver;
    private String mStrSSID;
    /**
     * Filled in findView; it must be set before any decode, because
     * decodeSampledBitmapFromResource reads its density.
     */
    private DisplayMetrics mDispalyMetrix;
    private Handler mPlayControlHandler;
    private PlayControlThread mHandlerThread = null;
    private ProgressDialog mLoadingDialog;
    private View vTopView;

    // state codes posted by the play control thread
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Result codes close the loading dialog. Play-state codes hide the menu button while
            // playing and show it again when stopped or when no media is present; this is how the
            // button appears for http paths, which onCreate leaves hidden.
            switch (msg.what) {
                case PlayControlThread.IMAGE_PLAY_RESULT:
                case PlayControlThread.VIDEO_STOP_RESULT:
                    showLoadingDialog(false);
                    break;
                case PlayControlThread.UPDATE_PLAY_STATE_PLAYING:
                    ivModeMenu.setVisibility(View.GONE);
                    break;
                case PlayControlThread.UPDATE_PLAY_STATE_STOPPED:
                case PlayControlThread.UPDATE_PLAY_STATE_NO_MEDIA_PRESENT:
                    ivModeMenu.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Builds the thread only once. The Handler is bound to that thread's looper and uses the
     * thread itself as the callback, so messages sent to mPlayControlHandler are handled on the
     * background thread, while results come back through mHandler on the UI thread.
     */
    private void startMessageHandler() {
        if (mHandlerThread == null) {
            mHandlerThread =
                    new PlayControlThread("dmcImageControlThread", mHandler);

            mHandlerThread.start();
            mPlayControlHandler =
                    new Handler(mHandlerThread.getLooper(), mHandlerThread);
        }
    }

    /**
     * Expects a live thread; onDestroy checks mHandlerThread for null before calling it.
     */
    private void stopMessageHandler() {
        mHandlerThread.quit();
        mHandlerThread = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, otherwise Android throws, so
        // these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // save all URIs to mAllURIs
        mAllURIs = GlobalData.getArrayPathlist();

        // With no list the activity finishes before any layout exists; onStart stays safe because
        // CurFileIndex is still -1 and its test short-circuits before touching the list.
        if (mAllURIs == null) {
            finish();
            LogAgent.d(TAG, "mAllURIs == null");
            return;
        }

        setContentView(R.layout.image_lookover);

        findView();

        // findView must have run first, because it sets the views and the display metrics that the
        // decodes below depend on.
        startMessageHandler();

        Intent getIntent = getIntent();
        // The index and count must be read before the neighbour lookups below, which both rely on
        // them.
        CurFileIndex = getIntent.getIntExtra("CurIndex", 0);
        nPathListlen = getIntent.getIntExtra("PathNum", 0);
        mStrSSID = getIntent.getStringExtra("wifiSSID");
        // Neighbours are decoded into slots 2 and 0 before the current slot; each call also
        // records that slot's video and decode flags.
        NextBitmap = decodeSampledBitmapFromResource(getNextPathName(), 2, getNextPathTHM());
        nextMediaPath = getNextPathName();
        BackBitmap = decodeSampledBitmapFromResource(getBackPathName(), 0, getBackPathTHM());
        preMediaPath = getBackPathName();

        mCurrentURI = mAllURIs.get(CurFileIndex);
        // The thumbnail path drops the last four characters and appends ".THM", so "A001.MP4"
        // becomes "A001.THM"; a JPG yields its own .THM sibling.
        CurBitmap = decodeSampledBitmapFromResource(mAllURIs.get(CurFileIndex), 1,
                mCurrentURI.substring(0, mCurrentURI.length() - ".THM".length()) + ".THM");

        // For http paths the menu button stays hidden until mHandler hears that playback stopped.
        if (!mCurrentURI.startsWith("http")) {
            ivModeMenu.setVisibility(View.VISIBLE);
        }

        switchImageView.setImageBitmap(CurBitmap, NextBitmap, BackBitmap, bVideoOrJPG[1], false);
        switchImageView.setPageChange(Pagehandler, onClickHandle);

        if (CurFileIndex != -1) {
            // A path containing the device download path counts as remote, so Share is hidden; any
            // other path counts as local, so Download is hidden.
            if (!mAllURIs.get(CurFileIndex).contains(GlobalData.CAMERA_DEVICE.getDownloadPath())) {
                // hide download menuItem if display the file in local gallery
                // savePath
                lineDownload.setVisibility(View.GONE);
                if (mWifiDisReceiver != null) {
                    // unregister the WifiDisconnectReceiver & set null if
                    // the image file does not come from remote device.
                    mWifiDisReceiver.release();
                    unregisterReceiver(mWifiDisReceiver);
                    mWifiDisReceiver = null;
                }
            } else {
                lineShare.setVisibility(View.GONE);
            }
        }

        // Each menu item dismisses the file menu popup first, except Download and Share, which
        // dismiss it after handing off the path.
        lineFileInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preViewMenuWin.dismiss();
                FileProcessor.FileInfo.fileInfoDialog(SwitchImageActivity.this,
                        mAllURIs.get(CurFileIndex));
            }
        });

        lineDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preViewMenuWin.dismiss();
                // Only opens the confirmation through the FileDelete helper; the deletion itself
                // runs later, in DeleteHandle or StartHandleProcess.
                mDeleteFile.confirmDeletefile(SwitchImageActivity.this);
            }
        });

        lineDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> arrPath = new ArrayList<String>();
                arrPath.add(mAllURIs.get(CurFileIndex));
                mDownloadFile.downloadExceptionDlg(arrPath, mStrSSID, SwitchImageActivity.this);
                preViewMenuWin.dismiss();
            }
        });

        lineShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The receiver is released before handing off to sharing; onStop later finds the
                // field null and skips a second unregister.
                if (mWifiDisReceiver != null) {
                    mWifiDisReceiver.release();
                    unregisterReceiver(mWifiDisReceiver);
                    mWifiDisReceiver = null;
                }
                ArrayList<String> arrPath = new ArrayList<String>();
                arrPath.add(mAllURIs.get(CurFileIndex));
                FileProcessor.FileShare.shareImg(
                        SwitchImageActivity.this, arrPath);
                preViewMenuWin.dismiss();
            }
        });

        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first back press only cancels a running download; a later press sets the
                // result and closes the activity.
                if (undoDownloadTask())
                    return;
                setReturnForResult();
                finish();
            }
        });

        ivModeMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the video player for the current entry.
                toPlayVideoActivity();
            }

        });
    }

    @Override
    protected void onStart() {
        // The empty branch is the local-file case; only remote entries register the Wi-Fi state
        // receiver, and onStop unregisters it, so each start-stop pair registers it at most once.
        if (CurFileIndex == -1
                || !mAllURIs.get(CurFileIndex).contains(
                        GlobalData.CAMERA_DEVICE.getDownloadPath())) {
        } else {
            // register the WifiDisconnectReceiver if the image file comes from
            // remote device.
            mWifiDisReceiver = new WifiDisconnectReceiver(this);
            IntentFilter mIntentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(mWifiDisReceiver, mIntentFilter);
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Unregister the WifiDisconnectReceiver & set the reference to null
        // if it is still registered.
        if (mWifiDisReceiver != null) {
            // release runs before unregisterReceiver, and nulling the field stops the share
            // handler or a later stop from unregistering it twice.
            mWifiDisReceiver.release();
            unregisterReceiver(mWifiDisReceiver);
            mWifiDisReceiver = null;
        }
        super.onStop();
    }

    /**
     * Wraps around: with 5 entries, index 4 gives entry 0 and index 2 gives entry 3. For 0 or 1
     * entries it returns null, so the decode for that slot returns null and leaves the flags
     * unchanged.
     */
    private String getNextPathName() {
        if (nPathListlen <= 1) {
            return null;
        }
        String strImage = null;

        if (CurFileIndex >= nPathListlen - 1) {
            strImage = mAllURIs.get(0);
        } else {
            strImage = mAllURIs.get(CurFileIndex + 1);
        }

        return strImage;
    }

    /**
     * Uses the same wrap-around as getNextPathName, then swaps the last four characters for
     * ".THM"; this assumes a four-character extension such as ".JPG" or ".MP4".
     */
    private String getNextPathTHM() {
        if (nPathListlen <= 1) {
            return null;
        }

        String strImage = null;
        String strTHMIamge = null;

        if (CurFileIndex >= nPathListlen - 1) {
            strImage = mAllURIs.get(0);
        } else {
            strImage = mAllURIs.get(CurFileIndex + 1);
        }

        strTHMIamge = strImage.substring(0, strImage.length() - ".THM".length()) + ".THM";
        LogAgent.d(TAG, "strTHMIamge = " + strTHMIamge);
        return strTHMIamge;
    }

    /**
     * Toggles the toolbar. Hiding it also hides the top anchor view and stops the view's hide
     * timer; showToolBar restarts that timer.
     */
    private void OnSingleClick() {
        synchronized (toolbarLock) {
            if (toolbarWindow.isShowing()) {
                vTopView.setVisibility(View.INVISIBLE);
                toolbarWindow.dismiss();
                switchImageView.shutHidetoolbarTime();
            } else {
                showToolBar();
            }
        }
    }

    /**
     * Long-press messages (code 2 from onClickHandle) end here and do nothing.
     */
    private void OnLongClick() {

    }

    /**
     * Wraps backwards: with 5 entries, index 0 gives entry 4 and index 3 gives entry 2; it returns
     * null for 0 or 1 entries.
     */
    private String getBackPathName() {
        if (nPathListlen <= 1) {
            return null;
        }

        String strImage = null;

        if (CurFileIndex == 0) {
            strImage = mAllURIs.get(nPathListlen - 1);
        } else {
            strImage = mAllURIs.get(CurFileIndex - 1);
        }

        return strImage;
    }

    private String getBackPathTHM() {
        if (nPathListlen <= 1) {
            return null;
        }

        String strImage = null;
        String strTHMIamge = null;

        if (CurFileIndex == 0) {
            strImage = mAllURIs.get(nPathListlen - 1);
        } else {
            strImage = mAllURIs.get(CurFileIndex - 1);
        }

        strTHMIamge = strImage.substring(0, strImage.length() - ".THM".length()) + ".THM";
        return strTHMIamge;
    }

    /**
     * Ignored while a download runs or when only one entry exists. The index moves back with
     * wrap-around (0 becomes nPathListlen-1). The old next bitmap is recycled, current moves to
     * next and back moves to current, paths and flags included. Slot 0 is left null so that
     * Pagehandler code 3 can decode the new back neighbour.
     */
    private void BackPage() {
        if (bDownload) {
            return;
        }

        if (nPathListlen == 1) {
            return;
        }

        CurFileIndex--;
        LogAgent.d(TAG, "CurFileIndex = " + CurFileIndex);
        if (CurFileIndex < 0) {
            CurFileIndex = nPathListlen - 1;
            LogAgent.d(TAG, "CurFileIndex = " + CurFileIndex);
        }

        if (NextBitmap != null) {
            NextBitmap.recycle();
        }

        NextBitmap = CurBitmap;
        nextMediaPath = mCurrentURI;
        bVideoOrJPG[2] = bVideoOrJPG[1];
        bDecodeSuccess[2] = bDecodeSuccess[1];
        CurBitmap = BackBitmap;
        mCurrentURI = preMediaPath;
        bVideoOrJPG[1] = bVideoOrJPG[0];
        bDecodeSuccess[1] = bDecodeSuccess[0];
        BackBitmap = null;
        preMediaPath = null;

        switchImageView.setImageBitmap(CurBitmap, NextBitmap, BackBitmap, bVideoOrJPG[1], true);
    }

    /**
     * Page events from SwitchImageView: 1 turns back, 2 turns forward, 3 refills. Code 3 decodes
     * at most one missing neighbour per message, back first, and then handles slot 1.
     */
    private Handler Pagehandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    BackPage();
                    break;
                case 2:
                    NextpPage();
                    break;
                case 3:
                    if (BackBitmap == null) {
                        BackBitmap = decodeSampledBitmapFromResource(getBackPathName(), 0,
                                getBackPathTHM());
                        preMediaPath = getBackPathName();
                        switchImageView.updateImageBack(BackBitmap);
                    } else if (NextBitmap == null) {
                        NextBitmap = decodeSampledBitmapFromResource(getNextPathName(), 2,
                                getNextPathTHM());
                        nextMediaPath = getNextPathName();
                        switchImageView.updateImageNext(NextBitmap);
                    }

                    // If slot 1 only holds a placeholder or a JPG's thumbnail, bDownload is set on
                    // the UI thread before the worker starts, so page turns are blocked at once.
                    // For non-JPG paths the worker fetches the .THM sibling, so "A.MP4" downloads
                    // "A.THM".
                    if (!bDecodeSuccess[1]) {
                        if (CurFileIndex != -1 && mAllURIs != null
                                && CurFileIndex < nPathListlen) {
                            bDownload = true;
                            new Thread() {
                                public void run() {
                                    String strImage = mAllURIs.get(CurFileIndex);
                                    if (!strImage.endsWith(".JPG")) {
                                        strImage =
                                                strImage.substring(0, strImage.length()
                                                        - ".THM".length()) +
                                                ".THM";
                                    }
                                    downLoadImg(strImage);
                                }
                            }.start();
                        } else {
                            // This return only leaves handleMessage; there is nothing after the
                            // switch.
                            LogAgent.d(TAG, "CurFileIndex = " + CurFileIndex);
                            return;
                        }
                    } else {
                        switchImageView.updateImageBitmap(null);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Tap events: 1 single tap, 2 long press, 3 toolbar timeout. On a timeout the toolbar is
     * dismissed only while the file menu popup is closed, so an open menu keeps the toolbar up.
     */
    private Handler onClickHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    OnSingleClick();
                    break;
                case 2:
                    OnLongClick();
                    break;
                case 3:
                    synchronized (toolbarLock) {
                        if (toolbarWindow.isShowing() && !preViewMenuWin.isShowing()) {
                            vTopView.setVisibility(View.INVISIBLE);
                            toolbarWindow.dismiss();
                            switchImageView.shutHidetoolbarTime();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Mirrors BackPage: the index advances and wraps to 0 past the end. The old back bitmap is
     * recycled, current moves to back and next moves to current, paths and flags included. Slot 2
     * is left null for Pagehandler code 3 to refill.
     */
    private void NextpPage() {
        if (bDownload) {
            return;
        }

        if (nPathListlen == 1) {
            return;
        }

        CurFileIndex++;
        LogAgent.d(TAG, "CurFileIndex = " + CurFileIndex);
        if (CurFileIndex > nPathListlen - 1) {
            CurFileIndex = 0;
            LogAgent.d(TAG, "CurFileIndex = " + CurFileIndex);
        }

        if (BackBitmap != null) {
            BackBitmap.recycle();
        }

        BackBitmap = CurBitmap;
        preMediaPath = mCurrentURI;
        bVideoOrJPG[0] = bVideoOrJPG[1];
        bDecodeSuccess[0] = bDecodeSuccess[1];
        CurBitmap = NextBitmap;
        mCurrentURI = nextMediaPath;
        bVideoOrJPG[1] = bVideoOrJPG[2];
        bDecodeSuccess[1] = bDecodeSuccess[2];
        NextBitmap = null;
        nextMediaPath = null;

        switchImageView.setImageBitmap(CurBitmap, NextBitmap, BackBitmap, bVideoOrJPG[1], true);

    }

    /**
     * Maps a path to the place its image is read or stored. An existing local file is returned
     * unchanged. Otherwise the last path segment goes under localDataPath/cache/<SSID>/, so
     * "…/DCIM/A.JPG" with SSID "cam1" becomes localDataPath + "/cache/cam1/A.JPG". It returns null
     * when localDataPath is unset, and a failed mkdirs is only logged.
     */
    private String getImagePath(String strPath) {
        // if local file exist then will be return strPath
        if (new File(strPath).exists()) {
            return strPath;
        }

        String strImageName = strPath.substring(strPath.lastIndexOf("/") + 1);
        if (GlobalData.localDataPath == null) {
            return null;
        } else {
            // The cache directory and its SSID subdirectory are created here.
            strPath = GlobalData.localDataPath.getAbsolutePath() + "/cache/" + mStrSSID + "/";
            File path = new File(strPath);
            if (!path.exists()) {
                if (!path.mkdirs()) {
                    LogAgent.d(TAG, path.getAbsolutePath() + " mkdirs() failed");
                }
            }
            return strPath + strImageName;
        }
    }

    /**
     * Decodes the bitmap for slot order and, as a side effect, sets bVideoOrJPG[order] and
     * bDecodeSuccess[order]. It tries, in turn, the full JPG at half size, then the .THM file,
     * then a frame of a local video, then a placeholder drawable. It then widens the result to at
     * least MIN_WIDTH dp. A null strImage returns before either flag is touched.
     */
    private Bitmap decodeSampledBitmapFromResource(String strImage, int order, String strTHMImage) {
        String strFile = null;

        if (strImage == null) {
            return null;
        }

        if (!strImage.endsWith(".JPG")) {
            bVideoOrJPG[order] = true;
        } else {
            bVideoOrJPG[order] = false;
        }

        // For remote paths this looks in the SSID cache, where downLoadImg stores finished
        // downloads; a null result means no local data path exists.
        strFile = getImagePath(strImage);

        if (strFile == null) {
            return null;
        }
        LogAgent.d(TAG, "strFile = " + strFile);

        // try to instance Bitmap by original jpg-file
        Bitmap bitmap = null;
        if (strFile.endsWith(".JPG")) {
            try {
                File imgFile = new File(strFile);
                if (imgFile != null && imgFile.exists()) {
                    // get input stream
                    InputStream inputStream = new BufferedInputStream(new FileInputStream(imgFile));
                    // instance bitmap object with input stream
                    // and factory options.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // shrink bitmap size in two-times(half size)
                    options.inSampleSize = 2;
                    // inSampleSize 2 halves each dimension, so a 4000x3000 JPG decodes to about
                    // 2000x1500, and RGB_565 stores 2 bytes per pixel instead of 4.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;

                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    // close the inputStream
                    inputStream.close();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // decode and instance bitmap from thm/download file
        // if failed when original jpg-file decode
        bDecodeSuccess[order] = true;
        if (bitmap == null) {
            LogAgent.d(TAG, "thmImage = " + strTHMImage);

            String strTHMFile = getImagePath(strTHMImage);
            File thmFile = new File(strTHMFile);
            bDecodeSuccess[order] = false;
            if (thmFile.exists()) {
                try {
                    // get input stream
                    InputStream in = new BufferedInputStream(new FileInputStream(thmFile));
                    bitmap = BitmapFactory.decodeStream(in);
                    // close the inputStream
                    in.close();
                    if (bitmap == null) {
                        try (InputStream raw = getResources().openRawResource(R.drawable.pic_fail_view_img)) {
                            bitmap = BitmapFactory.decodeStream(raw);
                        }
                    } else {
                        // A thumbnail counts as success only for non-JPG entries; a JPG shown
                        // through its thumbnail stays false, so Pagehandler still downloads the
                        // full image.
                        if (!strFile.endsWith(".JPG")) {
                            bDecodeSuccess[order] = true;
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A missing thumbnail for a video outside the device download path means a local
                // file, so a frame is taken with ThumbnailUtils at MIN_WIDTH dp square and counted
                // as success.
                if (!strFile.endsWith(".JPG")
                        && !strImage.contains(GlobalData.CAMERA_DEVICE.getDownloadPath())) {
                    // get bitmap from android frame
                    bitmap = getVideoThumbnail(strFile, (int) (MIN_WIDTH * mDispalyMetrix.density),
                            (int) (MIN_WIDTH * mDispalyMetrix.density));
                    bDecodeSuccess[order] = true;
                }

                // The default placeholder keeps the flag false, which lets Pagehandler code 3
                // start a download for slot 1.
                if (bitmap == null) {
                    try (InputStream raw = getResources().openRawResource(R.drawable.pic_default_view_img)) {
                        bitmap = BitmapFactory.decodeStream(raw);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (bitmap == null) {
            return null;
        }

        // Scales up proportionally. At density 2 the width is 640; for a 160x120 thumbnail the
        // height is 640*120/160 = 480, and the matrix scales both axes by 640/160 = 4. The source
        // is recycled and a new ARGB_8888 bitmap is returned, or null if memory runs out.
        if (bitmap != null && bitmap.getWidth() < (MIN_WIDTH * mDispalyMetrix.density)) {
            try {
                int width = (int) (MIN_WIDTH * mDispalyMetrix.density);
                int calculatedHeight = width * bitmap.getHeight() / bitmap.getWidth();
                Bitmap newbitmap = Bitmap.createBitmap(width, calculatedHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(newbitmap);
                Matrix m = new Matrix();
                m.reset();
                float calculateScale = 1.0f * width;
                m.postScale(calculateScale / bitmap.getWidth(), calculateScale / bitmap.getWidth());
                canvas.drawBitmap(bitmap, m, null);
                canvas.save();
                canvas.restore();
                bitmap.recycle();

                return newbitmap;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            }
        }
        return bitmap;
    }

    /**
     * Takes a micro-size frame from the video, then centre-crops and scales it to width by height;
     * OPTIONS_RECYCLE_INPUT frees the intermediate frame.
     */
    private Bitmap getVideoThumbnail(String videoPath, int width, int height) {
        Bitmap bitmap = null;
        try {
            // get thumbnail of video
            bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MICRO_KIND);
            // release memory.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first cancels a running download and consumes the key. Otherwise the result is set
        // and super handles the key, which closes the activity. Menu opens the file menu only
        // while the toolbar is visible.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (undoDownloadTask())
                return true;
            setReturnForResult();
        } else if (keyCode == KeyEvent.KEYCODE_MENU && toolbarWindow.isShowing()) {
            showMenu();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on the worker thread started by Pagehandler. It streams the URL into the cache path
     * plus ".tmp" and renames the file to its final name only when the byte count matches the
     * content length. It returns false only when no cache path exists or the file was never
     * created, for example on a connection failure; every case after the start message also posts
     * the finish message.
     */
    private boolean downLoadImg(String strImage) {
        URL url = null;
        HttpURLConnection conn = null;
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        File tmpFile = null;
        int total = 0;
        int contentLength = 0;

        String strImagePath = getImagePath(strImage);
        if (strImagePath == null) {
            return false;
        }
        // Writing to a temporary name means a partial file never sits at the final path that
        // getImagePath hands to the decoder.
        strImagePath = strImagePath + ".tmp";

        // notify startDownload
        Message message = downloadProgress.obtainMessage();
        message.what = DOWNLOAD_START;
        downloadProgress.sendMessage(message);
        try {
            // instance URL with http addr
            url = new URL(strImage);
            // open the HttpURLConnection
            conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(5000);
            conn.setReadTimeout(6000);
            conn.setDoInput(true);
            conn.setDoOutput(false);

            bis = new BufferedInputStream(conn.getInputStream());
            tmpFile = new File(strImagePath);
            bos = new BufferedOutputStream(new FileOutputStream(tmpFile));
            byte[] b = new byte[1024];
            contentLength = conn.getContentLength();
            int readLen;
            while ((readLen = bis.read(b)) != -1) {
                bos.write(b, 0, readLen);
                bos.flush();
                total += readLen;
                // Progress in percent: 3072 bytes received of 10240 gives 30.
                int realProgress = (int) (total * 1.0f / contentLength * 100.0f);
                // notify download progress
                message = downloadProgress.obtainMessage();
                message.what = DOWNLOAD_PROGRESS;
                message.arg1 = realProgress;
                downloadProgress.sendMessage(message);
                // undoDownloadTask clears bDownload from the UI thread, so a cancel takes effect
                // after the chunk in progress; the byte count then falls short and the temporary
                // file is deleted.
                if (!bDownload) {
                    break;
                }
            }
            bis.close();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        message = downloadProgress.obtainMessage();
        message.what = DOWNLOAD_FINISH;
        if (tmpFile == null) {
            downloadProgress.sendMessage(message);
            return false;
        }
        // An unknown length (-1 from HttpURLConnection) can never equal the total, so such a
        // download is always discarded.
        if (total == contentLength) {
            if (!tmpFile.renameTo(new File(getImagePath(strImage)))) {
                LogAgent.d(TAG, tmpFile.getAbsolutePath() + " renameTo failed");
            } else {
                tmpFile.delete();
            }
        } else {
            tmpFile.delete();
        }
        downloadProgress.sendMessage(message);
        return true;
    }

    /**
     * Runs on the UI thread. Start shows the progress views and progress updates the percent text.
     * Finish hides the progress views, restores the play button for videos, clears bDownload and
     * parks the old current bitmap in lastDownloadBitmap. It then re-decodes slot 1, which now
     * finds the cached file; if the download failed, the placeholder returns and a later code-3
     * message retries.
     */
    private Handler downloadProgress = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_START:
                    tvProgress.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case DOWNLOAD_PROGRESS:
                    tvProgress.setText(msg.arg1 + "%");
                    break;
                case DOWNLOAD_FINISH:
                    tvProgress.setText("");
                    tvProgress.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    if (bVideoOrJPG[1]) {
                        imgPlay.setVisibility(View.VISIBLE);
                    }
                    bDownload = false;
                    if (lastDownloadBitmap != null) {
                        lastDownloadBitmap.recycle();
                    }
                    lastDownloadBitmap = CurBitmap;

                    if (CurFileIndex != -1) {
                        mCurrentURI = mAllURIs.get(CurFileIndex);
                        CurBitmap = decodeSampledBitmapFromResource(mAllURIs.get(CurFileIndex), 1,
                                mCurrentURI.substring(0, mCurrentURI.length() - ".THM".length()) + ".THM");

                        switchImageView.updateImageBitmap(CurBitmap);
                    }
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Rebuilds the list, index and all three slots from the keys written in onSaveInstanceState,
     * so key names such as "toorbarIsShowing" must stay identical in both methods. The menu is
     * reopened only if the toolbar was also showing.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mStrSSID = savedInstanceState.getString("SSID");
        bEditFile = savedInstanceState.getBoolean("bEditFile");
        CurFileIndex = savedInstanceState.getInt("CurFileIndex");
        LogAgent.d(TAG, "CurFileIndex = " + CurFileIndex);
        if (bEditFile) {
            strFileList = savedInstanceState.getStringArrayList("strFileList");
        }

        mAllURIs = savedInstanceState.getStringArrayList("strpathList");
        nPathListlen = savedInstanceState.getInt("nPathListlen");
        boolean bMenuShow = savedInstanceState.getBoolean("menuIsShowing");
        boolean bToolbarShow = savedInstanceState.getBoolean("toorbarIsShowing");

        NextBitmap = decodeSampledBitmapFromResource(getNextPathName(), 2, getNextPathTHM());
        nextMediaPath = getNextPathName();
        BackBitmap = decodeSampledBitmapFromResource(getBackPathName(), 0, getBackPathTHM());
        preMediaPath = getBackPathName();

        CurBitmap = decodeSampledBitmapFromResource(
                mAllURIs.get(CurFileIndex), 1,
                mAllURIs.get(CurFileIndex).substring(0,
                        mAllURIs.get(CurFileIndex).length() - ".THM".length())
                        + ".THM");
        mCurrentURI = mAllURIs.get(CurFileIndex);

        if (!mCurrentURI.startsWith("http")
                && !GlobalData.CAMERA_DEVICE.ip.equals(GlobalData.DEFAULTE_IP)) {
            ivModeMenu.setVisibility(View.VISIBLE);
        }

        switchImageView.setImageBitmap(CurBitmap, NextBitmap, BackBitmap, bVideoOrJPG[1], false);

        if (CurFileIndex != -1) {
            if (!mAllURIs.get(CurFileIndex).contains(GlobalData.CAMERA_DEVICE.getDownloadPath())) {
                // hide download menu item for local files.
                lineDownload.setVisibility(View.GONE);
            } else {
                // hide share menu item for remote files.
                lineShare.setVisibility(View.GONE);
            }
        }

        if (bToolbarShow) {
            Handler handler = new Handler();
            // Posting with a 10 ms delay defers the popups until this method and the restore have
            // returned.
            handler.postDelayed(runShowToolbar, 10);
            if (bMenuShow) {
                handler.postDelayed(runMenu, 10);
            }
        }

        ivModeMenu.setVisibility(View.VISIBLE);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The paths, index, edit state and popup visibility are saved here for
        // onRestoreInstanceState; strFileList is stored even when null.
        outState.putBoolean("bEditFile", bEditFile);
        outState.putInt("CurFileIndex", CurFileIndex);
        outState.putStringArrayList("strFileList", strFileList);
        outState.putStringArrayList("strpathList", mAllURIs);
        outState.putInt("nPathListlen", nPathListlen);
        outState.putBoolean("menuIsShowing", preViewMenuWin.isShowing());
        outState.putBoolean("toorbarIsShowing", toolbarWindow.isShowing());

        outState.putString("SSID", mStrSSID);

        if (mLoadingDialog != null) {
            outState.putBoolean("loadingDialogIsShow", mLoadingDialog.isShowing());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Posted by onRestoreInstanceState so that the toolbar and menu open after the restore
     * completes.
     */
    Runnable runShowToolbar = new Runnable() {
        public void run() {
            showToolBar();
        }
    };

    Runnable runMenu = new Runnable() {
        public void run() {
            showMenu();
        }
    };

    private void showMenu() {
        // Anchored under vTopView and shifted right by mToolbarWidth and down by mToolbarHeight.
        preViewMenuWin.showAsDropDown(vTopView, mToolbarWidth, mToolbarHeight);
    }

    /**
     * Shows the toolbar only if it is hidden, makes the anchor view visible and starts the view's
     * hide timer; exceptions from showing the popup are printed, not rethrown.
     */
    private void showToolBar() {
        try {
            synchronized (toolbarLock) {
                if (!toolbarWindow.isShowing()) {
                    vTopView.setVisibility(View.VISIBLE);
                    toolbarWindow.showAsDropDown(vTopView);
                    switchImageView.openHidetoolbarTime();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates both popups. The file menu is created focusable (the last argument true) and the
     * toolbar is not, so only the menu takes focus. With density 2 and a 1080 px width, the menu
     * offsets are 1080 - 226 = 854 px across and 80 px down.
     */
    private void findView() {
        switchImageView = findViewById(R.id.switch_image_view);

        imgPlay = findViewById(R.id.playVideo);
        tvProgress = findViewById(R.id.ibprogress);
        progressBar = findViewById(R.id.ibPBarProgress);
        // The view receives the play button here, which lets it manage the button itself.
        switchImageView.setPlayBtn(imgPlay);

        View menuFileView = View.inflate(getApplicationContext(), R.layout.menu_file, null);
        preViewMenuWin = new PopupWindow(menuFileView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        preViewMenuWin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View imageToolbarView = View.inflate(getApplicationContext(), R.layout.image_toolbar, null);
        mDispalyMetrix = getResources().getDisplayMetrics();
        toolbarWindow = new PopupWindow(imageToolbarView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        toolbarWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        vBack = imageToolbarView.findViewById(R.id.ibback);
        ivModeMenu = imageToolbarView.findViewById(R.id.ibPreviewMenu);
        relTopTitle = imageToolbarView.findViewById(R.id.ibtopTitle);
        vTopView = findViewById(R.id.topView);
        mToolbarHeight = (int) (40 * mDispalyMetrix.density);
        mToolbarWidth = mDispalyMetrix.widthPixels - (int) (113 * mDispalyMetrix.density);

        lineDownload = menuFileView.findViewById(R.id.ibdownload);
        lineShare = menuFileView.findViewById(R.id.ibshare);
        lineDelete = menuFileView.findViewById(R.id.ibdelete);
        lineFileInfo = menuFileView.findViewById(R.id.ibfileInfo);
    }

    /**
     * Builds the result for the caller. After deletions it carries isDeletefile true plus
     * imgPathLen and imgPath, so two deletions give imgPathLen 2; otherwise only isDeletefile
     * false. It also stops the view's toolbar timer.
     */
    private void setReturnForResult() {
        Intent intent = new Intent();
        intent.putExtra("dlgType", NEED_SELECT_DMR);
        if (bEditFile) {
            intent.putExtra("isDeletefile", true);
            if (strFileList != null) {
                intent.putExtra("imgPathLen", strFileList.size());
                intent.putStringArrayListExtra("imgPath", strFileList);
            } else {
                intent.putExtra("imgPathLen", 0);
            }
        } else {
            intent.putExtra("isDeletefile", false);
        }
        switchImageView.shutHidetoolbarTime();
        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onDestroy() {
        // Each bitmap and helper is null-checked because an early finish in onCreate leaves them
        // unset.
        super.onDestroy();

        if (CurBitmap != null)
            CurBitmap.recycle();
        if (NextBitmap != null)
            NextBitmap.recycle();
        if (BackBitmap != null)
            BackBitmap.recycle();
        if (lastDownloadBitmap != null)
            lastDownloadBitmap.recycle();
        if (switchImageView != null)
            switchImageView.shutHidetoolbarTime();
        // dismiss the loading dialog if it is still shown
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
        // Listener removal comes before quitting the looper thread, and mHandlerThread is cleared
        // afterwards.
        if (mHandlerThread != null) {
            mHandlerThread.unRegisterDeviceListener();
            stopMessageHandler();
        }
    }

    /**
     * Returns true when it cancelled a download. Clearing bDownload ends the worker loop, and the
     * finish message still arrives later and re-decodes slot 1.
     */
    private boolean undoDownloadTask() {
        if (bDownload) {
            if (bVideoOrJPG[1]) {
                imgPlay.setVisibility(View.VISIBLE);
            }
            bDownload = false;
            progressBar.setVisibility(View.GONE);
            tvProgress.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        LogAgent.d(TAG, "onActivityResult");

        if (data == null) {
            return;
        }
        Bundle bl = data.getExtras();

        if (bl == null) {
            return;
        }

        // Result types: 3 is a delete confirmation, 4 reports a deletion outcome, 5 carries a
        // download option; missing data or extras and any other type are ignored.
        int dlgType = bl.getInt("dlgType");

        switch (dlgType) {

            case 3: {

                processDeleteConfirm(bl);

                break;
            }
            case 4: {

                boolean bIssuccess = bl.getBoolean("bDeleteSuccess");
                if (!bIssuccess) {
                    ToastManager.displayToast(this, R.string.delete_finish_failed);
                    break;
                }

                // A successful deletion reuses the same list update as a local delete, by posting
                // to StartHandleProcess.
                Message message = StartHandleProcess.obtainMessage();
                StartHandleProcess.sendMessage(message);
                break;
            }
            case 5:
                processDownloadOption(bl);
                break;
        }

    }

    /**
     * Opens the download dialog with the option selected by the user.
     *
     * @param bundle
     *            result extras holding the selected "Option"
     */
    private void processDownloadOption(Bundle bundle) {
        // Passes the chosen option straight to the download dialog of the FileDelete helper's
        // sibling, FileDownload, with the current SSID.
        int option = bundle.getInt("Option");
        mDownloadFile.downloadFileDialg(this, mStrSSID, option);
    }

    private void processDeleteConfirm(Bundle bl) {
        // start deleting the current file if the user confirmed
        boolean isDeleteRemote = bl.getBoolean("oprateType", false);
        if (isDeleteRemote) {
            Message message = DeleteHandle.obtainMessage();
            DeleteHandle.sendMessage(message);
        }
    }

    /**
     * Records and removes the current entry, then fixes the index. With 3 entries, deleting index
     * 2 leaves 2 and wraps to 0; deleting index 0 keeps 0, which now names the old entry 1. In
     * both cases the old next slot is the new current, so it is shifted in and only slot 2 is
     * re-decoded. When nothing is left, the index becomes -1 and the activity returns its result.
     * It does nothing if strFileList was never created.
     */
    private Handler StartHandleProcess = new Handler() {
        public void handleMessage(Message msg) {
            if (strFileList == null) {
                return;
            }
            LogAgent.d(TAG, mAllURIs.get(CurFileIndex));
            strFileList.add(mAllURIs.get(CurFileIndex));

            // del image
            mAllURIs.remove(CurFileIndex);

            nPathListlen--;
            if (CurFileIndex > nPathListlen - 1) {
                if (nPathListlen > 0) {
                    CurFileIndex = 0;
                    LogAgent.d(TAG, "CurFileIndex=" + CurFileIndex);
                } else {
                    CurFileIndex = -1;
                    LogAgent.d(TAG, "CurFileIndex=" + CurFileIndex);
                }
            }

            if (CurBitmap != null) {
                CurBitmap.recycle();
                CurBitmap = null;
            }

            bEditFile = true;
            if (CurFileIndex >= 0) {
                CurBitmap = NextBitmap;
                mCurrentURI = nextMediaPath;
                bVideoOrJPG[1] = bVideoOrJPG[2];
                bDecodeSuccess[1] = bDecodeSuccess[2];
                NextBitmap = decodeSampledBitmapFromResource(getNextPathName(), 2, getNextPathTHM());
                nextMediaPath = getNextPathName();
                if (CurBitmap != null) {
                    switchImageView.setImageBitmap(CurBitmap, NextBitmap, BackBitmap,
                            bVideoOrJPG[1], true);
                }
            } else {
                setReturnForResult();
                finish();
            }
            ToastManager.displayToast(SwitchImageActivity.this, R.string.delete_finish2);
        }
    };

    /**
     * A file that exists locally is deleted together with its .THM sibling, and the list update
     * follows through StartHandleProcess. Otherwise, for example for a remote URL, the path goes
     * to the FileDelete helper's dialog. strFileList is created here on first use, which
     * StartHandleProcess needs.
     */
    private Handler DeleteHandle = new Handler() {
        public void handleMessage(Message msg) {
            String strImage = mAllURIs.get(CurFileIndex);
            File selectedFile = new File(strImage);

            if (strFileList == null) {
                strFileList = new ArrayList<String>();
                if (strFileList == null) {
                    return;
                }
            }
            // delete current jpg/video-file
            if (selectedFile.exists()) {
                if (!selectedFile.delete())
                    LogAgent.d(TAG, selectedFile.getAbsolutePath() + " delete failed");
                // delete thm-file
                strImage =
                        strImage.substring(0, strImage.length() - ".THM".length())
                                + ".THM";
                selectedFile = new File(strImage);
                if (selectedFile.exists())
                    if (!selectedFile.delete())
                        LogAgent.d(TAG, selectedFile.getAbsolutePath() + " delete failed");

                bEditFile = true;
                StartHandleProcess.sendEmptyMessage(0);
            } else {
                ArrayList<String> arrPath = new ArrayList<String>();
                arrPath.add(strImage);
                mDeleteFile.startDeleteDlg(arrPath, null, SwitchImageActivity.this);
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogAgent.d(TAG, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        // The existing bitmaps are rebound after the configuration change; the menu offsets are
        // recomputed, and an open menu is dismissed and reopened at the new position.
        switchImageView.setImageBitmap(CurBitmap, NextBitmap, BackBitmap, bVideoOrJPG[1], false);
        mToolbarHeight = (int) (40 * mDispalyMetrix.density);
        mToolbarWidth = mDispalyMetrix.widthPixels - (int) (113 * mDispalyMetrix.density);
        if (preViewMenuWin.isShowing()) {
            preViewMenuWin.dismiss();
            preViewMenuWin.showAsDropDown(vTopView, mToolbarWidth, mToolbarHeight);
        }
    }

    /**
     * The dialog is created once and reused. The second setCanceledOnTouchOutside call overrides
     * the first, and the show branch also calls setCancelable(false) each time before showing.
     */
    private void showLoadingDialog(boolean isShow) {
        // create the loading dialog on first use, then show or dismiss it
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(this, R.style.ott_process_dialog);
            mLoadingDialog.setView(LayoutInflater.from(this).inflate(
                    R.layout.common_layout_progress_dialog_fullscreen, null));
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.setMessage(getResources().getString(R.string.push_waiting));
            mLoadingDialog.setCanceledOnTouchOutside(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
        }
        if (isShow) {
            if (!mLoadingDialog.isShowing()) {
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.show();
            }
        } else {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }
    }

    /**
     * Builds the player list from the .LRV and .MP4 entries only and starts at the current entry's
     * position in that list; that position is -1 when the current path is not one of them, such as
     * a .JPG.
     */
    private void toPlayVideoActivity() {

        ArrayList<String> urlList = new ArrayList<String>();

        for (int i = 0; i < mAllURIs.size(); i++) {
            String filepath = mAllURIs.get(i);
            if (filepath.endsWith(".LRV") ||
                    filepath.endsWith(".MP4")) {
                urlList.add(filepath);
            }
        }

        LogAgent.d(TAG, "All URI num = " + urlList.size());
        LogAgent.d(TAG, "Current URI = " + mCurrentURI);
        LogAgent.d(TAG,
                "current URI index = " + urlList.indexOf(mCurrentURI));

        Intent intent = new Intent(SwitchImageActivity.this, VideoControlActivity.class);
        intent.putExtra("start", urlList.indexOf(mCurrentURI));
        intent.putStringArrayListExtra("list", urlList);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
