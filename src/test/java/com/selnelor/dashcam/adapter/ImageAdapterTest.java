package com.selnelor.dashcam.adapter;

import static org.junit.Assert.assertFalse;

import com.selnelor.cameralib.file.LocalPathProvider;
import com.selnelor.cameralib.struct.HiDefine;
import com.selnelor.cameralib.utils.GlobalData;
import com.selnelor.dashcam.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageAdapterTest {
    @Test
    public void thumbnailCutOffMidwayIsNotCached() throws Exception {
        PhoneHost host = new PhoneHost(true, false);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the load runs within startTask
        try (ServerSocket camera = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
            // the camera sends the first 100 bytes of the thumbnail, then the connection drops
            new Thread(() -> {
                try (Socket s = camera.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads request lines up to the blank line that ends the headers, so the reply
                    // goes out only after the whole request has arrived.
                    while (!request.readLine().isEmpty()) {
                        // the request's headers
                    }
                    OutputStream out = s.getOutputStream();
                    // The chunk size 64 is hex for 100, so exactly 100 body bytes follow; the
                    // socket then closes with no closing zero-size chunk, leaving the body
                    // unfinished.
                    out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\n".getBytes());
                    out.write(new byte[100]);
                    out.flush();
                } catch (Exception ignored) {
                    // the test fails on the file it finds
                }
            }).start();
            HiDefine.PathConnection file = new HiDefine.PathConnection();
            file.strPath = GlobalData.CAMERA_DEVICE.getDownloadPath() + "DCIM/A0001.JPG";
            List<HiDefine.PathConnection> files = new ArrayList<>();
            files.add(file);
            ImageAdapter adapter = new ImageAdapter(host.app(), 0, files);

            adapter.startTask(adapter.getView(0, null, null), 0);

            // The thumbnail of A0001.JPG is looked up under the name A0001.THM in the local image
            // path.
            String thumbnail = new LocalPathProvider(host.app()).getImagePath(
                    GlobalData.CAMERA_DEVICE.getDownloadPath() + "DCIM/A0001.THM");
            assertFalse(new File(thumbnail).exists());
            assertFalse(new File(thumbnail + ".TMP").exists());
        } finally {
            host.close();
        }
    }
}
