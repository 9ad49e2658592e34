/*
 * Stand-in for the SlidingMenu library (not served by a registry), with only the members that
 * SampleActivity calls: the activity's content moves into this view and the menu layout lies over
 * its left side; showMenu() opens the menu, showContent() closes it, isMenuShowing() tells whether
 * it is open. There is no swipe: the menu opens from the action bar.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;

    private View menu;

    public SlidingMenu(Context context) {
        super(context);
    }

    /** Only the left menu exists here. */
    public void setMode(int mode) {
    }

    /** No touch mode: there is no swipe. */
    public void setTouchModeAbove(int mode) {
    }

    /** No fade. */
    public void setFadeDegree(float degree) {
    }

    /** Moves the activity's content into this view. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            addView(child);
        }
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The menu: the layout, over the left four fifths of the screen, closed. */
    public void setMenu(int layout) {
        menu = LayoutInflater.from(getContext()).inflate(layout, this, false);
        menu.setBackgroundColor(Color.WHITE);
        menu.setVisibility(GONE);
        addView(menu, new LayoutParams(getResources().getDisplayMetrics().widthPixels * 4 / 5,
                LayoutParams.MATCH_PARENT, Gravity.LEFT));
    }

    public void showMenu() {
        menu.setVisibility(VISIBLE);
    }

    public void showContent() {
        menu.setVisibility(GONE);
    }

    public boolean isMenuShowing() {
        return menu.getVisibility() == VISIBLE;
    }
}
