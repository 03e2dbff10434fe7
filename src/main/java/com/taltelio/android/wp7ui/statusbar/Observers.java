/*
 * Provides a base for status observers that push a value of type T to weakly held listeners. A
 * subclass implements onAttach to register with its sources, then sets value before calling
 * super.notifyListeners. Updates are posted to a Handler, so listeners run on that handler's
 * thread. The dirty flag records whether the sources are registered: attach calls onAttach, while
 * detach and invalidate clear the flag so the next attach registers again.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Observers<T> {
	
	protected static String TAG = Observers.class.getSimpleName();
	
	/**
	 * Listeners are not kept alive by the observer. A cleared reference is skipped when notifying
	 * but keeps its slot until removeListener matches it.
	 */
	protected final List<WeakReference<Listener<T>>> listeners = 
			Collections.synchronizedList(
					new ArrayList<WeakReference<Listener<T>>>());
	
	protected T value;
	
	protected boolean enabled = true;
	/**
	 * False means the sources are not registered. Subclasses register only while it is false.
	 */
	protected boolean dirty = false;
	/**
	 * Bound to the looper of the thread that constructs the observer, and Handler() throws on a
	 * thread without one.
	 */
	protected final Handler handler = new Handler();
	
	protected final Runnable updateRunnable = new Runnable() {
		
		@Override
		public final void run() {
			notifyListeners();
		}
		
	};
	
	public static interface Listener<T> {
		public void onUpdate(final T value);
	}
	
	public synchronized void attach(
			final Observers.Listener<T> listener) {
		// Attaching the same listener twice adds two entries. removeListener drops only the first
		// match.
		listeners.add(new WeakReference<Observers.Listener<T>>(listener));
		
		onAttach();
		
		// Every attach posts an update, so the new listener gets a value and every existing
		// listener gets one too.
		scheduleUpdate();
	}
	
	public synchronized void detach(
			final Observers.Listener<T> listener) {
		removeListener(listener);
		dirty = false;
	}
	
	public final synchronized boolean removeListener(
			final Observers.Listener<T> listener) {
		
		// Matching is by identity (==), not by equals.
		if (listener == null) return false;
		
		for (final WeakReference<Observers.Listener<T>> ref : listeners)
			if (ref.get() == listener) return listeners.remove(ref);
		return false;
	}
	
	protected abstract void onAttach();
	
	protected synchronized void notifyListeners() {
		if (this == null) {
			detach(null);
		} else {
			// The size is read once before the loop. A listener whose reference was cleared is
			// skipped.
			final int size = this.listeners.size();
			for (int i = 0; i < size; i++) {
				final Listener<T> listener = 
						this.listeners.get(i).get();
					if (listener != null) listener.onUpdate(this.value);
			}
		}
	}
	
	public final synchronized void invalidate() {
		dirty = false;
	}
	
	/**
	 * Marks all observers that have already been
	 * initialized so that they register again on their next attach.
	 */
	public static final void invalidateAll(
			final Context context) {
		
		// A null context leaves every flag unchanged.
		if (context != null) {
			final ArrayList<Observers<?>> observers = 
					new ArrayList<Observers<?>>();
			
			// getInstance is called only after isInitialized, since ClockStatus.getInstance
			// constructs, registers and starts a new instance when none exists.
			if (BatteryMonitor.isInitialized()) 
				observers.add(BatteryMonitor.getInstance(context));
			if (BluetoothStatus.isInitialized()) 
				observers.add(BluetoothStatus.getInstance(context));
			if (SignalStrengthMonitor.isInitialized()) 
				observers.add(SignalStrengthMonitor.getInstance(context));
			if (RingerStateMonitor.isInitialized()) 
				observers.add(RingerStateMonitor.getInstance(context));
			if (ClockStatus.isInitialized()) 
				observers.add(ClockStatus.getInstance(context));
			if (WifiStatusMonitor.isInitialized()) 
				observers.add(WifiStatusMonitor.getInstance(context));
			if (LanguageStateMonitor.isInitialized()) 
				observers.add(LanguageStateMonitor.getInstance(context));
			if (LocationStateMonitor.isInitialized()) 
				observers.add(LocationStateMonitor.getInstance(context));
			if (SettingsStateMonitor.isInitialized()) 
				observers.add(SettingsStateMonitor.getInstance(context));
			
			for(final Observers<?> current : observers) {
				if (current != null) {
					// Only clears dirty. Nothing is unregistered until the next attach
					// re-registers.
					current.invalidate();
				}
			}
		}
		
	}
	
	protected final void scheduleUpdate() {
		// Each post queues its own run, so two quick calls notify listeners twice.
		handler.post(updateRunnable);
	}
	
	public final void setEnabled(final boolean enabled) {
		// The base class never reads this. ClockStatus's receiver acts only while it is true.
		this.enabled = enabled;
	}
	
}
