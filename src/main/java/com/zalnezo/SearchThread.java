/*
 * Runs one of two lookups, chosen by the constructor used: a text search over harbors, or a list
 * of the pods in a pod group. The pod path needs a stored access token and turns each MooringPlot
 * into a SearchResultItem of kind "POD". The listener is called on this worker thread, with the
 * results or with an empty array after an exception.
 */
package com.zalnezo;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.zalnezo.common.LocalSettings;
import com.zalnezo.common.MooringPlot;
import com.zalnezo.common.SearchResultItem;
import com.zalnezo.net.HttpClient;

public class SearchThread extends Thread 
{
	
	public interface SearchListener 
	{
		void done( SearchResultItem[] results );
		Context getContext();
	}

	private String query = null;
	private Integer podGrouId = null;
	
	private SearchListener listener;
	
	public SearchThread(SearchListener listener, int podGroupId)
	{
		this.listener 		= listener;
		this.podGrouId  	= podGroupId;
	}
	
	public SearchThread(SearchListener listener, String query)
	{
		this.listener 	= listener;
		this.query 		= query;
	}
	
	@Override
	public void run() 
	{
		try
		{
			HttpClient httpClient = HttpClient.getInstance();
			
			Gson gson = new Gson();
			SearchResultItem[] items = null;
			
			if ( isQuerySearch()) 
			{
				// Uri.encode makes the query safe as a path segment; for example, a space becomes
				// %20.
				byte[] buffer = httpClient.get("/MooringoAPI/v1/harbor/search/" + Uri.encode(query));
				
				// Parse response
				items = gson.fromJson(new String(buffer, "UTF-8"), SearchResultItem[].class);
			}
			else 
			{
				String token = LocalSettings.getAccessToken(listener.getContext());
				
				// Without a token the thread ends quietly and the listener is not called.
				if ( token == null )
					return;
				
				httpClient.setAccessToken(token);
				
				// Fetch result
				byte[] buffer = httpClient.get("/MooringoAPI/v1/pod/group/" + podGrouId.toString());
				
				// Convert result
				MooringPlot[] plots = gson.fromJson(new String(buffer, "UTF-8"), MooringPlot[].class);
				
				// One result per plot, in the same order as the response.
				items = new SearchResultItem[plots.length];
				
				for ( int idx = 0; idx < plots.length; idx++ )
				{
					MooringPlot plot = plots[idx];
					items[idx] = new SearchResultItem( plot.getPodId(), plot.getPlotType(), plot.getMarking(), "POD", plot.getUrl() );
				}
			}
			
			if ( listener != null && items != null )
				listener.done( items );
		}
		catch (Exception e)
		{
			Log.e("SearchThread", "Search failed", e);
			
			// An empty result, so the caller stops waiting.
			if ( listener != null )
				listener.done( new SearchResultItem[0] );
		}
	}

	/**
	 * Only the query constructor sets query, so a non-null value selects the text search.
	 */
	private Boolean isQuerySearch() 
	{
		return query != null;
	}
}
