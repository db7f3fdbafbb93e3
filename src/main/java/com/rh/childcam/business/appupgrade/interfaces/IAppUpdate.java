/*
 * Contract for an app updater: init, request a version check, start or stop a download, read the
 * newest version found, and uninit. Results return through two nested listeners.
 * OnCheckVersionListener gets a check event and a PVersionCheck, and OnInstallListener gets a
 * download or install stage and an int argument.
 */
package com.rh.childcam.business.appupgrade.interfaces;

import com.rh.childcam.business.appupgrade.PVersionCheck;

public interface IAppUpdate {
    //app更新初化
    public void init();

    /**
     * 请求检查是否有新版本
     */
    public void requstCheckUpdate(OnCheckVersionListener mListener);


    /**
     * 开启更新
     */
    public void startDownload(OnInstallListener mListener);

    /**
     * 停止下载
     */
    public void stopDownload();



    /**
     * 获取最新版本信息
     */
    public PVersionCheck getNewVersion();


    /**
     * app更新反初化
     */
    public void unInit();


    //更新监听
    public interface OnInstallListener {
        public static final int EID_INSTALL_DOWNLOADING = 0x1;//下载中
        public static final int EID_INSTALL_INSTALLING = 0x2;//安装中
        public static final int EID_INSTALL_INSTALL_FINAL = 0x3;//安装完成
        public static final int EID_INSTALL_FAILURE = 0x4;//安装失败

        /**
         * @param op:前为下载进度，后为安装阶段参数
         */
        public void onEvent(int event, int op);

    }


    //检查版本监听
    public interface OnCheckVersionListener {
        /**
         * UpgradeActivity keeps pv only for this event and treats the other two alike.
         */
        public static final int EID_CHECK_HAS_NEW = 0x1;//有新版本
        public static final int EID_CHECK_NO_NEW = 0x2;//没有新版本
        public static final int EID_CHECK_FAILURE = 0x3;


        public void onEvent(int event, PVersionCheck pv);
    }
}
