package com.selnelor.dashcam.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.os.Environment;

import standin.appserver.AppServer;
import standin.camera.CameraStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way a phone does, with Robolectric as Android (see README), beside the camera
 * stand-in, with the phone on Wi-Fi "HomeWiFi" at 127.0.0.1. Commands are read from standard
 * input, one a line: tap ID|TEXT, type ID TEXT, swipe ID [DX [DY]] (a finger from the view's
 * middle), back, wait SECONDS, screen, scan (the camera reads the QR code shown), quit. Without
 * input it runs for start.seconds (default 6) and ends.
 * The app server stand-in runs beside them on cloud.url, holding an APK newer than the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final String EOF = "\u0000eof";

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line.trim());
                }
            } catch (Exception ignored) {
                // no input
            }
            input.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();

        CameraStandIn camera = CameraStandIn.start(Integer.getInteger("camera.port", 80), new File("target/camera-media"));
        // the app is version code 1; the host takes the downloaded APK as signed like the app
        File apks = new File("target/app-server");
        apks.mkdirs();
        Files.write(new File(apks, "dashcam-2-1.1.apk").toPath(), new byte[512 * 1024]);
        AppServer appServer = AppServer.start("127.0.0.1", URI.create(System.getProperty("cloud.url", "http://127.0.0.1:8040")).getPort(), apks);
        PhoneHost host = new PhoneHost(true, true);
        String pkg = host.app().getPackageName();
        host.signedLikeThisApp(new File(Environment.getExternalStorageDirectory(), pkg + "/downloads/apkupdate/" + pkg + "_2.apk").getPath());
        host.joinWifi("HomeWiFi", "127.0.0.1");
        host.launch();
        long idleEnd = System.currentTimeMillis() + Long.getLong("start.seconds", 6) * 1000;
        while (true) {
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                host.waitFor(50);
                continue;
            }
            if (line.equals(EOF)) {
                host.waitFor(Math.max(0, idleEnd - System.currentTimeMillis()));
                break;
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                if (line.equals("scan")) {
                    System.out.println("-- camera provisioned: " + camera.provision(host.readQr("ivQR"), "127.0.0.1"));
                    continue;
                }
                android.app.Activity before = host.top();
                run(host, line);
                // a screen that changed within the same activity (a tab, a field) is shown again
                if (host.top() == before && !line.startsWith("wait") && !line.equals("screen")) {
                    host.printScreen();
                }
            } catch (RuntimeException e) {
                System.out.println("-- " + line + ": " + e.getMessage());
            }
        }
        host.close();
        camera.stop();
        appServer.stop();
    }

    private void run(PhoneHost host, String line) {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "tap":
                host.tap(line.substring(4).trim());
                break;
            case "type":
                host.type(words[1], words.length > 2 ? words[2] : "");
                break;
            case "swipe":
                String[] d = line.split("\\s+");
                host.swipe(d[1], d.length > 2 ? Float.parseFloat(d[2]) : 0, d.length > 3 ? Float.parseFloat(d[3]) : 0);
                break;
            case "back":
                host.back();
                break;
            case "wait":
                host.waitFor((long) (Double.parseDouble(words[1]) * 1000));
                break;
            case "screen":
                host.printScreen();
                break;
            default:
                System.out.println("-- commands: tap ID|TEXT, type ID TEXT, swipe ID [DX [DY]], back, wait SECONDS, screen, scan, quit");
        }
    }
}
