/*
 * Covers the refusals and error paths of the people screens, using the form and list helpers
 * imported from PeopleTest against the stub servers. These include a taken e-mail or a wrong
 * password at login, empty form fields, offline login, bad friend searches, the nine-friend limit
 * and an unreadable participant number. They also cover the end of participant paging, a page
 * retried after a failed request, the poll offline with nothing stored, an unknown participant,
 * and how the poll's null district takes the rounding remainder. Assertions read preferences and
 * the stub back office directly, and the paging test stops the back office mid-request and
 * restarts it in a finally block so later tests still have one.
 */
package pt.aldalor.circuitointernacionalvilareal2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.aldalor.circuitointernacionalvilareal2014.PeopleTest.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

/** The rules of the people side (issue 6) and the error paths of jobs 12, 13, 18 and 20. */
@RunWith(RobolectricTestRunner.class)
public class PeopleRulesTest {

	@Test
	public void aTakenEmailAndAWrongPasswordAreRefusedWithTheError() throws Exception {
		// Starts the stub servers if no earlier test did.
		StubServers.ensureStarted();
		Login login = login();
		login.findViewById(R.id.form_customRegister).performClick();
		// Registering with an address the back office already holds is refused: the error dialog
		// shows, the e-mail label turns red, the stored user keeps its name, and no MYUSERID is
		// saved.
		Dialog form = fill(login, "Outra Ana", "ana@example.org", "outra");
		assertEquals(login.getString(R.string.login_error_mailexits), text(ShadowDialog.getLatestDialog(), R.id.errorMessage));
		assertEquals(Color.RED, ((TextView) form.findViewById(R.id.form_email)).getCurrentTextColor());
		assertEquals("Ana Costa", StubServers.backOffice.user("ana@example.org").getString("NAME"));
		assertNull(TestSupport.prefs(login, "MYUSERID"));

		login.findViewById(R.id.form_customLogin).performClick();
		// The login form has no name field, hence null; a wrong password shows the same string as
		// a taken e-mail.
		fill(login, null, "bruno@example.org", "errada");
		assertEquals(login.getString(R.string.login_error_mailexits), text(ShadowDialog.getLatestDialog(), R.id.errorMessage));
		assertNull(TestSupport.prefs(login, "MYUSERID"));
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void formErrorsShowInRedAndOfflineShowsTheDialog() {
		StubServers.ensureStarted();
		Login login = login();
		String email = unique("campos");
		// Each row breaks one field and names the label that must turn red and the error the form
		// must show while it stays open.
		Object[][] cases = { // name, e-mail, password, label in red, error
				{ "", email, "x", R.id.form_name, R.string.login_error_name },
				{ "Rui", "rui@example", "x", R.id.form_email, R.string.login_error_email },
				{ "Rui", email, "", R.id.form_pass, R.string.login_error_pass } };
		for (Object[] c : cases) {
			login.findViewById(R.id.form_customRegister).performClick();
			Dialog form = fill(login, (String) c[0], (String) c[1], (String) c[2]);
			assertTrue(form.isShowing());
			assertEquals(Color.RED, ((TextView) form.findViewById((Integer) c[3])).getCurrentTextColor());
			assertEquals(login.getString((Integer) c[4]), text(form, R.id.form_error));
			form.dismiss();
		}
		// None of the refused attempts created the user at the back office.
		assertNull(StubServers.backOffice.user(email));

		// Offline, a new Login shows the connection dialog, and its OK closes the screen.
		TestSupport.offline(login);
		login = login();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(login.getString(R.string.login_di_message), text(dialog, R.id.errorMessage));
		dialog.findViewById(R.id.error_ok).performClick();
		assertTrue(login.isFinishing());
	}

	@Test
	public void emptyUnknownAndFriendEmailSearchesShowTheirError() throws Exception {
		StubServers.ensureStarted();
		ListPeople people = people(account("Sem Amigos", unique("sem"), 2));
		// The first search adds a friend, so the third case below has an existing friend to search
		// for.
		search(people, "carla@example.org");
		// Empty input gives editError, an unknown address editNotExists, and an existing friend
		// editAlreadyExists.
		Object[][] cases = { { "", R.string.lp_popup_editError }, { unique("ninguem"), R.string.lp_popup_editNotExists },
				{ "carla@example.org", R.string.lp_popup_editAlreadyExists } };
		for (Object[] c : cases) {
			Dialog popup = search(people, (String) c[0]);
			assertTrue((String) c[0], popup.isShowing());
			assertEquals(people.getString((Integer) c[1]), text(popup, R.id.lp_popup_error));
			popup.dismiss();
		}
		// The failed searches left the friend group holding the one friend added first.
		assertEquals("[Carla Pinto]", names(people, 0).toString());
	}

	@Test
	public void aTenthFriendIsRefused() throws Exception {
		StubServers.ensureStarted();
		String email = unique("nove");
		int me = account("Nove Amigos", email, 2);
		JSONArray nine = new JSONArray();
		// Nine different colours, one for each friend.
		String[] colours = { "YELLOW", "ORANGE", "RED", "PURPLE", "BROWN", "GREEN", "DARKGREEN", "BLUE", "DARKBLUE" };
		for (int i = 0; i < 9; i++)
			nine.put(new JSONObject().put("friend_id", String.valueOf(account("Amigo " + i, unique("amigo"), 2))).put("colour", colours[i]));
		// Nine friends are posted straight to the back office, bypassing the screen.
		post("friends", String.valueOf(me), nine);
		ListPeople people = people(me);
		assertEquals(9, names(people, 0).size());
		int publicUsers = names(people, 1).size();
		assertTrue(publicUsers > 0);

		// Tapping the first public user while nine friends are held is refused, and neither group
		// changes.
		tap(people, 1, 0);
		Dialog refused = ShadowDialog.getLatestDialog();
		assertTrue(refused.isShowing());
		assertTrue(TestSupport.texts(refused.getWindow().getDecorView()).contains("máximo de amigos"));
		assertEquals(9, names(people, 0).size());
		assertEquals(publicUsers, names(people, 1).size());

		// Adding by search is refused the same way.
		search(people, "ana@example.org");
		assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("máximo de amigos"));
		assertEquals(9, names(people, 0).size());
		assertEquals(publicUsers, names(people, 1).size());
	}

	@Test
	public void aParticipantNumberTooLongToReadIsSavedAsNone() {
		StubServers.ensureStarted();
		LoginTrace trace = Robolectric.buildActivity(LoginTrace.class).setup().get();
		trace.findViewById(R.id.logintrace_checkyes).performClick();
		trace.findViewById(R.id.logintrace_checksim).performClick();
		((TextView) trace.findViewById(R.id.lp_popup_searchName)).setText("12345678901");
		trace.findViewById(R.id.logintrace_savebutton).performClick();
		TestSupport.settle(trace);
		assertEquals("0", TestSupport.prefs(trace, "FRONTAL"));
		assertTrue(trace.isFinishing());
	}

	@Test
	public void theLastPageOfParticipantsEndsThePaging() {
		MainActivity main = TestSupport.startApp();
		TestSupport.open(main, R.id.menu_participantes);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.participants_expandableListView);
		// Two scrolls to the end load all 250 participants and set USERSETLUPDATE to "false".
		toEnd(main, list);
		toEnd(main, list);
		assertEquals(250, list.getExpandableListAdapter().getGroupCount());
		assertEquals("false", TestSupport.prefs(main, "USERSETLUPDATE"));
		// A third scroll asks for nothing more: the count stays 250 and pageUserETL stays "4".
		toEnd(main, list);
		assertEquals(250, list.getExpandableListAdapter().getGroupCount());
		assertEquals("4", TestSupport.prefs(main, "pageUserETL"));

		// Reopening shows the 250 stored participants without paging again.
		main.onBackPressed();
		TestSupport.settle(main);
		TestSupport.open(main, R.id.menu_participantes);
		list = (ExpandableListView) main.findViewById(R.id.participants_expandableListView);
		assertEquals(250, list.getExpandableListAdapter().getGroupCount());
		assertEquals(250, storedParticipants(main).size());
	}

	/** The last row bound twice asks for the next page once; a page that fails after its token is asked again. */
	@Test
	public void eachPageOfParticipantsIsAskedOnceAndAgainAfterAFailure() throws Exception {
		MainActivity main = TestSupport.startApp();
		TestSupport.open(main, R.id.menu_participantes);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.participants_expandableListView);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Binding row 99, the last of the first 100, twice must ask for the next page only once,
		// giving 200 rows.
		adapter.getGroupView(99, false, null, list);
		adapter.getGroupView(99, false, null, list);
		TestSupport.settle(main);
		assertEquals(200, adapter.getGroupCount());

		String token = TestSupport.prefs(main, "MYTOKEN");
		adapter.getGroupView(199, false, null, list);
		// Waits up to 400 * 50 ms = 20 s for MYTOKEN to change, the sign that the third page's
		// request has its token.
		for (int i = 0; i < 400 && token.equals(TestSupport.prefs(main, "MYTOKEN")); i++)
			Thread.sleep(50);
		// Stopping the back office now makes that page's request fail after its token.
		StubServers.backOffice.stop();
		try {
			TestSupport.settle(main);
			ShadowDialog.getLatestDialog().findViewById(R.id.error_ok).performClick();
		} finally {
			// Set to null so ensureStarted creates a new back office; the finally block keeps it
			// for later tests even if the dialog is missing.
			StubServers.backOffice = null;
			StubServers.ensureStarted();
		}
		// The failed page is asked for again and the list reaches 250.
		toEnd(main, list);
		assertEquals(250, adapter.getGroupCount());
	}

	/** The poll opened offline before it was ever fetched ends in the error dialog. */
	@Test
	public void thePollOfflineWithNothingStoredShowsTheError() {
		MainActivity main = TestSupport.startApp();
		// Going offline before the poll was ever fetched leaves nothing stored to show.
		TestSupport.offline(main);
		TestSupport.open(main, R.id.menu_poll);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(TestSupport.texts(dialog.getWindow().getDecorView()).contains("Ocorreu um erro"));
	}

	@Test
	public void anUnknownParticipantShowsTheErrorOnlineAndOffline() {
		MainActivity main = TestSupport.startApp();
		TestSupport.open(main, R.id.menu_participantes);
		// Online, an unknown number gives info_pt_errorexists; offline, any search gives
		// info_pt_error.
		Dialog popup = search(main, "9999");
		assertTrue(popup.isShowing());
		assertEquals(main.getString(R.string.info_pt_errorexists), text(popup, R.id.lp_popup_error));
		popup.dismiss();

		TestSupport.offline(main);
		popup = search(main, "12345");
		assertTrue(popup.isShowing());
		assertEquals(main.getString(R.string.info_pt_error), text(popup, R.id.lp_popup_error));
	}

	@Test
	public void theNullDistrictBecomesIndefinidoAndTakesTheRoundingRest() {
		MainActivity main = TestSupport.startApp();
		TestSupport.open(main, R.id.menu_poll);
		// The stored values are list strings such as "[a, b]"; list() turns them back into lists.
		List<String> names = list(TestSupport.prefs(main, "allNames"));
		List<String> shares = list(TestSupport.prefs(main, "allPERCENTAGE"));
		// The first district name is stored as the literal string "null".
		assertEquals("null", names.get(0));
		int rest = 100;
		StringBuilder expected = new StringBuilder();
		for (int i = 1; i < names.size(); i++) {
			// Shares are fractions scaled to percent and rounded, with halves rounded up, e.g.
			// 0.125 gives 12.5 and then 13; each is taken from 100.
			int share = Math.round(Float.parseFloat(shares.get(i)) * 100);
			rest -= share;
			// Districts that round to 0% are not shown, but they still count in the remainder.
			if (share > 0)
				expected.append("TextView: ").append(names.get(i)).append(" - ").append(share).append("%\n");
		}
		// INDEFINIDO comes first and gets whatever the other rounded shares leave of 100.
		expected.insert(0, "TextView: INDEFINIDO - " + rest + "%\n");
		assertEquals(expected.toString(), TestSupport.texts(main.findViewById(R.id.poll_layout)));

		View pie = main.findViewById(R.id.pieChart);
		// A touch at mid-width, a quarter of the way down the pie, must select the INDEFINIDO
		// slice.
		touch(pie, pie.getWidth() / 2f, pie.getHeight() / 4f);
		assertEquals("INDEFINIDO - " + rest + "%", ((TextView) main.findViewById(R.id.pieChart_selected)).getText().toString());
	}

	private static List<String> list(String stored) {
		// Strips the brackets and splits on ", "; e.g. "[null, Braga]" gives null and Braga,
		// copied into a list that can be changed. An empty "[]" gives one empty string.
		return new ArrayList<String>(Arrays.asList(stored.substring(1, stored.length() - 1).split(", ")));
	}
}
