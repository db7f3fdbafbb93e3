package com.selnelor.cameralib.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnelor.cameralib.utils.updata.UpgradeDevice;
import com.selnelor.dashcam.host.CameraPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J15: the camera library's calls with no screen, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CameraStandIn camera;
    private final CameraDevice device = new CameraDevice(CameraPhone.IP);

    @Before
    public void setUp() throws Exception {
        // Uploaded files land in this media folder, where the helper stored reads them back.
        camera = CameraStandIn.start(CameraPhone.IP, 80, folder.newFolder("media"));
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void settingsBatterySdAndFormat() {
        assertEquals(0, device.setFlipState("ON"));
        assertEquals(Boolean.TRUE, device.getFlipState("NORM_REC"));
        assertEquals(0, device.setFlipState("OFF"));
        assertEquals(Boolean.FALSE, device.getFlipState("NORM_REC"));
        assertEquals(0, device.setVideoResolution("720P30"));
        assertEquals("720P30", device.getVideoResolution());
        assertEquals(0, device.getBatteryInfo());
        assertTrue(device.batteryInfo.capactiy > 0);
        assertEquals(0, device.getSdCardInfo());
        Map<String, String> output = new HashMap<>();
        assertEquals(0, device.formatSdCard(output));
        assertEquals(0, device.getDirFileCount("Photo"));
    }

    @Test
    public void firmwareListFromServerAndUploadToCamera() throws Exception {
        // The first name in the server's file list is expected to be the firmware name that
        // CameraStandIn publishes.
        List<String> firmware = UpgradeDevice.parseServerFileList(UpgradeDevice.getServerInfo());
        assertEquals(CameraStandIn.FIRMWARE, firmware.get(0));

        byte[] data = firmware();
        assertEquals("success", upload("0"));
        assertArrayEquals(data, stored(data.length));
    }

    @Test
    public void resumedUploadSendsOnlyTheBytesLeft() throws Exception {
        byte[] data = firmware();
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "media/" + CameraStandIn.FIRMWARE))) {
            out.write(data, 0, 500); // what an earlier upload got across
        }
        // Resuming at byte 500 leaves 2000 bytes to send, one block of 1024 and a last one of 976,
        // which must follow the 500 already stored.
        assertEquals("success", upload("500"));
        assertArrayEquals(data, stored(data.length));
    }

    @Test
    public void uploadToACameraThatIsGoneIsReportedFailed() throws Exception {
        firmware();
        camera.stop();
        // With the camera stopped first, the listener's last word must be onUploadFailed.
        assertEquals("failed", upload("0"));
    }

    /** Writes the firmware file to upload: 2500 bytes, not a whole number of 1024-byte blocks. */
    private byte[] firmware() throws Exception {
        byte[] data = new byte[2500];
        for (int i = 0; i < data.length; i++) {
            // Byte i holds i mod 256, so a block stored at the wrong offset shows up as a content
            // mismatch.
            data[i] = (byte) i;
        }
        Files.write(new File(folder.getRoot(), CameraStandIn.FIRMWARE).toPath(), data);
        return data;
    }

    /** Uploads the firmware file in 1024-byte blocks from byte id on; the listener's word at the end. */
    private String upload(String id) {
        // A one-element array lets the anonymous listener write a result that this method returns
        // right after upload, so the answer is null unless upload calls the listener before it
        // returns.
        final String[] result = new String[1];
        UpgradeDevice upgrade = new UpgradeDevice();
        upgrade.setUploadListener(new UpgradeDevice.UploadListener() {
            public void onUploading(int max, int progress) {
            }

            public void onUploadSuccess() {
                result[0] = "success";
            }

            public void onUploadFailed() {
                result[0] = "failed";
            }
        });
        // A fresh upload from id 0 sends the 2500 bytes as 1024, 1024 and 452.
        upgrade.upload(new File(folder.getRoot(), CameraStandIn.FIRMWARE), id, "1024");
        return result[0];
    }

    /** The file the camera stored, once it holds at least length bytes (it stores the last block after it has answered). */
    private byte[] stored(int length) throws Exception {
        File stored = new File(folder.getRoot(), "media/" + CameraStandIn.FIRMWARE);
        // Polls at most 100 times, 20 ms apart, so about two seconds; a file still short is
        // returned as is and fails the array comparison.
        for (int i = 0; i < 100 && stored.length() < length; i++) {
            Thread.sleep(20);
        }
        return Files.readAllBytes(stored.toPath());
    }
}
