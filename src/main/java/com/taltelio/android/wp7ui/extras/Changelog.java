/*
 * Shows the changes in a new WPAlertDialog with one OK button. OkClickListener dismisses the
 * dialog and then calls the static closeListener if one is set. Because that field is static, one
 * listener serves every Changelog.
 */
package com.taltelio.android.wp7ui.extras;

import android.content.Context;
import android.content.DialogInterface;

import com.taltelio.android.wp7ui.app.WPAlertDialog;

/**
 * The changelog dialog: a WP message box with the changes and an OK button
 * that closes it and tells {@link #closeListener}.
 */
public final class Changelog {

	/** Told when the user closes the changelog. */
	public interface CloseListener {
		void onClose();
	}

	/**
	 * Shared by all instances: the last listener set wins, and null means nobody is told.
	 */
	public static CloseListener closeListener;

	private final Context context;

	public Changelog(Context context) {
		this.context = context;
	}

	/** Shows the changelog under {@code title}. */
	public WPAlertDialog show(CharSequence title, CharSequence changes) {
		// Builds a new dialog on every call, so calling show twice opens two dialogs.
		final WPAlertDialog dialog = new WPAlertDialog(context);
		dialog.setTitle(title);
		dialog.setPrimaryButton(context.getString(android.R.string.ok), new OkClickListener(this))
			.setMessage(changes);
		dialog.show();
		return dialog;
	}

	/** The OK button: closes the dialog and tells {@link #closeListener}. */
	private static final class OkClickListener implements DialogInterface.OnClickListener {

		final Changelog changelog;
		OkClickListener(Changelog changelog){
			this.changelog = changelog;
		}
		
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			// The dialog is dismissed before the listener is told, so the listener runs with it
			// already closed.
			dialog.dismiss();
			if(Changelog.closeListener != null) Changelog.closeListener.onClose();
		}

	}
}
