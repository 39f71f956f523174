// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: one marker on a
// stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
    /** Called when the marker is removed, so its map drops it. */
    public interface Owner {
        void onRemove(Marker marker);
    }

    private final Owner owner;
    /**
     * Fixed at creation; Play services' Marker also has setPosition.
     */
    private final LatLng position;
    private final BitmapDescriptor icon;
    private boolean draggable;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        position = options.getPosition();
        icon = options.getIcon();
        draggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void remove() {
        owner.onRemove(this);
    }
}
