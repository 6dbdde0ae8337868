/*
 * Image button that carries a Kiosk reference, set with setKiosk and read back with getKiosk.
 */
package com.lanvarel.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.lanvarel.android.model.Kiosk;

//Class to temporary hold kiosk to an image button
public class SelectKioskImageButton extends ImageButton {
	/**
	 * Null until setKiosk is called, since no constructor sets it.
	 */
	Kiosk kiosk;

	public SelectKioskImageButton(final Context context, final AttributeSet atts) {
		super(context, atts);
	}

	public SelectKioskImageButton(Context context) {
		super(context);
	}

	public SelectKioskImageButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public Kiosk getKiosk() {
		return this.kiosk;
	}

	public void setKiosk(Kiosk kiosk) {
		this.kiosk = kiosk;
	}
}
