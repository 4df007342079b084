/*
 * Receives one Wi-Fi scan broadcast and turns the scan results into a JSON array. It then hands
 * the array as a string to the onFinishScan callback kept in WifiManager.callbacks, on the UI
 * thread.
 */
package cc.system.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.util.Log;

import java.util.List;

import org.haxe.lime.HaxeObject;
import org.json.JSONArray;
import org.json.JSONObject;

class ScanReceiver extends BroadcastReceiver {
			
	@Override
	public void onReceive(Context c, Intent intent) {
				

		final JSONArray jsonArray = new JSONArray();
		
		try{
		
			// Unregistering first means each registration handles a single broadcast.
			WifiManager.mainActivity.unregisterReceiver(this);

			android.net.wifi.WifiManager wifiManager = WifiManager.getManager();
			
			List<ScanResult> scanResults = wifiManager.getScanResults();
			List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
			
			for(ScanResult scanResult : scanResults) {
		
				JSONObject result = new JSONObject();
				result.put("ssid", scanResult.SSID);
				// With five levels the value ranges from 0 to 4.
				result.put("signalLevel", android.net.wifi.WifiManager.calculateSignalLevel(scanResult.level, 5));
				result.put("secured", WifiManager.isSecured(scanResult));
				result.put("configured", WifiManager.getConfiguredSSID(scanResult.SSID, configuredNetworks) != null);
				
				jsonArray.put(result);
			
				
			}
			
		}
		catch(Exception e){
			
			// An exception stops the loop, but the entries already added are still delivered.
			Log.e(WifiManager.class.toString(), e.toString(), e);
			
		}		
		
		Runnable deliverResult = new Runnable(){
			public void run(){

				HaxeObject haxeObj = WifiManager.callbacks.get("onFinishScan");

				if(haxeObj != null){

					haxeObj.call("onFinishScan", new Object[]{jsonArray.toString()});

				}

			}
		};

		WifiManager.mainActivity.runOnUiThread(deliverResult);
	}
}
