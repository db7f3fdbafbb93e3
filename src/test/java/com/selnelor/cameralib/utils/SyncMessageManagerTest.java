/*
 * Feeds camera push strings to SyncMessageManager.parseSyncMessage: a complete JSON push becomes a
 * MSG_SYNC_STATE message carrying a SyncStateMessage, while incomplete, unknown-type or non-JSON
 * input yields null.
 */
package com.selnelor.cameralib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Message;

import com.selnelor.cameralib.struct.SyncStateMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncMessageManagerTest {

    @Test
    public void cameraPushBecomesStateMessage() {
        Message msg = SyncMessageManager.parseSyncMessage(
                "{\"eventid\":\"STATEMNG_SWITCH_WORKMODE\",\"arg1\":\"0\",\"arg2\":\"PHOTO\",\"payload\":\"\",\"result\":\"0\"}");
        assertEquals(SyncMessageManager.MSG_SYNC_STATE, msg.what);
        SyncStateMessage state = (SyncStateMessage) msg.obj;
        assertEquals("STATEMNG_SWITCH_WORKMODE", state.eventid);
        assertEquals("PHOTO", state.arg2);
    }

    @Test
    public void pushMissingARequiredKeyOrOfUnknownTypeIsDropped() {
        // This push lacks arg2 and result, so null is expected.
        assertNull(SyncMessageManager.parseSyncMessage("{\"eventid\":\"STATEMNG_START\",\"arg1\":\"0\",\"payload\":\"\"}"));
        // A type of 7 is refused even with every other key present.
        assertNull(SyncMessageManager.parseSyncMessage("{\"type\":7,\"eventid\":\"x\",\"arg1\":\"0\",\"payload\":\"\",\"result\":\"0\"}"));
        // Text that is not JSON gives null rather than an exception.
        assertNull(SyncMessageManager.parseSyncMessage("not json"));
    }
}
