/*
 * Builds a time picker from two endlessly scrolling lists, one of hour labels 1 to 12 and one of
 * minutes 0 to 59, plus a square toggle for the half of the day and a row of two buttons pinned to
 * the bottom. Both lists share one scroll listener. When scrolling stops, it reads the label
 * nearest the middle and calls selectHour or selectMinute, which scroll that label to the vertical
 * centre and then highlight the middle row. Selection needs laid-out rows, so it is deferred
 * through a Handler or a global layout listener until the list has children. The isPm flag and the
 * centred labels together form the value getTime returns and the state saved across restarts.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.Calendar;

import theme.Theme;
import drawable.DrawableFactory;

public class WPTimePicker extends RelativeLayout {
public static final String TAG =
	WPTimePicker.class.getSimpleName();
	
/**
 * Scrolls both lists to the current time after construction. Calendar.HOUR is 0 to 11, so noon or
 * midnight passes 0, which selectHour maps to the row labelled 12.
 */
private final Runnable initialScrollTask = new Runnable() {
	@Override
	public final void run() {
		selectHour(calendar.get(Calendar.HOUR));
		selectMinute(calendar.get(Calendar.MINUTE));
	}
};
	
	private static final
	LinearLayout.LayoutParams MATCH_WRAP_PARAMS =
	new LinearLayout.LayoutParams(
		LayoutParams.MATCH_PARENT,
		LayoutParams.WRAP_CONTENT);
	
	/**
	 * One instance is shared by both lists and the toggle: weight 33 each against the row's weight
	 * sum of 100, with pixel margins.
	 */
	private static final
	LinearLayout.LayoutParams WEIGHTED_ITEM_PARAMS =
	new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
	static {
		WEIGHTED_ITEM_PARAMS.weight = 33f;
		WEIGHTED_ITEM_PARAMS.gravity = 
			Gravity.CENTER;
		WEIGHTED_ITEM_PARAMS.setMargins(12, 4, 12, 4);
	}
	
	/**
	 * Pins the button row to the bottom of this RelativeLayout; pickerRow's 85-pixel bottom
	 * padding keeps the lists clear of it.
	 */
	private static final
	RelativeLayout.LayoutParams BOTTOM_PARAMS =
	new RelativeLayout.LayoutParams(
		LayoutParams.MATCH_PARENT,
		LayoutParams.WRAP_CONTENT);
	static {
		BOTTOM_PARAMS.addRule(ALIGN_PARENT_BOTTOM);
	}
	
	private static final
	LinearLayout.LayoutParams BUTTON_PARAMS =
	new LinearLayout.LayoutParams(
		LayoutParams.MATCH_PARENT,
		LayoutParams.WRAP_CONTENT);
	static {
		BUTTON_PARAMS.weight = 50f;
		BUTTON_PARAMS.setMargins(18, 12, 18, 12);
	}
	
	/**
	 * Static label arrays that every constructor call refills with the same values. HOURS holds 1
	 * to 12, so label h sits at index h - 1; MINUTES holds 0 to 59, each at its own index.
	 */
	private static final
	String[] HOURS = new String[12];
	
	private static final
	String[] MINUTES = new String[60];
	
	/**
	 * Handler() binds to the looper of the thread that creates it; being static, that is the
	 * thread that initializes this class.
	 */
	private static final
	Handler HANDLER = new Handler();
	
	private LoopAdapter<String> hourAdapter;
	private LoopAdapter<String> minuteAdapter;
	
	private LinearLayout pickerRow;
	private ListView hourList;
	private ListView minuteList;
	
	private SquareListItem meridiemView;
	
	private WPButtonView leftButton;
	private WPButtonView rightButton;
	
	private Calendar calendar;
	
	/**
	 * Starts true, but initViews overwrites it from the clock.
	 */
	private boolean isPm = true;
	
	private final OnClickListener meridiemClickListener =
	new OnClickListener() {
		@Override
		public final void onClick(View v) {
			// The text is chosen from the flag's value before it is toggled.
			meridiemView.setText(
				isPm ?
				StringDecoder.decode("") :
				StringDecoder.decode(""));
			isPm = !isPm;
		}
	};
	
	private final OnScrollListener scrollListener =
	new OnScrollListener() {
		@Override
		public final void onScrollStateChanged(AbsListView absView, int scrollState) {
			switch(scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					// Snap to the item closest to the middle of the list.
					LoopAdapter<?> adapter = absView.getAdapter() instanceof LoopAdapter<?> ?
							(LoopAdapter<?>)absView.getAdapter() : null;
					
					// Compares how far the first visible row's top and bottom lie from the list's
					// top edge. If the bottom is at least as far as the top (for example top -10,
					// bottom 90), the row above the centre is taken, otherwise the centre row;
					// with 5 children that is index 1 or 2.
					WPTimeListItem item = (WPTimeListItem)absView.getChildAt(0);
					
					int topAbs = Math.abs(item.getTop());
					int bottomAbs = Math.abs(item.getBottom());
					
					int middle = absView.getChildCount() / 2;
					int position = bottomAbs >= topAbs ? (middle - 1) : middle;
					
					// The chosen child's adapter position is turned back into its label and
					// parsed, so the hour list yields 1 to 12 and the minute list 0 to 59, the
					// forms selectHour and selectMinute take.
					int index =
					Integer.parseInt((String)adapter.getItem(absView.getPositionForView(
					absView.getChildAt(position))));
					
					// The shared listener tells the lists apart by adapter; any adapter other than
					// hourAdapter is handled as the minute list.
					if(hourAdapter.equals(adapter)) selectHour(index);
					else selectMinute(index);
					
					break;
				// When a drag starts, every visible row is reset to the default background and
				// text colour, clearing the highlight that the select methods put on the centre
				// row.
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					int count = absView.getChildCount();
					
					for(int i = 0; i < count; i++) {
						WPTextView child = (WPTextView)absView.getChildAt(i);
						child.setBackgroundDrawable(DrawableFactory.createBackground());
						child.setTextColor(Theme.textColor);
					} break;
				default:
					break;
			}
		}
		
		@Override
		public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
	
	public WPTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		calendar = Calendar.getInstance();
		
		for(int i = 0, l = HOURS.length; i < l; i++)
			HOURS[i] = Integer.toString(i + 1);
		
		for(int i = 0, l = MINUTES.length; i < l; i++)
			MINUTES[i] = Integer.toString(i);
		
		pickerRow = new LinearLayout(getContext());
		pickerRow.setLayoutParams(MATCH_WRAP_PARAMS);
		pickerRow.setOrientation(LinearLayout.HORIZONTAL);
		pickerRow.setWeightSum(100f);

		hourList = new ListView(getContext());
		hourList.setLayoutParams(WEIGHTED_ITEM_PARAMS);
		hourAdapter = new LoopAdapter<String>(getContext(), HOURS);
		hourList.setAdapter(hourAdapter);
		hourList.setBackgroundColor(Color.TRANSPARENT);
		hourList.setDivider(null);
		hourList.setDividerHeight(10);
		hourList.setOnScrollListener(scrollListener);
		
		pickerRow.addView(hourList);

		minuteList = new ListView(getContext());
		minuteList.setLayoutParams(WEIGHTED_ITEM_PARAMS);
		minuteAdapter = new LoopAdapter<String>(getContext(), MINUTES);
		minuteList.setAdapter(minuteAdapter);
		minuteList.setBackgroundColor(Color.TRANSPARENT);
		minuteList.setDivider(null);
		minuteList.setDividerHeight(10);
		minuteList.setOnScrollListener(scrollListener);
		
		pickerRow.addView(minuteList);
		
		meridiemView = new SquareListItem(getContext());
		meridiemView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18);
		// Reads the 24-hour clock to set the initial flag and toggle text; getTime shows how the
		// flag is read back.
		if(calendar.get(Calendar.HOUR_OF_DAY) >= 12) {
			isPm = false;
			meridiemView.setText(
				StringDecoder.decode(""));
		} else {
			isPm = true;
			meridiemView.setText(
				StringDecoder.decode(""));
		}
		meridiemView.setTextColor(Color.WHITE);
		meridiemView.setBackgroundColor(Theme.accentColor);
		meridiemView.setOnClickListener(meridiemClickListener);
		meridiemView.setLayoutParams(WEIGHTED_ITEM_PARAMS);
		pickerRow.addView(meridiemView);
		
		// Starts each list at its adapter offset, a multiple of the label count, so the first row
		// shows the first label before initialScrollTask runs.
		hourList.setSelection(hourAdapter.offset);
		minuteList.setSelection(minuteAdapter.offset);
		addView(pickerRow);
		
		LinearLayout bottomRow = new LinearLayout(getContext());
		bottomRow.setLayoutParams(BOTTOM_PARAMS);
		bottomRow.setOrientation(LinearLayout.HORIZONTAL);
		bottomRow.setWeightSum(100f);
		
		pickerRow.setPadding(0, 0, 0, 85);
		
		leftButton = new WPButtonView(getContext());
		leftButton.setLayoutParams(BUTTON_PARAMS);
		leftButton.setText(StringDecoder.decode(""));
		bottomRow.addView(leftButton);
		
		rightButton = new WPButtonView(getContext());
		rightButton.setLayoutParams(BUTTON_PARAMS);
		rightButton.setText(StringDecoder.decode(""));
		bottomRow.addView(rightButton);
		
		addView(bottomRow);
		
		// The 50 ms delay lets a first layout happen; selectHour and selectMinute also wait for
		// layout themselves if the lists are still empty.
		HANDLER.postDelayed(initialScrollTask, 50);
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(StringDecoder.decode(""), super.onSaveInstanceState());
		
		// The centred label is read at the last visible position minus half the child count. For
		// example, last visible offset + 4 with 5 children gives offset + 2, which is label 3 in
		// the hour list.
		bundle.putInt(StringDecoder.decode(""),
		Integer.parseInt(hourAdapter.getItem(
		hourList.getLastVisiblePosition() - (hourList.getChildCount()/2))));
		bundle.putInt(StringDecoder.decode(""),
		Integer.parseInt(minuteAdapter.getItem(
		minuteList.getLastVisiblePosition() - (minuteList.getChildCount()/2))));
		bundle.putBoolean(StringDecoder.decode(""), isPm);
		
		return bundle;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Expects the Bundle written by onSaveInstanceState; the super state is unwrapped from it
		// first.
		Bundle saved = (Bundle)state;
		super.onRestoreInstanceState(
			saved.getParcelable(StringDecoder.decode("")));
		
		// Selection is posted with the same 50 ms delay as at start-up, while the flag and toggle
		// text are restored at once.
		HANDLER.postDelayed(new Runnable() {
			@Override
			public final void run() {
				selectHour(saved.getInt(StringDecoder.decode("")));
				selectMinute(saved.getInt(StringDecoder.decode("")));
			}
		}, 50);
		
		isPm = saved.getBoolean(StringDecoder.decode(""));
		meridiemView.setText(isPm ?
			StringDecoder.decode("") :
			StringDecoder.decode(""));
	}
	
	/** Sets the listeners of the left and right buttons. */
	public final void setButtonListeners(OnClickListener left, OnClickListener right) {
		leftButton.setOnClickListener(left);
		rightButton.setOnClickListener(right);
	}
	
	/** The time the lists show, as hour of day (0-23) and minute. */
	public final int[] getTime() {
		// The % 12 turns label 12 into 0. For example, label 3 with isPm false gives 15, and label
		// 12 with isPm true gives 0.
		final int hour = Integer.parseInt(hourAdapter.getItem(
			hourList.getLastVisiblePosition() - (hourList.getChildCount()/2))) % 12;
		final int minute = Integer.parseInt(minuteAdapter.getItem(
			minuteList.getLastVisiblePosition() - (minuteList.getChildCount()/2)));
		// isPm is true while the morning is shown (see initViews).
		return new int[] { isPm ? hour : hour + 12, minute };
	}
	
	public final void selectHour(final int hour) {
		if(hourList != null && hourList.getChildCount() == 0) {
			// Not laid out yet: select once the list has its items.
			whenLaidOut(hourList, new Runnable() { public final void run() { selectHour(hour); } });
		} else if(hourList != null) {
			// Targets adapter position offset + hour - 1 (label 7 is at offset + 6) and aligns the
			// row's centre with the list's centre. With a list height of 500 and a row height of
			// 100, the row's top goes 200 pixels down.
			hourList.setSelectionFromTop(
					hourAdapter.offset + hour - 1,
					hourList.getHeight() / 2 - hourList.getChildAt(0).getHeight() / 2);
			hourList.requestLayout();
			hourList.invalidate();
			
			// The highlight is posted so it runs after the requested layout. It takes the middle
			// child, or the one above the middle when the count is even: 5 rows give index 2, and
			// 6 rows also give index 2.
			HANDLER.post(new Runnable() {
				@Override
				public final void run() {
					int count = hourList.getChildCount();
					int middle = count / 2;
					int position =  (count % 2 == 0) ? (middle - 1) : middle;
					
					WPTextView child = (WPTextView)hourList.getChildAt(position);
					child.setBackgroundColor(Theme.accentColor);
					child.setTextColor(Color.WHITE);
				}
			});
		}
	}
	
	public final void selectMinute(final int minute) {
		if(minuteList != null && minuteList.getChildCount() == 0) {
			// Not laid out yet: select once the list has its items.
			whenLaidOut(minuteList, new Runnable() { public final void run() { selectMinute(minute); } });
		} else if(minuteList != null) {
			// Minute labels equal their index, so the target is offset + minute with no -1;
			// centring works as in selectHour.
			minuteList.setSelectionFromTop(
					minuteAdapter.offset + minute,
					minuteList.getHeight() / 2 - minuteList.getChildAt(0).getHeight() / 2);
			minuteList.requestLayout();
			minuteList.invalidate();
			
			HANDLER.post(new Runnable() {
				@Override
				public final void run() {
					int count = minuteList.getChildCount();
					int middle = count / 2;
					int position =  (count % 2 == 0) ? (middle - 1) : middle;
					
					WPTextView child = (WPTextView)minuteList.getChildAt(position);
					child.setBackgroundColor(Theme.accentColor);
					child.setTextColor(Color.WHITE);
				}
			});
		}
	}
	
	// Runs the task after the first layout that gives the list its items.
	private static void whenLaidOut(final ListView list, final Runnable task) {
		list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public final void onGlobalLayout() {
				// Layouts that leave the list empty are skipped, and the listener is removed
				// before the task runs, so the task runs once.
				if(list.getChildCount() == 0) return;
				list.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				task.run();
			}
		});
	}
	
	public static final class SquareListItem extends WPTimeListItem {
		public SquareListItem(Context context) {
			super(context);
		}
		@Override
		protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// Measures both sides exactly to the smaller offered size, so the toggle is a square
			// that fits its cell; width 120 and height 80 give 80 by 80.
			int dimension = (width < height ? width : height);
			
			super.onMeasure(MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.EXACTLY));
		}
	}
	
	/**
	 * Cyclic adapter whose rows are time items showing the label text; a recycled row is reused
	 * and cast to WPTimeListItem.
	 */
	public static final class LoopAdapter<T> extends CyclicAdapter<T> {
		public LoopAdapter(Context context, T[] items) {
			super(context, items);
		}
		
		@Override
		public final View getView(int position, View view, ViewGroup parent) {
			WPTimeListItem item;
			
			if(view == null)
				item = new WPTimeListItem(getContext());
			else item = (WPTimeListItem)view;
			
			item.setText(((String)getItem(position)));
			return item;
		}
	}
	
	/**
     * <p>An ArrayAdapter which behaves like it had an infinite number
     * of elements. Useful to create circular lists.</p>
     */
	public static class CyclicAdapter<T> extends ArrayAdapter<T> {
	    public final static String TAG = CyclicAdapter.class.getSimpleName();
	    
	    private T[] items;
	
	    public final int size;
	    public final int offset;
	
	    public CyclicAdapter(Context context, T[] items) {
	        super(context, -1, items);
	
	        this.items = items;
	        this.size = items.length;
	        // offset is the largest multiple of size not above Integer.MAX_VALUE / 2, so position
	        // offset maps to items[0] and the list can scroll far either way; for 12 or 60 labels
	        // it is 1073741820. An empty array makes the % throw ArithmeticException.
	        offset = Integer.MAX_VALUE / 2 - ((Integer.MAX_VALUE / 2) % size);
	    }
	
	    @Override
	    public T getItem(int position) {
	        // Positions wrap with %, so position 1073741822 gives items[2] for both the 12- and
	        // 60-label arrays.
	        return items[position % size];
	    }
	
	    @Override
	    public int getCount() {
	        // Reports Integer.MAX_VALUE rows so the list has no reachable end, while getItem folds
	        // every position back into the array.
	        return Integer.MAX_VALUE;
	    }
	}

	/* Inner Classes */
	public static class WPTimeListItem extends WPTextView {
		public WPTimeListItem(Context context) {
			super(context);
			init();
		}
		public WPTimeListItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}
		
		private void init() {
			setBackgroundDrawable(DrawableFactory.createBackground());
			setTextSize(TypedValue.COMPLEX_UNIT_PT, 20f);
			setGravity(Gravity.BOTTOM);
			setTextColor(Theme.textColor);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// Unlike SquareListItem, takes the larger offered size for both sides; width 120 and
			// height 80 give 120 by 120.
			int dimension = (width > height ? width : height);
			
			super.onMeasure(MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.EXACTLY));
		}
	}
}
