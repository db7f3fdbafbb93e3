/*
 * Shows a modal progress dialog that runs one batch job on a list of camera file paths on a
 * background thread. The job either deletes the files (progressType 1, on the camera or as local
 * files) or downloads them (progressType 2). findView takes the path list from GlobalData and
 * clears it there, then starts the worker. Workers post Messages to the UI-thread handler, which
 * updates the text and progress bar, sets the delete result, shows toasts and finishes. Cancel and
 * Back set bUndoOperate, which each worker loop checks after every file.
 */
package com.selnelor.cameralib.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selnelor.cameralib.R;
import com.selnelor.cameralib.utils.AlbumPhotoNotifyHelper;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.ToastManager;
import com.selnelor.cameralib.utils.Utility;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DlgForProcessActivity extends Activity {
    private static final String TAG = "DlgForProcessActivity";
    /**
     * Message codes for handler; DELETE_PROCESS and DOWNLOAD_TOTAL_PROCESS share one branch that
     * rewrites tvMessage, and DOWNLOAD_PROCESS only moves the per-file progress bar.
     */
    private static final int DELETE_PROCESS = 0;
    private static final int DELETE_FINISH = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private static final int DOWNLOAD_CANCEL = 3;
    private static final int DOWNLOAD_TOTAL_PROCESS = 4;
    private static final int DOWNLOAD_PROCESS = 5;

    /**
     * 1 selects deleting and 2 selects downloading; it comes from the "progressType" extra and
     * defaults to 1.
     */
    private int mProgressType;
    private TextView tvTitle;
    private TextView tvMessage;
    private Button btnCancel;
    private ProgressBar mDownloadProcess;
    private String strSSID;
    /**
     * Download mode from the "option" extra (default 1); 2 saves under the first free numbered
     * name, while any other value keeps the plain name and registers the file with the album
     * helper.
     */
    private int mOption;
    /**
     * Number of the free "_n" name last chosen, or 0 for the plain name; both downloadImage and
     * the download worker write it, and the worker resets it to 0 after each use.
     */
    private int mRenameCount;
    /**
     * Holds the mListID entries at the indexes whose delete succeeded; setReturnForResult hands it
     * back through GlobalData.
     */
    private ArrayList <Integer> mListDeleteID = new ArrayList <Integer>();
    /**
     * Set only when no ID list was passed in; with an ID list, success shows instead as entries in
     * mListDeleteID.
     */
    private boolean bDeleteSuccess = false;//至少有一张删除成功
    /**
     * Written by the UI thread on Cancel or Back and read by the worker loops, which stop after
     * the current file or download chunk.
     */
    private boolean bUndoOperate = false;
    /**
     * Paths to process, owned by this dialog after findView; each worker clears it when done.
     */
    private ArrayList <String> mListStrPath;
    private ArrayList <Integer> mListID;
    /**
     * Built with the no-argument constructor during activity construction, so it runs on the main
     * thread; all view updates and finish() calls go through here.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DELETE_PROCESS:
                case DOWNLOAD_TOTAL_PROCESS:
                    String strMessage;
                    if (msg.what == DOWNLOAD_TOTAL_PROCESS) {
                        // A single file gets a fixed text; otherwise the text shows position and
                        // total, e.g. arg1 3 with 5 paths reads as 3 of 5.
                        if (mListStrPath.size() == 1) {
                            strMessage = getString(R.string.download_message);
                        } else {
                            strMessage = String.format(getString(R.string.download_tip), msg.arg1, mListStrPath.size());
                        }
                    } else {
                        // arg1 is the 1-based index of the file being deleted and arg2 the list
                        // size.
                        strMessage = String.format(getString(R.string.deletefile_msg2), msg.arg1, msg.arg2);
                    }
                    tvMessage.setText(strMessage);
                    break;
                case DELETE_FINISH:
                    // arg1 is the full list size, even when a cancel stopped the loop early.
                    setReturnForResult(msg.arg1);
                    finish();
                    break;
                case DOWNLOAD_FINISH:
                    // arg2 is the total and arg1 the success count; a single file gets a plain
                    // success or failure toast, more files a count such as 2 of 3.
                    if (msg.arg2 == 1) {
                        if (msg.arg1 == 1) {
                            ToastManager.displayToast(DlgForProcessActivity.this, R.string.download_finish2);
                        } else {
                            ToastManager.displayToast(DlgForProcessActivity.this, R.string.download_finish_failed);
                        }
                    } else {
                        ToastManager.displayToast(DlgForProcessActivity.this, String.format(getString(R.string.download_finish), msg.arg1, msg.arg2));
                    }
                    finish();
                    break;
                case DOWNLOAD_CANCEL:
                    ToastManager.displayToast(DlgForProcessActivity.this, R.string.download_cancel);
                    finish();
                    break;
                case DOWNLOAD_PROCESS:
                    // arg1 is the current file's percentage, 0 to 100.
                    mDownloadProcess.setProgress(msg.arg1);
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_progress);

        // find views
        findView();
        //对话框以外区域不能点击
        this.setFinishOnTouchOutside(false);
        // The cancel button and the Back key both go through exitPropram.
        initListener();

    }


    private void initListener () {
        btnCancel.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                exitPropram();
            }
        });

    }

    /**
     * Cancels the running operation; the dialog is closed right away only for downloads.
     *
     * @return true if the dialog was closed
     */
    private boolean exitPropram () {
        // Set before the type check so a delete thread also stops after its current file and then
        // closes the dialog through DELETE_FINISH.
        bUndoOperate = true;
        if (mProgressType == 2) {
            finish();
            return true;
        } else {
            // For deletes the dialog stays open until the worker posts DELETE_FINISH, and
            // onKeyDown uses this false to keep Back from closing it.
            return false;
        }
    }

    private void findView () {

        tvTitle = findViewById(R.id.tvDialogTitle);
        tvMessage = findViewById(R.id.tvDialogMessage);
        btnCancel = findViewById(R.id.btnDialogCancel);
        mDownloadProcess = findViewById(R.id.download_progressbar);

        Intent intent = this.getIntent();
        // The list is taken once and the global slot is cleared, so a later dialog cannot pick up
        // the same paths.
        mListStrPath = GlobalData.getArrayPathlist();
        GlobalData.setArrayPathlist(null);

        strSSID = intent.getStringExtra("SSID");
        mProgressType = intent.getIntExtra("progressType", 1);
        switch (mProgressType) {
            case 1:
                mListID = intent.getIntegerArrayListExtra("nTaskIDArray");
                // True deletes the paths as local files through delFile; false asks the camera
                // device to delete them.
                boolean bSD = intent.getBooleanExtra("isSD", false);
                tvTitle.setText(R.string.deletefile_tip);
                mListDeleteID.clear();
                bDeleteSuccess = false;
                mDownloadProcess.setVisibility(View.GONE);
                findViewById(R.id.pbDialogProgress).setVisibility(View.VISIBLE);
				if (bSD) {
                    StartDeleteThreadSD();
                } else {
                    StartDeleteThread();
                }
                break;
            case 2:
                findViewById(R.id.pbDialogProgress).setVisibility(View.GONE);
                mOption = intent.getIntExtra("option", 1);
                mDownloadProcess.setVisibility(View.VISIBLE);
                tvTitle.setText(R.string.download_title);
                startDownlaod();
                break;
            default:
                break;
        }
    }

    private void StartDeleteThread () {
        new Thread() {
            public void run () {
                // The size is read on every pass; the list is only cleared after the loop.
                for (int i = 0; i < mListStrPath.size(); i++) {
                    try {
                        Message msg = handler.obtainMessage();
                        msg.what = DELETE_PROCESS;
                        // Progress is posted before the delete, so the text names the file being
                        // worked on.
                        msg.arg1 = i + 1;
                        msg.arg2 = mListStrPath.size();
                        DlgForProcessActivity.this.handler.sendMessage(msg);

                        String filepath = mListStrPath.get(i);
                        // Swaps the last four characters, e.g. A.LRV becomes A.MP4, so the camera
                        // is asked to delete the matching main video.
                        if (filepath.endsWith(".LRV")) {
                            filepath = filepath.substring(0, filepath.length() - ".MP4".length()) + ".MP4";
                        }

                        // Drops as many leading characters as the download path has; when that
                        // path is the prefix, e.g. downloadPath + "DCIM/A.MP4", this leaves
                        // "DCIM/A.MP4".
                        if (filepath.contains(GlobalData.CAMERA_DEVICE.getDownloadPath()) ){
                            filepath = filepath.substring(GlobalData.CAMERA_DEVICE.getDownloadPath().length());
                        }

                        // A return value of 0 counts as success.
                        int nRet = GlobalData.CAMERA_DEVICE.deleteFile(filepath);
                        if (nRet == 0) {
                            if (mListID != null) {
                                // mListID is read at the same index as the path list, so the two
                                // lists are expected to line up.
                                mListDeleteID.add(mListID.get(i));
                            } else {
                                bDeleteSuccess = true;
                            }
                        }
                        // Cancel is checked only after a delete, so the file already in progress
                        // is always handled.
                        if (bUndoOperate) {
                            break;
                        }
                    } catch (Exception e) {
                        // A failure on one file is printed and the loop goes on with the next.
                        e.printStackTrace();
                    }
                }
                Message msg = handler.obtainMessage();
                msg.what = DELETE_FINISH;
                msg.arg1 = mListStrPath.size();
                DlgForProcessActivity.this.handler.sendMessage(msg);
                // Cleared after DELETE_FINISH is posted; the handler uses only the message
                // arguments, not the list.
                mListStrPath.clear();
                // The album update broadcast goes out after every delete run, whatever the
                // outcome.
                sendUpdte(DlgForProcessActivity.this);
            }
        }.start();
    }

    /**
     * Sends an ordered broadcast with the album-update flag and no receiver permission.
     */
    public void sendUpdte (Context context) {
        Intent intent = new Intent();
        intent.setAction("com.selnelor.CAMERA_DEVICE.MESSAGE_ACTION");
        intent.putExtra("isUpdateAlbum", true);
        context.sendOrderedBroadcast(intent, null);
    }

    private void StartDeleteThreadSD () {
        new Thread() {
            public void run () {
                Log.d(TAG, "StartDeleteThreadSD");
                for (int i = 0; i < mListStrPath.size(); i++) {
                    try {
                        Message msg = handler.obtainMessage();
                        msg.what = DELETE_PROCESS;
                        msg.arg1 = i + 1;
                        msg.arg2 = mListStrPath.size();
                        DlgForProcessActivity.this.handler.sendMessage(msg);

                        String filepath = mListStrPath.get(i);
                        if (filepath.endsWith(".LRV")) {
                            filepath = filepath.substring(0, filepath.length() - ".MP4".length()) + ".MP4";
                        }

                        if (filepath.contains(GlobalData.CAMERA_DEVICE.getDownloadPath())) {
                            filepath = filepath.substring(GlobalData.CAMERA_DEVICE.getDownloadPath().length());
                        }

                        Log.d(TAG, "delSDPhoto: " + filepath);
                        // delFile is false for a missing path or a directory, so such paths are
                        // not counted as deleted.
                        boolean bSuccess = delFile(filepath);
                        if (bSuccess) {
                            if (mListID != null) {
                                mListDeleteID.add(mListID.get(i));
                            } else {
                                bDeleteSuccess = true;
                            }
                        }
                        if (bUndoOperate) {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Message msg = handler.obtainMessage();
                msg.what = DELETE_FINISH;
                msg.arg1 = mListStrPath.size();
                DlgForProcessActivity.this.handler.sendMessage(msg);
                mListStrPath.clear();
                sendUpdte(DlgForProcessActivity.this);
            }
        }.start();
    }

    /**
     * return result
     *
     * @param imgPathLen count of file which is do delete
     */
    private void setReturnForResult (int imgPathLen) {
        Intent mIntent = new Intent();

        mIntent.putExtra("dlgType", 4);
        mIntent.putExtra("imgPathLen", imgPathLen);
        // The ID list goes through GlobalData, while the intent carries only the count and the
        // flag.
        GlobalData.setDeletedIDList(mListDeleteID);
        mIntent.putExtra("bDeleteSuccess", bDeleteSuccess);
        // RESULT_OK is set even when nothing was deleted; the caller tells success apart by
        // bDeleteSuccess and the ID list.
        this.setResult(Activity.RESULT_OK, mIntent);
    }

    // Downloads into a .TMP file that is renamed once the whole content has arrived.
    private boolean downloadImage (String imageUrl, String strSmallImage) {
        // A small copy (<dir>_s/<name>_s) is kept under the camera file's own folder and name.
        String localUrl = Utility.getBigFilePath(imageUrl);
        String name = localUrl.substring(localUrl.lastIndexOf("/") + 1);
        // Without a local data folder the method gives false before any network or file work.
        String LocalPath = GlobalData.localDataPath != null ? GlobalData.localDataPath.getAbsolutePath() : null;
        if (LocalPath == null) {
            return false;
        }
        LogAgent.d(TAG, "imageUrl = " + imageUrl);
        String strFile = "";
        if (imageUrl != null && !"".equals(imageUrl)) {
            // Keeps the folder part after the last "sd" plus one separator, e.g.
            // ".../sd/DCIM/A.JPG" gives "DCIM/".
            strFile = localUrl.substring(localUrl.lastIndexOf("sd") + 3);
            strFile = strFile.substring(0, strFile.lastIndexOf("/") + 1);
        }

        String LocalDownloadPath = LocalPath + "/" + "download";
        LocalDownloadPath = LocalDownloadPath + "/" + strFile;
        File downloadDir = new File(LocalDownloadPath);

        // The mkdirs result is not checked; a folder that already exists is fine.
        downloadDir.mkdirs();

        String LocalFileName = LocalDownloadPath + name;
        LogAgent.d(TAG, "LocalFileName = " + LocalFileName);

        int nFileLenght = 0;
        int nProcess = 0;

        File imageFile = null;

        // A null strSmallImage marks a main download, which reports progress; the .THM fallback
        // passes a non-null value and reports none.
        if (strSmallImage == null) {
            Message msg = handler.obtainMessage();
            msg.what = DOWNLOAD_PROCESS;
            msg.arg1 = 0;
            handler.sendMessage(msg);
        }

        LogAgent.d(TAG, "Downloading  " + imageUrl);
        HttpURLConnection connect = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            URL url = new URL(imageUrl);
            connect = (HttpURLConnection) url.openConnection();
            // Timeouts of 5 s to connect and 6 s per read end up as an IOException, leaving a
            // short file that is deleted below.
            connect.setConnectTimeout(5000);
            connect.setReadTimeout(6000);
            connect.setDoInput(true);
            connect.setDoOutput(false);
            in = new BufferedInputStream(connect.getInputStream());
            File tmpFile = new File(LocalFileName + ".TMP");
            out = new BufferedOutputStream(new FileOutputStream(tmpFile));
            // Assigned only once the .TMP file is open, so a null here later means nothing was
            // written and the method returns false.
            imageFile = tmpFile;

            byte[] buffer = new byte[1024];
            nProcess = 0;
            // When the server sends no length, this is -1; the loop then stops after the first
            // chunk and the length check below discards the file.
            nFileLenght = connect.getContentLength();
            int percent = 0;
            while (true) {
                int nLen = in.read(buffer);
                if (nLen == -1) {
                    break;
                }
                out.write(buffer, 0, nLen);
                // Each chunk is flushed right away.
                out.flush();

                nProcess = nProcess + nLen;

                if (strSmallImage == null) {
                    // Percent of the announced length, e.g. 512 of 2048 bytes gives 25; a message
                    // goes out only when the whole number changes.
                    int newPercent = (int) (nProcess * 1.0f / nFileLenght * 100);
                    if (newPercent != percent) {
                        percent = newPercent;
                        Message msg = handler.obtainMessage();
                        msg.what = DOWNLOAD_PROCESS;
                        msg.arg1 = percent;
                        handler.sendMessage(msg);
                    }
                }

                // Reading stops once the announced length is reached, even if the stream has more.
                if (nProcess >= nFileLenght) {
                    LogAgent.d(TAG, "nProcess = " + nProcess);
                    break;
                }


                // A cancel leaves a short .TMP file, which the length check below deletes.
                if (bUndoOperate) {
                    LogAgent.d(TAG, "bUndoOperate = " + bUndoOperate);
                    break;
                }
            }

            LogAgent.d(TAG, "nFileLenght = " + nFileLenght + "  downSize: " + nProcess);
        } catch (MalformedURLException e) {

            e.printStackTrace();
            LogAgent.d(TAG, "MalformedURLException");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            LogAgent.d(TAG, "FileNotFoundException");
        } catch (IOException e) {
            e.printStackTrace();
            LogAgent.d(TAG, "IOException");
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (connect != null) {
                    connect.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                LogAgent.d(TAG, "IOException close");
            }
        }

        if (imageFile == null) {
            return false;
        }
        boolean ret = false;

        // Only an exact, non-zero byte count counts as complete; anything else discards the
        // temporary file.
        if (nProcess == nFileLenght && nFileLenght != 0) {

            if (mOption == 2) {

                // For /x/A.JPG the suffix is ".JPG" and the prefix "/x/A_", so numbered names read
                // /x/A_1.JPG and so on.
                int plast = LocalFileName.lastIndexOf(".");
                String suffix = LocalFileName.substring(plast);
                String prefix = LocalFileName.substring(0, plast) + "_";


                // Only the main download is renumbered; the .THM fallback keeps the name it was
                // given.
                if (strSmallImage == null) {
                    mRenameCount = 0;
                    File localFile = new File(LocalFileName);
                    if (localFile.exists()) {
                        // Tries name_1 to name_99 after the plain name, e.g. A.JPG taken gives
                        // A_1.JPG.
                        for (int indexName = 1; indexName < 100; indexName++) {
                            // If A.JPG through A_99.JPG all exist, the loop ends on A_99.JPG.
                            LocalFileName = prefix + indexName + suffix;
                            localFile = new File(LocalFileName);
                            mRenameCount = indexName;
                            if (!localFile.exists()) {
                                break;
                            }
                        }
                    }
                }

                // A failed rename is only logged; the method still returns true below.
                if (!imageFile.renameTo(new File(LocalFileName))) {
                LogAgent.d(TAG, "rename" + imageFile.getAbsolutePath() + " failed");
                }
                else {
                    LogAgent.d(TAG, "rename" + LocalFileName + " succ");
                }

            } else {
                if (!imageFile.renameTo(new File(LocalFileName))) {
                    LogAgent.d(TAG, "rename " + imageFile.getAbsolutePath() + "failed, unknow OP");
                } else {
                    boolean isVideo = false;
                    // Any name containing ".MP4" is registered as a video and all others as
                    // photos.
                    if (LocalFileName.contains(".MP4"))
                        isVideo = true;
                    else
                        isVideo = false;

                    AlbumPhotoNotifyHelper.insertMedial(this, LocalFileName, !isVideo);
                    AlbumPhotoNotifyHelper.insertFile(this, LocalFileName);

                    LogAgent.d(TAG, "rename" + LocalFileName + " succ");
                }
            }
            ret = true;

        } else {
            // A short or failed download is removed so no partial .TMP file stays behind.
            if ((imageFile.exists()) && !imageFile.delete()) {
                LogAgent.d(TAG, imageFile.getAbsolutePath() + " delete failed");
            }
            LogAgent.d(TAG, "nFileLenght:" + nFileLenght + ":imageFile.length():" + imageFile.length() + ":nProcess:" + nProcess);
            ret = false;
        }
        return ret;
    }

    private void startDownlaod () {

        new Thread() {
            public void run () {
                boolean bSuccess = false;
                boolean bFlagImgToCache = false;
                String strCacheImage = "";


                int nFileIndex = 0;
                int nProcessSuc = 0;
                // Each file is tried in order: cached copy first, then the network, then the .THM
                // fallback.
                for (int i = 0; i < mListStrPath.size(); i++) {
                    Message msg = handler.obtainMessage();
                    msg.what = DOWNLOAD_TOTAL_PROCESS;
                    msg.arg1 = i + 1;
                    // Only the 1-based index is sent; the handler reads the total from the list
                    // itself.
                    DlgForProcessActivity.this.handler.sendMessage(msg);

                    // Assume a cache hit until the cache lookup or the copy shows otherwise.
                    bFlagImgToCache = true;
                    String strpathFile = mListStrPath.get(i);

                    LogAgent.d(TAG, "strpathFile = " + strpathFile);
                    String imageName = strpathFile.substring(strpathFile.lastIndexOf("/") + 1);
                    LogAgent.d(TAG, "imageName = " + imageName + ", mrenamecount = " + mRenameCount);

                    // Cached images sit under cache/<SSID>/ with the camera file's own name.
                    strCacheImage = GlobalData.localDataPath.getAbsolutePath() + "/cache/" + strSSID + "/" + imageName;
                    File imageFile = new File(strCacheImage);
                    String localPath = "";
                    if (imageFile.exists()) {
                        // The same folder part as in downloadImage, e.g. ".../sd/DCIM/A.THM" gives
                        // "DCIM/".
                        String ftpPath = strpathFile.substring(strpathFile.lastIndexOf("sd") + 3, strpathFile.lastIndexOf("/") + 1);

                        if (mOption == 2) {
                            // The first free name of A.JPG, A_1.JPG .. A_99.JPG, as downloadImage
                            // picks it; mRenameCount is reset to 0 right after this use.
                            String jpgName = GlobalData.localDataPath.getAbsolutePath() + "/download/" + ftpPath + imageName.substring(0, imageName.length() - ".THM".length());
                            mRenameCount = 0;
                            // Checks A.JPG, then A_1.JPG and onward, and stops at the first
                            // missing name or at 99.
                            while (mRenameCount < 99 && new File(jpgName + (mRenameCount == 0 ? "" : "_" + mRenameCount) + ".JPG").exists()) {
                                mRenameCount++;
                            }
                            if (mRenameCount == 0) {
                                localPath = GlobalData.localDataPath.getAbsolutePath() + "/download/" + ftpPath + imageName.substring(0, imageName.length() - ".THM".length()) + ".JPG";
                            } else {
                                localPath = GlobalData.localDataPath.getAbsolutePath() + "/download/" + ftpPath + imageName.substring(0, imageName.length() - ".THM".length()) + "_" + mRenameCount + ".JPG";
                            }
                        } else {
                            // Swaps the last four characters for ".JPG", e.g. A.THM gives A.JPG.
                            localPath = GlobalData.localDataPath.getAbsolutePath() + "/download/" + ftpPath + imageName.substring(0, imageName.length() - ".THM".length()) + ".JPG";
                        }
                        LogAgent.d(TAG, "strCacheImage = " + strCacheImage + ", localPath = " + localPath);

                        mRenameCount = 0;
                        // as in downloadImage, the folder is made first; one that exists is fine
                        new File(localPath).getParentFile().mkdirs();
                        boolean bretResult = copyFile(strCacheImage, localPath);
						if (bretResult) {
                            LogAgent.d(TAG, "downImg copy succ");
                            bSuccess = true;
                        } else {
                            LogAgent.d(TAG, "downImg copy failure");
                            // A failed copy falls through to the network download below.
                            bFlagImgToCache = false;
                        }
                    } else {
                        bFlagImgToCache = false;
                    }
                    if (!bFlagImgToCache) {
                        // The device setting picks the small or the big remote file.
                        if (!GlobalData.CAMERA_DEVICE.isDownloadBigVideo()) {
                            String strSmallFilePath = Utility.getSmallFilePath(strpathFile);
                            bSuccess = downloadImage(strSmallFilePath, null);
                            LogAgent.d (TAG, "downImg small : " + strpathFile + "  status: " + bSuccess);
                        } else {
                            String strBigFilePath = Utility.getBigFilePath(strpathFile);
                            bSuccess = downloadImage(strBigFilePath, null);
                            LogAgent.d (TAG, "downImg big : " + strpathFile + "  status: " + bSuccess);
                        }
                    }
					if (!bSuccess) {
                        // The fallback passes localPath as strSmallImage, which turns off progress
                        // and renumbering; an empty localPath, on a cache miss, is not null and
                        // does the same.
                        String strpathFileTHM = strpathFile.substring(0, strpathFile.length() - ".THM".length()) + ".THM";
                        bSuccess = downloadImage(strpathFileTHM, localPath);
                        LogAgent.d (TAG, "downImg big : " + bSuccess );
                    }

                    LogAgent.d(TAG, "bSuccess = " + bSuccess);
                    if (bSuccess) {
                        nProcessSuc++;
                    }
                    // This reaches the list size only when the loop ran to the end.
                    nFileIndex++;
                    if (bUndoOperate) {
                        break;
                    }

                }
                // A cancelled run posts nothing, since exitPropram has already closed the dialog.
                if (nFileIndex == mListStrPath.size() && !bUndoOperate) {
                    Message msg = handler.obtainMessage();
                    msg.what = DOWNLOAD_FINISH;
                    msg.arg1 = nProcessSuc;
                    msg.arg2 = mListStrPath.size();
                    DlgForProcessActivity.this.handler.sendMessage(msg);
                }
                mListStrPath.clear();
            }
        }.start();
    }

    /**
     * private method, copy file
     *
     * @param oldPath source file path
     * @param newPath target file path
     * @return true means succss, otherwise flase
     */
    private boolean copyFile (String oldPath, String newPath) {

        File orgFile = new File(oldPath);
        // A missing source gives false without creating the target.
        if (!orgFile.exists()) {
            return false;
        }
        boolean bResult = true;
        InputStream inStream = null;
        FileOutputStream fs = null;
        int byteread = 0;
        try {
            inStream = new FileInputStream(oldPath); // 读入原文件
            fs = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            int bytesum = 0;
            // Copies in 1 KB chunks until the input reports end of file.
            while ((byteread = inStream.read(buffer)) != -1) {
                bytesum += byteread; // 字节数 文件大小
                System.out.println(bytesum);
                fs.write(buffer, 0, byteread);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while copying gives false; both streams are still closed below.
            bResult = false;
        } finally {
            if (null != inStream) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != fs) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();

                }
            }
        }
        LogAgent.d(TAG, "copyfile");
        return bResult;
    }


    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        boolean handled = false;
        // During a delete, Back returns false without reaching super, so the dialog stays open;
        // during a download exitPropram has already finished the activity and the key goes on to
        // super.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (!exitPropram()) {
                return false;
            }
        }
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * method: del file
     */
    public boolean delFile (String mFilePath) {
        try {
            File file = new File(mFilePath);
            // Only an existing regular file is deleted; a directory or a missing path gives false.
            if (file.isFile()) {
                return file.delete();
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
