/*
 * Stand-in for the platform's android.app.IActivityWatcher, a binder interface
 * removed from Android (absent from SDK 35). Only the members the app uses:
 * the top-activity callbacks and an abstract Stub that is a Binder.
 */
package android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Callbacks from the activity service when the top activity changes. */
public interface IActivityWatcher extends IInterface {

	/** Called when the activity with the given id is resuming to the top. */
	void activityResuming(int activityId) throws RemoteException;

	/** Called when the system dialogs are closing for the given reason. */
	void closingSystemDialogs(String reason) throws RemoteException;

	/** Local-side base of an {@link IActivityWatcher}. */
	abstract class Stub extends Binder implements IActivityWatcher {
		/**
		 * Unlike an AIDL-generated Stub, there is no onTransact here, so binder calls never reach
		 * the callbacks.
		 */
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
