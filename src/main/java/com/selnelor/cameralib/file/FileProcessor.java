/*
 * Groups the app's entry points for camera files. FileDelete and FileDownload launch dialog
 * activities with startActivityForResult using request code 0. FileInfo builds a details screen
 * and opens it, and FileShare sends files through the system chooser. Delete and download never
 * put the path list in the intent: they store it with GlobalData.setArrayPathlist just before
 * starting DlgForProcessActivity, with progressType 1 for delete and 2 for download. FileDownload
 * keeps state between its calls, so downloadExceptionDlg must run first on the same instance to
 * record the lists that downloadFileDialg later picks from. FileDelete and FileDownload are inner
 * classes, so each instance needs an enclosing FileProcessor.
 */
package com.selnelor.cameralib.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.support.v4.content.FileProvider;

import com.selnelor.cameralib.R;
import com.selnelor.cameralib.ui.dialog.ConfirmForActivity;
import com.selnelor.cameralib.ui.dialog.DlgForProcessActivity;
import com.selnelor.cameralib.ui.dialog.DownloadExceptionActivity;
import com.selnelor.cameralib.ui.dialog.FileInfoActivity;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.HiWifiManager;
import com.selnelor.cameralib.utils.Utility;
import com.selnelor.dashcam.utils.LogAgent;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FileProcessor {

    /**
     * Starts the delete flow in two variants that differ only by the isSD extra.
     */
    public class FileDelete {
        /**
         * Same as startDeleteDlg, but also sets isSD to true; in the other variant the receiving
         * activity finds the extra absent.
         */
        public void startDeleteDlgSd(ArrayList<String> arrayList, ArrayList<Integer> nTaskIDArray, Activity activity) {
            Intent intent = new Intent(activity, DlgForProcessActivity.class);
            intent.putExtra("progressType", 1);
            intent.putExtra("isSD", true);
            // The list is handed over through GlobalData, so it must be set before
            // startActivityForResult, and any later delete or download call replaces it.
            GlobalData.setArrayPathlist(arrayList);
            // Task IDs are optional; when null, the intent simply carries no nTaskIDArray extra.
            if (nTaskIDArray != null) {
                intent.putIntegerArrayListExtra("nTaskIDArray", nTaskIDArray);
            }
            activity.startActivityForResult(intent, 0);
        }

        /**
         * 删除文件的逻辑
         *
         * @param arrayList
         * @param nTaskIDArray
         * @param activity
         */
        public void startDeleteDlg(ArrayList<String> arrayList, ArrayList<Integer> nTaskIDArray, Activity activity) {
            Intent intent = new Intent(activity, DlgForProcessActivity.class);
            intent.putExtra("progressType", 1);
            GlobalData.setArrayPathlist(arrayList);
            if (nTaskIDArray != null) {
                intent.putIntegerArrayListExtra("nTaskIDArray", nTaskIDArray);
            }
            activity.startActivityForResult(intent, 0);
        }

        /**
         * 删除文件
         *
         * @param activity
         */
        public void confirmDeletefile(Activity activity) {
            // Opens the confirmation screen with no extras; its answer returns via
            // onActivityResult under request code 0.
            Intent intentConfirm = new Intent(activity, ConfirmForActivity.class);
            activity.startActivityForResult(intentConfirm, 0);
        }
    }

    public class FileDownload {
        private final String TAG = "FileDownload";
        /**
         * Full list from the last downloadExceptionDlg call; it stays null until that call has
         * run, and downloadFileDialg uses it for every option except 3.
         */
        private ArrayList<String> mListPath;
        /**
         * Subset of the paths whose file is not yet under download/; each downloadExceptionDlg
         * call clears and refills it.
         */
        private ArrayList<String> mNoExistList = new ArrayList<>();

        /**
         * 根据download文件夹下的内容来显示有多少个重复文件
         *
         * @param pathlist
         * @param strSSID
         * @param activity
         */
        public void downloadExceptionDlg(ArrayList<String> pathlist, String strSSID, Activity activity) {
            // Without a local data root nothing is checked, and both lists keep their previous
            // contents.
            if (GlobalData.localDataPath == null) {
                return;
            }
            mNoExistList.clear();
            String downloadPath = GlobalData.localDataPath.getAbsolutePath() + "/download/";
            LogAgent.d(TAG, "imageDir = " + downloadPath);
            File imageDir = new File(downloadPath);
            if (!imageDir.exists()) {
                // A failed mkdirs is only logged; the loop still runs and, with no directory,
                // finds no existing files.
                if (!imageDir.mkdirs()) {
                    LogAgent.d(TAG, imageDir.getAbsolutePath() + " mkdirs() failed");
                }
            }
            int nExistCount = 0;
            // 比较当前需要下载的图片和本地是否有重叠
            for (int i = 0; i < pathlist.size(); i++) {
                // Matching is by the path under "sd/" (<dir>/<name>), where DlgForProcessActivity
                // puts the download.
                int pos = pathlist.get(i).lastIndexOf("sd") + 2;
                // For "/x/sd/norm/A.MP4", lastIndexOf gives 3, pos is 5 and substring(6) yields
                // "norm/A.MP4", so the lookup is download/norm/A.MP4; with no "sd" in the path pos
                // is 1 and the first two characters are dropped.
                String filename = pathlist.get(i).substring(pos + 1);
                File file = new File(downloadPath + filename);
                if (file.exists()) {
                    nExistCount++;
                    continue;
                }
                mNoExistList.add(pathlist.get(i));
            }
            // Stored after the scan so that a later downloadFileDialg call with any option other
            // than 3 sends this same full list.
            mListPath = pathlist;
            // If any file already exists, DownloadExceptionActivity gets the count (e.g. 2 of 5
            // present gives SameFileCount 2) and no download starts here; with none present,
            // option 1 starts the full download at once.
            if (nExistCount > 0) {
                Intent intent = new Intent(activity, DownloadExceptionActivity.class);
                intent.putExtra("SameFileCount", nExistCount);
                activity.startActivityForResult(intent, 0);
            } else {
                downloadFileDialg(activity, strSSID, 1); // 如果没有重叠文件则直接下载全部文件
            }
        }

        /**
         * 下载文件
         *
         * @param activity
         * @param strSSID
         * @param option
         */
        public void downloadFileDialg(Activity activity, String strSSID, int option) {
            Intent intent = new Intent(activity, DlgForProcessActivity.class);
            if (option == 3) {// 如果是下载新文件
                // Option 3 sends only the files missing locally; if all were present there is
                // nothing to send and no activity is started.
                if (mNoExistList.size() == 0) {
                    return;
                }
                GlobalData.setArrayPathlist(mNoExistList);
            } else {
                // Every other option sends the full list, which is null if downloadExceptionDlg
                // has not run on this instance.
                GlobalData.setArrayPathlist(mListPath);
            }
            // progressType 2 is the value this class uses for downloads (1 for deletes); the
            // option and the SSID travel along with it.
            intent.putExtra("progressType", 2);
            intent.putExtra("option", option);
            intent.putExtra("SSID", strSSID);

            activity.startActivityForResult(intent, 0);
        }
    }

    /**
     * Builds the file-details screen from either camera metadata or the local file system, then
     * opens it with startActivity, so no result comes back.
     */
    public static class FileInfo {
        private static final String TAG = "FileInfo";

        public static void fileInfoDialog(Context context, String strPath) {
            // Null input returns silently and shows nothing.
            if (strPath == null || context == null) {
                return;
            }

            Intent intent = new Intent(context, FileInfoActivity.class);
            // With no slash, lastIndexOf returns -1 and the whole path becomes the file name.
            int nPos = strPath.lastIndexOf("/");
            String strFileName = strPath.substring(nPos + 1);
            intent.putExtra("Filename", String.format(context.getString(R.string.filename), strFileName));
            intent.putExtra("StoragePath", String.format(context.getString(R.string.storage_path), strPath));
            long lFileSize = 0;
            String create = "";
            // Paths containing the camera device's download path are treated as camera files: size
            // and creation time come from the map that FileListManager.getFileInfo fills under the
            // keys size and create, not from disk.
            if (strPath.contains(GlobalData.CAMERA_DEVICE.getDownloadPath())) {
                try {
                    Map<String, String> map = new HashMap<>();
                    FileListManager mFileListManager = new FileListManager();
                    mFileListManager.getFileInfo(strPath, map);
                    create = map.get("create");
                    create = formatDateTime(create);
                    String strFileSize = map.get("size");
                    if(strFileSize != null) {
                        // Ten or more digits can exceed Integer.MAX_VALUE (2147483647), so such
                        // sizes are summed digit by digit into a long; shorter strings always fit
                        // in an int.
                        if(strFileSize.length() >= 10) {
                            LogAgent.d(TAG, strFileSize);
                            lFileSize = stringToLong(strFileSize);
                        } else {
                            lFileSize = Integer.parseInt(strFileSize);
                        }
                    }
                    map.clear();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                // Local files use their own timestamp and length; File returns 0 for both when the
                // file is missing, which gives 0 B and the epoch time.
                File f = new File(strPath);
                Date date = new Date(f.lastModified());
                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                create = df.format(date);
                lFileSize = f.length();
            }

            intent.putExtra("ModifyTime",
                    String.format(context.getString(R.string.ibmodifyTime), create));
            // Units step by 1024: 512 shows as B, 1536 as 1.5 KB and 3145728 as 3 MB, each number
            // rendered through the matching string resource pattern.
            if (lFileSize < 1024) {
                intent.putExtra("FileSize", String.format(
                        context.getString(R.string.filesize_bytes), lFileSize) + " B");
            } else if (lFileSize < 1024 * 1024) {
                intent.putExtra("FileSize", String.format(context.getString(R.string.filesize),
                        (float) lFileSize / 1024) + " KB");
            } else if (lFileSize < 1024 * 1024 * 1024) {
                intent.putExtra("FileSize", String.format(context.getString(R.string.filesize),
                        (float) lFileSize / 1024 / 1024) + " MB");
            } else {
                intent.putExtra("FileSize", String.format(context.getString(R.string.filesize),
                        (float) lFileSize / 1024 / 1024 / 1024) + " GB");
            }
            context.startActivity(intent);
        }

        /**
         * Converts a 14-digit yyyyMMddHHmmss stamp to yyyy/MM/dd HH:mm:ss; null becomes an empty
         * string, and text that already contains both / and :, or has any other length, is
         * returned unchanged.
         */
        private static String formatDateTime(String time) {
            if (time == null) {
                return "";
            }

            if (time.contains("/") && time.contains(":")) {
                return time;
            }

            if (time.length() != 14) {
                return time;
            }

            String strNew = time;
            SimpleDateFormat source = new SimpleDateFormat("yyyyMMddHHmmss");
            SimpleDateFormat target = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // strNew starts as the input, so on a parse failure the raw text is what gets shown.
            try {
                Date date = source.parse(time);
                if (date != null) {
                    strNew = target.format(date);
                } else {
                    strNew = time;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return strNew;
        }

        /**
         * Builds the value as n*10 plus each character's offset from '0', e.g. "4294967296" gives
         * 4294967296, a size that would not fit in an int.
         */
        private static long stringToLong(String s) {
            long n = 0;
            for (int i = 0; i < s.length(); i++) {
                int v = s.charAt(i) - '0';
                n = n * 10 + v;
            }

            return n;
        }
    }


    /**
     * Shares files through the system chooser; shareImg is the only public entry point.
     */
    public static class FileShare {
        /**
         * share image
         *
         * @param activity
         * @param imagePath image path
         */
        private static void shareImage(Context activity, String imagePath) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // .JPG and .DNG go out as image/jpg with the image subject; any other extension is
            // sent as video/mp4.
            if (imagePath.endsWith(".JPG") || imagePath.endsWith(".DNG")) {
                shareIntent.setType("image/jpg");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_image));
            } else {
                shareIntent.setType("video/mp4");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_video));
            }

            shareIntent.putExtra(Intent.EXTRA_STREAM,
                    Uri.fromFile(new File(imagePath)));
            activity.startActivity(Intent.createChooser(shareIntent,
                    activity.getString(R.string.share)));
        }

        /**
         * share several images by file uri
         *
         * @param activity
         * @param listPath image paths
         */
        private static void shareImage(Context activity, ArrayList<String> listPath) {
            // A single path falls back to the one-file share, so the recipient gets ACTION_SEND
            // rather than ACTION_SEND_MULTIPLE.
            if (listPath.size() == 1) {
                shareImage(activity, listPath.get(0));
                return;
            }
            ArrayList<Uri> imageUris = new ArrayList<Uri>();
            int i = 0;
            for (; i < listPath.size(); i++) {
                imageUris.add(Uri.fromFile(new File(listPath.get(i))));
            }
            try {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(
                        Intent.EXTRA_STREAM, imageUris);
                shareIntent.setType("image/jpg");
                activity.startActivity(Intent.createChooser(shareIntent,
                        activity.getString(R.string.share)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * @param activity
         */
        private static void shareImgA7(Context activity, ArrayList<String> listPath) {
            if (listPath.size() == 1) {
                shareSingleImage(activity, listPath.get(0));
                return;
            }
            ArrayList<Uri> imageUris = new ArrayList<Uri>();
            int i = 0;
            for (; i < listPath.size(); i++) {
                // Content URIs come from FileProvider under a fixed authority string, which has to
                // match the provider declared in the app manifest.
                imageUris.add(FileProvider.getUriForFile(activity, "com.selnelor.dashcam.fileprovider", new File(listPath.get(i))));
            }
            try {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(
                        Intent.EXTRA_STREAM, imageUris);
                shareIntent.setType("image/jpg");
                // The read grant lets the receiving app open the content URIs carried in the
                // intent.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(shareIntent,
                        activity.getString(R.string.share)));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public static void shareImg(Context activity, ArrayList<String> listPath) {
            HiWifiManager mHiWifiManager = new HiWifiManager(activity);
            WifiInfo currentWifi = mHiWifiManager.getConnectWifiInfo();
            // No Wi-Fi, an IP of 0, a null SSID or a camera network (per Utility.isCameraWifi)
            // triggers a switch: the current network is dropped, its saved configuration cleared
            // by SSID, and connectStartInternet is called.
            if (currentWifi == null || currentWifi.getIpAddress() == 0 || currentWifi.getSSID() == null || Utility.isCameraWifi(currentWifi.getSSID())) { //未连接wifi或者是dv的wifi
                mHiWifiManager.disconnectWifi();
                if (currentWifi != null) {
                    mHiWifiManager.clearConfigure(currentWifi.getSSID());
                }
                mHiWifiManager.connectStartInternet();
            }
            // Sharing proceeds in every case, directly after any network switch calls.
            shareImgA7(activity, listPath);
        }

        private static void shareSingleImage(Context activity, String imagePath) {
            try {
                // Here getUriForFile sits inside the try, so a failure either building the URI or
                // starting the chooser is only printed.
                Uri imageUri = FileProvider.getUriForFile(activity, "com.selnelor.dashcam.fileprovider", new File(imagePath));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.setType("image/*");
                activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
