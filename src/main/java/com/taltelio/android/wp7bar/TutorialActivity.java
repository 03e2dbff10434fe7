/*
 * Shows an FAQ screen in which each question is a group holding exactly one answer, with colours
 * that follow the primary or secondary bar setting from AppSettings. onCreate applies the theme
 * and window flags before super.onCreate, installs FaqAdapter and styles the list. When animations
 * are enabled, it also adds a layout animation that flips and fades the rows in. finish is
 * overridden to run a staggered exit animation over the visible rows, and the activity listens to
 * that AnimatorSet itself. The real finish only happens in completeFinish, reached from
 * onAnimationEnd or onAnimationCancel, while the animating flag makes further finish calls do
 * nothing.
 */
package com.taltelio.android.wp7bar;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.taltelio.android.wp7barfree.R;
import theme.Theme;
import com.taltelio.android.wp7ui.widget.WPTextView;

import java.lang.ref.WeakReference;

/**
 * Tutorial for new users.
 */
public final class TutorialActivity extends ExpandableListActivity implements Animator.AnimatorListener {
    public final static String TAG;
    
    /**
     * This is the window's decor view; onCreate calls updateBackground before assigning it at its
     * end, so updateBackground fills it in on first use.
     */
    private ViewGroup rootView;
    private AppSettings settings;
    private FaqAdapter adapter;
    
    /**
     * True from the exit set's start until completeFinish; while it is set, finish returns at
     * once, so repeated taps cannot start a second exit animation.
     */
    private boolean animating = false;
    /**
     * This is the row animated at index 0; completeFinish sets it to GONE before the activity
     * finishes.
     */
    private View lastAnimatedView;
    
    private final View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View v) {
            finish();
        }
    };
    
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // Settings are loaded before the theme and window calls below, because those calls read
        // them.
        IntegrityChecker.enforceIntegrity(this);
        settings = AppSettings.getInstance(getApplicationContext());
        
        Theme.applyBackgroundColor(settings.getBackgroundColor());
        getWindow().addFlags(163840);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The hardware-accelerated window flag only exists from Honeycomb onward, so older
            // platforms skip it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        
        super.onCreate(savedInstanceState);
        
        // Create the FAQ set.
        adapter = new FaqAdapter(this);
        
        // Set the main view.
        setContentView(R.layout.faq);
        
        setListAdapter(adapter);
        
        final boolean isPrimaryBar = settings.isPrimaryBar();
        
        final ExpandableListView listView = getExpandableListView();
        // Descendants never take focus, so focus and row clicks stay with the list itself rather
        // than with the TextViews inside it.
        listView.setDescendantFocusability(ExpandableListView.FOCUS_BLOCK_DESCENDANTS);
        listView.setGroupIndicator(getResources().getDrawable(isPrimaryBar ? R.drawable.expander_group_holo_dark
                : R.drawable.expander_group_holo_light));
        
        // The divider is a horizontal gradient from the background colour through the contrasting
        // colour and back, for example black-white-black on the primary bar, so each 1-pixel line
        // fades out at both ends.
        final int beginColor = isPrimaryBar ? 0xFF000000 : 0xFFFFFFFF;
        final int middleColor = isPrimaryBar ? 0xFFFFFFFF : 0xFF000000;
        final int endColor = beginColor;
        
        listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {beginColor,
                middleColor, endColor}));
        listView.setDividerHeight(1);
        
        listView.getRootView().setBackgroundColor(isPrimaryBar ? 0xFF000000 : 0xFFFFFFFF);
        listView.setBackgroundColor(!isPrimaryBar ? 0xFFFFFFFF : 0xFF000000);
        
        // Keeping the drawing cache during animations lets the row flips draw from cached bitmaps.
        listView.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
        listView.setAlwaysDrawnWithCacheEnabled(true);
        
        // Make sure the layout matches our main Bar background.
        updateBackground();
        
        if (settings.isAnimationEnabled()) {
            // Animated entrance layout.
            final AnimationSet set = new AnimationSet(true);
            set.setInterpolator(new DecelerateInterpolator());
            set.setDuration(500);
            
            final Display display = getWindowManager().getDefaultDisplay();
            final int width;
            // Display.getSize exists from API 13; older platforms fall back to Display.getWidth.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // Use new API level 13+ method.
                final Point size = new Point();
                display.getSize(size);
                width = size.x;
            } else {
                // Soon to be deprecated.
                width = display.getWidth();
            }
            
            // Rotate each child.
            final FlipAnimation flipAnimation = new FlipAnimation(width / 2);
            flipAnimation.setFillAfter(true);
            
            // Fade in each child.
            final AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeAnimation.setFillAfter(true);
            
            set.addAnimation(flipAnimation);
            set.addAnimation(fadeAnimation);
            
            // The 0.22 delay is a fraction of the 500 ms duration, so each row starts 110 ms after
            // the previous one; finish uses the same 500 × 0.22 step for the exit.
            final LayoutAnimationController layoutAnimation = new LayoutAnimationController(set, 0.22f);
            listView.setLayoutAnimation(layoutAnimation);
        }
        
        // Tapping the icon goes through the overridden finish, so it gets the same exit animation
        // as any other close.
        findViewById(R.id.icon).setOnClickListener(closeListener);
        rootView = (ViewGroup) getWindow().getDecorView();
    }
    
    @Override
    protected final void onStart() {
        super.onStart();
        
        // The analytics session opened here is closed in onStop, so each visible period is counted
        // once.
        FlurryAgent.onStartSession(this, StatusBarManager.PREF_KEY_CARRIER);

        // This runs again on every start, so a bar setting changed while the activity was stopped
        // is applied on return.
        updateBackground();
    }
    
    @Override
    protected final void onStop() {
        super.onStop();
        
        FlurryAgent.onEndSession(this);
    }

    private final void updateBackground() {
        // The root view gets a white background and black text for the secondary bar, and the
        // reverse for the primary bar.
        final boolean isSecondaryBar = !settings.isPrimaryBar();

        if (rootView == null) {
            rootView = (ViewGroup) getWindow().getDecorView();
        }

        // Only a missing decor view stops the recolouring.
        if (rootView == null)
            return;

        final View list = getExpandableListView().getRootView();

        if (isSecondaryBar) {
            list.setBackgroundColor(0xFFFFFFFF);
            HomeActivity.applyTextColor(list, 0xFF000000);
        } else {
            list.setBackgroundColor(0xFF000000);
            HomeActivity.applyTextColor(list, 0xFFFFFFFF);
        }
    }
    
    @Override
    public final void onAnimationEnd(final Animator animation) {
        // The end and cancel callbacks both lead to completeFinish, so the activity closes however
        // the exit set stops.
        completeFinish();
    }
    
    @Override
    public final void onAnimationRepeat(final Animator animation) { }
    
    @Override
    public final void onAnimationStart(final Animator animation) {
        // The flag is raised when the main set actually starts, which blocks further finish calls
        // for the rest of the animation.
        animating = true;
    }
    
    @Override
    public final void onAnimationCancel(final Animator animation) {
        completeFinish();
    }
    
    private final void completeFinish() {
        if (lastAnimatedView != null) {
            lastAnimatedView.setVisibility(View.GONE);
        }
        
        animating = false;
        // The flag is cleared before super.finish, and the call goes to the superclass to bypass
        // the override. The system transition is then disabled, so only the custom exit animation
        // is seen.
        super.finish();
        
        disableTransition(this);
    }
    
    @Override
    public final void finish() {
        // isFinishing makes any finish call after completeFinish, or after a plain super.finish,
        // do nothing.
        if (animating || isFinishing()) {
            return;
        }
        
        // With no settings loaded, or with animations turned off, the activity closes immediately.
        if (settings == null || !settings.isAnimationEnabled()) {
            // Finish without animating.
            super.finish();
            return;
        }
        
        final ExpandableListView listView = getExpandableListView();
        
        // Animated exit layout.
        final AnimatorSet mainSet = new AnimatorSet();
        mainSet.setDuration(500);
        mainSet.setInterpolator(new AccelerateInterpolator());
        mainSet.addListener(this);
        
        final int childCount = listView.getChildCount();
        int index = childCount;
        
        // Iterate backwards to turn from bottom to top:
        while ((index--) >= 0) {
            final View view = listView.getChildAt(index);
            if (view == null) {
                continue;
            }
            
            // Rotate each child.
            final ObjectAnimator flipAnimator = ObjectAnimator.ofFloat(view, ServiceForegroundCompat.decode(""),
                    new float[] {0.0f, 90.0f});
            
            // Fade out each child.
            final ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(view, ServiceForegroundCompat.decode(""),
                    new float[] {1.0f, 0.0f});
            
            // The pivot is set to the top edge and the rotation reset before animating; before
            // Honeycomb the same values go through AnimatorProxy, and any failure there is
            // ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                view.setPivotY(0);
                view.setRotationY(0);
            } else {
                try {
                    final AnimatorProxy proxy = AnimatorProxy.wrap(view);
                    if (proxy != null) {
                        proxy.setPivotY(0);
                        proxy.setRotationY(0);
                    }
                } catch (Throwable e) {
                }
            }
            
            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(flipAnimator).with(fadeOutAnimator);
            // Each row is hidden as soon as its own animator finishes, so a turned row does not
            // reappear while the others are still animating.
            animatorSet.addListener(new HideViewListener(view));
            
            if (index == 0) {
                lastAnimatedView = view;
            }
            
            // Set a constant delay to the animation set.
            final long delay = (long) ((childCount - index) * 500 * 0.22f);
            animatorSet.setStartDelay(delay);
            
            // Add the newly created AnimatorSet to our main exit AnimatorSet.
            mainSet.play(animatorSet);
        }
        
        // Start the main exit AnimatorSet.
        mainSet.start();
    }
    
    @Override
    public final void onBackPressed() {
        // super.onBackPressed calls finish, which reaches the override and may start the exit
        // animation; the system transition is then turned off.
        super.onBackPressed();
        
        disableTransition(this);
    }
    
    // Hide a view after its animation has completed.
    private static final class HideViewListener implements Animator.AnimatorListener {
        /**
         * A weak reference, so a pending listener does not keep a row view alive.
         */
        private final WeakReference<View> viewRef;
        
        public HideViewListener(final View view) {
            viewRef = new WeakReference<View>(view);
        }
        
        @Override
        public final void onAnimationEnd(final Animator animation) {
            if (viewRef != null && viewRef.get() != null) {
                viewRef.get().setVisibility(View.GONE);
            }
        }
        
        @Override
        public final void onAnimationRepeat(final Animator animation) { }
        
        @Override
        public final void onAnimationStart(final Animator animation) { }
        
        @Override
        public final void onAnimationCancel(final Animator animation) { }
    }
    
    // Disables the app transition, only really needing one animation on exit.
    private static final void disableTransition(final Activity activity) {
        // overridePendingTransition needs API 5; passing 0 for both animations shows no transition
        // at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            activity.overridePendingTransition(0, 0);
        }
    }
    
    // FAQ Adapter that generates views for the ExpandableListView.
    public static final class FaqAdapter extends BaseExpandableListAdapter {
        private final Context context;
        private final String[] questions;
        private final String[] answers;
        private final AppSettings settings;
        
        public FaqAdapter(final Context context) {
            super();
            final Resources res = context.getResources();
            final String[] q = res.getStringArray(R.array.faq_questions);
            final String[] a = res.getStringArray(R.array.faq_answers);
            // Answer i belongs to question i, so arrays of different lengths are rejected before
            // any view is built.
            if (q == null || a == null || q.length != a.length) {
                throw new IllegalArgumentException(ServiceForegroundCompat.decode(""));
            }
            
            this.context = context;
            questions = q;
            answers = a;
            settings = AppSettings.getInstance(context.getApplicationContext());
        }
        
        @Override
        public final Object getChild(final int groupPosition, final int childPosition) {
            // childPosition is ignored because every group has exactly one child, which is that
            // group's answer.
            return answers[groupPosition];
        }
        
        @Override
        public final long getChildId(final int groupPosition, final int childPosition) {
            // Every id is 0; this is consistent with hasStableIds returning false.
            return 0;
        }
        
        @Override
        public final View getChildView(final int groupPosition, final int childPosition,
                final boolean isLastChild, final View convertView, final ViewGroup parent) {
            final boolean isPrimaryBar = settings.isPrimaryBar();
            
            TextView tv = (TextView) convertView;
            // A new view is built only when none is recycled; text and colour are set on every
            // call, so reused views pick up the current bar setting.
            if (tv == null) {
                tv = new WPTextView(context);
                tv.setPadding(16, 12, 16, 12);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tv.setAutoLinkMask(android.text.util.Linkify.WEB_URLS);
                tv.setLinksClickable(true);
            }
            // Answers are parsed as HTML, and web URLs in them are also auto-linked and clickable.
            tv.setText(Html.fromHtml(answers[groupPosition]));
            tv.setTextColor(isPrimaryBar ? 0xFFFFFFFF : 0xFF000000);
            return tv;
        }
        
        @Override
        public final int getChildrenCount(final int groupPosition) {
            return 1;
        }
        
        @Override
        public final Object getGroup(final int groupPosition) {
            return questions[groupPosition];
        }
        
        @Override
        public final int getGroupCount() {
            return questions.length;
        }
        
        @Override
        public final long getGroupId(final int groupPosition) {
            return 0;
        }
        
        @Override
        public final View getGroupView(final int groupPosition, final boolean isExpanded,
                final View convertView, final ViewGroup parent) {
            final boolean isPrimaryBar = settings.isPrimaryBar();
            
            TextView tv = (TextView) convertView;
            // Group views are built the same way as child views, but with larger text and a wider
            // left padding.
            if (tv == null) {
                tv = new WPTextView(context);
                tv.setPadding(64, 16, 16, 16);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            }
            tv.setText(questions[groupPosition]);
            tv.setTextColor(isPrimaryBar ? 0xFFFFFFFF : 0xFF000000);
            return tv;
        }
        
        @Override
        public final boolean hasStableIds() {
            return false;
        }
        
        @Override
        public final boolean isChildSelectable(final int groupPosition, final int childPosition) {
            // Answers are selectable, so the links inside them can be tapped.
            return true;
        }
    }
    
    static {
        // TAG is assigned here because it is declared final without an initializer.
        TAG = TutorialActivity.class.getSimpleName();
    }
}
