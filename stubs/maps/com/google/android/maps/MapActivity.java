// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// only the members that ThermalMap calls. It draws no map tiles.
package com.google.android.maps;

import android.app.Activity;

/** The base of an activity that shows a MapView. */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
