/*
 * Process-wide holder for the Application, a Locale and one shared scheduled thread pool. The
 * instance is created lazily, but its fields stay null until init runs. init must therefore be
 * called once with the Application before any getter that dereferences app is used. Until then,
 * asyncExecute silently drops its tasks.
 */
package com.rh.childcam.main;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * 应用环境
 * 所有需要全局控制的应用级别的环境变量，都放在这里
 * 1、设置语言
 * 2、线程池
 */
public class AppContext {
    /**
     * 创建单利
     */
    public static AppContext getInstance() {
        return AppContextHolder.INSTANCE;
    }

    private AppContext() {

    }

    /**
     * The holder class is only loaded on the first getInstance call, so the JVM's
     * class-initialisation rules give lazy, thread-safe creation without locking.
     */
    private static class AppContextHolder {
        private static final AppContext INSTANCE = new AppContext();
    }

    private Application app;
    private Locale locale;
    private String language;

    public void init(Application app) {
        this.app = app;
        // Captures the locale at init time; afterwards only setLocale can change it, since the
        // field is private.
        locale = app.getResources().getConfiguration().locale;
        // Eight core threads are shared by the whole app; each is marked daemon, so pending tasks
        // do not keep the JVM alive.
        pool = Executors.newScheduledThreadPool(8, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        });
    }

    private ScheduledExecutorService pool;

    public void asyncExecute(Runnable runnable) {
        // Tasks passed before init, and null tasks, are dropped without any error.
        if (pool == null) {
            return;
        }
        if (runnable == null) {
            return;
        }
        pool.execute(runnable);
    }


    /**
     * get language and locale
     */
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        // A null locale is ignored and the previous value is kept.
        if (locale == null) {
            return;
        }
        this.locale = locale;
    }

    public String getLanguage() {
        return language;
    }

    public Application getApplication() {
        return app;
    }

    public Context getAppContext() {
        // Like the other getters that use app, this throws NullPointerException if init has not
        // run.
        return app.getApplicationContext();
    }

    /**
     * 得到一个File格式的数据目录
     *
     * @return the absolute path to application specific file directory.
     */
    public File getDataDir() {
        return app.getFilesDir();
    }

    /**
     * 得到一个String数据格式的数据目录的路径
     * 同getDataDir
     */
    public String getDataPath() {
        return app.getFilesDir().getAbsolutePath();
    }

    /**
     * 获得一个线程池服务，可以用来执行delayed任务或者定期执行的任务。
     */
    public ScheduledExecutorService getGlobalThreadPool() {
        return pool;
    }

    public String getApplicationName() {
        return app.getPackageName();
    }

    private boolean isStartApp = false;
    /**
     * When false, every BaseActivity created afterwards finishes all tracked activities and exits
     * the process in onCreate.
     */
    public boolean isNormal = true;

    public boolean isStartApp() {
        return isStartApp;
    }

    public void setStartApp(final boolean startApp) {
        isStartApp = startApp;
    }


}
