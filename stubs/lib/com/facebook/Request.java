// Stand-in for the Facebook SDK's Request: the "me" request answers, on the main thread, with the
// user the open Session signed in with (name and "email" property), or a null user when the
// session is not open.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	private Request() {
	}

	/**
	 * Returns nothing; the SDK's method runs a Graph API request and returns its RequestAsyncTask.
	 */
	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (session == null || !session.isOpened()) {
					callback.onCompleted(null, new Response("session is not open"));
					return;
				}
				final String name = session.getUserName();
				final String email = session.getUserEmail();
				callback.onCompleted(new GraphUser() {
					@Override
					public String getName() {
						return name;
					}

					@Override
					public Object getProperty(String propertyName) {
						if ("name".equals(propertyName))
							return name;
						if ("email".equals(propertyName))
							return email;
						return null;
					}
				}, new Response(null));
			}
		});
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
