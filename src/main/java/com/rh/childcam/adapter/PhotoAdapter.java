/*
 * Feeds a grid of camera media entries to an AdapterView and fetches their thumbnails. getView
 * binds each cell from mPathConList: it tags the photo view with the local path of the entry's
 * ".THM" thumbnail and the cell with the entry's own path, then sets the play and selection icons.
 * startTask runs one LoadImageTask per cell. On a background thread the task downloads the
 * thumbnail over HTTP unless a local copy exists, then posts to a handler that passes the cell
 * layout to the PhotoLoader. Most reads of mPathConList, and setFileList, take
 * HiDefine.mFileListLock; setFileList cancels every pending task before it swaps the list.
 */
package com.rh.childcam.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnelor.cameralib.file.LocalPathProvider;
import com.selnelor.cameralib.struct.HiDefine;
import com.selnelor.cameralib.ui.HiImageView;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.utils.LogAgent;
import com.rh.childcam.business.PhotoLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PhotoAdapter extends ArrayAdapter<HiDefine.PathConnection> {
    private static final String TAG = "PhotoAdapter";

    /**
     * Cell edge in dp; the constructor and addImage multiply it by the display density, so 115
     * becomes 230 px at density 2.0.
     */
    private static final int IMAGE_WIDTH_HEIGHT = 115;
    private static final int SELECT_X_POS = 2;
    private static final int SELECT_Y_POS = 2;
    private static final int TIME_TEXT_SIZE = 7;

    /**
     * getCount, getView, getItemId, startTask and clearAllBitmap read this field; the list handed
     * to the superclass constructor is not replaced by setFileList.
     */
    private List<HiDefine.PathConnection> mPathConList = null;
    private DisplayMetrics mDispalyMetrix = new DisplayMetrics();
    private LocalPathProvider mGetLocalPath;
    private Context mContext;
    /**
     * Holds tasks from construction until onPostExecute or cancelAllTasks. A cancelled AsyncTask
     * gets onCancelled rather than onPostExecute, so only cancelAllTasks's clear removes cancelled
     * tasks.
     */
    private Set<LoadImageTask> taskCollection = null;

    class ViewHolder {
        ImageView ivPhoto;
        ImageView ivPlayAble;
        ImageView ivSelectStatus;
        ImageView ivSyncStatus;
    }

    LinearLayout.LayoutParams paramsImgeView;
    RelativeLayout.LayoutParams paramsGrid;

    /**
     * While true, getView blanks each reused photo view after position 0 and evicts that entry
     * from the loader's memory cache.
     */
    private boolean bClearShow = true;

    private PhotoLoader imgLoader;

    /**
     * Blank view returned for out-of-range positions; it carries no tag, so getView never reuses
     * it as a cell.
     */
    private View staticView;



    public PhotoAdapter(Context context, int textViewResourceId, List<HiDefine.PathConnection> objects) {
        super(context, textViewResourceId, objects);
        mPathConList = objects;
        mContext = context;
        mDispalyMetrix = mContext.getResources().getDisplayMetrics();
        this.imgLoader = new PhotoLoader();
        this.mGetLocalPath = new LocalPathProvider(context);
        taskCollection = new HashSet<LoadImageTask>();

        paramsImgeView = new LinearLayout.LayoutParams((int) (IMAGE_WIDTH_HEIGHT * mDispalyMetrix.density),
                (int) (IMAGE_WIDTH_HEIGHT * mDispalyMetrix.density));
        paramsGrid = new RelativeLayout.LayoutParams((int) (IMAGE_WIDTH_HEIGHT * mDispalyMetrix.density),
                (int) (IMAGE_WIDTH_HEIGHT * mDispalyMetrix.density));
        staticView = new View(context);
    }

    public PhotoLoader getImgLoader(){
        return imgLoader;
    }

    public String getFirstPhotoTime(){
        if (mPathConList == null || mPathConList.isEmpty()) {
            return "";
        }
        // Only the first entry is read; the result is "" when the list is empty, the name is too
        // short or parsing fails.
        String temp = mPathConList.get(0).strPath;
        int index = temp.lastIndexOf("DCIM");
        // Skips "DCIM" and the one separator after it, then takes 17 characters, the exact length
        // of "yyyy_MM_dd_HHmmss"; a name without them is unparsable.
        if (index < 0 || temp.length() < index + 22) {
            return "";
        }
        String s = temp.substring(index + 5, index + 22);
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.CHINESE);
        String time = "";
        try {
            Date date = format.parse(s);
            SimpleDateFormat format1 = new SimpleDateFormat("yy-MM-dd HH:mm", Locale.CHINESE);
            time = format1.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Tasks are cancelled first so no running download is tied to a cell of the old list. No
     * notifyDataSetChanged is called here, so the caller must refresh the view.
     */
    public void setFileList(List<HiDefine.PathConnection> objects) {
        cancelAllTasks();
        synchronized(HiDefine.mFileListLock) {
            mPathConList = objects;
        }
    }

    boolean showCheckBox;
    private boolean isShowCheckBox;

    /**
     * Read only on the next getView, so callers refresh the adapter to apply it.
     */
    public void showCheckBox(boolean show) {
        isShowCheckBox = show;
    }

    public void release(){
        imgLoader.release();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Falls back to the recycled view or the blank staticView so the AdapterView still gets a
        // non-null View.
        if (position < 0 || mPathConList == null || position >= mPathConList.size()) {
            LogAgent.w(TAG, "PhotoAdapter view isNull: " + (convertView == null));
            return convertView== null ? staticView:convertView;
        }

        ViewHolder mHolder = null;
        // The shared blank view has no holder, so it is not reused for an item.
        if (convertView == null || convertView.getTag() == null) {
            mHolder = new ViewHolder();

            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_item_photo, null);

            convertView.setLayoutParams(paramsGrid);

            mHolder.ivPhoto = convertView.findViewById(R.id.ivPhotoSnail);
            mHolder.ivPhoto.setLayoutParams(paramsGrid);

            mHolder.ivPlayAble= convertView.findViewById(R.id.ivPlayAble);
            mHolder.ivSelectStatus = convertView.findViewById(R.id.ivSelectStatus);
            convertView.setTag(mHolder);

        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        String strName;
        HiDefine.PathConnection temp;
        // The list is checked again under the lock because setFileList may have swapped it since
        // the unlocked check above.
        synchronized(HiDefine.mFileListLock) {
            if (mPathConList == null || mPathConList.size() <= position) {
                return convertView;
            }
            temp = mPathConList.get(position);
            strName = temp.strPath;
        }

        // Swaps the last four characters for ".THM", so both "A.MP4" and "A.JPG" become "A.THM"; a
        // path under four characters throws StringIndexOutOfBoundsException.
        String thumbName = strName.substring(0,
                (strName.length() - ".THM".length()))
                + ".THM";
        String localName = mGetLocalPath.getImagePath(thumbName);
        // Ties the photo view to the local thumbnail path, so the loader can find which file the
        // cell now stands for.
        mHolder.ivPhoto.setTag(R.string.image_url, localName);
        // Position 0 is never cleared, so the first cell keeps its image across refreshes; the
        // cache key is the entry path, not the thumbnail name.
        if (this.bClearShow && position > 0) {
            mHolder.ivPhoto.setImageBitmap(null);
            imgLoader.removeBitmapMemoryCache(strName);
        }

        // Only names ending in ".JPG", in upper case, hide the play icon; anything else counts as
        // playable.
        if (strName.endsWith(".JPG")) {
            mHolder.ivPlayAble.setVisibility(View.GONE);
        } else {
            mHolder.ivPlayAble.setVisibility(View.VISIBLE);
        }

        if (isShowCheckBox) {
            mHolder.ivSelectStatus.setVisibility(View.VISIBLE);
        } else {
            mHolder.ivSelectStatus.setVisibility(View.GONE);
        }

        if (temp.bSelect) {
            mHolder.ivSelectStatus.setImageResource(R.drawable.cc_bg_photo_edit_cir_sel);
        } else {
            mHolder.ivSelectStatus.setImageResource(R.drawable.cc_bg_photo_edit_cir_un);
        }

        // Lets later code map a cell back to its entry path.
        convertView.setTag(R.string.origin_file, strName);
        return convertView;
    }

    @Override
    public int getCount() {
        if (mPathConList == null) {
            return 0;
        } else {
            return mPathConList.size();
        }

    }

    /**
     * Returns the entry's nPathID, or 0 when the list is null or the position is past its end.
     */
    @Override
    public long getItemId(int position) {
        synchronized(HiDefine.mFileListLock) {
            if (mPathConList != null && mPathConList.size() > position) {
                return mPathConList.get(position).nPathID;
            } else {
                return 0;
            }
        }
    }


    /**
     * Builds a cell in code instead of inflating a layout. It returns a 115 dp square
     * RelativeLayout whose children get ids 1 to 5; the later children draw above the earlier
     * ones.
     */
    private View addImage() {
        LinearLayout.LayoutParams paramsImgeView = new LinearLayout.LayoutParams((int) (IMAGE_WIDTH_HEIGHT * mDispalyMetrix.density),
                (int) (IMAGE_WIDTH_HEIGHT * mDispalyMetrix.density));

        HiImageView ivPhoto = new HiImageView(getContext());
        ImageView imageView = new ImageView(getContext());
        ivPhoto.setLayoutParams(paramsImgeView);
        imageView.setLayoutParams(paramsImgeView);
        ivPhoto.setBackgroundResource(R.drawable.cc_bg_common_default);
        ivPhoto.setPadding(1, 1, 1, 1);
        ivPhoto.setScaleType(ImageView.ScaleType.FIT_XY);


        RelativeLayout showLayout = new RelativeLayout(getContext());
        AbsListView.LayoutParams paramsShowLayout = new AbsListView.LayoutParams((int) (IMAGE_WIDTH_HEIGHT * mDispalyMetrix.density),
                (int) (IMAGE_WIDTH_HEIGHT * mDispalyMetrix.density));

        showLayout.setLayoutParams(paramsShowLayout);
        ivPhoto.setId(3);
        showLayout.addView(ivPhoto);

        ImageView ivSelectStatus = new ImageView(getContext());

        RelativeLayout.LayoutParams paramSelectImage = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramSelectImage.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramSelectImage.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // density is cast to int before the multiply, so at density 1.5 the margin is 2 px, not 3.
        paramSelectImage.topMargin = SELECT_Y_POS * (int) (mDispalyMetrix.density);
        paramSelectImage.rightMargin = SELECT_X_POS * (int) (mDispalyMetrix.density);
        ivSelectStatus.setLayoutParams(paramSelectImage);
        ivSelectStatus.setBackgroundResource(R.drawable.icon_select);
        imageView.setId(4);
        showLayout.addView(imageView);
        ivSelectStatus.setId(2);
        showLayout.addView(ivSelectStatus);

        ImageView ivPlayAble=new ImageView(getContext());
        TextView tvVideoTime = new TextView(getContext());

        ivPlayAble.setBackgroundResource(R.drawable.selector_play);
        RelativeLayout.LayoutParams paramPlayAble = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams paramsTime = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        paramPlayAble.addRule(RelativeLayout.CENTER_HORIZONTAL);
        paramPlayAble.addRule(RelativeLayout.CENTER_VERTICAL);

        paramsTime.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsTime.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        ivPlayAble.setLayoutParams(paramPlayAble);
        tvVideoTime.setTextColor(mContext.getResources().getColor(R.color.button_text_color));
        tvVideoTime.setBackgroundResource(R.drawable.video_time_bg);
        tvVideoTime.setLayoutParams(paramsTime);
        tvVideoTime.setTextSize(TIME_TEXT_SIZE);
        tvVideoTime.setGravity(Gravity.CENTER);

        tvVideoTime.setId(1);
        ivPlayAble.setId(5);
        showLayout.addView(ivPlayAble);
        showLayout.addView(tvVideoTime);


        return showLayout;
    }

    public void startTask(View vShowlayout, int position) {
        // The constructor already adds the task to taskCollection, even when the checks below stop
        // it from running.
        LoadImageTask task = new LoadImageTask(vShowlayout);
        try {
            // The path is read under the lock; the task gets its own String, so later changes to
            // the list do not change what it downloads.
            synchronized(HiDefine.mFileListLock) {
                if (mPathConList == null) {
                    return;
                }
                if (mPathConList.size() > position) {
                    String strPath = mPathConList.get(position).strPath;
                    task.execute(strPath);
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            LogAgent.d(TAG, "IllegalStateException");
        }
        return;
    }

    /**
     * Same as setClearShowNotFresh, but also redraws the cells so the new mode takes effect at
     * once.
     */
    public void setClearShow(boolean value) {
        bClearShow = value;
        notifyDataSetChanged();
        return;
    }

    public void updateSSID() {
        mGetLocalPath.setClearSSID();
    }

    public void setClearShowNotFresh(boolean value) {
        bClearShow = value;
        return;
    }

    public void removeBitmap(List<String> list) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); ++i) {
            imgLoader.removeBitmapMemoryCache(list.get(i));
        }
    }

    /**
     * Evicts cached bitmaps for a range of entries. The end is clamped to the list size: start 10
     * with count 5 on 12 entries removes 10 and 11. A start out of range or a count of zero or
     * less removes nothing.
     */
    public void clearAllBitmap(int startPos, int nNum) {
        synchronized (HiDefine.mFileListLock) {
            LogAgent.d(TAG, "clearAllBitmap: " + startPos + "  count: " + nNum);
            if (mPathConList == null) {
                return;
            }
            if (startPos < 0 || startPos >= mPathConList.size()) {
                return;
            }
            int nEnd = startPos + nNum;
            if (nEnd > mPathConList.size()) {
                nEnd = mPathConList.size();
            }
            for (int i = startPos; i < nEnd; ++i) {
                imgLoader.removeBitmapMemoryCache(mPathConList.get(i).strPath);
            }
        }
    }

    public void cancelAllTasks() {

        if (taskCollection != null) {
            for (LoadImageTask task : taskCollection) {
                // cancel(true) may interrupt the worker; the download loop also checks isCancelled
                // after each chunk.
                task.cancel(true);
            }
            taskCollection.clear();
        }
        // Clears the loader's pending decode work along with the tasks.
        imgLoader.clearDecodeData();

    }

    private class LoadImageTask extends AsyncTask<String, Void, Void> {

        private View mVShowlayout;
        /**
         * Created when the task is constructed, so its messages run on that thread's looper.
         * handleMessage reads nothing from the message and hands the loader the resources and this
         * task's cell layout.
         */
        private Handler decodeImghan = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                imgLoader.decodeSampledBitmapFromResource(mContext.getResources(),
                        (RelativeLayout) mVShowlayout);
            }
        };

        public LoadImageTask(View vShowlayout) {
            taskCollection.add(this);
            mVShowlayout = vShowlayout;
        }

        @Override
        protected Void doInBackground(String... params) {
            String uri = params[0];

            String thumbName = uri.substring(0, (uri.length() - ".THM".length()))
                    + ".THM";
            downloadImage(thumbName);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            taskCollection.remove(this);
        }

        private void downloadImage(String thumbName) {
            HttpURLConnection con = null;
            BufferedInputStream in = null;
            BufferedOutputStream out = null;
            // Without mounted external storage the task logs and ends; no download and no decode
            // message.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                String localFile = mGetLocalPath.getImagePath(thumbName);
                LogAgent.d(TAG, "LocalFileName = " + localFile);
                if (localFile != null) {
                    File imageFile = new File(localFile);
                    boolean bFileExist = imageFile.exists();
                    // When the file is already local, or the thumbnail path lacks the device's
                    // download path, the task skips the download and only asks for a decode.
                    if (bFileExist
                            || !thumbName
                                    .contains(GlobalData.CAMERA_DEVICE.getDownloadPath())) {
                        Message message = decodeImghan.obtainMessage();
                        message.obj = localFile;
                        decodeImghan.sendMessage(message);
                        LogAgent.d(TAG, localFile + " is exists");
                        return;
                    }

                    // download into a temporary file first, renamed once complete
                    boolean bFailed = false;
                    try {
                        URL url = new URL(thumbName);
                        con = (HttpURLConnection) url.openConnection();
                        // Gives up after 5000 ms connecting or 6000 ms without data; the exception
                        // is printed, the finally block still closes everything and the partial
                        // file is dropped below, so a later load downloads it again.
                        con.setConnectTimeout(5000);
                        con.setReadTimeout(6000);
                        con.setDoInput(true);
                        con.setDoOutput(true);
                        con.setUseCaches(false);
                        in = new BufferedInputStream(con.getInputStream());
                        // Data goes to "<local>.TMP" so a partial download never sits under the
                        // real thumbnail name.
                        String temp = localFile + ".TMP";
                        imageFile = new File(temp);
                        out = new BufferedOutputStream(
                                new FileOutputStream(imageFile));
                        byte[] b = new byte[1024];
                        // Logged only; HttpURLConnection gives -1 when the length is unknown, and
                        // the loop reads to end of stream either way.
                        int nFileLenght = con.getContentLength();
                        LogAgent.d(TAG, "nFileLenght = " + nFileLenght);
                        int nReadCount = 0;
                        while ((nReadCount = in.read(b)) != -1) {
                            out.write(b, 0, nReadCount);
                            // Each 1024-byte chunk is flushed before the cancellation check, so a
                            // break leaves only whole chunks in the temp file.
                            out.flush();
                            if (isCancelled()) {
                                LogAgent.d(TAG, "isCancelled");
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        bFailed = true;
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                            if (out != null) {
                                out.close();
                            }
                            if (con != null) {
                                con.disconnect();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // A cancelled task deletes the temp file and sends no decode message.
                    if (isCancelled()) {
                        if (imageFile.exists()) {
                            if (!imageFile.delete()) {
                                LogAgent.d(TAG, " delete "
                                        + imageFile.getAbsolutePath()
                                        + " failed");
                            }
                        }
                        return;
                    }
                    if (bFailed) {
                        // On success the temp file is renamed to the local thumbnail path; a
                        // failed rename is only logged.
                        imageFile.delete();
                    } else if (!imageFile.renameTo(new File(localFile))) {
                        LogAgent.d(TAG, "rename "
                                + imageFile.getAbsolutePath() + " failed");
                    }

                    // The ".THM" ending of the local path becomes ".JPG", giving the copy's target
                    // and the path put in the decode message.
                    thumbName = localFile.substring(0, (localFile.length() - ".THM".length()))
                            + ".JPG";
                    fileCopyRightWay(imageFile.getAbsolutePath(), thumbName);
                    LogAgent.d(TAG, "downloadImage  LocalFileName = "
                            + thumbName);
                    LogAgent.d(TAG, "downloadImage  imageFile.getAbsolutePath() = " + imageFile.getAbsolutePath());
                    // Sent on both the failed and the successful path, so the loader is asked to
                    // decode either way.
                    Message message = decodeImghan.obtainMessage();
                    message.obj = thumbName;
                    decodeImghan.sendMessage(message);
                    return;
                } else {
                    LogAgent.d(TAG, "LocalFileName is null");
                    return;
                }
            } else {
                LogAgent.d(TAG, "has no sdcard");
            }
        }

        /**
         * Copies a file byte for byte in 1024-byte chunks. Errors are printed, never
         * thrown; both streams are closed in finally, and the writer is flushed before closing.
         */
        private void fileCopyRightWay(String sourcePath, String targetPath) {
            FileInputStream fileReader = null;
            FileOutputStream fileWriter = null;
            try {
                fileReader = new FileInputStream(sourcePath);
                fileWriter = new FileOutputStream(targetPath);
                byte temp[] = new byte[1024];
                int readCount;
                while ((readCount = fileReader.read(temp)) != -1) {
                    fileWriter.write(temp, 0, readCount);
                }
            } catch (IOException e) {
                System.out.println(e.getMessage());
            } finally {
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException e) {
                        System.out.println(e.getMessage());
                    }
                }
                if (fileWriter != null) {
                    try {
                        fileWriter.flush();
                        fileWriter.close();
                    } catch (IOException e) {
                        System.out.println(e.getMessage());
                    }
                }
            }
        }

    }

}
