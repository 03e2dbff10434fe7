/*
 * Resets static state before each test through a Robolectric lifecycle plugin. It nulls static
 * fields named instance by reflection, so renaming those fields breaks it. It also stops running
 * animations and clears the theme palette through the live lists Theme returns. The dark flag and
 * the accent are not reset here.
 */
package com.taltelio.android.wp7bar;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import com.nineoldandroids.animation.ValueAnimator;

import broadcast.BroadcastRegistry;

/**
 * Before each test: the app's singletons, the theme's palette and running animations start
 * afresh. Robolectric makes a new application for each test but keeps the classes, so a
 * singleton would hold the last test's context and settings.
 */
public class FreshStatics implements TestEnvironmentLifecyclePlugin {
	@Override
	public void onSetupApplicationState() {
		ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
		ReflectionHelpers.setStaticField(BroadcastRegistry.class, "instance", null);
		ValueAnimator.clearAllAnimations();
		// Clearing the lists works because getColors and getColorNames return the live lists
		// rather than copies.
		theme.Theme.getColors().clear();
		theme.Theme.getColorNames().clear();
	}
}
