/*
 * Shows either the selected kiosk or a prompt to find one. refreshSelectedKiosk, called from the
 * constructor, inflates one of two layouts depending on SelectedKioskManager and moves the needed
 * children into this layout. Both branches fill the same locals; locationLayout and toggle stay
 * null when no selection exists, and the shared tail uses those nulls to choose which children to
 * add. In either branch the action button opens the finder activity.
 */
package com.lanvarel.android.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanvarel.android.activity.FindRedboxActivity;
import com.lanvarel.android.activity.R;
import com.lanvarel.android.model.Kiosk;
import com.lanvarel.android.model.SelectedKioskManager;
import com.lanvarel.android.utils.RBLogger;

public class RBSelectionView extends RelativeLayout {

	/**
	 * Kept so the click listener can start an activity after construction.
	 */
	private Context context;

	public RBSelectionView(final Context c, final AttributeSet atts) {
		super(c, atts);

		this.context = c;
		refreshSelectedKiosk();

	}

	// Method to refresh view based on selected Kiosk
	public void refreshSelectedKiosk() {

		RelativeLayout layout;
		TextView location_name;
		TextView location_address;
		View btnDoIt;
		ToggleButton toggle;
		View locationLayout;

		// Selected kiosk
		if (SelectedKioskManager.getInstance().selectionExists()) {

			RBLogger.i(this, "Selected kiosk exists");
			final Kiosk k = SelectedKioskManager.getInstance().getSelected();
			RBLogger.i(this, "Current selected Kiosk: " + k.getName());

			LayoutInflater inflater = LayoutInflater.from(context);
			layout = (RelativeLayout) inflater.inflate(
					R.layout.redbox_selected_view, null);

			location_name = (TextView) layout.findViewById(R.id.location_name);
			location_address = (TextView) layout
					.findViewById(R.id.location_address);
			// The first line is a fixed string resource. The second joins name and address, so
			// name "Main St" with address "12 Oak Ave" gives "Main St, 12 Oak Ave".
			location_name.setText(R.string.selected_redbox);
			location_address.setText(SelectedKioskManager.getInstance()
					.getSelected().getName()
					+ ", "
					+ SelectedKioskManager.getInstance().getSelected()
							.getAddress());

			btnDoIt = layout.findViewById(R.id.btn_change);
			toggle = (ToggleButton) layout
					.findViewById(R.id.toggle_redbox_selection);

			// The toggle follows isSelected(), which is a separate check from selectionExists()
			// above.
			if (SelectedKioskManager.getInstance().isSelected())
				toggle.setChecked(true);
			else
				toggle.setChecked(false);

			// When present, this container is added whole below instead of the two text views.
			locationLayout = layout.findViewById(R.id.redbox_location_layout);

		} else {

			RBLogger.i(this, "Selected kiosk does exists");

			LayoutInflater inflater = LayoutInflater.from(context);
			layout = (RelativeLayout) inflater.inflate(
					R.layout.redbox_not_selected_view, null);

			location_name = (TextView) layout.findViewById(R.id.findARedbox);
			location_address = (TextView) layout
					.findViewById(R.id.findARedboxdesc);

			// Both layouts supply a button under a different id, so btnDoIt is non-null in each
			// branch and the shared listener code below can rely on it.
			btnDoIt = layout.findViewById(R.id.btn_find);

			// The following 2 objects are null, so let's warn the rest of
			// this method.
			locationLayout = null;
			toggle = null;
		}

		btnDoIt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(context,
						FindRedboxActivity.class);
				context.startActivity(intent);

			}
		});

		// Detaches the inflated children so addView accepts them.
		layout.removeAllViews();

		// The selected branch adds the location container; the other branch adds the two text
		// views directly.
		if (locationLayout != null) {
			this.addView(locationLayout);
		} else {
			this.addView(location_name);
			this.addView(location_address);
		}

		this.addView(btnDoIt);

		// The toggle exists only in the selected layout.
		if (toggle != null) {
			this.addView(toggle);
		}

	}

}
