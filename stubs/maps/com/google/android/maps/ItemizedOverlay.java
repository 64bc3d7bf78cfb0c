// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// only the members that ThermalMap calls. It draws no map tiles.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** A layer of items that share one marker (not drawn here); populate() takes them from createItem and size. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final List<Item> items = new ArrayList<Item>();

	/**
	 * The marker is ignored here; the real overlay uses it to draw every item.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected abstract Item createItem(int i);
	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) { return items.get(position); }
}
