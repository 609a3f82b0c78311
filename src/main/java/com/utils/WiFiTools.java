package com.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class WiFiTools {

	/**
	 * Check WiFi state
	 * @param mContext
	 * @param mWifiManager
	 * @param ssid Expected result
	 * @return Result
	 */
	public static boolean check(Context mContext, WifiManager mWifiManager, String ssid) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
		
		boolean isConnected; 
        int loop = 0;
		String tmp_ssid;
		// Each pass waits 500 ms, up to 40 passes (about 20 s). The loop also ends on the 40th
		// pass whatever the state.
		while(true) {
			isConnected = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
			mWifiInfo = mWifiManager.getConnectionInfo();

			loop++;
			// Quotes are stripped because the system reports SSIDs wrapped in double quotes. A null
			// SSID, before the phone is associated, matches nothing.
			tmp_ssid = mWifiInfo.getSSID() == null ? "" : mWifiInfo.getSSID().replaceAll("[\"]", "");

                 if((isConnected && ssid.equals(tmp_ssid) ) || loop >= 40){
				 break;
				}
				 else {
					 try {
						 Thread.sleep(500);
					 }catch(InterruptedException e){
						 e.printStackTrace();
					 }
				 }
		}
		
		// Connected to another SSID when the time runs out counts as not connected.
		return isConnected && ssid.equals(tmp_ssid);
	}
	
	/**
	 * Find device WiFi
	 * @param mWifiManager
	 * @param list Valid WiFi name
	 * @return Device WiFi
	 */
	public static ScanResult find(WifiManager mWifiManager, String[] list) {
		if(list == null || list.length == 0)
			return null;
		
		ScanResult targetWiFi = null;
		List<ScanResult> mScanResults;
		
		boolean isFound = false;
		// Up to 10 scans, 1 s apart. Matches are tried in scan order, and the first list entry
		// found wins. Any exception ends the search with the current result.
		for(int i = 0; i < 10; i++) {
			try {
				mWifiManager.startScan();
				mScanResults = mWifiManager.getScanResults();
				if(mScanResults != null) {
					targetWiFi = null;
					isFound = false;
					for(ScanResult sr : mScanResults) {
						for(String ssid : list) {
							// List entries are trimmed before comparing, and scanned SSIDs are
							// compared exactly.
							if(sr.SSID.equals(ssid.trim())) {
								isFound = true;
								targetWiFi = sr;
								break;
							}
						}
						
						if(isFound)
							break;
					}
					
					if(targetWiFi != null)
						break;
				}
			
				Thread.sleep(1000);
			}
			catch(Exception e) {
				e.printStackTrace();
				break;
			}
		}

		return targetWiFi;
	}
	
	/**
	 * Connect the WiFi
	 * @param mWifiManager
	 * @param targetWiFi
	 * @param password
	 * @return Connect result
	 */
	public static boolean connect(WifiManager mWifiManager, ScanResult targetWiFi, String password) {
		boolean result = false;
		if(targetWiFi != null) {
		 /* Check if there is a WiFi with the same name. If so, remove it. */
		    List<WifiConfiguration> confs = mWifiManager.getConfiguredNetworks();  
		    // getConfiguredNetworks can return null, for example while WiFi is off, and then no
		    // network can be joined.
		    if(confs == null)
		    	return false;
		    for(WifiConfiguration wc : confs) {
			    // Saved SSIDs can be stored with or without quotes, so both forms are checked.
			    // Only the first match is removed.
			    if (wc.SSID.equals(targetWiFi.SSID) || wc.SSID.equals("\"" + targetWiFi.SSID + "\"")) {
				     mWifiManager.removeNetwork(wc.networkId);
				     break;
			    }
		    }
		    
		    
		    /* wep or wpa */
			WifiConfiguration target = new WifiConfiguration();
			// The framework expects a plain-text SSID wrapped in double quotes.
			target.SSID =  "\"".concat(targetWiFi.SSID).concat("\"");
			target.status = WifiConfiguration.Status.ENABLED;
			target.priority = 40;
				
			Log.e("capabilities", "" + targetWiFi.capabilities);
			
			// This is a substring test, so "WPA2" also matches here, and a network offering both
			// WPA and WEP takes this branch.
			if(targetWiFi.capabilities.contains("WPA")){
				Log.e("WiFi setting", "wpa");

				target.allowedProtocols.set(WifiConfiguration.Protocol.WPA);			
				target.allowedProtocols.set(WifiConfiguration.Protocol.RSN);	
				
				target.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);		
				
				target.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);			
				target.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);	
				
				target.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);								
				target.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);	
				target.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);					
				target.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);							
				
				// A passphrase must be quoted. A null password throws here.
				target.preSharedKey = "\"".concat(password).concat("\"");
			}
			else if (targetWiFi.capabilities.contains("WEP")){
				Log.e("WiFi setting", "wep");

				target.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				target.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);	
									
				target.allowedProtocols.set(WifiConfiguration.Protocol.WPA); //Include more protocol
				target.allowedProtocols.set(WifiConfiguration.Protocol.RSN);	
				target.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				
				target.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);			
				target.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);	
				target.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);								
				target.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);	

				//There are two possible ways for setting wep
				if( isHexString(password) )
					target.wepKeys[0] = password;
				else
					target.wepKeys[0] = "\"".concat(password).concat("\"");
				target.wepTxKeyIndex = 0;
			}
			else{
				target.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);			
				target.preSharedKey = null;
			}
			
			
	    	int netId = mWifiManager.addNetwork(target);
	    	// -1 means the configuration was rejected. enableNetwork(..., true) also disables all
	    	// other saved networks.
	    	if(netId != -1)
	    		result = mWifiManager.enableNetwork(netId, true);
		}
		
		return result;
	}
	

	private static boolean isHexString(String s) {
		boolean result = false;
		if(s != null) {
			int len = s.length();
			// Lengths 10, 26 and 58 hex digits are the raw WEP key sizes. A string of such a
			// length made only of hex digits is passed unquoted as a raw key. Anything else is
			// quoted as ASCII.
			if(len ==  10 || len == 26 || len == 58) {
				result = true;
				for(int i = 0; i < len; i++) {
					char c = s.charAt(i);
					if((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')) { }
					else {
						result = false;
						break;
					}
				}
			}
		}
		
		return result;
	}

	}
