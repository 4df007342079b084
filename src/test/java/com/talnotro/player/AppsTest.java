/*
 * Checks that the package carries every listed app: one launcher activity each, a declared
 * ExternalService, and a request for CHANGE_WIFI_STATE. Each app's MainActivity is then created in
 * turn and must become the extension's main activity and context.
 */
package com.talnotro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import cc.system.ExternalService;

import java.util.Arrays;

import org.haxe.extension.Extension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {

	static final String[] APPS = { "aland", "bereik", "cneavr360", "flp", "ironview", "morean",
			"paproperties", "rme", "rvo", "snha", "tdv" };

	@Test
	public void eachAppIsALauncherActivityThatStartsAndIsHandedToTheExtensions() throws Exception {
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.talnotro.player");
		// The launcher count must equal APPS.length, so a new app has to be added to APPS.
		assertEquals(APPS.length, packageManager.queryIntentActivities(launcher, 0).size());
		// getServiceInfo throws NameNotFoundException when the service is not declared, so this
		// call alone is the check.
		packageManager.getServiceInfo(new ComponentName(RuntimeEnvironment.getApplication(), ExternalService.class), 0);
		assertTrue(Arrays.asList(packageManager.getPackageInfo("com.talnotro.player", PackageManager.GET_PERMISSIONS)
				.requestedPermissions).contains(Manifest.permission.CHANGE_WIFI_STATE));

		for (String app : APPS) {
			Class<? extends Activity> main = Class.forName("com.talnotro.player." + app + ".MainActivity")
					.asSubclass(Activity.class);
			packageManager.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), main), 0);

			Activity activity = Robolectric.buildActivity(main).setup().get();

			// Each newly built activity replaces the previous one in both fields.
			assertSame(activity, Extension.mainActivity);
			assertSame(activity, Extension.mainContext);
		}
	}

}
