/*
 * Gives the app's screens a common startup. onCreate asks the subclass for its layout, installs
 * its toolbar as the action bar and shows Up only when the subclass reports a reachable parent.
 * onPostCreate then reads the toolbar's plain background colour and passes it to
 * onToolbarSwatchReady. Subclasses answer through the abstract methods. The menu, colour and
 * delayed-ad hooks do nothing unless overridden.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: the subclass sets its layout, whose Toolbar becomes the action bar,
 * and hears the toolbar's colours once its layout is built.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether Up leads anywhere: to a parent among the app's activity classes other than the
     * activity itself.
     */
    public static class ParentReachability {
        /**
         * A listed name counts as a parent when, with the package prefix, it differs from this
         * activity's class. Example: for package a.b and activity a.b.Main, {"Main"} gives false
         * and {"Main", "List"} gives true.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] classNames = ((MivorioActivity) activity).getParentClassNamesArray();
            // A null or empty array means no parent.
            if (classNames != null) {
                String prefix = activity.getPackageName() + ".";
                for (String name : classNames) {
                    if (!activity.getClass().getName().equals(prefix + name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come right after super.onCreate, because the toolbar lookup below needs the
        // subclass's layout in place.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without an R.id.toolbar view gets no support action bar from here and no Up
            // button.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // Up shows only when the subclass's isParentReachable says so.
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The subclass's onCreate has built its views by now, so it can take the toolbar's colour: its
     * background colour, or -1 without a toolbar or a plain colour. The icon colour is left to the
     * toolbar's theme (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColour = -1;
        Toolbar toolbar = isToolbarEnabled() ? findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Image and gradient backgrounds are not ColorDrawables and leave -1. An opaque white
            // background reads as 0xFFFFFFFF, which is also -1 as an int.
            if (background instanceof ColorDrawable) {
                toolbarColour = ((ColorDrawable) background).getColor();
            }
        }
        onToolbarSwatchReady(toolbarColour, -1);
    }

    /**
     * Falls back to the activity title when no support action bar was installed, for example when
     * the layout has no toolbar.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Returns whatever the framework's onCreateOptionsMenu gives for the menu; the inflater and
     * flag are there for overrides.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once from onPostCreate, whose icon colour is always -1.
     */
    protected void onToolbarSwatchReady(int toolbarColour, int iconColour) {
    }

    public void onDelayedAdLoad() {
    }

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Names relative to the app package; ParentReachability prefixes each with the package name
     * and a dot.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * false skips both the toolbar setup in onCreate and the colour lookup in onPostCreate.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Must install the layout; onCreate calls it right after super.onCreate and looks up the
     * toolbar straight after.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
