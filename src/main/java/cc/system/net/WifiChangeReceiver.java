/*
 * Maps each Wi-Fi supplicant state broadcast to a coarse connecting, connected or disconnected
 * state. It passes that state, with an authentication-error flag, as JSON to the onUpdate callback
 * in WifiManager.callbacks on the UI thread.
 */
package cc.system.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.util.Log;

import org.haxe.lime.HaxeObject;
import org.json.JSONObject;

class WifiChangeReceiver extends BroadcastReceiver {
		
		
		@Override
		public void onReceive(Context c, Intent intent) {
		
			// Any supplicant state not listed in the switch leaves this as UNKNOWN.
			WIFI_CHANGE_STATE changeState = WIFI_CHANGE_STATE.UNKNOWN;
			
			SupplicantState state = intent.getParcelableExtra(android.net.wifi.WifiManager.EXTRA_NEW_STATE);
             
			 switch (state) {
                
                case ASSOCIATED:
				case ASSOCIATING:
                case AUTHENTICATING:
				case FOUR_WAY_HANDSHAKE:
                case GROUP_HANDSHAKE:
                // Scanning is grouped with the handshake steps as connecting.
                case SCANNING:
				
                    changeState = WIFI_CHANGE_STATE.CONNECTING;
                    break;	
					
				case COMPLETED:
				  
					changeState = WIFI_CHANGE_STATE.CONNECTED;
					break;
					
                case DISCONNECTED:
                case DORMANT:
				case INTERFACE_DISABLED:
                case INACTIVE:
                case INVALID:
                case UNINITIALIZED:
				
                    changeState = WIFI_CHANGE_STATE.DISCONNECTED;
                    break;
                    
            }

			final JSONObject changeResult = new JSONObject();
			
			try{
		
				// The state is sent as the enum ordinal, so the Haxe side must use the same order.
				changeResult.put("state", changeState.ordinal());
				// True only when the broadcast carries EXTRA_SUPPLICANT_ERROR equal to
				// ERROR_AUTHENTICATING; a missing extra reads as -1 and gives false.
				changeResult.put("errorAuthenticating", intent.getIntExtra(android.net.wifi.WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == android.net.wifi.WifiManager.ERROR_AUTHENTICATING);
				
			}
			catch(Exception e){
			
				Log.e(android.net.wifi.WifiManager.class.toString(), e.toString(), e);
				
			}	
		
			Runnable deliverResult = new Runnable(){
				public void run(){

					HaxeObject haxeObj = WifiManager.callbacks.get("onUpdate");

					if(haxeObj != null){

						haxeObj.call("onUpdate", new Object[]{changeResult.toString()});

					}

				}
			};

			WifiManager.mainActivity.runOnUiThread(deliverResult);

		}
		
}
