/*
 * Copies the options' points and the fill and stroke colours in init; remove reports the polygon
 * to ShadowGoogleMap.removed.
 */
package stubs.gms;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps service behind Polygon: keeps the outline and colours it was drawn
 * with until it is removed.
 */
@Implements(Polygon.class)
public class ShadowPolygon {

    @RealObject
    private Polygon realPolygon;
    private ShadowGoogleMap map;
    private List<LatLng> points;
    private int fillColor;
    private int strokeColor;

    void init(ShadowGoogleMap map, PolygonOptions options) {
        this.map = map;
        points = new ArrayList<>(options.getPoints());
        fillColor = options.getFillColor();
        strokeColor = options.getStrokeColor();
    }

    @Implementation
    protected List<LatLng> getPoints() {
        return points;
    }

    @Implementation
    protected int getFillColor() {
        return fillColor;
    }

    @Implementation
    protected int getStrokeColor() {
        return strokeColor;
    }

    @Implementation
    protected void remove() {
        map.removed(realPolygon);
    }
}
