/*
 * Gathers the string keys, numeric codes, string resource ids and small value holders shared
 * across the camera library, plus four lookup methods that turn work mode and config names into
 * numeric codes and back. Most constants are plain compile-time strings and ints used as message
 * names, setting keys and results. Several constants hold the same string, so comparing by value
 * cannot tell them apart; for example, KEY_VIDEO_RESOLUTION, MEDIAMODE and
 * CONFIG_VIDEO_VIDEO_RESOLUTION are all "MEDIAMODE". The nested classes are mutable field holders
 * whose defaults mean "not yet filled in". Each name-to-code method has a reverse twin, so both of
 * a pair must be edited together.
 */
package com.selnelor.cameralib.utils;

import com.selnelor.cameralib.R;

public class Common {

    /**
     * Storage state names, each spelled the same as its constant, so a received string can be
     * compared directly with these with equals.
     */
    public static final String STORAGEMNG_DEV_CONNECTING = "STORAGEMNG_DEV_CONNECTING";
    public static final String STORAGEMNG_DEV_ERROR = "STORAGEMNG_DEV_ERROR";
    public static final String STORAGEMNG_MOUNTED = "STORAGEMNG_MOUNTED";
    public static final String STORAGEMNG_FS_CHECK_FAILED = "STORAGEMNG_FS_CHECK_FAILED";
    public static final String STORAGEMNG_MOUNT_FAILED = "STORAGEMNG_MOUNT_FAILED";
    public static final String STORAGEMNG_FS_CHECKING = "STORAGEMNG_FS_CHECKING";
    public static final String STORAGEMNG_FS_EXCEPTION = "STORAGEMNG_FS_EXCEPTION";
    public static final String STORAGEMNG_DEV_UNPLUGED = "STORAGEMNG_DEV_UNPLUGED";

    // execute result
    public static final int SUCCESS = 0;
    public static final int FAILURE = -1;
    public static final int NOTREC = -2;

    //error code
    public static final int ERR_NO_SD = 0xa3018000;    //no sd card
    /**
     * These hex literals are above Integer.MAX_VALUE, so as ints they are negative numbers. Match
     * them with == against the raw code, and never test a code for being greater than zero.
     */
    public static final int ERR_SD_FULL = 0xa3018001;  //sd card is full
    public static final int ERR_SD_ERROR = 0xa3018002; //sd card error(can't read or write,)
    public static final int ERR_RECORD_NO_SPACE = 0xa3018003;    //no space to record
    public static final int ERR_LOOP_NO_SPACE = 0xa3018004;      //no space to loop
    public static final int ERR_SANPSHOT_NO_SPACE = 0xa3018005;  //no space to sanpshot
    public static final int ERR_GET_CHANNEL_STATE_FAIL = 0xa3018006; //get channel state fail   (record)
    public static final int ERR_START_CHANNEL_FAIL = 0xa3018008;    // start channel fail
    public static final int ERR_STOP_CHANNEL_FAIL = 0xa3018009;     // stop channel fail
    public static final int ERR_SNAPSHOT_PRARM_ERROR = 0xa301800A;     // snapshot param error
    /**
     * Declared out of order: 0xa3018007 falls between ERR_GET_CHANNEL_STATE_FAIL and
     * ERR_START_CHANNEL_FAIL by value.
     */
    public static final int ERR_CHANNEL_BUSY = 0xa3018007;				//channel busy
    /**
     * Lies outside the 0xa3018000 block shared by the codes above, so a range check on that block
     * would not catch it.
     */
    public static final int ERR_RECORD_SPACE_FULL = 0xa0008001;  // record space full

    // sd status
    public static final int SD_STATE_OK = 0;
    public static final int SD_STATE_FULL = 1;
    public static final int SD_STATE_NONE = 2;
    public static final int SD_STATE_ERROR = 3;

    // camera work mode
    public static final String PHOTO = "PHOTO";
    public static final String REC = "REC";
    public static final String PLAYBACK = "PLAYBACK";

    // record
    public static final String BACK_REC = "BACK_REC";
    /**
     * Holds the same text as WORK_MODE_VIDEO_NORMAL, so this record type and that work mode
     * compare equal as strings.
     */
    public static final String NORM_REC = "NORM_REC";

    /**
     * State manager command names, again spelled the same as their constants; final static means
     * the same as static final.
     */
    public final static String STATEMNG_START = "STATEMNG_START";
    public final static String STATEMNG_STOP = "STATEMNG_STOP";
    public final static String STATEMNG_POWEROFF = "STATEMNG_POWEROFF";
    public final static String STATEMNG_SETTING = "STATEMNG_SETTING";
    public final static String STATEMNG_SWITCH_WORKMODE = "STATEMNG_SWITCH_WORKMODE";
    public final static String STATEMNG_TRIGGER = "STATEMNG_TRIGGER";
    public final static String STATEMNG_VO_SWITCH = "STATEMNG_VO_SWITCH";
    public final static String STATEMNG_SD_FORMAT = "STATEMNG_SD_FORMAT";
    public final static String STATEMNG_CONNECT = "STATEMNG_CONNECT";
    public final static String STATEMNG_LIVE_SWITCH = "STATEMNG_LIVE_SWITCH";
    public final static String STATEMNG_EMR_BEGIN = "STATEMNG_EMR_BEGIN";
    public final static String STATEMNG_EMR_END = "STATEMNG_EMR_END";
    public final static String STATEMNG_SD_AVAILABLE = "STATEMNG_SD_AVAILABLE";
    public final static String STATEMNG_SD_UNAVAILABLE = "STATEMNG_SD_UNAVAILABLE";
    // MD msgs
    public static final String MD_MOTIONSTATE_CHANGE = "MD_MOTIONSTATE_CHANGE";
    // GsensorMng
    public static final String GSENSORMNG_COLLISION = "GSENSORMNG_COLLISION";

    public static final String PDT_PARAM_CHANGE = "PDT_PARAM_CHANGE";

    public static final String SDPROMPT_OUT = "SDPROMPT_OUT";
    public static final String SDPROMPT_NEED_FORMAT = "SDPROMPT_NEED_FORMAT";
    public static final String SDPROMPT_DAMAGED_CHANGE = "SDPROMPT_DAMAGED_CHANGE";
    public static final String SDPROMPT_PREPARING = "SDPROMPT_PREPARING";
    public static final String SDPROMPT_AVAILABLE = "SDPROMPT_AVAILABLE";
    public static final String SDPROMPT_SPEED_LOW = "SDPROMPT_SPEED_LOW";
    public static final String SDPROMPT_ERROR_PLUG = "SDPROMPT_ERROR_PLUG";
    public static final String SDPROMPT_BUTT = "SDPROMPT_BUTT";
    public static final String UVC = "UVC";

    //  config file
    public static final String KEYTONE = "KEYTONE";
    public static final String VOLUME = "VOLUME";
    public static final String LDC = "LDC";
    public static final String FLIP = "FLIP";  //handware flip
    public static final String AUDIO = "AUDIO";
    public static final String GSR_SENSITIVITY = "GSR_SENSITIVITY";
    public static final String GSR_PARKING = "GSR_PARKING";
    public static final String OSD = "OSD";
    public static final String WIFI_AP = "WIFI_AP";
    public static final String MEDIAMODE = "MEDIAMODE";
    public static final String USB_STORAGE = "USB_STORAGE";
    public static final String ENC_PAYLOAD_TYPE = "ENC_PAYLOAD_TYPE";
    /**
     * Unlike its neighbours, the value is the mixed-case "AlbumUpdate" and differs from the
     * constant name, so a string match must use this constant and not its name.
     */
    public static final String ALBUM_UPDATE = "AlbumUpdate";
    public static final String SCREEN_BRIGHTNESS = "SCREEN_BRIGHTNESS";
    public static final String SCREEN_DORMANT = "SCREEN_DORMANT";
    public static final String DEV_INFO = "DEV_INFO";
    public static final String PREVIEW_CAMID = "PREVIEW_CAMID";

    // local data directory names
    public static final String DATA_DIRECTORY_NAME_ACTION = "ActionCam";
    public static final String DATA_DIRECTORY_NAME_DASH = "DashCam";
    public static final String DATA_DIRECTORY_NAME_VR = "VRCam";


    // Config Info
    public static final String CONFIG_COMM_VOLUME = "VOLUME";
    /**
     * These config keys repeat the values of VOLUME, SCREEN_DORMANT, ENC_PAYLOAD_TYPE and
     * MEDIAMODE above. Changing one side alone would split keys that now match.
     */
    public static final String CONFIG_COMM_SCREEN_DORMANT = "SCREEN_DORMANT";
    public static final String CONFIG_VIDEO_ENCODE_TYPE = "ENC_PAYLOAD_TYPE";
    public static final String CONFIG_VIDEO_VIDEO_RESOLUTION = "MEDIAMODE";

    /**
     * main menu
     */
    public static final String KEY_SETTING = "settings";
    public static final String KEY_PREVIEW_VIDEO = "preview_video";
    public static final String KEY_PHOTO_RESOLUTION = "photo_resolution";
    public static final String KEY_DOWNLOAD_VIDEO = "download_video";

    /**
     * setting menu
     */
    public static final String KEY_REC_SETTING = "rec_setting";
    /**
     * Upper-case values here repeat config keys above, so either constant selects the same
     * setting; for example, KEY_VIDEO_CODEC and ENC_PAYLOAD_TYPE are both "ENC_PAYLOAD_TYPE".
     * Lower-case values such as "rec_setting" match no config key.
     */
    public static final String KEY_KEY_TONE = "KEYTONE";
    public static final String KEY_BOOT_SOUND = "BOOTSOUND";
    public static final String KEY_BACK_REC = "BACK_REC";
    public static final String KEY_SOUND_PROMPT = "sound_prompt";
    public static final String KEY_DELETE_ALL_FILES = "delete_all_files";
    public static final String KEY_MODIFY_DV_NAME = "modify_dv_name";
    public static final String KEY_FORMAT_SD_CARD = "format_sd_card";
    public static final String KEY_RESTORE_SETTINGS = "restore_settings";

    public static final String KEY_GSR_SENSITIVITY = "GSR_SENSITIVITY";
    public static final String KEY_GSR_PARKING = "GSR_PARKING";

    public static final String KEY_SCREEN_BRIGHTNESS = "SCREEN_BRIGHTNESS";
    public static final String KEY_SCREEN_DORMANT = "SCREEN_DORMANT";
    public static final String KEY_VIDEO_VOLUME = "VOLUME";
    public static final String KEY_AUDIO_CODEC = "AUDIO";
    /**
     * Equals the literal "LAPSE_INTERVAL" in configToInt, so configToInt(KEY_LAPSE_INTERVAL)
     * returns 1.
     */
    public static final String KEY_LAPSE_INTERVAL = "LAPSE_INTERVAL";
    /**
     * Mixed case must be kept exactly, since string keys compare case-sensitively.
     */
    public static final String KEY_SPLIT_TIME = "Rec_Split_Time";
    public static final String KEY_VIDEO_FLIP = "FLIP";
    public static final String KEY_MIRROR = "MIRROR";
    public static final String KEY_VIDEO_LDC = "LDC";
    public static final String KEY_VIDEO_OSD = "OSD";
    public static final String KEY_WORK_MODE = "work_mode";
    public static final String KEY_VIDEO_RESOLUTION = "MEDIAMODE";
    public static final String KEY_VIDEO_CODEC = "ENC_PAYLOAD_TYPE";
    public static final String KEY_SET_DATETIME = "set_datetime";
    public static final String KEY_VIDEO_MODE = "VIDEOMODE";
    public static final String KEY_VIDEO_TYPE = "REC_TYPE";
    public static final String KEY_MD_SENSITIVITY = "MD_SENSITIVITY";
    public static final String KEY_ANTI_FLICKER = "ANTIFLICKER";
    public static final String KEY_VIDEO_WDR = "WDR";
    public static final String KEY_PREVIEW_PIP = "PreviewPIP";

    // device settings
    public static final String KEY_SELECT_CAMID = "cam_id";

    /**
     * Option values are held as strings, so ZERO, ONE and TWO are digit text and not ints.
     */
    public static final String ON = "ON";
    public static final String OFF = "OFF";
    public static final String ZERO = "0";
    public static final String ONE = "1";
    public static final String TWO = "2";
    public static final String SENSOR_117 = "117";

    public static final int MASTER_MODE_PLAY = 3;

    public static class Result {
        /**
         * Both fields start at -1, which equals FAILURE, so a Result that is never filled in reads
         * as a failure.
         */
        public int returnCode = -1;
        public int errorCode = -1;
    }

    public static class BatteryInfo {
        public int  capactiy = 0;
        public boolean  bCharging = false;
        public boolean  bAC               = false;
    }
    public static class WifiInfo {
        public String  wifissid = "";
        public String  enablewifi = "";
        public String wifichannel = "";
        public String links = "";
    }
    public static class WorkState {
        public String workmode = "";
        public String running = "";
        public String emrrecord = "";
    }
    public static class SdCardInfo {
        /**
         * sdState takes one of the SD_STATE_ codes 0 to 3 and starts at SD_STATE_OK. The space and
         * partition fields start at -1, so -1 is the unfilled value and not a size.
         */
        public int sdState = SD_STATE_OK;
        public int sdtotalspace = -1;
        public int sdfreespace = -1;
        public int partitionnum = -1;
    }
    public static class DeviceAttr {
        public String name = "";
        public String serialNum = "";
        public String softVersion = "";
        public String hardVersion = "";
        /**
         * Starts as "117", the same text as SENSOR_117, so a DeviceAttr whose type was never set
         * compares equal to that value.
         */
        public String type = "117";

        @Override
        public String toString() {
            // Each field is wrapped in single quotes, so an empty value prints as '' and a null
            // one as 'null'.
            return "DeviceAttr{" +
                    "name='" + name + '\'' +
                    ", serialNum='" + serialNum + '\'' +
                    ", softVersion='" + softVersion + '\'' +
                    ", hardVersion='" + hardVersion + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }
    /**
     * An index into this array picks a string resource: 0 to 18 for these 19 ids. Inserting or
     * reordering an entry shifts the text for every later index. final fixes only the array
     * reference, so elements can still be reassigned.
     */
    public static final int[] aEventStringRes = {
            R.string.event_normal,
            R.string.event_record_space_full,
            R.string.event_record_error,
            R.string.event_snapshot_space_full,
            R.string.event_snapshot_error,
            R.string.event_sdcard_not_exist,
            R.string.event_sdcard_error,
            R.string.event_chip_temperature_high,
            R.string.event_battery_temperature_high,
            R.string.event_low_power,
            R.string.event_usb_connected,
            R.string.event_shutdown,
            R.string.event_usb_disconnected,
            R.string.event_chip_temperature_alarm,
            R.string.event_battery_temperature_alarm,
            R.string.event_low_power_alarm,
            R.string.event_sdcard_mounted,
            R.string.event_ac_on,
            R.string.event_ac_off

    };

    /**
     * 0xfffff752 is the int -2222, so comparisons against it happen as negative ints.
     */
    public static final int RTN_ERROR = 0xfffff752;



    /**
     * Work mode names differ from their constant names; for example, WORK_MODE_PHOTO_TIMER is
     * "DLAY_PHOTO". They must stay compile-time constants, because workModeToInt uses them as case
     * labels.
     */
    public static final String WORK_MODE_PHOTO_SINGLE = "SING_PHOTO";
    public static final String WORK_MODE_PHOTO_TIMER = "DLAY_PHOTO";
    public static final String WORK_MODE_MULTI_BURST = "BURST";
    public static final String WORK_MODE_MULTI_TIMELAPSE = "LPSE_PHOTO";
    public static final String WORK_MODE_VIDEO_NORMAL = "NORM_REC";
    public static final String WORK_MODE_VIDEO_LOOP= "LOOP_REC";
    public static final String WORK_MODE_VIDEO_TIMELAPSE = "LPSE_REC";
    public static final String WORK_MODE_VIDEO_PHOTO = "RECSNAP";
    public static final String WORK_MODE_VIDEO_SLOW = "SLOW_REC";
    public static final String WORK_STATE_IDLE = "WORK_STATE_IDLE";

    public static final String ICGI_PATH = "/cgi-bin";
    public static final String CGI_PATH = "/cgi-bin/bk_camrea";
    /**
     * HTTPRESULT and RESULT differ only in letter case, so equals on one will not match the other;
     * equalsIgnoreCase would.
     */
    public static final String HTTPRESULT = "Success";
    public static final String RESULT = "SUCCESS";
    public static final String SVRFUNCRESULT = "SvrFuncResult";

    /**
     * Maps a work mode name to its numeric code; intToWorkMode is the reverse and both must stay in
     * step. An unknown name gives -1, and a null key throws NullPointerException because String
     * switch calls hashCode.
     */
    public static int workModeToInt(String key) {
        // Codes fall in groups: single and timer photo at 0x0 to 0x1, burst and photo lapse at 0xa
        // to 0xb, and video modes at 0x14 to 0x18. For example, "LPSE_REC" matches
        // WORK_MODE_VIDEO_TIMELAPSE and returns 0x16 (22).
        switch (key) {
            case WORK_MODE_PHOTO_SINGLE:
                return 0x0;
            case WORK_MODE_PHOTO_TIMER:
                return 0x1;
            case WORK_MODE_MULTI_BURST:
                return 0xa;
            case WORK_MODE_MULTI_TIMELAPSE:
                return 0xb;
            case WORK_MODE_VIDEO_NORMAL:
                return 0x14;
            case WORK_MODE_VIDEO_LOOP:
                return 0x15;
            // Listed before the timelapse case even though its code is one higher. Case order has
            // no effect, since every label is distinct.
            case WORK_MODE_VIDEO_PHOTO:
                return 0x17;
            case WORK_MODE_VIDEO_TIMELAPSE:
                return 0x16;
            case WORK_MODE_VIDEO_SLOW:
                return 0x18;
            default:
                return -1;
        }
    }

    /**
     * Reverse of workModeToInt(). An unknown code gives an empty string rather than -1, so callers must
     * test for "" and not for null.
     */
    public static String intToWorkMode(int key) {
        // Starts empty, so codes in the gaps, such as 0x2 or 0x19, reach the default branch and
        // return "".
        String str = "";
        switch (key) {
            case 0x0:
                // These literals repeat the WORK_MODE_ constants by value. Changing a constant's
                // text without editing the matching literal here would break the round trip
                // through workModeToInt.
                str = "SING_PHOTO";
                return str;
            case 0x1:
                str = "DLAY_PHOTO";
                return str;
            case 0xa:
                str = "BURST";
                return str;
            case 0xb:
                str = "LPSE_PHOTO";
                return str;
            case 0x14:
                str = "NORM_REC";
                return str;
            case 0x15:
                str = "LOOP_REC";
                return str;
            case 0x16:
                str = "LPSE_REC";
                return str;
            case 0x17:
                str = "RECSNAP";
                return str;
            case 0x18:
                str = "SLOW_REC";
                return str;
            default:
                return str;
        }
    }

    /**
     * Maps a config key to a code from 0 to 12, mixing constants (MEDIAMODE, ENC_PAYLOAD_TYPE)
     * with literals. An unknown key returns -1, and a null key throws NullPointerException. For
     * example, KEY_VIDEO_CODEC equals "ENC_PAYLOAD_TYPE", so it maps to 10.
     */
    public static int configToInt(String key) {
        switch (key) {
            case MEDIAMODE:
                return 0;
            case "LAPSE_INTERVAL":
                return 1;
            case "LOOP_TYPE":
                return 2;
            case "DELAY_TIME":
                return 3;
            case "PHOTO_SCENE":
                return 4;
            case "BURST_TYPE":
                return 5;
            case "PROTUNE_EXP_TIME":
                return 6;
            case "PROTUNE_ISO":
                return 7;
            case "PROTUNE_WB":
                return 8;
            case "PHOTO_OUTPUT_FMT":
                return 9;
            case ENC_PAYLOAD_TYPE:
                return 10;
            case "PROTUNE_EXP_EV":
                return 11;
            case "PROTUNE_METRY":
                return 12;
            default:
                return -1;
        }
    }

    /**
     * Reverses configToInt. Codes outside 0 to 12, including the -1 that configToInt gives for
     * unknown keys, leave keyStr empty and return "". For example, configToInt("PROTUNE_ISO")
     * gives 7, and intToConfig(7) returns "PROTUNE_ISO".
     */
    public static String intToConfig(int key) {
        String keyStr = "";
        switch (key) {
            case 0:
                keyStr = MEDIAMODE;
                break;
            case 1:
                keyStr = "LAPSE_INTERVAL";
                break;
            case 2:
                keyStr =  "LOOP_TYPE";
                break;
            case 3:
                keyStr =  "DELAY_TIME";
                break;
            case 4:
                keyStr =  "PHOTO_SCENE";
                break;
            case 5:
                keyStr =  "BURST_TYPE";
                break;
            case 6:
                keyStr =  "PROTUNE_EXP_TIME";
                break;
            case 7:
                keyStr =  "PROTUNE_ISO";
                break;
            case 8:
                keyStr =  "PROTUNE_WB";
                break;
            case 9:
                keyStr =  "PHOTO_OUTPUT_FMT";
                break;
            case 10:
                keyStr =  ENC_PAYLOAD_TYPE;
                break;
            case 11:
                keyStr =  "PROTUNE_EXP_EV";
                break;
            case 12:
                keyStr =  "PROTUNE_METRY";
                break;
            default:
                break;
        }
        return keyStr;
    }
}
