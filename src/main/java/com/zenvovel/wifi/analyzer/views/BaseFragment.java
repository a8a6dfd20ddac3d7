/*
 * Gives the visualization fragments one base. Static helpers read each subclass's FragmentOptions
 * annotation for sort order, menus and snapshot support. onCreateView can hand back a cached view
 * when retention is on, and subclasses supply createView, setResults and refresh. Preview, state
 * and touch hooks do nothing by default.
 */
package com.zenvovel.wifi.analyzer.views;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.zenvovel.wifi.analyzer.WifiAccessPoint;

import java.util.ArrayList;

/**
 * Base class of all visualization fragments
 */
public abstract class BaseFragment extends Fragment {

    /**
     * When true, the created view is cached in rootView and handed back again by onCreateView
     * instead of being rebuilt.
     */
    private boolean retainView = false;
    private View rootView;

    public static int getOrder(Class<? extends BaseFragment> type) {
        FragmentOptions options = type.getAnnotation(FragmentOptions.class);
        return options.order();
    }

    public static boolean hasOptionsMenu(Class<? extends BaseFragment> type) {
        FragmentOptions options = type.getAnnotation(FragmentOptions.class);
        return options.hasOptionsMenu();
    }

    public static boolean hasContextMenu(Class<? extends BaseFragment> type) {
        FragmentOptions options = type.getAnnotation(FragmentOptions.class);
        return options.hasContextMenu();
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void setResults(ArrayList<WifiAccessPoint> results);

    /**
     * Refreshes the displayed content.
     */
    public abstract void refresh();

    public final int getOrder() {
        return getOrder(getClass());
    }

    /**
     * Turning retention off drops the cached view, so the next onCreateView call builds a new one.
     */
    public final void setRetainView(boolean value) {
        retainView = value;
        if (!retainView)
            rootView = null;
    }

    public final boolean wantsOptionsMenu() {
        return hasOptionsMenu(getClass());
    }

    public final boolean hasContextMenu() {
        return hasContextMenu(getClass());
    }

    public final boolean supportsSnapshots() {
        return getClass().getAnnotation(FragmentOptions.class).supportsSnapshot();
    }

    /**
     * Whether the view is shown and takes scan results now.
     */
    public boolean wantsResults() {
        return isAdded() && getView() != null;
    }

    public void onStartPreview() {

    }

    public void onStopPreview() {

    }

    public void saveState(Bundle outState) {

    }

    public void restoreState(Bundle state) {

    }

    // Handles a touch at the given point; the base implementation always accepts it.
    public boolean acceptTouch(float x, float y) {
        return true;
    }

    /**
     * Sums the left and top offsets of the view and of each View ancestor, while width and height
     * stay fixed. A view at left 10 inside a parent at left 30 ends with rect.left 40 and
     * rect.right 40 plus the view width. Scroll offsets are not taken into account.
     */
    static void computeAbsoluteRect(View view, Rect rect) {

        final int viewWidth = view.getWidth();
        final int viewHeight = view.getHeight();

        rect.left = view.getLeft();
        rect.top = view.getTop();

        rect.right = rect.left + viewWidth;
        rect.bottom = rect.top + viewHeight;


        ViewParent parent = view.getParent();

        while (parent instanceof View) {

            View parentView = (View) parent;

            parent = parentView.getParent();

            rect.left += parentView.getLeft();

            rect.top += parentView.getTop();
            rect.right = rect.left + viewWidth;
            rect.bottom = rect.top + viewHeight;

        }
    }

    static Bitmap createBitmap(int width, int height) {
        return Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
    }

    // Takes a snapshot of the fragment display as bit map image
    public Bitmap takeSnapshot() {
        // Subclasses that can render themselves override this; null means no snapshot.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View resultView = null;
        if (retainView) {
            // A saved instance state forces a fresh view even when one is cached, so restored
            // state is applied to new widgets.
            if (rootView == null || savedInstanceState != null) {
                rootView = createView(inflater, container, savedInstanceState);
            } else {
                // A View can have only one parent, so the cached view is removed from its old
                // container before it is returned for attaching again.
                ViewParent parent = rootView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(rootView);
                }
            }
            resultView = rootView;
        } else {
            resultView = createView(inflater, container, savedInstanceState);
        }
        return resultView;
    }

}
