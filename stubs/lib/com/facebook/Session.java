// Stand-in for the Facebook SDK's Session: no Facebook servers. openForRead opens, on the main
// thread, with the user a test set through setSignedInUser(name, email); with none set the
// session closes with CLOSED_LOGIN_FAILED and an exception. The StatusCallback hears each change.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Session {

	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	private static Session activeSession;
	private static String signedInName;
	private static String signedInEmail;

	/** Sets the user the next login opens with; null name or email clears it. */
	public static synchronized void setSignedInUser(String name, String email) {
		signedInName = name;
		signedInEmail = email;
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private SessionState state = SessionState.CREATED;
	private StatusCallback callback;
	private String userName;
	private String userEmail;

	private Session() {
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public void openForRead(OpenRequest request) {
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED)
			throw new UnsupportedOperationException("Session already opened or closed: " + state);
		callback = request.callback;
		// Opening never starts a login activity here, unlike the SDK; it finishes on the main
		// looper with the preset user.
		setState(SessionState.OPENING, null);
		handler.post(new Runnable() {
			@Override
			public void run() {
				finishOpening();
			}
		});
	}

	/** Finishes a login still opening; returns whether this result was the session's. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// resultCode and data are ignored, so a cancelled login still opens here when a user is
		// set; the SDK reads the login result.
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || state != SessionState.OPENING)
			return false;
		finishOpening();
		return true;
	}

	public void closeAndClearTokenInformation() {
		handler.removeCallbacksAndMessages(null);
		userName = null;
		userEmail = null;
		if (state != SessionState.CLOSED && state != SessionState.CLOSED_LOGIN_FAILED)
			setState(SessionState.CLOSED, null);
	}

	String getUserName() {
		return userName;
	}

	String getUserEmail() {
		return userEmail;
	}

	private void finishOpening() {
		if (state != SessionState.OPENING)
			return;
		synchronized (Session.class) {
			userName = signedInName;
			userEmail = signedInEmail;
		}
		if (userName != null && userEmail != null)
			setState(SessionState.OPENED, null);
		else
			setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt failed: no user signed in"));
	}

	private void setState(final SessionState newState, final Exception exception) {
		state = newState;
		final StatusCallback cb = callback;
		if (cb != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					cb.call(Session.this, newState, exception);
				}
			});
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static final class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		/** Permissions only matter to Facebook's servers. */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
