/*
 * Single callback through which a downloader reports an event code and its data.
 */
package com.rh.childcam.business.appupgrade.interfaces;

public interface IAppDownLoader {
    public void onEvent(int event, Object data);    //接口数据接收回调
}
