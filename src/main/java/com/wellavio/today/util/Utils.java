/*
 * Small shared helpers for the locale, screen width, platform level and empty strings.
 */
package com.wellavio.today.util;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

public class Utils {

	/**
	 * The locale in the "en_US" form that FestivalDao stores.
	 */
	public static String getLocale() {
		// Locale.toString joins the language and country with an underscore, and gives only the
		// language when no country is set.
		return Locale.getDefault().toString();
	}

	public static int getScreenWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * True in a simplified Chinese locale (zh_CN, or a zh locale written in Hans).
	 */
	public static boolean isSimplified() {
		Locale locale = Locale.getDefault();
		return "zh".equals(locale.getLanguage())
				&& ("CN".equals(locale.getCountry()) || "Hans".equals(locale.getScript()));
	}

	public static boolean isStringNotEmpty(String s) {
		// Both null and "" count as empty; a string of spaces does not.
		return s != null && s.length() > 0;
	}
}
