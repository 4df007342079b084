/*
 * Exposes static Wi-Fi controls to the Haxe side, wrapping the platform WifiManager fetched from
 * mainContext on every call. connectTo with a password builds a WifiConfiguration from the
 * matching scan result's capability string, adds and saves it, then hands off to the two-argument
 * connectTo, which finds the saved entry by quoted SSID and enables it. getInfo packs the current
 * connection into a JSON string, which onActivityResult also delivers to the "onOpenPickClosed"
 * callback once the picker started by openPickNetwork returns. The callback map, both receivers
 * and the registration flag are static and shared by all callers.
 */
package cc.system.net;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.util.Log;

import cc.system.ActivityResults;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;
import org.json.JSONObject;

public class WifiManager extends Extension {

	/**
	 * Keyed by the id given to addCallback; a later addCallback with the same id replaces the
	 * earlier object. Only the "onOpenPickClosed" key is read in this class.
	 */
	public static Map<String, HaxeObject> callbacks = new HashMap<String, HaxeObject>();
	static final ScanReceiver scanReceiver = new ScanReceiver();
	static final WifiChangeReceiver wifiChangeReceiver = new WifiChangeReceiver();
	/**
	 * Lets registerChanges and unregisterChanges skip the platform call when wifiChangeReceiver is
	 * already registered, or is not registered, through them.
	 */
	static boolean receiverIsRegistered = false;

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

		// PICK_WIFI_REQUEST is the code openPickNetwork starts the picker with; other codes return
		// false and are left to other handlers.
		if (requestCode == ActivityResults.PICK_WIFI_REQUEST) {
			// Stays null when the user backs out of the picker, so the callback then receives null
			// rather than JSON.
			String res = null;

			if (resultCode == Activity.RESULT_OK) {
				res = getInfo();
			}

			HaxeObject cb = callbacks.get("onOpenPickClosed");

			if (cb != null) {
				cb.call("onOpenPickClosed", new Object[] { res });
			}
		} else {
			return false;
		}

		return true;
	}

	public static void addCallback(String id, HaxeObject callback) {
		callbacks.put(id, callback);
	}

	public static void removeCallback(String id) {
		callbacks.remove(id);
	}

	/**
	 * Listens for supplicant state changes through mainContext, and does nothing while mainContext
	 * is null.
	 */
	public static void registerChanges() {
		if (null!=mainContext&&!receiverIsRegistered){
			IntentFilter filter = new IntentFilter(android.net.wifi.WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			mainContext.registerReceiver(wifiChangeReceiver, filter);
			
			receiverIsRegistered = true;
		}
	}
	public static void unregisterChanges(){
		if (null!=mainContext&&receiverIsRegistered){
			mainContext.unregisterReceiver(wifiChangeReceiver);
			receiverIsRegistered = false;
		}
	}

	/**
	 * Returns false when no scan result from the last completed scan has exactly this SSID. Only
	 * the first match is configured.
	 */
	public static boolean connectTo(String SSID, String password,
			boolean autoConnect) {
		boolean r = false;

		android.net.wifi.WifiManager manager = getManager();
		List<ScanResult> results = manager.getScanResults();

		for (ScanResult result : results) {
			if (result.SSID != null && result.SSID.equals(SSID)) {
				WifiConfiguration conf = new WifiConfiguration();
				// Saved SSIDs are held in double quotes, the form that getConfiguredSSID and
				// forget compare against.
				conf.SSID = "\"" + SSID + "\"";
				conf.status = WifiConfiguration.Status.ENABLED;

				if (autoConnect) {
					// Example: other saved networks have priorities 3 and 7, so this one gets 8.
					// Its own SSID is excluded, so its old priority does not count.
					conf.priority = getMaxWifiPriority(manager, conf.SSID) + 1;
				}

				// set configuration
				if (result.capabilities.toUpperCase().contains("WEP")) {

					conf.allowedKeyManagement
							.set(WifiConfiguration.KeyMgmt.NONE);
					conf.allowedProtocols
							.set(WifiConfiguration.Protocol.WPA);
					conf.allowedProtocols
							.set(WifiConfiguration.Protocol.RSN);
					conf.allowedAuthAlgorithms
							.set(WifiConfiguration.AuthAlgorithm.OPEN);
					conf.allowedAuthAlgorithms
							.set(WifiConfiguration.AuthAlgorithm.SHARED);
					conf.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.CCMP);
					conf.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.TKIP);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.WEP40);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.WEP104);

					// A password of 10, 26 or 58 hex digits is passed as a raw hex key; anything
					// else is quoted as an ASCII key. Password must not be null here.
					if (!password.matches("^([0-9a-fA-F]{10}|[0-9a-fA-F]{26}|[0-9a-fA-F]{58})$")) {
						conf.wepKeys[0] = "\"".concat(password).concat(
								"\"");
					} else {
						conf.wepKeys[0] = password;
					}

					conf.wepTxKeyIndex = 0;
				} else if (result.capabilities.toUpperCase().contains("WPA")) {

					conf.allowedProtocols
							.set(WifiConfiguration.Protocol.WPA);
					conf.allowedProtocols
							.set(WifiConfiguration.Protocol.RSN);
					// A WPA network whose capabilities mention neither PSK nor EAP gets no key
					// management bit.
					if(result.capabilities.toUpperCase().contains("PSK")) {
						conf.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.WPA_PSK);		
					} else if (result.capabilities.toUpperCase().contains("EAP")){
						conf.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.WPA_EAP);		
					}
					conf.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.CCMP);
					conf.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.TKIP);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.WEP40);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.WEP104);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.TKIP);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.CCMP);
					conf.preSharedKey = "\"" + password + "\"";
				} else {
					conf.allowedKeyManagement
							.set(WifiConfiguration.KeyMgmt.NONE);
					conf.allowedProtocols
							.set(WifiConfiguration.Protocol.WPA);
					conf.allowedProtocols
							.set(WifiConfiguration.Protocol.RSN);
					conf.allowedAuthAlgorithms
							.clear();
					conf.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.CCMP);
					conf.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.TKIP);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.WEP40);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.WEP104);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.TKIP);
					conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.CCMP);
				}

				// The id that addNetwork returns is not kept. The two-argument connectTo finds the
				// new entry by its quoted SSID instead, and it gets false because the priority was
				// already set above.
				manager.addNetwork(conf);
				manager.saveConfiguration();
				r = connectTo(SSID, false);
				break;
			}
		}

		return r;
	}

	/**
	 * Enables the saved entry with disableOthers true. Returns false only when no saved entry
	 * matches; the result of enableNetwork is not checked.
	 */
	public static boolean connectTo(String SSID, boolean autoConnect) {
		boolean r = true;
		WifiConfiguration config = getConfiguredSSID(SSID);
		if (config != null) {
			android.net.wifi.WifiManager manager = getManager();

			if (autoConnect) {
				int priority = getMaxWifiPriority(manager, config.SSID) + 1;
				// Skips the update and save when the entry already holds the highest-plus-one
				// priority.
				if (priority != config.priority) {
					config.priority = priority;
					manager.updateNetwork(config);
					manager.saveConfiguration();
				}
			}

			manager.enableNetwork(config.networkId, true);
		} else {
			r = false;
		}
		return r;
	}

	/**
	 * Removes every saved entry with the quoted SSID, not just the first. The configuration is
	 * saved even when nothing matched or the list was null.
	 */
	public static void forget(String SSID) {
		
		SSID = "\"".concat(SSID).concat("\"");

		android.net.wifi.WifiManager manager = getManager();

		List<WifiConfiguration> configs = manager.getConfiguredNetworks();

		// remove the configs that match our SSID
		if (configs != null) {
			for (WifiConfiguration config : configs) {

				if (config.SSID != null && config.SSID.equals(SSID)) {
					manager.removeNetwork(config.networkId);
				}
			}
		}

		manager.saveConfiguration();
	}

	public static boolean setEnabled(boolean enabled) {
		android.net.wifi.WifiManager manager = getManager();

		return manager.setWifiEnabled(enabled);
	}

	public static boolean isEnabled() {
		android.net.wifi.WifiManager manager = getManager();
		return manager.isWifiEnabled();
	}

	/**
	 * Returns null when Wi-Fi is off, no connection info is available, or any step throws; the
	 * exception is logged.
	 */
	public static String getInfo() {

		String json = null;

		try {
			android.net.wifi.WifiManager wifiManager = getManager();

			if (wifiManager.isWifiEnabled()) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();

				if (wifiInfo != null) {
					// Quotes are stripped for the JSON and added back by getConfiguredSSID for the
					// secured lookup. So secured is false when the current network has no saved
					// entry.
					String ssid = wifiInfo.getSSID().replaceAll("\"", "");
					String ipAddress = getIpAddress(wifiInfo);

					JSONObject jwifi = new JSONObject();
					jwifi.put("ssid", ssid);
					// With 5 levels the RSSI is mapped to a value from 0 to 4.
					jwifi.put("signalLevel", android.net.wifi.WifiManager.calculateSignalLevel(wifiInfo.getRssi(),5));
					boolean secured = isSecured(getConfiguredSSID(ssid));
					jwifi.put("secured", secured);
					jwifi.put("ipAddress", ipAddress);
					jwifi.put("macAddress", wifiInfo.getMacAddress());
					// Derived from having a convertible IP address, not from the supplicant state.
					jwifi.put("connected", ipAddress != null);

					json = jwifi.toString();
				}
			}
		} catch (Exception e) {
			Log.e(WifiManager.class.toString(), e.toString(), e);
		}

		return json;
	}

	public static int getState() {

		int state;
		android.net.wifi.WifiManager manager;

		try {
			manager = getManager();

			state = manager.getWifiState();

			// Maps the platform state to WIFI_STATE by position. A state past the end of the enum
			// throws, is caught below and yields UNKNOWN.
			return WIFI_STATE.values()[state].ordinal();

		} catch (Exception e) {
			Log.e(WifiManager.class.toString(), e.toString(), e);
		}

		return WIFI_STATE.UNKNOWN.ordinal();
	}

	public static boolean openPickNetwork() {
		// Returns false only when no activity handles the pick action. Otherwise the outcome
		// arrives later through onActivityResult.
		boolean r = true;
		Intent pickNetworkIntent = new Intent(
				android.net.wifi.WifiManager.ACTION_PICK_WIFI_NETWORK);
		pickNetworkIntent.putExtra("extra_prefs_show_button_bar",	true);
		pickNetworkIntent.putExtra("wifi_enable_next_on_connect", true);
		pickNetworkIntent.putExtra("only_access_points", true);
		
		try {
			mainActivity.startActivityForResult(pickNetworkIntent, ActivityResults.PICK_WIFI_REQUEST);
		} catch (ActivityNotFoundException e) {
			r = false;
		}

		return r;
	}

	public static void startScan() {

		android.net.wifi.WifiManager manager = getManager();

		// Wi-Fi is switched on first because a scan needs it enabled. The result of setWifiEnabled
		// is not checked.
		if (!manager.isWifiEnabled()) {
			manager.setWifiEnabled(true);
		}
		
		IntentFilter filter = new IntentFilter(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

		// The receiver is registered before the scan starts, so it is already listening when the
		// results broadcast arrives.
		mainActivity.registerReceiver(scanReceiver, filter);
		manager.startScan();
	}

	static android.net.wifi.WifiManager getManager() {
		return (android.net.wifi.WifiManager) mainContext.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * A null config, meaning no saved entry, counts as unsecured. Otherwise WPA_PSK, WPA_EAP or
	 * IEEE8021X key management, or a non-null first WEP key, marks it secured.
	 */
	static boolean isSecured(WifiConfiguration config) {
		return config != null
				&& (config.allowedKeyManagement
						.get(WifiConfiguration.KeyMgmt.WPA_PSK)
						|| config.allowedKeyManagement
								.get(WifiConfiguration.KeyMgmt.WPA_EAP) || config.allowedKeyManagement
						.get(WifiConfiguration.KeyMgmt.IEEE8021X)
						|| (config.wepKeys.length > 0 && config.wepKeys[0] != null));
	}

	/**
	 * Example: "[WPA2-PSK-CCMP][ESS]" contains WPA and gives true; "[ESS]" gives false.
	 */
	static boolean isSecured(ScanResult scanResult) {
		return scanResult.capabilities.toUpperCase().contains("WEP")
				|| scanResult.capabilities.toUpperCase().contains("WPA");
	}

	static WifiConfiguration getConfiguredSSID(String SSID) {
		android.net.wifi.WifiManager manager = getManager();
		List<WifiConfiguration> configs = manager.getConfiguredNetworks();
		return getConfiguredSSID(SSID, configs);
	}

	/**
	 * Quotes the raw SSID before comparing. When several entries match, the last one in the list
	 * wins because the loop never stops early.
	 */
	static WifiConfiguration getConfiguredSSID(String SSID,
			List<WifiConfiguration> configs) {
		WifiConfiguration r = null;

		SSID = "\"" + SSID + "\"";

		if (configs != null) {
			for (WifiConfiguration config : configs) {
				if (config.SSID != null && config.SSID.equals(SSID)) {
					r = config;
				}
			}
		}

		return r;
	}

	static String getIpAddress(WifiInfo wifiInfo) {
		String r = null;
		int ip = wifiInfo.getIpAddress();

		if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
			ip = Integer.reverseBytes(ip);
		}

		// For 0, an unassigned address, toByteArray yields one byte and getByAddress throws. r
		// then stays null, which getInfo reports as connected false.
		byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();

		try {
			r = InetAddress.getByAddress(ipByteArray).getHostAddress();
		} catch (UnknownHostException ex) {
		}

		return r;
	}

	/**
	 * Returns the highest priority among saved networks other than exclude, and never less than 0.
	 * exclude must be in quoted form to match.
	 */
	static int getMaxWifiPriority(android.net.wifi.WifiManager wifiManager, String exclude) {
		List<WifiConfiguration> configurations = wifiManager
				.getConfiguredNetworks();

		int maxWifiPriority = 0;
		for (WifiConfiguration config : configurations) {
			if (!config.SSID.equals(exclude)) {
				if (config.priority > maxWifiPriority) {
					maxWifiPriority = config.priority;
				}
			}
		}

		return maxWifiPriority;
	}

}
