/*
 * Wraps each ACTION_SEND intent in a system chooser and starts it. Text travels as EXTRA_TEXT; a
 * file path or Uri travels as EXTRA_STREAM with a matching MIME type.
 */
package com.wellavio.today.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Shares through the system chooser with ACTION_SEND.
 */
public class ShareUtils {

	private static void share(Context context, Intent intent) {
		// A null title leaves the chooser with its default heading.
		Intent chooser = Intent.createChooser(intent, null);
		// The flag is always added, so the chooser can be started from any Context, not only from
		// an Activity.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	public static void shareText(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		share(context, intent);
	}

	public static void shareImage(Context context, String path) {
		shareImage(context, Uri.fromFile(new File(path)));
	}

	public static void shareImage(Context context, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		share(context, intent);
	}

	public static void shareVideo(Context context, Uri uri) {
		// A local path comes without a scheme; it is shared as a file address.
		if (uri.getScheme() == null) {
			uri = Uri.fromFile(new File(uri.getPath()));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("video/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		share(context, intent);
	}
}
