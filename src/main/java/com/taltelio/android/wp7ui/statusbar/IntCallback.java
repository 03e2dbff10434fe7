/*
 * Callback interface that receives a single integer value when invoked.
 */
package com.taltelio.android.wp7ui.statusbar;

public interface IntCallback {
	public void onIntValue(int intValue);
}
