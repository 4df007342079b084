/*
 * Builds a send intent from subject, text and an optional image path, then starts it, wrapped in a
 * chooser only when a title is given.
 */
package cc.system;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.haxe.extension.Extension;

public class Share
{
	public static void share(String shareTitle, String subject, String text, String imagePath)
	{
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		// Lets startActivity work even when mainContext is not an Activity.
		sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// String.valueOf turns a null path into the text "null" rather than throwing.
		Log.e(Share.class.toString(), String.valueOf(imagePath));
		
		if (imagePath == null || imagePath.isEmpty())
		{
			sharingIntent.setType("text/plain");
		}
		else
		{
			sharingIntent.setType("image/*");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
			sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		
		if (subject != null && !subject.isEmpty())
		{
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		
		if (text != null && !text.isEmpty())
		{
			sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
		}
		
		if (shareTitle != null && !shareTitle.isEmpty())
		{
			Extension.mainContext.startActivity(Intent.createChooser(sharingIntent, shareTitle));
		}
		else
		{
			Extension.mainContext.startActivity(sharingIntent);
		}
	}
}
