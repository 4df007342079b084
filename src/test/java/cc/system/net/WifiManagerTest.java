/*
 * Tests the Wi-Fi helper WifiManager against Robolectric's ShadowWifiManager. startApp gives the
 * device three scanned networks: one WPA2, one open and one WEP. The helper methods save networks
 * with quoted SSIDs, read back the network last enabled, set up a live connection, and broadcast
 * supplicant changes. Scan, pick and state-change results reach a HaxeObject as JSON strings,
 * checked in arrival order. Connecting with the last argument true lifts the network one above the
 * highest saved priority.
 */
package cc.system.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Looper;

import com.talnotro.player.aland.MainActivity;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class WifiManagerTest {

	MainActivity activity;
	android.net.wifi.WifiManager wifi;
	ShadowWifiManager device;
	HaxeObject haxe = new HaxeObject();

	@Before
	public void startApp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		wifi = (android.net.wifi.WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		device = shadowOf(wifi);
		// The scan order is kept in the JSON, so index 0 is Home and index 1 is Cafe.
		device.setScanResults(Arrays.asList(network("Home", "[WPA2-PSK-CCMP][ESS]", -50),
				network("Cafe", "[ESS]", -90), network("Old", "[WEP][ESS]", -70)));
	}

	static ScanResult network(String ssid, String capabilities, int level) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.capabilities = capabilities;
		result.level = level;
		return result;
	}

	void saved(String ssid, int priority) {
		WifiConfiguration config = new WifiConfiguration();
		// SSIDs are saved in double quotes, matching the form connectTo writes, e.g. Home is saved
		// as "Home" with the quotes.
		config.SSID = "\"" + ssid + "\"";
		config.priority = priority;
		wifi.addNetwork(config);
	}

	WifiConfiguration enabledNetwork() {
		// The flag of the last enableNetwork call must be true; the config with that id is then
		// returned.
		assertTrue(device.getLastEnabledNetwork().second);
		return device.getWifiConfiguration(device.getLastEnabledNetwork().first);
	}

	void connect(String ssid) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setRssi(-50);
		shadowOf(info).setMacAddress("02:00:00:00:00:01");
		// getByName on a literal address does no lookup; the info holds a fixed rssi, MAC and IP
		// for getInfo to report.
		shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.1"));
		device.setConnectionInfo(info);
	}

	@Test
	public void scanTurnsWifiOnAndReportsTheNetworks() throws Exception {
		saved("Cafe", 0);
		// Wi-Fi starts off, so the scan has to turn it on.
		WifiManager.setEnabled(false);
		WifiManager.addCallback("onFinishScan", haxe);

		WifiManager.startScan();
		assertTrue(wifi.isWifiEnabled());
		// Idling delivers the scan-results broadcast that produces the callback.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("onFinishScan"), haxe.names);
		JSONArray networks = new JSONArray((String) haxe.arguments.get(0)[0]);
		assertEquals(3, networks.length());
		JSONObject home = networks.getJSONObject(0);
		assertEquals("Home", home.getString("ssid"));
		// signalLevel is the RSSI bucketed into five levels.
		assertEquals(android.net.wifi.WifiManager.calculateSignalLevel(-50, 5), home.getInt("signalLevel"));
		assertTrue(home.getBoolean("secured"));
		assertFalse(home.getBoolean("configured"));
		assertFalse(networks.getJSONObject(1).getBoolean("secured"));
		// configured is true for Cafe only because saved added it above.
		assertTrue(networks.getJSONObject(1).getBoolean("configured"));
		// The scan receiver is unregistered once results are reported.
		assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
	}

	@Test
	public void connectToSavesAScannedNetworkAndConnects() {
		assertTrue(WifiManager.connectTo("Home", "secret12", false));

		WifiConfiguration home = enabledNetwork();
		assertEquals("\"Home\"", home.SSID);
		// The password is stored quoted, with WPA_PSK key management, and exactly one config is
		// added.
		assertEquals("\"secret12\"", home.preSharedKey);
		assertTrue(home.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertEquals(1, wifi.getConfiguredNetworks().size());
	}

	@Test
	public void connectToKeysEachSecurityAndRaisesPriority() {
		saved("Other", 4);

		assertTrue(WifiManager.connectTo("Old", "0a1b2c3d4e", false));
		// A ten-character hex WEP key is stored raw, while pass! below is stored quoted.
		assertEquals("0a1b2c3d4e", enabledNetwork().wepKeys[0]);
		// With the last argument false the priority stays 0, even though Other is saved at 4.
		assertEquals(0, enabledNetwork().priority);
		assertTrue(WifiManager.connectTo("Old", "pass!", false));
		assertEquals("\"pass!\"", enabledNetwork().wepKeys[0]);
		assertTrue(enabledNetwork().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

		// An open network gets neither a PSK nor a WEP key. With true, its priority becomes 5, one
		// above Other's 4.
		assertTrue(WifiManager.connectTo("Cafe", null, true));
		WifiConfiguration cafe = enabledNetwork();
		assertEquals("\"Cafe\"", cafe.SSID);
		assertNull(cafe.preSharedKey);
		assertNull(cafe.wepKeys[0]);
		assertTrue(cafe.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertEquals(5, cafe.priority);

		// A network absent from the scan can't be added, and the two-argument form fails for a
		// network that isn't saved.
		assertFalse(WifiManager.connectTo("Far", "secret12", true));
		assertFalse(WifiManager.connectTo("Unsaved", true));
	}

	@Test
	public void connectToASavedNetworkRaisesItsPriorityInPlace() {
		saved("OldWEP", 0);
		saved("Work", 2);

		// The saved config is reused, not duplicated, and its priority becomes 3: Work's 2 plus
		// one.
		assertTrue(WifiManager.connectTo("OldWEP", true));

		assertEquals(2, wifi.getConfiguredNetworks().size());
		WifiConfiguration oldWep = enabledNetwork();
		assertEquals("\"OldWEP\"", oldWep.SSID);
		assertEquals(3, oldWep.priority);
	}

	@Test
	public void forgetRemovesEverySavedCopy() {
		saved("Home", 0);
		saved("Work", 0);
		saved("Home", 1);

		// Every config whose SSID matches is removed, including the second Home at priority 1.
		WifiManager.forget("Home");

		assertEquals(1, wifi.getConfiguredNetworks().size());
		assertEquals("\"Work\"", wifi.getConfiguredNetworks().get(0).SSID);
	}

	/** A device that lists no saved networks while Wi-Fi is off. */
	@Implements(android.net.wifi.WifiManager.class)
	public static class ListsNothingWhileOff extends ShadowWifiManager {
		@Implementation
		protected List<WifiConfiguration> getConfiguredNetworks() {
			// Returns a null list while Wi-Fi is off, so forget has to cope with null.
			return isWifiEnabled() ? super.getConfiguredNetworks() : null;
		}
	}

	@Test
	@Config(shadows = ListsNothingWhileOff.class)
	public void forgetWhileWifiIsOffForgetsNothing() {
		saved("Home", 0);
		WifiManager.setEnabled(false);

		WifiManager.forget("Home");

		WifiManager.setEnabled(true);
		// The Home config survives, since nothing was listed for forget to remove.
		assertEquals(1, wifi.getConfiguredNetworks().size());
	}

	@Test
	public void enabledAndState() {
		assertTrue(WifiManager.setEnabled(false));
		assertFalse(WifiManager.isEnabled());
		assertEquals(WIFI_STATE.DISABLED.ordinal(), WifiManager.getState());
		assertTrue(WifiManager.setEnabled(true));
		assertTrue(WifiManager.isEnabled());
		assertEquals(WIFI_STATE.ENABLED.ordinal(), WifiManager.getState());
		// A raw state of 7 reports UNKNOWN.
		device.setWifiState(7);
		assertEquals(WIFI_STATE.UNKNOWN.ordinal(), WifiManager.getState());
	}

	@Test
	public void infoDescribesTheConnection() throws Exception {
		WifiManager.connectTo("Home", "secret12", false);
		connect("Home");

		JSONObject info = new JSONObject(WifiManager.getInfo());
		assertEquals("Home", info.getString("ssid"));
		// The values mirror what connect set, e.g. rssi -50 becomes the level calculateSignalLevel
		// gives for five levels.
		assertEquals(android.net.wifi.WifiManager.calculateSignalLevel(-50, 5), info.getInt("signalLevel"));
		assertTrue(info.getBoolean("secured"));
		assertEquals("192.0.2.1", info.getString("ipAddress"));
		assertEquals("02:00:00:00:00:01", info.getString("macAddress"));
		assertTrue(info.getBoolean("connected"));

		WifiManager.setEnabled(false);
		// With Wi-Fi off, getInfo returns null rather than an empty object.
		assertNull(WifiManager.getInfo());
	}

	@Test
	public void pickedNetworkComesBackAsInfo() throws Exception {
		WifiManager.addCallback("onOpenPickClosed", haxe);
		connect("Cafe");

		assertTrue(WifiManager.openPickNetwork());
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(android.net.wifi.WifiManager.ACTION_PICK_WIFI_NETWORK, picker.intent.getAction());
		// A confirmed pick reports the current connection's info as JSON; Cafe was scanned as
		// open, so secured is false.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
		assertEquals("Cafe", new JSONObject((String) haxe.arguments.get(0)[0]).getString("ssid"));
		assertFalse(new JSONObject((String) haxe.arguments.get(0)[0]).getBoolean("secured"));

		WifiManager.openPickNetwork();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("onOpenPickClosed", "onOpenPickClosed"), haxe.names);
		// A cancelled pick still calls back, with a null argument, unlike the file picker in
		// SystemTest.
		assertNull(haxe.arguments.get(1)[0]);
	}

	void supplicant(SupplicantState state, int error) {
		Intent change = new Intent(android.net.wifi.WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(android.net.wifi.WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state);
		// A negative error means the extra is left off the broadcast.
		if (error >= 0) {
			change.putExtra(android.net.wifi.WifiManager.EXTRA_SUPPLICANT_ERROR, error);
		}
		activity.sendBroadcast(change);
		// Idling runs the receiver on the main looper before the caller checks the results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void supplicantChangesComeToOnUpdateUntilUnregistered() throws Exception {
		WifiManager.addCallback("onUpdate", haxe);
		WifiManager.registerChanges();

		supplicant(SupplicantState.COMPLETED, -1);
		supplicant(SupplicantState.FOUR_WAY_HANDSHAKE, android.net.wifi.WifiManager.ERROR_AUTHENTICATING);
		supplicant(SupplicantState.SCANNING, -1);
		supplicant(SupplicantState.DISCONNECTED, -1);
		// States map as asserted below: COMPLETED to CONNECTED, the handshake and scanning to
		// CONNECTING, and disconnected, interface-disabled and invalid to DISCONNECTED.
		supplicant(SupplicantState.INTERFACE_DISABLED, -1);
		supplicant(SupplicantState.INVALID, -1);
		WifiManager.unregisterChanges();
		// Sent after unregisterChanges, so it must not produce a seventh update.
		supplicant(SupplicantState.COMPLETED, -1);

		int[] states = { WIFI_CHANGE_STATE.CONNECTED.ordinal(), WIFI_CHANGE_STATE.CONNECTING.ordinal(),
				WIFI_CHANGE_STATE.CONNECTING.ordinal(), WIFI_CHANGE_STATE.DISCONNECTED.ordinal(),
				WIFI_CHANGE_STATE.DISCONNECTED.ordinal(), WIFI_CHANGE_STATE.DISCONNECTED.ordinal() };
		assertEquals(states.length, haxe.names.size());
		for (int i = 0; i < states.length; i++) {
			JSONObject update = new JSONObject((String) haxe.arguments.get(i)[0]);
			assertEquals(states[i], update.getInt("state"));
			// errorAuthenticating is true only for the update sent with ERROR_AUTHENTICATING.
			assertEquals(i == 1, update.getBoolean("errorAuthenticating"));
		}
	}

}
