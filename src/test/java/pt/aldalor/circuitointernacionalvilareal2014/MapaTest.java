/*
 * Opens the map from the main menu and checks the circuit polygon, its markers, the first-visit
 * tutorial, the camera fit and the circuit toggle saved to preferences. The long test plays a new
 * user end to end: it registers from the map, chooses to be traced, and has TraceService started
 * by firing the scheduled alarm. It then waits for the stub back office to hold the position, and
 * checks that a second account that took the first as a friend sees a refreshed marker. Other
 * tests cover the follow-me mail link, tracing with no trace choice or with GPS off, the features
 * removed after the event, a missing track file and offline use. Overrides such as TIME_GPS and
 * DATA_FIM are written into the "MKMakinas" preferences the app itself reads.
 */
package pt.aldalor.circuitointernacionalvilareal2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.services.BackOfficeRequest;

/** Jobs 15, 16, 17: the map, the own trace (TraceService) and follow-me, opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MapaTest {

	@Test
	public void mapShowsTheCircuitAndThePointsOfInterestAndTogglesTheCircuit() {
		MainActivity main = TestSupport.startApp();
		Mapa mapa = openMap(main);
		// The first visit opens a tutorial dialog whose EndEventDate text ends with the configured
		// end of the event.
		Dialog tutorial = ShadowDialog.getLatestDialog();
		assertTrue(tutorial.isShowing());
		assertTrue(((TextView) tutorial.findViewById(R.id.EndEventDate)).getText().toString().endsWith("2030-06-30"));

		GoogleMap map = map(mapa);
		assertEquals(1, map.getPolygons().size());
		Polygon circuit = map.getPolygons().get(0);
		// The circuit is drawn as one polygon of 41 points.
		assertEquals(41, circuit.getPoints().size());
		assertTrue(circuit.isVisible());
		// Boxes carries a custom icon bitmap, while the medical post keeps the default marker and
		// so has no icon.
		assertNotNull(marker(map, "Boxes").getIcon().getBitmap());
		assertNull(marker(map, "Posto médico").getIcon());
		assertEquals(41.30450, marker(map, "Bancada central").getPosition().latitude, 1e-6);

		// The toggle hides the circuit and saves "false" under polygonVisible; the second click
		// shows it again and refits the camera.
		mapa.findViewById(R.id.buttonShowCircuit).performClick();
		assertFalse(circuit.isVisible());
		assertEquals("false", TestSupport.prefs(mapa, "polygonVisible"));
		mapa.findViewById(R.id.buttonShowCircuit).performClick();
		assertTrue(circuit.isVisible());
		// refit: the camera looks at the centre of the circuit's bounds
		assertEquals((41.29974 + 41.30763) / 2, map.getCameraPosition().target.latitude, 1e-4);
		// The midpoint of the bounds: (41.29974 + 41.30763) / 2 = 41.303685 and (-7.73239 +
		// -7.71607) / 2 = -7.72423.
		assertEquals((-7.73239 + -7.71607) / 2, map.getCameraPosition().target.longitude, 1e-4);

		openMap(main);
		// On the second visit the latest dialog is not the tutorial, because it has no
		// EndEventDate view.
		assertNull("tutorial on the first visit only", ShadowDialog.getLatestDialog().findViewById(R.id.EndEventDate));
	}

	/** Issue 7's done-criterion, as a new user would do it: A registers from the map, traces; B, A's friend, sees A. */
	@Test
	public void registeredUsersTraceReachesTheBackOfficeAndShowsOnAFriendsMap() throws Exception {
		MainActivity main = TestSupport.startApp();
		prefs(main).edit().putString("TIME_GPS", "2").commit(); // the back office's 15 s, shortened
		Location here = location(41.3031, -7.7222);
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// The simulated fix that the trace will send; the back-office position is later compared
		// with these values.
		shadowOf(lm).simulateLocation(here);

		// unregistered: only the register button, which leads to Login
		Mapa mapa = openMap(main);
		// An unregistered user sees none of the trace, show-trace or follow-me buttons.
		for (int id : new int[] { R.id.buttonTrace, R.id.buttonShowTrace, R.id.buttonFollowMe })
			assertFalse(mapa.findViewById(id).isShown());
		mapa.findViewById(R.id.mapa_button_register).performClick();
		// Register closes the map and opens Login.
		assertTrue(mapa.isFinishing());
		Login login = TestSupport.next(mapa, Login.class);
		login.findViewById(R.id.form_customRegister).performClick();
		// nanoTime keeps each run's address new, since the stub back office refuses an e-mail it
		// already holds.
		final String emailA = "trace" + System.nanoTime() + "@example.org";
		Dialog form = ShadowDialog.getLatestDialog();
		((TextView) form.findViewById(R.id.form_editname)).setText("Ana Tracer");
		((TextView) form.findViewById(R.id.form_editemail)).setText(emailA);
		((TextView) form.findViewById(R.id.form_editpass)).setText("secret");
		form.findViewById(R.id.form_submit).performClick();
		TestSupport.settle(login);
		// A new registration leads on to LoginTrace, which asks whether to be traced.
		LoginTrace trace = TestSupport.next(login, LoginTrace.class);
		trace.findViewById(R.id.logintrace_checkyes).performClick();
		trace.findViewById(R.id.logintrace_savebutton).performClick();
		TestSupport.settle(trace);
		mapa = TestSupport.next(trace, Mapa.class);
		// Saying yes is stored at the back office as VISIBILITY 0.
		assertEquals(0, StubServers.backOffice.user(emailA).getInt("VISIBILITY"));
		// A's back-office id, which B later names in its friend list.
		final int idA = StubServers.backOffice.user(emailA).getInt("ID");

		// the trace button starts TraceService through the alarm; it sends A's position
		View traceButton = mapa.findViewById(R.id.buttonTrace);
		assertTrue(traceButton.isShown());
		// The first click turns tracing on, saving inService "true" and scheduling an alarm.
		traceButton.performClick();
		assertEquals("true", TestSupport.prefs(mapa, "inService"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mapa.getSystemService(Context.ALARM_SERVICE));
		// Firing the alarm only records the service start, so the test builds TraceService itself
		// from the captured intent.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Intent start = shadowOf(mapa.getApplication()).getNextStartedService();
		assertEquals(TraceService.class.getName(), start.getComponent().getClassName());
		ServiceController<TraceService> service = Robolectric.buildService(TraceService.class, start).create().startCommand(0, 1);
		// The position is sent without blocking the test, so the test polls the back office until
		// A's POSITION is set.
		TestSupport.waitUntil("A's position at the back office", new Callable<Boolean>() {
			public Boolean call() {
				return !StubServers.backOffice.user(emailA).isNull("POSITION");
			}
		});
		JSONObject position = StubServers.backOffice.user(emailA).getJSONObject("POSITION");
		assertEquals(41.3031, position.getDouble("LATITUDE"), 1e-6);
		assertEquals(-7.7222, position.getDouble("LONGITUDE"), 1e-6);
		// A second click stops TraceService and clears inService.
		traceButton.performClick();
		assertEquals(TraceService.class.getName(), shadowOf(mapa.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals("false", TestSupport.prefs(mapa, "inService"));
		service.destroy();

		// the phone is now B's: B registers and takes A as a friend (as ListPeople saves it)
		final String emailB = "friend" + System.nanoTime() + "@example.org";
		// A request object whose answer hooks do nothing; the test checks the back office directly
		// instead.
		BackOfficeRequest bo = new Requests(main);
		bo.getToken();
		bo.postUserByRegister("Bruno Friend", emailB, "secret", 1);
		// The friend entry has the shape ListPeople saves: friend_id as a string and a colour
		// name.
		bo.postFriends(new JSONArray().put(new JSONObject().put("friend_id", String.valueOf(idA)).put("colour", "GREEN")));
		TestSupport.waitUntil("B's friends saved", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JSONObject b = StubServers.backOffice.user(emailB);
				return b != null && b.getJSONArray("FRIENDS").length() == 1;
			}
		});

		// Opening the map as B starts the polling of friends' positions.
		final GoogleMap mapB = map(openMap(main));
		TestSupport.waitUntil("A's marker on B's map", new Callable<Boolean>() {
			public Boolean call() {
				return marker(mapB, "Ana Tracer") != null;
			}
		});
		final Marker first = marker(mapB, "Ana Tracer");
		assertEquals(41.3031, first.getPosition().latitude, 1e-6);
		assertEquals(-7.7222, first.getPosition().longitude, 1e-6);
		// A GREEN friend is drawn with the circle5 asset.
		assertEquals("Maps/circle5.png", first.getIcon().getAssetName());
		// The snippet is the position's TIME formatted as HH:mm in the device's time zone.
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(position.getLong("TIME"))), first.getSnippet());
		// refreshed every TIME_GPS seconds, one marker a friend
		TestSupport.waitUntil("a refresh", new Callable<Boolean>() {
			public Boolean call() {
				// Compared by identity: a refresh puts a new Marker object on the map.
				return marker(mapB, "Ana Tracer") != first;
			}
		});
		// After the refresh the friend still has exactly one marker, so the old one was removed
		// rather than added to.
		int count = 0;
		for (Marker m : mapB.getMarkers())
			if ("Ana Tracer".equals(m.getTitle()))
				count++;
		assertEquals(1, count);
	}

	@Test
	public void followMeMailsTheLinkMadeFromTheDateAndTheUserId() {
		MainActivity main = TestSupport.startApp();
		login(main, "ana@example.org", "ana123");
		Mapa mapa = openMap(main);
		mapa.findViewById(R.id.buttonFollowMe).performClick();
		Intent chooser = shadowOf(mapa).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Today as yyyyMMdd; the link appends that string, then the same number read as an int
		// plus one, then the event query.
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertEquals(mapa.getString(R.string.FollowMeDesc) + mapa.getString(R.string.FollowMeLink) + date
				+ (Integer.parseInt(date) + 1) + "?event_id=1012", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Job 16's branches: no trace choice yet opens LoginTrace; with one and the GPS off, a dialog offers the settings. */
	@Test
	public void traceWithoutAChoiceOpensLoginTraceAndWithGpsOffOffersTheSettings() {
		MainActivity main = TestSupport.startApp();
		login(main, "ana@example.org", "ana123");
		// GPS is turned off before the map opens, for the second branch below.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Mapa mapa = openMap(main);
		// With no trace choice saved yet, the trace button opens LoginTrace and schedules no
		// alarm.
		mapa.findViewById(R.id.buttonTrace).performClick();
		LoginTrace trace = TestSupport.next(mapa, LoginTrace.class);
		assertNull(shadowOf((AlarmManager) mapa.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		trace.findViewById(R.id.logintrace_checkyes).performClick();
		trace.findViewById(R.id.logintrace_savebutton).performClick();
		TestSupport.settle(trace);
		// Saving the choice closes LoginTrace and returns to the map.
		assertTrue(trace.isFinishing());

		// With a choice saved but GPS off, the trace button now shows the GPS dialog instead.
		mapa.findViewById(R.id.buttonTrace).performClick();
		Dialog gps = ShadowDialog.getLatestDialog();
		assertTrue(gps.isShowing());
		// Accepting closes the dialog and opens the system location settings.
		gps.findViewById(R.id.button_gps_sim).performClick();
		assertFalse(gps.isShowing());
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(mapa).getNextStartedActivity().getAction());
	}

	@Test
	public void afterTheEventEndsTheFeaturesGoAndADialogSaysSo() {
		MainActivity main = TestSupport.startApp();
		login(main, "ana@example.org", "ana123");
		// DATA_FIM as the back office's parameters would bring it after the event
		prefs(main).edit().putString("DATA_FIM", "2014-06-30").commit();
		Mapa mapa = openMap(main);
		// Once the event is over every trace and register feature is hidden, even for a logged-in
		// user.
		for (int id : new int[] { R.id.buttonTrace, R.id.buttonShowTrace, R.id.buttonFollowMe, R.id.mapa_button_register })
			assertFalse(mapa.findViewById(id).isShown());
		// Opening the map after the end also stops TraceService.
		assertEquals(TraceService.class.getName(), shadowOf(mapa.getApplication()).getNextStoppedService().getComponent().getClassName());
		Dialog ended = null;
		// All shown dialogs are searched, because the end-of-event dialog need not be the latest
		// one.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.end_event_ok) != null)
				ended = d;
		assertTrue(((TextView) ended.findViewById(R.id.errorMessage)).getText().toString().endsWith("Data de fim do evento : 2014-06-30"));
		ended.findViewById(R.id.end_event_ok).performClick();
		assertFalse(ended.isShowing());
	}

	@Test
	public void withoutTheTrackFileTheMapStillOpensAndFitsTheCircuitsBounds() {
		MainActivity main = TestSupport.startApp();
		// The track file is removed; the map must still open with no offline dialog and fit the
		// circuit's bounds.
		new File(main.getFilesDir(), "Maratona2014_40km.gpx").delete();
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(41.3031, -7.7222));
		Mapa mapa = openMap(main);
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertNull("no offline dialog", d.findViewById(R.id.error_ok));
		assertEquals((41.29974 + 41.30763) / 2, map(mapa).getCameraPosition().target.latitude, 1e-4);
	}

	@Test
	public void offlineTheMapSaysSoAndCloses() {
		MainActivity main = TestSupport.startApp();
		// Offline, the map hides the trace button and shows a dialog whose OK closes it.
		TestSupport.offline(main);
		Mapa mapa = openMap(main);
		assertFalse(mapa.findViewById(R.id.buttonTrace).isShown());
		Dialog offline = ShadowDialog.getLatestDialog();
		offline.findViewById(R.id.error_ok).performClick();
		assertTrue(mapa.isFinishing());
	}

	// // HELPERS // //

	private static Mapa openMap(MainActivity main) {
		// The map is reached through the main menu, as a user would reach it.
		main.findViewById(R.id.menu_mapa).performClick();
		return TestSupport.next(main, Mapa.class);
	}

	/** Logs in through the Login screen's form, as the user would. */
	private static void login(MainActivity main, String email, String password) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		TestSupport.settle(login);
		login.findViewById(R.id.form_customLogin).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		((TextView) form.findViewById(R.id.form_editemail)).setText(email);
		((TextView) form.findViewById(R.id.form_editpass)).setText(password);
		form.findViewById(R.id.form_submit).performClick();
		TestSupport.settle(login);
		// A successful login closes the Login screen.
		assertTrue(login.isFinishing());
	}

	private static GoogleMap map(Mapa mapa) {
		return ((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * The first marker with that title, or null when there is none.
	 */
	private static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers())
			if (title.equals(m.getTitle()))
				return m;
		return null;
	}

	private static android.content.SharedPreferences prefs(Context context) {
		// The app's own preference file; mode 0 is MODE_PRIVATE.
		return context.getSharedPreferences("MKMakinas", 0);
	}

	private static Location location(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Stamped with the current time, so the fix counts as recent.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** Back-office calls whose answers the test reads at the back office itself. */
	private static class Requests extends BackOfficeRequest {
		Requests(Context context) {
			super(context);
		}

		protected void onTokenResponse() {}

		protected void getUserOrError(String id) {}

		protected void getUserByEmail(JSONObject object) {}

		protected void getPublicUsers(JSONArray array) {}

		protected void getMyFriends(JSONArray array) {}

		protected void getMyNews(JSONArray array) {}

		protected void getANew(ItemNew item) {}

		protected void getError() {}
	}
}
