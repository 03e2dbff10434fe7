package com.taltelio.android.wp7ui.extras;

import android.content.DialogInterface;

final class Changelog$1 implements DialogInterface.OnClickListener {

	final Changelog changelog;
	Changelog$1(Changelog changelog){
		this.changelog = changelog;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if(Changelog.closeListener != null) Changelog.closeListener.onClose();
	}

}
