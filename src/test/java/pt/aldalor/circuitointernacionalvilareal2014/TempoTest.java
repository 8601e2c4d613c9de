/*
 * Checks the weather screen against the stub weather service. Each test starts the app through
 * TestSupport and opens the weather menu entry. assertForecast then pages through the ViewPager
 * and compares each day's five texts and icon with FORECAST. The offline test switches the network
 * off and on through Robolectric's ConnectivityManager shadow. It checks the no-internet notice
 * twice: first with nothing stored, where OK leads back to the Menu, then with a forecast stored
 * by an earlier online open, where the weather screen stays.
 */
package pt.aldalor.circuitointernacionalvilareal2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pt.aldalor.circuitointernacionalvilareal2014.tempo.TempoMain;

/** Job 14: the forecast of the stub weather service (stubs/data/weather.json), online and offline. */
@RunWith(RobolectricTestRunner.class)
public class TempoTest {

	/** The 5 days the app asks for: day, month, main figure, max, min, icon. */
	private static final String[] FORECAST = {
			"27 JUN 19 max: 28º min: 14º " + R.drawable.sunny, // today: the current temperature
			"28 JUN 26 max: 26º min: 15º " + R.drawable.partly_cloudy,
			"29 JUN 22 max: 22º min: 13º " + R.drawable.patchyrainnearby,
			"30 JUN 19 max: 19º min: 12º " + R.drawable.rainy,
			"01 JUL 21 max: 21º min: 12º " + R.drawable.partly_cloudy }; // "Mist" has no icon of its own

	/**
	 * Each FORECAST entry is what assertForecast builds: the five texts each followed by a space,
	 * then the drawable id; the first is "27 JUN 19 max: 28º min: 14º " plus the id of
	 * R.drawable.sunny.
	 */
	@Test
	public void theWeatherShowsOnePagePerDayOfTheForecast() {
		MainActivity main = TestSupport.startApp();
		assertForecast(main, TestSupport.open(main, R.id.menu_tempo));
		// getLatestDialog gives null when no dialog was ever shown, so null is checked before
		// isShowing; online no notice may be open.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void offlineTheStoredForecastShowsWithTheNoticeAndWithoutOneTheNoticeLeadsBack() {
		MainActivity main = TestSupport.startApp();
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The live NetworkInfo is kept so the network can be given back later in the test; a null
		// active network reads as offline.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		ShadowConnectivityManager network = shadowOf(connectivity);
		network.setActiveNetworkInfo(null);
		// Nothing is stored yet at this point, so offline the pager has no pages.
		assertEquals(0, pager(TestSupport.open(main, R.id.menu_tempo)).getAdapter().getCount());
		ok(main);
		// With no stored forecast, OK on the notice leaves the weather screen and the Menu is back
		// in the main layout.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_main) instanceof Menu);

		network.setActiveNetworkInfo(online);
		TestSupport.open(main, R.id.menu_tempo);
		// Going back returns to the menu, so the next open can find the menu button it clicks.
		main.onBackPressed();
		TestSupport.settle(main);
		StubServers.weather.failWith = 503; // the service failing while online leaves the stored forecast whole
		TestSupport.open(main, R.id.menu_tempo);
		// StubServers.weather is reached as a static, so the failure is reset straight after this
		// one open to keep it from reaching the later steps.
		StubServers.weather.failWith = 0;
		main.onBackPressed();
		TestSupport.settle(main);
		network.setActiveNetworkInfo(null);
		// Offline again, but the earlier online open stored the forecast, so all five days show,
		// this time together with the notice.
		assertForecast(main, TestSupport.open(main, R.id.menu_tempo));
		ok(main);
		// With a stored forecast, OK only closes the notice and the weather screen stays.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.layout_main) instanceof TempoMain);
	}

	/** Clicks OK on the no-internet notice, which must be showing. */
	private static void ok(MainActivity main) {
		// The newest dialog is taken to be the notice; if no dialog was ever shown it is null and
		// the next line throws.
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		notice.findViewById(R.id.error_tempo_ok).performClick();
		TestSupport.settle(main);
		assertFalse(notice.isShowing());
	}

	private static ViewPager pager(Fragment screen) {
		return (ViewPager) screen.getView().findViewById(R.id.poll_viewpager);
	}

	private static void assertForecast(MainActivity main, Fragment screen) {
		ViewPager pager = pager(screen);
		assertEquals(FORECAST.length, pager.getAdapter().getCount());
		for (int i = 0; i < FORECAST.length; i++) {
			// Jumps without smooth scrolling, then waits for 100 ms of quiet so the page's view is
			// built before it is read.
			pager.setCurrentItem(i, false);
			TestSupport.settle(main, 100);
			View page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i).getView();
			StringBuilder shown = new StringBuilder();
			for (int id : new int[] { R.id.tempoD1dateDia, R.id.tempoD1dateMes, R.id.tempoD1graus, R.id.tempoD1maxgraus, R.id.tempoD1mingraus })
				shown.append(((TextView) page.findViewById(id)).getText()).append(' ');
			// Robolectric's drawable shadow tells which resource the icon was made from, so the
			// icon is compared by resource id rather than by pixels.
			shown.append(shadowOf(((ImageView) page.findViewById(R.id.tempoD1icone)).getDrawable()).getCreatedFromResId());
			assertEquals(FORECAST[i], shown.toString());
		}
	}
}
