/*
 * Callbacks for selected-kiosk changes, connection errors with a code, and selection-state
 * changes.
 */
package com.lanvarel.android.adapter;

public interface KioskSelectedListener {
	void selectedKioskChanged();
	void selectedKioskConnectionError(int errorCode);
	void kioskSelectionStateChanged();
}
