/*
 * Tests the sync rules that the content screens rely on, against the shared stub back office. Rows
 * put on the back office are recorded in puts and deleted after each test, so later tests see only
 * the stub data. Each test starts or relaunches MainActivity so that a sync runs, then raises or
 * uses the botao refresh flags in the MKMakinas preferences and clicks a screen's refresh button
 * through the refresh helper, which waits for the reload. Tests that stop the back office restart
 * it in finally by nulling StubServers.backOffice, since ensureStarted returns early while that
 * field still holds the registered server.
 */
package pt.aldalor.circuitointernacionalvilareal2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;

import pt.aldalor.circuitointernacionalvilareal2014.agenda.NotificationAgenda;
import pt.aldalor.circuitointernacionalvilareal2014.artists.ArtistMain;
import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.news.NewsMain;
import pt.aldalor.circuitointernacionalvilareal2014.news.NewsView;

/**
 * The sync rules the content screens rest on (issue 5): changes since a stored date reach the
 * screens through their refresh, deletes reach the local tables, every page is fetched, and a
 * failed request ends in the screen's getError.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

	/** Rows this test put on the shared stub back office: table, id; deleted again after the test. */
	private final List<String[]> puts = new ArrayList<String[]>();

	@After
	public void deletePuts() {
		for (String[] row : puts)
			StubServers.backOffice.delete(row[0], row[1]);
	}

	/**
	 * Items put after the first sync raise the refresh flags at the next launch, and each screen's
	 * refresh fetches them since its stored date, whatever name it sends its theme under.
	 */
	@Test
	public void changesAfterTheFirstSyncRaiseTheRefreshButtonsAndReachTheScreens() throws Exception {
		// The first sync runs before the puts, so the three new items only count as changes at the
		// next launch.
		TestSupport.startApp();
		put("info", "9001", "Artistas", null, "Trio da Meta", "Domingo, 20h");
		put("info", "9002", "Equipas Técnicas", "Logística", "Parque de assistência", null);
		put("info", "9003", "Compra de Bilhetes", null, "Bilhete de família", null);
		// The relaunch's change check stores one flag per changed theme, keyed as "botao" followed
		// by the theme name.
		MainActivity main = relaunch();
		assertEquals("true", TestSupport.prefs(main, "botaoArtistas"));
		assertEquals("true", TestSupport.prefs(main, "botaoEquipas Técnicas"));
		assertEquals("true", TestSupport.prefs(main, "botaoCompra de Bilhetes"));

		View page = refresh(main, TestSupport.open(main, R.id.menu_bilhetes));
		assertTrue(TestSupport.texts(page).contains("Bilhete de família"));
		// A refresh that loaded the changes hides its own button.
		assertFalse(page.findViewById(R.id.bt_refresh).isShown());
		ContentTest.back(main);
		page = refresh(main, TestSupport.open(main, R.id.menu_equipas));
		assertTrue(TestSupport.texts(page.findViewById(R.id.pager_title_strip)).contains("TextView: Geral"));
		// Each tab contributes its name and the titles matching the pattern; the new Logística
		// item appears as a tab of its own.
		assertEquals("Geral: Direção de prova|Logística: Parque de assistência|Médica: Equipa médica|Segurança: Comissários de pista|",
				ContentTest.pages(main, page, "Dire.*|Equipa m.*|Comiss.*|Parque de assistência"));
		ContentTest.back(main);
		// A launch fetches the Provas again; their refresh, raised by hand, reloads them.
		main.getSharedPreferences("MKMakinas", 0).edit().putBoolean("botaoProvas", true).commit();
		page = refresh(main, TestSupport.open(main, R.id.menu_provas));
		assertEquals("Clássicos: Taça de Clássicos|WTCC: Corrida 1 WTCC Corrida 2 WTCC|", ContentTest.pages(main, page, "Ta.a.*|Corrida.*"));
		ContentTest.back(main);

		main.findViewById(R.id.menu_artistas).performClick();
		ArtistMain artists = TestSupport.next(main, ArtistMain.class);
		refresh(artists, ContentTest.shown(artists));
		String rows = TestSupport.texts(ContentTest.layout(artists));
		assertTrue(rows, rows.contains("Trio da Meta\nTextView: Domingo, 20h") && rows.contains("Banda do Corgo"));
		// The artists' refresh clears their flag once it has loaded.
		assertEquals("false", TestSupport.prefs(main, "botaoArtistas"));
	}

	/** A refresh that brings a second subcategory to a page of one shows the tabs it hid. */
	@Test
	public void aRefreshThatBringsASecondSubcategoryShowsTheTabs() throws Exception {
		StubServers.ensureStarted();
		JSONObject classics = new JSONObject().put("ROW_ID", "103").put("THEME", "Provas").put("TITLE", "Taça de Clássicos")
				.put("TEXT_DESCRIPTION", "Carros anteriores a 1980.").put("IMAGES", "@orange");
		StubServers.backOffice.put("info", new JSONObject(classics.toString()).put("SUBCATEGORY", "WTCC"));
		try {
			MainActivity main = TestSupport.startApp();
			// JSONObject.put changes and returns the same object, so from here on classics itself
			// carries the Clássicos subcategory.
			StubServers.backOffice.put("info", classics.put("SUBCATEGORY", "Clássicos"));
			// Raised by hand: a launch would fetch the Provas again.
			main.getSharedPreferences("MKMakinas", 0).edit().putBoolean("botaoProvas", true).commit();
			View page = TestSupport.open(main, R.id.menu_provas).getView();
			// With a single subcategory the page hides its tab strip.
			assertFalse(page.findViewById(R.id.pager_title_strip).isShown());
			page = refresh(main, ContentTest.shown(main));
			assertEquals("Clássicos: Taça de Clássicos|WTCC: Corrida 1 WTCC Corrida 2 WTCC|", ContentTest.pages(main, page, "Ta.a.*|Corrida.*"));
		} finally {
			// Puts the row back under Clássicos whatever happens, so later tests see the Provas as
			// the stub data gives them.
			StubServers.backOffice.put("info", classics.put("SUBCATEGORY", "Clássicos"));
		}
	}

	/** Deletes reach the news and info tables through the refreshes (job 3's refresh also brings a new item). */
	@Test
	public void deletesOnTheBackOfficeReachTheLocalTables() throws Exception {
		// Put before the first sync, so both rows reach the local tables at startApp.
		put("news", "9011", null, null, "Notícia a retirar", null);
		put("info", "9012", "Compra de Bilhetes", null, "Preço a retirar", null);
		MainActivity main = TestSupport.startApp();
		assertEquals("true true", stored(main, "9011", "9012"));
		// The rows are deleted on the back office now, and puts is cleared so that the cleanup
		// after the test does not delete them a second time.
		deletePuts();
		puts.clear();
		put("news", "9013", null, null, "Notícia nova", null);

		// Launches fetch all the news again before asking what changed (MainActivity's "getNews"
		// flag is never set), so the news refresh button shows only when news change during a
		// run; here it is raised as getTableChanges would.
		main.getSharedPreferences("MKMakinas", 0).edit().putBoolean("botaoNews", true).commit();
		main.findViewById(R.id.menu_news).performClick();
		NewsMain news = TestSupport.next(main, NewsMain.class);
		assertTrue(TestSupport.texts(ContentTest.layout(news)).contains("Notícia a retirar"));
		refresh(news, ContentTest.shown(news));
		String rows = TestSupport.texts(ContentTest.layout(news));
		// The refresh must drop the deleted item and bring the new one in the same reload.
		assertTrue(rows, !rows.contains("Notícia a retirar") && rows.contains("Notícia nova"));

		main = relaunch();
		View page = refresh(main, TestSupport.open(main, R.id.menu_bilhetes));
		assertFalse(TestSupport.texts(page).contains("Preço a retirar"));
		// The relaunch and the tickets' refresh have removed the deleted info row, and the news
		// refresh the news row.
		assertEquals("false false", stored(main, "9011", "9012"));
	}

	/** 12 news are more than the first sync's page of 8: all are fetched, and the newest change date kept. */
	@Test
	public void theFirstSyncFetchesEveryPageOfNews() throws Exception {
		// Seven puts here and one more below make eight new news; with the four of the stub data
		// that is 12, more than one page of 8, so the sync needs a second page.
		for (int i = 0; i < 7; i++)
			put("news", "902" + i, null, null, "Notícia " + i, null);
		// The back office's put returns the change date it stamped; the last put holds the newest
		// one.
		String newest = StubServers.backOffice.put("news", new JSONObject().put("ROW_ID", "9027").put("TITLE", "Notícia 7"));
		puts.add(new String[] { "news", "9027" });
		MainActivity main = TestSupport.startApp();
		BDHelper db = new BDHelper(main);
		assertEquals(12, db.getNews().size());
		db.closeDB();
		// newsData must hold the newest change date across both pages, not the last date of the
		// first page.
		assertEquals(newest, TestSupport.prefs(main, "newsData"));
	}

	/**
	 * The agenda's refresh, in the menu and from a notification, fetches the agenda again; with the
	 * back office stopped it shows its error once and the stored days once.
	 */
	@Test
	public void agendaRefreshFetchesTheAgendaAndFailingShowsEachDayOnce() throws Exception {
		MainActivity main = TestSupport.startApp();
		StubServers.backOffice.put("agenda", new JSONObject().put("ROW_ID", "9031").put("DATE", "2030-07-01").put("HOUR", "10:00").put("TITLE", "Desfile"));
		puts.add(new String[] { "agenda", "9031" });
		// Each stored day appears once, and only the new day lists the item that was put.
		String days = "06-28:|06-29:|06-30:|07-01: Desfile|";
		View menu = refresh(main, TestSupport.open(main, R.id.menu_agenda).getView());
		assertEquals(days, ContentTest.pages(main, menu, "Desfile"));
		// Built before the back office is stopped, so it opens on the loaded agenda.
		NotificationAgenda agenda = Robolectric.buildActivity(NotificationAgenda.class).setup().get();
		StubServers.backOffice.stop();
		try {
			// Counts toasts from here, so only the two failing refreshes are measured.
			int toasts = ShadowToast.shownToastCount();
			assertEquals(days, ContentTest.pages(main, refresh(main, menu), "Desfile"));
			assertEquals(days, ContentTest.pages(agenda, refresh(agenda, agenda.getWindow().getDecorView()), "Desfile"));
			assertEquals("one error toast each, no retries", toasts + 2, ShadowToast.shownToastCount());
		} finally {
			StubServers.backOffice = null;
			StubServers.ensureStarted();
			puts.clear(); // restarted from its data, without the row put
		}
	}

	/**
	 * A refresh stopped by a stored date of another form ends in the error dialog; with the back
	 * office stopped, a news item, a launch and the tickets' refresh (the button stays) end in theirs;
	 * so does the artists' refresh when the first sync stored no date for their theme.
	 */
	@Test
	public void failedRequestsEndInTheScreensErrorPaths() throws Exception {
		MainActivity main = TestSupport.startApp();
		// A stored Provas date written in another form, together with a raised flag, makes the
		// refresh end in the error dialog.
		main.getSharedPreferences("MKMakinas", 0).edit().putString("Provas", "2014-05-20").putBoolean("botaoProvas", true).commit();
		refresh(main, TestSupport.open(main, R.id.menu_provas));
		closeErrorDialog(main);
		ContentTest.back(main);
		// Removing the Artistas date makes their refresh fail the same way.
		main.getSharedPreferences("MKMakinas", 0).edit().remove("Artistas").putBoolean("botaoArtistas", true).commit();
		main.findViewById(R.id.menu_artistas).performClick();
		ArtistMain artists = TestSupport.next(main, ArtistMain.class);
		refresh(artists, ContentTest.shown(artists));
		closeErrorDialog(artists);
		main.findViewById(R.id.menu_news).performClick();
		NewsMain news = TestSupport.next(main, NewsMain.class);
		ListFragment list = (ListFragment) ContentTest.shown(news);
		StubServers.backOffice.stop();
		try {
			// Opening a news item while the back office is down shows the error, yet NewsView
			// still opens with the stored text.
			list.getListView().performItemClick(null, ContentTest.position(list, "2"), 0);
			TestSupport.settle(news);
			closeErrorDialog(news);
			assertTrue(ContentTest.shown(news) instanceof NewsView);
			assertTrue(TestSupport.texts(ContentTest.shown(news).getView()).contains("Bilhetes à venda"));

			// A launch with the back office down also ends in the error dialog.
			closeErrorDialog(relaunch());
			// The flag and the connected-to-server setting are raised by hand, so the tickets'
			// refresh tries the stopped server instead of skipping the request.
			main.getSharedPreferences("MKMakinas", 0).edit().putBoolean("botaoCompra de Bilhetes", true)
					.putBoolean(main.getString(R.string.connectedToServer), true).commit();
			View page = refresh(main, TestSupport.open(main, R.id.menu_bilhetes));
			closeErrorDialog(main);
			// After the failure the tickets' purchase control is still shown.
			assertTrue(page.findViewById(R.id.comprarBilhetes).isShown());
		} finally {
			StubServers.backOffice = null;
			StubServers.ensureStarted();
		}
	}

	// // HELPERS // //

	private void put(String table, String id, String theme, String subcategory, String title, String subtitle) throws Exception {
		// org.json's put drops a key whose value is null, so items without a theme, subcategory or
		// subtitle are sent without those fields.
		StubServers.backOffice.put(table, new JSONObject().put("ROW_ID", id).put("THEME", theme).put("SUBCATEGORY", subcategory)
				.put("TITLE", title).put("SUB_TITLE", subtitle).put("TEXT_DESCRIPTION", title + ".").put("IMAGES", "@red"));
		// Recorded so that deletePuts removes the row after the test.
		puts.add(new String[] { table, id });
	}

	/** A later launch of the app, with its sync done. */
	private static MainActivity relaunch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.settle(main);
		return main;
	}

	private static View refresh(Activity activity, Fragment screen) {
		return refresh(activity, screen.getView());
	}

	/** Clicks the shown refresh button of the screen and waits for its reload. */
	private static View refresh(Activity activity, View screen) {
		View button = screen.findViewById(R.id.bt_refresh);
		// Asserting first makes a hidden button fail the test instead of being clicked without
		// effect.
		assertTrue("refresh button shown", button.isShown());
		button.performClick();
		TestSupport.settle(activity);
		return screen;
	}

	/** Whether the local tables hold the news item and the info item. */
	private static String stored(Context context, String newsId, String infoId) {
		BDHelper db = new BDHelper(context);
		// Joins the two lookups with a space, so "true true" means both rows are stored locally.
		String stored = db.searchNewRow(newsId) + " " + db.searchInfoRow(infoId);
		db.closeDB();
		return stored;
	}

	private static void closeErrorDialog(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The latest dialog must be showing and be the error dialog; its OK button closes it
		// before the test goes on.
		assertTrue(TestSupport.texts(dialog.getWindow().getDecorView()).contains("Ocorreu um erro"));
		dialog.findViewById(R.id.error_ok).performClick();
		TestSupport.settle(activity);
	}
}
