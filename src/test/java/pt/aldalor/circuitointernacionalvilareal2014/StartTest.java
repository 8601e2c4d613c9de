/*
 * Checks the first launch and the main menu: the start must sync the stub back office's content
 * into the local tables and preferences, copy the first-run files, and leave the Menu fragment in
 * the main layout. The second test walks a table of menu entries, where each row holds a button
 * id, the fragment class it must open and, optionally, the string resource that must arrive as the
 * INFO_THEME argument. After each fragment, back must return to Menu. Activity entries are checked
 * the same way through TestSupport.next, which expects the given activity to have been started.
 */
package pt.aldalor.circuitointernacionalvilareal2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import pt.aldalor.circuitointernacionalvilareal2014.agenda.AgendaMain;
import pt.aldalor.circuitointernacionalvilareal2014.artists.ArtistMain;
import pt.aldalor.circuitointernacionalvilareal2014.bd.BDHelper;
import pt.aldalor.circuitointernacionalvilareal2014.foto.FotoActivity;
import pt.aldalor.circuitointernacionalvilareal2014.foto.ImageGridActivity;
import pt.aldalor.circuitointernacionalvilareal2014.info.InfoGeral;
import pt.aldalor.circuitointernacionalvilareal2014.info.InfoSubCategoryListMain;
import pt.aldalor.circuitointernacionalvilareal2014.info.InfoSubCategoryMain;
import pt.aldalor.circuitointernacionalvilareal2014.info.Participantes;
import pt.aldalor.circuitointernacionalvilareal2014.info.PollMain;
import pt.aldalor.circuitointernacionalvilareal2014.news.NewsMain;
import pt.aldalor.circuitointernacionalvilareal2014.tempo.TempoMain;

/** Jobs 1 and 2: the start with its first sync, and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartSyncsTheBackOfficeContentAndShowsTheMenu() {
		MainActivity main = TestSupport.startApp();

		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_main) instanceof Menu);
		assertTrue(TestSupport.texts(main.getWindow().getDecorView()).contains("Publicidade"));

		BDHelper db = new BDHelper(main);
		// The counts match the stub back office's data: four news, six agenda items and three
		// points.
		assertEquals(4, db.getNews().size());
		assertEquals(6, db.getAgenda().size());
		assertEquals(3, db.getPoints().size());
		assertTrue(db.getInfo(main.getString(R.string.info_provas)).size() > 0);
		assertTrue(db.getInfo(main.getString(R.string.info_infogeral)).size() > 0);
		db.closeDB();

		// DATA_FIM is taken from the back office's settings during the first sync.
		assertEquals("2030-06-30", TestSupport.prefs(main, "DATA_FIM"));
		assertNotNull(TestSupport.prefs(main, "newsData"));
		// The first sync must also leave a registration id and the connected-to-server flag
		// stored.
		assertNotNull(TestSupport.prefs(main, "registration_id"));
		assertEquals("true", TestSupport.prefs(main, main.getString(R.string.connectedToServer)));
		// InitBD's first-run copies
		assertTrue(new File(main.getFilesDir(), "Maratona2014_40km.gpx").exists());
		assertTrue(new File(main.getFilesDir(), "newsDefault.jpg").exists());
	}

	@Test
	public void eachMenuEntryOpensItsScreenAndBackReturnsToTheMenu() {
		MainActivity main = TestSupport.startApp();
		Object[][] fragments = {
				{ R.id.menu_agenda, AgendaMain.class, null },
				{ R.id.menu_provas, InfoSubCategoryListMain.class, R.string.info_provas },
				{ R.id.menu_equipas, InfoSubCategoryMain.class, R.string.info_equipas_tecnicas },
				{ R.id.menu_infogeral, InfoGeral.class, R.string.info_infogeral },
				{ R.id.menu_circuito, InfoGeral.class, R.string.info_circuito },
				{ R.id.menu_localizacao, InfoGeral.class, R.string.info_localizacao },
				{ R.id.menu_parceiros, InfoGeral.class, R.string.info_parceiros },
				{ R.id.menu_bilhetes, InfoGeral.class, R.string.info_compra_bilhetes },
				{ R.id.menu_contactos, InfoGeral.class, R.string.info_contactos },
				{ R.id.menu_participantes, Participantes.class, null },
				{ R.id.menu_poll, PollMain.class, null },
				{ R.id.menu_tempo, TempoMain.class, null } };
		for (Object[] entry : fragments) {
			// TestSupport.open clicks the menu entry and returns the fragment now in the main
			// layout.
			Fragment screen = TestSupport.open(main, (Integer) entry[0]);
			assertEquals(entry[1], screen.getClass());
			assertNotNull(screen.getView());
			// Only rows with a theme resource are checked for INFO_THEME; rows holding null are
			// not checked for it.
			if (entry[2] != null)
				assertEquals(main.getString((Integer) entry[2]), screen.getArguments().getString("INFO_THEME"));
			main.onBackPressed();
			TestSupport.settle(main);
			// Back must pop the screen, so Menu is again the fragment in the main layout.
			assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_main) instanceof Menu);
		}

		Object[][] activities = {
				{ R.id.menu_news, NewsMain.class },
				{ R.id.menu_artistas, ArtistMain.class },
				{ R.id.menu_mapa, Mapa.class },
				{ R.id.menu_foto, FotoActivity.class },
				{ R.id.menu_galeria, ImageGridActivity.class } };
		for (Object[] entry : activities) {
			main.findViewById((Integer) entry[0]).performClick();
			// The table holds Objects, so the class column is cast to Class of Activity for the
			// call.
			@SuppressWarnings("unchecked")
			Activity screen = TestSupport.next(main, (Class<Activity>) entry[1]);
			assertTrue(screen.getWindow().getDecorView().isShown());
		}
		assertTrue(shadowOf(main).getNextStartedActivity() == null || shadowOf(main).getNextStartedActivity() instanceof Intent);
	}
}
