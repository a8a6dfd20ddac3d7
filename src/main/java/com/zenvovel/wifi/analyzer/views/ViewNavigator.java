package com.zenvovel.wifi.analyzer.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.zenvovel.wifi.analyzer.pro.R;

/**
 * Owns the five views of the main screen and maps their icons, menu items and order to them.
 */
public class ViewNavigator {
    /**
     * Menu item ids of the views are FIRST_ITEM_ID + order; resource ids never fall in this range.
     */
    private static final int FIRST_ITEM_ID = Menu.FIRST + 100;

    private static final int[] ICON_IDS = {
            R.id.Main_Icon_AccessPoint, R.id.Main_Icon_ChannelGraph, R.id.Main_Icon_ChannelRating,
            R.id.Main_Icon_TimeGraph, R.id.Main_Icon_SingalMeter};

    private static final int[] TITLES = {
            R.string.viewAccessPoints, R.string.viewChannelGraph, R.string.viewChannelRating,
            R.string.viewTimeGraph, R.string.viewSignalMeter};

    /**
     * Indexed by order.
     */
    private final BaseFragment[] views = new BaseFragment[ICON_IDS.length];

    public ViewNavigator(Activity activity) {
        BaseFragment[] created = {new WifiListFragment(), new ChannelGraphView(),
                new ChannelRatingFragment(), new TimeGraphFragment(), new MeterFragment()};
        for (BaseFragment view : created) {
            view.setHasOptionsMenu(view.wantsOptionsMenu());
            views[view.getOrder()] = view;
        }
    }

    public static int leftToRight() {
        return R.animator.slide_in_left;
    }

    public static int rightToLeft() {
        return R.animator.slide_in_right;
    }

    /**
     * @return the view of that order, or null
     */
    public BaseFragment getViewByOrder(int order) {
        return order >= 0 && order < views.length ? views[order] : null;
    }

    public BaseFragment getViewByIconId(int iconId) {
        for (int i = 0; i < ICON_IDS.length; i++) {
            if (ICON_IDS[i] == iconId) {
                return views[i];
            }
        }
        return null;
    }

    public int getIconIdForView(BaseFragment view) {
        return ICON_IDS[view.getOrder()];
    }

    public BaseFragment getViewByItemId(int itemId) {
        return getViewByOrder(itemId - FIRST_ITEM_ID);
    }

    /**
     * A view of higher order comes in from the right, one of lower order from the left.
     */
    public int getTransitionAnim(BaseFragment from, BaseFragment to) {
        return to.getOrder() > from.getOrder() ? rightToLeft() : leftToRight();
    }

    public BaseFragment getNextView(BaseFragment current, boolean snapshotOnly) {
        return step(current, 1, snapshotOnly);
    }

    public BaseFragment getPreviousView(BaseFragment current, boolean snapshotOnly) {
        return step(current, views.length - 1, snapshotOnly);
    }

    /**
     * Goes round the views in order; with snapshotOnly, views that can't show a snapshot are
     * skipped.
     */
    private BaseFragment step(BaseFragment current, int step, boolean snapshotOnly) {
        int order = current.getOrder();
        do {
            order = (order + step) % views.length;
        } while (snapshotOnly && !views[order].supportsSnapshots() && order != current.getOrder());
        return views[order];
    }

    /**
     * Adds one checkable item per view to the view submenu.
     */
    public void addMenuItems(Menu menu) {
        SubMenu subMenu = menu.findItem(R.id.opt_view).getSubMenu();
        for (int i = 0; i < views.length; i++) {
            subMenu.add(R.id.opt_view, FIRST_ITEM_ID + i, i, TITLES[i]);
        }
        subMenu.setGroupCheckable(R.id.opt_view, true, true);
    }

    /**
     * Checks the current view's item; while a snapshot is viewed, only views that can show it
     * are offered.
     */
    public void updateMenu(Menu menu, BaseFragment current, boolean viewingSnapshot) {
        SubMenu subMenu = menu.findItem(R.id.opt_view).getSubMenu();
        for (int i = 0; i < views.length; i++) {
            MenuItem item = subMenu.findItem(FIRST_ITEM_ID + i);
            if (views[i] == current) {
                // In a single-choice group setChecked checks the item whatever the argument.
                item.setChecked(true);
            }
            item.setVisible(!viewingSnapshot || views[i].supportsSnapshots());
        }
    }

    public void saveState(Bundle bundle) {
        for (BaseFragment view : views) {
            view.saveState(bundle);
        }
    }

    public void restoreState(Bundle bundle) {
        for (BaseFragment view : views) {
            view.restoreState(bundle);
        }
    }
}
