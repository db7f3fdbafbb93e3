package com.rh.childcam.business;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selnelor.dashcam.R;
import com.selnelor.dashcam.utils.LogAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnail loader for the album grid (adapter_item_photo), with the API of the camera library's
 * ImageLoader. A queued item layout carries its file path as the origin_file tag (the cache key)
 * and its ivPhotoSnail view carries the local thumbnail path as the image_url tag. Thumbnails are
 * decoded one at a time on a worker thread and set on the main thread.
 */
public class PhotoLoader {
    private static final String TAG = "PhotoLoader";
    private static final int THUMB_SIZE = 170;

    private final LruCache<String, Bitmap> myLruCache;
    private final ArrayList<RelativeLayout> listRelative = new ArrayList<>();
    private ExecutorService worker;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Cache capacity is one eighth of the maximum heap, each entry weighed by its byte count.
     */
    public PhotoLoader() {
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        myLruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * Drops the bitmap cached under strKey. It is not recycled, since a row may still show it.
     */
    public void removeBitmapMemoryCache(String strKey) {
        if (strKey != null) {
            myLruCache.remove(strKey);
        }
    }

    /**
     * Queues the item layout for decoding; items are served in the order they were queued.
     */
    public void decodeSampledBitmapFromResource(final Resources res, RelativeLayout vTag) {
        synchronized (listRelative) {
            listRelative.add(vTag);
            if (worker == null) {
                worker = Executors.newSingleThreadExecutor();
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    decodeNext(res);
                }
            });
        }
    }

    /**
     * Forgets the queued items that are not decoded yet.
     */
    public void clearDecodeData() {
        synchronized (listRelative) {
            listRelative.clear();
        }
    }

    /**
     * Stops the worker; a later decode request starts a new one.
     */
    public void release() {
        synchronized (listRelative) {
            if (worker != null) {
                worker.shutdownNow();
                worker = null;
            }
        }
    }

    private void decodeNext(Resources res) {
        final RelativeLayout vTag;
        synchronized (listRelative) {
            if (listRelative.isEmpty()) {
                return;
            }
            vTag = listRelative.remove(0);
        }
        final String filePath = (String) vTag.getTag(R.string.origin_file);
        final ImageView ivPhoto = vTag.findViewById(R.id.ivPhotoSnail);
        if (filePath == null || ivPhoto == null) {
            return;
        }

        if (myLruCache.get(filePath) == null) {
            Bitmap bitmap = decodeThumbnail(filePath, (String) ivPhoto.getTag(R.string.image_url));
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(res, R.drawable.pic_fail_img);
            }
            if (bitmap != null) {
                myLruCache.put(filePath, bitmap);
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The row may have been reused for another file meanwhile.
                if (!filePath.equals(vTag.getTag(R.string.origin_file))) {
                    return;
                }
                Bitmap bitmap = myLruCache.get(filePath);
                if (bitmap != null) {
                    ivPhoto.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Decodes the local thumbnail; when it is missing, the file beside it with the original's
     * extension (a phone album file) is used, and a video gives its first frame.
     */
    private Bitmap decodeThumbnail(String filePath, String path) {
        if (path == null) {
            return null;
        }
        String imagePath = path;
        if (!new File(path).exists() && path.length() > 4 && filePath.length() > 4) {
            imagePath = path.substring(0, path.length() - 4) + filePath.substring(filePath.length() - 4);
            if (imagePath.endsWith(".MP4") || imagePath.endsWith(".LRV")) {
                return getVideoThumbnail(imagePath);
            }
        }
        if (!new File(imagePath).exists()) {
            return null;
        }
        // The first pass reads only the size; the sample size keeps the thumbnail near 160x120.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / 160, options.outHeight / 120));
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(imagePath, options);
        } catch (OutOfMemoryError e) {
            LogAgent.e(TAG, "decode " + imagePath + " failed");
            return null;
        }
    }

    private Bitmap getVideoThumbnail(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            Bitmap frame = retriever.getFrameAtTime(0);
            return frame == null ? null : ThumbnailUtils.extractThumbnail(frame, THUMB_SIZE, THUMB_SIZE,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to clean up further
            }
        }
    }
}
