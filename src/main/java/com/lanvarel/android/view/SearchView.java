/*
 * Builds the search header by inflating searchheader and moving its edit text, then its cancel
 * button, into this layout.
 */
package com.lanvarel.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lanvarel.android.activity.R;

public class SearchView extends LinearLayout {

	public SearchView(final Context context, final AttributeSet atts) {
		super(context, atts);

		LayoutInflater inflater = LayoutInflater.from(context);
		final LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.searchheader, null);

		View btnCancel = layout.findViewById(R.id.searchcancel);
		View editSearch = layout.findViewById(R.id.searchedittext);

		// Children must leave the inflated parent before they can be added here.
		layout.removeAllViews();
		addView(editSearch);
		addView(btnCancel);

	}

}
