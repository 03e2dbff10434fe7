/*
 * Starts the manifest's Application and backup agent under Robolectric and checks what
 * SBApplication sets up. The ACRA configuration comes from its ReportsCrashes annotation, and the
 * ErrorReporter becomes the default uncaught-exception handler. The settings JSON is attached as
 * custom report data, and AdService is started. A second test shows that onCreate adds no custom
 * data once left alignment is off, and a third builds the backup agent named in the manifest.
 */
package com.taltelio.android.wp7bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.annotation.ReportsCrashes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.app.Application;
import android.app.Service;
import android.app.backup.BackupAgent;
import android.content.Intent;

import com.taltelio.android.wp7barfree.AdService;

/** App start (crash reporting, the ad service) and the backup agent, as Android creates them from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversAppStartTest {

	@Test
	public void applicationStartsCrashReportingAndTheAdService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof SBApplication);
		// assertSame requires the very annotation instance, so ACRA must be configured from
		// SBApplication's own annotation.
		assertSame(SBApplication.class.getAnnotation(ReportsCrashes.class), ACRA.getConfig());
		assertSame(ErrorReporter.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		// The settings ride along with each report (their key is hidden: "").
		assertEquals(AppSettings.getInstance(app).toJson(), ErrorReporter.getInstance().getCustomData(""));

		// The first queued started service must be the ad service; anything started ahead of it
		// during app creation fails this check.
		Intent ads = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(AdService.class.getName(), ads.getComponent().getClassName());
		// Building the service from the intent's class name proves the name resolves to a real
		// Service subclass, not just a matching string.
		Service started = Robolectric.buildService(Class.forName(ads.getComponent().getClassName()).asSubclass(Service.class), ads).create().get();
		assertTrue(started instanceof AdService);
	}

	@Test
	public void crashReportingStaysOffWhenTurnedOff() {
		Application app = RuntimeEnvironment.getApplication();
		AppSettings.getInstance(app).setLeftAligned(false);
		// The custom data is removed first so that the null check below depends only on this
		// onCreate call.
		ErrorReporter.getInstance().removeCustomData("");
		app.onCreate();
		assertNull(ErrorReporter.getInstance().getCustomData(""));
	}

	@Test
	public void backupAgentOfTheManifestIsCreated() throws Exception {
		// backupAgentName comes from the manifest-derived ApplicationInfo, so the test follows the
		// manifest entry rather than a fixed class.
		String agentName = RuntimeEnvironment.getApplication().getApplicationInfo().backupAgentName;
		BackupAgent agent = Robolectric.setupBackupAgent(Class.forName(agentName).asSubclass(BackupAgent.class));
		assertTrue(agent instanceof PreferencesBackupAgent);
	}
}
