/*
 * Collects stateless static helpers: a Wi-Fi check and an SSID prefix test, seconds-to-clock
 * formatting, background playback of a raw sound, adding and stripping double quotes, choosing a
 * local storage folder, mapping between full-size and small remote file paths, and a two-byte
 * image header check. The storage and SSID helpers both branch on DeviceType.getCurrentDevice(),
 * and isCameraWifi strips quotes through removeDoubleQuote before testing.
 */
package com.selnelor.cameralib.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.selnelor.cameralib.R;
import com.selnelor.dashcam.utils.LogAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Utility {

    public static final String TAG = "Utility";

    public static final int SOUND_CAMERA_CLICK = R.raw.sound_camera_click;
    public static final int SOUND_VIDEO_RECORD = R.raw.sound_video_record;


    /**
     * Reports only whether the Wi-Fi radio is enabled, not which network is joined; the log tag is
     * the simple class name of the given context.
     */
    public static boolean isDeviceAvailable(Context ctx) {
        WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (!manager.isWifiEnabled()) {
            LogAgent.e(ctx.getClass().getSimpleName(), "isDeviceAvailable() WIFI Disabled");
            return false;
        }
        return true;
    }

    /**
     * Splits a count of seconds into hours, minutes and seconds by repeated division by 60; hours
     * are not wrapped, so 3725 gives 01:02:05 and 90000 gives 25:00:00.
     */
    public static String time2String(int time) {
        int s = time % 60;
        time /= 60;
        int m = time % 60;
        time /= 60;
        int h = time;

        return String.format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * Plays the sound on a new thread so the blocking prepare() call stays off the caller's
     * thread; the method returns at once and each call creates its own MediaPlayer.
     */
    public static void playSound(final Context ctx, final int music) {
        new Thread() {
            @Override
            public void run() {
                MediaPlayer player = new MediaPlayer();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                // The android.resource scheme with the package name and numeric resource id lets
                // setDataSource open a raw resource by URI.
                String path = String.format("android.resource://%s/%d", ctx.getPackageName(), music);
                try {
                    player.setDataSource(ctx, Uri.parse(path));
                    player.prepare();
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The completion listener never fires when preparation fails, so the player is
                    // released here.
                    player.release();
                }
            }
        }.start();
    }

    /**
     * Strips one pair of surrounding double quotes; a string without a quote at both ends comes
     * back unchanged, and null passes through.
     */
    public static String removeDoubleQuote(String src) {
        if (src == null) {
            return null;
        }
        if (src.startsWith("\"") && src.endsWith("\"")) {
            return src.substring(1, src.length() - 1);
        }
        return src;
    }

    /**
     * Adds surrounding double quotes unless both are already present, so repeated calls never nest
     * quotes.
     */
    public static String doubleQuote(String src) {
        if (src == null) {
            return null;
        }
        if (src.startsWith("\"") && src.endsWith("\"")) {
            return src;
        }
        return String.format("\"%s\"", src);
    }


    /**
     * Uses a per-device folder under external storage when it is mounted, otherwise the app's
     * internal files directory; SPORT_CAMERA and unlisted device types share ActionCam.
     */
    public static File getLocalDataPath(Context context) {
        File result = null;

        String exStorageState = Environment.getExternalStorageState();
        LogAgent.d(TAG, "exStorageState = " + exStorageState);
        if (exStorageState.equals(Environment.MEDIA_MOUNTED)) {
            File exStorageDir = Environment.getExternalStorageDirectory();
            switch (DeviceType.getCurrentDevice()) {
                case DRIVING_RECORD:
                    result = new File(exStorageDir, "DashCam");
                    break;
                case VR_CAMERA:
                    result = new File(exStorageDir, "VRCam");
                    break;
                case SPORT_CAMERA:
                default:
                    result = new File(exStorageDir, "ActionCam");
            }

            if (!result.exists()) {
                // A failed mkdir is only logged, so callers may receive a directory that does not
                // exist.
                if (!result.mkdir()) {
                    String absPath = result.getAbsolutePath();
                    LogAgent.d(TAG, absPath + " mkdir() failed");
                }
            }
        } else {
            result = context.getFilesDir();
        }

        return result;
    }

    /**
     * Quotes are stripped first so a quoted SSID still passes the prefix test; null and device
     * types outside the three listed give false.
     */
    public static boolean isCameraWifi(String ssid) {
        if (ssid == null) return false;
        ssid = removeDoubleQuote(ssid);
        switch (DeviceType.getCurrentDevice()) {
            case SPORT_CAMERA:
                if (ssid.startsWith("koool") || ssid.startsWith("koool"))
                    return true;
                else
                    return false;
            case DRIVING_RECORD:
                if (ssid.startsWith("koool"))
                    return true;
                else
                    return false;
            case VR_CAMERA:
                if (ssid.startsWith("koool"))
                    return true;
                else
                    return false;
            default:
                return false;
        }
    }


    // Maps a full-size file path to the path of its small counterpart.
    public static String getSmallFilePath(String filePath) {
        // Every occurrence of the folder names is rewritten, and only .MP4 names gain the _s
        // suffix, so a JPG keeps its file name and only its folder changes; paths naming neither
        // folder come back untouched.
        if (filePath.contains("EMR/") || filePath.contains("Movie/")) {
            //Big file: Movie/20150924CD2/HiCar_000019_20150924141819.MP4 EMR/XXXXXX.JPG
            //small file: Movie_s/20150924CD2/HiCar_000019_20150924141819_s.MP4 EMR_s/XXXXXX_s.JPG
            filePath = filePath.replace("EMR/", "EMR_s/").replace("Movie/", "Movie_s/").replace(".MP4", "_s.MP4");
        }
        return filePath;
    }

    // Maps a small file path back to the path of its full-size counterpart.
    public static String getBigFilePath(String filePath) {
        // Reverses getSmallFilePath, so Movie_s/D/A_s.MP4 becomes Movie/D/A.MP4.
        if (filePath.contains("EMR_s/") || filePath.contains("Movie_s/")) {
            //Big file: Movie/20150924CD2/HiCar_000019_20150924141819.MP4 EMR/XXXXXX.JPG
            //small file: Movie_s/20150924CD2/HiCar_000019_20150924141819_s.MP4 EMR_s/XXXXXX_s.JPG
            filePath = filePath.replace("EMR_s/", "EMR/").replace("Movie_s/", "Movie/").replace("_s.MP4", ".MP4");
        }
        return filePath;
    }

    // Checks the file's first two bytes for a known image header
    public static boolean checkImageRight(String filePath) {
        boolean isRight = false;
        FileInputStream is = null;
        try {
            is = new FileInputStream(filePath);

            // Reads at most two header bytes; an empty file reads -1 and returns false with an
            // empty filetype, and a one-byte file leaves the second byte at 0.
            byte[] b = new byte[2];
            String filetype = "";
            if (is.read(b) != -1) {
                StringBuffer buf = new StringBuffer();
                // Each byte is written as unsigned decimal without padding and the parts are
                // joined, so bytes 0x12 and 0x34 give "1852" and the int 1852; the cases below are
                // numbers built the same way.
                for (int i = 0; i < b.length; i++) {
                    int unsignedByte = (b[i] & 0xFF);
                    buf.append(Integer.toString(unsignedByte));
                }
                String filecode = buf.toString();
                int fileint = Integer.parseInt(filecode);
                // Only the jpg, png, gif and bmp cases set isRight; the other named types only
                // change the log line.
                switch (fileint) {
                    case 255216:
                        filetype = "jpg";
                        isRight = true;
                        break;
                    case 13780:
                        filetype = "png";
                        isRight = true;
                        break;
                    case 7173:
                        filetype = "gif";
                        isRight = true;
                        break;
                    case 6677:
                        filetype = "bmp";
                        isRight = true;
                        break;
                    case 7790:
                        filetype = "exe";
                        break;
                    case 7784:
                        filetype = "midi";
                        break;
                    case 8297:
                        filetype = "rar";
                        break;
                    case 8075:
                        filetype = "zip";
                        break;
                    default:


                        filetype = "unknown type: " + filecode;

                }
            }
            LogAgent.d(TAG, "checkImageRight filetype =  " + filetype + ", isRight = " + isRight);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return isRight;
    }


}
