/*
 * Runs the map screen in Robolectric against a local HTTP server that records each request body in
 * posts and answers with the current status and answer. thermalmap.url points at that server
 * before the activity is built. Tests feed GPS fixes through the shadow LocationManager and wait
 * for a post with nextPost. Then they read the pin layers and the map state.
 */
package jp.co.ralralia.dev.mapapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.maps.GeoPoint;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapSampleActivityTest {
	/**
	 * The microdegree pair, as written by point, of the pin both layers hold before any answer
	 * arrives.
	 */
	private static final String TOKYO_STATION = "35681396,139766049";
	/**
	 * The server thread writes posts and reads status and answer while the test thread sets them,
	 * hence a blocking queue and volatile fields.
	 */
	private final BlockingQueue<String> posts = new LinkedBlockingQueue<String>();
	private volatile int status = 200;
	private volatile String answer = "";
	private HttpServer server;
	private ActivityController<MapSampleActivity> controller;
	private MapSampleActivity activity;

	@Before
	public void startServerAndMap() throws IOException {
		// Port 0 lets the system choose a free port, which is read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/thermalmap", exchange -> {
			posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Set before the activity is built; stop clears it so no later test inherits this server's
		// address.
		System.setProperty("thermalmap.url", "http://localhost:" + server.getAddress().getPort() + "/thermalmap");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapSampleActivity.class)
				.putExtra("devid", "pilot7").putExtra("area", "筑波")
				.putExtra("strong", "3").putExtra("hist", "30").putExtra("range", "5");
		controller = Robolectric.buildActivity(MapSampleActivity.class, intent).setup();
		activity = controller.get();
	}

	@After
	public void stop() {
		if (!activity.isDestroyed()) controller.pause().stop().destroy();
		server.stop(0);
		System.clearProperty("thermalmap.url");
	}

	@Test
	public void mapScreenShowsTheSettingsAndTheTestPin() {
		assertEquals("ThermalMap - 筑波 - pilot7", activity.getTitle().toString());
		assertEquals("tsukuba", activity._area);
		assertEquals(17, activity._mapView.getZoomLevel());
		assertEquals(Arrays.asList(TOKYO_STATION), pins(activity._poPara));
		assertEquals(Arrays.asList(TOKYO_STATION), pins(activity._poThermal));
	}

	@Test
	public void gpsFixesCentreTheMapAndBecomeThePosition() {
		fix(35.5, 138.25, 1200);
		assertEquals("35500000,138250000", point(activity._mapView.getMapCenter()));
		assertEquals(Arrays.asList(35.5, 138.25, 1200.0), Arrays.asList(activity._lat, activity._lon, activity._alt));
		fix(35.625, 138.375, 1260);
		assertEquals("35625000,138375000", point(activity._mapView.getMapCenter()));
		assertEquals(Arrays.asList(35.625, 138.375, 1260.0), Arrays.asList(activity._lat, activity._lon, activity._alt));
	}

	@Test
	public void pollPostsThePositionAndPinsPilotsAndThermals() throws Exception {
		// Two records for the same devid: the first, marked *, becomes a pilot pin and the second,
		// marked 60, a thermal pin, each at its lat and lon.
		answer = "pilot7\t12:00:00\ttsukuba\t35.5\t138.25\t1200.0\t*\n"
				+ "pilot7\t12:00:06\ttsukuba\t35.625\t138.375\t1260.0\t60\n";
		fix(35.5, 138.25, 1200);
		Map<String, String> form = form(nextPost(10000));
		assertEquals("tsukuba", form.get("area"));
		assertEquals("pilot7", form.get("devid"));
		assertEquals(Arrays.asList("35.5", "138.25", "1200.0"), Arrays.asList(form.get("lat"), form.get("lon"), form.get("alt")));
		assertEquals(Arrays.asList("3", "30", "5", "text"), Arrays.asList(form.get("strong"), form.get("hist"), form.get("range"), form.get("output")));
		assertEquals(Arrays.asList("35500000,138250000"), pins(activity._poPara));
		assertEquals(Arrays.asList("35625000,138375000"), pins(activity._poThermal));
	}

	@Test
	public void badAnswersLeaveOnlyThePinsParsedBeforeThem() throws Exception {
		// The layers start with the test pin, so finding them empty after a 404 shows that a poll
		// clears them even when it gets no records.
		status = 404;
		answer = "not found";
		fix(35.5, 138.25, 1200);
		assertNotNull(nextPost(10000));
		assertEquals(Collections.emptyList(), pins(activity._poPara));
		assertEquals(Collections.emptyList(), pins(activity._poThermal));

		status = 200;
		// The line short has too few fields; the pilot line before it is pinned and the thermal
		// line after it is not, so parsing stops at the first bad line.
		answer = "a\t12:00:00\ttsukuba\t35.5\t138.25\t1200.0\t*\n"
				+ "short\n"
				+ "b\t12:00:00\ttsukuba\t35.625\t138.375\t1260.0\t60\n";
		fix(35.625, 138.375, 1260);
		assertNotNull(nextPost(10000));
		assertEquals(Arrays.asList("35500000,138250000"), pins(activity._poPara));
		assertEquals(Collections.emptyList(), pins(activity._poThermal));
	}

	@Test
	public void gpsAndPostsStopWhilePausedOrStandingStillAndTheTimerEndsAtDestroy() throws Exception {
		fix(35.5, 138.25, 1200);
		controller.pause();
		fix(35.625, 138.375, 1260);
		// No post arrives while paused, not even for the fix taken just before the pause.
		assertNull(nextPost(7000));
		controller.resume();
		// The post after resuming carries 35.5, so the fix given while paused was never taken up.
		assertEquals("35.5", form(nextPost(7000)).get("lat"));
		fix(35.75, 138.5, 1300);
		assertEquals("35.75", form(nextPost(7000)).get("lat"));
		// With no new fix since the last post, the next period sends nothing.
		assertNull(nextPost(7000));
		controller.pause().stop().destroy();
		// Timer.schedule throws IllegalStateException once a timer is cancelled, so this shows
		// that destroy cancelled _timer.
		assertThrows(IllegalStateException.class, () -> activity._timer.schedule(new TimerTask() { public void run() {} }, 0));
	}

	private void fix(double lat, double lon, double alt) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(alt);
		location.setTime(System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
		// Idling the main looper delivers the location update to its listeners right away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits for a post without running the main looper, then for that poll to end on the timer's
	 * thread, and runs the pins that it handed to the main thread.
	 */
	private String nextPost(long millis) throws InterruptedException {
		// Only this line waits for the post itself; null means none arrived in time.
		String post = posts.poll(millis, TimeUnit.MILLISECONDS);
		CountDownLatch done = new CountDownLatch(1);
		// A Timer runs its tasks one at a time on one thread, so this task ends only after a poll
		// already running there has finished.
		activity._timer.schedule(new TimerTask() { public void run() { done.countDown(); } }, 0);
		done.await(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return post;
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new TreeMap<String, String>();
		for (String pair : body.split("&")) {
			// The limit of 2 keeps any later = inside the value; values are decoded, keys are not.
			String[] kv = pair.split("=", 2);
			form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	private static List<String> pins(PinItemizedOverlay layer) {
		List<String> pins = new ArrayList<String>();
		for (int i = 0; i < layer.size(); i++) pins.add(point(layer.getItem(i).getPoint()));
		return pins;
	}

	private static String point(GeoPoint point) {
		// Integer microdegrees, e.g. 35.5 degrees gives 35500000, so comparisons need no rounding.
		return point.getLatitudeE6() + "," + point.getLongitudeE6();
	}
}
