/*
 * Shows a slide show of bitmaps pulled from an ImageSource, moving each new image in from a random
 * side. A single-thread scheduler fires every interval+duration ms and posts this Runnable to the
 * UI thread, where run() starts a Scroller-driven slide unless paused or at the end without
 * looping. computeScroll() turns the scroller position into the offsets onDraw() uses for the
 * current and next bitmaps, and advances index when the scroll finishes. pause() and resume() stop
 * and recreate the scheduler, driven by detaching, window visibility and instance-state save and
 * restore.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The WPSlidingImageView implementation.
 * <p>
 * Needs an <code>ImageSource</code> to work properly.
 */
public class WPSlidingImageView extends View implements Runnable { 
	
    private static final String TAG = WPSlidingImageView.class.getSimpleName();
	
    /** Interval between view changes. */
    private int interval = 10000;
    
    /** Duration of view transitions. */
    private int duration = 600;
    
    /** Index of transitioning images from the ImageSource list. */
    private int index = 0;
    
    /** Interface for getting the next images for the transition.*/ 
    private ImageSource images;
    
    /** Optional slide listener. */
    private SlideListener listener;
    
    /** True if the slide show is transitioning. */
    private boolean sliding = false;
    
    /** True for the slide show to loop. */
    private boolean loop = true;        
    
    /** True if the slide show is paused. */
    private boolean paused = false;
    
    /**
     * Chooses the side each slide comes from.
     */
    private final Random random = new Random();
    
    private final Paint paint = new Paint();
    
    /**
     * Moves an offset from 0 to plus or minus the view width or height over duration ms;
     * computeScroll() polls it.
     */
    private Scroller scroller;
    
    /**
     * Null while paused; recreated by restartTimer().
     */
    private ScheduledExecutorService scheduler;    
    /** Direction of the current slide, 0 to 3. */
    private int direction;
    /**
     * Bitmaps held for the length of one slide; onDraw() clears both when no slide runs, so the
     * next slide fetches fresh ones.
     */
    private Bitmap currentBitmap;
    private Bitmap nextBitmap;
    /**
     * Draw offsets in pixels, set by computeScroll() and reset to 0 when a slide ends.
     */
    private int currentX = 0;
    private int currentY = 0;
    private int nextX = 0;
    private int nextY = 0;
    /**
     * Measured size captured at each slide start and used by computeScroll() for the rest of that
     * slide.
     */
    private int viewWidth;
    private int viewHeight;
    
    /**
     * Reads optional XML attributes; a missing interval or duration gives -1, which keeps the
     * field's default. Each accepted value restarts the timer so its period, interval+duration,
     * uses the new value.
     */
    public WPSlidingImageView(Context context, AttributeSet attrs) {
		super( context, attrs );

		// Grab attributes from XML.
        int interval = attrs.getAttributeResourceValue( StringDecoder.decode(""), StringDecoder.decode(""), -1 );

        if (interval >= 0) {
            this.interval = interval;
            
            // Call restartTimer() when the interval is changed.
            restartTimer();
        }
        
        boolean loop = attrs.getAttributeBooleanValue( StringDecoder.decode(""), StringDecoder.decode(""), true );
        // The field starts true, so only a false attribute changes it.
        if( this.loop != loop ) {
        	this.loop = loop;
        	if( loop ) 
        		resume();

        }
            
        int duration = attrs.getAttributeIntValue( StringDecoder.decode(""), StringDecoder.decode(""), -1);

        if( duration >= 0 ) {
            this.duration = duration;
            restartTimer();
        }
        
        // Anti-aliasing and bitmap filtering for the drawn images.
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        scroller = new Scroller(getContext());
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Starts the timer even when no attribute was set; with the defaults the first tick comes
        // after 10000+600 = 10600 ms.
        restartTimer();
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	// Stops the scheduler thread so it no longer posts to a detached view.
    	pause();
    }
    
    @Override
    protected void onWindowVisibilityChanged( int visibility ) {
    	super.onWindowVisibilityChanged( visibility );
    	
    	// Other visibility values leave the timer as it is.
    	if( visibility == View.VISIBLE )
    		resume();
    }
    
    /**
     * Restart the timer, allowing images in the queue to change after
     * set intervals based on the interval you've provided.
     */
    private void restartTimer(){
        // Shutting the old scheduler down before replacing it keeps only one timer ticking.
        if( scheduler != null )
            scheduler.shutdownNow();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Each tick slides on the UI thread, which draws and scrolls.
        scheduler.scheduleAtFixedRate( new Runnable() {
            public void run() { post( WPSlidingImageView.this ); }
        }, interval + duration, interval + duration, TimeUnit.MILLISECONDS );
    }
    
    /**
     * Runs on the UI thread once per tick. With the defaults a tick comes every 10600 ms and the
     * slide lasts 600 ms, so each image rests for 10000 ms.
     */
    public void run() {
        // A tick can still arrive after pause(); this shuts that timer down too.
        if( paused ){
            if( scheduler != null ){
                scheduler.shutdownNow();
                scheduler = null;
            }
        } else if (images == null) {
            // No image source yet: nothing to slide.
        } else if (index + 1 < images.getCount()) {
            // Another image remains after index.
            startSlide();
        } else if (loop) {
            // At the last image with looping on, slide anyway; computeScroll() wraps index to 0.
            startSlide();
        } else if( !loop ){
            // At the last image without looping, the timer stops until resume().
            pause();
        }
    }
    
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset() && sliding) {
            // Slide finished: zero the offsets so onDraw() draws one image at the origin, then
            // advance index.
            if ((scroller.getCurrX() == scroller.getFinalX())
                    && (scroller.getCurrY() == scroller.getFinalY())) {
                sliding = false;
                currentX = currentY = nextX = nextY = 0;
                // With 3 images, index 2 wraps to 0 only if loop is true; otherwise it stays 2.
                if (index + 1 < images.getCount()) {
                    index = index + 1;
                } else if (loop) {
                    index = 0;
                }
                if (this.listener != null) {
                    this.listener.onSlideEnd(index);
                }
            } else {
                // The current bitmap follows the scroll offset and the next one sits a full view
                // size behind it. With width 480, direction 0 and scroll at 120, current is at
                // x=120 and next at -360, so the next image enters from the left.
                switch (direction) {
                    case 0: {
                        currentX = scroller.getCurrX();
                        nextX = scroller.getCurrX() - this.viewWidth;
                        break;
                    }
                    case 1: {
                        currentX = scroller.getCurrX();
                        nextX = this.viewWidth + scroller.getCurrX();
                        break;
                    }
                    case 2: {
                        currentY = scroller.getCurrY();
                        nextY = scroller.getCurrY() - this.viewHeight;
                        break;
                    }
                    case 3: {
                        currentY = scroller.getCurrY();
                        nextY = this.viewHeight + scroller.getCurrY();
                        break;
                    }
                }
                // Requests another frame, which calls computeScroll() again.
                postInvalidate();
            }
        }
    }
    
    /**
     * Begins one transition: sets sliding, tells the listener the index being left, and starts the
     * scroller toward the side chosen by direction.
     */
    private void startSlide() {
        this.sliding = true;
        if (this.listener != null) {
            this.listener.onSlideStart(index);
        }
        
        // 0 and 1 slide horizontally, 2 and 3 vertically.
        direction = random.nextInt(4);
        int startX = 0;
        int startY = 0;
        this.viewWidth = this.getMeasuredWidth();
        this.viewHeight = this.getMeasuredHeight();
        int w = 0;
        int h = 0;
        // The distance is a full view size, positive for 0 and 2 and negative for 1 and 3, so the
        // scroll ends with the next image exactly in place.
        switch (direction) {
            case 0: {
                w = this.viewWidth;
                break;
            }
            case 1: {
                w = -this.viewWidth;
                break;
            }
            case 2: {
                h = viewHeight;
                break;
            }
            case 3: {
                h = -viewHeight;
                break;
            }
        }
        scroller.startScroll(startX, startY, w, h, this.duration);
        postInvalidate();
    }
    
    /**
     * Returns images.getImage() for any index, so the ImageSource alone decides which bitmap comes
     * back; images must be set.
     */
    private Bitmap loadImage(int index) {
        return (index < images.getCount() || !loop ) && index >= 0 ? images.getImage() : images.getImage();
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (canvas) {
            canvas.drawColor(Color.BLACK);
            canvas.drawPaint(paint);
            try {
                // While sliding, the two bitmaps are fetched once and reused for every frame of
                // the slide.
                if (sliding) {
                    if (currentBitmap == null) {
                        currentBitmap = loadImage(index);
                    }
                    if (nextBitmap == null) {
                        nextBitmap = loadImage(index + 1);
                    }
                } else {
                    // Outside a slide the held bitmaps are dropped, so each draw fetches the
                    // current one again.
                    nextBitmap = null;
                    currentBitmap = null;
                }
                Bitmap bitmap = currentBitmap == null 
                        ? loadImage(index)
                        : currentBitmap;
                // currentX and currentY are 0 outside a slide.
                canvas.drawBitmap(bitmap, currentX, currentY, paint);
                if (sliding) {
                    canvas.drawBitmap(nextBitmap == null ? loadImage(index + 1) : nextBitmap, nextX, nextY, paint);
                }
            } catch (NullPointerException e) {
                // Builds an unused message about the missing bitmap.
                new StringBuilder(StringDecoder.decode("")).append(index).append(1).append(StringDecoder.decode(""));
            }
        }
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        // Packs the parent state, index and paused flag into a Bundle; onRestoreInstanceState()
        // reads them back under the same keys.
        Bundle bundle = new Bundle();
        bundle.putParcelable(StringDecoder.decode(""), super.onSaveInstanceState());
        bundle.putInt(StringDecoder.decode(""), index);
        bundle.putBoolean(StringDecoder.decode(""), paused);
        // The paused flag was stored before this call, so the Bundle records the state from before
        // saving, while the timer now stops.
        pause();
        return bundle;
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state is the Bundle built by onSaveInstanceState().
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(StringDecoder.decode("")));
        // A saved index of 0 leaves index as it is.
        if (bundle.getInt(StringDecoder.decode("")) > 0) {
            int index = bundle.getInt(StringDecoder.decode(""));
            // The index is kept only if it fits the current ImageSource, which must be set before
            // restoring.
            if (index >= 0 && index < images.getCount()) {
                this.index = index;
            } else {
                // Builds an unused message about the out-of-range index.
                new StringBuilder(StringDecoder.decode("")).append(index).append(StringDecoder.decode("")).append(images.getCount()).append(StringDecoder.decode(""));
            }
        }
        // Restores a paused state; a saved false does not resume here.
        if (bundle.getBoolean(StringDecoder.decode(""))) {
            pause();
        }
    }
    
    /** Sets where the images come from. */
    public void setImageSource(ImageSource images) {
        this.images = images;
    }
    
    /** Sets the listener told when a slide starts and ends. */
    public void setSlideListener(SlideListener listener) {
        this.listener = listener;
    }
    
    /**
     * Does nothing if already paused.
     */
    private void pause() {
        if (!this.paused) {
            this.paused = true;
            // Stop the timer thread; resume() starts a new one.
            if( scheduler != null ){
                scheduler.shutdownNow();
                scheduler = null;
            }
        }
    }
    
    /**
     * Does nothing unless paused; otherwise starts a new timer whose first tick comes after
     * interval+duration ms.
     */
    private void resume() {
        if (this.paused) {
            this.paused = false;
            this.restartTimer();
        }
    }
    
    /**
     * The Interface ImageSource.
     */
    public interface ImageSource {
        
        /**
         * Gets the count.
         *
         * @return the count
         */
        public int getCount();
        
        /**
         * Gets the image.
         *
         * @return the image
         */
        public Bitmap getImage();                
    }
    
    /**
     * Listener for slide events.
     */
    public interface SlideListener {
        void onSlideStart(int index);
        void onSlideEnd(int index);
    }    
    
    /**
     * Parcelable state holding index and a second int, written and read in the same order through
     * the Parcel.
     */
    static final public class SavedSlidingState extends BaseSavedState {
        
        int index;
        int extra;

        private SavedSlidingState(Parcel source) {
            super(source);
            this.index = source.readInt();
            this.extra = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.index);
            dest.writeInt(this.extra);
        }

        /**
         * Lets the framework rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedSlidingState> CREATOR = new Parcelable.Creator() {
            public SavedSlidingState createFromParcel(Parcel in) {
                return new SavedSlidingState(in);
            }

            public SavedSlidingState[] newArray(int size) {
                return new SavedSlidingState[size];
            }
        };
    }
}
