/*
 * Bridges Haxe code to Android system features: opening files and URLs, picking files, checking
 * and requesting runtime permissions, reading OS and display details, and restarting the app.
 * Results that arrive later go to HaxeObject callbacks stored by event name in the shared static
 * callbacks map, so addCallback must be called before the matching request. openPickFile starts a
 * picker whose result comes back through onActivityResult. requestPermissions either answers at
 * once or waits for onRequestPermissionsResult, and each pair uses the same request codes to
 * recognise its own results.
 */
package cc.system;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;

public class System extends Extension {
    
	public static final int REQUEST_PERMISSIONS_CODE = 10001;
	/**
	 * Holds one callback per event name; adding under an existing name replaces the earlier one.
	 * The keys read here are onOpenPickFileClosed and onPermissionsRequested.
	 */
	public static Map<String, HaxeObject> callbacks = new HashMap<String, HaxeObject>();
	
	/**
	 * Returns false only when the result is not RESULT_OK; other request codes with RESULT_OK
	 * still return true but send nothing. Each selected URI becomes a path through
	 * SystemUtils.getPath, and the paths reach the callback as one array.
	 */
	@Override
	public boolean onActivityResult (int requestCode, int resultCode, Intent data) {
		
		boolean result = true;
		
		if(resultCode == Activity.RESULT_OK){
			
			List<String> results = new ArrayList<String>();
			
			 HaxeObject haxeObj = callbacks.get("onOpenPickFileClosed");
			
			// The pick codes must match the ones openPickFile sends; any other code reports
			// nothing.
			if(requestCode == ActivityResults.PICK_FILE_REQUEST){
				
					Uri selectedFileUri = data.getData();
					results.add(SystemUtils.getPath(mainContext, selectedFileUri));
			}
			else if(requestCode == ActivityResults.PICK_MULTIPLE_FILE_REQUEST){
				
				// With multiple selection the picked items arrive in ClipData, but the ClipData
				// can be null when a single item is picked and the URI is then in getData, so both
				// are read.
				ClipData clipData = data.getClipData();
				
				if(clipData != null){
					for(int i = 0; i < clipData.getItemCount(); i++){

						ClipData.Item item = clipData.getItemAt(i);
						Uri selectedFileUri = item.getUri();
						results.add(SystemUtils.getPath(mainContext, selectedFileUri));
					}
				}
				else{
					Uri selectedFileUri = data.getData();
					results.add(SystemUtils.getPath(mainContext, selectedFileUri));
				}
				
			}
			
			
			if(haxeObj != null && (requestCode == ActivityResults.PICK_FILE_REQUEST || requestCode == ActivityResults.PICK_MULTIPLE_FILE_REQUEST)){
				haxeObj.call("onOpenPickFileClosed", new Object[]{results.toArray()});
			}
        }
        else{
			result = false;	
        }
		
        return result;
		
    }
	
	/**
	 * Returns false when it handles REQUEST_PERMISSIONS_CODE and true for any other code. The
	 * granted flag stays true only if the permission array is non-empty and every grant result is
	 * PERMISSION_GRANTED; the loop stops at the first denial, e.g. results {granted, denied}
	 * report false and trace only the second permission.
	 */
	@Override
    public boolean onRequestPermissionsResult(int requestCode,
                                              String permissions[], int[] grantResults) {
		
        boolean result = false;

        switch (requestCode) {
			
            case REQUEST_PERMISSIONS_CODE: {
		             
				HaxeObject haxeObj = callbacks.get("onPermissionsRequested");
				
				boolean isPermissionsGranted = permissions.length != 0;
				
				
                for (int i = 0; i < grantResults.length; i++){
				 
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
						SystemUtils.trace("Permission not granted: " + permissions[i]);
						isPermissionsGranted = false;
						break;
					}
					
				}

				if(haxeObj != null){
					haxeObj.call("onPermissionsRequested", new Object[]{permissions, isPermissionsGranted});
				}
				
                break;
				
            }
			
            default: {
                result = true;
                break;
            }
        }
		
        return result;
		
    }
	
	public static void addCallback(String eventName, HaxeObject callback){
		callbacks.put(eventName, callback);
	}
	
	public static void removeCallback(String eventName){
		callbacks.remove(eventName);
	}
	
	public static String[] getExternalFilesDirs(){
		return StorageUtils.getStorageDirectories(mainContext.getApplicationContext());
	}
	
	public static String getOSVersion(){

		return Build.VERSION.RELEASE;

	}
	
	/**
	 * densityDpi is an int, widened to float on return.
	 */
	public static float getScreenDPI(){

		DisplayMetrics metrics = new DisplayMetrics();
		    
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		return metrics.densityDpi;
		
	}
	
	public static boolean openFile(String resourcePath, String mimeType){
		
		File file = new File(resourcePath);
		
		
		Uri uri = Uri.fromFile(file);
		
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mimeType);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		boolean result = false;
		
		try {
			
		  mainContext.startActivity(intent);
		  result = true;
		} catch (ActivityNotFoundException e) {
		
		}
		
		return result;
		
	}
	
	
	/**
	 * NEW_TASK lets the browser start in its own task; a missing handler is traced and reported as
	 * false.
	 */
	public static boolean openURL(String url){
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		boolean result = false;
		
		try{
			mainActivity.startActivity(browserIntent);
			result = true;
		}
		catch(ActivityNotFoundException e){ 
			SystemUtils.trace(e.toString());
		}

		return result;
		
	}
	
	public static void openPickFile(String mimeType, boolean multipleSelection){
		
		// Stays null for MIME types outside image, video and audio, so the intent then carries
		// only the type.
		Uri collection = null;
		
		if(mimeType.startsWith("image/")){
			collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		else if(mimeType.startsWith("video/")){
			collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		}
		else if(mimeType.startsWith("audio/")){
			collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
		
        Intent pickFileIntent = new Intent(Intent.ACTION_GET_CONTENT,collection);
        pickFileIntent.setDataAndType(collection, mimeType);
		
		// onActivityResult branches on these codes for single and multiple selection.
		int requestCode = ActivityResults.PICK_FILE_REQUEST;
		
		if(multipleSelection){
			pickFileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
			requestCode = ActivityResults.PICK_MULTIPLE_FILE_REQUEST;
		}

        mainActivity.startActivityForResult(pickFileIntent, requestCode);
		
    }
	
	/**
	 * Below Android M permissions are granted at install, so the method returns true without
	 * checking; an empty array also gives true.
	 */
	public static boolean isPermissionsGranted(String[] permissions){
		
		boolean result = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			for(String permission : permissions){
				
				if (ContextCompat.checkSelfPermission(mainActivity, permission) != PackageManager.PERMISSION_GRANTED) {
					SystemUtils.trace("Permission not granted: " + permission);
					result = false;
					break;
				}
				
			}
			
		}
		
		return result;
		
	}
	
	/**
	 * When every permission is already held, the callback fires at once with true; otherwise the
	 * answer comes later through onRequestPermissionsResult.
	 */
	public static void requestPermissions(String[] permissions){

		if (!isPermissionsGranted(permissions)) {
			ActivityCompat.requestPermissions(mainActivity, permissions, REQUEST_PERMISSIONS_CODE);
		}
		else{
			HaxeObject haxeObj = callbacks.get("onPermissionsRequested");

			if(haxeObj != null){
				haxeObj.call("onPermissionsRequested", new Object[]{permissions, true});
			}
		}
	
	}

	/**
	 * Schedules the main activity to start 100 ms from now through AlarmManager, then ends the
	 * process. FLAG_CANCEL_CURRENT drops any earlier pending intent with the same id, so the new
	 * one is used.
	 */
	public static void restartApp(){

		Intent startIntent = new Intent(mainContext, mainActivity.getClass());
		int pendingIntentId = 123456;
		PendingIntent pendingIntent = PendingIntent.getActivity(mainContext, pendingIntentId, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) mainContext.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, java.lang.System.currentTimeMillis() + 100, pendingIntent);
		Runtime.getRuntime().exit(0);

	}

}
