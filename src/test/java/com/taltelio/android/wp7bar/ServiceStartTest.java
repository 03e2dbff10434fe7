/*
 * Follows the bar services from their starting points. enableAndStartBarService queues start
 * intents, and the last one names a class that no service resolves to. Creating BarService or
 * AccessibleBarService runs the service step, then the StatusBarController, StatusBarManager and
 * FullscreenMonitor constructors, and ends in a NullPointerException in
 * FullscreenMonitor.updateMetrics. One shared helper checks both the failing frame and that chain,
 * and destroying BarService afterwards kills the process.
 */
package com.taltelio.android.wp7bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Process;

import com.taltelio.android.wp7barfree.AccessibleBarService;
import com.taltelio.android.wp7barfree.BarService;

/**
 * The bar service jobs from their starts: the start from home or boot, BarService and
 * AccessibleBarService created as Android does. Each runs into StatusBarController and
 * StatusBarManager and ends where FullscreenMonitor asks for the window service by its
 * hidden name (null here).
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

	/** Home and boot start the service by a class name joined with a hidden separator. */
	@Test
	public void startFromHomeNamesTheServiceThroughTheHiddenSeparator() {
		final Application app = RuntimeEnvironment.getApplication();
		AccessibleBarService.enableAndStartBarService(app);
		final List<Intent> started = new ArrayList<Intent>();
		// Drains every queued start; the last one is the bar service start checked below.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			started.add(i);
		final Intent start = started.get(started.size() - 1);
		// The class name is the package name and SIMPLE_NAME joined with nothing between them.
		assertEquals(app.getPackageName() + BarService.SIMPLE_NAME, start.getComponent().getClassName());
		// No service answers to that name, so Android creates none from this start.
		assertNull(app.getPackageManager().resolveService(start, 0));
	}

	@Test
	public void barServiceRunsIntoTheEngineAndStopsAtTheHiddenWindowService() {
		final ServiceController<BarService> controller = Robolectric.buildService(BarService.class);
		assertStopsInFullscreenMonitor(controller, "onCreate");
		// Shutdown: with no controller left, onDestroy ends the process.
		ShadowProcess.clearKilledProcesses();
		controller.destroy();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void accessibilityServiceRunsIntoTheEngineAndStopsAtTheHiddenWindowService() {
		assertStopsInFullscreenMonitor(Robolectric.buildService(AccessibleBarService.class), "initialize");
	}

	private static void assertStopsInFullscreenMonitor(final ServiceController<? extends Service> controller,
			final String serviceStep) {
		try {
			// create() must throw; reaching fail means creation got past the window service
			// lookup.
			controller.create();
			fail("the service was created");
		} catch (final NullPointerException e) {
			final StackTraceElement[] trace = e.getStackTrace();
			// The innermost frame must be updateMetrics, so a NullPointerException raised anywhere
			// else fails the test.
			assertEquals(FullscreenMonitor.class.getName() + ".updateMetrics",
					trace[0].getClassName() + "." + trace[0].getMethodName());
			// Joins the frames innermost first as "class.method " entries, so the expected chain
			// runs monitor, manager, controller, then the service step. The trailing spaces keep
			// one frame from matching the prefix of a longer name.
			final StringBuilder path = new StringBuilder();
			for (final StackTraceElement s : trace)
				path.append(s.getClassName()).append('.').append(s.getMethodName()).append(' ');
			// get() still returns the service instance after create threw, which gives the
			// concrete class for the last expected frame.
			final String service = controller.get().getClass().getName();
			assertTrue(path.toString(), path.indexOf(FullscreenMonitor.class.getName() + ".<init> "
					+ StatusBarManager.class.getName() + ".<init> "
					+ StatusBarController.class.getName() + ".<init> "
					+ service + "." + serviceStep + " ") >= 0);
		}
	}
}
