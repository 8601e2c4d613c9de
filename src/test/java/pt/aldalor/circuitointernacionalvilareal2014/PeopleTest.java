/*
 * Robolectric tests that drive the participants list, the poll, login and registration, the trace
 * choices and the friends list, checking both the screens and what the stub back office and local
 * tables end up holding. Each test clicks through activities and dialogs with the helpers at the
 * bottom, and each helper calls TestSupport.settle so that background requests finish before
 * anything is asserted. The post and read helpers call the back office directly, fetching a fresh
 * token before each call, to make the accounts and positions that other phones would have made.
 * The stub servers are shared across tests and runs, so accounts use unique e-mail addresses. The
 * Google and Facebook sign-in stubs are static and are reset after every test.
 */
package pt.aldalor.circuitointernacionalvilareal2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gms.plus.PlusClient;

import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemParticipants;

/** Jobs 12, 13, 18, 19 and 20: participants, poll, login and register, trace choices, friends. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	/**
	 * Clears the static signed-in accounts of both sign-in stubs, so a social sign-in set by one
	 * test cannot carry into the next test's Login.
	 */
	@After
	public void clearSignIns() {
		PlusClient.setSignedInAccount(null, null);
		Session.setSignedInUser(null, null);
	}

	@Test
	public void participantsArePagedStoredSearchedAndShown() throws Exception {
		MainActivity main = TestSupport.startApp();
		TestSupport.open(main, R.id.menu_participantes);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.participants_expandableListView);
		// The first page of participants fills 100 groups, and scrolling to the last row loads the
		// second page, giving 200.
		assertEquals(100, list.getExpandableListAdapter().getGroupCount());
		toEnd(main, list);
		assertEquals(200, list.getExpandableListAdapter().getGroupCount());
		// Every paged row is also written to the local table, in dorsal order: index 6 holds
		// dorsal 7, which the search below relies on.
		List<ItemParticipants> stored = storedParticipants(main);
		assertEquals(200, stored.size());

		// A search by dorsal opens an alert dialog with that participant's name, dorsal and
		// classification.
		search(main, "7");
		Dialog found = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(stored.get(6).getName(), text(found, R.id.ppu_name));
		assertEquals("7", text(found, R.id.ppu_dorsal));
		assertEquals(stored.get(6).getClassification(), text(found, R.id.ppu_position));

		// Offline, a search by BI is answered from the local table: the popup closes and the
		// matching group, 150, is expanded instead.
		TestSupport.offline(main);
		Dialog search = search(main, stored.get(150).getBi());
		assertFalse(search.isShowing());
		assertTrue(list.isGroupExpanded(150));
	}

	@Test
	public void pollShowsTheDistrictSharesAndNamesATouchedSlice() throws Exception {
		MainActivity main = TestSupport.startApp();
		TestSupport.open(main, R.id.menu_poll);
		// The legend lists one TextView per district share, starting with the undefined district,
		// and no share may show a missing value as "null".
		String legend = TestSupport.texts(main.findViewById(R.id.poll_layout));
		assertTrue(legend, legend.startsWith("TextView: INDEFINIDO - "));
		assertTrue(legend, legend.contains("TextView: Vila Real - "));
		assertFalse(legend, legend.contains("null"));

		View pie = main.findViewById(R.id.pieChart);
		// Touching the centre column at a quarter of the height lands in the top of the pie, which
		// the check below expects to be the first legend entry.
		touch(pie, pie.getWidth() / 2f, pie.getHeight() / 4f);
		// The first legend line without its "TextView: " prefix is exactly the text that the
		// selected-slice label must show.
		String first = legend.substring("TextView: ".length(), legend.indexOf('\n'));
		assertEquals(first, ((TextView) main.findViewById(R.id.pieChart_selected)).getText().toString());

		main.onBackPressed();
		TestSupport.settle(main);
		// Reopened offline, the poll must show the same legend, so its shares come from stored
		// data and not from a new request.
		TestSupport.offline(main);
		TestSupport.open(main, R.id.menu_poll);
		assertEquals(legend, TestSupport.texts(main.findViewById(R.id.poll_layout)));
	}

	@Test
	public void registeringFromTheMapLeadsToTraceChoicesSavedToTheBackOffice() throws Exception {
		MainActivity main = TestSupport.startApp();
		main.findViewById(R.id.menu_mapa).performClick();
		Mapa mapa = TestSupport.next(main, Mapa.class);
		mapa.findViewById(R.id.mapa_button_register).performClick();
		Login login = TestSupport.next(mapa, Login.class);

		// A fresh address per run keeps the registration from colliding with accounts that earlier
		// runs left on the shared back office.
		String email = unique("maria");
		login.findViewById(R.id.form_customRegister).performClick();
		Dialog form = fill(login, "Maria Joaquina Figueiredo Santos", email, "segredo");
		assertTrue(login.isFinishing());
		assertFalse(form.isShowing());
		// The back office stores the registered name shortened to the first name followed by the
		// initials of the others; trim drops any padding around it.
		assertEquals("Maria J. F. S.", StubServers.backOffice.user(email).getString("NAME").trim());
		assertEquals(StubServers.backOffice.user(email).getString("ID"), TestSupport.prefs(login, "MYUSERID"));

		LoginTrace trace = TestSupport.next(login, LoginTrace.class);
		trace.onBackPressed();
		// Back does nothing on the trace choices until the user has saved a choice.
		assertFalse("back is blocked before a choice", trace.isFinishing());
		trace.findViewById(R.id.logintrace_checkemail).performClick();
		trace.findViewById(R.id.logintrace_checksim).performClick();
		((TextView) trace.findViewById(R.id.lp_popup_searchName)).setText("42");
		trace.findViewById(R.id.logintrace_savebutton).performClick();
		final String mail = email;
		// Saving is asynchronous, so the test polls the back office until FRONTAL reads 42 before
		// checking the other values.
		TestSupport.waitUntil("the choices at the back office", () -> StubServers.backOffice.user(mail).getInt("FRONTAL") == 42);
		assertEquals(1, StubServers.backOffice.user(email).getInt("VISIBILITY"));
		assertEquals("1", TestSupport.prefs(trace, "TRACEVISIBLE"));
		assertEquals("42", TestSupport.prefs(trace, "FRONTAL"));
		assertTrue(trace.isFinishing());
		// After saving, the trace choices return the user to Mapa.
		assertEquals(Mapa.class.getName(), shadowOf(trace).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginWithPasswordGoesBackAndSocialSignInsGoToTraceChoices() throws Exception {
		// This test builds Login directly rather than starting the app, so the stub servers must
		// be started here.
		StubServers.ensureStarted();
		Login login = login();
		login.findViewById(R.id.form_customLogin).performClick();
		// A null name fills the login form, not the register form; the account comes from the stub
		// data, whose id is 2.
		fill(login, null, "bruno@example.org", "bruno123");
		assertTrue(login.isFinishing());
		assertEquals("2", TestSupport.prefs(login, "MYUSERID"));
		// A password login only finishes Login and starts nothing, unlike the social sign-ins
		// below, which continue to LoginTrace.
		assertEquals(null, shadowOf(login).getNextStartedActivity());

		String google = unique("gil");
		login = login();
		// The Plus stub reports this account as signed in, so the sign-in button registers it on
		// the back office under that name.
		PlusClient.setSignedInAccount("Gil Google", google);
		login.findViewById(R.id.sign_in_button).performClick();
		TestSupport.settle(login);
		assertEquals("Gil Google", StubServers.backOffice.user(google).getString("NAME"));
		TestSupport.next(login, LoginTrace.class);

		String facebook = unique("fred");
		login = login();
		Session.setSignedInUser("Fred Face", facebook);
		login.findViewById(R.id.login_button).performClick();
		TestSupport.settle(login);
		assertEquals(StubServers.backOffice.user(facebook).getString("ID"), TestSupport.prefs(login, "MYUSERID"));
		// A Facebook sign-in stores both the back-office id and the registered flag in the
		// preferences.
		assertEquals("true", TestSupport.prefs(login, "REGISTADO"));
		TestSupport.next(login, LoginTrace.class);
	}

	@Test
	public void friendsAreAddedMovedAndSavedToTheBackOffice() throws Exception {
		StubServers.ensureStarted();
		String email = unique("me");
		// Two accounts made as another phone would: the user with visibility 2 and a second
		// account with visibility 0.
		int me = account("Eu Mesmo", email, 2);
		int online = account("Olga Online", unique("olga"), 0);
		// Posting a position for the second account is what makes it appear in group 1, the people
		// shown as online.
		post("positions", null, new JSONObject().put("USER", online).put("LATITUDE", 41.3).put("LONGITUDE", -7.72));
		ListPeople people = people(me);
		// Group 0 holds the user's friends, and it starts empty.
		assertEquals(0, names(people, 0).size());
		assertTrue(names(people, 1).contains("Olga Online"));

		// Searching by e-mail adds that back-office account to the friends.
		search(people, "carla@example.org");
		assertEquals("[Carla Pinto]", names(people, 0).toString());
		// Leaving the list saves the friends; the save is asynchronous, so the test polls until
		// one friend is stored.
		people.onBackPressed();
		TestSupport.waitUntil("the friend added by e-mail at the back office", () -> StubServers.backOffice.user(email).getJSONArray("FRIENDS").length() == 1);
		assertEquals("3", StubServers.backOffice.user(email).getJSONArray("FRIENDS").getJSONObject(0).getString("friend_id"));

		people = people(me);
		assertEquals("[Carla Pinto]", names(people, 0).toString());
		// Tapping a person in group 1 and then the friend in group 0 leaves only the online person
		// among the friends and removes them from group 1.
		tap(people, 1, names(people, 1).indexOf("Olga Online"));
		tap(people, 0, 0);
		assertEquals("[Olga Online]", names(people, 0).toString());
		assertFalse(names(people, 1).contains("Olga Online"));
		people.onBackPressed();
		// Polls until the first stored friend is the online account, then checks that it is the
		// only friend and carries the ORANGE colour.
		TestSupport.waitUntil("the friends at the back office", () -> StubServers.backOffice.user(email).getJSONArray("FRIENDS").getJSONObject(0).getString("friend_id").equals(String.valueOf(online)));
		assertEquals(1, StubServers.backOffice.user(email).getJSONArray("FRIENDS").length());
		JSONObject friend = StubServers.backOffice.user(email).getJSONArray("FRIENDS").getJSONObject(0);
		assertEquals(String.valueOf(online), friend.getString("friend_id"));
		assertEquals("ORANGE", friend.getString("colour"));

		people = people(me);
		assertEquals("[Olga Online]", names(people, 0).toString());
		View row = child(people, 0, 0);
		// The friend's row shows the online drawable because a position was posted for that
		// account.
		assertEquals(R.drawable.bt_online, shadowOf(row.findViewById(R.id.imageViewOnline).getBackground()).getCreatedFromResId());
	}

	// // shared by the people tests // //

	static String unique(String name) {
		// nanoTime makes each address distinct, so repeated runs against the same back office
		// never reuse an account.
		return name + System.nanoTime() + "@example.org";
	}


	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Login as Mapa starts it. */
	static Login login() {
		// The afterMapa extra builds Login in the same way Mapa starts it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("afterMapa", true);
		Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
		TestSupport.settle(login);
		return login;
	}

	/** Fills the open login or register form (name null: login form), submits it, waits for the answer. */
	static Dialog fill(Activity activity, String name, String email, String password) {
		// Uses the latest dialog, so the login or register form must already be open.
		Dialog form = ShadowDialog.getLatestDialog();
		if (name != null)
			((TextView) form.findViewById(R.id.form_editname)).setText(name);
		((TextView) form.findViewById(R.id.form_editemail)).setText(email);
		((TextView) form.findViewById(R.id.form_editpass)).setText(password);
		form.findViewById(R.id.form_submit).performClick();
		TestSupport.settle(activity);
		return form;
	}

	/** Types in the search popup of Participantes (shown in main) or of ListPeople and presses OK. */
	static Dialog search(Activity activity, String value) {
		// The search button id depends on the screen, but both popups share the same text field
		// and OK button.
		activity.findViewById(activity instanceof MainActivity ? R.id.info_pt_searchButton : R.id.lp_searchButton).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		((TextView) search.findViewById(R.id.lp_popup_searchName)).setText(value);
		search.findViewById(R.id.form_ok).performClick();
		TestSupport.settle(activity);
		return search;
	}

	/** Scrolls the list to its last row, as a user reaching the end does. */
	static void toEnd(Activity activity, ExpandableListView list) {
		// Selecting the last group is what triggers the list to load its next page; settle waits
		// for that page.
		list.setSelection(list.getExpandableListAdapter().getGroupCount() - 1);
		TestSupport.settle(activity);
	}

	static List<ItemParticipants> storedParticipants(Context context) {
		// Opens its own helper on the app's database and closes it after reading, so no connection
		// stays open between tests.
		BDHelper db = new BDHelper(context);
		List<ItemParticipants> stored = db.getParticipants();
		db.closeDB();
		return stored;
	}

	static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart form a tap for the view's touch handling.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** ListPeople as Mapa starts it, for the signed-in user id. */
	static ListPeople people(int userId) {
		// Writes the user id and the registered flag into the MKMakinas preferences before the
		// activity is built, so ListPeople sees the user as signed in when it starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("MKMakinas", 0).edit().putInt("MYUSERID", userId)
				.putBoolean("REGISTADO", true).commit();
		ListPeople people = Robolectric.buildActivity(ListPeople.class, new Intent(RuntimeEnvironment.getApplication(), ListPeople.class))
				.setup().get();
		TestSupport.settle(people);
		return people;
	}

	static View child(ListPeople people, int group, int child) {
		ExpandableListView list = (ExpandableListView) people.findViewById(R.id.lp_expandableListView);
		// A null convertView makes the adapter build a new row, so the row can be read without the
		// list ever laying it out.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	/** The names a group of ListPeople shows. */
	static List<String> names(ListPeople people, int group) {
		ExpandableListAdapter adapter = ((ExpandableListView) people.findViewById(R.id.lp_expandableListView)).getExpandableListAdapter();
		List<String> names = new ArrayList<String>();
		// Reads each child row's label in adapter order, so list order and indexOf reflect the
		// order on screen.
		for (int i = 0; i < adapter.getChildrenCount(group); i++)
			names.add(((TextView) child(people, group, i).findViewById(R.id.lblListItem)).getText().toString());
		return names;
	}

	static void tap(ListPeople people, int group, int child) {
		ExpandableListView list = (ExpandableListView) people.findViewById(R.id.lp_expandableListView);
		// performItemClick takes a flat list position, so the group and child are packed first and
		// then turned into the flat position.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, child);
		TestSupport.settle(people);
	}

	/** A new account made on the back office by another phone; its id. */
	static int account(String name, String email, int visibility) throws Exception {
		// Registers the account, then sets its visibility and FRONTAL through users/update, which
		// the register call does not set.
		int id = post("users/register", null, new JSONObject().put("NAME", name).put("EMAIL", email).put("PASSWORD", "x").put("APP", 2)).getInt("ID");
		post("users/update", null, new JSONObject().put("ID", id).put("VISIBILITY", visibility).put("FRONTAL", 0));
		return id;
	}

	static JSONObject post(String path, String user, Object body) throws Exception {
		String base = RuntimeEnvironment.getApplication().getString(R.string.backoffice_url);
		// Every call fetches a new token first, then passes it, and the user when one is given, as
		// query parameters.
		String token = new JSONObject(read(new URL(base + "token"), null)).getString("TOKEN");
		return new JSONObject(read(new URL(base + path + "?token=" + token + (user == null ? "" : "&user=" + user)), body.toString()));
	}

	private static String read(URL url, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		// A body turns the request into a POST; without a body the connection makes a plain GET.
		if (body != null) {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// Any status other than 200 fails the test here, before the body is read.
		assertEquals(200, con.getResponseCode());
		InputStream in = con.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies the reply byte by byte and decodes it as UTF-8 once complete, so multibyte
		// characters are never split.
		for (int b; (b = in.read()) != -1;)
			out.write(b);
		con.disconnect();
		return out.toString("UTF-8");
	}
}
