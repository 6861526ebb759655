/*
 * Gathers device and app details into one nested JSON document and writes it to a text file on
 * external storage. Callers pass an integer code and a value to setInfo, which routes codes just
 * above GROUP_DEVICE to setDeviceInfo and codes just above GROUP_APP to setAppInfo. These store
 * the value as text in the "deviceinfo" or "appinfo" object and create sub-objects such as
 * "processor", "OS", "resolution" and "sdkinfo" on first use through getOrCreateObject and
 * getOrCreateArray. Everything hangs off rootJson, so save serializes all values set so far,
 * whatever order they were set in.
 */
package com.talmerex.MediaPlayer;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InfoReport {
	
	/**
	 * Value-type selectors read only by putTyped.
	 */
	public static final int TYPE_UNKNOWN  = 0x00;
	public static final int TYPE_INT      = 0x01;
	public static final int TYPE_LONG     = 0x02;
	public static final int TYPE_FLOAT    = 0x03;
	public static final int TYPE_DOUBLE   = 0x04;
	public static final int TYPE_STRING   = 0x05;
	public static final int TYPE_BOOLEAN  = 0x06;
	
	/**
	 * Group bases are exclusive: setInfo accepts codes strictly between one base and the next, so
	 * 0x1001–0x1FFF are device codes and 0x2001–0x2FFF are app codes.
	 */
	public static final int GROUP_DEVICE   = 0x1000; 
	public static final int GROUP_APP  = 0x2000;
	public static final int GROUP_LIMIT = 0x3000;

	public static final int SET_UDID         = GROUP_DEVICE+1;
	public static final int SET_DEVICE_MODEL = GROUP_DEVICE+2;
	public static final int SET_ARCHITECTURE = GROUP_DEVICE+3;
	public static final int SET_FEATURES     = GROUP_DEVICE+4;
	public static final int SET_CORES        = GROUP_DEVICE+5;
	public static final int SET_PROCESSOR_EXTRA_INFO = GROUP_DEVICE+6;
	public static final int SET_VENDOR       = GROUP_DEVICE+7;
	public static final int SET_PROCESSOR_MODEL = GROUP_DEVICE+8;
	public static final int SET_OS_TYPE      = GROUP_DEVICE+9;
	public static final int SET_OS_VERSION   = GROUP_DEVICE+10;
	public static final int SET_OS_EXTRA_FEATURE = GROUP_DEVICE+11;
	public static final int SET_RESOLUTION_WIDTH = GROUP_DEVICE+12;
	public static final int SET_RESOLUTION_HEIGHT = GROUP_DEVICE+13;

	public static final int SET_APP_NAME     = GROUP_APP+1;
	public static final int SET_APP_VERSION  = GROUP_APP+2;
	public static final int SET_LICENSEE_ID  = GROUP_APP+3;
	public static final int SET_SDK_PLATFORM_MODULE= GROUP_APP+4;
	public static final int SET_SDK_PLAYER_MODULE  = GROUP_APP+5;
	public static final int SET_SDK_COMMON_MODULE  = GROUP_APP+6;
	/**
	 * No case in setAppInfo handles this code, so setInfo stores nothing for it and returns 0.
	 */
	public static final int APP_RESERVED_CODE      = GROUP_APP+7;
	public static final int SET_SDK_MPPLAT_MODULE  = GROUP_APP+8;
	public static final int SET_SDK_SOURCEPARSER_MODULE  = GROUP_APP+9;
	public static final int SET_SDK_VERSION        = GROUP_APP+10;

	/**
	 * 0x3005 lies above GROUP_LIMIT, so setInfo ignores it and returns 0.
	 */
	public static final int EXTRA_CODE       = 0x3005;

	private static final String DEVICE_INFO_KEY = "deviceinfo";
	private static final String UDID_KEY        = "udid";
	private static final String DEVICE_MODEL_KEY= "model";
	private static final String PROCESSOR_KEY   = "processor";
	private static final String ARCHITECTURE_KEY= "architecture";
	private static final String FEATURES_KEY    = "features";
	private static final String CORES_KEY       = "cores";
	private static final String EXTRA_INFO_KEY  = "extrainfo";
	private static final String VENDOR_KEY      = "vendor";
	/**
	 * Same text as DEVICE_MODEL_KEY, but it lives inside the "processor" object, so the two model
	 * values do not collide.
	 */
	private static final String PROCESSOR_MODEL_KEY = "model";
	private static final String OS_KEY          = "OS";
	private static final String OS_TYPE_KEY     = "type";
	private static final String OS_VERSION_KEY  = "version";
	private static final String OS_EXTRA_FEATURE_KEY = "extraFeature";
	private static final String RESOLUTION_KEY  = "resolution";
	private static final String WIDTH_KEY       = "width";
	private static final String HEIGHT_KEY      = "height";

	private static final String APP_INFO_KEY    = "appinfo";
	private static final String APP_NAME_KEY    = "appname";
	private static final String APP_VERSION_KEY = "appver";

	private static final String SDK_INFO_KEY    = "sdkinfo";
	private static final String LICENSEE_ID_KEY = "licenseeId";
	private static final String SDK_VERSION_KEY = "ver";
	private static final String MODULES_KEY     = "modules";
	private static final String PLATFORM_MODULE = "platform";
	private static final String PLAYER_MODULE   = "player";
	private static final String COMMON_MODULE   = "common";	
	private static final String MPPLAT_MODULE   = "mpplat";
	private static final String SOURCE_PARSER_MODULE   = "sourceparser";

	/**
	 * The document save writes out. The two group objects are put into it by reference, so later
	 * puts on them appear in its output.
	 */
	private JSONObject rootJson = null;
	private JSONObject deviceInfoJson = null;
	private JSONObject appInfoJson = null;

	/**
	 * Both groups are inserted at once, so a report with nothing set still serializes with empty
	 * "appinfo" and "deviceinfo" objects.
	 */
	public InfoReport() throws JSONException {
		rootJson = new JSONObject();
		appInfoJson = new JSONObject();
		if (appInfoJson != null) {
			rootJson.put(APP_INFO_KEY, appInfoJson);
		}
		deviceInfoJson = new JSONObject();
		if (deviceInfoJson != null) {
			rootJson.put(DEVICE_INFO_KEY, deviceInfoJson);
		}
	}
		
	/**
	 * Returns 0 without storing anything for codes outside both groups and for unhandled codes
	 * inside them; -1 comes only from a failed sub-object lookup. For handled codes info must be
	 * non-null, since each handler calls toString on it.
	 */
	public int setInfo(int code, Object info) throws JSONException {
		// Only deviceinfo and appinfo codes are handled
		if (rootJson == null) {
			rootJson = new JSONObject();
		}
                
                int ret = 0;
		// Example: SET_CORES = 0x1005 falls in the device range and SET_APP_NAME = 0x2001 in the
		// app range; 0x1000 and 0x2000 themselves match neither.
		if(code>GROUP_DEVICE && code<GROUP_APP) {         
			ret = setDeviceInfo(code, info);
		} else if(code>GROUP_APP && code<GROUP_LIMIT) {
			ret = setAppInfo(code, info);
		} 
                
                return ret;
	}


	/*  Save collection data to file
	 * 
	 */
	public int save() {
		// Returns 0 even when the file write fails, because writeToFile only logs its errors; -1
		// only when there is no document.
		if (null == rootJson) {
			return -1;
		}

		writeToFile(rootJson.toString());
		return 0;
	}

	/**
	 * Every value is stored as its toString text, numeric ones such as cores or width included.
	 * Setting a code again overwrites the earlier value under the same key.
	 */
	private int setDeviceInfo(int code, Object info) throws JSONException {
		if (deviceInfoJson == null) {
			deviceInfoJson = new JSONObject();
			if (deviceInfoJson != null) {
				rootJson.put(DEVICE_INFO_KEY, deviceInfoJson);
			}
		}

		JSONObject infoSubObj = null;
		switch(code) {
		case SET_UDID:
			deviceInfoJson.put(UDID_KEY, info.toString());
			break;
		case SET_DEVICE_MODEL:
			deviceInfoJson.put(DEVICE_MODEL_KEY, info.toString());
			break;
		case SET_ARCHITECTURE:
			// All processor codes share one "processor" sub-object, made on the first such call.
			// If that key already held a non-object value, getJSONObject would throw
			// JSONException.
			infoSubObj = getOrCreateObject(deviceInfoJson, PROCESSOR_KEY);
			if (null == infoSubObj) return -1;
			infoSubObj.put(ARCHITECTURE_KEY, info.toString());
			break;
		case SET_FEATURES:
			infoSubObj = getOrCreateObject(deviceInfoJson, PROCESSOR_KEY);
			if (null == infoSubObj) return -1;
			infoSubObj.put(FEATURES_KEY, info.toString());
			break;
		case SET_CORES:
			infoSubObj = getOrCreateObject(deviceInfoJson, PROCESSOR_KEY);
			if (null == infoSubObj) return -1;
			infoSubObj.put(CORES_KEY, info.toString());
			break;
		case SET_PROCESSOR_EXTRA_INFO:
			infoSubObj = getOrCreateObject(deviceInfoJson, PROCESSOR_KEY);
			if (null == infoSubObj) return -1;
			infoSubObj.put(EXTRA_INFO_KEY, info.toString());
			break;
		case SET_VENDOR:
			infoSubObj = getOrCreateObject(deviceInfoJson, PROCESSOR_KEY);
			if (null == infoSubObj) return -1;
			infoSubObj.put(VENDOR_KEY, info.toString());
			break;
		case SET_PROCESSOR_MODEL:
			infoSubObj = getOrCreateObject(deviceInfoJson, PROCESSOR_KEY);
			if (null == infoSubObj) return -1;
			infoSubObj.put(PROCESSOR_MODEL_KEY, info.toString());
			break;
		case SET_OS_TYPE:
			infoSubObj = getOrCreateObject(deviceInfoJson, OS_KEY);
			if (null == infoSubObj) return -1;
			infoSubObj.put(OS_TYPE_KEY, info.toString());
			break;
		case SET_OS_VERSION:
			infoSubObj = getOrCreateObject(deviceInfoJson, OS_KEY);
			if (null == infoSubObj) return -1;
			infoSubObj.put(OS_VERSION_KEY, info.toString());
			break;
		case SET_OS_EXTRA_FEATURE:
			infoSubObj = getOrCreateObject(deviceInfoJson, OS_KEY);
			if (null == infoSubObj) return -1;
			infoSubObj.put(OS_EXTRA_FEATURE_KEY, info.toString());
			break;
		// Width and height share one "resolution" object and are kept as strings, such as "1920"
		// and "1080".
		case SET_RESOLUTION_WIDTH:
			infoSubObj = getOrCreateObject(deviceInfoJson, RESOLUTION_KEY);
			if (null == infoSubObj) return -1;
			infoSubObj.put(WIDTH_KEY, info.toString());
			break;
		case SET_RESOLUTION_HEIGHT:
			infoSubObj = getOrCreateObject(deviceInfoJson, RESOLUTION_KEY);
			if (null == infoSubObj) return -1;
			infoSubObj.put(HEIGHT_KEY, info.toString());
			break;
		}
                
                return 0;
	}

	/**
	 * App name, app version and SDK version go straight into "appinfo", the SDK version under
	 * "ver" rather than inside "sdkinfo". The licensee id and module entries go into "sdkinfo".
	 */
	private int setAppInfo(int code, Object info) throws JSONException {
		if (appInfoJson == null) {
			appInfoJson = new JSONObject();
			if (appInfoJson != null) {
				rootJson.put(APP_INFO_KEY, appInfoJson);
			}
		}
		
		JSONObject sdkinfoObj = null;
		JSONArray modulesArray = null;

		switch(code) {
		case SET_APP_NAME:
			appInfoJson.put(APP_NAME_KEY, info.toString());
			break;
		case SET_APP_VERSION:
			appInfoJson.put(APP_VERSION_KEY, info.toString());
			break;
		case SET_LICENSEE_ID:
			sdkinfoObj = getOrCreateObject(appInfoJson, SDK_INFO_KEY);
			if (null == sdkinfoObj) return -1;
			sdkinfoObj.put(LICENSEE_ID_KEY, info.toString());
			break;
		case SET_SDK_VERSION:
			appInfoJson.put(SDK_VERSION_KEY, info.toString());
			break;
		// Each module code appends a new entry with "version" and "name" to sdkinfo.modules.
		// Nothing looks for an existing entry, so setting the player module twice leaves two
		// player entries.
		case SET_SDK_PLATFORM_MODULE:
			sdkinfoObj = getOrCreateObject(appInfoJson, SDK_INFO_KEY);
			if (null == sdkinfoObj) return -1;
			modulesArray = getOrCreateArray(sdkinfoObj, MODULES_KEY);
			if (null == modulesArray) return -1;
			JSONObject platformInfo = new JSONObject();
			platformInfo.put("version", info.toString());
			platformInfo.put("name", PLATFORM_MODULE);
			modulesArray.put(platformInfo);
			break;
		case SET_SDK_PLAYER_MODULE:
			sdkinfoObj = getOrCreateObject(appInfoJson, SDK_INFO_KEY);
			if (null == sdkinfoObj) return -1;
			modulesArray = getOrCreateArray(sdkinfoObj, MODULES_KEY);
			if (null == modulesArray) return -1;
			JSONObject playerInfo = new JSONObject();
			playerInfo.put("version", info.toString());
			playerInfo.put("name", PLAYER_MODULE);
			modulesArray.put(playerInfo);
			break;
		case SET_SDK_COMMON_MODULE:
			sdkinfoObj = getOrCreateObject(appInfoJson, SDK_INFO_KEY);
			if (null == sdkinfoObj) return -1;
			modulesArray = getOrCreateArray(sdkinfoObj, MODULES_KEY);
			if (null == modulesArray) return -1;
			JSONObject commonInfo = new JSONObject();
			commonInfo.put("version", info.toString());
			commonInfo.put("name", COMMON_MODULE);
			modulesArray.put(commonInfo);
			break;
		case SET_SDK_MPPLAT_MODULE:
			sdkinfoObj = getOrCreateObject(appInfoJson, SDK_INFO_KEY);
			if (null == sdkinfoObj) return -1;
			modulesArray = getOrCreateArray(sdkinfoObj, MODULES_KEY);
			if (null == modulesArray) return -1;
			JSONObject mpplatInfo = new JSONObject();
			mpplatInfo.put("version", info.toString());
			mpplatInfo.put("name", MPPLAT_MODULE);
			modulesArray.put(mpplatInfo);
			break;
		case SET_SDK_SOURCEPARSER_MODULE:
			sdkinfoObj = getOrCreateObject(appInfoJson, SDK_INFO_KEY);
			if (null == sdkinfoObj) return -1;
			modulesArray = getOrCreateArray(sdkinfoObj, MODULES_KEY);
			if (null == modulesArray) return -1;
			JSONObject sourceparserInfo = new JSONObject();
			sourceparserInfo.put("version", info.toString());
			sourceparserInfo.put("name", SOURCE_PARSER_MODULE);
			modulesArray.put(sourceparserInfo);
			break;
		}
		
		return 0;
	}

	/**
	 * Parses the value's text by type before storing. TYPE_FLOAT and TYPE_DOUBLE both become a
	 * double. TYPE_BOOLEAN is true only for "true" in any case. An unknown type stores the string
	 * "null". Text that is not a valid number for the requested type throws NumberFormatException.
	 */
	private int putTyped(JSONObject obj, String name, int type, Object value) throws JSONException {
		if (obj == null) return -1;
		
		switch(type) {
		case TYPE_INT: obj.put(name, Integer.parseInt(value.toString())); 
		break;
		case TYPE_LONG: obj.put(name, Long.parseLong(value.toString())); 
		break;
		case TYPE_FLOAT: 
		case TYPE_DOUBLE: obj.put(name, Double.parseDouble(value.toString())); 
		break;
		case TYPE_BOOLEAN: obj.put(name, Boolean.parseBoolean(value.toString())); 
		break;
		case TYPE_STRING: obj.put(name, value.toString()); 
		break;
		default: obj.put(name, "null"); 
		break;
		} 
		
		return 0;
	}
	
	/**
	 * Returns the object already under keyName, or inserts a new empty one and returns that. It
	 * returns null only for a null baseObj, which the callers turn into -1.
	 */
	private JSONObject getOrCreateObject(JSONObject baseObj, String keyName) throws JSONException {
		JSONObject ret = null;
		if (null == baseObj) return ret;
		
		if (baseObj.has(keyName)) {
			ret = baseObj.getJSONObject(keyName);
		} else {
			ret = new JSONObject();
			baseObj.put(keyName, ret);
		}
		return ret;
	}
	
	/**
	 * Array version of getOrCreateObject; the returned array is the one stored in baseObj, so
	 * appends to it land directly in the document.
	 */
	private JSONArray getOrCreateArray(JSONObject baseObj, String keyName) throws JSONException {
		JSONArray ret = null;
		if (null == baseObj) return ret;
		
		if (baseObj.has(keyName)) {
			ret = baseObj.getJSONArray(keyName);
		} else {
			ret = new JSONArray();
			baseObj.put(keyName, ret);
		}
		return ret;
	}

	// Writes the JSON text to jsontext.txt on external storage
	private void writeToFile(String jsonText){

		// Empty text writes and deletes nothing, so any earlier file survives.
		if (jsonText.length() == 0) {
			return ;
		}

		String path = Environment.getExternalStorageDirectory().getPath() + "/" + "jsontext.txt";
		File file = new File(path);

		// Deleting first makes each save replace the whole file instead of appending to it.
		if (file.exists())
		{
			file.delete();
		}

		try {
			// A failure here is only logged; opening the stream below then fails on its own, and
			// that is only logged too.
			file.createNewFile();

		} catch (IOException e) {
			Log.d("ammfDatacollection",e.getMessage());
			e.printStackTrace();
		}

		try (FileOutputStream fop = new FileOutputStream(file)) {
			// getBytes uses the platform's default charset.
			byte[] contentInBytes = jsonText.getBytes();

			fop.write(contentInBytes);
			fop.flush();

		} catch (FileNotFoundException e) {
			Log.d("ammfDatacollection",e.getMessage());
			e.printStackTrace();

		}catch (IOException e) {
			Log.d("ammfDatacollection",e.getMessage());
			e.printStackTrace();
		}

	}


}
