/*
 * Sends camera control requests as HTTP GETs to CGI scripts under /cgi-bin/bk_camrea on the given
 * host, and turns each reply into a Common.Result. Every public method builds a URL from the host,
 * that fixed path and a command word, then calls HttpProxy.doHttpGetForContent. A reply of HTTP_OK
 * gives returnCode 0, and HTTP_EXCEPTION gives returnCode -1. Any other status sets only
 * errorCode, read from the reply. executeCommand maps an integer action onto a command through the
 * cgiFilesParams table, and setWofkMode also records the requested mode in the shared static
 * IS_MODE_PHOTO.
 */
package com.selnelor.cameralib.control;

import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.net.HttpProxy;
import com.selnelor.cameralib.utils.net.HttpResult;
import com.selnelor.dashcam.utils.LogAgent;

/**
 * All members are static, so ip and IS_MODE_PHOTO are shared by every caller in the process.
 */
public class Command {

    /**
     * Each action code is an index into cgiFilesParams, which has 20 entries; codes 8 and 9 have
     * no named constant but still pass the range check and map to start and stop.
     */
    public static final int ACTION_RECORD_START = 0;
    public static final int ACTION_RECORD_STOP = 1;
    /**
     * 拍照
     */
    public static final int ACTION_PHOTO = 2;
    /**
     * 连拍
     */
    public static final int ACTION_BURST = 3;
    public static final int ACTION_TIMELAPSE_START = 4;
    public static final int ACTION_TIMELAPSE_STOP = 5;
    public static final int ACTION_TIMER_START = 6;
    public static final int ACTION_TIMER_STOP = 7;
    /**
     * 普通视频
     */
    public static final int ACTION_VIDEO_COMMON_START = 10;
    public static final int ACTION_VIDEO_COMMON_STOP = 11;
    /**
     * 循环视频
     */
    public static final int ACTION_VIDEO_LOOP_START = 12;
    public static final int ACTION_VIDEO_LOOP_STOP = 13;
    /**
     * 延时视频
     */
    public static final int ACTION_VIDEO_TIMELAPSE_START = 14;
    public static final int ACTION_VIDEO_TIMELAPSE_STOP = 15;
    /**
     * 视频快照
     */
    public static final int ACTION_VIDEO_SNAP_START = 16;
    public static final int ACTION_VIDEO_SNAP_STOP = 17;
    /**
     * 慢动作视频
     */
    public static final int ACTION_VIDEO_SLOW_START = 18;
    public static final int ACTION_VIDEO_SLOW_STOP = 19;

    /**
     * 命令的行为数值的边界值
     */
    public static final int ACTION_BUTT = 20;

    /**
     * The three command words are appended after -cmd= in the workmodecmd.cgi URLs.
     */
    public static final String ACTION_START = "start";

    public static final String ACTION_TRIGGER = "trigger";

    public static final String ACTION_STOP = "stop";

    public static String ip = "";

    /**
     * setWofkMode assigns this before sending its request, so it holds the requested mode even
     * when the camera rejects it or cannot be reached.
     */
    public static boolean IS_MODE_PHOTO;
    /**
     * One of these two values is sent as -workmode by setWofkMode.
     */
    public static final String MODE_PHOTO = "PHOTO";
    public static final String MODE_REC = "NORM_REC";
    /**
     * 各行为对应的cmd，按行为数值索引
     */
    static final String[] cgiFilesParams = {
            "/workmodecmd.cgi?&-cmd=" + ACTION_START,
            "/workmodecmd.cgi?&-cmd=" + ACTION_STOP,
            "/workmodecmd.cgi?&-cmd=" + ACTION_START,
            "/workmodecmd.cgi?&-cmd=" + ACTION_START,
            "/workmodecmd.cgi?&-cmd=" + ACTION_START,
            "/workmodecmd.cgi?&-cmd=" + ACTION_STOP,
            "/workmodecmd.cgi?&-cmd=" + ACTION_START,
            "/workmodecmd.cgi?&-cmd=" + ACTION_STOP,
            "/workmodecmd.cgi?&-cmd=" + ACTION_START,
            "/workmodecmd.cgi?&-cmd=" + ACTION_STOP,
            "/workmodecmd.cgi?&-cmd=" + ACTION_START,
            "/workmodecmd.cgi?&-cmd=" + ACTION_STOP,
            "/workmodecmd.cgi?&-cmd=" + ACTION_START,
            "/workmodecmd.cgi?&-cmd=" + ACTION_STOP,
            "/workmodecmd.cgi?&-cmd=" + ACTION_START,
            "/workmodecmd.cgi?&-cmd=" + ACTION_STOP,
            "/workmodecmd.cgi?&-cmd=" + ACTION_START,
            "/workmodecmd.cgi?&-cmd=" + ACTION_STOP,
            "/workmodecmd.cgi?&-cmd=" + ACTION_START,
            "/workmodecmd.cgi?&-cmd=" + ACTION_STOP, };


    /**
     * 按行为（拍照，录像等）发送对应的开始或停止命令。
     *
     * @param hostIp    网络地址
     * @param action    动作
     * @return result
     */
    public static Common.Result executeCommand(String hostIp, final int action) {
        Common.Result rlt = new Common.Result();
        // For an out-of-range action such as -1 or 20, nothing is sent and the Result is returned
        // with whatever its fields were given at construction.
        if ((action >= ACTION_BUTT) || (action < 0)) {//验证
            LogAgent.e("executeCommand", "Invalid command args");
            return rlt;
        }
        String url = String.format("http://%s%s%s", hostIp, "/cgi-bin/bk_camrea", cgiFilesParams[action]);
        HttpResult httpResponse = HttpProxy.doHttpGetForContent(url);
        if (httpResponse.statusCode == HttpResult.HTTP_OK) {
            rlt.returnCode = 0;
            rlt.errorCode = 0;
            return rlt; //好！ 已经成功了
        }
        rlt.returnCode = -1;
        // A connection failure returns here with returnCode -1 and errorCode left unset, so
        // callers cannot tell it apart by errorCode alone.
        if (httpResponse.statusCode == HttpResult.HTTP_EXCEPTION) {//连接服务器错误时直接跳出
            return rlt;
        }
        try {
            // The parse expects the reply body to begin with SvrFuncResult=" and takes the text
            // from index 15 up to the last quote; SvrFuncResult="-3" yields -3. A body with no
            // quote, null content or a non-numeric value throws and is caught below, giving
            // errorCode -1.
            int firstQuotationIndex = "SvrFuncResult=\"".length();
            int lastQuotationIndex = httpResponse.content.lastIndexOf("\"");
            String errorCode = httpResponse.content.substring(firstQuotationIndex,
                    lastQuotationIndex);
            rlt.errorCode = Integer.parseInt(errorCode);
        } catch (Exception e) {//发生未知错误
            rlt.errorCode = -1;
        }

        return rlt;
    }


    /**
     * 执行函数"按一下快门"的操作。
     *
     * @param hostIp 网络地址
     * @return result
     */
    public static Common.Result snapCommand(String hostIp) {
        Common.Result rlt = new Common.Result();

        // The trigger word is joined into the format string itself, so only host and CGI path fill
        // the two %s slots; the URL ends in -cmd=trigger.
        String url = String.format("http://%s%s" + "/workmodecmd.cgi?&-cmd="
                + ACTION_TRIGGER, hostIp, "/cgi-bin/bk_camrea");
        HttpResult httpResponse = HttpProxy.doHttpGetForContent(url);
        if (httpResponse.statusCode == HttpResult.HTTP_OK) {
            rlt.returnCode = 0;
            rlt.errorCode = 0;
            return rlt; //好！ 已经成功了
        }
        rlt.returnCode = -1;
        if (httpResponse.statusCode == HttpResult.HTTP_EXCEPTION) {//连接服务器错误时直接跳出
            return rlt;
        }
        try {
            int firstQuotationIndex = "SvrFuncResult=\"".length();
            int lastQuotationIndex = httpResponse.content.lastIndexOf("\"");
            String errorCode = httpResponse.content.substring(firstQuotationIndex,
                    lastQuotationIndex);
            rlt.errorCode = Integer.parseInt(errorCode);
        } catch (Exception e) {//发生未知错误
            rlt.errorCode = -1;
        }
        return rlt;
    }


    /**
     * 录像开始、停止
     *
     * @param cmd    start或者stop
     * @param hostIp 网络地址
     * @return result
     */
    public static Common.Result recordCommandStartOrStop(String hostIp, String cmd) {
        // cmd goes into the URL unchanged; the caller passes ACTION_START or ACTION_STOP. Unlike
        // executeCommand, the OK path sets only returnCode, and a parsed error sets only
        // errorCode, leaving returnCode at its initial value.
        Common.Result rlt = new Common.Result();

        String url = String.format("http://%s%s" + "/workmodecmd.cgi?&-cmd=%s", hostIp,
                "/cgi-bin/bk_camrea", cmd);
        HttpResult httpResponse = HttpProxy.doHttpGetForContent(url);

        if (httpResponse.statusCode == HttpResult.HTTP_OK) {//好！ 已经成功了
            rlt.returnCode = 0;
            return rlt;
        }
        if (httpResponse.statusCode == HttpResult.HTTP_EXCEPTION) {//连接服务器错误时直接跳出
            rlt.returnCode = -1;
            return rlt;
        }
        try {
            int firstQuotationIndex = "SvrFuncResult=\"".length();
            int lastQuotationIndex = httpResponse.content.lastIndexOf("\"");
            String errorCode = httpResponse.content.substring(firstQuotationIndex,
                    lastQuotationIndex);
            rlt.errorCode = Integer.parseInt(errorCode);
        } catch (Exception e) {//发生未知错误
            rlt.errorCode = -1;
        }
        return rlt;
    }


    /**
     * CGIs
     * /setworkmode.cgi PHOTO  设置摄影模式
     * /setworkmode.cgi NORM_REC 设置摄影模式
     *
     * @param hostIp   网络地址
     * @param modePhoto 是否是拍照工作模式
     * @return result
     */
    public static Common.Result setWofkMode(String hostIp, boolean modePhoto) {
        // Set before the request, whatever its outcome.
        IS_MODE_PHOTO = modePhoto;

        Common.Result rlt = new Common.Result();
        // true sends -workmode=PHOTO, false sends -workmode=NORM_REC.
        String url = String.format("http://%s%s" + "/setworkmode.cgi?&-workmode=%s", hostIp,
                "/cgi-bin/bk_camrea", modePhoto ? MODE_PHOTO : MODE_REC);

        HttpResult httpResponse = HttpProxy.doHttpGetForContent(url);
        if (httpResponse.statusCode == HttpResult.HTTP_OK) {//好！ 已经成功了
            rlt.returnCode = 0;
            return rlt;
        }
        if (httpResponse.statusCode == HttpResult.HTTP_EXCEPTION) {//连接服务器错误时直接跳出
            rlt.returnCode = -1;
            return rlt;
        }
        try {
            int firstQuotationIndex = "SvrFuncResult=\"".length();
            int lastQuotationIndex = httpResponse.content.lastIndexOf("\"");
            String errorCode = httpResponse.content.substring(firstQuotationIndex,
                    lastQuotationIndex);
            rlt.errorCode = Integer.parseInt(errorCode);
        } catch (Exception e) {//发生未知错误
            rlt.errorCode = -1;
        }
        return rlt;
    }


    /**
     * CGIs
     * /workmodecmd.cgi?&-cmd=trigger 触发当前摄影模式对应的动作
     * /workmodecmd.cgi?&-cmd=start   执行开启录像的命令
     * /workmodecmd.cgi?&-cmd=stop    执行停止录像的命令
     *
     * @param hostIp 网络地址
     * @param cmd    trigger， start或stop
     * @return result
     */
    public static Common.Result modeAction(String hostIp, String cmd) {
        // Accepts any command word (trigger, start or stop) and, on failure other than a
        // connection error, copies HttpResult.code into errorCode without parsing the body;
        // returnCode is not set on that path.
        Common.Result rlt = new Common.Result();
        String url = String.format("http://%s%s" + "/workmodecmd.cgi?&-cmd=%s", hostIp,
                "/cgi-bin/bk_camrea", cmd);
        HttpResult httpResponse = HttpProxy.doHttpGetForContent(url);

        if (httpResponse.statusCode == HttpResult.HTTP_OK) {//好！ 已经成功了
            rlt.returnCode = 0;
            return rlt;
        }

        if (httpResponse.statusCode == HttpResult.HTTP_EXCEPTION) {//连接服务器错误时直接跳出
            rlt.returnCode = -1;
            return rlt;
        }

        rlt.errorCode = httpResponse.code;
        return rlt;
    }
}
