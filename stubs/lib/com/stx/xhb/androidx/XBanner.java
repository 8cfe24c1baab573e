// Stand-in for XBanner (androidx): a ViewPager that inflates one layout per model, lets the app fill it,
// and turns the pages on a timer. Indicator points are not drawn.
package com.stx.xhb.androidx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stx.xhb.androidx.transformers.Transformer;

import java.util.List;

public class XBanner extends FrameLayout {
    private final ViewPager pager;
    private Runnable turn;
    private XBannerAdapter adapter;
    private int autoPlayTime = 5000;
    private boolean autoPlay = true;

    public XBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager);
        turn = () -> {
            int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
            if (count > 1) pager.setCurrentItem((pager.getCurrentItem() + 1) % count);
            postDelayed(turn, autoPlayTime);
        };
    }

    /** Only Transformer.Default exists, which is the pager's own slide. */
    public void setPageTransformer(Transformer transformer) {
    }

    /**
     * Ignored in this stub, unlike XBanner, which sets how long a page turn animates.
     */
    public void setPageChangeDuration(int duration) {
    }

    public void setAutoPalyTime(int autoPlayTime) {
        this.autoPlayTime = autoPlayTime;
    }

    public void setSlideScrollMode(int mode) {
    }

    /** The user can always swipe. */
    public void setAllowUserScrollable(boolean allowUserScrollable) {
    }

    public void setAutoPlayAble(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setPointsIsVisible(boolean visible) {
    }

    public void setPointPosition(int position) {
    }

    public void loadImage(XBannerAdapter adapter) {
        this.adapter = adapter;
    }

    public void setBannerData(int layoutResId, List<?> models) {
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return models.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = LayoutInflater.from(getContext()).inflate(layoutResId, container, false);
                adapter.loadBanner(XBanner.this, models.get(position), view, position);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        play();
    }

    private void play() {
        removeCallbacks(turn);
        if (autoPlay) postDelayed(turn, autoPlayTime);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        play();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(turn);
    }

    public interface XBannerAdapter {
        void loadBanner(XBanner banner, Object model, View view, int position);
    }
}
