/*
 * Loads list thumbnails off the main thread and paints them through a Handler. Callers queue a
 * RelativeLayout with decodeSampledBitmapFromResource, and the first call starts a Timer that
 * ticks every 50 ms. Each tick takes the oldest queued layout, decodes its thumbnail, caches it in
 * an LruCache keyed by the layout's origin_file tag, and posts the layout with the file's duration
 * in seconds as arg1. The handler fetches the bitmap from the cache, sets it on child view id 3
 * and writes the duration into child view id 1. listAbsLock guards the queue, HiDefine.mBmpAbsLock
 * guards cache writes and handler reads, and a tick does nothing while bDecodeFinish is false.
 */
package com.selnelor.cameralib.file;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.LruCache;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnelor.cameralib.R;
import com.selnelor.cameralib.struct.HiDefine;
import com.selnelor.cameralib.ui.HiImageView;
import com.selnelor.cameralib.utils.DeviceType;
import com.selnelor.cameralib.utils.Utility;
import com.selnelor.dashcam.utils.LogAgent;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 此类提供的功能主要是缩略图的异步加载
 *
 */
@SuppressLint("HandlerLeak")
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    /**
     * Keys are origin_file paths; the size budget is counted in bytes of bitmap memory.
     */
    private LruCache<String, Bitmap> myLruCache;
    /**
     * Created lazily by the first queued layout and set back to null by release.
     */
    private Timer timer = null;
    /**
     * FIFO queue of layouts awaiting decode, shared between the caller's thread and the timer
     * thread.
     */
    private ArrayList<RelativeLayout> listRelative = new ArrayList<>();
    private static final Object listAbsLock = new Object();
    // true when the previous thumbnail has been handled and the next one may be decoded
    private boolean bDecodeFinish = true;

    /**
     * Handler() binds to the constructing thread's Looper, so the ImageLoader must be created on a
     * thread that has one, normally the UI thread, where handleMessage then runs.
     */
    private Handler handler = new Handler() {
        /**
         * Subclasses must implement this to receive messages.
         *
         * @param msg
         */
        @Override
        public void handleMessage(Message msg) {
            RelativeLayout relativeLayout;
            HiImageView hiImageView;
            synchronized (listAbsLock) {
                relativeLayout = (RelativeLayout) msg.obj;
                // Every early return in handleMessage still sets bDecodeFinish, so a missing
                // layout, view or cached bitmap never leaves the flag cleared.
                if (relativeLayout == null) {
                    bDecodeFinish = true;
                    return;
                }

                hiImageView = relativeLayout.findViewById(3);
                if(hiImageView == null) {
                    bDecodeFinish = true;
                    return;
                }
            }

            synchronized (HiDefine.mBmpAbsLock) {
                // The bitmap is looked up again by origin_file rather than carried in the message,
                // so an entry removed since decoding results in no image being set.
                Bitmap bitmap = getBitmapFromMemoryCache((String) relativeLayout.getTag(R.string.origin_file));
                if (bitmap == null) {
                    bDecodeFinish = true;
                    return;
                }
                hiImageView.setImageBitmap(bitmap);

                TextView tvTime = relativeLayout.findViewById(1);
                if (tvTime != null) {
                    //label time
                    DecimalFormat df = new DecimalFormat();
                    df.applyPattern("00");
                    StringBuilder strTime = new StringBuilder();
                    // arg1 is a duration in seconds: 3725 becomes 01:02:05, 125 becomes 02:05, and
                    // photos with 0 show 00:00.
                    if (msg.arg1 >= 3600) {
                        strTime.append(df.format(msg.arg1 / 60 / 60)).append(":").append(df.format((msg.arg1 % (60 * 60)) / 60)).append(":").append(df.format(msg.arg1 % 60));
                    } else {
                        strTime.append(df.format(msg.arg1 / 60)).append(":").append(df.format(msg.arg1 % 60));
                    }
                    tvTime.setText(strTime.toString());
                }

                bDecodeFinish = true;
            }
        }
    };

    /**
     * getByteCount needs API 12; the cache gets one eighth of the maximum heap, e.g. a 256 MB heap
     * allows about 32 MB of bitmaps.
     */
    @TargetApi(12)
    public ImageLoader() {
        // Maximum available memory for app
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        //Max used memory size
        final int cacheSize = maxMemory / 8;

        myLruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * Add data to memory cache
     *
     * @param strKey
     * @param bitmap
     */
    private void addBitmapToMemoryCache(String strKey, Bitmap bitmap) {
        // An existing entry wins, and the new bitmap is not cached.
        if (myLruCache.get(strKey) == null) {
            myLruCache.put(strKey, bitmap);
        }
    }

    /**
     * Remove memory cache data
     */
    public void removeBitmapMemoryCache(String strKey) {
        if (strKey == null) {
            return;
        }

        Bitmap bmp = myLruCache.get(strKey);
        if (bmp != null) {
            LogAgent.d(TAG, strKey);
            myLruCache.remove(strKey);
            // The bitmap is recycled right after removal, so callers must make sure no view still
            // displays it.
            bmp.recycle();
        }
    }

    /**
     * Get data from data cache
     *
     * @param strKey
     * @return
     */
    public Bitmap getBitmapFromMemoryCache(String strKey) {
        if (strKey == null) {
            return null;
        }

        return myLruCache.get(strKey);
    }

    /**
     * Decode data from original file
     *
     * @param res
     * @param vTag
     */
    public void decodeSampledBitmapFromResource(Resources res, RelativeLayout vTag) {
        synchronized (listAbsLock) {
            listRelative.add(vTag);
        }

        // Only one timer runs at a time, and later calls just enqueue; after release, the next
        // call starts a fresh timer and the remaining queue is processed.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new DecodeImageTimer(res), 0, 50);
        }
    }

    /**
     * Release timer
     */
    public void release() {
        // Cancelling leaves queued layouts in place; clearDecodeData is what empties the queue.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private class DecodeImageTimer extends TimerTask {
        private Resources mRes;

        public DecodeImageTimer(Resources rs) {
            mRes = rs;
        }

        /**
         * The action to be performed by this timer task.
         */
        @Override
        public void run() {
            if (bDecodeFinish == false)
                return;

            RelativeLayout vTag;
            synchronized (listAbsLock) {
                if (listRelative.size() == 0) { //list is empty
                    return;
                }
                // Clearing the flag and taking the head happen under the queue lock, so an enqueue
                // from another thread cannot interleave.
                bDecodeFinish = false;
                vTag = listRelative.get(0);
                listRelative.remove(0);
            }

            // Decoding runs on the timer thread, and Timer runs its ticks one at a time, so a slow
            // decode delays the ticks after it.
            getImageThumbnail(mRes, vTag);
        }
    }

    /**
     * Clear thumbnail data
     */
    public void clearDecodeData() {
        synchronized (listAbsLock) {
            listRelative.clear();
        }
    }

    /**
     * Get thumbnail data for the file shown in the layout
     *
     * @param vTag
     */
    private void getImageThumbnail(Resources res, RelativeLayout vTag) {
        if (vTag == null) {
            bDecodeFinish = true;
            return;
        }

        String filePath = (String) vTag.getTag(R.string.origin_file);
        // The flag is reset as soon as the path is read, so the next tick can take another layout
        // without waiting for the handler.
        bDecodeFinish = true;
        if (filePath == null) {
            return;
        }

        int nAttr = LocalPathProvider.getFileAttr(filePath);
        // A cache hit skips decoding and just posts the layout again with its duration.
        Bitmap bitmap = getBitmapFromMemoryCache(filePath);
        Message msg;
        if (bitmap != null) {
            msg = handler.obtainMessage();
            msg.obj = vTag;
            msg.arg1 = nAttr;
            handler.sendMessage(msg);
            return;
        }

        HiImageView hiImageView = vTag.findViewById(3);
        // The decode source is the image_url tag of view id 3, separate from the origin_file key
        // used for caching.
        String path = (String)hiImageView.getTag(R.string.image_url);
        if (path == null) {
            bDecodeFinish = true;
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        bitmap = null;
        String imagePath = path;
        // When that file is missing, the last four characters of path are replaced by the
        // extension found in filePath, e.g. ".../a.jpg" with a .JPG origin becomes ".../a.JPG";
        // for .LRV and .MP4, a 170x170 video frame is taken from the rebuilt path.
        if (!new File(path).exists()) {
            if (filePath.contains(".JPG")) {
                imagePath = path.substring(0, path.length() - ".JPG".length()) + ".JPG";
            } else if (filePath.contains(".DNG")) {
                imagePath = path.substring(0, path.length() - ".DNG".length()) + ".DNG";
            } else if (filePath.contains(".LRV")) {
                imagePath = path.substring(0, path.length() - ".LRV".length()) + ".LRV";
                bitmap = getVideoThumbnail(imagePath, 170, 170);
            } else if (filePath.contains(".MP4")) {
                imagePath = path.substring(0, path.length() - ".MP4".length()) + ".MP4";
                bitmap = getVideoThumbnail(imagePath, 170, 170);
            }
        }

        if(filePath.contains(".JPG")) {
            Utility.checkImageRight(imagePath);
        }

        // Video paths are excluded from bitmap decoding; the first decodeFile only reads bounds
        // and returns null.
        if (!imagePath.endsWith(".MP4") && !imagePath.endsWith(".LRV") && new File(imagePath).exists()) {
            bitmap = BitmapFactory.decodeFile(imagePath, options);
            options.inJustDecodeBounds = false;
            int heightRatio = options.outHeight;
            int widthRatio = options.outWidth;
            //Set the new picture size
            widthRatio = widthRatio / 160;
            heightRatio = heightRatio / 120;
            int size = 1;
            if (widthRatio < heightRatio)
                size = widthRatio;
            else
                size = heightRatio;
            size = (size > 0) ? size : 1;
            options.inSampleSize = size;
            try {
                bitmap = BitmapFactory.decodeFile(imagePath, options);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        if (bitmap == null) {
            // The placeholder is cached under filePath like a real thumbnail, so that file is not
            // decoded again while the entry stays in the cache.
            bitmap = BitmapFactory.decodeResource(res, R.drawable.pic_fail_img);
        }

        //Cache bitmap
        synchronized (HiDefine.mBmpAbsLock) {
            addBitmapToMemoryCache(filePath, bitmap);
        }
        msg = handler.obtainMessage();
        msg.obj = vTag;
        msg.arg1 = nAttr;
        handler.sendMessage(msg);
    }

    /**
     * Get video thumbnail data
     *
     * @param videoPath
     * @param width
     * @param height
     * @return
     */
    private Bitmap getVideoThumbnail(String videoPath, int width, int height) {
        Bitmap bitmap = null;
        DeviceType deviceType = DeviceType.getCurrentDevice();
        // Driving recorders get a first-frame grab scaled to size; sport cameras and every other
        // type get the platform micro thumbnail.
        switch (deviceType) {
            case SPORT_CAMERA: {
                bitmap = getSportCameraVideoThumbnail(videoPath, width, height);
                break;
            }
            case DRIVING_RECORD: {
                bitmap = getDrivingRecorderVideoThumbnail(videoPath, width, height);
                break;
            }
            default: {
                bitmap = getSportCameraVideoThumbnail(videoPath, width, height);
                break;
            }
        }
        return bitmap;
    }

    private Bitmap getSportCameraVideoThumbnail(String videoPath, int width,
                                                int height) {
        Bitmap bitmap = null;
        bitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
                Thumbnails.MICRO_KIND);
        // extractThumbnail center-crops the micro thumbnail to width x height and recycles the
        // input bitmap.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    private Bitmap getDrivingRecorderVideoThumbnail(String videoPath,
                                                    int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap tmpBitmap;
        try {
            retriever.setDataSource(videoPath);
            // Takes the frame at time 0 microseconds; any RuntimeException from the retriever
            // makes the method return null.
            tmpBitmap = retriever.getFrameAtTime(0);
        } catch (RuntimeException ex) {
            // Assume this is a corrupt video file.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException ex) {
                // Ignore failures while cleaning up.
            }
        }
        if (tmpBitmap == null) {
            return null;
        }
        // Each axis is scaled on its own, so the aspect ratio is not kept: a 1920x1080 frame
        // scaled to 170x170 uses about 0.089 and 0.157.
        float scaleX = (float) width / tmpBitmap.getWidth();
        float scaleY = (float) height / tmpBitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        Bitmap zoomBmp = Bitmap.createBitmap(tmpBitmap,
                0, 0, tmpBitmap.getWidth(),
                tmpBitmap.getHeight(), matrix, true);
        // The full-size frame is recycled once the scaled copy exists.
        tmpBitmap.recycle();
        return zoomBmp;
    }
}
