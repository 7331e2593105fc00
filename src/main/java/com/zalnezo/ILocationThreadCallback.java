/*
 * Callbacks for a location task that reports completion, updated map markers, and jetty polygons
 * to clear or add.
 */
package com.zalnezo;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.List;

public interface ILocationThreadCallback {
    void done();
    void updateCustomMarkers(List<MarkerOptions> markers);
    void clearCustomJetties();
    void addCustomJetties(List<PolygonOptions> polygonConfigList);

}
