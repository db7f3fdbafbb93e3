/*
 * Stores values in the private SharedPreferences file "test": any serializable object as a Base64
 * string of its Java serialization, and a long timestamp under a fixed key. setObjectToShare and
 * getObject are a matched pair. Writing null removes the key, and reading a missing, empty or
 * undecodable entry gives null. Callers reach the instance methods through a lazily created shared
 * instance, while getObject is static.
 */
package com.rh.childcam.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SharePreferenceManager {

    private final String KEY_LAST_CHECK_UPDATE_TIME = "updateCheckTime";
    /**
     * Shared instance, created on the first getInstance call.
     */
    static SharePreferenceManager instance;

    public static SharePreferenceManager getInstance() {
        if (instance == null) {
            instance = new SharePreferenceManager();
        }
        return instance;
    }

    /**
     * Serializes obj with ObjectOutputStream, Base64-encodes the bytes and commits the string
     * under key, returning the commit result. It returns false if serialization throws, for
     * example NotSerializableException for a non-Serializable object.
     */
    protected boolean setObjectToShare(Context context, Object obj, String key) {
        SharedPreferences settings = context.getSharedPreferences("test",
                Activity.MODE_PRIVATE);

        // Removing the key makes a later getObject for it return null.
        if (obj == null) {// 清空obj对象
            return settings.edit().remove(key).commit();
        }

        // 创建字节输出流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 创建对象输出流，并封装字节流
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(baos);
            // 将对象写入字节流
            oos.writeObject(obj);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // 将字节流编码成base64的字符串

        String objectVal = new String(Base64.encode(baos.toByteArray(), 0));

        try {
            baos.close();

            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, objectVal);
        return editor.commit();
    }

    /**
     * Reverses setObjectToShare by reading the string, Base64-decoding it and deserializing it. A
     * missing key, an empty string or any exception (bad Base64, an unknown class) all yield null.
     */
    protected static Object getObject(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("test",
                Activity.MODE_PRIVATE);

        try {
            String tempObject = prefs.getString(key, "");

            if (tempObject == null || tempObject.equals("")) {
                return null;
            }

            byte[] objectBytes = Base64.decode(tempObject.getBytes(), 0);
            ByteArrayInputStream bais = new ByteArrayInputStream(objectBytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            Object obj = ois.readObject();
            bais.close();
            ois.close();
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void saveLastUpdate(Context context, long time) {
        SharedPreferences settings = context.getSharedPreferences("test",
                Activity.MODE_PRIVATE);

        // commit writes synchronously, and its boolean result is not returned.
        settings.edit().putLong(KEY_LAST_CHECK_UPDATE_TIME, time).commit();

    }

    public long getLastUpdate(Context context) {
        SharedPreferences settings = context.getSharedPreferences("test",
                Activity.MODE_PRIVATE);

        // Gives 0 when no time has been saved.
        return settings.getLong(KEY_LAST_CHECK_UPDATE_TIME, 0);
    }

}
