// A plain stand-in for the Google Maps add-on's MapActivity, not the real library: an Activity
// whose subclasses say whether they show a route.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
