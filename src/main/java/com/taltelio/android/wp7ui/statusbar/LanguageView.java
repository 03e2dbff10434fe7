/*
 * Displays a language code as status-bar text and, while the location provider is enabled,
 * replaces that text with a filled diamond in the text color with a dot in the indicator color at
 * its center. Language updates reach onUpdate from LanguageStateMonitor, location changes reach
 * locationListener from LocationStateMonitor, and background color comes from a StatusBarView
 * parent. All three are registered in onAttachedToWindow, and the two monitor listeners are
 * removed in onDetachedFromWindow. Each input that affects drawing calls updateIndicator to
 * rebuild the geometry and then posts an invalidate so onDraw picks up the change.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewParent;

import com.taltelio.android.wp7ui.widget.WPTextView;

import java.util.Locale;

/**
 * This view shows the current language and, while location is enabled,
 * a location indicator in the status bar.
 */
public final class LanguageView extends WPTextView implements StatusBarView.BackgroundColorListener, IntCallback, IntValueProvider, Observers.Listener
{
    public static final String TAG = LanguageView.class.getSimpleName();

    /**
     * Last language reported by the monitor, kept so it can be written to the saved instance
     * state.
     */
    private String language;


    @Override
    public final void onUpdate(final Object pLanguage)
    {
        // The argument must be a LanguageState; any other type fails the cast with a
        // ClassCastException.
        this.language = ((LanguageState)pLanguage).getLanguage();
        // A null language, or one equal to the string AlarmState.decrypt returns, hides the view
        // instead of showing it.
        if (language != null && !language.equals(AlarmState.decrypt("")))
        {
            setText(language);
            setVisibility(VISIBLE);
        }
        else
        {
            setVisibility(GONE);
        }
    }
    
    
    /**
     * Measured size in pixels, refreshed by updateIndicator; onDraw treats values of 1 or less as
     * not yet laid out.
     */
    private float viewWidth, viewHeight;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path indicatorPath;
    private int textColor = 0xffffffff;
    private int indicatorColor = 0xff000000;
    /**
     * Half-size of the diamond and the margin around it; both are set only while location is
     * enabled.
     */
    private float radius, strokeWidth;

    /**
     * Once hide() sets hidden, it stays true for the life of the view unless a restored state
     * clears it.
     */
    private boolean indicatorEnabled = true, hidden = false;
    private boolean locationEnabled = false;
    private Resources resources;
    private DisplayMetrics displayMetrics;

    private LocationStateMonitor locationTracker;
    private LanguageStateMonitor languageMonitor;

    public LanguageView(final Context pContext)
    {
        this(pContext, null);
    }

    public LanguageView(final Context pContext, final AttributeSet pAttributeSet)
    {
        this(pContext, pAttributeSet, 0);
    }

    public LanguageView(final Context pContext, final AttributeSet pAttrs, final int pDefStyle)
    {
        super(pContext, pAttrs, pDefStyle);
        
        setFontWeight(-1349);
        
        // Start with the default locale's language.
       setText(Locale.getDefault().getLanguage().toUpperCase());
       

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        if (pAttrs != null)
        {
            // Attribute values are read before attach, so setIndicatorEnabled only stores the flag
            // here; onAttachedToWindow passes it to the language monitor.
            setIndicatorEnabled(pAttrs.getAttributeBooleanValue(AlarmState.decrypt(""),
                    AlarmState.decrypt(""), indicatorEnabled));
            onIntValue(pAttrs.getAttributeIntValue(AlarmState.decrypt(""),
                    AlarmState.decrypt(""), textColor));
            order = pAttrs.getAttributeIntValue(AlarmState.decrypt(""),
                    AlarmState.decrypt(""), order);
        }
    }

    @Override
    public final void setVisibility(final int pVisibility)
    {
        // While hidden, every visibility change is ignored, including the VISIBLE set by onUpdate,
        // so a hidden view stays GONE.
        if (!hidden) super.setVisibility(pVisibility);
    }

    public final void hide()
    {
        hidden = true;

        if (hidden) setText(AlarmState.decrypt(""));
        // Calls super because the override above would now ignore the change.
        super.setVisibility(GONE);
    }

    @Override
    public final void onBackgroundColorChanged(final int pBackgroundColor)
    {
        indicatorColor = pBackgroundColor;
        // A transparent or text-colored background would make the center dot invisible against the
        // diamond, so opaque black is used instead.
        if (indicatorColor == 0 || indicatorColor == textColor) indicatorColor = 0xff000000;

        updateIndicator();
        postInvalidate();
    }

    @Override
    protected final void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Reads the provider state once at attach; later changes arrive only through
        // locationListener.
        locationEnabled = ((LocationManager)getContext().getSystemService(AlarmState.decrypt(""))).
        isProviderEnabled(AlarmState.decrypt(""));

        locationTracker = LocationStateMonitor.getInstance(getContext().getApplicationContext());
        languageMonitor = LanguageStateMonitor.getInstance(getContext().getApplicationContext());
        locationTracker.setEnabled(true);
        // The location tracker is always enabled, while the language monitor follows the
        // indicatorEnabled attribute.
        languageMonitor.setEnabled(indicatorEnabled);

        locationTracker.attach(locationListener);
        languageMonitor.attach(this);

        final ViewParent parent = getParent();
        if (parent != null && parent instanceof StatusBarView) ((StatusBarView)parent).addListener(this);

        invalidate();
    }

    @Override
    protected final void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Nulling the monitors makes setIndicatorEnabled stop forwarding until the next attach.
        if (languageMonitor != null) languageMonitor.removeListener(this);
        languageMonitor = null;

        if (locationTracker != null) locationTracker.removeListener(locationListener);
        locationTracker = null;
    }

    @Override
    public final int getIntValue()
    {
        return order;
    }

    private int order;

    private final Observers.Listener<LocationState> locationListener = new Observers.Listener<LocationState>()
            {
                @Override
                public final void onUpdate(final LocationState pValue)
                {
                    // Acts only on a real change, so repeated updates with the same state don't
                    // rebuild the path.
                    if (locationEnabled != pValue.isEnabled())
                    {
                        locationEnabled = pValue.isEnabled();
                        updateIndicator();
                        postInvalidate();
                    }
                }
            };

    private void setIndicatorEnabled(boolean indicatorEnabled)
    {
        this.indicatorEnabled = indicatorEnabled;
        if (languageMonitor != null) languageMonitor.setEnabled(indicatorEnabled);
    }

    @Override
    public final void onDraw(final Canvas pCanvas)
    {
        if (getVisibility() == VISIBLE)
        {
            if (locationEnabled)
            {
                // Geometry isn't ready yet, so it is rebuilt and this frame is skipped; the posted
                // invalidate draws again once the sizes are valid.
                if (viewWidth <= 1.0f || viewHeight <= 1.0f || indicatorPath == null
                        || radius <= 1.0f)
                {
                    updateIndicator();
                    postInvalidate();
                    return;
                }

                // The text still draws in super.onDraw, but transparently, so the diamond takes
                // its place.
                setTextColor(Color.TRANSPARENT);

                paint.setColor(textColor);
                pCanvas.drawPath(indicatorPath, paint);

                if (indicatorColor == 0 || indicatorColor == textColor)
                        indicatorColor = (theme.Theme.isDarkTheme()) ? 0xff000000 : 0xffffffff;

                paint.setColor(indicatorColor);
                // With a 40 by 30 view: strokeWidth 4, radius min(20, 15) - 4 = 11, dot centered
                // at (13, 15) with radius 4.4, which is the center of the offset diamond.
                pCanvas.drawCircle(radius + strokeWidth / 2.0f, radius + strokeWidth, radius / 2.5f,
                        paint);
            }
            else
            {
                setTextColor(textColor);
            }

            super.onDraw(pCanvas);
        }
    }

    private final void updateIndicator()
    {
        // A view that isn't visible keeps its old geometry; onDraw rebuilds it later if the sizes
        // are too small.
        if (getVisibility() == VISIBLE)
        {
            // applyDimension with COMPLEX_UNIT_PX returns its input unchanged, so these are the
            // measured pixel sizes.
            viewWidth = dpToPx(getMeasuredWidth());
            viewHeight = dpToPx(getMeasuredHeight());

            if (locationEnabled)
            {
                strokeWidth = dpToPx(4.0f);
                radius = Math.min(viewWidth / 2, viewHeight / 2);
                // I'm going to offset the path by the strokeWidth, so account for that.
                radius -= strokeWidth;

                indicatorPath = new Path();
                // The vertices are top, right, bottom and left of a square rotated 45 degrees.
                // With radius 11 and stroke 4 they are (13,2), (24,13), (13,24) and (2,13), and
                // after the offset below they become (13,4) to (2,15).
                indicatorPath.moveTo(radius + strokeWidth / 2, strokeWidth / 2);
                indicatorPath.lineTo(radius * 2 + strokeWidth / 2, radius + strokeWidth / 2);
                indicatorPath.lineTo(radius + strokeWidth / 2, radius * 2 + strokeWidth / 2);
                indicatorPath.lineTo(strokeWidth / 2, radius + strokeWidth / 2);
                indicatorPath.lineTo(radius + strokeWidth / 2, strokeWidth / 2);

                // offset view
                indicatorPath.offset(0, strokeWidth / 2);

                final ViewParent parent = getParent();
                // Takes the parent's raw background color; onDraw replaces it if it is 0 or equals
                // the text color.
                if (parent != null && parent instanceof StatusBarView) indicatorColor = ((StatusBarView)parent).getBackgroundColor();

                setTextColor(Color.TRANSPARENT);
            }
            else
            {
                setTextColor(textColor);
            }

            paint.setColor(textColor);
        }
    }

    private float dpToPx(final float pDips)
    {
        // Resources and display metrics are looked up once and then cached.
        if (resources == null) resources = getContext().getResources();
        if (displayMetrics == null) displayMetrics = resources.getDisplayMetrics();

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, pDips, displayMetrics);
    }

    @Override
    public final void onIntValue(final int pTextColor)
    {
        // Text color, whether set from the layout attribute, a callback or restored state, drives
        // both the text and the diamond fill.
        textColor = pTextColor;

        updateIndicator();
        postInvalidate();
    }

    @Override
    public final Parcelable onSaveInstanceState()
    {
        // The keys used here must match those read in onRestoreInstanceState, with the superclass
        // state nested inside the bundle.
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AlarmState.decrypt(""),
                super.onSaveInstanceState());
        bundle.putBoolean(AlarmState.decrypt(""), hidden);
        bundle.putBoolean(AlarmState.decrypt(""), locationEnabled);
        bundle.putString(AlarmState.decrypt(""), language);
        bundle.putBoolean(AlarmState.decrypt(""), indicatorEnabled);
        bundle.putInt(AlarmState.decrypt(""), textColor);
        bundle.putInt(AlarmState.decrypt(""), order);
        return bundle;
    }

    @Override
    public final void onRestoreInstanceState(final Parcelable pState)
    {
        final Bundle bundle = (Bundle)pState;
        super.onRestoreInstanceState(bundle.getParcelable(AlarmState.decrypt("")));

        hidden = bundle.getBoolean(AlarmState.decrypt(""));
        locationEnabled = bundle.getBoolean(AlarmState.decrypt(""));
        language = bundle.getString(AlarmState.decrypt(""));

        // Uses super because the override would ignore the change once hidden is set.
        if (hidden) super.setVisibility(GONE);

        setIndicatorEnabled(bundle.getBoolean(AlarmState.decrypt("")));
        // Runs after locationEnabled is restored, so the rebuilt indicator matches the saved
        // location state.
        onIntValue(bundle.getInt(AlarmState.decrypt("")));
        order = bundle.getInt(AlarmState.decrypt(""));
    }
}
