/*
 * Drives the extension's sharing and background-service calls under Robolectric and checks the
 * intents they start. Each test begins from a MainActivity built in startApp. The share tests read
 * the activities that MainActivity started. The service tests read services started on the
 * application, then build ExternalService from that same intent so its lifecycle calls run. The
 * HaxeObject's names list shows which callbacks arrived, in order.
 */
package cc.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.talnotro.player.aland.MainActivity;

import java.util.Arrays;

import org.haxe.lime.HaxeObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ShareServiceTest {

	MainActivity activity;
	Application application = RuntimeEnvironment.getApplication();
	HaxeObject haxe = new HaxeObject();

	@Before
	public void startApp() {
		// Building the activity sets Extension.mainActivity and mainContext, as AppsTest asserts,
		// and the intents under test are read back from this activity's shadow.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void shareSendsAnImageWithTextThroughAChooser() {
		Share.share("Send with", "Subject", "Hello", "/sdcard/p.png");

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(Uri.parse("file:///sdcard/p.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareWithoutTitleOrImageSendsTextDirectly() {
		// With an empty title and subject and a null image, no chooser is used and the type is
		// plain text. The empty subject is left out rather than sent as an extra.
		Share.share("", "", "Hello", null);

		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));
		assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void serviceGoesForegroundThenStops() {
		Service.start(haxe);
		Intent started = shadowOf(application).getNextStartedService();
		assertEquals(ExternalService.class.getName(), started.getComponent().getClassName());
		// startCommand runs onStartCommand, which puts the service in the foreground with a
		// notification and reports onServiceStarted once.
		ServiceController<ExternalService> service = Robolectric.buildService(ExternalService.class, started).create().startCommand(0, 1);
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		assertEquals(Arrays.asList("onServiceStarted"), haxe.names);

		Service.stop();
		assertEquals(started.getComponent(), shadowOf(application).getNextStoppedService().getComponent());
		// Service.stop only asks the application to stop the component; the onServiceDestroyed
		// callback comes from destroying the service.
		service.destroy();
		assertEquals(Arrays.asList("onServiceStarted", "onServiceDestroyed"), haxe.names);
	}

	@Test
	public void onlyTheFirstStartWithACallbackGoesForeground() {
		Service.start(haxe);
		ExternalService service = Robolectric.buildService(ExternalService.class, shadowOf(application).getNextStartedService()).create().get();
		// Called directly, the first start returns START_STICKY and a second returns
		// START_NOT_STICKY without a second onServiceStarted.
		assertEquals(android.app.Service.START_STICKY, service.onStartCommand(null, 0, 1));
		assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));
		assertEquals(Arrays.asList("onServiceStarted"), haxe.names);

		// After a start with a null callback, the new service is not sticky and shows no
		// foreground notification. Its onDestroy also reports nothing to the earlier HaxeObject.
		Service.start(null);
		ExternalService unheard = Robolectric.buildService(ExternalService.class, shadowOf(application).getNextStartedService()).create().get();
		assertEquals(android.app.Service.START_NOT_STICKY, unheard.onStartCommand(null, 0, 1));
		assertNull(shadowOf(unheard).getLastForegroundNotification());
		unheard.onDestroy();
		assertEquals(Arrays.asList("onServiceStarted"), haxe.names);
	}

}
