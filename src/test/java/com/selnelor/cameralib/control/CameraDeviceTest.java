package com.selnelor.cameralib.control;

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
        assertEquals(0, device.getBatteryInfo());
        assertTrue(device.batteryInfo.capactiy > 0);
        assertEquals(0, device.getSdCardInfo());
        Map<String, String> output = new HashMap<>();
        assertEquals(0, device.formatSdCard(output));
        assertEquals(0, device.getDirFileCount("Photo"));
    }

    @Test
    public void firmwareListFromServerAndUploadToCamera() throws Exception {
        List<String> firmware = UpgradeDevice.parseServerFileList(UpgradeDevice.getServerInfo());
        assertEquals(CameraStandIn.FIRMWARE, firmware.get(0));

        File file = new File(folder.getRoot(), CameraStandIn.FIRMWARE);
        byte[] data = new byte[2500];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        final boolean[] done = new boolean[1];
        UpgradeDevice upgrade = new UpgradeDevice();
        upgrade.setUploadListener(new UpgradeDevice.UploadListener() {
            public void onUploading(int max, int progress) {
            }

            public void onUploadSuccess() {
                done[0] = true;
            }

            public void onUploadFailed() {
            }
        });
        upgrade.upload(file, "0", "1024");
        assertTrue(done[0]);
        // The camera stores the last block after it has answered.
        File stored = new File(folder.getRoot(), "media/" + CameraStandIn.FIRMWARE);
        for (int i = 0; i < 100 && stored.length() < data.length; i++) {
            Thread.sleep(20);
        }
        assertEquals(data.length, stored.length());
    }
}
