// Stand-in for Google Play services' GooglePlayServicesUtil: reports the services available;
// the error codes of ConnectionResult still get a recoverable check and a plain error dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING
				|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == ConnectionResult.SERVICE_DISABLED;
	}

	/** Returns null for SUCCESS, else a dialog naming the problem. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		String message;
		switch (errorCode) {
		case ConnectionResult.SUCCESS:
			return null;
		case ConnectionResult.SERVICE_MISSING:
			message = "Google Play services is missing.";
			break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			message = "Google Play services must be updated.";
			break;
		case ConnectionResult.SERVICE_DISABLED:
			message = "Google Play services is disabled.";
			break;
		default:
			message = "Google Play services error " + errorCode + ".";
		}
		// The dialog offers only OK; the library's dialog has a button that leads to installing,
		// updating or enabling Play services.
		return new AlertDialog.Builder(activity).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
