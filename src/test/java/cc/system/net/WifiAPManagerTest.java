/*
 * Tests the hotspot helper WifiAPManager against Robolectric's WifiManager, with a shadow that
 * supplies the raw hotspot state. The helper holds the first WifiManager it saw in a static field.
 * startApp therefore reads that same object back by reflection, and the tests change Wi-Fi through
 * it. The client list arrives asynchronously as a JSON string, which the clients helper waits for
 * and indexes by IP.
 */
package cc.system.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiConfiguration;
import android.os.Looper;

import com.talnotro.player.aland.MainActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.haxe.lime.HaxeObject;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiAPManagerTest.Hotspot.class)
public class WifiAPManagerTest {

	/** The device's raw hotspot state, which Robolectric's WifiManager doesn't keep. */
	@Implements(android.net.wifi.WifiManager.class)
	public static class Hotspot extends ShadowWifiManager {
		/**
		 * Static so tests can set it directly, without a handle on the shadow instance.
		 */
		static int rawState;

		@Implementation
		protected int getWifiApState() {
			return rawState;
		}
	}

	/** WifiAPManager keeps the WifiManager of the first app it ran in, as a process would. */
	android.net.wifi.WifiManager wifi;
	HaxeObject haxe = new HaxeObject();

	@Before
	public void startApp() {
		Robolectric.buildActivity(MainActivity.class).setup();
		wifi = ReflectionHelpers.getStaticField(WifiAPManager.class, "wifiManager");
	}

	@Test
	public void theHotspotSwitchIsMissingOnThisPlatform() {
		wifi.setWifiEnabled(true);
		// Enabling the hotspot switches Wi-Fi off first, even though the call itself reports
		// failure.
		assertFalse(WifiAPManager.setEnabled(true));
		assertFalse(wifi.isWifiEnabled());
		assertFalse(WifiAPManager.enableWithConfig("Spot", "secret12"));
		wifi.setWifiEnabled(true);
		// Disabling also reports failure and leaves Wi-Fi as it was.
		assertFalse(WifiAPManager.setEnabled(false));
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void stateShiftsRawValuesFromTen() {
		// Raw values map as asserted here: 13 to ENABLED, 11 to DISABLED, 16 to FAILED, and 2,
		// below ten, to ENABLING.
		Hotspot.rawState = 13;
		assertEquals(WIFI_AP_STATE.WIFI_AP_STATE_ENABLED.ordinal(), WifiAPManager.getState());
		assertTrue(WifiAPManager.isEnabled());
		Hotspot.rawState = 11;
		assertEquals(WIFI_AP_STATE.WIFI_AP_STATE_DISABLED.ordinal(), WifiAPManager.getState());
		assertFalse(WifiAPManager.isEnabled());
		Hotspot.rawState = 2;
		assertEquals(WIFI_AP_STATE.WIFI_AP_STATE_ENABLING.ordinal(), WifiAPManager.getState());
		Hotspot.rawState = 16;
		assertEquals(WIFI_AP_STATE.WIFI_AP_STATE_FAILED.ordinal(), WifiAPManager.getState());
	}

	@Test
	public void configIsWpa2() {
		assertTrue(WifiAPManager.setConfig("Spot", "secret12"));

		WifiConfiguration config = WifiAPManager.getConfiguration();
		assertEquals("Spot", config.SSID);
		assertEquals("secret12", config.preSharedKey);
		assertFalse(config.hiddenSSID);
		// Only bit 4 of the key management set is on, checked through the set's first 64-bit word.
		assertEquals(1 << 4, config.allowedKeyManagement.toLongArray()[0]);
		assertTrue(config.allowedProtocols.get(WifiConfiguration.Protocol.RSN));
		assertTrue(config.allowedProtocols.get(WifiConfiguration.Protocol.WPA));
		assertTrue(config.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.CCMP));

		WifiConfiguration other = new WifiConfiguration();
		other.SSID = "Other";
		// A WifiConfiguration handed to setConfiguration is what getConfiguration returns
		// afterwards.
		assertTrue(WifiAPManager.setConfiguration(other));
		assertEquals("Other", WifiAPManager.getConfiguration().SSID);
	}

	Map<String, JSONObject> clients(boolean onlyReachables) throws Exception {
		haxe.names.clear();
		haxe.arguments.clear();
		// Starts the scan; the result comes back later through a callback on the main looper.
		WifiAPManager.getClientList(onlyReachables, 500);
		// Polls every 20 ms for up to ten seconds, idling the main looper each time so posted
		// callbacks run. If nothing arrives, the test fails on get(0).
		for (long end = java.lang.System.currentTimeMillis() + 10000; haxe.names.isEmpty() && java.lang.System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("onFinishScan", haxe.names.get(0));
		JSONArray list = new JSONArray((String) haxe.arguments.get(0)[0]);
		Map<String, JSONObject> byIp = new HashMap<String, JSONObject>();
		for (int i = 0; i < list.length(); i++) {
			// Indexed by IP so the assertions don't depend on the order the entries are listed in.
			byIp.put(list.getJSONObject(i).getString("ip"), list.getJSONObject(i));
		}
		return byIp;
	}

	/** Runs only in the private network namespace of src/test/netns/bin/java. */
	@Test
	public void clientListReadsTheArpTable() throws Exception {
		WifiAPManager.addCallback("onUpdate", haxe);

		Map<String, JSONObject> all = clients(false);
		assertEquals(2, all.size());
		assertEquals("02:00:00:00:00:02", all.get("192.0.2.2").getString("mac"));
		assertEquals("v0", all.get("192.0.2.2").getString("device"));
		assertTrue(all.get("192.0.2.2").getBoolean("isReachable"));
		assertFalse(all.get("192.0.2.3").getBoolean("isReachable"));

		// With onlyReachables set, the unreachable entry is dropped.
		assertEquals(Collections.singleton("192.0.2.2"), clients(true).keySet());
	}

}
