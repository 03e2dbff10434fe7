/*
 * Draws a draggable thumb on the right edge of an AbsListView and uses it to jump through long
 * lists. The list forwards its scroll, size, touch and draw calls to this object. onScroll decides
 * whether the list is long enough and moves the thumb in proportion to the first visible item. A
 * press on the thumb schedules scrollTask, and moving past the touch slop starts dragging at once.
 * Dragging maps the thumb's fraction of its travel to an item, through the adapter's
 * SectionIndexer when there is one, and draws that section's label in a centred box. A state field
 * plus FadeRunnable on a Handler hides the thumb after idle time with a short slide-and-fade exit.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.SectionIndexer;
import gesture.DisplayConfig;

class FastScroller {
  public static final String TAG = FastScroller.class.getSimpleName();
  /**
   * Total items divided by visible items must reach this for the thumb to appear, e.g. 40 items
   * with 10 visible gives 4, so the list counts as scrollable.
   */
  private static int minPages = 4;
  private String sectionText;
  private RectF bounds;
  /**
   * Starts at -1 so the first onScroll with visible items always computes scrollable.
   */
  private int lastItemCount = -1;
  private Paint paint;
  private AbsListView view;
  private int state;
  private boolean pendingShow;
  private Drawable trackDrawable;
  private Drawable thumbDrawable;
  private int thumbW;
  private int thumbH;

  private boolean needsLayout;
  private int scrollbarWidth;
  private boolean scrollable;
  private int thumbTop;
  private boolean showingSection;

  private BaseAdapter adapter;
  /**
   * Y of the press inside the thumb, used by scrollTask and by the slop test on move.
   */
  float lastY;
  /**
   * True from scheduleDrag until cancelDrag or scrollTask runs, meaning a press on the thumb whose
   * delayed drag is still pending.
   */
  boolean dragging;
  /**
   * Cleared by scrollToSection and set again by onScroll, so a move only jumps the list again
   * after the previous jump has come back as a scroll.
   */
  private boolean updateOnScroll;

  private int lastFirstVisible;
  private SectionIndexer sectionIndexer;
  private Object[] sections;
  private Handler handler = new Handler();

  private int headerCount;
  private int touchSlop;
  private boolean targetsApi11;

  private FadeRunnable fadeRunnable;
  /**
   * Runs 180 ms after a press that stayed on the thumb, enters dragging and jumps there; the thumb
   * top is placed thumbH - 10 pixels above the press and clamped into the view, e.g. height 800,
   * thumbH 100, lastY 60 gives -30, clamped to 0, fraction 0.
   */
  private final Runnable scrollTask = new Runnable() {
    public void run() {
      startDragging();
	  int height = view.getHeight();
	  int y = (int)lastY - thumbH + 10;
	  if (y < 0) {
		  y = 0;
	  } else if (y + thumbH > height) {
		  y = height - thumbH;
	  }
	  thumbTop = y;
	  // The fraction is thumbTop over the travel height - thumbH, 0 at the top and 1 at the
	  // bottom.
	  scrollToSection((float)thumbTop / (height - thumbH));
      dragging = false;
    }
  };

  public FastScroller(Context context, AbsListView listView) {
    view = listView;
    Resources res = context.getResources();
    thumbDrawable = res.getDrawable(17302127);
    thumbW = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
    thumbH = context.getResources().getDimensionPixelSize(android.R.dimen.config_restrictedIconSize);
    needsLayout = true;
    trackDrawable = res.getDrawable(17302059);
    updateOnScroll = true;
    updateAdapter();
	scrollbarWidth = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
    bounds = new RectF();
    fadeRunnable = new FadeRunnable();
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setTextAlign(Paint.Align.CENTER);
    // The label box is a square of side scrollbarWidth, so the text takes half of it.
    paint.setTextSize(scrollbarWidth / 2);
	TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
    paint.setColor(a.getColorStateList(a.getIndex(0)).getDefaultColor());
    a.recycle();
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    // If layout has already happened the bounds are set now; otherwise the list must call
    // onSizeChanged later.
    if(view.getWidth() > 0 && view.getHeight() > 0)
      onSizeChanged(view.getWidth(), view.getHeight());
    state = STATE_NONE;
    touchSlop = DisplayConfig.get(context).getTouchSlop();
    targetsApi11 = context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.HONEYCOMB;
  }

  public final void setState(int state) {
    switch(state) {
      case STATE_NONE:
        handler.removeCallbacks(fadeRunnable);
        view.invalidate();
        break;
      case STATE_VISIBLE:
        // Bounds and alpha are reset only when coming from another state, and the case falls
        // through so both visible and dragging cancel a pending fade.
        if(this.state != STATE_VISIBLE)
          updateThumbBounds();
      case STATE_DRAGGING:
          handler.removeCallbacks(fadeRunnable);
          break;
      // Exit only invalidates the thumb's strip; draw keeps invalidating it until the fade ends.
      case STATE_EXIT:
          int width = view.getWidth();
          view.invalidate(width - thumbW, thumbTop, width, thumbTop + thumbH);
          break;
    }
    // The state is stored after the switch, so the visible check above sees the previous state.
    this.state = state;
  }

  public final int getState() {
    return state;
  }

  private void updateThumbBounds() {
    int width = view.getWidth();
    // The thumb's local top is 0; draw translates the canvas by thumbTop. 208 is the full alpha
    // that the fade also starts from.
    thumbDrawable.setBounds(width - thumbW, 0, width, thumbH);
    thumbDrawable.setAlpha(208);
  }

  final void hide() {
    setState(STATE_NONE);
  }

  public final void draw(Canvas canvas) {
    if(state == STATE_NONE)
      return;
    int y = thumbTop;
    int viewWidth = view.getWidth();
    FadeRunnable fade = fadeRunnable;
    int alpha = -1;
    // During exit the thumb slides right as alpha falls from 208, its left edge at viewWidth -
    // thumbW * alpha / 208, e.g. alpha 104 shows half its width.
    if(state == STATE_EXIT) {
      alpha = fade.getAlpha();
      // Opacity only drops in the second half, from 208 at alpha 104 to 0.
      if(alpha < 104)
        thumbDrawable.setAlpha(alpha * 2);
      int left = viewWidth - thumbW * alpha / 208;
      thumbDrawable.setBounds(left, 0, viewWidth, thumbH);
      // Makes the next onScroll restore the full thumb bounds.
      needsLayout = true;
    }

    canvas.translate(0, y);
    thumbDrawable.draw(canvas);
    canvas.translate(0, -y);

    if(state == STATE_DRAGGING && showingSection) {
      trackDrawable.draw(canvas);
      Paint paint = this.paint;
      float descent = paint.descent();
      RectF rectf = bounds;
      String text = sectionText;
      // Text is centred horizontally; its baseline sits a quarter of the box side below the box
      // centre, minus the descent.
      canvas.drawText(text, (int)(rectf.left + rectf.right) / 2, (int)(rectf.top + rectf.bottom) / 2 + scrollbarWidth / 4 - descent, paint);
    } else if(state == STATE_EXIT) {
      // Fade finished, so the thumb is hidden without drawing further frames.
      if(alpha == 0) {
        setState(STATE_NONE);
        return;
      }
      view.invalidate(viewWidth - thumbW, y, viewWidth, thumbH + y);
    }
  }

  final void onSizeChanged(int width, int height) {
    if(thumbDrawable != null)
      thumbDrawable.setBounds(width - thumbW, 0, width, thumbH);
    RectF rectf = bounds;
    // The label box is centred horizontally with its top at a tenth of the height, e.g. width 480,
    // height 800, side 100 gives left 190, right 290, top 80, bottom 180.
    rectf.left = (width - scrollbarWidth) / 2;
    rectf.right = rectf.left + scrollbarWidth;
	rectf.top = height / 10;
    rectf.bottom = rectf.top + scrollbarWidth;
    if(trackDrawable != null)
      trackDrawable.setBounds((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);
  }

  final void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Recomputed only when the item count changes, and never with zero visible items, which would
    // divide by zero.
    if(lastItemCount != totalItemCount && visibleItemCount > 0) {
      lastItemCount = totalItemCount;
      scrollable = totalItemCount / visibleItemCount >= minPages;
    }
    if(!scrollable) {
      if (state != STATE_NONE) {
    	setState(STATE_NONE);
      }
      return;
    }

    // The thumb follows the list only when there is something to scroll and no drag is running,
    // e.g. height 800, thumbH 100, first 30, total 100, visible 10 gives 700 * 30 / 90 = 233.
    if (totalItemCount - visibleItemCount > 0 && state != STATE_DRAGGING) {
      thumbTop = (view.getHeight() - thumbH) * firstVisibleItem / (totalItemCount - visibleItemCount);
      if (needsLayout) {
        updateThumbBounds();
        needsLayout = false;
      }
    }

    updateOnScroll = true;
    // Only a change of the first visible item shows the thumb; entering visible removes any
    // pending fade, so repeated scrolls push the 1.5 s fade back.
    if (firstVisibleItem != lastFirstVisible) {
      lastFirstVisible = firstVisibleItem;
      if (state != STATE_DRAGGING) {
        setState(STATE_VISIBLE);
        handler.postDelayed(fadeRunnable, 1500L);
      }
    }
  }

  final void restoreScrollable() {
    if(pendingShow)
      scrollable = true;
  }

  /**
   * Enters dragging, loads the adapter if needed, stops parents from stealing the gesture and
   * sends the list a cancel so it ends its own touch handling.
   */
  final void startDragging() {
      setState(STATE_DRAGGING);
      if(adapter == null && view != null)
        updateAdapter();
      if(view != null) {
        view.requestDisallowInterceptTouchEvent(true);
        view.reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
      }
      cancelTouch();
  }

  final boolean onInterceptTouchEvent(MotionEvent event) {
    switch(event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        // Returns false in every case so the list still receives the events.
        if(state > STATE_NONE && isInThumb(event.getX(), event.getY())) {
          lastY = event.getY();
          scheduleDrag();
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        cancelDrag();
        break;
    }
    return false;
  }

  final boolean onTouchEvent(MotionEvent event) {
    if(state == STATE_NONE)
      return false;
    boolean wasDrag = false;
    int action = event.getAction();
    // A press on the thumb claims the gesture at once but only schedules dragging, which starts
    // after the delay or on enough movement.
    if(action == MotionEvent.ACTION_DOWN) {
      if(isInThumb(event.getX(), event.getY())) {
        lastY = event.getY();
        scheduleDrag();
        if(adapter == null && view != null)
          updateAdapter();
        if(view != null) {
          view.requestDisallowInterceptTouchEvent(true);
          view.reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        }
        cancelTouch();
        wasDrag = true;
      }
    } else if (action == MotionEvent.ACTION_UP) {
      // Released before the delay with no move beyond the slop: jumps at once like scrollTask,
      // using the release Y.
      if (dragging) {
        startDragging();
		int height = view.getHeight();
        int y = (int)event.getY() - thumbH + 10;
        if(y < 0) {
          y = 0;
        } else if(y + thumbH > height) {
          y = height - thumbH;
        }
        thumbTop = y;
        scrollToSection((float)thumbTop / (height - thumbH));
        cancelDrag();
      }
      // After a drag, control goes back to the parent, the list reports idle and the thumb fades 1
      // s later.
      if(state == STATE_DRAGGING) {
        if(view != null) {
          view.requestDisallowInterceptTouchEvent(false);
          view.reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        }
        setState(STATE_VISIBLE);
        handler.removeCallbacks(fadeRunnable);
        handler.postDelayed(fadeRunnable, 1000L);
        wasDrag = true;
      }
    } else if(action == MotionEvent.ACTION_MOVE) {

      // Moving beyond the slop while a drag is pending starts dragging now and drops the delayed
      // task.
      if (dragging && Math.abs(event.getY() - lastY) > touchSlop) {
        setState(STATE_DRAGGING);
        if(adapter == null && view != null)
          updateAdapter();
        if(view != null) {
          view.requestDisallowInterceptTouchEvent(true);
          view.reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        }
        cancelTouch();
        cancelDrag();
      }

      if(state == STATE_DRAGGING) {
        int height = view.getHeight();
        int y = (int)event.getY() - thumbH + 10;
        if(y < 0) {
          y = 0;
        } else if(y + thumbH > height) {
          y = height - thumbH;
        }
        // Changes under 2 pixels are consumed without another jump.
        if (Math.abs(thumbTop - y) < 2) {
          wasDrag = true;
        } else {
          thumbTop = y;
          if (updateOnScroll) {
            scrollToSection((float)thumbTop / (height - thumbH));
          }
          wasDrag = true;
        }
      } else if (action == MotionEvent.ACTION_CANCEL) {
          cancelDrag();
      }
    }
    return wasDrag;
  }

  private boolean isInThumb(float x, float y) {
    // Hits only right of the thumb's left edge and within its vertical span, ends included.
    return((x > view.getWidth() - thumbW) && y >= thumbTop && y <= thumbTop + thumbH);
  }

  private void updateAdapter() {
    Adapter adapter = view.getCurrentAdapter();
    sectionIndexer = null;
    // The header count is added to every target so positions skip the list's headers.
    if(adapter instanceof HeaderViewListAdapter) {
      headerCount = ((HeaderViewListAdapter)adapter).getHeadersCount();
      adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
    }
    // For this adapter type it returns early, with sectionIndexer left null.
    if(adapter instanceof ExpandableListConnector)
      return;
    if(adapter instanceof SectionIndexer) {
      this.adapter = (BaseAdapter)adapter;
      sectionIndexer = (SectionIndexer)adapter;
      sections = sectionIndexer.getSections();
    } else {
      // Without an indexer the single-entry array makes scrollToSection take the plain
      // proportional path.
      this.adapter = (BaseAdapter)adapter;
      sections = new String[] {
        StringDecoder.decode("")
      };
    }
  }

  private void scrollToSection(float perc) {
    int count = view.getTotalItemCount();
    updateOnScroll = false;
    // An eighth of one item's share of the track, e.g. 100 items give 0.00125.
    float threshold = 1.0F / count / 8.0F;
    Object sections[] = this.sections;
    int labelIndex;
    if(sections != null && sections.length > 1) {
      int sectionCount = sections.length;
      // The section is picked by fraction of the section count, e.g. 26 sections at 0.5 gives 13;
      // a fraction of 1.0 is clamped to the last.
      int sectionIndex = (int)(sectionCount * perc);
      if(sectionIndex >= sectionCount)
        sectionIndex = sectionCount - 1;
      int sectionPos = sectionIndexer.getPositionForSection(sectionIndex);
      int nextIndex = sectionIndex + 1;
      int nextPos;
      if(sectionIndex < sectionCount - 1)
        nextPos = sectionIndexer.getPositionForSection(nextIndex);
      else
        nextPos = count;
      int prevIndex;
      // The section is empty: walk back to the nearest section that starts elsewhere.
      if(nextPos == sectionPos) {
        int lastPos = sectionPos;
        int searchIndex = sectionIndex;
        while(true) {
          if(searchIndex <= 0) {
            sectionPos = lastPos;
            labelIndex = sectionIndex;
            prevIndex = sectionIndex;
            break;
          }
          prevIndex = searchIndex - 1;
          int prevPos = sectionIndexer.getPositionForSection(prevIndex);
          if(prevPos != sectionPos) {
            sectionPos = prevPos;
            labelIndex = prevIndex;
            break;
          }
          if(prevIndex == 0) {
            sectionPos = prevPos;
            labelIndex = 0;
            prevIndex = sectionIndex;
            break;
          }
          searchIndex = prevIndex;
          lastPos = prevPos;
        }
      } else {
        prevIndex = sectionIndex;
        labelIndex = sectionIndex;
      }
      // Skip the following sections that start at the same position.
      int checkIndex = nextIndex + 1;
      while(checkIndex < sectionCount && sectionIndexer.getPositionForSection(checkIndex) == nextPos) {
        checkIndex++;
        nextIndex++;
      }
      // The target is interpolated between sectionPos and nextPos, e.g. sections at 0, 10, 20, 30
      // with 40 items and perc 0.3 give section 1, fractions 0.25 and 0.5, target 10 + 10 * 0.05 /
      // 0.25 = 12.
      float prevFraction = (float)prevIndex / sectionCount;
      float nextFraction = (float)nextIndex / sectionCount;
      int target;
      // Just past the start of a non-empty section the jump snaps exactly to its first item.
      if(prevIndex == sectionIndex && perc - prevFraction < threshold)
        target = sectionPos;
      else
        target = (int)((nextPos - sectionPos) * (perc - prevFraction) / (nextFraction - prevFraction)) + sectionPos;
      if(target > count - 1)
        target = count - 1;
      // ListView aligns the target item to the top; other views use scrollToPosition.
      if(view instanceof ListView) {
        ((ListView)view).scrollToPositionFromTop(target + headerCount, 0);
      } else {
        view.scrollToPosition(target + headerCount);
      }
    } else {
      // Without sections the position is the plain share, e.g. 200 items at 0.5 gives 100, clamped
      // to count - 1 at 1.0.
      int x = (int)(count * perc);
      if (x > count - 1)
        x = count - 1;
      if (view instanceof ListView) {
        ((ListView)view).scrollToPositionFromTop(x + headerCount, 0);
      } else {
        view.scrollToPosition(x + headerCount);
      }
      labelIndex = -1;
    }

    if(labelIndex >= 0)
    {
      String newText = sections[labelIndex].toString();
      sectionText = newText;
      // A label that is a single space hides the box.
      showingSection = (newText.length() != 1 || newText.charAt(0) != ' ') && labelIndex < sections.length;
    } else {
      showingSection = false;
    }
  }

  private void cancelTouch() {
    // A cancel sent to the list makes it drop the gesture it was tracking.
    MotionEvent event = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
    view.onTouchEvent(event);
    event.recycle();
  }

  private void cancelDrag() {
    view.removeCallbacks(scrollTask);
    dragging = false;
  }

  private void scheduleDrag() {
    dragging = true;
    // The 180 ms window separates a press and hold from a quick tap or an early move.
    view.postDelayed(scrollTask, 180L);
  }

  /**
   * The order of these values matters: onInterceptTouchEvent tests state > STATE_NONE.
   */
  private static final int STATE_NONE = 0;
  private static final int STATE_VISIBLE = 2;
  private static final int STATE_DRAGGING = 3;
  private static final int STATE_EXIT = 4;

  public final class FadeRunnable implements Runnable {

    long startTime;
    long duration;
    /**
     * Outside exit it returns full alpha; during exit it falls linearly from 208 to 0 over
     * duration, e.g. 100 ms into 200 gives 104.
     */
    final int getAlpha() {
      int alpha;
      if (FastScroller.this.getState() != STATE_EXIT) {
        alpha = 208;
      } else {
        long now = SystemClock.uptimeMillis();
        if(now > startTime + duration) {
          alpha = 0;
        } else {
          alpha = (int)(208L - (now - startTime) * 208L / duration);
        }
      }
      return alpha;
    }

    /**
     * The first run starts a 200 ms exit; later runs redraw while alpha remains or hide the thumb
     * once it reaches zero.
     */
    public final void run() {
      if (FastScroller.this.getState() != STATE_EXIT) {
        duration = 200L;
        startTime = SystemClock.uptimeMillis();
        FastScroller.this.setState(STATE_EXIT);
      } else {
        if(getAlpha() > 0) {
          view.invalidate();
        } else {
          setState(STATE_NONE);
        }
      }
    }

    public FadeRunnable() {
    }
  }

}
