/*
 * Keeps a marker's state in fields: init copies position, title, snippet, icon, visibility, alpha
 * and z-index from the MarkerOptions, and setters and getters use those fields. showInfoWindow
 * stores the view from ShadowGoogleMap.infoWindow, hideInfoWindow clears it, and remove clears it
 * before ShadowGoogleMap.removed; equals and hashCode go by the real Marker's identity.
 */
package stubs.gms;

import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the Google Maps service behind Marker: keeps what the options and setters give,
 * and opens the info window through the map's info-window adapter.
 */
@Implements(Marker.class)
public class ShadowMarker {

    @RealObject
    private Marker realMarker;
    private ShadowGoogleMap map;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean visible;
    private float alpha;
    private float zIndex;
    private Object tag;
    private View infoWindow;

    void init(ShadowGoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        visible = options.isVisible();
        alpha = options.getAlpha();
        zIndex = options.getZIndex();
    }

    @Implementation
    protected LatLng getPosition() {
        return position;
    }

    @Implementation
    protected void setPosition(LatLng position) {
        this.position = position;
    }

    @Implementation
    protected String getTitle() {
        return title;
    }

    @Implementation
    protected void setTitle(String title) {
        this.title = title;
    }

    @Implementation
    protected String getSnippet() {
        return snippet;
    }

    @Implementation
    protected void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    @Implementation
    protected void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** The icon the marker shows now. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }

    @Implementation
    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Implementation
    protected float getAlpha() {
        return alpha;
    }

    @Implementation
    protected void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Implementation
    protected float getZIndex() {
        return zIndex;
    }

    @Implementation
    protected void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    @Implementation
    protected Object getTag() {
        return tag;
    }

    @Implementation
    protected void setTag(Object tag) {
        this.tag = tag;
    }

    @Implementation
    protected String getId() {
        return "m" + System.identityHashCode(realMarker);
    }

    @Implementation
    protected void remove() {
        hideInfoWindow();
        map.removed(realMarker);
    }

    @Implementation
    protected void showInfoWindow() {
        infoWindow = map.infoWindow(realMarker);
    }

    @Implementation
    protected void hideInfoWindow() {
        infoWindow = null;
    }

    @Implementation
    protected boolean isInfoWindowShown() {
        return infoWindow != null;
    }

    /** The view the open info window shows, or null. */
    public View getInfoWindow() {
        return infoWindow;
    }

    @Implementation
    @Override
    public boolean equals(Object other) {
        return realMarker == other;
    }

    @Implementation
    @Override
    public int hashCode() {
        return System.identityHashCode(realMarker);
    }
}
