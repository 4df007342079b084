/*
 * Integer request codes that tell apart Wi-Fi, single-file and multi-file picker results.
 */
package cc.system;

public class ActivityResults
{
	public static final int PICK_WIFI_REQUEST = 1;
	public static final int PICK_FILE_REQUEST = 2;
	public static final int PICK_MULTIPLE_FILE_REQUEST = 3;
}
