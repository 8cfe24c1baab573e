// Stand-in for XTabLayout: a row of equal-width tab texts; the selected one is bold. It can follow and
// drive a ViewPager.
package com.androidkun.xtablayout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class XTabLayout extends LinearLayout {
    public static final int MODE_FIXED = 1;
    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selected;
    private ViewPager viewPager;
    private int tabMode = MODE_FIXED;

    public XTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Tab newTab() {
        return new Tab();
    }

    /** The first tab added is selected. */
    public void addTab(Tab tab) {
        tabs.add(tab);
        addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        if (selected == null) select(tab);
    }

    public int getTabMode() {
        return tabMode;
    }

    /**
     * Only stored in this stub, which always splits the width equally among tabs; the library uses
     * this mode to lay tabs out as fixed or scrollable.
     */
    public void setTabMode(int tabMode) {
        this.tabMode = tabMode;
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    /** Replaces the tabs with the pager's page titles and keeps tab and page in step. */
    public void setupWithViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        tabs.clear();
        removeAllViews();
        selected = null;
        PagerAdapter adapter = viewPager.getAdapter();
        // Page titles are read once here, and later adapter changes are ignored; the library's
        // version also follows the adapter when its data changes.
        for (int i = 0; i < adapter.getCount(); i++) addTab(newTab().setText(adapter.getPageTitle(i)));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (tabs.get(position) != selected) select(tabs.get(position));
            }
        });
    }

    private void select(Tab tab) {
        Tab old = selected;
        selected = tab;
        if (old != null && old != tab) {
            old.view.setSelected(false);
            old.view.setTypeface(null, Typeface.NORMAL);
        }
        tab.view.setSelected(true);
        tab.view.setTypeface(null, Typeface.BOLD);
        if (viewPager != null) viewPager.setCurrentItem(tabs.indexOf(tab));
        for (OnTabSelectedListener listener : listeners) {
            if (old == tab) {
                listener.onTabReselected(tab);
            } else {
                if (old != null) listener.onTabUnselected(old);
                listener.onTabSelected(tab);
            }
        }
    }

    public class Tab {
        private final TextView view = new TextView(getContext());

        Tab() {
            view.setGravity(Gravity.CENTER);
            view.setTextSize(16);
            view.setOnClickListener(v -> select(this));
        }

        public Tab setText(CharSequence text) {
            view.setText(text);
            return this;
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }
}
