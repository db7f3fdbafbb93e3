/*
 * Backs a grid of thumbnails for PathConnection entries, building each cell in code with child
 * views found by fixed numeric ids. getView only sets visibility, tags and selection marks, and
 * may drop cached bitmaps; pictures are loaded through startTask. startTask runs a LoadImageTask
 * that works out the ".THM" path and downloads it over HTTP if it is not stored locally. The task
 * then hands a path to a Handler that decodes into the cell through ImageLoader. Most reads and
 * swaps of mPathConList happen under HiDefine.mFileListLock. Running tasks are tracked in
 * taskCollection and cancelled together by cancelAllTasks, which setFileList calls before swapping
 * the list.
 */
package com.selnelor.dashcam.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnelor.cameralib.file.ImageLoader;
import com.selnelor.cameralib.file.LocalPathProvider;
import com.selnelor.cameralib.struct.HiDefine;
import com.selnelor.cameralib.ui.HiImageView;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.R;
import com.selnelor.dashcam.utils.LogAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageAdapter extends ArrayAdapter<HiDefine.PathConnection> {
    private static final String TAG = "PhotoAdapter";
    /**
     * getCount, getView and getItemId read this field, so setFileList changes what the grid shows
     * without touching the list held by ArrayAdapter.
     */
    private List<HiDefine.PathConnection> mPathConList = null;
    private DisplayMetrics mDispalyMetrix = new DisplayMetrics();
    private Context mContext;
    private LocalPathProvider mGetLocalPath;
    private ImageLoader imgLoader;
    /**
     * Each LoadImageTask adds itself here in its constructor and removes itself in onPostExecute;
     * cancelAllTasks empties the whole set.
     */
    private Set<LoadImageTask> taskCollection;
    /**
     * When true, getView clears the picture, time text and cached bitmap of every row except
     * position 0.
     */
    private boolean bClearShow = true;
    /**
     * Cell side in dp, multiplied by display density; at density 2.0 a cell is 170 px square.
     */
    private final static int IMAGE_WIDTH_HEIGHT = 85;
    private final static int SELECT_X_POS = 2;
    private final static int SELECT_Y_POS = 2;
    private final static int TIME_TEXT_SIZE = 7;

    public ImageAdapter(Context context, int textViewResourceId, List<HiDefine.PathConnection> objects) {
        super(context, textViewResourceId, objects);
        mPathConList = objects;
        // Replaces the empty DisplayMetrics from the field initializer; addImage reads its
        // density.
        mDispalyMetrix = context.getResources().getDisplayMetrics();
        mContext = context;
        imgLoader = new ImageLoader();
        mGetLocalPath = new LocalPathProvider(context);
        taskCollection = new HashSet<LoadImageTask>();
    }
    public ImageLoader getImgLoader() {
        return imgLoader;
    }
    public void setFileList(List<HiDefine.PathConnection> mPathConList)
    {
        // Loads started for the old list are cancelled and ImageLoader's decode data cleared
        // before the new list is installed.
        cancelAllTasks();
        // The swap happens under the same lock that getView, getItemId, startTask and
        // clearAllBitmap hold while reading the list.
        synchronized (HiDefine.mFileListLock)
        {
            this.mPathConList = mPathConList;
        }
        return;
    }
    public void release()
    {
        imgLoader.release();
        return;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused cell keeps its child views; only a new one is built by addImage.
        if(convertView == null)
            convertView = addImage();
        HiDefine.PathConnection pathConnect;
        synchronized (HiDefine.mFileListLock) {
            LogAgent.d(TAG,"getView: synchronized : " + position + " data: " + ((mPathConList == null || mPathConList.size() <= position)? true:false));
            // A position beyond a null or shrunken list returns the cell without binding it.
            if (mPathConList == null || mPathConList.size() <= position) {
                return convertView;
            }
            pathConnect = mPathConList.get(position);
        }
        // child view ids are assigned in addImage()
        TextView timeTextView = convertView.findViewById(1);
        View playView = convertView.findViewById(5);
        View selectView = convertView.findViewById(2);
        View maskView = convertView.findViewById(4);
        HiImageView imageView = convertView.findViewById(3);

        String strFileName = pathConnect.strPath;         //根据position获取当前文件的名称
        // Replaces the last four characters with ".THM", e.g. "/DCIM/A001.MP4" becomes
        // "/DCIM/A001.THM", and a ".THM" path stays the same; a path shorter than four characters
        // throws StringIndexOutOfBoundsException.
        String strimgPath = strFileName.substring(0, strFileName.length() - ".THM".length()) + ".THM";
        imageView.setTag(R.string.image_url,mGetLocalPath.getImagePath(strimgPath));

        // Cached bitmaps are keyed by the entry's own path, not the ".THM" path. After clearing,
        // the cell stays blank until a load is started for it.
        if(bClearShow && position > 0)
        {
            imageView.setImageBitmap(null);

            imgLoader.removeBitmapMemoryCache(strFileName);
            timeTextView.setText("");
        }
        // The check is case-sensitive: only names ending in upper-case ".JPG" hide the play icon
        // and time text. Every other name shows both.
        if (strFileName.endsWith(".JPG")) {
            timeTextView.setVisibility(View.GONE);
            playView.setVisibility(View.GONE);
        } else {
            timeTextView.setVisibility(View.VISIBLE);
            playView.setVisibility(View.VISIBLE);
        }

        // A selected entry shows both the corner tick and the mask layer over the image.
        if(pathConnect.bSelect) {
            selectView.setVisibility(View.VISIBLE);
            maskView.setVisibility(View.VISIBLE);
        } else {
            selectView.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
        }
        convertView.setTag(R.string.origin_file, strFileName);                 //将获取的当前文件的原始名称存入tag中，方便上一层调用
        return convertView;
    }

    @Override
    public int getCount() {
        // Unlike getView and getItemId, this reads the list without taking the lock.
        if(mPathConList == null)
            return 0;
        return mPathConList.size();
    }

    @Override
    public long getItemId(int position) {
        synchronized (HiDefine.mFileListLock)
        {
            // Out-of-range positions report id 0.
            if(mPathConList == null || mPathConList.size() <= position)
                return 0;
            return mPathConList.get(position).nPathID;
        }
    }


    private View addImage()
    {
        // The image and the mask share these square params, so the mask exactly covers the
        // picture.
        LinearLayout.LayoutParams image_param = new LinearLayout.LayoutParams((int)(IMAGE_WIDTH_HEIGHT * mDispalyMetrix.density),
                (int)(IMAGE_WIDTH_HEIGHT * mDispalyMetrix.density));
        HiImageView imageview = new HiImageView(getContext());
        ImageView maskview = new ImageView(getContext());

        imageview.setLayoutParams(image_param);
        maskview.setLayoutParams(image_param);

        imageview.setBackgroundResource(R.drawable.pic_default_img);
        maskview.setBackgroundResource(R.drawable.mask_layer);
        imageview.setPadding(1, 1, 1, 1);
        imageview.setScaleType(ImageView.ScaleType.FIT_XY);

        RelativeLayout rl_parent = new RelativeLayout(getContext());
        // The root uses AbsListView.LayoutParams because it is the item view placed directly in
        // the list or grid.
        AbsListView.LayoutParams rl_param = new AbsListView.LayoutParams((int)(IMAGE_WIDTH_HEIGHT * mDispalyMetrix.density),
                (int)(IMAGE_WIDTH_HEIGHT * mDispalyMetrix.density));
        rl_parent.setLayoutParams(rl_param);

        imageview.setId(3);
        // The order of addView sets the stacking: image at the bottom, then mask, select icon,
        // play icon and time text on top.
        rl_parent.addView(imageview);

        ImageView selectview = new ImageView(getContext());
        RelativeLayout.LayoutParams select_param = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        select_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        select_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // density is cast to int before multiplying, so at density 1.5 the margin is 1 × 2 = 2 px,
        // and at 3.0 it is 6 px.
        select_param.topMargin = (int)mDispalyMetrix.density * SELECT_Y_POS;
        select_param.rightMargin = (int)mDispalyMetrix.density * SELECT_X_POS;
        selectview.setLayoutParams(select_param);
        selectview.setBackgroundResource(R.drawable.icon_select);

        maskview.setId(4);
        rl_parent.addView(maskview);

        selectview.setId(2);
        rl_parent.addView(selectview);

        ImageView playview = new ImageView(getContext());
        TextView timeview= new TextView(getContext());

        playview.setBackgroundResource(R.drawable.selector_play);
        RelativeLayout.LayoutParams play_param = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // The play icon is centred, and the time label is placed at the bottom-right.
        play_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        play_param.addRule(RelativeLayout.CENTER_VERTICAL);
        RelativeLayout.LayoutParams time_param = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        time_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        time_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        playview.setLayoutParams(play_param);


        timeview.setTextColor(mContext.getResources().getColor(R.color.button_text_color));
        timeview.setBackgroundResource(R.drawable.video_time_bg);
        timeview.setLayoutParams(time_param);
        timeview.setTextSize(TIME_TEXT_SIZE);
        timeview.setGravity(Gravity.CENTER);
        timeview.setId(1);

        // These ids must stay in step with the findViewById calls in getView.
        playview.setId(5);
        rl_parent.addView(playview);
        rl_parent.addView(timeview);
        return rl_parent;
    }

    /**
     * The Handler in LoadImageTask casts mVShowlayout to RelativeLayout, so callers must pass a
     * cell built by addImage.
     */
    public void startTask(View mVShowlayout,int position) {
        // The task registers itself in taskCollection here, even when the checks below return
        // without running it. Such an entry stays until cancelAllTasks clears the set.
        LoadImageTask task = new LoadImageTask(mVShowlayout);

        try {
            synchronized (HiDefine.mFileListLock) {
                if (mPathConList == null) {
                    return;
                }

                if (mPathConList.size() <= position) {
                    return;
                }

                String strPath = mPathConList.get(position).strPath;
                // The task receives the entry's own path and derives the ".THM" name itself.
                task.execute(strPath);
            }
        }
        catch(IllegalStateException e){
            e.printStackTrace();
            LogAgent.d(TAG, "IllegalStateException");
        }

    }


    public void setClearShow(boolean bClearShow) {
        this.bClearShow = bClearShow;
        // Redraws the grid with the new flag; setClearShowNotFresh only stores it, so it takes
        // effect at the next getView.
        notifyDataSetChanged();
    }

    public void updateSSID() {
        mGetLocalPath.setClearSSID();
    }

    public void setClearShowNotFresh(boolean bClearShow) {
        this.bClearShow = bClearShow;
    }

    public void removeBitmap(List<String> fileNames) {
        // A null list is ignored; names must be the entries' own paths, which are the cache keys
        // used in getView.
        if(fileNames == null)
        {
            return;
        }
        for(int i = 0; i < fileNames.size(); i++)
        {
            String strFileName = fileNames.get(i);
            imgLoader.removeBitmapMemoryCache(strFileName);
        }
        return;
    }

    public void clearAllBitmap(int firstVisibleItem, int visibleItemCount){
        synchronized (HiDefine.mFileListLock) {
            if (mPathConList == null) {
                return;
            }

            // A negative or too-large first index clears nothing.
            if (firstVisibleItem < 0 || firstVisibleItem >= mPathConList.size()) {
                return;
            }

            String strFileName = null;
            // The end is clamped to the list size; with 10 entries, first 8 and count 5, the loop
            // clears indices 8 and 9.
            for (int i = firstVisibleItem, end = (firstVisibleItem + visibleItemCount > mPathConList.size())? mPathConList.size() : firstVisibleItem + visibleItemCount;
                 i < end ; i++) {
                strFileName = mPathConList.get(i).strPath;
                imgLoader.removeBitmapMemoryCache(strFileName);
            }
        }
    }

    public void cancelAllTasks() {
        if (taskCollection != null) {
            for (LoadImageTask task : taskCollection) {
                // Tasks are cancelled with interruption allowed; cancelled tasks get onCancelled
                // rather than onPostExecute, so the clear below is what removes them.
                task.cancel(true);
            }
            taskCollection.clear();
        }
        // ImageLoader's decode data is cleared even when taskCollection is null.
        imgLoader.clearDecodeData();	//清除解码数据
    }

    /**
     * The download runs on the AsyncTask background thread; decoding is handed back through
     * decodeImghan.
     */
    private class LoadImageTask extends AsyncTask<String,Void,Void>{

        private View mVShowlayout;

        public LoadImageTask(View mVShowlayout)
        {
            super();
            taskCollection.add(this);
            this.mVShowlayout = mVShowlayout;
        }

        /**
         * The no-argument Handler binds to the Looper of the thread that builds the task, so
         * decoding runs on the thread that called startTask. handleMessage ignores msg.obj and
         * decodes into the cell from the resources and the layout alone.
         */
        private Handler decodeImghan = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                imgLoader.decodeSampledBitmapFromResource(mContext.getResources(),
                        (RelativeLayout)mVShowlayout);
            }
        };

        @Override
        protected Void doInBackground(String... params) {
            String strFileName = params[0];
            downloadImage(strFileName.substring(0, strFileName.length() - ".THM".length()) + ".THM");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            taskCollection.remove(this);
        }

        private void downloadImage(String strFileName)
        {
            String LocalFileName;
            BufferedInputStream in = null;
            BufferedOutputStream out = null;
            HttpURLConnection connection = null;
            File imageFile;
            boolean bFailed = false;

            // Without mounted external storage there is no download and no decode.
            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))	//判断sd卡是否存在
            {
                LogAgent.d(TAG, "has no sdcard");
                return;
            }
            LocalFileName = mGetLocalPath.getImagePath(strFileName);
            LogAgent.d(TAG, "LocalFileName = " + LocalFileName);
            if(LocalFileName == null)
            {
                LogAgent.d(TAG, "LocalFileName is null");
                return;
            }
            imageFile = new File(LocalFileName);

            // A download happens only when the local file is missing and the path contains the
            // camera's download path. Otherwise the else branch posts a decode for the local path,
            // whether or not that file exists.
            if(!imageFile.exists() && strFileName.contains(GlobalData.CAMERA_DEVICE.getDownloadPath()))
            {
                try{
                    URL url = new URL(strFileName);
                    connection = (HttpURLConnection)url.openConnection();
                    // Connecting may take up to 5 s, and each read may wait up to 6 s.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(6000);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    in = new BufferedInputStream(connection.getInputStream());//连接后立即获取输入流
                    // Bytes go to a ".TMP" file first, so the final local name appears only after
                    // a complete download and rename.
                    imageFile = new File(LocalFileName + ".TMP");
                    out = new BufferedOutputStream(new FileOutputStream(imageFile));//需要缓存的输出流
                    byte[] buf = new byte[1024];
                    int len = 0;

                    LogAgent.d(TAG, "nFileLenght = " + connection.getContentLength());

                    // Each chunk of up to 1024 bytes is flushed, and cancellation is checked after
                    // every chunk.
                    while((len = in.read(buf)) != -1)
                    {
                        out.write(buf,0,len);
                        out.flush();
                        if(isCancelled()){
                            LogAgent.d(TAG, "isCancelled");
                            break;
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    bFailed = true;
                }
                finally
                {
                    try{
                        if(in != null)
                            in.close();
                        if(out != null)
                            out.close();
                        if(connection != null)
                            connection.disconnect();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
                // On cancel or a failed download, the temporary file is deleted and no decode is posted.
                if(bFailed || isCancelled()){
                    if(imageFile.exists()) {
                        if(!imageFile.delete()) {
                            LogAgent.d(TAG," delete " + imageFile.getAbsolutePath() +" failed");
                        }
                    }
                    return;
                }

                // A failed rename is only logged, and the copy below still runs.
                if(!imageFile.renameTo(new File(LocalFileName))) {
                    LogAgent.d(TAG,"rename " + imageFile.getAbsolutePath() +" failed");
                }

                // For example, ".../A001.THM" becomes ".../A001.JPG"; the thumbnail is copied
                // under that name, and the ".JPG" path is the one posted for decoding.
                strFileName  = LocalFileName.substring(0, LocalFileName.length() - ".THM".length()) + ".JPG";

                fileCopyRightWay(LocalFileName, strFileName);
                LogAgent.d(TAG, "downloadImage  LocalFileName = " + strFileName);
                // imageFile still points to the ".TMP" path, because renameTo does not change the
                // File object.
                LogAgent.d(TAG, "downloadImage  imageFile.getAbsolutePath() = " + imageFile.getAbsolutePath());

                Message msg = decodeImghan.obtainMessage();
                msg.obj = strFileName;
                decodeImghan.sendMessage(msg);

            }
            else{
                Message msg = decodeImghan.obtainMessage();
                msg.obj = LocalFileName;
                decodeImghan.sendMessage(msg);
                // The "is exists" log also appears when the file is absent but the path lacks the
                // download path.
                LogAgent.d(TAG, LocalFileName + " is exists");
            }
            return;
        }

        /**
         * Copies bytes in 1024-byte chunks. Errors are printed and swallowed, so dst may be left
         * partial. The two streams are closed in separate try blocks, so a failure closing one
         * does not skip the other.
         */
        private void fileCopyRightWay(String src, String dst){
            FileInputStream fr = null;
            FileOutputStream fw = null;
            try {
                fr = new FileInputStream(src);
                fw = new FileOutputStream(dst);
                byte[] b = new byte[1024];
                int len = 0;
                while((len = fr.read(b)) != -1){
                    fw.write(b, 0, len);
                }
            } catch (IOException e1) {
                System.out.println(e1.getMessage());
            }finally {
                if(fr != null){
                    try {
                        fr.close();
                    } catch (IOException e2) {
                        System.out.println(e2.getMessage());
                    }
                }
                if(fw != null){
                    try {
                        fw.flush();
                        fw.close();
                    } catch (IOException e3) {
                        System.out.println(e3.getMessage());
                    }
                }
            }
        }
    }

}
