/*
 * Turns a JSON text into an Android Message whose what field holds the sync type. State messages
 * carry a SyncStateMessage in obj, setting messages carry nothing else, and unparseable input or
 * an unknown type gives null.
 */
package com.selnelor.cameralib.utils;

import android.os.Message;

import com.selnelor.cameralib.struct.SyncStateMessage;
import com.selnelor.dashcam.utils.LogAgent;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyncMessageManager {
    private final static String TAG = "SyncMessageManager";

    public final static int MSG_SYNC_STATE = 0;
    public final static int MSG_SYNC_SETTING = 1;

    public static Message parseSyncMessage(String data) {
        LogAgent.d(TAG, "parseSyncMessage data is " + data);
        JSONObject tmpJsonobject;
        try {
            // A top-level value that is not an object, such as an array, fails this cast and
            // reaches the catch below.
            tmpJsonobject = (JSONObject) new JSONTokener(data).nextValue();
            if (tmpJsonobject.equals(JSONObject.NULL)) {
                return null;
            }

            Message msg = new Message();

            // a message without a type is treated as a state message
            try {
                msg.what = tmpJsonobject.getInt("type");
            } catch (JSONException e) {
                msg.what = MSG_SYNC_STATE;
            }

            switch (msg.what) {
                case MSG_SYNC_STATE:
                    SyncStateMessage syncStateMsg = new SyncStateMessage();
                    try {
                        // Only arg2 is optional; a missing arg1, eventid, payload or result
                        // throws, so the whole parse returns null.
                        syncStateMsg.arg2 = tmpJsonobject.getString("arg2");
                    } catch (JSONException e) {
                        syncStateMsg.arg2 = null;
                    }
                    syncStateMsg.arg1 = tmpJsonobject.getString("arg1");
                    syncStateMsg.eventid = tmpJsonobject.getString("eventid");
                    syncStateMsg.payload = tmpJsonobject.getString("payload");
                    syncStateMsg.result = tmpJsonobject.getString("result");
                    msg.obj = syncStateMsg;
                    break;
                case MSG_SYNC_SETTING:
                    // A setting message is returned with obj left null.
                    break;
                default:
                    // Any other type, for example 2, is rejected.
                    return null;
            }
            return msg;
        } catch (Exception ex) {
            LogAgent.e(TAG, "parseSyncMessage failed: " + data);
            ex.printStackTrace();
            return null;
        }
    }
}
