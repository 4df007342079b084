/*
 * Ordered Wi-Fi radio states, with UNKNOWN as the last value.
 */
package cc.system.net;

enum WIFI_STATE{
	DISABLING,
	DISABLED,
	ENABLING,
	ENABLED,
	UNKNOWN
}
