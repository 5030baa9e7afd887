/*
 * Base for the app's screens. onCreate has the subclass set its content view first. Then, if the
 * subclass enables a toolbar and the layout has one with id toolbar, onCreate installs it as the
 * support action bar and shows Up as isParentReachable answers. The abstract members are
 * per-screen answers that subclasses supply. ParentChecker turns getParentClassNamesArray into a
 * yes or no by asking the package manager whether any listed parent is a declared activity.
 */
package com.torvalin.djlilyalanwalker;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, puts the layout's toolbar up as the action
 * bar, and shows the Up button when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, or the toolbar lookup finds nothing and no action bar is
        // installed from the layout.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Null when no toolbar was installed and the theme supplies no action bar; then the Up
        // button is left alone.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether the activity has another screen of the app, from its parent class names, to
     * go up to.
     */
    public static class ParentChecker {
        /**
         * Each name becomes a full class name with the package as prefix, e.g. MainActivity
         * becomes com.torvalin.djlilyalanwalker.MainActivity. The activity's own class is skipped,
         * and the first other name the package manager knows returns true.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            PackageManager pm = activity.getPackageManager();
            String prefix = activity.getPackageName() + ".";
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!activity.getClass().getName().equals(prefix + name)) {
                    try {
                        ActivityInfo info = pm.getActivityInfo(
                                new android.content.ComponentName(activity, prefix + name), 0);
                        if (info != null) {
                            return true;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not a screen of this app.
                    }
                }
            }
            return false;
        }
    }
}
