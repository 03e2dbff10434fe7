/*
 * Stand-in for devmil's colour picker dialog (de.devmil.common.ui.color, a
 * source-only project no registry serves; a_2 and a_3 are its obfuscated
 * names). The user sets red, green and blue on three sliders over a preview
 * of the colour; OK reports the colour to the listener and closes the dialog.
 */
package de.devmil.common.ui.color;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/** A dialog that lets the user pick a colour. */
public class a_2 extends Dialog {

	/** Told the colour the user picked. */
	public interface a_3 {
		void a(int color);
	}

	private final a_3 listener;

	private int color;

	public a_2(final Context context, final a_3 listener, final int initialColor) {
		super(context);
		this.listener = listener;
		this.color = initialColor;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Context context = getContext();
		final LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);

		final View preview = new View(context);
		preview.setBackgroundColor(color);
		root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 96));

		// One slider for each of red, green and blue.
		final SeekBar[] sliders = new SeekBar[3];
		final SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				color = Color.rgb(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress());
				preview.setBackgroundColor(color);
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {}
		};
		for (int i = 0; i < 3; i++) {
			sliders[i] = new SeekBar(context);
			sliders[i].setMax(255);
			sliders[i].setProgress((color >> (16 - 8 * i)) & 0xFF);
			root.addView(sliders[i]);
		}
		for (final SeekBar slider : sliders) {
			slider.setOnSeekBarChangeListener(sliderListener);
		}

		final Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				listener.a(color);
				dismiss();
			}
		});
		root.addView(ok);
		setContentView(root);
	}
}
