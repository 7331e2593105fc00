/*
 * Fills one reused info-window view for map markers, choosing the icon, title and button from the
 * marker's snippet prefix. getInfoWindow returns null, so the map keeps its default frame and uses
 * getInfoContents for the inside.
 */
package com.zalnezo;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/********************************************************************************************************
 * This class is responsible for rendering the info window layout when a map marker is clicked.
 *
 */
public class MooringInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
{
	private LayoutInflater	inflater	= null;
	private View			view		= null;
	private ImageView		icon		= null;
	private TextView		title		= null;
	private Button			button		= null;
	
	public MooringInfoWindowAdapter (LayoutInflater inflater)
	{
		this.inflater = inflater;
        
		// Inflated once and reused for every marker. Each call of getInfoContents resets all the
		// parts it sets.
		view = inflater.inflate(R.layout.mooring_info_window, null);
        
         icon = view.findViewById(R.id.imageView1);
         title = view.findViewById(R.id.info_window_header);
         button = view.findViewById(R.id.info_window_button);
	}
	
	@Override
	public View getInfoWindow(Marker marker)
	{
		return null;
	}

	@Override
	public View getInfoContents(Marker marker)
	{
		title.setText(marker.getTitle());
		icon.setImageResource(R.drawable.ic_mooring_black);
		
		// "CLUSTER" anywhere in the snippet hides the action button.
		if ( marker.getSnippet().contains("CLUSTER") )
			button.setVisibility(View.GONE);
		else
			button.setVisibility(View.VISIBLE);
			
		// This also matches "PODGROUP:", so group markers get the headphones icon too.
		if ( marker.getSnippet().startsWith("POD") )
			icon.setImageResource(R.drawable.headphones);


		if ( marker.getSnippet().startsWith("PODGROUP:")) {
			// For example, "PODGROUP:3" gives the title " 3 pods" and a SHOW button.
			String podCount = marker.getSnippet().split(":")[1];
			title.setText( " " + podCount + " pods");

			button.setText("SHOW");
		} else 	if ( marker.getSnippet().startsWith("POD:")) {
			title.setText( " " + marker.getTitle());
			button.setText("LISTEN");
		}

		return view;
	}
}
