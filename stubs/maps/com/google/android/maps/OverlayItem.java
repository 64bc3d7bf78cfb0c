// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// only the members that ThermalMap calls. It draws no map tiles.
package com.google.android.maps;

/** One marked point of an ItemizedOverlay. */
public class OverlayItem {
	private final GeoPoint point;

	/**
	 * Title and snippet are dropped; the real item keeps them for getTitle and getSnippet.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() { return point; }
}
