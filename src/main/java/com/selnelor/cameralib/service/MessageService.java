/*
 * Runs a TCP message server inside an Android service and relays what clients send as an app-local
 * broadcast. onStartCommand starts a single server thread that binds a port chosen by DeviceType
 * and accepts connections until the stop flag is set. Each accepted socket is handed to its own
 * RecvThread, which reads at most 512 bytes and broadcasts them as the "data" extra of
 * MESSAGE_ACTION. onDestroy sets the flag and closes the server socket so a blocked accept ends.
 * Bound components reach the running instance through SocketBinder.
 */
package com.selnelor.cameralib.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.selnelor.cameralib.utils.DeviceType;
import com.selnelor.dashcam.utils.LogAgent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;

public class MessageService extends Service {
    private static final String TAG = "MessageService";
    public static final String MESSAGE_ACTION = "com.selnelor.CAMERA_DEVICE.MESSAGE_ACTION";

    /**
     * Two ports, one per device family; unknown device types fall back to the sport camera port.
     */
    private static final int SERVER_PORT_SPORT_CAMERA = 9000;
    private static final int SERVER_PORT_DRIVING_RECORD = 9002;

    private ServerSocket mServerSocket = null;
    private Socket socket;
    /**
     * Written on the main thread in onStartCommand and onDestroy but read by the server thread, so
     * it is volatile to make the change visible there.
     */
    private volatile boolean bStopService = false;
    private SocketBinder sockerBinder = new SocketBinder();
    private Timer timer = new Timer();
    private TimerTask task;
    private OutputStream outputStream;

    @Override
    public IBinder onBind(Intent intent) {
        return sockerBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogAgent.d(TAG, "onStartCommand");
        // Clears a stop request left by an earlier destroy before the server loop checks the flag.
        bStopService = false;
        if (!mServerThread.isAlive()) {
            mServerThread.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again.
        return START_STICKY;
    }

    private void sendBeatData() {
        if (timer == null) {
            timer = new Timer();
        }
        if (task == null) {
            task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        outputStream = socket.getOutputStream();
                        outputStream.write("apk_client".getBytes("utf-8"));
                        outputStream.flush();
                    } catch (Exception e) {
                        LogAgent.d(TAG, "连接断开");
                        e.printStackTrace();
                    }
                }
            };
        }
        timer.schedule(task,0,2000);
    }

    private final Thread mServerThread = new Thread("messageServerThread") {
        @Override
        public void run() {
            // The outer loop rebuilds the server socket after any exception, such as a failed bind
            // or a dropped accept. It exits only after an exception or return while bStopService
            // is true.
            while (true) {
                try {
                    // Releases the port held by the previous attempt before binding it again.
                    if (null != mServerSocket && !mServerSocket.isClosed()) {
                        mServerSocket.close();
                    }
                    LogAgent.d(TAG, "Current DeviceType  is " + DeviceType.getCurrentDevice());
                    switch (DeviceType.getCurrentDevice()) {
                        case SPORT_CAMERA:
                            mServerSocket = new ServerSocket(SERVER_PORT_SPORT_CAMERA);
                            break;
                        case DRIVING_RECORD:
                            mServerSocket = new ServerSocket(SERVER_PORT_DRIVING_RECORD);
                            break;
                        default:
                            mServerSocket = new ServerSocket(SERVER_PORT_SPORT_CAMERA);
                            break;
                    }

                    mServerSocket.setReuseAddress(true);

                    // Accepts one client at a time. The socket field keeps only the latest
                    // connection, and each connection is owned and closed by its RecvThread.
                    while (!bStopService) {
                        LogAgent.d(TAG, "Server begin accept");

                        socket = mServerSocket.accept();
                        // A 3000 ms read timeout lets RecvThread stop waiting on a client that
                        // sends data but keeps the connection open.
                        socket.setSoTimeout(3000);
                        new RecvThread(MessageService.this, socket).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogAgent.e(TAG, e.getClass().getSimpleName());
                }

                // Reached after accept throws because onDestroy closed the server socket. Without
                // this check, the loop would bind again.
                if (bStopService) {
                    break;
                }
            }

        }
    };

    @Override
    public void onDestroy() {
        LogAgent.d(TAG, "onDestroy");
        // Set first so the server loop treats the exception caused by the close below as a
        // shutdown, not as a reason to retry.
        bStopService = true;
        try {
            if (task != null) {
                task.cancel();
                task = null;
            }
            if (timer != null) {
                timer.purge();
                timer.cancel();
                timer = null;
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                outputStream = null;
            }

            // Closing the server socket unblocks accept. Interrupting the thread alone would not
            // end a blocking socket accept.
            if (mServerSocket != null && !mServerSocket.isClosed()) {
                mServerSocket.close();
            }

            if (mServerThread.isAlive()) {
                mServerThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        super.onDestroy();
    }

    /**
     * Static, so it holds the service only through the Context passed in, and each instance owns
     * its socket for the rest of its life.
     */
    private static class RecvThread extends Thread {
        private Context mContext;
        private Socket mSocket;

        private static final int BUFFER_LENGTH = 512;

        public RecvThread(Context context, Socket socket) {
            mContext = context;
            mSocket = socket;
        }

        @Override
        public void run() {
            int receiveSize = 0;
            int recvBytes = 0;

            byte[] buffer = new byte[BUFFER_LENGTH];

            try {
                InputStream socketInputStream = mSocket.getInputStream();
                // Read until the peer closes the stream, the buffer is full or the read times out
                try {
                    // Stops at end of stream (read returns -1), at a full buffer, or at a timeout.
                    // For example, if a client sends 600 bytes, only the first 512 are kept. If a
                    // client sends 100 bytes and stays silent, the 3 s timeout ends the loop with
                    // receiveSize 100.
                    while (receiveSize < BUFFER_LENGTH
                            && (recvBytes = socketInputStream.read(buffer, receiveSize, BUFFER_LENGTH - receiveSize)) >= 0) {
                        receiveSize += recvBytes;
                    }
                } catch (SocketTimeoutException e) {
                    // a peer that keeps the connection open has sent what it had
                }

                // A client that connects and sends nothing produces no broadcast.
                if (receiveSize > 0) {
                    String rcvData = new String(buffer, 0, receiveSize);
                    LogAgent.d(TAG, "Receive = " + rcvData);
                    Intent intent = new Intent(MESSAGE_ACTION);
                    // Restricting the intent to this app's package keeps other apps' receivers
                    // from getting the message.
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("data", rcvData);
                    mContext.sendBroadcast(intent);

                }
            } catch (Exception e) {
                e.printStackTrace();
                LogAgent.e(TAG, e.getClass().getSimpleName());
            } finally {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Local binder for in-process clients only; it returns the service object directly.
     */
    public class SocketBinder extends Binder {
        public MessageService  getService(){
            return MessageService.this;
        }
    }
}
