/*
 * Static helpers for a networked camera: each builds a CGI request URL from the host, a fixed
 * script prefix and query values, then hands it to HttpProxy and returns its result as it comes.
 * Getters return what doForBoolean, doForStringByKey or doForIntByKey yield, setters return the
 * int status from doForSuccess, and map getters fill a caller-supplied map through doForMap. Only
 * the battery and SD card queries parse the reply into Common objects. The factory reset skips
 * HttpProxy and writes a raw HTTP request to a socket. Values go into the query through
 * String.format with no encoding, so callers must pass text that is already valid in a query
 * string.
 */
package com.selnelor.cameralib.control;

import com.selnelor.cameralib.utils.Common;
import com.selnelor.cameralib.utils.net.HttpProxy;
import com.selnelor.dashcam.utils.LogAgent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;

/**
 * Has no state besides the log tag, so each call stands alone and calls can come in any order; the
 * only link between methods is the shared private socket helper.
 */
public class Setting {
    private static final String TAG = "Setting";

    /**
     * Returns null when the request fails; otherwise returns an object filled from the "capacity",
     * "charge" and "ac" keys, where a missing key leaves that field at its default.
     */
    public static Common.BatteryInfo getBatteryInfo(String ip) {
        String url = String.format("http://%s%s/getbatterycapacity.cgi?", ip, "/cgi-bin/bk_camrea");
        Map<String ,String> map = new TreeMap<String,String>();
        // -1 is the only status treated as failure here; any other value goes on to read the map.
        int ret = HttpProxy.doForMap(url, map);
        if (-1 == ret) {
            return null;
        }

        Common.BatteryInfo batteryInfo = new Common.BatteryInfo();

        String capacityStr = map.get("capacity");
        String chargeStr = map.get("charge");
        String acStr = map.get("ac");
        try {
            // Both flags are set before capacity is parsed, so a bad capacity string that throws
            // below still keeps the charging and AC flags already read.
            if (null != chargeStr) {
                batteryInfo.bCharging = chargeStr.equals("1");
            }

            if (null != acStr) {
                batteryInfo.bAC = acStr.equals("1");
            }

            if (null != capacityStr) {
                batteryInfo.capactiy = Integer.parseInt(capacityStr);

                // Clamps out-of-range values to 0 rather than to the nearest bound: "85" stays 85,
                // but "150" and "-3" both become 0.
                if (batteryInfo.capactiy > 100 || batteryInfo.capactiy < 0)
                {
                    batteryInfo.capactiy = 0;
                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric capacity such as "abc" also ends as 0, so 0 covers missing-range,
            // bad-format and real empty readings alike.
            batteryInfo.capactiy = 0;
        }

        return batteryInfo;
    }

    /**
     * Returns null on a failed request or an unknown status code; otherwise reads the state, the
     * free and total space in MB, and the partition count.
     */
    public static Common.SdCardInfo getSdState(String ip) {
        String url = String.format("http://%s%s/getsdstatus.cgi?", ip, "/cgi-bin/bk_camrea");
        Map<String ,String> map = new TreeMap<String, String>();
        int ret = HttpProxy.doForMap(url, map);
        if (-1 == ret) {
            LogAgent.d("Setting", "FAILURE == ret");
            return null;
        }

        Common.SdCardInfo sdState = new Common.SdCardInfo();

        String state = map.get("sdstatus");
        String free = map.get("sdfreespace");
        String total = map.get("sdtotalspace");
        String partitionnum = map.get("partitionnum");
        LogAgent.d(TAG, "state = " + state + ", free = " + free + ", total = " + total);

        // Device codes map to local states: "4" to 3, "1" to 0, "0" to 2. Any other code, or none,
        // returns null, just as a failed request does.
        switch (state == null ? "" : state) {
            case "4":
                sdState.sdState = Common.SD_STATE_ERROR;
                break;
            case "1":
                sdState.sdState = Common.SD_STATE_OK;
                break;
            case "0":
                sdState.sdState = Common.SD_STATE_NONE;
                break;
            default:
                sdState.sdState = Common.SD_STATE_ERROR;
                return null;
        }

        if (total != null) {
            // The reply carries a " MB" suffix, which is stripped before parsing: "2048 MB"
            // becomes 2048. These parses are not caught, so a non-numeric value throws
            // NumberFormatException to the caller, unlike the battery parsing.
            sdState.sdtotalspace = Integer.parseInt(total.replace(" MB", ""));
        } else {
            // -1 marks a missing field, which keeps it apart from a real 0; a 0 free value
            // triggers the full-card state below, while -1 does not.
            sdState.sdtotalspace= -1;
        }

        if (free != null) {
            sdState.sdfreespace = Integer.parseInt(free.replace(" MB", ""));
        } else {
            sdState.sdfreespace= -1;
        }

        // A full card ("0" or "0 MB" free) sets state 1. Runs after the switch and overrides its
        // state.
        if (sdState.sdfreespace == 0) {
            sdState.sdState = Common.SD_STATE_FULL;
        }

        if (partitionnum != null) {
            // Parsed as a plain integer with no suffix stripping, so "2" gives 2; a missing key
            // gives -1.
            sdState.partitionnum= Integer.parseInt(partitionnum);
        } else {
            sdState.partitionnum= -1;
        }

        return sdState;
    }

    public static String getSdprompt(String ip) {
        return HttpProxy.doForStringByKey(
                String.format("http://%s%s/getsdpromptinfo.cgi?", ip, "/cgi-bin/bk_camrea"),"sdPromptDesc");
    }

    /**
     * Reads for the given work mode, while the matching setters below always write to NORM_REC, so
     * a value read for another mode cannot be written back through them.
     */
    public static Boolean getFlipState(String ip, String workMode) {
        return HttpProxy.doForBoolean(
                String.format("http://%s%s/getcamparam.cgi?&-workmode=%s&-type=FLIP",
                        ip, "/cgi-bin/bk_camrea", workMode));
    }

    public static Boolean getLdcState(String ip, String workMode) {
        return HttpProxy.doForBoolean(
                String.format("http://%s%s/getcamparam.cgi?&-workmode=%s&-type=LDC",
                        ip, "/cgi-bin/bk_camrea", workMode));
    }

    public static Boolean getOsdState(String ip, String workMode) {
        return HttpProxy.doForBoolean(
                String.format("http://%s%s/getcamparam.cgi?&-workmode=%s&-type=OSD",
                        ip, "/cgi-bin/bk_camrea", workMode));
    }

    public static Boolean getVoSwitchState(String ip) {
        String strUrl = String.format("http://%s%s/getcamparam.cgi?&-workmode=NORM_REC&-type=BACK_REC",
                ip, "/cgi-bin/bk_camrea");
        LogAgent.d(TAG, "getVoSwitchState = " + strUrl);
        return HttpProxy.doForBoolean(strUrl);
    }

    public static int setVoSwitchState(String ip, String voswitch) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/setcamparam.cgi?" +
                        "&-workmode=NORM_REC&-type=BACK_REC&-value=%s", ip, "/cgi-bin/bk_camrea",
                voswitch));
    }

    /**
     * Sends the value string as given, so the caller chooses its exact form.
     */
    public static int setFlipState(String ip, String flip) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/setcamparam.cgi?" +
                        "&-workmode=NORM_REC&-type=FLIP&-value=%s", ip, "/cgi-bin/bk_camrea",
                flip));
    }

    public static int setLdcState(String ip, String ldc) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/setcamparam.cgi?" +
                        "&-workmode=NORM_REC&-type=LDC&-value=%s", ip, "/cgi-bin/bk_camrea",
                ldc));
    }

    public static int setOsdState(String ip, String osd) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/setcamparam.cgi?" +
                        "&-workmode=NORM_REC&-type=OSD&-value=%s", ip, "/cgi-bin/bk_camrea",
                osd));
    }

    public static Boolean getAudioEncode(String ip) {
        return HttpProxy.doForBoolean(
                String.format("http://%s%s/getcommparam.cgi?&-type=AUDIO",
                        ip, "/cgi-bin/bk_camrea"));
    }

    public static Boolean getKeyToneEncode(String ip) {
        return HttpProxy.doForBoolean(
                String.format("http://%s%s/getcommparam.cgi?&-type=KEYTONE",
                        ip, "/cgi-bin/bk_camrea"));
    }

    /**
     * Uses getworkmodeparam.cgi, a different script from getcamparam.cgi, so getLdcEncode and
     * getLdcState query LDC through separate endpoints.
     */
    public static Boolean getDisEncode(String ip) {
        return HttpProxy.doForBoolean(
                String.format("http://%s%s/getworkmodeparam.cgi?" +
                        "&-workmode=NORM_REC&-type=DIS", ip, "/cgi-bin/bk_camrea"));
    }

    public static Boolean getLdcEncode(String ip) {
        return HttpProxy.doForBoolean(
                String.format("http://%s%s/getworkmodeparam.cgi?" +
                        "&-workmode=NORM_REC&-type=LDC", ip, "/cgi-bin/bk_camrea"));
    }

    public static int setAudioEncode(String ip, String audio) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/setcommparam.cgi?" +
                "&-type=AUDIO&-value=%s", ip, "/cgi-bin/bk_camrea", audio));
    }

    public static int setKeyToneEncode(String ip, String keyTone) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/setcommparam.cgi?" +
                "&-type=KEYTONE&-value=%s", ip, "/cgi-bin/bk_camrea", keyTone));
    }

    public static int setDisEncode(String ip, String dis) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/setworkmodeparam.cgi?" +
                "&-workmode=NORM_REC&-type=DIS&-value=%s", ip, "/cgi-bin/bk_camrea", dis));
    }

    /**
     * Writes LDC through setworkmodeparam.cgi, while setLdcState writes it through
     * setcamparam.cgi; keep the getter and setter from the same pair together.
     */
    public static int setLdcEncode(String ip, String ldc) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/setworkmodeparam.cgi?" +
                "&-workmode=NORM_REC&-type=LDC&-value=%s", ip, "/cgi-bin/bk_camrea", ldc));
    }

    /**
     * A null map returns -1 with no request sent, the same value the callers above treat as a
     * failed doForMap call.
     */
    public static int getDeviceAttr(String ip, Map<String, String> deviceMap) {
        if (deviceMap == null) {
            return -1;
        }

        String url = String.format("http://%s%s/getdeviceattr.cgi?", ip, "/cgi-bin/bk_camrea");
        return HttpProxy.doForMap(url, deviceMap);
    }

    public static int setSystemTime(String ip, GregorianCalendar time) {
        if (time == null)
            return -1;

        // Builds 14 digits in year-month-day-hour-minute-second order. Calendar.MONTH counts from
        // 0, so March (index 2) is sent as "03"; HOUR_OF_DAY gives 24-hour time, so 9 pm is sent
        // as "21".
        String strTime = String.format("%04d%02d%02d%02d%02d%02d", time.get(Calendar.YEAR),
                time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
                time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE),
                time.get(Calendar.SECOND));
        return HttpProxy.doForSuccess(String.format("http://%s%s/setsystime.cgi?" +
                "&-time=%s", ip, "/cgi-bin/bk_camrea", strTime));
    }

    public static Boolean getTimeOsd(String ip) {
        return HttpProxy.doForBoolean(
                String.format("http://%s%s/getworkmodeparam.cgi?" +
                        "&-workmode=NORM_REC&-type=TIME_OSD", ip, "/cgi-bin/bk_camrea"));
    }

    public static int setTimeOsd(String ip, String timeOsd) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/setworkmodeparam.cgi?" +
                "&-workmode=NORM_REC&-type=TIME_OSD&-value=%s", ip, "/cgi-bin/bk_camrea", timeOsd));
    }

    /**
     * Returns nothing, and failures in the socket helper are only logged, so the caller cannot
     * tell whether the reset request was delivered.
     */
    public static void restoreFactorySettings(String ip) {
        setSocketNoReply("/reset.cgi?", ip);
    }

    /**
     * A null map returns -1 with no request sent.
     */
    public static int getWifi(String ip, Map<String, String> map) {
        if (map == null)
            return -1;

        String url = String.format("http://%s%s/getwifi.cgi?", ip, "/cgi-bin/bk_camrea");
        return HttpProxy.doForMap(url, map);
    }

    public static int setWifi(String ip, String ssid, String channel) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/setwifi.cgi?" +
                "&-wifissid=%s&-wifichannel=%s", ip, "/cgi-bin/bk_camrea", ssid, channel));
    }

    /**
     * Returns whatever doForIntByKey yields for the "value" key of the reply.
     */
    public static int getScreenBrightness(String ip) {
        return HttpProxy.doForIntByKey(String.format("http://%s%s/getcommparam.cgi?" +
                "&-type=SCREEN_BRIGHTNESS", ip, "/cgi-bin/bk_camrea"), "value");
    }

    public static int setScreenBrightness(String ip, String brightness) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/setcommparam.cgi?" +
                        "&-type=SCREEN_BRIGHTNESS&-value=%s", ip, "/cgi-bin/bk_camrea",
                brightness));
    }

    // Sends the request over a raw socket without waiting for a reply
    private static void setSocketNoReply(String url, String ip) {
        LogAgent.d(TAG, "strUrl = " + url);

        Socket socket = null;
        OutputStream out = null;

        try {
            // Opens a plain connection on port 80, matching the http URLs the HttpProxy methods
            // use.
            socket = new Socket(ip, 80);
            // The 6000 ms timeout applies only to reads, and this method never reads, so it does
            // not limit the connect or the write.
            socket.setSoTimeout(6000);
            out = socket.getOutputStream();

            String header = "Host: " + ip + "\r\n";
            // A raw HTTP/1.1 GET: the request line carries the same CGI prefix as the other URLs,
            // followed by the Host, Connection and User-Agent headers, and ends with the blank
            // line that closes the header block.
            String request = "GET " + "/cgi-bin/bk_camrea" + url + " HTTP/1.1" + "\r\n" + header
                    + "Connection: Keep-Alive" + "\r\n" + "User-Agent: HiCamera" + "\r\n" + "\r\n";
            out.write(request.getBytes(Charset.defaultCharset()));
        } catch (UnknownHostException e) {
            LogAgent.d(TAG, "strUrl = UnknownHostException");
            e.printStackTrace();
        } catch (IOException e) {
            LogAgent.d(TAG, "strUrl = IOException");
            e.printStackTrace();
        } finally {
            // Closes the socket even after a failed write; a failure while closing is only printed
            // and never reaches the caller.
            try {
                if (socket != null) {
                    socket.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getWorkMode(String ip) {
        return HttpProxy.doForStringByKey(String.format("http://%s%s/getworkmode.cgi?", ip, "/cgi-bin/bk_camrea"),
                "workmode");
    }

    public static String getCamNum(String ip) {
        return HttpProxy.doForStringByKey(String.format("http://%s%s/getcamnum.cgi?", ip, "/cgi-bin/bk_camrea"),
                "camnum");
    }

    public static String getPreviewCamId(String ip) {
        return HttpProxy.doForStringByKey(String.format("http://%s%s/getpreviewcamid.cgi?", ip, "/cgi-bin/bk_camrea"),
                "previewcamid");
    }

    /**
     * A null map returns -1 with no request sent; otherwise the result of doForMap is returned
     * unchanged.
     */
    public static int getWorkState(String ip, Map<String, String> stateMap) {
        if (stateMap == null)
            return -1;

        String url = String.format("http://%s%s/getworkstate.cgi?", ip, "/cgi-bin/bk_camrea");
        return HttpProxy.doForMap(url, stateMap);
    }

    /**
     * The mode string goes into the query as given, with no check against the modes the getters
     * use.
     */
    public static int setWorkMode(String ip, String workMode) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/setworkmode.cgi?&-workmode=%s",
                ip, "/cgi-bin/bk_camrea", workMode));
    }

    /**
     * Reads the "capability" key for a common (mode-independent) parameter; getCapability below is
     * the per-work-mode form.
     */
    public static String getCommCapability(String ip, String type) {
        return HttpProxy.doForStringByKey(
                String.format("http://%s%s/getcommparamcapability.cgi?&-type=%s", ip,
                        "/cgi-bin/bk_camrea", type),"capability");
    }

    public static String getCommParameter(String ip, String type) {
        return HttpProxy.doForStringByKey(
                String.format("http://%s%s/getcommparam.cgi?&-type=%s", ip,
                        "/cgi-bin/bk_camrea", type),"value");
    }

    /**
     * General form of the fixed common setters above, such as setAudioEncode or
     * setScreenBrightness, with the type passed in by the caller.
     */
    public static int setCommParameter(String ip, String type, String value) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/setcommparam.cgi?&-type=%s&-value=%s",
                ip, "/cgi-bin/bk_camrea", type, value));
    }

    public static String getCapability(String ip, String mode, String type) {
        return HttpProxy.doForStringByKey(
                String.format("http://%s%s/getcamparamcapability.cgi?" +
                        "&-workmode=%s&-type=%s", ip, "/cgi-bin/bk_camrea", mode,
                        type),"capability");
    }

    public static String getParameter(String ip, String mode, String type) {
        return HttpProxy.doForStringByKey(
                String.format("http://%s%s/getcamparam.cgi?&-workmode=%s&-type=%s",
                        ip, "/cgi-bin/bk_camrea", mode, type),"value");
    }

    /**
     * General form of the setcamparam.cgi setters; unlike setFlipState and the others, the work
     * mode is chosen by the caller instead of being fixed to NORM_REC.
     */
    public static int setParameter(String ip, String mode, String type, String value) {
        return HttpProxy.doForSuccess(
                String.format("http://%s%s/setcamparam.cgi?&-workmode=%s&-type=%s&-value=%s",
                        ip, "/cgi-bin/bk_camrea", mode, type, value));
    }

    /**
     * clientIp is sent as the -ip parameter; the host being addressed is the first argument.
     */
    public static int registerClient(String ip,String clientIp) {
        return HttpProxy.doForSuccess(
                String.format("http://%s%s/client.cgi?&-operation=register&-ip=%s",
                        ip, "/cgi-bin/bk_camrea", clientIp));
    }


    /**
     * Same host and parameter order as registerClient, with only the operation value changed.
     */
    public static int unregisterClient(String ip,String clientIp) {
        return HttpProxy.doForSuccess(
                String.format("http://%s%s/client.cgi?&-operation=unregister&-ip=%s",
                        ip, "/cgi-bin/bk_camrea", clientIp));
    }

    /**
     * The only method that sends through doForSuccessCC instead of doForSuccess, so its status
     * comes from that other call.
     */
    public static int setAccessAlbum(String ip, boolean enable)
    {
        return HttpProxy.doForSuccessCC(String.format("http://%s%s/setaccessalbum.cgi?&-enable=%d",
                ip, "/cgi-bin/bk_camrea", enable?1:0));
    }

    /**
     * The int is written with %d as a decimal number, so any value, including 0 or a negative one,
     * is sent as given.
     */
    public static int setScreenAutoSleep(String ip, int time) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/setscreenautosleep.cgi?&-time=%d",
                ip, "/cgi-bin/bk_camrea", time));
    }

    /**
     * The boolean is sent as 1 for true and 0 for false, the same encoding used by each enable
     * setter that follows.
     */
    public static int setSleepClock(String ip, boolean enable) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/setsleepclock.cgi?&-enable=%d",
                ip, "/cgi-bin/bk_camrea", enable?1:0));
    }

    public static int setKeySound(String ip, boolean enable) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/setkeysound.cgi?&-enable=%d",
                ip, "/cgi-bin/bk_camrea", enable?1:0));
    }

    public static int setLogoState(String ip, boolean enable) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/setlogoosd.cgi?&-enable=%d",
                ip, "/cgi-bin/bk_camrea", enable?1:0));
    }

    public static int setBootMusic(String ip, boolean enable) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/setbootmusic.cgi?&-enable=%d",
                ip, "/cgi-bin/bk_camrea", enable?1:0));
    }

    public static int voswitch(String ip) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/voswitch.cgi?",
                ip, "/cgi-bin/bk_camrea"));
    }

    /**
     * Like registerClient, the first argument is the host that receives the request and clientIp
     * is passed in the query.
     */
    public static int setCheckConnect(String ip, String clientIp) {
        return HttpProxy.doForSuccess(String.format("http://%s%s/checkconnect.cgi?&-ip=%s",
                ip, "/cgi-bin/bk_camrea", clientIp));
    }

    /**
     * The camera id is formatted with %d; the "camchnl" key of the reply is returned.
     */
    public static String getcamchnl(String ip, int camid) {
        return HttpProxy.doForStringByKey(
                String.format("http://%s%s/getcamchnl.cgi?&-camid=%d", ip,
                        "/cgi-bin/bk_camrea", camid),"camchnl");
    }

    /**
     * The model, software version and package size are sent as strings to getcamparam.cgi, and the
     * reply is read from the "SvrFuncResult" key instead of "value".
     */
    public static String checkupgradepktinfo(String ip,String model,String softwareVersion,String packageSize) {
        return HttpProxy.doForStringByKey(
                String.format("http://%s%s/getcamparam.cgi?&-model=%s&-softversion=%s&-pktlen=%s", ip,
                        "/cgi-bin/bk_camrea", model, softwareVersion,packageSize),"SvrFuncResult");
    }
}
