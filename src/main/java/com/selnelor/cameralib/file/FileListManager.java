/*
 * Keeps two path lists for a media browser: one filled from the camera device page by page on
 * background threads, and one built from a local download folder. The camera list comes from
 * getImageUrl(int, String, boolean), whose thread reads the file count and the first page, posts
 * the list to the handler with what 7, and then lets getAllFileList read the remaining pages of
 * PAGE_FILE_COUNT. refresh checks the device on a thread and either keeps the list (loading the
 * rest) or resets it. bStopRunning is shared with the loader threads: setting it true and joining
 * them stops loading. Selection, deletion and cache cleanup work on these lists and on local
 * storage.
 */
package com.selnelor.cameralib.file;

import android.os.Handler;
import android.os.Message;

import com.selnelor.cameralib.struct.DirectoryBean;
import com.selnelor.cameralib.struct.HiDefine;
import com.selnelor.cameralib.struct.HiDefine.PathConnection;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.utils.LogAgent;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Map;

public class FileListManager {
	private static final String TAG = "FileListManager";
	/**
	 * Number of entries asked from the device per list call.
	 */
	private static final int PAGE_FILE_COUNT = 100;
	//remote path ID base
	private int 				mDVPathID;
	/**
	 * Camera-side list; each entry takes the next mDVPathID, which only ever increases here, so
	 * ids stay strictly ascending within the list, as splitHalfSort relies on.
	 */
	private ArrayList<PathConnection> mstrDVListFile = new ArrayList<PathConnection>();
	private Handler				mHandler;

	/**
	 * -1 means the count has not been read from the device since the last reset; deletions
	 * decrement it.
	 */
	private int					mFileCount = -1;
	/**
	 * Rebuilt from the local folder on each non-video getImageUrl call; ids are listing positions.
	 */
	private ArrayList<PathConnection> mstrPhotoListFile = new ArrayList<PathConnection>();
	/**
	 * Device-relative path passed from getFileInfo to its worker thread through this field.
	 */
	private String strFilePath = null;
	private Map<String, String>	mapFileInfo = null;
	private boolean			bGetAllFileList = false;
	/**
	 * True means no page loop should be running; the loop in getAllFileList sets it false while it
	 * runs and clears the list if it sees it true after a page.
	 */
	private boolean			bStopRunning = true;
	private Thread			mGetFilelist = null;
	private Thread			mGetImageUrl = null;

	/**
	 * Used as message.what for the result of the next refresh.
	 */
	private int mFreshState = -1;


	public final static int FILE_IMAGE = 0x01;
	public final static int FILE_VIDEO = 0x02;
	public final static int FILE_ALL = FILE_IMAGE | FILE_VIDEO;
	/**
	 * Leaves bStopRunning true after joining, so a later remainder fetch is allowed to start.
	 */
	public void exit(){

		bStopRunning = true;
		try {

			if (mGetFilelist != null)
				mGetFilelist.join();
			if (mGetImageUrl != null) {
				mGetImageUrl.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mGetFilelist = null;
		mGetImageUrl = null;
	}

	/**
	 * Callbacks fire before the matching list entry is removed, so the given index still names the
	 * entry whose thumbnail is dropped.
	 */
	public interface FileListManagerListener{
		/**
		 * remove all bitmap of the file list
		 */
		public void onRemoveAllBitmap();
		/**
		 * remove the bitmap which index is SPECIFIED by index
		 * @param index the index of the file List
         */
		public void onRemoveBitmap(int index);

	}
	private FileListManagerListener mFilelistManagerListen;

	public void setFileListManagerListen(FileListManagerListener listen){
		mFilelistManagerListen = listen;
	}
		/**
		 * fetch the rest of the file list when more files remain on the device.
		 */
	private void getRemainderFileList(String diretory){
		// Starts a loader only when the device holds more files than the list and no loader is
		// running.
		if(mFileCount > mstrDVListFile.size() && bStopRunning){
			getAllFileList(diretory);
		}
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	public  void refresh(int state,String diretory){
		mFreshState = state;
		getLastFile(diretory);
	}

	/**
	 * Waits for both loaders before clearing, so no thread appends to the list afterwards; needs a
	 * listener to have been set, since onRemoveAllBitmap is called directly.
	 */
	private void clearFileList(){

		bStopRunning = true;
		try {
			if (mGetFilelist != null)
				mGetFilelist.join();
			if (mGetImageUrl != null)
				mGetImageUrl.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mGetFilelist = null;
		mGetImageUrl = null;
		bStopRunning = false;
		mFilelistManagerListen.onRemoveAllBitmap();
		synchronized(HiDefine.mFileListLock) {
			mstrDVListFile.clear();
		}
		// -1 makes the next video getImageUrl call read the count from the device again.
		mFileCount = -1;
		bGetAllFileList = false;
	}

	/**
	 * Any type other than FILE_VIDEO, FILE_IMAGE and FILE_ALL included, acts on the local list;
	 * returns that list's size.
	 */
	public int setSelectStatusAll(int type, boolean bSelect){
		if(type == FILE_VIDEO) {
			for (int i = 0; i < mstrDVListFile.size(); i ++){
				mstrDVListFile.get(i).bSelect = bSelect;
			}
			return mstrDVListFile.size();
		}else{
			LogAgent.d(TAG, " mstrPhotoListFile.size() = " + mstrPhotoListFile.size());
			for (int i = 0; i < mstrPhotoListFile.size(); i ++){
				mstrPhotoListFile.get(i).bSelect = bSelect;
			}
			return mstrPhotoListFile.size();
		}
	}

	/**
	 * Walks backwards so removing entry i does not shift the entries still to visit; for camera
	 * entries it only registers the path for deletion at VM exit and leaves the list as is.
	 */
	public void deleteSelectFile(int type){
		if(type == FILE_VIDEO) {
			for (int i = mstrDVListFile.size() - 1; i >= 0; i--) {
				if (mstrDVListFile.get(i).bSelect) {
					new File(mstrDVListFile.get(i).strPath).deleteOnExit();
				}
			}
		} else {
			LogAgent.d(TAG, "mstrPhotoListFile.size() = " + mstrPhotoListFile.size() );
			for (int i = mstrPhotoListFile.size() - 1; i >= 0; i--){
				if(mstrPhotoListFile.get(i).bSelect){
					// delete the file and its *.THM thumbnail
					File f = new File(mstrPhotoListFile.get(i).strPath);
					if(f != null && f.exists()){
						if(!f.delete()){
							LogAgent.d(TAG, f.getAbsolutePath() + " delete failed");
						}
					}
					// Replaces the last four characters with ".THM", e.g. "/d/A.MP4" becomes
					// "/d/A.THM"; for a ".THM" entry this is the file just deleted, which the
					// exists check then skips.
					f = new File(mstrPhotoListFile.get(i).strPath.substring(0, mstrPhotoListFile.get(i).strPath.length() - ".THM".length()) + ".THM");
					if(f != null && f.exists()){
						if(!f.delete()){
							LogAgent.d(TAG, f.getAbsolutePath() + " delete failed");
						}
					}

					if(mFilelistManagerListen != null) {
						mFilelistManagerListen.onRemoveBitmap(i);
					}
					mstrPhotoListFile.remove(i);
				}
			}
		}
	}


/**
 * Collects selected paths (and their ids when arrayList is given) and sets each selected entry's
 * flag to bSelect, e.g. false to clear the selection while collecting; unselected entries are
 * untouched.
 */
public ArrayList<String> getSelectPath(int type, boolean bSelect, ArrayList<Integer> arrayList){
	ArrayList<String> selectList = new ArrayList<String>();
	if(type == FILE_VIDEO) {
		for (int i = 0; i < mstrDVListFile.size(); i ++){
			if(mstrDVListFile.get(i).bSelect){
				selectList.add(mstrDVListFile.get(i).strPath);
				if(arrayList != null){
					arrayList.add(mstrDVListFile.get(i).nPathID);
				}
				mstrDVListFile.get(i).bSelect = bSelect;
			}
		}
	}else{
		for (int i = 0; i < mstrPhotoListFile.size(); i ++){
			if(mstrPhotoListFile.get(i).bSelect) {
				selectList.add(mstrPhotoListFile.get(i).strPath);
				if (arrayList != null) {
					arrayList.add(mstrPhotoListFile.get(i).nPathID);
				}
				mstrPhotoListFile.get(i).bSelect = bSelect;
			}
		}
	}
	return selectList;
}

	/**
	 * Finds the index of the entry whose id equals key, or -1. Ids ascend by at least one per
	 * entry from a non-negative base, so an entry with id key cannot sit past index key, and the
	 * search is capped there. Example: ids [0,1,3,4,5], key 4: a[4] is 5, so the search runs over
	 * 0..4, mid 2 (id 3) moves low to 3, and mid 3 matches.
	 */
	private int splitHalfSort(ArrayList<PathConnection> a, int key){
		int high = a.size()-1, low=0, mid=(high+low)/2;

		if(a.size()-1 < key){
			high = a.size()-1;
		} else {
			high = key;
		}
		if(high < 0){
			return -1;
		}

		// ensure the key is matched.
		if(a.get(high).nPathID == key){
			return high;
		}
		low = 0;
		mid=(high+low)/2;

		LogAgent.d(TAG, (key - (a.get(high).nPathID - key)) + ":" + key + ":" + a.get(high).nPathID);
		while (low <= high){
			mid = (high + low) / 2;
			if (a.get(mid).nPathID == key) {
				return mid;
			}
			if (a.get(mid).nPathID < key) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}

		return -1;

	}

	//clear file in the cache
	public static int clearDownloadCache(){
		// Returns bytes freed or -1; the per-folder overload below discards its result.
		return clearCache("cache");
	}

	public void clearDownloadCache(String diretory){
		clearCache("cache/" + diretory);
	}
			
	/**
	 * The no-argument form accepts every name; the array form accepts names whose lower-cased form
	 * ends with any suffix, so suffixes must be lower case, e.g. "A.MP4" matches ".mp4".
	 */
	static class fileFilter implements FilenameFilter {
		private String[] mtype;
		private boolean bGetDir = false;

		public fileFilter(){
			bGetDir = true;
		}
		public fileFilter(String[] type){
			mtype = type;
		}
		@Override
		public boolean accept(File dir, String filename) {
			if(bGetDir){
				return true;
			} else {
				for(int i = 0; i < mtype.length; i++){
					if (filename.toLowerCase().endsWith(mtype[i]))
						return true;
				}
			}

			return false;
		}

	}
	/**
	 * Clears two levels under localDataPath: each entry of the folder is listed, its files deleted
	 * with their sizes summed, then the entry itself deleted. An entry that cannot be listed, such
	 * as a plain file, is deleted directly without counting its size. Returns -1 when there is no
	 * local path or the folder cannot be listed.
	 */
	private static int clearCache(String dir){
		if(GlobalData.localDataPath == null)
			return -1;
		int freeSize = 0;
		String path = GlobalData.localDataPath.getAbsolutePath() + "/" + dir;
		File folder = new File(path);
		fileFilter filter;
		// Every name ends with the empty suffix, so this filter accepts all files.
		String[] s = {""};
		String[] filelist = folder.list(new fileFilter());
		if(filelist== null){
			return -1;
		}
		for(int i = 0; i < filelist.length; i++){
			folder = new File(path + "/" + filelist[i]);
			filter = new fileFilter(s);
			String[] file = folder.list(filter);
			if(file == null){
				if(folder != null && folder.exists()){
					if(!folder.delete()){
						LogAgent.d(TAG, folder.getAbsolutePath() + " delete failed");
					}
				}
				continue;
			}
			for (int j=0; j<file.length; j++){
				File f =new File(path + "/" + filelist[i] + "/" + file[j]);
				if(f != null && f.exists()){
					// Size is read before deleting and counted even if the delete then fails.
					freeSize += (int)f.length();
					if(!f.delete()){
						LogAgent.d(TAG, f.getAbsolutePath() + " delete failed");
					}
				}
			}
			if(folder != null && folder.exists()){
				if(!folder.delete()){
					LogAgent.d(TAG, folder.getAbsolutePath() + " delete failed");
				}
			}
		}
		return freeSize;
	}


	/**
	 * get all file list path
	 */
	private void getAllFileList(final String diretory) {
		// Runs only once the device count is known and positive.
		if(mFileCount > 0) {
			LogAgent.d(TAG, "getAllFileList:" + mFileCount);
			mGetFilelist = new Thread() {
				@Override
				public void run() {
					ArrayList<String> strlistTmep = new ArrayList<String>();
					int readstart = mFileCount - mstrDVListFile.size();
					if(readstart <= 0)
						return;
					// Number of list calls, e.g. 250 remaining gives 3.
					int readcont = readstart / PAGE_FILE_COUNT + 1;
					String DownloadPath = GlobalData.CAMERA_DEVICE.getDownloadPath();
					GlobalData.CAMERA_DEVICE.isDownloadBigVideo();
					bStopRunning = false;
					while (readcont > 0) {
						// Full pages ask from the current size to size + PAGE_FILE_COUNT; the last
						// call ends at size + remaining % PAGE_FILE_COUNT - 1, using readstart as
						// reduced by the pages already read.
						int nfilecount = GlobalData.CAMERA_DEVICE.getDirFileList(mstrDVListFile.size(),
								(readcont > 1) ? mstrDVListFile.size() + PAGE_FILE_COUNT :
										mstrDVListFile.size() + readstart % PAGE_FILE_COUNT - 1, strlistTmep,diretory);
						LogAgent.d(TAG, "nfilecount = " + nfilecount);
						// A failed call ends loading and keeps the pages read so far.
						if (nfilecount == -1) {
							//failed
							LogAgent.d(TAG, "getFileList is failed");
							break;
						}
						String strFilePath;
						for (int i = 0; i < nfilecount; i++) {
							strFilePath = strlistTmep.get(i);
							PathConnection pathConnnection = new PathConnection();
							pathConnnection.strPath = DownloadPath + strFilePath;
							pathConnnection.nPathID = mDVPathID;
							mstrDVListFile.add(pathConnnection);
							mDVPathID++;
						}
						strlistTmep.clear();
						readstart -= nfilecount;
						readcont--;
						// A stop request seen after a page clears the list rather than leaving it
						// partly loaded.
						if(bStopRunning == true){
							mstrDVListFile.clear();
							break;
						}
					}
					// Set on every exit from the loop, so getRemainderFileList may start a new
					// loader later.
					bStopRunning = true;
				}
			};
			mGetFilelist.start();
		}
	}


	/**
	 * get the paths of the list entries that match the given filter.
	 * @param type unused
	 * @param list the file list to filter
	 * @param get 0x01:image files;0x02:non-image files;0x03:all files
	 * @return the matching paths.
	 */
	  public ArrayList<String> getImageUrl(int type, ArrayList<PathConnection> list, int get) {
		ArrayList<String> urllist = new ArrayList<String>();
	    	for (int i = 0; i < list.size(); i ++)
	    	{
	    		String strPath = list.get(i).strPath;
	    		// Suffix checks are case-sensitive, so only ".JPG" and ".DNG" count as images; any
	    		// other value of get yields an empty list.
	    		switch (get) {
					case FILE_IMAGE:
						// image model
						if(strPath.endsWith(".JPG") || strPath.endsWith(".DNG")){
							urllist.add(list.get(i).strPath);
						}
						break;
					case FILE_VIDEO:
						//video model
						if(!(strPath.endsWith(".JPG") || strPath.endsWith(".DNG"))){
							urllist.add(list.get(i).strPath);
						}
						break;
	    			case FILE_ALL:
		    			urllist.add(list.get(i).strPath);
		    			break;
					default:
	    	    	break;
	    		}
	    	}
		return urllist;
	  }
	/**
	 * get the directory list of the services
	 */
	public void getImageDirectory() {
		// The device reply is split on commas; each name becomes a bean whose id is its position,
		// the first one checked, and the list is posted with what 11. A null or empty reply posts
		// nothing.
		new Thread(){
			@Override
			public void run() {
				String directory = GlobalData.CAMERA_DEVICE.getdircapability();
				if(directory == null || ("").equals(directory)){
					return;
				}
				ArrayList<DirectoryBean> file = new ArrayList<DirectoryBean>();
				String[] s = directory.split(",");
				LogAgent.d(TAG, "directory = " + directory + ", s = " + s.toString());
				for(int i = 0; i< s.length; i++){
					DirectoryBean bean = new DirectoryBean();
					bean.setId(i+"");
					try{
						bean.setName(s[i]);
					}catch(Exception e){
						e.printStackTrace();
					}
					if(i == 0){
						bean.setChecked(true);
					}else{
						bean.setChecked(false);
					}
					file.add(bean);
				}
				if(mHandler != null){
					LogAgent.d(TAG, "size = " +file.size());
					Message message = mHandler.obtainMessage();
					message.what = 11;
					message.obj = file;
					mHandler.sendMessage(message);
				}
			}
		}.start();
	}

	/**
	 * get the file list: from the camera for the video type, otherwise from the phone
	 * @param ftype the type of the media item in the path
	 * @param diretory the directory to list
	 * @param ifThread whether to stop the running list threads and reset the list first
	 */
	public ArrayList<PathConnection> getImageUrl(int ftype, final String diretory, boolean ifThread) {
		// Same reset as clearFileList, but without notifying the listener.
		if(ifThread == true){
			bStopRunning = true;
			try {

				if (mGetFilelist != null)
					mGetFilelist.join();
				if (mGetImageUrl != null) {
					mGetImageUrl.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mGetFilelist = null;
			mGetImageUrl = null;
			bStopRunning = false;
			synchronized(HiDefine.mFileListLock) {
				mstrDVListFile.clear();
			}
			mFileCount = -1;
			bGetAllFileList = false;
		}
		if(ftype == FILE_VIDEO) {
			if(mFileCount > 0) {
				// A full page or the whole list already held: returns it without starting a
				// thread.
				if ((PAGE_FILE_COUNT <= mstrDVListFile.size()) || (mstrDVListFile.size() == mFileCount)) {
					return mstrDVListFile;
				}
				// Only the first call with a partial list starts a new load; later calls return
				// the list as it stands.
				if (bGetAllFileList == true) {
					return mstrDVListFile;
				} else {
					bGetAllFileList = true;
					LogAgent.d(TAG, "mstrDVListFile.size = " + mstrDVListFile.size());
				}
			}

			mGetImageUrl = new Thread() {
				@Override
				public void run() {
					ArrayList<String> strlistTmep = new ArrayList<String>();

					// When the count is zero or the read fails, the list is posted as it is with
					// what 7 and loading stops.
					if (mFileCount < 0) {
						mFileCount = GlobalData.CAMERA_DEVICE.getDirFileCount(diretory);
						if (mFileCount <= 0) {
							if (mHandler != null) {
								Message message = mHandler.obtainMessage();
								message.what = 7;
								message.obj = mstrDVListFile;
								mHandler.sendMessage(message);
							}
							return;
						}
					}
					int nfilecount = 0;
					int nStart = mstrDVListFile.size();
					LogAgent.d(TAG, "nStart = " + nStart + ", strDVListFile.size() = " + mstrDVListFile.size() + ", mFileCount = " + mFileCount);
					// The end index is capped at PAGE_FILE_COUNT - 1, e.g. from an empty list a
					// count of 250 asks 0..99, while a count of 40 asks 0..39.
					nfilecount = GlobalData.CAMERA_DEVICE.getDirFileList(nStart, ((mFileCount - mstrDVListFile.size() - 1) > PAGE_FILE_COUNT) ? (PAGE_FILE_COUNT - 1) : (mFileCount - mstrDVListFile.size() - 1), strlistTmep,diretory);
					if (nfilecount != -1) {
						LogAgent.d(TAG, "nFileCount = " + nfilecount);
						String DownloadPath = GlobalData.CAMERA_DEVICE.getDownloadPath();
						for (int i = 0; i < nfilecount; i++) {
							String strFilePath = strlistTmep.get(i);
							PathConnection pathConnnection = new PathConnection();
							pathConnnection.strPath = DownloadPath + strFilePath;
							pathConnnection.nPathID = mDVPathID;
							mstrDVListFile.add(pathConnnection);
							mDVPathID++;
						}
						if (mHandler != null) {
							Message message = mHandler.obtainMessage();
							message.what = 7;
							message.obj = mstrDVListFile;
							mHandler.sendMessage(message);
							// Further pages are requested only when a handler is set and the count
							// exceeds one page.
							if (mFileCount > PAGE_FILE_COUNT) {
								getAllFileList(diretory);
							}
						}
					}
					strlistTmep.clear();
				}
			};
			mGetImageUrl.start();
			// Returned at once while the thread fills it in; callers learn of new entries from the
			// what 7 message.
			return mstrDVListFile;
		} else {
			// The same list instance is cleared and refilled on each call; the folder is created
			// if it is missing.
			mstrPhotoListFile.clear();
			if(GlobalData.localDataPath == null){
				return mstrPhotoListFile;
			}
			String path = GlobalData.localDataPath.getAbsolutePath()  + "/download" + "/" + diretory;
			File folder = new File(path);
			if(!folder.exists()){
				if(!folder.mkdir()){
					LogAgent.d(TAG, folder.getAbsolutePath() + " mkdir failed");
				}
			}
			// Matched case-insensitively by fileFilter, so ".MP4" and ".JPG" names are listed too.
			String[] s = {".mp4",".jpg", ".lrv"};
			String[] filelist = folder.list(new fileFilter(s));
			if(filelist == null) {
				return mstrPhotoListFile;
			}
			path = folder.getAbsolutePath();
			for(int i = 0; i< filelist.length; i ++) {
				PathConnection pathConnnection = new PathConnection();
				pathConnnection.strPath = path+ "/" + filelist[i];
				pathConnnection.nPathID = i;
				mstrPhotoListFile.add(pathConnnection);
			}

			return mstrPhotoListFile;
		}
	}
	/**
	 * Removes only the first entry with an equal path; the file itself is left in place.
	 */
	public void deletePhotoFileList(String path){
		for (int i = 0; i < mstrPhotoListFile.size(); i ++){
			if(path.equals(mstrPhotoListFile.get(i).strPath)){
				mstrPhotoListFile.remove(i);
				break;
			}
		}
	}

	/**
	 * 
	 * @param path the invaild video file path
	 */
	public void deleteDVFileList(String path){
		// Removes only the first match, and lowers mFileCount so the count stays in step with the
		// list.
		LogAgent.d(TAG, path);
		for (int i = 0; i < mstrDVListFile.size(); i ++){
			if(path.equals(mstrDVListFile.get(i).strPath)){
				mstrDVListFile.remove(i);
				mFileCount -- ;
				break;
			}
		}
	}

	/**
	 * delete the file in the file list
	 * @param position the index of the file
     */
	public void deleteDVFileList(int position){
		// position is matched against entry ids, not used as a list index.
		int index = splitHalfSort(mstrDVListFile, position);
		if(index != -1) {
			if(mFilelistManagerListen != null) {
				mFilelistManagerListen.onRemoveBitmap(index);
			}

				mstrDVListFile.remove(index);

			mFileCount --;
		}
	}


	
	/**
	 * Posts with what = mFreshState and needs mHandler to be set. A negative or changed device
	 * count resets the list and posts true. With the same count, the device's last entry (index
	 * count - 1) is compared with the first list entry: a match posts false and loads any
	 * remainder, a mismatch resets and posts true. If that lookup does not return exactly one
	 * path, or the list is empty, nothing is posted.
	 */
	private void getLastFile(final String diretory) {
		new Thread() {
			@Override
			public void run() {
				int filecount = GlobalData.CAMERA_DEVICE.getDirFileCount(diretory);
				Message message = mHandler.obtainMessage();
				message.what = mFreshState;
				if(filecount < 0){
					clearFileList();
					message.obj = true;
					mHandler.sendMessage(message);
					return;
				}
				if (mFileCount != filecount) {
					message.obj = true;
					clearFileList();
					mHandler.sendMessage(message);
				} else {
					ArrayList<String> lastfilepath = new ArrayList<String>();
					if(mFileCount > 0) {
						GlobalData.CAMERA_DEVICE.getDirFileList(mFileCount - 1, mFileCount - 1, lastfilepath, diretory);
						if (lastfilepath.size() == 1 && mstrDVListFile.size() > 0) {
							if (!GlobalData.CAMERA_DEVICE.isDownloadBigVideo()
									&& lastfilepath.get(0).endsWith(".MP4")
									&& mstrDVListFile.get(0).strPath.contains(lastfilepath.get(0).substring(0, lastfilepath.get(0).length() - 3))) {
								message.obj = false;
								getRemainderFileList(diretory);
								mHandler.sendMessage(message);
							} else if (mstrDVListFile.get(0).strPath.contains(lastfilepath.get(0))) {
								message.obj = false;
								getRemainderFileList(diretory);
								mHandler.sendMessage(message);
							} else {
								message.obj = true;
								clearFileList();
								mHandler.sendMessage(message);
							}
						}
					}else{
						// A count of zero on both sides keeps the list and posts false.
						message.obj = false;
						getRemainderFileList(diretory);
						mHandler.sendMessage(message);
					}
				}
			}
		}.start();
	}


	/**
	 * Strips the download prefix and maps ".THM" and ".LRV" names to the ".MP4" with the same
	 * stem, e.g. "D/A.LRV" becomes "D/A.MP4". The query runs on a new thread but is joined, so the
	 * caller blocks until info is filled. Returns without filling info when the path is null or
	 * does not contain the download path.
	 */
	public  void getFileInfo(String path, Map<String, String> info){
		if(path == null || GlobalData.CAMERA_DEVICE.getDownloadPath() == null)
			return ;
		if(!path.contains(GlobalData.CAMERA_DEVICE.getDownloadPath()))
			return ;
		strFilePath = path.substring(GlobalData.CAMERA_DEVICE.getDownloadPath().length());
		// show the information of the matching .MP4 for .THM and .LRV files
		if(strFilePath.endsWith(".THM") || strFilePath.endsWith(".LRV")){
			strFilePath = strFilePath.substring(0, strFilePath.length() - ".MP4".length()) + ".MP4";
		}
		LogAgent.d(TAG, path);
		mapFileInfo = info;
		Thread thread = new Thread() {
			@Override
			public void run() {
				getFileInfoThread(mapFileInfo);
			}
		};
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads strFilePath, which getFileInfo sets before starting this thread.
	 */
	private void getFileInfoThread(Map<String, String> info) {
		LogAgent.d(TAG, strFilePath);
		GlobalData.CAMERA_DEVICE.getFileInfo(strFilePath, info);
	}
}
