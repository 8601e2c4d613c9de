// Stand-in for Parse's PushService: keeps the default push callback (the activity a push opens);
// no push arrives, nothing remote.
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {

	private static Class<? extends Activity> defaultPushCallback;

	public static synchronized void setDefaultPushCallback(Context context,
			Class<? extends Activity> cls) {
		defaultPushCallback = cls;
	}

	public static synchronized Class<? extends Activity> getDefaultPushCallback() {
		return defaultPushCallback;
	}
}
