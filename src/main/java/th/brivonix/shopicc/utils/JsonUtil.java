/*
 * Fetches a JSON body over HTTP and reads single values from JSON text or objects. Every getter
 * catches its own parse errors and returns a fallback (null, or 0 for ints) instead of throwing,
 * so callers must check the results. String getters also re-decode their values from ISO-8859-1
 * bytes into UTF-8.
 */
package th.brivonix.shopicc.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import th.brivonix.shopicc.ASLog;

public class JsonUtil {

	private static final String TAG = "JsonUtil";
	private final static boolean LOGV = true;
	private static final boolean LOGE = true;
	private static final boolean ENABLE_LOG = true;

	/**
	 * Performs a blocking GET, so it must not run on the main thread, and it returns null when the
	 * request fails.
	 */
	public static String getJsonString(String urlStr) {
		if (ENABLE_LOG & LOGV) ASLog.v(TAG, "getJsonString # ENTER...");
		String jsonStr = null;
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(urlStr);
		try {
			HttpResponse httpResponse = httpclient.execute(httpGet);
        	jsonStr = EntityUtils.toString(httpResponse.getEntity());
        	// URL-decodes the whole body, so a '+' becomes a space and %XX sequences become
        	// characters; if decoding throws, the undecoded body assigned on the previous line is
        	// what gets returned.
        	jsonStr = URLDecoder.decode(jsonStr, "UTF-8");
		} catch (Exception e) {
			if (ENABLE_LOG & LOGE) ASLog.e(TAG, "getJsonString # Error: " + e.getMessage(), e);
		} finally {
			// Shuts the client down on every path, since a new client is created per call.
			httpclient.getConnectionManager().shutdown();
		}
		
		if (ENABLE_LOG & LOGV) ASLog.v(TAG, "getJsonString # jsonStr:\n%s", jsonStr);
		if (ENABLE_LOG & LOGV) ASLog.v(TAG, "getJsonString # EXIT...");
		return jsonStr;
	}
	
	/**
	 * Yields null when the text is not a JSON object, the key is missing, or its value is not an
	 * object.
	 */
	public static JSONObject getObjectByKey(String jsonStr,String key){
		JSONObject value = null;
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            if(jsonObj.has(key)){
            	value = jsonObj.getJSONObject(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
	}
	
	public static JSONObject getObjectByKey(JSONObject jsonObjOri,String key){
		JSONObject value = null;
        try {
            if(jsonObjOri.has(key)){
                value = jsonObjOri.getJSONObject(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
	}
	
	public static String getStringByKey(String jsonStr,String key){
		String value = null;
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            if(jsonObj.has(key)){
            	String temp = jsonObj.getString(key);
            	// Treats each char as one byte and decodes those bytes as UTF-8, so the two chars
            	// U+00C3 U+00A9 become "é".
            	value = new String(temp.getBytes("ISO-8859-1"), "UTF-8");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        }
        return value;
	}
	
	public static String getStringByKey(JSONObject jsonObj,String key){
        String value = null;
        try {
        	if(jsonObj != null){
                if(jsonObj.has(key)){
                    String temp = jsonObj.getString(key);
                    value = new String(temp.getBytes("ISO-8859-1"), "UTF-8");
                }
        	}
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }
	
	/**
	 * Unlike the other getters there is no has() check; a missing key makes getJSONArray throw,
	 * and that is caught, so the result is null.
	 */
	public static JSONArray getJSONArrayByKey(String jsonStr, String key){
		JSONArray jsonArray = null;
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            jsonArray = jsonObj.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return jsonArray;
	}
	
	/**
	 * A missing key, a null object and a non-numeric value all yield 0, so 0 cannot be told apart
	 * from absence.
	 */
	public static int getIntByKey(JSONObject jsonObj, String key) {
		int value = 0;
		try {
			if (jsonObj != null) {
				if (jsonObj.has(key)) {
					value = jsonObj.getInt(key);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
}
