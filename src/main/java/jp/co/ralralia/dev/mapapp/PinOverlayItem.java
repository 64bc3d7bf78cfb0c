/*
 * Represents a map overlay item at a given point, with an empty title and snippet.
 */
package jp.co.ralralia.dev.mapapp;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class PinOverlayItem extends OverlayItem {

	public PinOverlayItem(GeoPoint point) {
		super(point, "", "");
	}
	
}
