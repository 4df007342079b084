package org.haxe.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Lime's Extension, the base class of a Java extension that a Lime app loads (Lime
 * itself can't be had here): the app's activity and context, and the results that GameActivity
 * hands on, which an extension overrides.
 */
public class Extension {
	
	public static Activity mainActivity;
	public static Context mainContext;
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}
	
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		return true;
	}
	
}
