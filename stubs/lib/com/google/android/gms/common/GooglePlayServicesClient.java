// Stand-in for Google Play services' GooglePlayServicesClient: the two connection listener
// interfaces its clients (here PlusClient) report to.
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Declares none of the library's connect, disconnect or listener methods.
 */
public interface GooglePlayServicesClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
