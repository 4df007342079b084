/*
 * Starts and stops ExternalService from Haxe; the callback is stored before starting because the
 * service reads it in onStartCommand.
 */
package cc.system;

import android.content.Intent;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;

public class Service extends Extension
{
	public static void start(HaxeObject callback)
	{
		ExternalService.callback = callback;
		
		Intent intent = new Intent(mainContext, ExternalService.class);
		mainActivity.startService(intent);
	}
	
	public static void stop()
	{
		Intent intent = new Intent(mainContext, ExternalService.class);
		mainActivity.stopService(intent);
	}
}
