package com.selnelor.dashcam.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a phone, with Robolectric as Android: it starts the launcher activity, starts
 * the activities and services the app asks for, hands results back, answers permission requests
 * as a user would, and keeps the main looper running while real time passes. Each screen it shows
 * is printed (activity name and visible texts) and saved as a PNG under target/screens/.
 */
public class PhoneHost {
    private static final long STEP_MS = 20;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Service> services = new ArrayList<>();
    /** Intents the app started that no activity of its own answers (the chooser, the installer). */
    public final List<Intent> systemIntents = new ArrayList<>();
    private final boolean grantPermissions;
    private final boolean print;
    private int screenCount;
    private Activity lastShown;
    private Dialog lastDialog;
    private int toastCount;
    private ShadowActivity.PermissionsRequest answered;

    public PhoneHost(boolean grantPermissions, boolean print) {
        this.grantPermissions = grantPermissions;
        this.print = print;
        // A phone's shared storage is mounted; the app's data folder is found on it afresh, as in
        // a new process (Robolectric keeps the app's statics from earlier tests).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        com.selnelor.cameralib.utils.GlobalData.localDataPath = null;
        com.selnelor.cameralib.utils.GlobalData.initFileDataPath(app());
        // So is the FileProvider's cache of storage roots, which an earlier test's storage filled.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher intent, as a tap on its icon does. */
    public Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        show(intent, -1);
        pump();
        return top();
    }

    /** Starts an activity by its intent, as another app or a notification does. */
    public Activity start(Intent intent) {
        show(intent, -1);
        pump();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets real time pass for ms milliseconds, running the app's main looper as a phone does. */
    public void waitFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            long start = System.currentTimeMillis();
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(System.currentTimeMillis() - start,
                    java.util.concurrent.TimeUnit.MILLISECONDS);
            pump();
        } while (System.currentTimeMillis() < end);
    }

    /** Waits up to ms for the top activity to be of the given class. */
    public boolean waitForActivity(Class<? extends Activity> cls, long ms) {
        return waitUntil(() -> cls.isInstance(top()), ms);
    }

    /** Lets real time pass, up to ms, until the condition holds; answers whether it does. */
    public boolean waitUntil(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            waitFor(50);
        }
        return true;
    }

    /** Runs the steps and answers what any thread threw, uncaught, meanwhile (a crash of the app). */
    public List<Throwable> crashesDuring(Runnable steps) {
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            steps.run();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return crashes;
    }

    /** Presses the system back key. */
    public void back() {
        top().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        pump();
    }

    /** Handles everything the app asked of the host since the last call. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = true;
        while (changed) {
            changed = answerPermissions() | startServices() | startActivities() | closeFinished();
            shadowOf(Looper.getMainLooper()).idle();
        }
        report();
    }

    private boolean answerPermissions() {
        Activity top = top();
        if (top == null) {
            return false;
        }
        ShadowActivity shadow = shadowOf(top);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        if (grantPermissions) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app()).denyPermissions(request.requestedPermissions);
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        log("permissions " + (grantPermissions ? "granted: " : "denied: ")
                + String.join(", ", request.requestedPermissions));
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean startServices() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) {
            return false;
        }
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            for (Service running : services) {
                if (cls.isInstance(running)) {
                    running.onStartCommand(intent, 0, services.size());
                    return true;
                }
            }
            services.add(Robolectric.buildService(cls, intent).create().startCommand(0, services.size() + 1).get());
            log("service started: " + cls.getSimpleName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private boolean startActivities() {
        ShadowActivity.IntentForResult next = shadowOf(app()).getNextStartedActivityForResult();
        if (next == null) {
            return false;
        }
        if (next.intent.getComponent() == null) {
            log("system activity asked: " + next.intent);
            systemIntents.add(next.intent);
            return true;
        }
        show(next.intent, next.requestCode);
        return true;
    }

    @SuppressWarnings("unchecked")
    private void show(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.add(controller);
            requestCodes.add(requestCode);
            controller.setup();
            surfaces(controller.get().getWindow().getDecorView(), true);
            if (stack.size() > 1 && !seeThrough(controller.get())) {
                surfaces(stack.get(stack.size() - 2).get().getWindow().getDecorView(), false);
                stack.get(stack.size() - 2).stop();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The display gives each SurfaceView of a shown screen its surface, and takes it from a closed one. */
    private void surfaces(View view, boolean created) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (created) {
                    callback.surfaceCreated(holder);
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i), created);
            }
        }
    }

    private boolean closeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            int requestCode = requestCodes.get(i);
            stack.remove(i);
            requestCodes.remove(i);
            if (wasTop) {
                controller.pause();
                surfaces(activity.getWindow().getDecorView(), false);
            }
            controller.stop().destroy();
            if (wasTop && !stack.isEmpty()) {
                Activity caller = top();
                if (requestCode >= 0) {
                    ShadowActivity shadow = shadowOf(activity);
                    deliverResult(caller, requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                if (seeThrough(activity)) {
                    stack.get(stack.size() - 1).resume();
                } else {
                    stack.get(stack.size() - 1).restart().resume();
                    surfaces(top().getWindow().getDecorView(), true);
                }
            }
            return true;
        }
        return false;
    }

    /** As on Android, the activity below a floating (dialog) or translucent one is not stopped. */
    private static boolean seeThrough(Activity activity) {
        android.content.res.TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        boolean translucent = a.getBoolean(0, false);
        a.recycle();
        return translucent || activity.getWindow().isFloating();
    }

    private void deliverResult(Activity caller, int requestCode, int resultCode, Intent data) {
        try {
            Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            method.setAccessible(true);
            method.invoke(caller, requestCode, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void report() {
        Activity top = top();
        if (top != null && top != lastShown) {
            lastShown = top;
            screen(top.getClass().getSimpleName(), top.getWindow().getDecorView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            screen("dialog on " + (top == null ? "-" : top.getClass().getSimpleName()), dialog.getWindow().getDecorView());
        }
        List<android.widget.Toast> toasts = shadowOf(app()).getShownToasts();
        while (toastCount < toasts.size()) {
            toastCount++;
            log("toast: " + org.robolectric.util.ReflectionHelpers.getField(shadowOf(toasts.get(toastCount - 1)), "text"));
        }
    }

    /** Prints the current screen again (after the user changed it) and saves it. */
    public void printScreen() {
        Activity top = top();
        if (top != null) {
            screen(top.getClass().getSimpleName(), top.getWindow().getDecorView());
        }
    }

    private void screen(String name, View root) {
        if (!print) {
            return;
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        List<View> popups = popups(root);
        for (View popup : popups) {
            collectTexts(popup, texts);
        }
        System.out.println("== screen: " + name + texts);
        try {
            int width = root.getWidth() > 0 ? root.getWidth() : 480;
            int height = root.getHeight() > 0 ? root.getHeight() : 800;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            for (View popup : popups) {
                if (popup.isShown()) {
                    android.view.WindowManager.LayoutParams at = (android.view.WindowManager.LayoutParams) popup.getLayoutParams();
                    canvas.save();
                    canvas.translate(at.x, at.y);
                    popup.draw(canvas);
                    canvas.restore();
                }
            }
            File dir = new File("target/screens");
            dir.mkdirs();
            File file = new File(dir, String.format("%02d-%s.png", ++screenCount, name.replace(' ', '_')));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   saved " + file.getPath());
        } catch (Exception e) {
            System.out.println("   (no screenshot: " + e + ")");
        }
    }

    private void collectTexts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view.isLaidOut() && (view.getWidth() == 0 || view.getHeight() == 0)) {
            return; // laid out with no room: nothing of it is seen
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && ((TextView) view).getHint() != null) {
                text = "(" + ((TextView) view).getHint() + ")";
            }
            if (text.length() > 0) {
                out.append("\n   ").append(idName(view)).append(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return "[" + view.getResources().getResourceEntryName(view.getId()) + "] ";
        } catch (android.content.res.Resources.NotFoundException e) {
            return "";
        }
    }

    /** Finds a shown view by its resource id name or its visible text. */
    public View find(String idOrText) {
        View root = top().getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View found = find(dialog.getWindow().getDecorView(), idOrText);
            if (found != null) {
                return found;
            }
        }
        View found = find(root, idOrText);
        // then the top activity's popup windows (a toolbar, a menu), the last shown first
        List<View> windows = popups(root);
        for (int i = windows.size() - 1; i >= 0 && found == null; i--) {
            found = find(windows.get(i), idOrText);
        }
        return found;
    }

    /** The popup windows (a toolbar, a menu) shown over an activity's window, in the order shown. */
    private static List<View> popups(View root) {
        List<View> popups = new java.util.ArrayList<>();
        for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            // a popup's window hangs on the window it was shown over
            if (window != root && root.getApplicationWindowToken() != null
                    && window.getApplicationWindowToken() == root.getApplicationWindowToken()) {
                popups.add(window);
            }
        }
        return popups;
    }

    /** The text of a shown TextView (by id name), or null when none is shown. */
    public String text(String id) {
        View view = find(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private View find(View view, String idOrText) {
        if (!view.isShown()) {
            return null;
        }
        if (idName(view).equals("[" + idOrText + "] ")
                || (view instanceof TextView && ((TextView) view).getText().toString().equals(idOrText))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), idOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a shown view (by id name or text), as a finger does. */
    public void tap(String idOrText) {
        View view = find(idOrText);
        if (view == null) {
            throw new IllegalArgumentException("nothing shown as " + idOrText);
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof android.widget.AdapterView) {
                // an item of a list or grid: the list hears which item was tapped
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                pump();
                return;
            }
            view = (View) view.getParent();
        }
        if (!view.isClickable()) {
            swipe(idOrText, 0, 0); // a word over a button: the finger reaches the button under it
            return;
        }
        view.performClick();
        pump();
    }

    /**
     * Moves a finger from the middle of a shown view by dx, dy pixels in about half a second (0, 0:
     * a tap), as the touch screen reports it to the view's window.
     */
    public void swipe(String idOrText, float dx, float dy) {
        View view = find(idOrText);
        if (view == null) {
            throw new IllegalArgumentException("nothing shown as " + idOrText);
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long down = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10 && (dx != 0 || dy != 0); step++) {
            waitFor(40); // a drag takes the finger some time
            window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10, 0));
        }
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        pump();
    }

    /** Types text into a shown field. */
    public void type(String id, String text) {
        TextView field = (TextView) find(id);
        if (field == null) {
            throw new IllegalArgumentException("no field " + id);
        }
        field.setText(text);
        pump();
    }

    private void log(String line) {
        if (print) {
            System.out.println("-- " + line);
        }
    }

    /**
     * Android reads an APK's package and signing certificate when the app asks; Robolectric reads
     * no archive's signatures and gives the app none. The host is told instead: the installed app
     * and the APK at apkPath are this package signed with one certificate, as a genuine upgrade is.
     */
    public void signedLikeThisApp(String apkPath) {
        android.content.pm.Signature[] signer = {new android.content.pm.Signature(new byte[] {0x30, 0x01, 0x00})};
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.getInternalMutablePackageInfo(app().getPackageName()).signatures = signer;
        android.content.pm.PackageInfo apk = new android.content.pm.PackageInfo();
        apk.packageName = app().getPackageName();
        apk.signatures = signer;
        pm.setPackageArchiveInfo(apkPath, apk);
    }

    /** Grants every permission the manifest asks for, as a user did on an earlier start. */
    public void grantedEarlier() {
        try {
            String[] permissions = app().getPackageManager().getPackageInfo(app().getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app()).grantPermissions(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reports the phone joined to a Wi-Fi network (2.4 GHz) with the given address. */
    public void joinWifi(String ssid, String ip) {
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setFrequency(2437);
        try {
            shadowOf(info).setInetAddress(java.net.InetAddress.getByName(ip));
        } catch (java.net.UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app().getSystemService(android.content.Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Reads the QR code that a shown ImageView holds, as the camera's lens does. */
    public String readQr(String id) {
        android.widget.ImageView view = (android.widget.ImageView) find(id);
        Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                    new com.google.zxing.common.HybridBinarizer(
                            new com.google.zxing.RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (com.google.zxing.ReaderException e) {
            throw new IllegalStateException("no QR code readable in " + id, e);
        }
    }

    /** Ends every activity and service, as the system does when the app's process goes. */
    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                if (i == stack.size() - 1) {
                    surfaces(stack.get(i).get().getWindow().getDecorView(), false);
                }
                stack.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already past that state
            }
        }
        stack.clear();
        for (Service service : services) {
            service.onDestroy();
        }
        services.clear();
    }
}
