/*
 * Holds the stub back office and weather server for the current Robolectric sandbox and records
 * them in a JVM-wide system property, since every sandbox loads its own copy of this class but all
 * share the ports. ensureStarted returns early when the recorded servers are this sandbox's own.
 * Otherwise it stops the recorded ones through reflection, because they belong to another class
 * loader and cannot be cast, then starts both again from the stubs/data files. Setting backOffice
 * to null therefore forces a restart from the data, which discards rows put by tests.
 */
package pt.aldalor.circuitointernacionalvilareal2014;

import java.net.URI;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;

import stubs.backoffice.BackOfficeServer;
import stubs.weather.WeatherServer;

/**
 * Starts the stub back office and the stub weather server of stubs/ once, on the ports of the
 * app's settings (R.string.backoffice_url, R.string.weather_url), with the data of stubs/data.
 */
public class StubServers {

	public static BackOfficeServer backOffice;
	public static WeatherServer weather;

	/** JVM-wide key: each Robolectric sandbox has its own copy of this class, but the ports are shared. */
	private static final String RUNNING = "stubservers.running";

	public static synchronized void ensureStarted() {
		Object[] old = (Object[]) System.getProperties().get(RUNNING);
		if (backOffice != null && old != null && old[0] == backOffice)
			return;
		try {
			// Servers started from another sandbox hold the ports: stop them (their classes are not ours).
			if (old != null)
				for (Object server : old)
					server.getClass().getMethod("stop").invoke(server);
			// The ports are read from the app's own URL strings, so the app reaches the stubs
			// without other settings.
			backOffice = BackOfficeServer.start(port(R.string.backoffice_url), Paths.get("stubs/data/backoffice.json"));
			weather = WeatherServer.start(port(R.string.weather_url), Paths.get("stubs/data/weather.json"));
			// Recorded after both start, so a failure midway leaves the old record in place.
			System.getProperties().put(RUNNING, new Object[] { backOffice, weather });
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static int port(int urlId) {
		// URI.getPort returns -1 when the URL names no port.
		return URI.create(RuntimeEnvironment.getApplication().getString(urlId)).getPort();
	}
}
