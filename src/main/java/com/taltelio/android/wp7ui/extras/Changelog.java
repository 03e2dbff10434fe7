package com.taltelio.android.wp7ui.extras;

import android.content.Context;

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

	public static CloseListener closeListener;

	private final Context context;

	public Changelog(Context context) {
		this.context = context;
	}

	/** Shows the changelog under {@code title}. */
	public WPAlertDialog show(CharSequence title, CharSequence changes) {
		final WPAlertDialog dialog = new WPAlertDialog(context);
		dialog.setTitle(title);
		dialog.setPrimaryButton(context.getString(android.R.string.ok), new Changelog$1(this))
			.setMessage(changes);
		dialog.show();
		return dialog;
	}
}
