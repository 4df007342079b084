/*
 * Checks the extension's System facade under Robolectric: device facts, opening files and URLs,
 * the file picker, runtime permissions and the app restart. Each test builds MainActivity first,
 * and intents the facade starts are read from that activity's shadow. Results are fed back through
 * receiveResult or onRequestPermissionsResult, which route them to callbacks registered with
 * System.addCallback. Those callbacks land on a HaxeObject whose names and arguments lists are
 * compared in order. A picker callback's first argument is one array of paths.
 */
package cc.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.talnotro.player.aland.MainActivity;

import java.io.File;
import java.security.Permission;

import org.haxe.lime.HaxeObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {

	/**
	 * There are two permissions so the granted flag covers all of them: one denial makes it false.
	 */
	static final String[] PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE };

	/**
	 * A fresh folder per test, used as the external storage root.
	 */
	@Rule public TemporaryFolder storage = new TemporaryFolder();
	MainActivity activity;
	HaxeObject haxe = new HaxeObject();

	@Before
	public void startApp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The media store's DATA column: the content: Uri's last segment under /sdcard/. */
	public static class MediaProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { "/sdcard/" + uri.getLastPathSegment() });
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void externalFilesDirsAreTheStorageRoots() throws Exception {
		File sdcard = storage.newFolder("sdcard0");
		// External storage points at the folder, and the expected root is the folder itself rather
		// than the app files directory under it.
		ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
		assertArrayEquals(new String[] { sdcard.getAbsolutePath() }, System.getExternalFilesDirs());
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void osVersionAndScreenDpi() {
		assertEquals(Build.VERSION.RELEASE, System.getOSVersion());
		// xxhdpi is the 480 dpi density bucket, so the DPI comes back as exactly 480.
		assertEquals(480f, System.getScreenDPI(), 0f);
	}

	@Test
	public void openFileAndUrlStartTheAppThatHandlesThem() {
		// The path is sent as a file: Uri together with the given MIME type.
		assertTrue(System.openFile("/sdcard/a.pdf", "application/pdf"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("file:///sdcard/a.pdf"), view.getData());
		assertEquals("application/pdf", view.getType());
		assertTrue(System.openURL("https://example.org/"));
		assertEquals(Uri.parse("https://example.org/"), shadowOf(activity).getNextStartedActivity().getData());

		// With activity checking on, a start that no activity resolves throws
		// ActivityNotFoundException, and both calls then return false.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertFalse(System.openFile("/sdcard/a.pdf", "application/pdf"));
		assertFalse(System.openURL("https://example.org/"));
	}

	@Test
	public void pickedFilesComeBackAsPaths() {
		ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(MediaProvider.class));
		System.addCallback("onOpenPickFileClosed", haxe);

		System.openPickFile("image/*", true);
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		Intent picked = new Intent();
		// One content: item and one file: item, so both branches of SystemUtils.getPath are used.
		ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/external/images/media/a.png"));
		clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/b.png")));
		picked.setClipData(clip);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);

		assertEquals("onOpenPickFileClosed", haxe.names.get(0));
		// The callback's first argument is one array holding the paths in clip order.
		assertArrayEquals(new Object[] { "/sdcard/a.png", "/sdcard/b.png" }, (Object[]) haxe.arguments.get(0)[0]);
	}

	@Test
	public void pickBranches() {
		System.addCallback("onOpenPickFileClosed", haxe);
		Intent single = new Intent().setData(Uri.parse("file:///sdcard/c.mp3"));

		// Multiple selection is allowed, yet the result carries only a data Uri and no clip; it
		// still comes back as a one-path array.
		System.openPickFile("audio/*", true);
		IntentForResult multiple = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, multiple.intent.getData());
		shadowOf(activity).receiveResult(multiple.intent, Activity.RESULT_OK, single);

		// Single selection leaves EXTRA_ALLOW_MULTIPLE unset rather than setting it to false.
		System.openPickFile("video/mp4", false);
		IntentForResult one = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, one.intent.getData());
		assertFalse(one.intent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
		shadowOf(activity).receiveResult(one.intent, Activity.RESULT_OK, single);

		// A type other than image, audio or video gets no MediaStore Uri, only the type.
		System.openPickFile("application/pdf", false);
		IntentForResult any = shadowOf(activity).getNextStartedActivityForResult();
		assertNull(any.intent.getData());
		assertEquals("application/pdf", any.intent.getType());
		// A cancelled pick produces no callback, which is why only two callbacks are counted
		// below.
		shadowOf(activity).receiveResult(any.intent, Activity.RESULT_CANCELED, null);

		assertEquals(2, haxe.names.size());
		assertArrayEquals(new Object[] { "/sdcard/c.mp3" }, (Object[]) haxe.arguments.get(0)[0]);
		assertArrayEquals(new Object[] { "/sdcard/c.mp3" }, (Object[]) haxe.arguments.get(1)[0]);
	}

	@Test
	public void requestedPermissionsComeBackGranted() {
		System.addCallback("onPermissionsRequested", haxe);
		assertFalse(System.isPermissionsGranted(PERMISSIONS));

		System.requestPermissions(PERMISSIONS);
		assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertEquals(System.REQUEST_PERMISSIONS_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(activity).grantPermissions(PERMISSIONS);
		// Robolectric shows no dialog, so the result is passed to the activity by hand with the
		// same request code; from there it reaches the callback.
		activity.onRequestPermissionsResult(System.REQUEST_PERMISSIONS_CODE, PERMISSIONS,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });

		assertEquals("onPermissionsRequested", haxe.names.get(0));
		// The arguments are the requested array and true, because every result is
		// PERMISSION_GRANTED.
		assertArrayEquals(new Object[] { PERMISSIONS, true }, haxe.arguments.get(0));
	}

	@Test
	public void permissionBranches() {
		System.addCallback("onPermissionsRequested", haxe);

		System.requestPermissions(PERMISSIONS);
		activity.onRequestPermissionsResult(System.REQUEST_PERMISSIONS_CODE, PERMISSIONS,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertEquals(false, haxe.arguments.get(0)[1]);

		shadowOf(activity).grantPermissions(PERMISSIONS);
		assertTrue(System.isPermissionsGranted(PERMISSIONS));
		// With everything already granted, the request reports true at once, without any
		// onRequestPermissionsResult call.
		System.requestPermissions(PERMISSIONS);
		assertEquals(2, haxe.names.size());
		assertEquals(true, haxe.arguments.get(1)[1]);
	}

	@Test
	public void restartAppSetsAnAlarmThenEndsTheProcess() {
		// Lets every permission check pass, so this manager can be installed and removed. It turns
		// System.exit into a SecurityException whose message records the status.
		SecurityManager refuseExit = new SecurityManager() {
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		};
		java.lang.System.setSecurityManager(refuseExit);
		// Taken before the call so the alarm time can be bounded from both sides.
		long before = java.lang.System.currentTimeMillis();
		try {
			System.restartApp();
			throw new AssertionError("the process was not ended");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			java.lang.System.setSecurityManager(null);
		}

		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		// The alarm is set 100 ms after the call: for a call made at time t, the trigger must fall
		// between t+100 and now+100.
		assertTrue(alarm.triggerAtTime >= before + 100 && alarm.triggerAtTime <= java.lang.System.currentTimeMillis() + 100);
		Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
		// The pending intent starts MainActivity as an activity, which is how the alarm relaunches
		// the app.
		assertTrue(shadowOf(alarm.operation).isActivityIntent());
	}

}
