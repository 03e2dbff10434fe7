/*
 * Carries one language code in a final field, set once in the constructor and returned as given.
 */
package com.taltelio.android.wp7ui.statusbar;

/**
 * Holds the input language code as read by the {@link LanguageStateMonitor}.
 */
public final class LanguageState {

	private final String language;

	public LanguageState(final String language) {
		this.language = language;
	}

	public final String getLanguage() {
		return language;
	}

}
