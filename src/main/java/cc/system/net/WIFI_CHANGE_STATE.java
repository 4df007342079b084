/*
 * WifiChangeReceiver sends these ordinals as the JSON "state" field.
 */
package cc.system.net;

enum WIFI_CHANGE_STATE{

	CONNECTING,
	CONNECTED,
	DISCONNECTED,
	UNKNOWN
	
}
