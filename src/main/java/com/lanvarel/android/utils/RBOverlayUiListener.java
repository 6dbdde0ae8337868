package com.lanvarel.android.utils;

//This interface would be used as a contract to interact with activities what would 
//be using this overlay class
public interface RBOverlayUiListener {
	/**
	 * locationsDisabled fires when no provider is enabled; locationTimeout fires after the
	 * forty-second wait.
	 */
	public void locationsDisabled();
	public void locationTimeout();
}
