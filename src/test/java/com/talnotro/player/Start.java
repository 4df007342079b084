package com.talnotro.player;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command, not one of the tests: starts the app named by -Dapp (aland when none is
 * named) under Robolectric and prints what the extension reports from inside it. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		String app = System.getProperty("app", "aland");
		Class<? extends Activity> main = Class.forName("com.talnotro.player." + app + ".MainActivity").asSubclass(Activity.class);
		Robolectric.buildActivity(main).setup();
		System.out.println("started: " + main.getName());
		System.out.println("Android version: " + cc.system.System.getOSVersion());
		System.out.println("screen DPI: " + cc.system.System.getScreenDPI());
		System.out.println("storage directories: " + Arrays.toString(cc.system.System.getExternalFilesDirs()));
		System.out.println("Wi-Fi state (WIFI_STATE ordinal): " + cc.system.net.WifiManager.getState());
	}

}
