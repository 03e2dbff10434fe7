package com.taltelio.android.wp7ui.statusbar;

public interface IntValueProvider {
	
	/**
	 * @return the current integer value.
	 */
	public int getIntValue();
}
