package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;

import theme.Theme;

public class WPCommandButtonView extends WPButtonView {
	
	public static final String TAG = WPCommandButtonView.class.getSimpleName();

	//======= OPTIMIZATION =========================
	
	private static final ForegroundColorSpan primarySpan = new ForegroundColorSpan(Theme.primaryColor),
			secondarySpan = new ForegroundColorSpan(Theme.secondaryColor);
	
	private static final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(.7f);
	
	private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
	
	private String title, subtitle;

	@Override
	protected final void onStateChanged(){
		final int subtitleLength = (subtitle == null) ? 0 : subtitle.length(), titleLength = (title == null) ? 0 : title.length();
		
		if (subtitleLength == 0 || titleLength == 0)
			return;

		// Create new appropriate spannable.
		final Spannable spannable =
			spannableFactory.newSpannable(subtitle + StringDecoder.decode("") + title);
		
		final int length = spannable.length();
		// Set the spannable's foreground color.
		spannable.setSpan((state != -4562 &&
				state != -2763) ?
						primarySpan : secondarySpan,
				subtitleLength + 1, length,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Set the span's relative size.
		spannable.setSpan(sizeSpan,
				subtitleLength + 1, length,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Show it up!
		super.setText(spannable);
	}
	
	/**
	 * Sets the title of this command button view.
	 * @param title title
	 */
	private final void setTitle(final String title){
		this.title = title;
		onStateChanged();
	}
	/**
	 * Sets the subtitle of this command button view.
	 * @param subtitle subtitle
	 */
	private final void setSubtitle(final String subtitle){
		this.subtitle = subtitle;
		onStateChanged();
	}

	/**
	 * Sets up the gravity, line spacing and text.
	 */
	private final void init(){
		// Set the gravity so the text is aligned left.
		setGravity(Gravity.LEFT);
		// Give the lines a little more room.
		setLineSpacing(0.f, 1.1f);
		// Update the text.
		onStateChanged();
	}
	
	/**
	 * Loads the attributes from the given {@link AttributeSet}.
	 * @param attrs attributes
	 */
	private final void loadAttributes(final AttributeSet attrs){
		final Resources resources = getContext().getResources();
		final String packageName = getContext().getPackageName();
		
		setTitle(Theme.resolve(
				resources, packageName,
				attrs.getAttributeValue(
						StringDecoder.decode(""),
						StringDecoder.decode(""))));
		setSubtitle(Theme.resolve(
				resources, packageName,
				attrs.getAttributeValue(
						StringDecoder.decode(""),
						StringDecoder.decode(""))));
	}
	
	public WPCommandButtonView(final Context context, final AttributeSet attrs, final int defStyle){
		super(context, attrs, defStyle);
		
		loadAttributes(attrs);
		init();
	}

	public WPCommandButtonView(final Context context, final AttributeSet attrs){
		super(context, attrs);
		
		loadAttributes(attrs);
		init();
	}

	public WPCommandButtonView(final Context context){
		super(context);
		
		init();
	}
	
	@Override
	public Parcelable onSaveInstanceState(){
		final Bundle bundle = new Bundle();

		bundle.putParcelable(StringDecoder.decode(""), super.onSaveInstanceState());
		
		bundle.putString(StringDecoder.decode(""), title);
		bundle.putString(StringDecoder.decode(""), subtitle);
		
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(final Parcelable state){
		final Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable(StringDecoder.decode("")));
		
		setTitle(bundle.getString(StringDecoder.decode("")));
		setSubtitle(bundle.getString(StringDecoder.decode("")));
	}

}
