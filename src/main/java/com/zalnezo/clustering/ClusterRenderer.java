/*
 * Base map cluster renderer for MooringPlot items. Its IconGenerator draws the cluster_title text
 * view. Subclasses call createClusterIcons and, for harbors, createAvailableClusterIcons in their
 * constructors to build numbered icons for counts 1 to 99 ahead of time. Rendering then only looks
 * up an icon by count. Both builders change the one shared generator, so the background and
 * padding from the last call remain set, while icons already built keep their own look.
 */
package com.zalnezo.clustering;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.zalnezo.R;
import com.zalnezo.common.MooringPlot;

public class ClusterRenderer extends DefaultClusterRenderer<MooringPlot> {
    protected BitmapDescriptor[] clusterIcons;
    protected BitmapDescriptor[] clusterIconsGreen;
    protected IconGenerator iconGenerator;

    public ClusterRenderer(Context context, GoogleMap map, ClusterManager<MooringPlot> clusterManager) {
        super(context, map, clusterManager);
        iconGenerator = new IconGenerator(context);

        LayoutInflater lf = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView tv = (TextView)lf.inflate(R.layout.cluster_title, null);
        iconGenerator.setContentView(tv);
    }

    /**
     * Padding is given in dp and multiplied by the screen density, so 15 at density 2 becomes 30
     * px. The arguments arrive as left, right, top, bottom but are passed on in the order left,
     * top, right, bottom.
     */
    protected void createClusterIcons(Context cont, int background, int left, int right, int top, int bottom) {
        iconGenerator.setBackground(cont.getResources().getDrawable(background));

        float density = cont.getResources().getDisplayMetrics().density;

        iconGenerator.setContentPadding((int)(left * density), (int)(top * density), (int)(right * density), (int)(bottom * density));

        // There are 100 slots so that a count from 1 to 99 is its own index; slot 0 is never
        // filled.
        clusterIcons = new BitmapDescriptor[100];
        for (int i = 1; i <= 99; i++) {
            String countStr = String.valueOf(i);
            if (i < 10) {
                // Single digits get a leading space, so "7" is drawn as " 7".
                countStr = " " + countStr;
            }
            BitmapDescriptor clusterIcon = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(countStr));
            clusterIcons[i] = clusterIcon;
        }
    }

    protected void createAvailableClusterIcons(Context cont, int background, int left, int right, int top, int bottom) {
        iconGenerator.setBackground(cont.getResources().getDrawable(background));

        float density = cont.getResources().getDisplayMetrics().density;

        iconGenerator.setContentPadding((int)(left * density), (int)(top * density), (int)(right * density), (int)(bottom * density));

        // Same table as clusterIcons, but filled with the generator's current background, which
        // the caller sets for clusters that contain an available item.
        clusterIconsGreen = new BitmapDescriptor[100];
        for (int i = 1; i <= 99; i++) {
            String countStr = String.valueOf(i);
            if (i < 10) {
                countStr = " " + countStr;
            }
            BitmapDescriptor clusterIcon = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(countStr));
            clusterIconsGreen[i] = clusterIcon;
        }
    }
}
