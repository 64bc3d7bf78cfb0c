// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// only the members that ThermalMap calls. It draws no map tiles.
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) { this.mapView = mapView; }

	public int setZoom(int zoomLevel) {
		mapView.zoomLevel = zoomLevel;
		return zoomLevel;
	}

	public void animateTo(GeoPoint point) {
		// Jumps at once; the real controller pans to the point in an animation.
		mapView.center = point;
	}
}
