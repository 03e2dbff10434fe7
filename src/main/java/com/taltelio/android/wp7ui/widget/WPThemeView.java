package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import anim.Rotate3dAnimation;
import theme.Theme;
import util.ViewUtils;

// -----------------------------------------------------------------------------
/* <p>
 * <am>A subclass of {@link RelativeLayout} which creates a view containing 
 * a title and a list of color settings to select the {@link Theme} color.</am>
 */
// -----------------------------------------------------------------------------
public final class WPThemeView extends RelativeLayout 
                               implements View.OnClickListener {
    
    /******************** Static Variables ********************/
    public static final String TAG 
            = WPThemeView.class.getSimpleName();
    
    private static String title = StringDecoder.decode("");
    
    private static final AccelerateInterpolator accelerateInterpolator 
            = new AccelerateInterpolator(0.7f);
    
    private static final DecelerateInterpolator decelerateInterpolator 
            = new DecelerateInterpolator(0.7f);
    
    private static final LayoutParams fullSizeParams = 
        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    
    private static final LayoutParams matchWidthParams = 
        new LayoutParams(LayoutParams.MATCH_PARENT, 
                         LayoutParams.WRAP_CONTENT);
    
    private static final LayoutParams wrapParams = 
        new LayoutParams(LayoutParams.WRAP_CONTENT, 
                         LayoutParams.WRAP_CONTENT);
    
    
    /******************** Public Static Methods ********************/
    /**
     * <am>Set the views title which is displayed at the top of the WPThemeView.
     * </am>
     * 
     * @param newTitle the new title to display on this WPThemeView.
     */
    public static final void setTitle(final String newTitle) {
        title = newTitle;
    }
    
    // --------------------------------------------------------------
    /**
     * <am><b>Static</b> method which determines if a {@link View}
     * is currently shown onscreen.</am>
     * 
     * @param view the {@code View} to check if it is visible.
     * @return a {@code boolean} value which is {@code true} when the View is
     * showing onscreen and {@code false} otherwise.
     */
    // --------------------------------------------------------------
    public static final boolean canShowView(final View view) {
        return ViewUtils.isShown(view);
    }
    
    
    /******************** Instance Variables ********************/
    private int selectedColor = Theme.getDefaultColor();
    private boolean persistSelection = true;
    private boolean animated = true;
    private LinearLayout colorContainer;
    private WPTextView titleView;
    private ColorSelectionListener colorSelectionListener;
    private ImageView imageView;
    
    
    /******************** Constructors ********************/
    /**
     * <iam>Create a {@link WPThemeView} in a {@link Context}.</iam>
     * 
     * @param context the context to create this {@code WPThemeView} within.
     */
    public WPThemeView(final Context context) {
        this(context, null);
    }
    
    /**
     * <iam>Uses
     * {@link #WPThemeView(Context, AttributeSet, int) WPThemeView(Context,
     * AttributeSet, int)} to create a {@link WPThemeView} with a default style.
     * </iam>
     * 
     * @param context the Context to create this WPThemeView within.
     * @param attrs the set of attributes which this WPThemeView will use to
     * build its current state.
     */
    public WPThemeView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    // --------------------------------------------------------------
    /**
     * <iam>Creates a new {@link WPThemeView} in a {@link Context}.</iam>
     * 
     * @param context the Context to create the WPThemeView within.
     * @param attrs the set of attributes which this {@code WPThemeView} will
     * read in and attempt to set accordingly.
     * @param defStyle unused.
     */
    // --------------------------------------------------------------
    public WPThemeView(final Context context, final AttributeSet attrs, 
                       final int defStyle) {
        super(context, attrs);
        if (attrs != null) {
            persistSelection = attrs.getAttributeBooleanValue(
                StringDecoder.decode(""),                               // Namespace
                StringDecoder.decode(""),                               // Attribute name
                persistSelection                                        // Default value
            );
            animated = attrs.getAttributeBooleanValue(
                StringDecoder.decode(""),                               // Namespace
                StringDecoder.decode(""),                               // Attribute name
                animated                                                // Default value
            );
            // Attempt to resolve the title of the WPThemeView.
            final String attrTitle = Theme.resolveTitle(
                getContext().getResources(),                            // Resources
                getContext().getPackageName(),                          // Package 
                attrs.getAttributeValue(
                    StringDecoder.decode(""),                           // Namespace
                    StringDecoder.decode("")                            // Attribute
                )
            );
            if (attrTitle != null) {
                // If a title is found, set it.
                title = attrTitle;
            }
        }
        initViews();
    }
    
    
    /******************** Overridden Methods ********************/
    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        broadcastState(true);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        broadcastState(false);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);
        broadcastState(visibility == View.VISIBLE);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        broadcastState(hasWindowFocus);
    }
    
    
    /******************** Private Methods ********************/
    // --------------------------------------------------------------
    /**
     * <iam>Broadcasts an intent holding the given state, the current
     * background color and the package name.</iam>
     * 
     * @param initialState whether this view is attached, visible or focused.
     */
    // --------------------------------------------------------------
    private final void broadcastState(final boolean initialState) {
        Intent intent = new Intent(StringDecoder.decode(""));
        intent.putExtra(StringDecoder.decode(""), initialState);
        intent.putExtra(StringDecoder.decode(""), Theme.isDarkTheme() ? Theme.themeColor : Color.WHITE);
        intent.putExtra(StringDecoder.decode(""),
                        getContext().getPackageName());
        // Broadcast the intent to the surrounding context.
        getContext().sendBroadcast(intent);
    }
    
    // --------------------------------------------------------------
    /**
     * <am>Builds the title and the list of color settings of the
     * {@link WPThemeView}.</am>
     */
    // --------------------------------------------------------------
    private void initViews() {
        int i = 0; int size = 0;
        // Give the views the default background color.
        setBackgroundColor((Theme.isDarkTheme() ? Theme.themeColor : Color.WHITE));
        // Create a ScrollView which has a LinearLayout as its child for 
        // containing the various color settings.
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        scrollView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        scrollView.setDrawingCacheEnabled(false);
        scrollView.setFadingEdgeLength(0);
        fullSizeParams.topMargin = 60;
        fullSizeParams.addRule(ALIGN_PARENT_TOP);
        scrollView.setLayoutParams(fullSizeParams);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        // Give this WPThemeView a little bit of padding.
        setPadding(0, 16, 0, 0);
        // Create the title for the WPThemeView and add it onscreen.
        titleView = new WPTextView(getContext());
        matchWidthParams.leftMargin = 16;
        titleView.setText(title);
        titleView.setFontWeight(-1349);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
        titleView.setLayoutParams(matchWidthParams);
        // Only color the text if this WPThemeView isn't in dark theme mode.
        if (!Theme.isDarkTheme()) {
            titleView.setTextColor(Theme.themeColor);
        }
        addView(titleView);
        // Create the LinearLayout which holds the views which contain
        // the actual color settings.
        colorContainer = new LinearLayout(getContext());
        // Set the linear layout's padding.
        colorContainer.setPadding(24, 8, 0, 0);
        // Set the LinearLayout to arrange its children vertically.
        colorContainer.setOrientation(LinearLayout.VERTICAL);
        final ArrayList<Integer> colors = Theme.getColors();
        final ArrayList<String> colorNames = Theme.getColorNames();
        // Create the color settings.
        size = colors.size();
        for (i = 0; i < size; i++) {
            WPColorSetting colorSetting = new WPColorSetting(getContext(), animated);
            colorSetting.setLabel(colorNames.get(i));
            colorSetting.setColor(colors.get(i));
            // Make this WPThemeView handle when a ColorSetting is clicked.
            colorSetting.setOnClickListener(this);
            // Add the ColorSetting view to the parent LinearLayout.
            colorContainer.addView(colorSetting);
        }
        imageView = new ImageView(getContext());
        // Add the color settings to the ScrollView.
        scrollView.addView(colorContainer);
        // Add the ScrollView to the WPThemeView.
        addView(scrollView);
        // Update the color states in order to set the correct initial
        // highlighted labels.
        updateColorStates();
    }
    
    // --------------------------------------------------------------
    /**
     * <am>Sets the {@link ColorSelectionListener} to be used to handle
     * changes to this {@code WPThemeView}'s color.</am>
     * 
     * @param listener the new {@code ColorSelectionListener} to be bound to the
     * {@code WPThemeView}'s events.
     */
    // --------------------------------------------------------------
    public final void setColorSelectionListener(ColorSelectionListener listener) {
        this.colorSelectionListener = listener;
    }
    
    /**
     * <am>Highlights the label of the color setting holding the currently
     * selected color and gives all other labels the plain text color.</am>
     */
    private void updateColorStates() {
        View view;
        final int childCount = colorContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            view = colorContainer.getChildAt(i);
            ((WPColorSetting) view).setLabelColor(
                ((WPColorSetting) view).getColor() == Theme.getSelectedColor() ? 
                    Theme.highlightColor : 
                    (Theme.isDarkTheme() ? Color.WHITE : Color.BLACK)
            );
        }
    }
    
    // --------------------------------------------------------------
    /**
     * <iam>Animates the swatches out in a {@link WPThemeView}.</iam>
     */
    // --------------------------------------------------------------
    public final void animateSwatches() {
        int i = 0; 
        View view;
        for (i = 0; i < colorContainer.getChildCount(); i++) {
            // Iterate through the color swatches.
            view = colorContainer.getChildAt(i);
            ((WPColorSetting) view).animateOut(
                new ColorAnimationEndListener(view)
            );
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void onClick(View view) {
        final WPColorSetting colorSetting = (WPColorSetting) view;
        selectedColor = colorSetting.getColor();
        // Only react when the clicked color differs from the current one.
        if (selectedColor != Theme.getDefaultColor()) {
            final int newColor = selectedColor;
            final int oldColor = Theme.getDefaultColor();
            // Broadcast an intent informing other views that the color setting was
            // changed.
            Intent intent = new Intent(StringDecoder.decode(""));
            intent.putExtra(StringDecoder.decode(""), Theme.isDarkTheme());
            intent.putExtra(StringDecoder.decode(""), newColor);
            intent.putExtra(StringDecoder.decode(""), oldColor);
            intent.putExtra(StringDecoder.decode(""),
                            getContext().getPackageName());
            getContext().sendBroadcast(intent);
            
            if (persistSelection) {
                Theme.persistColor(selectedColor);
            } else {
                Theme.setColor(selectedColor);
            }
            updateColorStates();
            // Update the color state using the highlight color to represent
            // that this new color value is selected.
            colorSetting.setLabelColor(Theme.highlightColor);
            if (animated) {
                animateSwatches();
            } else {
                if (colorSelectionListener != null) {
                    colorSelectionListener.onColorSelected(selectedColor);
                }
            }
        }
    }
    
    
    /**
     * <iam>{@link LinearLayout} which represents a color setting in a 
     * {@link WPThemeView}.</iam>
     */
    // --------------------------------------------------------------
    private static final class WPColorSetting extends LinearLayout {
        
        /******************** Instance Variables ********************/
        private int color;
        private boolean animateOnAttach = true;
        private View swatch;
        private WPTextView label;
        private Resources resources;
        private DisplayMetrics displayMetrics;
        
        
        /******************** Constructors ********************/
        /**
         * <iam>Creates a {@code WPColorSetting} from attributes.</iam>
         * 
         * @param context the Context to create this WPColorSetting within.
         * @param attrs the attributes of this view.
         */
        public WPColorSetting(final Context context, final AttributeSet attrs) {
            super(context, attrs);
            initLayout();
        }
        
        /**
         * <iam>Creates a {@code WPColorSetting} from attributes.</iam>
         * 
         * @param context the Context in which to create this 
         * {@code WPColorSetting}.
         * @param attrs the attributes of this view.
         * @param defStyle unused.
         */
        public WPColorSetting(final Context context, final AttributeSet attrs,
                               final int defStyle) {
            super(context, attrs);
            initLayout();
        }   
        
        // --------------------------------------------------------------
        /**
         * <iam>Constructs this {@code WPColorSetting} with the additional
         * option to specify whether or not the object should animate when it is
         * attached to a window.</iam>
         * 
         * @param context the Context to create this {@code WPColorSetting}
         * within.
         * @param animateOnAttach {@code true} if this {@code WPColorSetting}
         * should animate in when being attached or {@code false} otherwise.
         */
        // --------------------------------------------------------------
        public WPColorSetting(final Context context, 
                              final boolean animateOnAttach) {
            super(context);
            this.animateOnAttach = animateOnAttach;
            initLayout();
        }
        
        
        /******************** Private Methods ********************/
        private float getDensity() {
            if (resources == null) {
                resources = getContext().getResources();
            }
            if (displayMetrics == null) {
                displayMetrics = resources.getDisplayMetrics();
            }
            return displayMetrics.density;
        }
        
        /**
         * <am>Initializes the layout for this WPColorSetting view. </am>
         */
        private void initLayout() {
            setOrientation(LinearLayout.HORIZONTAL);
            // Initialize the View in the LinearLayout which represents the
            // actual color of the ColorSetting.
            swatch = new View(getContext());
            int width = (int) (40.0f * getDensity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
            // Give the View a right margin.
            params.rightMargin = (int) (15.0f * getDensity());
            swatch.setLayoutParams(params);
            // Initialize the TextView which displays the color setting name.
            label = new WPTextView(getContext());
            label.setTextSize(TypedValue.COMPLEX_UNIT_PT, 13);
            label.setTextColor(Theme.isDarkTheme() ? Color.WHITE : Color.BLACK);
            addView(swatch);
            addView(label);
            // Set this WPColorSetting's layout params.
            params = new LinearLayout.LayoutParams(
                                              LinearLayout.LayoutParams.MATCH_PARENT,
                                              LinearLayout.LayoutParams.WRAP_CONTENT);
            width = (int) (10.0f * getDensity());
            int top = (int) (25.0f * getDensity());
            params.setMargins(width, top, width, top);
            setLayoutParams(params);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (animateOnAttach) {
                final Rotate3dAnimation animation = new Rotate3dAnimation(90.0f, 0.0f, true);
                animation.setDuration(325);
                animation.setInterpolator(decelerateInterpolator);
                startAnimation(animation);
            }
        }
        
        
        /******************** Public Methods ********************/
        // --------------------------------------------------------------
        /**
         * <iam>Animates the {@link WPColorSetting} to rotate out.</iam>
         * 
         * @param animationList the {@code AnimationListener} to bind to the
         * animation, may be {@code null}.
         */
        // --------------------------------------------------------------
        public final void animateOut(final Animation.AnimationListener animationList) {
            final Rotate3dAnimation animation = new Rotate3dAnimation(0.0f, -90.0f, false);
            animation.setDuration(325);
            animation.setInterpolator(accelerateInterpolator);
            if (animationList != null) {
                animation.setAnimationListener(animationList);
            }
            startAnimation(animation);
        }
        
        /**
         * <iam>Sets the color of a WPColorSetting.</iam>
         * 
         * @param color the color to be applied to the swatch.
         */
        public final void setColor(final int color) {
            this.color = color;
            swatch.setBackgroundColor(this.color);
        }
        
        /**
         * <iam>Retrieves the color of the swatch of this WPColorSetting.</iam>
         * 
         * @return The color that was provided previously in setColor.
         */
        public final int getColor() {
            return color;
        }
        
        /**
         * <iam>Sets the name of this WPColorSetting.</iam>
         * 
         * @param label the new name of this WPColorSetting.
         */
        public final void setLabel(String label) {
            this.label.setText(label);
        }
        
        public final void setLabelColor(final int color) {
            label.setTextColor(color);
        }
        
    }
    
    
    // --------------------------------------------------------------
    /**
     * <iam>An {@link Animation.AnimationListener} which hides a color
     * setting once it has animated out; the first setting's listener then
     * reports the selected color to the {@link ColorSelectionListener}.</iam>
     */
    // --------------------------------------------------------------
	private final class ColorAnimationEndListener 
	        implements Animation.AnimationListener {
		
	    /******************** Instance Variables ********************/
		private final WeakReference<View> viewRef;
		
		
		/******************** Constructors ********************/
		/**
		 * <iam>Construct a {@link ColorAnimationEndListener} for a view.</iam>
		 * 
		 * @param view the view to hide when the animation ends.
		 */
		public ColorAnimationEndListener(final View view) {
			super();
			this.viewRef = new WeakReference<View>(view);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onAnimationEnd(final Animation animation) {
			// Hide the view if it still exists.
			if (viewRef != null && viewRef.get() != null) {
				viewRef.get().setVisibility(View.INVISIBLE);
			}
			if (colorSelectionListener != null && viewRef.get() == colorContainer.getChildAt(0)) {
			    colorSelectionListener.onColorSelected(selectedColor);
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onAnimationRepeat(final Animation animation) {
		    // Not used.
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final void onAnimationStart(final Animation animation) {
		    // Not used.
		}
	}
	
	/**
	 * <iam>Receives the color picked in a {@link WPThemeView}.</iam>
	 */
	public interface ColorSelectionListener {
	    void onColorSelected(int color);
	}

}
