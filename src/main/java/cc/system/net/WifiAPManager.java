/*
 * Controls the device's Wi-Fi hotspot by calling hidden WifiManager methods through reflection,
 * and lists clients found in the kernel ARP table. Each reflective call catches every exception,
 * logs it and returns a default (false, the FAILED ordinal or null), so a false or null result may
 * also mean the call failed. The system service is fetched once when the class loads, so
 * SystemUtils.mainContext must be set before any member is first used. getClientList works on a
 * background thread and reports through the callbacks map on the main looper.
 */
package cc.system.net;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.util.Log;

import cc.system.SystemUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.haxe.lime.HaxeObject;
import org.json.JSONArray;
import org.json.JSONObject;

public class WifiAPManager { 
	
	private static android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) SystemUtils.mainContext.getSystemService(Context.WIFI_SERVICE);
	
   /**
    * Keyed by event name; getClientList reads the entry stored under onUpdate.
    */
   public static Map<String, HaxeObject> callbacks = new HashMap<String, HaxeObject>();
	
   public static void addCallback(String eventName, HaxeObject callback){
	   callbacks.put(eventName, callback);
   }
   
   public static void removeCallback(String eventName){
	   callbacks.remove(eventName);
   }
	
	public static boolean setEnabled(boolean enabled) {
		
		return setEnabledInternal(null, enabled);

	}
	
	public static boolean enableWithConfig(String SSID, String password){
		
		return setEnabledInternal(createConfig(SSID, password), true);
		
	}
	
	/**
	 * Start AccessPoint mode with the specified
	 * configuration. If the radio is already running in
	 * AP mode, update the new configuration
	 * Note that starting in access point mode disables station 
	 * mode operation
	 * @param wifiConfig SSID, security and channel details as part of WifiConfiguration
	 * @return {@code true} if the operation succeeds, {@code false} otherwise
	 */
	private static boolean setEnabledInternal(WifiConfiguration wifiConfig, boolean enabled) {
		
		boolean result = false;
		
		try{
		
			// Station Wi-Fi is switched off before the hotspot is turned on; turning the hotspot
			// off leaves station Wi-Fi untouched. setEnabled passes a null config.
			if(enabled){
		
				wifiManager.setWifiEnabled(false);
			
			}
			
			// Boolean.TYPE matches the primitive boolean parameter; Boolean.class would not find
			// the method.
			Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
			result = (Boolean) method.invoke(wifiManager, wifiConfig, enabled);
		
		}
		catch(Exception e){
		
			Log.e(WifiAPManager.class.toString(), e.toString(), e);
		
		}
		
		return result;
		
	}
	
	/**
	 * Gets the Wi-Fi AP state.
	 * @return ordinal of {@link WIFI_AP_STATE}
	 * @see #isEnabled()
	 */
	public static int getState() {
		
		// Stays the FAILED ordinal if reflection fails or if the adjusted state is outside the
		// enum, because the array index then throws and is caught.
		int result = WIFI_AP_STATE.WIFI_AP_STATE_FAILED.ordinal();
		
		try {
			
			Method method = wifiManager.getClass().getMethod("getWifiApState");
			
			int state = (Integer) method.invoke(wifiManager);
			
			// Map values offset by 10 onto the enum range
			if (state >= 10) {
				
				// For example 13 becomes 3, while 3 is used as is.
				state = state - 10;
			
			}
			
			result = WIFI_AP_STATE.values()[state].ordinal();
		
		} catch (Exception e) {
		
			Log.e(WifiAPManager.class.toString(), e.toString(), e);
		
		} 
		
		return result;

	}
	
	/**
	 * Return whether Wi-Fi AP is enabled or disabled.
	 * @return {@code true} if Wi-Fi AP is enabled
	 * @see #getState()
	 */
	public static boolean isEnabled() {
		
		return getState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED.ordinal();
	
	}
	
	public static WifiConfiguration getConfiguration(){
		
		WifiConfiguration config = null;
		
		try {
			
			Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
			config = (WifiConfiguration) method.invoke(wifiManager);
		
		} catch (Exception e) {
		
			Log.e(WifiAPManager.class.toString(), e.toString(), e);
		
		}
		
		return config;
		
	}
	
	public static boolean setConfig(String SSID, String password){
	
		WifiConfiguration config = createConfig(SSID, password);
		return setConfiguration(config);
	
	}
	
	public static boolean setConfiguration(WifiConfiguration config){
	
		boolean result = false;
		
		try {
			
			Method method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
			result = (Boolean) method.invoke(wifiManager, config);
		
		} catch (Exception e) {
		
			Log.e(WifiAPManager.class.toString(), e.toString(), e);
		
		}
		
		return result;
	
	}
	
	/**
	 * Runs off the main thread because each reachability probe can block for up to
	 * reachableTimeout milliseconds, one entry after another.
	 */
	public static void getClientList(final boolean onlyReachables, final int reachableTimeout) {
	   
		final Runnable runnable = new Runnable() {
	
			public void run() {
	
				 BufferedReader br = null;
				 final JSONArray result = new JSONArray();
					
				try {
	
					br = new BufferedReader(new FileReader("/proc/net/arp"));
					String line;
	
					while ((line = br.readLine()) != null) {

						// Columns are split on runs of spaces: index 0 is the IP, 3 the MAC and 5
						// the device name.
						String[] splitted = line.split(" +");
	
						if (splitted != null && splitted.length >= 4) {
							// Basic sanity check
							String mac = splitted[3];
							
	
							// Each dot matches any character, so this accepts six two-character
							// groups separated by colons; the header line fails it.
							if (mac.matches("..:..:..:..:..:..")) {
							
								// The probe runs even when onlyReachables is false, so that the
								// flag can still be reported.
								boolean isReachable = InetAddress.getByName(splitted[0]).isReachable(reachableTimeout);
								
								if(onlyReachables && !isReachable){
									
									continue;
									
								}
								
								
								JSONObject clientResult = new JSONObject();
								clientResult.put("ip", splitted[0]);
								clientResult.put("mac", mac);
								clientResult.put("device", splitted[5]);
								clientResult.put("isReachable", isReachable);
								
								result.put(clientResult);

								
							}

						}
					}
				} 
				catch (Exception e) {
					
				   Log.e(getClass().toString(), e.toString());
	
				} finally {
	
				   try {
					   if (br != null) {
						   br.close();
					   }
				   } catch (IOException e) {
					   Log.e(getClass().toString(), e.getMessage());
				   }
				   
				}
				
				// Results are posted to the main looper so the Haxe callback runs on the UI
				// thread.
				Handler mainHandler = new Handler(SystemUtils.mainContext.getMainLooper());

				 Runnable deliverResult = new Runnable(){
					public void run(){
						
						HaxeObject haxeObj = callbacks.get("onUpdate");
						
						if(haxeObj != null){

							haxeObj.call("onFinishScan", new Object[]{result.toString()});

						}
						
					}
				} ; 

				mainHandler.post(deliverResult);
				
			}
			
		}; 
		
		Thread thread = new Thread(runnable);
		thread.start();
	   
	}
	
	/**
	 * Builds a visible network that allows WPA and RSN with CCMP and TKIP ciphers and uses the
	 * given password as the pre-shared key.
	 */
	private static WifiConfiguration createConfig(String SSID, String password){

		WifiConfiguration config = new WifiConfiguration();

		config.SSID = SSID;
		config.preSharedKey = password;

		config.hiddenSSID = false;
		config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		// WPA2_PSK
		config.allowedKeyManagement.set(4);
		config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

		config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
	
		return config;

	}
	
	
		  
}
