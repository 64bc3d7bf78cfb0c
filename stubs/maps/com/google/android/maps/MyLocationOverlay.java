// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// only the members that ThermalMap calls. It draws no map tiles.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/** Follows the GPS: keeps the latest fix, and runs the queued tasks at the first one. */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager manager;
	private final List<Runnable> firstFixTasks = new ArrayList<Runnable>();
	private Location fix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		// Always true here; the real overlay returns false when no location provider could be
		// enabled.
		return true;
	}

	public void disableMyLocation() {
		manager.removeUpdates(this);
	}

	public boolean runOnFirstFix(Runnable task) {
		if (fix != null) {
			task.run();
			return true;
		}
		firstFixTasks.add(task);
		return false;
	}

	public GeoPoint getMyLocation() {
		if (fix == null) return null;
		return new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	@Override
	public void onLocationChanged(Location location) {
		boolean first = fix == null;
		fix = location;
		if (first) {
			for (Runnable task : firstFixTasks) task.run();
			firstFixTasks.clear();
		}
	}
}
