// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// only the members that ThermalMap calls. It draws no map tiles.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** The map's view: its centre, zoom level and overlays. */
public class MapView extends View {
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	int zoomLevel = 1;
	GeoPoint center = new GeoPoint(0, 0);

	/**
	 * No API key is read from attrs here; the real MapView will not build without one.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() { return controller; }
	public List<Overlay> getOverlays() { return overlays; }
	public int getZoomLevel() { return zoomLevel; }
	public GeoPoint getMapCenter() { return center; }
}
