/*
 * Callback interface that receives a single boolean value when invoked.
 */
package com.taltelio.android.wp7ui.statusbar;

public interface BooleanCallback {
	
	public void onBooleanValue(boolean booleanValue);

}
