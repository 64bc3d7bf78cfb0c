/*
 * Keeps the pins in _items and calls populate after each add or clear, so the base overlay reads
 * them again through size and createItem.
 */
package jp.co.ralralia.dev.mapapp;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer of pins that share one marker.
 */
public class PinItemizedOverlay extends ItemizedOverlay<PinOverlayItem> {
	private List<PinOverlayItem>	_items = new ArrayList<PinOverlayItem>();

	public PinItemizedOverlay(Drawable marker) {
		super(marker);
		// Populating the empty list leaves a valid layer of zero pins.
		populate();
	}

	// ピンを追加
	public void addPoint(GeoPoint point) {
		_items.add(new PinOverlayItem(point));
		populate();
	}

	// ピンを全部消す
	public void clearPoint() {
		_items.clear();
		populate();
	}

	@Override
	protected PinOverlayItem createItem(int i) {
		return _items.get(i);
	}

	@Override
	public int size() {
		return _items.size();
	}
}
