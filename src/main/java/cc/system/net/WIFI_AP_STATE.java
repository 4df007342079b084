/*
 * Hotspot states in ordinal order; getState returns these ordinals to callers.
 */
package cc.system.net;

enum WIFI_AP_STATE{
	WIFI_AP_STATE_DISABLING,
	WIFI_AP_STATE_DISABLED,
	WIFI_AP_STATE_ENABLING,
	WIFI_AP_STATE_ENABLED,
	WIFI_AP_STATE_FAILED
}
