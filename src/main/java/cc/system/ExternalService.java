/*
 * Android service that puts itself in the foreground with an ongoing notification once a Haxe
 * callback has been set. It then reports start and destruction to that callback. Service.start
 * must set the static callback before launching, and onDestroy clears it.
 */
package cc.system;

import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;

public class ExternalService extends android.app.Service
{
	protected static final int NOTIFICATION_ID = 1;
	protected boolean isForegroundStarted = false;
	private Thread workerThread = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		isForegroundStarted = false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{ 
		super.onStartCommand(intent, flags, startId);
		
		// Promotion happens once per instance; repeated starts, or starts with no callback, return
		// START_NOT_STICKY.
		if (!isForegroundStarted && callback != null)
		{
			isForegroundStarted = true;
			NotificationCompat.Builder notification = new NotificationCompat.Builder(Extension.mainContext)
				.setAutoCancel(false)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setOngoing(true);
			
			this.startForeground(NOTIFICATION_ID, notification.build());
			callback.call("onServiceStarted", new Object[]{});
			return START_STICKY;
		}
		
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		if (callback != null)
		{
			callback.call("onServiceDestroyed", new Object[]{});
			callback = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) { return null; }
	
	public static HaxeObject callback;
}
