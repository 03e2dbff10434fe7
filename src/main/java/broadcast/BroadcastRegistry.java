/*
 * Keeps receivers and their filters in two parallel lists under the instance lock. sendBroadcast
 * tests each filter against the intent's action, resolved type, scheme, data and categories, and
 * posts one delivery Runnable to the main looper for every match. getInstance creates one
 * registry, bound to the application context, on first use.
 */
package broadcast;

import java.util.ArrayList;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

/**
 * The app's in-process broadcast bus: the settings screens send on it and the
 * bar service listens. A broadcast reaches each registered receiver whose
 * filter matches it, on the main thread, after the sender returns.
 */
public final class BroadcastRegistry {
	private static BroadcastRegistry instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	/**
	 * Parallel to receivers: the filter at index i belongs to the receiver at index i, so every
	 * add and remove changes both lists together.
	 */
	private final ArrayList<IntentFilter> filters = new ArrayList<IntentFilter>();

	private BroadcastRegistry(Context context) {
		this.context = context;
	}

	public static synchronized BroadcastRegistry getInstance(Context context) {
		if (instance == null)
			instance = new BroadcastRegistry(context.getApplicationContext());
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.add(receiver);
		filters.add(filter);
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		// Walks from the end so that removing index i leaves the indices still to visit unchanged.
		// Every registration of the receiver is removed, duplicates included.
		for (int i = receivers.size() - 1; i >= 0; i--) {
			if (receivers.get(i) == receiver) {
				receivers.remove(i);
				filters.remove(i);
			}
		}
	}

	/** Sends the intent to every matching receiver; returns whether any matched. */
	public synchronized boolean sendBroadcast(final Intent intent) {
		boolean matched = false;
		for (int i = 0; i < receivers.size(); i++) {
			// IntentFilter.match returns a negative code when the intent does not match, so that
			// registration is skipped.
			if (filters.get(i).match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
					intent.getScheme(), intent.getData(), intent.getCategories(), "BroadcastRegistry") < 0)
				continue;
			final BroadcastReceiver receiver = receivers.get(i);
			matched = true;
			// Delivery is posted, so a receiver that unregisters after this call still gets the
			// intent. A receiver registered twice with matching filters gets it twice.
			handler.post(new Runnable() {
				public void run() {
					receiver.onReceive(context, intent);
				}
			});
		}
		return matched;
	}
}
