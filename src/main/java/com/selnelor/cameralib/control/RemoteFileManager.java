package com.selnelor.cameralib.control;

import com.selnelor.cameralib.utils.StringParser;
import com.selnelor.cameralib.utils.net.HttpProxy;
import com.selnelor.cameralib.utils.net.HttpResult;
import com.selnelor.dashcam.utils.LogAgent;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 远程文件操作组织类
 */
public class RemoteFileManager {

    /**
     * CGI: /getdirfilecount.cgi
     *
     * @param hostIp   网络ip
     * @param dirType  目录类型
     * @return 指定目录中的所有文件数量
     */
    public static int getDirFileCount(String hostIp, String dirType) {
        // dirType goes into the query unencoded. The count is read from the reply's "count" key.
        String url = String.format("http://%s%s" + "/getdirfilecount.cgi?&-dir=%s",
                hostIp, "/cgi-bin/bk_camrea", dirType);
        return HttpProxy.doForIntByKey(url, "count");
    }


    /**
     * CGI: /getfilelist.cgi
     * 参数：文件序号起，文件序号止
     * 返回：文件列表,由文件路径组成
     *
     * @param start     起始序号
     * @param end       终止序号
     * @param hostIp    网络ip
     * @param fileList  文件路径列表
     */
    public static int getFileList(String hostIp, int start, int end, List<String> fileList) {
        // start and end are sent as given, as decimal numbers.
        String url = String.format("http://%s%s" + "/getfilelist.cgi?&-start=%d&-end=%d",
                hostIp, "/cgi-bin/bk_camrea", start, end);
        HttpResult httpResponse = HttpProxy.doHttpGetForContent(url);
        // A non-200 status logs the body and returns -1, so callers can tell it apart from the 0
        // returned for a malformed reply.
        if (httpResponse.statusCode != HttpResult.HTTP_OK) {
            LogAgent.e("getFileList", httpResponse.content);
            return -1;
        }
        try {
            // If the reply has no filePath array, getJSONArray throws before anything is added to
            // fileList, and the method returns 0.
            final JSONArray arryFileList = httpResponse.dataJso.getJSONArray("filePath");
            return StringParser.getStringList(arryFileList, fileList);
        } catch (JSONException e) {
            return 0;
        }
    }


    /**
     * 获得指定目录的文件列表
     * <p>
     * CGI: /getdirfilelist.cgi
     * 参数：-start:开始的索引值
     * -end:结束索引值
     * -dir:指定目录
     *
     * @param hostIp   网络ip
     * @param start    开始索引值
     * @param end      结束索引值
     * @param dirPath  指定的目录
     * @param fileList 返回的数据
     */
    public static int getDirFileList(String hostIp, String dirPath, int start, int end, List<String> fileList) {
        // The reply is handled as in getFileList: -1 for a non-200 status, and 0 when filePath is
        // missing.
        String url = String.format("http://%s%s" + "/getdirfilelist.cgi?&-dir=%s&-start=%d&-end=%d",
                hostIp, "/cgi-bin/bk_camrea", dirPath, start, end);

        HttpResult httpResponse = HttpProxy.doHttpGetForContent(url);
        if (httpResponse.statusCode != HttpResult.HTTP_OK) {
            LogAgent.e("getFileList", httpResponse.content);
            return -1;
        }
        try {
            final JSONArray arryFileList = httpResponse.dataJso.getJSONArray("filePath");
            return StringParser.getStringList(arryFileList, fileList);
        } catch (JSONException e) {
            return 0;
        }
    }


    /**
     * CGI: /getfileinfo.cgi?-name=
     * -name filename 请求指定文件的信息
     *
     * @param hostIp   网络ip
     * @param filepath 参看被返回的文件列表
     * @param info     信息
     * @return 请求结果
     */
    public static int getFileInfo(String hostIp, String filepath, Map<String, String> info) {
        // filepath is meant to be one of the paths returned by the list calls. The reply fields
        // are put into info.
        String url = String.format("http://%s%s" + "/getfileinfo.cgi?&-name=%s",
                hostIp, "/cgi-bin/bk_camrea", filepath);
        return HttpProxy.doForMap(url, info);
    }


    /**
     * 获取指定照片的详细信息
     *
     * @param hostIp 网络ip
     */
    public static int getPhotoVerboseFileInfo(String hostIp, String filepath, Map<String, String> info) {
        // Same request shape as getFileInfo, but it asks getverbosefileinfo.cgi for photo details.
        String url = String.format("http://%s%s" + "/getverbosefileinfo.cgi?&-name=%s",
                hostIp, "/cgi-bin/bk_camrea", filepath);
        return HttpProxy.doForMap(url, info);
    }


    /**
     * 获取指定视频的详细信息
     *
     * @param hostIp 网络ip
     */
    public static int getVideoVerboseFileInfo(String hostIp, String filepath, Map<String, String> info) {
        String url = String.format("http://%s%s" + "/getvideoverbosefileinfo.cgi?&-name=%s",
                hostIp, "/cgi-bin/bk_camrea", filepath);
        return HttpProxy.doForMap(url, info);
    }


    /**
     * 删除指定文件
     *
     * @param hostIp   网络ip
     * @param filePath 该文件路径为文件的全路径
     * @return 删除成功或者失败
     */
    public static int deleteFile(String hostIp, String filePath) {
        String url = String.format("http://%s%s" + "/deletefile.cgi?&-name=%s",
                hostIp, "/cgi-bin/bk_camrea", filePath);
        // filePath must be the full path. The result comes from doForSuccess.
        return HttpProxy.doForSuccess(url);
    }

    /**
     * CGI: /sdcommand.cgi
     * -format  格式化sd卡
     *
     * @param hostIp  网络地址
     * @param repInfo 返回的信息
     * @return 请求结果
     */
    public static int formatSdCard(String hostIp,final Map<String, String> repInfo) {
        // -format is a flag with no value. The reply fields are put into repInfo.
        String url = String.format("http://%s%s" + "/sdcommand.cgi?&-format",
                hostIp, "/cgi-bin/bk_camrea");
        return HttpProxy.doForMap(url, repInfo);
    }


    /**
     * 远程升级
     * <p>
     * CGI: /upgrade.cgi
     * 参数：无
     *
     * @param hostIp 网络ip地址
     */
    public static int upgrade(String hostIp) {
        String url = String.format("http://%s%s" + "/upgrade.cgi",
                hostIp, "/cgi-bin/bk_camrea");
        return HttpProxy.doForSuccess(url);
    }


    /**
     * 获取目录能力（capability）
     *
     * @param hostIp 网络地址
     */
    public static String getdircapability(String hostIp) {
        // The URL ends in a bare "?" with no parameters. The value is read from the "capability"
        // key.
        String url = String.format("http://%s%s" + "/getdircapability.cgi?",
                hostIp, "/cgi-bin/bk_camrea");
        return HttpProxy.doForStringByKey(url, "capability");
    }


    /**
     * 删除所有文件
     *
     * @param hostIp 网络地址
     */
    public static int deleteAllFiles(String hostIp) {
        String url = String.format("http://%s%s" + "/deleteallfiles.cgi?",
                hostIp, "/cgi-bin/bk_camrea");
        // Removes every file in one request, with no path given.
        return HttpProxy.doForSuccess(url);
    }

    /**
     * CGI: /checkupgradepktinfo.cgi
     * -model 相机型号
     * -softversion 软件版本号
     * -pktlen 软件包长度
     * 对要进行升级的软件参数进行比较
     *
     * @param hostIp      网络地址
     * @param model       相机型号
     * @param softversion 软件版本号
     * @param pktlen      软件包长度
     * @param infoMap     返回的信息
     */
    public static int checkupgradepktinfo(String hostIp, String model, String softversion, String pktlen, final Map<String, String> infoMap) {
        // pktlen is passed as a string, and model, softversion and pktlen all go into the query
        // unencoded.
        String url = String.format("http://%s%s" + "/checkupgradepktinfo.cgi?&-model=%s&-softversion=%s&-pktlen=%s",
                hostIp, "/cgi-bin/bk_camrea", model, softversion, pktlen);
        return HttpProxy.doForMap(url, infoMap);
    }
}
