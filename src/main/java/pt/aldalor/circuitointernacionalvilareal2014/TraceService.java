/*
 * Keeps the phone's position flowing to the back office while it runs. A location listener and a
 * fixed-rate timer both update one shared location field; each timer tick first asks for a fresh
 * token, and the token callback then posts the coordinates, so every post goes out with a current
 * token. onStartCommand sets up the listener, the notification and the timer once, and onDestroy
 * undoes all three.
 */
package pt.aldalor.circuitointernacionalvilareal2014;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

/**
 * Own trace: while running, sends the phone's position to the back office every TIME_GPS seconds
 * (15 when not set), so friends see it on their map. Mapa starts it through AlarmManager and ends
 * it with stopService. A notification shows while it runs.
 */
public class TraceService extends Service {

	/**
	 * The same id is used to show and to cancel the notification, so both must keep it.
	 */
	private static final int NOTIFICATION_ID = 1;

	private SharedPreferences preferences;
	private LocationManager locationManager;
	/** Last position known; the timer thread reads it. */
	private volatile Location location;
	private Timer timer;
	private BackOfficeRequest BO;

	/**
	 * Written on the main thread through the main looper, while the timer thread reads the same
	 * field, which is why location is volatile.
	 */
	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location newLocation) {
			location = newLocation;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {}

		public void onProviderEnabled(String provider) {}

		public void onProviderDisabled(String provider) {}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// TIME_GPS, read below, is the value BackOfficeRequest.getParamByEvent stores in this
		// preferences file.
		preferences = getSharedPreferences("MKMakinas", Context.MODE_PRIVATE);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Only onTokenResponse and getError do anything here; the other callbacks are left empty
		// because this service never makes the requests that answer through them.
		BO = new BackOfficeRequest(this) {

			@Override
			protected void onTokenResponse() {
				// The callback runs on the UI thread after the token is stored, so location is
				// read again here rather than passed from the tick that asked for the token.
				if (location != null) {
					Log.w("TraceService", "posicao : " + location.getLatitude() + " , " + location.getLongitude());
					// The post is queued on the back office thread after the token request has
					// finished, so it carries the token just stored.
					BO.postUserCoordinates(location.getLatitude(), location.getLongitude());
				}
			}

			@Override
			protected void getUserOrError(String id) {}

			@Override
			protected void getUserByEmail(JSONObject object) {}

			@Override
			protected void getPublicUsers(JSONArray array) {}

			@Override
			protected void getMyFriends(JSONArray array) {}

			@Override
			protected void getMyNews(JSONArray array) {}

			@Override
			protected void getANew(ItemNew item) {}

			@Override
			protected void getError() {
				Log.w("TraceService", "Nao consegui enviar a posicao");
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A second start (the alarm again) keeps the one timer.
		if (timer == null) {
			// The setting is in seconds: "15" gives 15 * 1000 = 15000 ms. The same period drives
			// both the GPS request and the timer.
			long period = Integer.parseInt(preferences.getString("TIME_GPS", "15")) * 1000L;
			try {
				// The main looper is passed because the timer thread has no looper of its own;
				// minimum distance 0 means any move is reported, limited only by the period.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, period, 0, listener, Looper.getMainLooper());
			} catch (Exception e) {
				// No GPS provider or no permission: the last known positions still serve.
				Log.w("TraceService", "GPS : " + e);
			}
			showNotification();

			timer = new Timer();
			// The first run comes at once (delay 0) and then every period, catching up on missed
			// runs because the rate is fixed.
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					Location last = lastKnownLocation();
					// The last known position replaces the listener's one only when it is newer,
					// by fix time, or when the listener has given nothing yet.
					if (last != null && (location == null || last.getTime() > location.getTime()))
						location = last;
					// With no position at all, no token is asked for and nothing is sent on this
					// tick.
					if (location != null)
						BO.getToken();
				}
			}, 0, period);
		}
		// START_STICKY lets the system restart the service after it is killed; the intent is never
		// read, so a restart with a null intent still works.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer is set back to null so that a later start of a new instance, or of this one,
		// builds it again.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// removeUpdates is called even if the earlier request failed; the listener simply has
		// nothing to remove then.
		locationManager.removeUpdates(listener);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started and stopped, never bound.
		return null;
	}

	/**
	 * Tries GPS first and falls back to the network provider only when GPS has no last fix; any
	 * exception leaves the result null.
	 */
	private Location lastKnownLocation() {
		Location last = null;
		try {
			last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last == null)
				last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			Log.w("TraceService", "Localizacao : " + e);
		}
		return last;
	}

	/** Tapping it opens the map, where the trace is stopped. */
	@SuppressWarnings("deprecation")
	private void showNotification() {
		// Request code 0 and flags 0 mean a later call with the same Intent reuses the same
		// PendingIntent.
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, Mapa.class), 0);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.mapa_name))
				.setContentIntent(open)
				.setOngoing(true)
				.build();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}
}
