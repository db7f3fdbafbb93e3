/*
 * Maps camera file paths to local cache paths and reads media durations for display. getImagePath
 * turns a camera path that is not on disk into <localDataPath>/cache/<SSID>/<name>, creating the
 * folders along the way. The SSID comes from HiWifiManager and is cached in mStrSSID until
 * setClearSSID empties it. The static getFileAttr returns 0 for photos and a duration in whole
 * seconds for other files, reading local files with MediaMetadataRetriever and camera files from
 * FileListManager metadata.
 */
package com.selnelor.cameralib.file;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.HiWifiManager;
import com.selnelor.dashcam.utils.LogAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 本地文件路径提供类
 *
 */
public class LocalPathProvider {
    private static final String TAG = "LocalPathProvider";
    private Context mContext;
    /**
     * Cached SSID; while it is empty, the next getWifiName call queries the network.
     */
    private String mStrSSID = "";

    public LocalPathProvider(Context context) {
        mContext = context;
    }

    /**
     * 根据网络路径获得本地路径，不存在时创建目录
     * 或者将网络路径用本地路径替换
     * @param filePath 网络路径或本地路径
     * @return 本地路径
     */
    public String getImagePath(String filePath) {
        // Only paths that are missing locally and contain the camera download path are mapped,
        // e.g. a camera path ending /A.JPG with SSID CAM becomes <localDataPath>/cache/CAM/A.JPG;
        // any other input, including an existing file, is returned as is.
        if (!(new File(filePath)).exists() &&
                filePath.contains(GlobalData.CAMERA_DEVICE.getDownloadPath())) {
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            // Returns null rather than a path when no local root is set, so callers must handle
            // null.
            if (GlobalData.localDataPath == null) {
                LogAgent.d(TAG, "GlobalData.localDataPath is null");
                return null;
            }

            //local cache directory
            String imageDir = GlobalData.localDataPath.getAbsolutePath() + "/cache/";
            File imagePath = new File(imageDir);
            if(!imagePath.exists()) {
                if(!imagePath.mkdirs()) {
                    // mkdirs failures are only logged, and the path is still returned.
                    LogAgent.d(TAG, imagePath.getAbsolutePath() + " mkdirs() failed");
                }
            }

            // With an empty SSID the folder part is empty and the result is
            // <localDataPath>/cache//<name>.
            String strSSID = getWifiName();
            StringBuilder strAbsolute = new StringBuilder(imageDir).append(strSSID).append("/");

            //local cache SSID directory.
            File wifiPath = new File(strAbsolute.toString());
            if (!wifiPath.exists()) {
                if(!wifiPath.mkdirs()) {
                    LogAgent.d(TAG, wifiPath.getAbsolutePath() + " mkdirs() failed");
                }
            }

            strAbsolute.append(fileName);
            return strAbsolute.toString();
        }

        return filePath;
    }

    /**
     *  获得SSID
     * @return SSID
     */
    public String getStrSSID() {
        return getWifiName();
    }

    /**
     * 清除SSID
     */
    public void setClearSSID() {
        // Forces the next getWifiName call to query the connected network again.
        mStrSSID = "";
    }

    /**
     * 获得指定路径的文件属性
     * @param filePath 文件路径
     * @return 图片文件返回0, 音/视频文件返回秒数
     */
    public static int getFileAttr(String filePath)
    {
        if(filePath == null) {
            return 0;
        }

        int nAttr = 0;
        // Photos report 0 without opening the file.
        if (filePath.endsWith(".JPG") || filePath.endsWith(".DNG")) {
            nAttr = 0;
        } else {
            int nResult = 0;

            // For local media the duration comes in milliseconds, e.g. "65432" becomes 65 seconds;
            // a missing value or any exception yields 0.
            if (!filePath.contains(GlobalData.CAMERA_DEVICE.getDownloadPath())) {
                if (filePath.endsWith(".JPG") || filePath.endsWith(".DNG"))
                    nAttr = 0;
                else{
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(filePath);
                        String strTime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        //LRV file time
                        if (strTime != null)
                            nResult = Integer.parseInt(strTime);
                    } catch (IllegalArgumentException e) {
                        nResult = 0;
                        e.printStackTrace();
                    } catch (Exception e) {
                        nResult = 0;
                        e.printStackTrace();
                    } finally {
                        try {
                            retriever.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    nAttr = nResult / 1000;
                }

            } else  //dv download file
            {
                // Camera files take their duration from the camera file list metadata rather than
                // from the file itself.
                if (filePath.endsWith(".JPG") || filePath.endsWith(".DNG"))
                    nAttr = 0;
                else
                    nAttr = getDVFileAttr(filePath);
            }
        }

        return nAttr;
    }

    /**
     * 获取Dv文件夹中的文件的属性
     * @param filePath 文件路径
     * @return 文件路径所对应的属性
     */
    private static int getDVFileAttr(String filePath)
    {

        if(filePath == null) {
            return 0;
        }

        int attr = 0;
        try {
            Map<String, String> map = new HashMap<String, String>();
            FileListManager mFileListManager = new FileListManager();
            mFileListManager.getFileInfo(filePath, map);
            // The time entry is in milliseconds and is divided by 1000; a missing key gives 0, and
            // a non-numeric value is caught and also gives 0.
            String strTime = map.get("time");
            //There attr capacity equals Time
            if (strTime != null)
                attr = Integer.parseInt(strTime) / 1000;
            map.clear();
        } catch (Exception e) {
            attr = 0;
            e.printStackTrace();
        }

        return attr;
    }

    /**
     * 获取连接中的wifi名称
     * @return SSID
     */
    private String getWifiName() {
        // The connected network is queried only when nothing is cached; a null name is stored as
        // empty, so the next call asks again.
        if (mStrSSID == null || mStrSSID.equals("")) {
            HiWifiManager mHiWifiManager = new HiWifiManager(mContext);
            mStrSSID = mHiWifiManager.getConnectWifiName();
            if (mStrSSID == null) {
                mStrSSID = "";
                return "";
            }

            // If either end is a quote, both the first and the last character are removed, so a
            // quoted name "CAM" comes back as CAM.
            if (mStrSSID.endsWith("\"") || mStrSSID.startsWith("\""))
                mStrSSID = mStrSSID.substring(1, mStrSSID.length() - 1);
        }

        return mStrSSID;
    }
}
