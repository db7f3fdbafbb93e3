/*
 * Tracks the app's activities and turns their lifecycle into app-level events for registered
 * OnAppLifeListener objects. Activities and listeners are held through WeakReference, so being
 * tracked does not keep them from being collected. BaseActivity calls addActivity on create,
 * setTopActivity on resume, unsetTopActivity on pause and removeActivity on destroy. The first
 * activity added reports active, a resume with no top activity reports foreground, pausing or
 * removing the top activity reports background, and emptying the stack reports inactive. The
 * singleton reads the Application from AppContext when it is first built.
 */
package com.rh.childcam.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.selnelor.dashcam.utils.LogAgent;
import com.rh.childcam.utils.ReferenceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Stack;

/**
 * 对所开Activity栈进行管理
 */
public class MainActivityManager {
    private static final String TAG = "UIManager";

    /**
     * Ordered oldest first. Entries are removed only when addActivity or removeActivity matches a
     * live referent, so a cleared reference stays in place and still counts toward
     * getActivityCount and hasAlivedActivity.
     */
    private Stack<WeakReference<Activity>> mActivityStack;

    private ArrayList<WeakReference<OnAppLifeListener>> mListeners;

    /**
     * Null while the app is in the background.
     */
    private Activity mTopActivity = null;
    /**
     * Keeps the last resumed activity across onPause; it is cleared only when that activity is
     * removed.
     */
    private Activity mLastTopActivity = null;
    private Context mContext;

    private MainActivityManager() {
        mActivityStack = new Stack<WeakReference<Activity>>();
        mListeners = new ArrayList<WeakReference<OnAppLifeListener>>();

        // Null if AppContext.init has not run when the singleton is first built.
        mContext = AppContext.getInstance().getApplication();
    }

    private static class UIManagerHolder {
        /**
         * Holder-class idiom: the instance is built on the first getInstance call, under the JVM's
         * class-initialisation locking.
         */
        public final static MainActivityManager INSTANCE = new MainActivityManager();
    }

    public static MainActivityManager getInstance() {
        return UIManagerHolder.INSTANCE;
    }

    public Activity getTopActivity() {
        return mTopActivity;
    }

    /**
     * 顶部activity是否为当前的class
     * @param localClassName
     */
    public boolean isCurrentActivity(String localClassName){
        // getLocalClassName gives the class name relative to the package, so the argument must use
        // that same form; the result is false whenever no activity is in front.
        LogAgent.d(TAG, "isCurrentActivity?: cur:" + localClassName + "  top:" + (mTopActivity != null ? mTopActivity.getLocalClassName() : null)) ;
        if (mTopActivity != null) {
            return mTopActivity.getLocalClassName().equals(localClassName);
        }
        return false;
    }

    public Activity getLastTopActivity() {
        return mLastTopActivity;
    }

    /**
     * 堆栈中退到当前界面
     *
     * @param cur
     */
    public void finishActivityExcept(Activity cur) {
        // This loop only reads the stack; finish leads to removeActivity later through onDestroy,
        // not during the loop.
        for (WeakReference<Activity> ref : mActivityStack) {
            Activity a = ref.get();
            if (a == cur) {
                continue;
            } else {
                a.finish();
            }
        }
    }

    public void setTopActivity(Activity act) {
        if (act == null) {
            return;
        }
        // Foreground is reported only on the change from no top activity to one, so setting a new
        // top while another is still top does not notify again.
        boolean becomingFirst = (null == mTopActivity);
        mTopActivity = act;
        mLastTopActivity = act;
        if (becomingFirst) {
            notifyAppBecomingForground(act);
        }
    }

    public void unsetTopActivity(Activity act) {
        // Ignored when a different activity is already top, so a late pause cannot clear a newer
        // top activity.
        if (act == mTopActivity) {
            mTopActivity = null;
            notifyAppBecomingBg(act);
        }
    }

    /**
     * 添加Activity到堆栈
     */
    public void addActivity(Activity activity) {
        // Re-adding an activity that is already present moves it to the end of the stack instead
        // of storing it twice.
        int idx = this.indexOfActivity(activity);
        if (idx >= 0) {
            mActivityStack.remove(idx);
        }

        // Checked after the removal, so re-adding the only tracked activity empties the stack
        // first and reports active again.
        boolean becomingFirst = mActivityStack.isEmpty();
        mActivityStack.add(new WeakReference<Activity>(activity));
        if (becomingFirst) {
            notifyAppBecomingActive(activity);
        }
    }

    /**
     * 移除一个Activity
     */
    public void removeActivity(Activity act) {
        // Activities not in the stack are ignored. Removing the last one, while it is still top,
        // reports background and then inactive, in that order.
        int idx = this.indexOfActivity(act);
        if (idx >= 0) {
            mActivityStack.remove(idx);
            if (act == mTopActivity) {
                mTopActivity = null;
                notifyAppBecomingBg(act);
            }
            if (act == mLastTopActivity) {
                mLastTopActivity = null;
            }
            if (mActivityStack.isEmpty()) {
                notifyAppBecomingInactive(act);
            }
        }
    }

    /**
     * 结束指定的Activity
     */
    public void finishActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.finish();
    }

    /**
     * Finishes only the first live activity whose exact class matches; subclasses do not match.
     * When nothing matches, activity holds the last value read, which may be null or another
     * class, so the check after the loop stops a wrong finish.
     */
    public void finishActivity(Class<? extends Activity> activityClass) {
        Activity activity = null;
        for (int index = 0; index < mActivityStack.size(); index++) {
            activity = mActivityStack.get(index).get();
            if (activity != null) {
                if (activity.getClass().equals(activityClass)) {
                    break;
                }
            }
        }

        if (activity == null || !activity.getClass().equals(activityClass)) {
            return;
        }
        activity.finish();
    }

    /**
     * 结束所有Activity
     */
    public void finishAllActivity() {
        // Only calls finish; each entry leaves the stack later, when that activity's onDestroy
        // calls removeActivity.
        for (int index = 0; index < mActivityStack.size(); index++) {
            Activity activity = mActivityStack.get(index).get();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * 退出应用程序
     */
    public void exitApp() {
        // finishAllActivity runs first. Any later exception, such as one from a null mContext,
        // skips System.exit and is only logged.
        try {
            finishAllActivity();

            // 得到ActivityManager
            ActivityManager activityManager = (ActivityManager) mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);

            activityManager.killBackgroundProcesses(mContext.getPackageName());
            System.exit(0);
        } catch (Exception e) {
            LogAgent.e(TAG, "exit app err!!!!");
        }
    }

    public void addOnAppLifeListener(OnAppLifeListener listener) {
        if (listener == null) {
            return;
        }
        // Matching is done by ReferenceUtils; when it finds the listener, nothing is added, so a
        // listener is never registered twice.
        int idx = ReferenceUtils.indexofReferenceObject(mListeners, listener);
        if (idx < 0) {
            mListeners.add(new WeakReference<OnAppLifeListener>(listener));
        }
    }

    public void removeOnAppLifeListener(OnAppLifeListener listener) {
        if (listener == null) {
            return;
        }
        int idx = ReferenceUtils.indexofReferenceObject(mListeners, listener);
        if (idx >= 0) {
            mListeners.remove(idx);
        }
    }

    /**
     * Matches on a substring of the fully qualified class name, so "MainActivity" also matches any
     * class whose name contains it.
     */
    public boolean isActivityAlive(String activityClassName) {
        if (activityClassName == null) {
            return false;
        }
        for (WeakReference<Activity> ref : mActivityStack) {
            Activity a = ref.get();
            if (a == null) {
                continue;
            }
            String aName = a.getClass().getName();
            if (aName.contains(activityClassName)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAlivedActivity() {
        // Counts every entry, including references whose activity has been collected.
        return mActivityStack.size() > 0;
    }

    public int getActivityCount() {
        return mActivityStack.size();
    }


    /**
     * These notifiers call the live listeners in registration order on the caller's thread and
     * skip any that have been collected.
     */
    private void notifyAppBecomingActive(Activity act) {
        for (WeakReference<OnAppLifeListener> ref : mListeners) {
            OnAppLifeListener listener = ref.get();
            if (listener != null) {
                listener.onAppBecomingActive(act);
            }
        }
    }

    private void notifyAppBecomingForground(Activity act) {
        for (WeakReference<OnAppLifeListener> ref : mListeners) {
            OnAppLifeListener listener = ref.get();
            if (listener != null) {
                listener.onAppBecomingForground(act);
            }
        }
    }

    private void notifyAppBecomingBg(Activity act) {
        for (WeakReference<OnAppLifeListener> ref : mListeners) {
            OnAppLifeListener listener = ref.get();
            if (listener != null) {
                listener.onAppBecommingBackground(act);
            }
        }
    }

    private void notifyAppBecomingInactive(Activity act) {
        for (WeakReference<OnAppLifeListener> ref : mListeners) {
            OnAppLifeListener listener = ref.get();
            if (listener != null) {
                listener.onAppBecomingInactive(act);
            }
        }
    }

    /**
     * 得到指定的Activity在Activity栈中的位置，如果没有，返回-1
     */
    private int indexOfActivity(Activity activity) {
        // Compares by identity, so a null argument never matches and neither does a collected
        // entry.
        if (activity == null) {
            return -1;
        }
        for (int index = 0; index < mActivityStack.size(); index++) {
            Activity temp = mActivityStack.get(index).get();
            if (temp == activity) {
                return index;
            }
        }

        return -1;
    }
}
