package org.haxe.lime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.haxe.extension.Extension;

/**
 * Stand-in for Lime's GameActivity, the activity that runs a Lime app (Lime itself can't be had
 * here). It runs no Haxe: it hands itself to the extensions, creates those that this project
 * declares (Lime's build generates that list from an app's extensions) and hands each of them
 * every activity result and permission result.
 */
public class GameActivity extends Activity {
	
	private final List<Extension> extensions = new ArrayList<Extension>();
	
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		Extension.mainActivity = this;
		Extension.mainContext = this;
		extensions.add(new cc.system.System());
		extensions.add(new cc.system.net.WifiManager());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (Extension extension : extensions) {
			extension.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (Extension extension : extensions) {
			extension.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
}
