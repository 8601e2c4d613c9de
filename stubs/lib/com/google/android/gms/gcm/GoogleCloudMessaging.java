// Stand-in for Google Cloud Messaging's GoogleCloudMessaging: register answers a registration id
// made for this install and the sender ids (a hash of package name, senders and a random id kept
// in this stand-in's own preferences). Nothing is sent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static final String PREFS = "gcm_standin";
	private static final String KEY_INSTALL = "install_id";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	/** A fresh instance each time: all state lives in the preferences of the given context. */
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0)
			throw new IOException("INVALID_SENDER");
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String install;
		synchronized (GoogleCloudMessaging.class) {
			install = prefs.getString(KEY_INSTALL, null);
			if (install == null) {
				install = UUID.randomUUID().toString();
				prefs.edit().putString(KEY_INSTALL, install).commit();
			}
		}
		StringBuilder source = new StringBuilder(context.getPackageName()).append('|').append(install);
		for (String sender : senderIds)
			source.append('|').append(sender);
		try {
			// Unlike GCM, which gets the id from Google's servers, this stub makes the id locally:
			// the same package, install id and senders, in the same order, give the same
			// 64-hex-digit string.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes("UTF-8"));
			StringBuilder id = new StringBuilder();
			for (byte b : digest)
				id.append(String.format("%02x", b));
			return id.toString();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
