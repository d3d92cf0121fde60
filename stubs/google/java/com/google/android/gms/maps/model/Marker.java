// Stand-in for Google Play services (maps): a marker on the map, created by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private final String title;
    private String snippet;
    private final boolean draggable;
    /**
     * Fixed when the marker is made; the real marker also has setters for alpha and draggable.
     */
    private final float alpha;
    private Object tag;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        draggable = options.draggable;
        alpha = options.alpha;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public float getAlpha() {
        return alpha;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

}
