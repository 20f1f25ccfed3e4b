// Stand-in for the Maps v1 add-on's ItemizedOverlay: keeps the items read by populate(); draws nothing.
package com.google.android.maps;

import android.graphics.drawable.Drawable;
import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> {
    private final List<Item> items = new ArrayList<>();

    public ItemizedOverlay(Drawable defaultMarker) {
    }

    protected static Drawable boundCenter(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        drawable.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return drawable;
    }

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    public final Item getItem(int position) {
        return items.get(position);
    }

    /**
     * Nothing here calls it, unlike the real overlay, which does on a tap.
     */
    protected boolean onTap(int index) {
        return false;
    }
}
