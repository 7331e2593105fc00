/*
 * Sizes a ListView to the summed height of its rows so it shows every item without scrolling,
 * recomputing that height while it draws.
 */
package com.eltefen.home.open.sumdictionary;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ExpandedListView extends ListView {

	private int oldCount = 0;
	private ViewGroup.LayoutParams params;
	private float scale;
	
	public ExpandedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scale = context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		params = getLayoutParams();
		if (getCount() != oldCount) {
			oldCount = getCount();
			// Assumes every row has the first child's height, so 5 items with 48 px rows give 240
			// px.
			if (oldCount > 0) {
				View view = getChildAt(0);
				int height = view.getHeight();
				params.height = height * getCount();
			} else {
				params.height = 0;
			}
		}
		if (getCount() == 0) {
			// An empty list gets 80 dp, rounded to pixels, so at density 2 this is 160 px.
			params.height = (int) (80 * scale + 0.5f);
		}
		setLayoutParams(params);
		super.onDraw(canvas);
	}
}
