/*
 * A runner rather than an assertion test. Each activity is built from the very Intent the previous
 * step produced, so the map screen gets the extras FirstActivity put in. Fixes are lat,lon,alt
 * triples separated by semicolons, and results go only to standard out.
 */
package jp.co.ralralia.dev.mapapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app with Robolectric as its host: the launcher, an area chosen and OK tapped, then the
 * screen that OK asked for, and the GPS fixes given, each followed by the next poll.
 * mvn -q test -Dtest=Launch -Dthermalmap.url=... -Dlaunch.area=1 -Dlaunch.fixes="lat,lon,alt;..."
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Activity first = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		((Spinner) first.findViewById(R.id.spinner1)).setSelection(Integer.getInteger("launch.area", 0));
		first.findViewById(R.id.button1).performClick();
		MapSampleActivity map = (MapSampleActivity) start(shadowOf(first).getNextStartedActivity());

		// An unset property gives an empty string, whose split yields one empty item that the next
		// line skips; a fix with fewer than three numbers throws.
		for (String fix : System.getProperty("launch.fixes", "").split(";")) {
			if (fix.isEmpty()) continue;
			String[] v = fix.split(",");
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(Double.parseDouble(v[0]));
			location.setLongitude(Double.parseDouble(v[1]));
			location.setAltitude(Double.parseDouble(v[2]));
			location.setTime(System.currentTimeMillis());
			shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
			// The timer polls every 6 s: run the main looper for one period.
			for (long end = System.currentTimeMillis() + 6500; System.currentTimeMillis() < end; Thread.sleep(50))
				shadowOf(Looper.getMainLooper()).idle();

			// Title and pins are read after the wait, so they show what the poll for this fix
			// left.
			System.out.println("fix " + fix + ": " + map.getTitle());
			print("para", map._poPara);
			print("thermal", map._poThermal);
		}
	}

	private static Activity start(Intent intent) throws ClassNotFoundException {
		// Resolves the class named in the intent's component and builds it with that same intent,
		// so the activity's getIntent returns the extras; a class that is not an Activity makes
		// asSubclass throw ClassCastException.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void print(String layer, PinItemizedOverlay pins) {
		// Dividing by 1E6 turns microdegrees back into degrees, e.g. 35500000 prints as 35.5.
		for (int i = 0; i < pins.size(); i++)
			System.out.println("  " + layer + " " + pins.getItem(i).getPoint().getLatitudeE6() / 1E6 + ", " + pins.getItem(i).getPoint().getLongitudeE6() / 1E6);
	}
}
