/*
 * Reports the default locale's language code and, through the given context, the app's package
 * name and the version name from its package info.
 */
package com.zf.modules.device;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

/**
 * The device's language and the app's package and version.
 */
public class ZSystemInfo {
	private final Context context;

	public ZSystemInfo(Context context) {
		this.context = context;
	}

	public static String getLocaleStatic() {
		return Locale.getDefault().getLanguage();
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	public String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns an empty string when the package manager cannot find the package.
			return "";
		}
	}
}
