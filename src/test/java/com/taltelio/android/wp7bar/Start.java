/*
 * Launches one app component inside Robolectric from a plain main method. main passes its
 * arguments on through a system property, runs the single test, prints each failure with only the
 * app's own stack frames, and exits with 1 on failure. The test takes the class named in the first
 * argument, or else the launcher activity, and acts by kind. An activity is set up, its visible
 * texts are printed and its window is drawn to a PNG; a service is created and started once; a
 * receiver gets one intent. Started services and activities are then listed.
 */
package com.taltelio.android.wp7bar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start: runs the app the way Android does, under Robolectric (the host here).
 * No argument: the manifest's MAIN/LAUNCHER activity is created and resumed, the texts it
 * shows are printed and a picture of its window is written under target/.
 * A component's class name (and, for a receiver, an intent action) starts that one instead.
 * Run: mvn -q test-compile exec:java [-Dexec.args="CLASS [ACTION]"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	public static void main(String[] args) {
		// The test runs in Robolectric's own class loader: hand the arguments on as a property.
		System.setProperty("start.args", String.join(" ", args));
		// Makes Robolectric instrument the Android jars itself instead of loading preinstrumented
		// ones.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result r = new JUnitCore().run(Start.class);
		for (Failure f : r.getFailures()) {
			System.out.println("Stopped: " + f.getException());
			// Only frames whose class lies in the app's own package tree are printed, which keeps
			// framework frames out of the report.
			for (StackTraceElement at : f.getException().getStackTrace())
				if (at.getClassName().startsWith("com.taltelio"))
					System.out.println("\tat " + at);
		}
		// The exit code is 0 only when the test passed, so a calling script can check the result.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Trimming and splitting on runs of spaces turns an empty property into one empty element,
		// which leads to the launcher branch.
		String[] args = System.getProperty("start.args", "").trim().split(" +");
		String name;
		if (args[0].length() > 0) {
			name = args[0];
		} else {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
			// The first launcher activity found is used; with none, get(0) throws and the run
			// stops with that failure.
			name = found.get(0).activityInfo.name;
		}
		Class<?> c = Class.forName(name);
		System.out.println("Starting " + name);
		if (Activity.class.isAssignableFrom(c)) {
			Activity activity = Robolectric.buildActivity(c.asSubclass(Activity.class)).setup().get();
			// Runs posted main-thread work so that the printed texts and the picture show the
			// state after it.
			ShadowLooper.idleMainLooper();
			View root = activity.getWindow().getDecorView();
			printTexts(root);
			File png = new File("target/" + c.getSimpleName() + ".png");
			png.getParentFile().mkdirs();
			// Each dimension is at least 1 because createBitmap rejects a zero width or height,
			// which a window without a size would give.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: " + png.getPath() + (activity.isFinishing() ? " (the activity asked to finish)" : ""));
		} else if (Service.class.isAssignableFrom(c)) {
			// startCommand runs with no flags and start id 1, once, after create.
			Service service = Robolectric.buildService(c.asSubclass(Service.class)).create().startCommand(0, 1).get();
			ShadowLooper.idleMainLooper();
			System.out.println("Service created: " + service + "; stopped itself: " + Shadows.shadowOf(service).isStoppedBySelf());
			reportStarted(Shadows.shadowOf(app));
		} else if (BroadcastReceiver.class.isAssignableFrom(c)) {
			// The action is the second argument, or null when there is none; the intent carries no
			// extras.
			Intent intent = new Intent(args.length > 1 ? args[1] : null);
			((BroadcastReceiver) c.getDeclaredConstructor().newInstance()).onReceive(app, intent);
			ShadowLooper.idleMainLooper();
			reportStarted(Shadows.shadowOf(app));
		} else {
			System.out.println("Not an activity, service or receiver: " + name);
		}
	}

	private static void reportStarted(ShadowApplication shadow) {
		Intent started;
		// Services are listed first, then activities, and each queue is drained completely.
		while ((started = shadow.getNextStartedService()) != null)
			System.out.println("Started service: " + started.getComponent());
		while ((started = shadow.getNextStartedActivity()) != null)
			System.out.println("Started activity: " + started.getComponent());
	}

	private static void printTexts(View view) {
		// An invisible or gone view is skipped together with its whole subtree, so hidden texts
		// are never printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
