/*
 * Manages device firmware and app updates: it lists local ".sw" firmware files in an "upgrade"
 * folder under the app's data path, fetches a server file list, downloads files into that folder
 * through Android's DownloadManager, and starts APK installs. It also sends a firmware file to the
 * camera as a series of raw HTTP multipart POSTs on port 80. upload() parses the block size and
 * resume offset and counts the chunks, then getChunck reads each block with getBlock and sends it
 * through uploadFirmware. The fields uploadedCount, chuncks, blockLength, bCancelUpload and
 * bUploadFailed carry state across those calls, and stopUpload ends the loop by setting the cancel
 * flag.
 */
package com.selnelor.cameralib.utils.updata;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.cameralib.utils.Utility;
import com.selnelor.cameralib.utils.net.HttpProxy;
import com.selnelor.cameralib.utils.net.HttpResult;
import com.selnelor.dashcam.utils.LogAgent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeDevice {
    private static final String TAG = "UpgradeDevice";
    // The firmware server; the system property firmware.url overrides it.
    private static final String SERVER_BASE_URL =
            System.getProperty("firmware.url", "https://203.0.113.10:8041/firmware/");
    private static final String SERVER_INFO_FILE = "info.json";
    private UploadListener mUploadListener;
    /**
     * Number of blockLength pieces in the file being uploaded, set by upload(); the last piece may
     * be shorter than blockLength.
     */
    private int chuncks = 0;
    /**
     * Absolute byte offset already on the device; it starts from upload()'s id argument and grows
     * by each block that getChunck sends.
     */
    private long uploadedCount = 0;
    private int blockLength = 0;
    /**
     * Used only to post MSG_UPLOAD_FAILED when upload() catches an exception, so it must be set
     * before upload() is called.
     */
    private Handler mHandler = null;
    private static final int MSG_UPLOAD_FAILED = 10003;
    /**
     * Volatile because stopUpload may run on another thread while a synchronized upload holds the
     * lock; the upload code also sets it to end the block loop after a failure or after the last
     * block.
     */
    private volatile boolean bCancelUpload = false;
    /**
     * Set when a block request throws or the camera answers with the 500 status line; upload()
     * resets it and reads it to choose which listener callback to fire.
     */
    private boolean bUploadFailed = false;

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setUploadListener(UploadListener mUploadListener) {
        this.mUploadListener = mUploadListener;
    }

    /**
     * Not synchronized, so it can take effect while upload() is running; the send loop checks the
     * flag between 1024-byte writes and between blocks.
     */
    public void stopUpload() {
        bCancelUpload = true;
    }

    /**
     * File.list returns only the names of files ending in ".sw", not their paths; callers join
     * each name to getUpgradePath().
     */
    public static String[] getLocalAllFirmware(Context context) {
        String localUpgradePath = getUpgradePath(context);
        return new File(localUpgradePath).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.endsWith(".sw")) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The chip text may appear anywhere in the name, as long as the name ends in ".sw".
     */
    public static String[] getLocalFirmwareByChip(Context context, final String chip) {
        String localUpgradePath = getUpgradePath(context);
        return new File(localUpgradePath).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.endsWith(".sw") && filename.contains(chip)) {
                    return true;
                }
                return false;
            }
        });
    }

    public static String[] getLocalFirmwareByPrefix(Context context, final String prefix) {
        String localUpgradePath = getUpgradePath(context);
        return new File(localUpgradePath).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.startsWith(prefix) && filename.endsWith(".sw")) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns the path with a trailing slash, so callers can append a bare file name; the
     * directory is created on first use.
     */
    public static String getUpgradePath(Context context) {
        String upgradePath = Utility.getLocalDataPath(context).getAbsolutePath() + "/upgrade/";
        File file = new File(upgradePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return upgradePath;
    }

    /**
     * Returns true only for an existing file whose canonical path lies under the upgrade folder,
     * so a name that resolves outside it counts as absent.
     */
    public static boolean exists(Context context, String filename) {
        String localUpgradePath = getUpgradePath(context) + filename;
        File file = new File(localUpgradePath);
        return isInsideUpgradePath(context, file) && file.exists();
    }

    /**
     * The separator is appended after canonicalising the base, so a sibling such as ".../upgradeX"
     * does not pass a plain prefix test; any IOException counts as outside.
     */
    private static boolean isInsideUpgradePath(Context context, File file) {
        try {
            String base = new File(getUpgradePath(context)).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only a version name with '-' after its first character gets a build date, taken from its
     * last 8 characters. Otherwise parsing the empty string throws, and any exception makes this
     * return true, so the server copy is treated as newer. Equal dates return false because
     * after() is strict.
     */
    public static boolean serverHaveLatestAPK(Context context, String serverApk) {
        // A local version name containing '-' ends with its build date (yyyyMMdd)
        String localApkFileName = "";
        String localApkBuildDate = "";
        try {
            localApkFileName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            if (localApkFileName.indexOf('-') > 0) {
                localApkBuildDate = localApkFileName.substring(localApkFileName.length()- 8) ;
            }
            String serverApkBuildDate = ApkInfo.getApkInfoFromName(serverApk).buildDate;
            SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd");
            Date dateLocal = sd.parse(localApkBuildDate);
            Date dateServer = sd.parse(serverApkBuildDate);
            return dateServer.after(dateLocal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * A softVersion starting with "HiCam" gives the four characters right after that prefix
     * (indexes 5 to 8) as the chip filter. A name starting with "himc" filters by the global
     * camera's name plus "_", not by deviceAttr's name. Any other device gets every ".sw" file,
     * and the result is sorted by name.
     */
    public static String[] getMatchedFirmware(Context context, Common.DeviceAttr deviceAttr) {
        String[] firmwares;
        if ( deviceAttr.softVersion.startsWith("HiCam") ) {
            String chip = deviceAttr.softVersion.substring(5, 9);
            firmwares = getLocalFirmwareByChip(context, chip);
        }else if (deviceAttr.name.startsWith("himc") ) {
            String prefix = GlobalData.CAMERA_DEVICE.deviceAttr.name+"_";
            firmwares = getLocalFirmwareByPrefix(context, prefix);
        }else {
            firmwares = getLocalAllFirmware(context);
        }
        Arrays.sort(firmwares);
        return firmwares;
    }

    /**
     * Sends one block as a complete HTTP request on a new socket, and reports progress as absolute
     * file offsets that begin at startPos.
     */
    public synchronized void uploadFirmware(File uploadFile, byte[] block, long startPos) {
        bCancelUpload = false;
        Socket socket = null;
        OutputStream outStream = null;
        ByteArrayInputStream inputStream = null;
        String response = null;
        try {
            socket = new Socket(GlobalData.CAMERA_DEVICE.ip, 80);
            socket.setSoTimeout(5 * 1000);
            outStream = socket.getOutputStream();
            // This text is never sent; it repeats the multipart header and closing boundary only
            // so that its length can go into Content-Length below.
            StringBuilder sbuilder = new StringBuilder();
            sbuilder.append("--------------------------0f063f014f74bfea");
            sbuilder.append("\r\n");
            sbuilder.append("Content-Disposition: form-data; name=\"filename\";");
            sbuilder.append(" filename=\"");
            sbuilder.append(uploadFile.getName());
            sbuilder.append("\"\r\n");
            sbuilder.append("Content-Type: application/octet-stream");
            sbuilder.append("\r\n\r\n");
            sbuilder.append("\r\n--------------------------0f063f014f74bfea");
            sbuilder.append("--\r\n");
            Log.d(TAG, "uploadFirmwares sbuilderLength: >>>3> " + sbuilder.length());
            // Content-Length is the block size plus the framing length; for a 1024-byte block it
            // is 1024 plus the combined length of the header and the closing boundary.
            String requestmethod = "POST /sd HTTP/1.1\r\n"
                    + "Host: "
                    + GlobalData.CAMERA_DEVICE.ip
                    + "\r\n"
                    + "User-Agent: curl/7.50.3\r\n"
                    + "Accept: */*\r\n"
                    + "Content-Length: "
                    + (block.length + sbuilder.length())
                    + "\r\n"
                    + "Expect: 100-continue\r\n"
                    + "Content-Type: multipart/form-data; boundary=------------------------0f063f014f74bfea\r\n\r\n";
            // The body follows the headers at once, without waiting for the "100 Continue" answer
            // that the Expect header requests.
            outStream.write(requestmethod.getBytes(Charset.defaultCharset()));
            String header = "--------------------------0f063f014f74bfea\r\n"
                    + "Content-Disposition: form-data; name=\"filename\"; filename=\""
                    + uploadFile.getName()
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
            byte[] data = header.getBytes(Charset.defaultCharset());
            outStream.write(data);
            byte[] endData = ("\r\n--------------------------0f063f014f74bfea"
                    + "--\r\n")
                    .getBytes(Charset.defaultCharset());

            inputStream = new ByteArrayInputStream(block);
            int length = 0;
            byte[] buffer;

            // Copies at most 1024 bytes per write; a 300-byte final block uses a 300-byte buffer
            // instead.
            if (block.length >= 1024) {
                buffer = new byte[1024];
            } else {
                buffer = new byte[block.length];
            }
            // startPos moves forward with each write, so progress keeps rising across blocks; both
            // values are cast to int for the listener.
            while (!bCancelUpload && (length = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, length);
                startPos += length;
                if (mUploadListener != null) {
                    mUploadListener.onUploading((int) uploadFile.length(), (int) startPos);
                }
            }
            // On cancel, the closing boundary is never written; the finally block still closes the
            // socket.
            if (bCancelUpload) {
                return;
            }
            outStream.write(endData);
            // Only the status line is read, and it is compared without regard to case against the
            // camera's 500 status text.
            PushbackInputStream inStream = new PushbackInputStream(socket.getInputStream());
            response = StreamTool.readLine(inStream);

            Log.d(TAG, "response:" + response);
            if ("http 1.1 500 error".equalsIgnoreCase(response)) {
                bCancelUpload = true;
                bUploadFailed = true;
            }

        } catch (RuntimeException e) {
            // Unchecked exceptions propagate up through getChunck to upload(), whose catch posts
            // MSG_UPLOAD_FAILED to the handler.
            throw e;
        } catch (Exception e) {
            // Checked failures, such as a refused connection or the 5-second read timeout, mark
            // the upload failed and stop the remaining blocks.
            e.printStackTrace();
            bCancelUpload = true;
            bUploadFailed = true;
        } finally {
            if (socket != null) {
                try {
                    if (outStream != null) {
                        outStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                    // A response after the byte that reaches the file length means the final block
                    // was sent, so the cancel flag is set to end getChunck's loop.
                    if (response != null && startPos == uploadFile.length()) {
                        bCancelUpload = true;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    bCancelUpload = true;
                }
            }
        }
    }

    /**
     * Reads up to length bytes at position and returns a trimmed copy near the end of the file; it
     * returns null at end of file or on an IOException. For example, a 10000-byte file read at
     * 8192 with length 4096 yields 1808 bytes.
     */
    private synchronized byte[] getBlock(Long position, File file, int length) {
        byte[] buffer = new byte[length];
        RandomAccessFile randomFile = null;
        int readsize = 0;
        try {
            randomFile = new RandomAccessFile(file, "r");
            randomFile.seek(position);
            readsize = randomFile.read(buffer);
            if (readsize == -1) {
                return null;
            } else if (readsize == buffer.length) {
                return buffer;
            } else {
                byte[] bufferCopy = new byte[readsize];
                System.arraycopy(buffer, 0, bufferCopy, 0, readsize);
                return bufferCopy;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (randomFile != null) {
                try {
                    randomFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * id is the number of bytes the device already holds, and blocksize is the block length; both
     * are parsed from strings, and a parse failure goes to the catch.
     */
    public synchronized void upload(File file, String id, String blocksize) {
        blockLength = Integer.parseInt(blocksize);
        uploadedCount = Long.parseLong(id);
        bUploadFailed = false;

        try {
            // Ceiling division: 10000 bytes with blocks of 4096 gives 2 remainder 1808, so 3
            // chunks. A block size of 0 throws ArithmeticException into the catch.
            if (0 == (file.length() % blockLength)) {
                chuncks = (int) (file.length() / blockLength);
            } else {
                chuncks = (int) (file.length() / blockLength + 1);
            }

            // getChunck returns the index after the last chunk it sent, so reaching chuncks means
            // every chunk was attempted.
            int start = getChunck(0, file);
            if (start >= chuncks && !bUploadFailed) {
                if (mUploadListener != null) {
                    mUploadListener.onUploadSuccess();
                }
            } else if (bUploadFailed || !bCancelUpload) {
                if (mUploadListener != null) {
                    mUploadListener.onUploadFailed();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(MSG_UPLOAD_FAILED);
        }
    }

    /**
     * Resumes from uploadedCount. With blockLength 4096 and uploadedCount 5000, i=2 is the first
     * chunk whose end exceeds 5000, so start=1 and offset=904. If uploadedCount is at or past
     * chuncks*blockLength, nothing matches and the passed-in start with offset 0 is used.
     */
    private synchronized int getChunck(int start, File uploadFile) {
        // Offset of the already uploaded bytes inside the first chunk to send
        long offset = 0;
        for (int i = 1; i <= chuncks; i++) {
            if (uploadedCount < (i * blockLength)) {
                start = i - 1;
                offset = uploadedCount - blockLength * start;
                break;
            }
        }

        // The first read starts exactly at uploadedCount (4096+904=5000 in the example) and stops
        // at the next block boundary, reading 3192 bytes.
        byte[] block = getBlock(start * blockLength + offset, uploadFile, (int) (blockLength - offset));
        uploadFirmware(uploadFile, block, uploadedCount);
        // After the first block, uploadedCount sits on a block boundary (5000+3192=8192), so later
        // reads can use whole blocks.
        uploadedCount += blockLength - offset;
        start += 1;
        // Later chunks are full blocks, except that getBlock trims the last one; uploadedCount can
        // then pass the file length, which ends the loop.
        while (start < chuncks && !bCancelUpload) {
            byte[] nextBlock = getBlock((long) (start * blockLength), uploadFile, blockLength);
            uploadFirmware(uploadFile, nextBlock, uploadedCount);
            uploadedCount += blockLength;
            start++;
            if (uploadedCount > uploadFile.length()) {
                break;
            }
        }

        return start;
    }

    /**
     * Progress callbacks pass the file length as max and the absolute bytes sent as progress, both
     * as int.
     */
    public interface UploadListener {
        void onUploading(int max, int progress);
        void onUploadSuccess();
        void onUploadFailed();
    }

    /**
     * Fetches info.json from the firmware server and returns its body, or null for any status
     * other than HTTP_OK.
     */
    public static String getServerInfo() {
        String url = SERVER_BASE_URL + SERVER_INFO_FILE;
        HttpResult res = HttpProxy.doHttpGetForContent(url);
        String info = null;
        if (res.statusCode == HttpResult.HTTP_OK) {
            info = res.content;
        } else {
            LogAgent.d(TAG, "getServerInfo() failed");
        }
        return info;
    }

    /**
     * Expects a JSON array of objects, each with a "name" string. A JSONException stops parsing
     * and returns the names collected before it, and an empty array gives an empty list.
     */
    public static List<String> parseServerFileList(String content) {
        List<String> fileList = new ArrayList<>();
        try {
            JSONArray jsonObjs = new JSONArray(content);
            if (jsonObjs.length() <= 0) {

            } else {
                for (int i = 0; i < jsonObjs.length(); i++) {
                    JSONObject jsonObj = jsonObjs.getJSONObject(i);
                    String filename = jsonObj.getString("name");
                    if (filename != null) {
                        fileList.add(filename);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return fileList;
    }

    /**
     * Queues a DownloadManager download from the firmware server into the upgrade folder and
     * returns its id. It returns -1 without queueing when the name resolves outside that folder,
     * and it deletes any existing file of that name first.
     */
    public static long download(Context context, String filename) {
        DownloadManager downloadManager = (DownloadManager) context.
                getSystemService(Context.DOWNLOAD_SERVICE);

        String url = SERVER_BASE_URL + filename;
        LogAgent.d(TAG, "download() from " + url);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        String downloadDest = getUpgradePath(context) + filename;
        File downloadFile = new File(downloadDest);
        if (!isInsideUpgradePath(context, downloadFile)) {
            LogAgent.d(TAG, "download() invalid file name: " + filename);
            return -1;
        }
        LogAgent.d(TAG, "download() to " + downloadDest);
        if (downloadFile.exists()) {
            downloadFile.delete();
        }
        request.setDestinationUri(Uri.fromFile(downloadFile));
        long downloadid = downloadManager.enqueue(request);
        LogAgent.d(TAG, "download() id: " + downloadid);
        return downloadid;
    }

    /**
     * Returns {bytes downloaded, total bytes} for the download id, or the default {0, 100} when
     * the query finds no row.
     */
    public static int[] getDownloadProgress(Context context, long id) {
        DownloadManager downloadManager = (DownloadManager) context.
                getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        /* Include only the download with the given ID. */
        query.setFilterById(id);

        int[] progress = {0, 100};
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                progress[0] = cursor.getInt(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                progress[1] = cursor.getInt(cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return progress;
    }

    /**
     * Cancels the download and removes it from the download manager.
     * @param context
     * @param id the ID of the download to remove
     * @return the number of downloads actually removed
     */
    public static int cancelDownload(Context context, long id) {
        DownloadManager downloadManager = (DownloadManager) context.
                getSystemService(Context.DOWNLOAD_SERVICE);

        return downloadManager.remove(id);
    }


    /**
     * Runs only for URIs whose encoded path ends in ".apk". NEW_TASK lets a context that is not an
     * Activity start the installer, and a device with no matching activity only logs the failure.
     */
    public static void installAPK(Context context, Uri uri) {

        if (uri.getEncodedPath().endsWith(".apk")) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(install);
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }
        }
    }
}
