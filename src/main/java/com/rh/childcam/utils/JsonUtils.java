/*
 * Converts between Java objects and JSON using Gson for typed mapping and org.json for tree
 * access, and reads fields or array items with fallbacks instead of exceptions. The String-based
 * overloads at the end parse with getJSONObject first and then delegate to the JSONObject readers,
 * so unparseable text takes the same fallback path as a missing key.
 */
package com.rh.childcam.utils;

import com.selnelor.dashcam.utils.LogAgent;
import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	/**
	 * The target type is passed as a reflection Type so that generic types such as a list of a
	 * bean class can be described; Gson returns null for null input.
	 */
	public static <T> T parseJson(String jsonStr,Type type){
		Gson gson = new Gson();
		return gson.fromJson(jsonStr, type);
	}
	
	public static String toJson(Object o){
		Gson gson = new Gson();
		return gson.toJson(o);
	}
	
	public static JSONObject toJsonObject(Object o){
		Gson gson = new Gson();
		try {
			// The object is serialized by Gson and then re-parsed into an org.json tree; output
			// that is not a JSON object (a plain number, for example) throws here and gives null.
			return new JSONObject(gson.toJson(o));
		} catch (JSONException e) {
			e.printStackTrace();
			LogAgent.e(e.toString());
			return null;
		}
	}
	
	public static JSONArray toJsonArray(Object o,Type type){
		Gson gson = new Gson();
		try {
			// The Type tells Gson how to serialize a generic collection; output that is not a JSON
			// array gives null.
			return new JSONArray(gson.toJson(o,type));
		} catch (JSONException e) {
			e.printStackTrace();
			LogAgent.e(e.toString());
			return null;
		}
	}

	public static Object getValue(JSONObject jsonObject, String keyStr,
	                              Object def) {
		if (jsonObject == null) {
			return null;
		}
		// def is returned only when the key is absent or the lookup throws.
		if (jsonObject.has(keyStr)) {
			try {
				return jsonObject.get(keyStr);
			} catch (JSONException e) {
				e.printStackTrace();
				return def;
			}
		} else {
			return def;
		}
	}

	public static String getStringBy(JSONArray jsonArray, int idx, String def) {
		// An out-of-range index such as 3 on a three-item array returns null rather than def; def
		// only covers an item that cannot be read as a string.
		if (jsonArray == null || idx >= jsonArray.length() || idx < 0) {
			return null;
		}
		try {
			return jsonArray.getString(idx);
		} catch (JSONException ex) {
			return def;
		}
	}

	public static JSONObject getJSONObjectBy(JSONArray jsonArray, int idx, JSONObject def) {
		if (jsonArray == null || idx >= jsonArray.length() || idx < 0) {
			return null;
		}
		try {
			return jsonArray.getJSONObject(idx);
		} catch (JSONException ex) {
			return def;
		}
	}


	public static String getString(JSONObject jsonObject, String keyStr) {
		Object s = getValue(jsonObject, keyStr, null);
		// Only real string values pass; a number or nested object under the key yields null rather
		// than its text.
		if (s instanceof String) {
			return (String) s;
		}
		return null;
	}

	// 返回简单类型时必须指定默认值
	public static int getInt(JSONObject jsonObject, String keyStr, int pDefault) {
		if (jsonObject == null) {
			return pDefault;
		}
		try {
			// A missing key or a value that cannot be read as an int throws and falls through to
			// pDefault.
			return jsonObject.getInt(keyStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pDefault;
	}


	// return null when error occurs
	public static JSONObject getJSONObject(String jsonStr) {
		if (jsonStr == null) {
			return null;
		}
		try {
			return new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
			LogAgent.e("JsonUtils","parse json obj error ！");
		}
		return null;
	}

	// return null when error occurs
	public static JSONArray getJSONArray(String jsonStr) {
		if (jsonStr == null) {
			return null;
		}
		try {
			return new JSONArray(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
			LogAgent.e("JsonUtils","parse json array error ！");
		}
		return null;
	}


	public static String getString(String jsonStr, String key) {
		return getString(getJSONObject(jsonStr), key);
	}

	public static int getInt(String jsonStr, String key, int pDefault) {
		return getInt(getJSONObject(jsonStr), key, pDefault);
	}
}
