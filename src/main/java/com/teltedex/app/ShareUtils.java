package com.teltedex.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ShareUtils {

	/**
	 * Offers the file to other apps through the system chooser. NEW_TASK lets the application
	 * context start it.
	 */
	public static void sendFileByOtherApp(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/vnd.ms-excel");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		Intent chooser = Intent.createChooser(intent, file.getName());
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
}
