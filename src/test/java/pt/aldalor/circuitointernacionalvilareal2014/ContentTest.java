/*
 * Robolectric tests that drive the content screens the way a user would: news, a news item opened
 * from a notification, the agenda, the info pages, contacts, tickets, subcategory lists and
 * artists. They run against the stub back office and the data it holds. Each test starts the app
 * or builds an activity, then clicks menus, rows and buttons. It reads the resulting fragment
 * through shown, or the next started activity, and checks texts, intents and stored rows. The
 * helpers at the end find rows by item id rather than by index, walk a pager tab by tab, and lay
 * windows out so lists actually create their rows.
 */
package pt.aldalor.circuitointernacionalvilareal2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import pt.aldalor.circuitointernacionalvilareal2014.agenda.NotificationAgenda;
import pt.aldalor.circuitointernacionalvilareal2014.artists.ArtistMain;
import pt.aldalor.circuitointernacionalvilareal2014.artists.ArtistView;
import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemArtist;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemInfo;
import pt.aldalor.circuitointernacionalvilareal2014.bd.ItemNew;
import pt.aldalor.circuitointernacionalvilareal2014.info.InfoSubCategoryListView;
import pt.aldalor.circuitointernacionalvilareal2014.news.ImageZoomDetail;
import pt.aldalor.circuitointernacionalvilareal2014.news.ImageZoomDetailActivity;
import pt.aldalor.circuitointernacionalvilareal2014.news.NewsMain;
import pt.aldalor.circuitointernacionalvilareal2014.news.NewsView;
import pt.aldalor.circuitointernacionalvilareal2014.news.NotificationNew;

/** Jobs 3 to 11: the content screens, started as a user would, against the stub back office. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

	/** Job 3 (list, unread in bold, cut titles, share; its refresh: SyncRulesTest) and job 4 (item fetched by id, read, zoom, share, links). */
	@Test
	public void newsListOpensAnItemThatIsFetchedMarkedReadAndZoomed() {
		MainActivity main = TestSupport.startApp();
		main.findViewById(R.id.menu_news).performClick();
		// The news screen is reached through the menu click, as a user would, rather than built
		// directly.
		NewsMain news = TestSupport.next(main, NewsMain.class);
		ListFragment list = (ListFragment) shown(news);
		// Rows are looked up by item id, so the test does not depend on the order in which the
		// list sorts its items.
		int first = position(list, "1");
		TextView title = (TextView) row(list, first).findViewById(R.id.news_row_title);
		// The row shows the title cut short with an ellipsis; the full title is checked later on
		// the item page.
		assertEquals("Circuito Internacional...", title.getText().toString());
		// Item 1 has not been opened yet, so its row title is bold; after the item is opened the
		// same check must fail.
		assertTrue("unread in bold", bold(title));
		assertEquals(4, list.getListAdapter().getCount());

		// The row for item 1 is kept, and another row is drawn after it. Clicking share on the
		// older row must still share item 1's thumbnail, not that of whichever row was drawn last.
		View shareRow = row(list, first);
		row(list, position(list, "2")); // drawn after it, as when scrolling
		shareRow.findViewById(R.id.news_share).performClick();
		Intent shared = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		// The shared stream is a Uri whose path ends in item 1's thumbnail file name.
		assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/newsThumb1.jpg"));

		// A null view and id 0 are enough here, since the list only needs the position to pick the
		// item.
		list.getListView().performItemClick(null, first, 0);
		TestSupport.settle(news);
		Fragment item = shown(news);
		assertTrue(item instanceof NewsView);
		String text = TestSupport.texts(item.getView());
		// The item page shows the full title fetched by id, unlike the truncated row title.
		assertTrue(text, text.contains("Circuito Internacional de Vila Real 2030"));
		assertTrue(text, text.contains("As corridas regressam"));
		TextView description = (TextView) item.getView().findViewById(R.id.newsview_description);
		// The description must contain exactly one link, which it exposes through getUrls.
		assertEquals(1, description.getUrls().length);
		BDHelper db = new BDHelper(news);
		// Opening the item stored it in the database together with its image link; the helper is
		// closed right after reading.
		ItemNew stored = db.getOneNew("1");
		db.closeDB();
		assertEquals("newsImage1.jpg", stored.getImagelink());

		// The host has no media store: the first image inserted there is written to this stream.
		ByteArrayOutputStream media = new ByteArrayOutputStream();
		shadowOf(news.getContentResolver()).registerOutputStream(Uri.parse(Images.Media.EXTERNAL_CONTENT_URI + "/1"), media);
		// The share button writes the image to the media store, which goes into the registered
		// stream, and starts a chooser. The actual share intent travels inside the chooser as
		// EXTRA_INTENT.
		item.getView().findViewById(R.id.share_button).performClick();
		Intent share = shadowOf(news).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", share.getType());
		// A non-empty stream shows the image bytes were really written, not just a Uri handed
		// over.
		assertTrue(media.size() > 0);
		// Tapping the item image opens the zoom fragment, whose heading is the title in upper
		// case.
		item.getView().findViewById(R.id.newsview_image).performClick();
		TestSupport.settle(news);
		assertTrue(shown(news) instanceof ImageZoomDetail);
		assertTrue(TestSupport.texts(shown(news).getView()).contains("CIRCUITO INTERNACIONAL DE VILA REAL 2030"));

		// The first back leaves the zoom and the second leaves the item, returning to the news
		// list.
		back(news);
		back(news);
		list = (ListFragment) shown(news);
		title = (TextView) row(list, position(list, "1")).findViewById(R.id.news_row_title);
		// The list is read again after returning, so the typeface reflects the read state now
		// stored for item 1.
		assertFalse("read, no longer bold", bold(title));

		// A recycled row shows its own item: 3 hides its empty subtitle, unread 2 is bold, read 1 is not.
		View recycled = row(list, position(list, "3"));
		recycled = list.getListAdapter().getView(position(list, "2"), recycled, list.getListView());
		// The row was last used for item 3, which hid its empty subtitle; reusing it for item 2
		// must make the subtitle visible again.
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.news_row_subtitle).getVisibility());
		recycled = list.getListAdapter().getView(position(list, "1"), recycled, list.getListView());
		assertFalse(bold((TextView) recycled.findViewById(R.id.news_row_title)));
	}

	/** Job 5: a news item from a notification is fetched, stored and shown; without id or offline a dialog closes it. */
	@Test
	public void notificationNewShowsTheItemOrClosesAfterADialog() {
		// No startApp call here, so the stub servers are started explicitly before the activity
		// fetches anything.
		StubServers.ensureStarted();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationNew.class).putExtra("new_id", "2");
		NotificationNew screen = Robolectric.buildActivity(NotificationNew.class, intent).setup().get();
		TestSupport.settle(screen);
		String text = TestSupport.texts(screen.getWindow().getDecorView());
		assertTrue(text, text.contains("Bilhetes à venda"));
		assertTrue(text, text.contains("Os bilhetes para as bancadas"));
		BDHelper db = new BDHelper(screen);
		// Showing the item from a notification also stored it, so searchNewRow finds the row for
		// id 2.
		assertTrue(db.searchNewRow("2"));
		db.closeDB();

		// Built without any extras there is no new_id, which must end in the error dialog.
		NotificationNew noId = Robolectric.buildActivity(NotificationNew.class).setup().get();
		closeDialog(noId);
		TestSupport.offline(screen);
		// The same valid intent as before, but now with the network off, must also end in the
		// error dialog.
		NotificationNew offline = Robolectric.buildActivity(NotificationNew.class, intent).setup().get();
		closeDialog(offline);
	}

	/**
	 * Jobs 6 and 7: the agenda by day (a page and a tab per day, rows by hour), in the menu and from a
	 * notification, also once the phone is turned.
	 */
	@Test
	public void agendaShowsOnePagePerDayInTheMenuAndFromANotification() {
		MainActivity main = TestSupport.startApp();
		// The format produced by pages: each tab label, a colon, the matching texts in page order,
		// then a bar. That gives three days with two events each.
		String expected = "06-28: 09:00 Verificações 14:30 Treinos livres|06-29: 10:00 Qualificação 21:30 Concerto|"
				+ "06-30: 11:00 Corrida 1 16:00 Corrida 2|";
		assertEquals(expected, pages(main, TestSupport.open(main, R.id.menu_agenda).getView(), AGENDA));
		// The notification entry point is built directly, with no intent extras, and must show the
		// same pages as the menu.
		ActivityController<NotificationAgenda> controller = Robolectric.buildActivity(NotificationAgenda.class).setup();
		NotificationAgenda agenda = controller.get();
		assertEquals(expected, pages(agenda, agenda.getWindow().getDecorView(), AGENDA));
		// Turned, it shows again the day it was on, the last tab's.
		String shown = TestSupport.texts(layout(controller.recreate().get()));
		assertTrue(shown, shown.contains("16:00") && shown.contains("Corrida 2"));
	}

	/**
	 * Keeps only hours and event names from each agenda page, so labels and other texts on the
	 * page do not enter the comparison.
	 */
	private static final String AGENDA = "[0-9:]+|Verificações|Treinos livres|Qualificação|Concerto|Corrida .";

	/**
	 * Job 8: a theme's items with text and images (zoom); the contacts form (empty text: toast);
	 * the tickets button (the refresh: SyncRulesTest).
	 */
	@Test
	public void infoPageShowsTheThemeWithZoomContactsFormAndTicketsButton() {
		MainActivity main = TestSupport.startApp();
		View page = TestSupport.open(main, R.id.menu_infogeral).getView();
		String text = TestSupport.texts(page);
		assertTrue(text, text.contains("INFORMAÇÃO GERAL") && text.contains("O evento") && text.contains("Portas abertas das 8h"));
		// The first ImageButton found depth-first in the info page is the item image that opens
		// the zoom.
		find(page, ImageButton.class).performClick();
		TestSupport.settle(main);
		assertTrue(shown(main) instanceof ImageZoomDetail);
		assertTrue(TestSupport.texts(shown(main).getView()).contains("INFORMAÇÃO GERAL"));
		// The zoom must actually hold a loaded image, not only the heading.
		assertNotNull(((ImageView) shown(main).getView().findViewById(R.id.image)).getDrawable());
		back(main);
		back(main);

		page = TestSupport.open(main, R.id.menu_contactos).getView();
		assertTrue(TestSupport.texts(page).contains("Telefone 259 000 000"));
		page.findViewById(R.id.sendSubmitEmail).performClick();
		// Sending with an empty message shows a toast, and the second click below is what actually
		// starts an activity.
		assertEquals("Insira texto para enviar o email", ShadowToast.getTextOfLatestToast());
		((EditText) page.findViewById(R.id.editMessage)).setText("Onde fica a bancada?");
		page.findViewById(R.id.sendSubmitEmail).performClick();
		// As with sharing, the mail intent is wrapped in a chooser, so the recipient and text are
		// read from EXTRA_INTENT.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("contactos@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Onde fica a bancada?", mail.getStringExtra(Intent.EXTRA_TEXT));
		back(main);

		page = TestSupport.open(main, R.id.menu_bilhetes).getView();
		assertTrue(TestSupport.texts(page).contains("Peão 10 euros"));
		page.findViewById(R.id.comprarBilhetes).performClick();
		// The tickets button opens the link kept in a string resource, so the expected value comes
		// from the same resource.
		assertEquals(main.getString(R.string.info_link_bilhetes), shadowOf(main).getNextStartedActivity().getDataString());
	}

	/** Job 9: a page per subcategory, items without one on their own page, tabs (the refresh: SyncRulesTest). */
	@Test
	public void infoWithSubcategoriesShowsOnePagePerSubcategory() {
		MainActivity main = TestSupport.startApp();
		View screen = TestSupport.open(main, R.id.menu_equipas).getView();
		// One page per subcategory, each labelled by its tab and holding only that subcategory's
		// items.
		assertEquals("Geral: Direção de prova|Médica: Equipa médica|Segurança: Comissários de pista|",
				pages(main, screen, "Dire.*|Equipa m.*|Comiss.*"));
	}

	/** Job 10: a list per subcategory; an item opens its detail, whose image opens the zoom; one without image opens too. */
	@Test
	public void infoListOpensTheItemAndItsImageZoom() throws Exception {
		StubServers.ensureStarted();
		// This item has no image. It is put in the stub before the app starts, so start-up can
		// store it.
		StubServers.backOffice.put("info", new JSONObject().put("ROW_ID", "9006").put("THEME", "Provas").put("SUBCATEGORY", "WTCC")
				.put("TITLE", "Volta de apresentação").put("TEXT_DESCRIPTION", "Sem imagem."));
		MainActivity main = TestSupport.startApp();
		// Deleting it from the stub once the app has started means the row found at the end must
		// come from what was stored at start-up.
		StubServers.backOffice.delete("info", "9006");
		View screen = TestSupport.open(main, R.id.menu_provas).getView();
		assertEquals("Clássicos: Taça de Clássicos|WTCC: Corrida 1 WTCC Corrida 2 WTCC|", pages(main, screen, "Ta.a.*|Corrida.*"));
		ViewPager pager = (ViewPager) screen.findViewById(R.id.agenda_viewpager);
		// Page 1 is the WTCC list, the second tab in the order checked just above.
		ListFragment list = (ListFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(1);
		list.getListView().performItemClick(null, position(list, "102"), 0);
		InfoSubCategoryListView item = TestSupport.next(main, InfoSubCategoryListView.class);
		String text = TestSupport.texts(item.getWindow().getDecorView());
		assertTrue(text, text.contains("Corrida 2 WTCC") && text.contains("12 voltas, grelha invertida."));
		item.findViewById(R.id.newsview_image).performClick();
		// From a subcategory list the zoom is a separate activity, not a fragment as on the news
		// and info pages.
		ImageZoomDetailActivity zoom = TestSupport.next(item, ImageZoomDetailActivity.class);
		assertTrue(TestSupport.texts(zoom.getWindow().getDecorView()).contains("CORRIDA 2 WTCC"));
		assertNotNull(((ImageView) zoom.findViewById(R.id.image)).getDrawable());
		// Tapping the item without an image must still open its detail page, showing its
		// description.
		list.getListView().performItemClick(null, position(list, "9006"), 0);
		item = TestSupport.next(main, InfoSubCategoryListView.class);
		assertTrue(TestSupport.texts(item.getWindow().getDecorView()).contains("Sem imagem."));
	}

	/** Job 11: the stored artists, a row reused for one with a subtitle shows it; a tap opens the artist (its refresh: SyncRulesTest). */
	@Test
	public void artistsListOpensTheArtist() {
		MainActivity main = TestSupport.startApp();
		// An artist with an empty subtitle is stored directly, before the list is opened, so its
		// row hides the subtitle.
		ItemArtist noSubtitle = new ItemArtist();
		noSubtitle.setId("189");
		noSubtitle.setTitle("Fanfarra");
		noSubtitle.setSubtitle("");
		noSubtitle.setThumbnail("newsDefault.jpg");
		BDHelper db = new BDHelper(main);
		db.insertItemArtist(noSubtitle);
		db.closeDB();
		main.findViewById(R.id.menu_artistas).performClick();
		ArtistMain artists = TestSupport.next(main, ArtistMain.class);
		ListFragment list = (ListFragment) shown(artists);
		String rows = TestSupport.texts(layout(artists));
		// The texts dump prefixes each line with the view type, hence the title followed by a
		// TextView line for the subtitle.
		assertTrue(rows, rows.contains("Banda do Corgo\nTextView: Sábado, 21h30") && rows.contains("Coro do Marão") && rows.contains("DJ Meta"));
		// The row built for the subtitle-less artist 189 is reused as convertView for artist 181,
		// which has a subtitle.
		View reused = list.getListAdapter().getView(position(list, "181"), row(list, position(list, "189")), list.getListView());
		assertEquals(View.VISIBLE, reused.findViewById(R.id.news_row_subtitle).getVisibility());
		list.getListView().performItemClick(null, position(list, "181"), 0);
		TestSupport.settle(artists);
		assertTrue(shown(artists) instanceof ArtistView);
		String text = TestSupport.texts(shown(artists).getView());
		assertTrue(text, text.contains("Banda do Corgo") && text.contains("Rock da cidade."));
	}

	private static void closeDialog(Activity screen) {
		// Only the most recent dialog is checked, so each call must follow directly after the
		// activity that raised it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(TestSupport.texts(dialog.getWindow().getDecorView()).contains("Não foi possível abrir esta notícia"));
		dialog.findViewById(R.id.error_ok).performClick();
		// Pressing OK in the error dialog must finish the activity, not just dismiss the dialog.
		assertTrue(screen.isFinishing());
	}

	// // HELPERS // //

	static void back(Activity activity) {
		activity.onBackPressed();
		// Settling after back lets the fragment transaction finish before callers read shown.
		TestSupport.settle(activity);
	}

	/** Lays the activity's window out on a phone-sized screen, so lists make their rows. */
	static View layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// A fixed 480 by 1600 exact size; without a measure and layout pass list views create no
		// rows, so their texts would be empty.
		decor.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 1600);
		return decor;
	}

	/**
	 * Each page of the screen's pager, reached through its tab: "tab: texts|", the texts that match
	 * the pattern, in order.
	 */
	static String pages(Activity activity, View screen, String pattern) {
		// Agenda and info screens both use this pager id, which is why one helper serves both.
		ViewPager pager = (ViewPager) screen.findViewById(R.id.agenda_viewpager);
		List<Button> tabs = new ArrayList<Button>();
		collect(screen, Button.class, tabs);
		StringBuilder out = new StringBuilder();
		int page = 0;
		for (Button tab : tabs) {
			// Tabs are taken to be the visible Buttons without an id; buttons with ids, such as
			// form or action buttons, and hidden ones are skipped.
			if (tab.getId() != View.NO_ID || !tab.isShown())
				continue;
			tab.performClick();
			// Clicking the n-th tab must select page n, so tab order and page order have to match.
			assertEquals(page, pager.getCurrentItem());
			out.append(tab.getText()).append(':');
			View view = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(page++).getView();
			// The whole window is laid out again after each tab click so the newly selected page
			// builds its rows.
			layout(activity);
			for (String line : TestSupport.texts(view).split("\n")) {
				// Each dump line reads "Type: text", so everything up to and including the first
				// ": " is dropped. For example "TextView: 09:00" becomes "09:00", because the
				// colon inside the hour is not followed by a space.
				String text = line.substring(line.indexOf(": ") + 2);
				if (text.matches(pattern))
					out.append(' ').append(text);
			}
			out.append('|');
		}
		// Every page must have been reached through a tab, so a pager page without a visible tab
		// fails the test.
		assertEquals(pager.getAdapter().getCount(), page);
		return out.toString();
	}

	static <T extends View> T find(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(view, type, found);
		// Returns the first match in depth-first order, with a parent before its children; if
		// there is none, get(0) throws and the test fails.
		return found.get(0);
	}

	static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		// Matching uses isInstance, so subclasses count too; an ImageButton, for instance, is also
		// collected as an ImageView.
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, found);
	}

	static boolean bold(TextView text) {
		// A null typeface is the default normal style; only the BOLD bit is tested, so bold italic
		// also counts as bold.
		return text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
	}

	static Fragment shown(FragmentActivity activity) {
		// Whatever fragment currently sits in the main container, which changes with each
		// navigation and back.
		return activity.getSupportFragmentManager().findFragmentById(R.id.layout_main);
	}

	static View row(ListFragment list, int position) {
		// A null convertView makes the adapter inflate a fresh row on each call; the tests pass an
		// old row themselves to check reuse.
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	/** The position of the row whose item has this id. */
	static int position(ListFragment list, String id) {
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			Object item = list.getListAdapter().getItem(i);
			// Anything that is neither a news item nor an artist is cast to ItemInfo, so a list
			// holding another type would throw here.
			String itemId = item instanceof ItemNew ? ((ItemNew) item).getId()
					: item instanceof ItemArtist ? ((ItemArtist) item).getId() : ((ItemInfo) item).getId();
			if (id.equals(itemId))
				return i;
		}
		// An id missing from the list fails the test with that id in the message, instead of
		// returning an invalid position.
		throw new AssertionError("no row " + id);
	}
}
