/*
 * Stand-in, compiled with the app: com.ittianyu:bottomnavigationviewex is served by no registry.
 * A BottomNavigationView with only what MainActivity calls.
 */
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * false shows every item's label; true shows only the selected one's.
     */
    public void enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? LABEL_VISIBILITY_SELECTED : LABEL_VISIBILITY_LABELED);
    }

    /**
     * Each item's icon becomes width by height, in dp.
     */
    public void setIconSize(int width, int height) {
        ViewGroup menuView = (ViewGroup) getMenuView();
        for (int i = 0; i < menuView.getChildCount(); i++) {
            View icon = menuView.getChildAt(i).findViewById(com.google.android.material.R.id.navigation_bar_item_icon_view);
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = dp2px(getContext(), width);
            params.height = dp2px(getContext(), height);
            icon.setLayoutParams(params);
        }
    }

    /**
     * Each item becomes height px tall.
     */
    public void setItemHeight(int height) {
        View menuView = (View) getMenuView();
        ViewGroup.LayoutParams params = menuView.getLayoutParams();
        params.height = height;
        menuView.setLayoutParams(params);
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
