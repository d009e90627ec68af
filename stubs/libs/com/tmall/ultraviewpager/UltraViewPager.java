/*
 * Stand-in written for this app in place of UltraViewPager (com.tmall.ultraviewpager), which no
 * registry serves. Only the members the app calls: a banner holding a support ViewPager (child 0)
 * and a dots indicator (child 1, once built), with wrap-around and auto scroll.
 */
package com.tmall.ultraviewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A FrameLayout banner holding a ViewPager and, once Indicator.build adds it, a row of dots sized
 * from the adapter count; a Runnable reposted every autoScrollMs steps the page forward while the
 * view is attached to a window.
 */
public class UltraViewPager extends FrameLayout {

    public enum ScrollMode { HORIZONTAL }

    public enum Orientation { HORIZONTAL }

    private final ViewPager viewPager;
    private PagerAdapter adapter;
    private Indicator indicator;
    private ScrollMode scrollMode = ScrollMode.HORIZONTAL;
    private boolean infiniteLoop;
    private int autoScrollMs;

    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            int count = adapter == null ? 0 : adapter.getCount();
            int next = viewPager.getCurrentItem() + 1;
            if (count > 1) {
                if (next < count) {
                    viewPager.setCurrentItem(next, true);
                } else if (infiniteLoop) {
                    // Wrapping happens only here, as a jump to page 0 without animation; unlike
                    // the library, whose infinite loop also lets the user swipe on past the last
                    // page, manual swipes stop at either end in this stub.
                    viewPager.setCurrentItem(0, false);
                }
            }
            postDelayed(this, autoScrollMs);
        }
    };

    public UltraViewPager(Context context) {
        this(context, null);
    }

    public UltraViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (indicator != null) {
                    indicator.invalidate();
                }
            }
        });
    }

    /**
     * The mode is only stored and nothing reads it, so unlike the library, which can also page
     * vertically, this stub always pages horizontally.
     */
    public void setScrollMode(ScrollMode mode) {
        scrollMode = mode;
    }

    public void setAdapter(PagerAdapter pagerAdapter) {
        adapter = pagerAdapter;
        viewPager.setAdapter(pagerAdapter);
        refreshIndicator();
    }

    public void initIndicator() {
        if (indicator == null) {
            indicator = new Indicator(getContext());
        }
    }

    public Indicator getIndicator() {
        return indicator;
    }

    public void setInfiniteLoop(boolean loop) {
        infiniteLoop = loop;
    }

    /** Advances a page every ms milliseconds while attached to a window; 0 stops it. */
    public void setAutoScroll(int ms) {
        autoScrollMs = ms;
        removeCallbacks(autoScroll);
        if (ms > 0 && getWindowToken() != null) {
            postDelayed(autoScroll, ms);
        }
    }

    /** Rebuilds the pages and dots from the adapter after its list was refilled. */
    public void refresh() {
        if (adapter != null) {
            viewPager.setAdapter(adapter);
        }
        refreshIndicator();
    }

    private void refreshIndicator() {
        if (indicator != null) {
            indicator.requestLayout();
            indicator.invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(autoScroll);
        if (autoScrollMs > 0) {
            postDelayed(autoScroll, autoScrollMs);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(autoScroll);
        super.onDetachedFromWindow();
    }

    /** The dots: one per page, the current one in the focus colour. */
    public class Indicator extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int focusColor = 0xFFFFFFFF;
        private int normalColor = 0x80FFFFFF;
        private int gap;
        private int radius;
        private int marginLeft, marginTop, marginRight, marginBottom;
        private int gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        private Orientation orientation = Orientation.HORIZONTAL;

        Indicator(Context context) {
            super(context);
            radius = (int) (3 * context.getResources().getDisplayMetrics().density);
            gap = radius;
        }

        public Indicator setOrientation(Orientation value) {
            orientation = value;
            return this;
        }

        public Indicator setFocusColor(int color) {
            focusColor = color;
            return this;
        }

        public Indicator setNormalColor(int color) {
            normalColor = color;
            return this;
        }

        public Indicator setIndicatorPadding(int padding) {
            gap = padding;
            return this;
        }

        public Indicator setRadius(int value) {
            radius = value;
            return this;
        }

        public Indicator setMargin(int left, int top, int right, int bottom) {
            marginLeft = left;
            marginTop = top;
            marginRight = right;
            marginBottom = bottom;
            return this;
        }

        public Indicator setGravity(int value) {
            gravity = value;
            return this;
        }

        /** Places the dots over the pager by gravity and margins. */
        public void build() {
            LayoutParams params = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
            params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            if (getParent() == null) {
                UltraViewPager.this.addView(this, params);
            } else {
                setLayoutParams(params);
            }
            invalidate();
        }

        private int count() {
            return adapter == null ? 0 : adapter.getCount();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int n = count();
            int width = n == 0 ? 0 : n * 2 * radius + (n - 1) * gap;
            setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                    resolveSize(n == 0 ? 0 : 2 * radius, heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int n = count();
            int current = viewPager.getCurrentItem();
            for (int i = 0; i < n; i++) {
                paint.setColor(i == current ? focusColor : normalColor);
                canvas.drawCircle(radius + i * (2 * radius + gap), radius, radius, paint);
            }
        }
    }
}
