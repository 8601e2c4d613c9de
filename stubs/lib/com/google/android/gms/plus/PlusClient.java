// Stand-in for Google+'s PlusClient: no Google servers. connect answers, on the main thread, with
// the account a test set through setSignedInAccount(name, email): onConnected when one is set,
// else onConnectionFailed with SIGN_IN_REQUIRED and no resolution.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient {

	private static String signedInName;
	private static String signedInEmail;

	/** Sets the account the next connect signs in with; null name or email clears it. */
	public static synchronized void setSignedInAccount(String name, String email) {
		// Not in the public PlusClient; it is the only source of the account that connect reports.
		signedInName = name;
		signedInEmail = email;
	}

	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected;
	private boolean connecting;
	private String displayName;
	private String accountName;

	private PlusClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	public void connect() {
		if (connected || connecting)
			return;
		connecting = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				connecting = false;
				String name, email;
				synchronized (PlusClient.class) {
					name = signedInName;
					email = signedInEmail;
				}
				if (name != null && email != null) {
					displayName = name;
					accountName = email;
					connected = true;
					callbacks.onConnected(null);
				} else {
					failedListener.onConnectionFailed(new ConnectionResult(
							ConnectionResult.SIGN_IN_REQUIRED, null));
				}
			}
		});
	}

	public void disconnect() {
		handler.removeCallbacksAndMessages(null);
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public Person getCurrentPerson() {
		if (!connected)
			throw new IllegalStateException("PlusClient not connected");
		final String name = displayName;
		return new Person() {
			@Override
			public String getDisplayName() {
				return name;
			}
		};
	}

	public String getAccountName() {
		if (!connected)
			throw new IllegalStateException("PlusClient not connected");
		return accountName;
	}

	public static class Builder {
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener failedListener;

		public Builder(Context context, ConnectionCallbacks callbacks,
				OnConnectionFailedListener failedListener) {
			// The context is dropped, since nothing here reaches Google Play services.
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		/** The app-activity types only matter to Google's servers. */
		public Builder setActions(String... actions) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(callbacks, failedListener);
		}
	}
}
