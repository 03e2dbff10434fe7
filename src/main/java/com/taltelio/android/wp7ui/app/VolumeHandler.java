/*
 * Shows the current volume in a popup pinned to the top of the screen and hides it again after
 * five seconds. VolumeHandler owns one VolumePopup, and toggle switches it on or off using the
 * popup's visible flag. VolumePopup builds a fresh PopupWindow holding a VolumeTextView on each
 * show, then drops it on hide. It reads the level from AudioManager, using the music stream while
 * music plays and the ring stream otherwise.
 */
package com.taltelio.android.wp7ui.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.taltelio.android.wp7ui.widget.WPTextView;
import theme.Theme;

/**
 * Shows and hides a popup with the current stream volume.
 */
public final class VolumeHandler extends Handler {
	public static final String TAG = VolumeHandler.class.getSimpleName();
	
	private final VolumePopup popup;
	
	private final Context context;
	
	public VolumeHandler(Context context){
		this.context = context;
		this.popup = new VolumePopup(this.context);
	}
	
	/**
	 * Posting this runnable to the handler runs toggle on the handler's thread.
	 */
	private final Runnable toggleRunnable = new Runnable(){
		@Override
		public final void run(){
			toggle();
		}
	};
	
	public final void toggle(){
		if(popup.isVisible()){
			popup.hide();
		} else {
			popup.show();
		}
	}
	
	private static final class VolumePopup implements PopupWindow.OnDismissListener {
		public static final String TAG = VolumePopup.class.getSimpleName();
		private final AudioManager audioManager;
		private Context context;
		private VolumeTextView volumeText;
		private boolean visible;
		private PopupWindow popupWindow;
		private LinearLayout layout;
		/**
		 * Created with no Looper argument, so it binds to the constructing thread's looper, and
		 * hideRunnable runs on that thread.
		 */
		private final Handler handler = new Handler();
		private final Runnable hideRunnable = new Runnable(){
			@Override
			public final void run(){
				hide();
			}
		};
		
		public VolumePopup(Context context){
			this.context = context;
			this.audioManager = (AudioManager)this.context.getApplicationContext()
					.getSystemService(WPAlertDialog.decryptString(""));
		}
		
		/**
		 * A second show while the window exists only pushes the auto-hide back by five seconds;
		 * the layout and view are built only when popupWindow is null.
		 */
		public final synchronized void show(){
			if(popupWindow != null){
				resetHideTimer();
			} else {
				visible = true;
				layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layout.setPadding(12, 12, 12, 12);
				volumeText = new VolumeTextView(context);
				volumeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
				// Runs after volumeText is assigned, because updateVolume does nothing while
				// volumeText is null.
				updateVolume();
				layout.addView(volumeText);
				
				popupWindow = new PopupWindow(layout,
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,
						false);
				popupWindow.setBackgroundDrawable(new ColorDrawable(Theme.backgroundColor));
				popupWindow.setOutsideTouchable(true);
				popupWindow.setOnDismissListener(this);
				popupWindow.showAtLocation(layout, Gravity.TOP, 0, 0);
				resetHideTimer();
			}
		}
		
		private void resetHideTimer(){
			// Removing any pending hide first keeps exactly one hide queued, so repeated calls
			// extend the timeout rather than stacking hides.
			handler.removeCallbacks(hideRunnable);
			handler.postDelayed(hideRunnable, 5000);
		}
		
		@Override
		public final void onDismiss(){
			// hide clears visible before calling dismiss, so a dismiss it starts lands here with
			// visible false and does not recurse. An outside-touch dismiss arrives with visible
			// true, and hide then nulls popupWindow so the next show rebuilds it.
			if(visible){
				hide();
			}
		}
		
		public final void updateVolume(){
			if(volumeText != null){
				resetHideTimer();
				// Both reads pick the stream with isMusicActive, so the current and maximum values
				// normally describe the same stream.
				volumeText.setVolume(audioManager.getStreamVolume(
						audioManager.isMusicActive() ?
								AudioManager.STREAM_MUSIC : AudioManager.STREAM_RING));
				volumeText.setMaxVolume(audioManager.getStreamMaxVolume(
						audioManager.isMusicActive() ?
								AudioManager.STREAM_MUSIC : AudioManager.STREAM_RING));
			}
		}
		
		public final synchronized void hide(){
			visible = false;
			if(popupWindow != null){
				popupWindow.dismiss();
				popupWindow = null;
			}
		}
		
		public final boolean isVisible(){
			return visible;
		}
	}
	
	private static final class VolumeTextView extends WPTextView {
		public static final String TAG = VolumeTextView.class.getSimpleName();
		private int volume, maxVolume;
        private static final ForegroundColorSpan lowColorSpan = 
        		new ForegroundColorSpan(Color.rgb(0, 11, 255));
        private static final ForegroundColorSpan highColorSpan = 
        		new ForegroundColorSpan(Color.rgb(255, 176, 0));
        private static final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.4f);
        private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
		
		public VolumeTextView(Context context){
			super(context);
		}
		
		private void updateText(){
			String current = Integer.toString(volume);
			// The prefix depends on whether the value has one or two digits; 7 and 12 take
			// different prefixes.
			current = ((this.volume < 10 ?
					WPAlertDialog.decryptString("")
       			 :
       				WPAlertDialog.decryptString(""))
   				+ current);
			String max = Integer.toString(maxVolume);
			max = ((maxVolume < 10 ?
					WPAlertDialog.decryptString("")
					:
				    WPAlertDialog.decryptString(""))
			    + max);
			final String volumeText = current
					+ WPAlertDialog.decryptString("") + max;
			Spannable volumeSb = spannableFactory.newSpannable(volumeText);
        	final int length = volumeSb.length();
        	// i marks where the current-volume part ends. Characters 0 to i get highColorSpan, and
        	// the rest (separator and maximum) get lowColorSpan and are drawn at 0.4 of the text
        	// size.
        	final int i = current.length();
            volumeSb.setSpan(lowColorSpan, i, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            volumeSb.setSpan(highColorSpan, 0, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            volumeSb.setSpan(sizeSpan, i, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            super.setText(volumeSb);
    	}
		
		public final void setVolume(int volume){
			// Each setter rebuilds the text, so between setVolume and setMaxVolume the text pairs
			// the new volume with the old maximum.
			this.volume = volume;
			updateText();
    	}
		
		public final void setMaxVolume(int maxVolume){
			this.maxVolume = maxVolume;
    		updateText();
    	}
		
		@Override
		public final Parcelable onSaveInstanceState(){
			// Bundles the parent's state with both ints, the form onRestoreInstanceState casts
			// back.
			final Bundle b = new Bundle();
			b.putParcelable(WPAlertDialog.decryptString(""), super.onSaveInstanceState());
			b.putInt(WPAlertDialog.decryptString(""), this.volume);
			b.putInt(WPAlertDialog.decryptString(""), this.maxVolume);
			return b;
		}
		
		@Override
		public final void onRestoreInstanceState(Parcelable parcelable){
			final Bundle b = (Bundle) parcelable;
			super.onRestoreInstanceState(b.getParcelable(WPAlertDialog.decryptString("")));
			// Restoring through the setters rebuilds the spanned text, not just the fields.
			this.setVolume(b.getInt(WPAlertDialog.decryptString("")));
			this.setMaxVolume(b.getInt(WPAlertDialog.decryptString("")));
		}
	}
}
