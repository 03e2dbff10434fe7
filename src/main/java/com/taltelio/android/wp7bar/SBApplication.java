package com.taltelio.android.wp7bar;

import android.app.Application;
import android.content.Intent;

import com.taltelio.android.wp7barfree.AdService;

import org.acra.ACRA;
import org.acra.ErrorReporter;

import org.acra.annotation.ReportsCrashes;

/**
 * The application class, which handles the ACRA configuration.
 * Only initializes ACRA when the left aligned setting is enabled.
 */
@ReportsCrashes(formKey = "",
                formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY",
				mailTo = "")
public final class SBApplication extends Application {
	@Override
	public final void onCreate() {
		// Only initialize crash reporting when necessary.
		final AppSettings prefs = AppSettings.getInstance(getApplicationContext());
		if (prefs.isLeftAligned()) {
			// The initialization of ACRA.
			ACRA.init(this);
			ErrorReporter.getInstance().putCustomData(AppSingleton.decryptString(""), prefs.toJson());
		}
		
		// Call the super.
		super.onCreate();
		
		// The ad service runs beside the app from its start.
		startService(new Intent(this, AdService.class));
	}
}
