/*
 * Map overlay that holds a list of marker items, which the base ItemizedOverlay reads through size
 * and createItem each time populate runs.
 */
package Abstractions;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class ItemsOverlay extends ItemizedOverlay<OverlayItem> {
    private List<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

    public ItemsOverlay(Drawable defaultMarker) {
        // boundCenter sets the marker's bounds so its image is centered on each item's point.
        super(boundCenter(defaultMarker));
        // populate runs once here too, so an overlay drawn or tapped before any change has its items.
        this.populate();
    }

    public void addOverlay(OverlayItem item) {
        overlayItems.add(item);

        this.populate();
    }

    protected OverlayItem createItem(int i) {
        return overlayItems.get(i);

    }

    public void clear() {
        overlayItems.clear();

        this.populate();
    }

    public int size() {
        return overlayItems.size();
    }

    /**
     * Returning true marks every tap as handled without acting on it.
     */
    protected boolean onTap(int i) {
        return true;
    }
}
