/*
 * Picks an alternative CDN host for an RTMP stream URL after playback fails with certain error
 * codes. A caller checks isDispatchErrorCode, then calls dispatchCdnDomain. That call refreshes
 * the candidate host list from a dispatch service at most every five minutes, through
 * queryDispatch and parseDispatchList, and then hands out hosts one at a time. The domains list
 * and each entry's used flag carry state between calls, so a host is offered at most once until a
 * refresh replaces the list.
 */
package com.talmerex.MediaPlayer;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CdnDispatcher {
    
    static final String TAG = "CDNIntelliDispatch";
    
    static final int CONNECT_TIMEOUT_MS = 1000;
    static final int READ_TIMEOUT_MS = 1000;
    
    /**
     * 5*60*1000 = 300000 ms. Because lastDispatchTime starts at 0, the first dispatchCdnDomain
     * call always queries.
     */
    static final int DISPATCH_INTERVAL_MS = 5*60*1000; // 5min 
	private long lastDispatchTime = 0;
    
	private List<DispatchDomain> domains = null;
	private String lastHost = null;
    
	private static final String DISPATCH_LIST_KEY = "dispatchList";
	/**
	 * The stream URL given at construction; it drives the RTMP check in isDispatchErrorCode and is
	 * the url parameter sent to the dispatch service.
	 */
	private String sourceUrl = null;
	
	public CdnDispatcher(String url) {
		sourceUrl = url;
	}
	
	 static boolean isRtmpUrl(String url)
	 {
		 String protocol = url.substring(0, 7);
		 if (protocol.equalsIgnoreCase("rtmp://")){
				return true;
		 }
		return false;
	 }
		 
	 /**
	  * Only an RTMP sourceUrl qualifies; for it, 10400–10599, 100002–100003, 100005, 100008–100014
	  * and 100016 give true. For example, 10450 and 100005 give true, while 100004 and 100015 give
	  * false.
	  */
	 boolean isDispatchErrorCode(int code) {
		 Log.d(TAG, "isNeedDispatch errro code="+code);
		 String protocol = sourceUrl.substring(0, 7);
		 if (!(protocol.equalsIgnoreCase("rtmp://"))){
				return false;
		 }
		if ((code >= 10400 &&
				code <= 10599) ||
				(code >= 100002 &&
				code <= 100003) ||
				(code >= 100008 &&
				code <= 100014) ||
				code == 100005 ||
				code == 100016){
			return true;
		} else {
			return false;
		}
	 }
	 
	 /**
	  * Returns url unchanged only when no dispatch API is given; null means no alternative host is
	  * left.
	  */
	 String dispatchCdnDomain(String domain, String url) {
		 
		 Log.d(TAG, "DispatchCDNDomain url="+url);
		 if (domain == null) {
			 Log.e(TAG, "DispatchCDNDomain domain API is null");
			 return url;
		 }
		 
		 long currentTime = System.currentTimeMillis();
		 // The timestamp advances even if the query fails, so a failed query is not retried for
		 // five minutes.
		 if (currentTime-lastDispatchTime>DISPATCH_INTERVAL_MS) {
			 queryDispatch(domain);
			 lastDispatchTime = currentTime;
		 }
		 
		 // Do not contain current domain and not used
		 String newDomain = null;
		 String newUrl = null;
		 if ((domains == null) || (domains.size() == 0)){
			 return null;
		 }
		 // Walks in list order; an entry whose host already appears in url is marked used and
		 // skipped, so the current host is never offered back.
		 for (int i=0; i<domains.size(); i++) {
			 DispatchDomain item = domains.get(i);
			 if (item.used == false) {
				 if (!url.contains(item.domain)) {
					 newDomain = item.domain;
					 item.used = true;
					 break;
				 }
				 item.used = true;
			 }
		 }
		 
		 if (newDomain != null) {
			int slashesIndex=url.indexOf("//");
			String protocol = url.substring(0, slashesIndex);
                        
			int dotIndex=url.indexOf(".");
			String fromDot = url.substring(dotIndex);
			int pathIndex=fromDot.indexOf("/");
			String path = fromDot.substring(pathIndex);
                        
			newUrl = protocol + "//" + newDomain + path;
			 Log.d(TAG, "DispatchCDNDomain newurl="+newUrl);
			 return newUrl;
		 } else {
			 return null;
		 }
	 }
	 
	 /**
	  * Sends GET domain?url=sourceUrl with sourceUrl percent-encoded, using 1 s connect and read
	  * timeouts. The return value is always null. The result arrives only through domains, and a
	  * non-200 reply or a failure keeps the old list.
	  */
	 protected String queryDispatch(String domain) {
		 
	     StringBuilder urlString = new StringBuilder( domain);
	     urlString.append("?url=");
	     urlString.append(Uri.encode(sourceUrl));
	     
	     
	     
	     Log.d(TAG, "Dispatch query url="+urlString);
	 
	     HttpURLConnection connection = null;
	     InputStreamReader isr = null;
	     String result = "";
	     try{
	            URL url = new URL(urlString.toString());
	            connection = (HttpURLConnection)url.openConnection();
	            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
	            connection.setReadTimeout(READ_TIMEOUT_MS);
	            isr = new InputStreamReader(connection.getInputStream());
	            BufferedReader br = new BufferedReader(isr);
	            
	            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
	                String lines = null;
	                while((lines = br.readLine()) != null) {
	                       result = result + lines + "\n";
	                }
	                Log.d(TAG, "Dispatch query result="+result);
	              
	                // parse JSON dispatch result
	                parseDispatchList(result);
	            }
	            isr.close();
	            connection.disconnect();
	            return null;
	        }
	        catch (MalformedURLException e) {
	            e.printStackTrace();
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	        } finally{
	            if(connection!=null)
	                connection.disconnect();
	        }
	 	 Log.e(TAG, "Dispatch query error");
	     return null;
	 }
	    
	 /**
	  * Expects a JSON object whose "dispatchList" array holds host strings, each becoming an
	  * unused DispatchDomain; a missing key throws before domains is replaced, keeping the old
	  * list.
	  */
	 private void parseDispatchList(String result)
	 {
		 JSONObject rootObject = null;
		 if (result != null && result.length()>0)
		 {
			 try {
				 rootObject = new JSONObject(result);
				 JSONArray domainList = rootObject.getJSONArray(DISPATCH_LIST_KEY);	
				 domains = new ArrayList<DispatchDomain>();
				 for (int i=0; i<domainList.length(); i++) {
					 DispatchDomain item = new DispatchDomain(domainList.getString(i), false);
					 Log.d(TAG, "domain("+i+")="+domainList.getString(i));
					 domains.add(item);
				 }
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 }
	 }
	 
	 /**
	  * One candidate host, plus whether dispatchCdnDomain has already handed it out or skipped it.
	  */
	 class DispatchDomain {
		 String domain;
		 Boolean used;
		 
		 public DispatchDomain(String domain, Boolean used) {
			 this.domain = domain;
			 this.used = used;
		 }
	 }
}
