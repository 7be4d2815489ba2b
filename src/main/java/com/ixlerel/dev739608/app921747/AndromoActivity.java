/*
 * Builds each screen in a fixed order in onCreate: the detail theme overlay, then the platform's
 * creation, then the subclass's content view, then the optional toolbar and its Up arrow. The
 * abstract methods let each subclass steer these steps. When Up is pressed, NavigationHelper walks
 * the parent class names, and the first one it can start is launched with CLEAR_TOP before this
 * screen finishes. If no parent qualifies, the platform's default item handling runs.
 */
package com.ixlerel.dev739608.app921747;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the content view, the toolbar from R.id.toolbar, the detail theme
 * overlay, and the Up arrow to the first reachable class of getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Set only when isToolbarEnabled() is true and the layout holds R.id.toolbar, and null
     * otherwise, so subclasses must check it before use.
     */
    protected Toolbar toolbar;

    /**
     * Finds the parent screen that Up leads to: the first class named in the activity's parent
     * array that is another activity of this package and that the package manager can start.
     */
    public static class NavigationHelper {
        /**
         * A null or empty array yields null. Names that Class.forName cannot load are skipped, and
         * so are this screen's own class and any class that is not an Activity.
         */
        public Class<?> findReachableParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        Class<?> type = Class.forName(name);
                        Intent intent = new Intent(activity, type);
                        // resolveActivity gives null when no such activity is declared, so only
                        // classes the package manager can start are returned. When several names
                        // qualify, the order of the array decides which one wins.
                        if (type != activity.getClass() && Activity.class.isAssignableFrom(type)
                                && intent.resolveActivity(activity.getPackageManager()) != null) {
                            return type;
                        }
                    } catch (ClassNotFoundException e) {
                        // not part of this build, try the next one
                    }
                }
            }
            return null;
        }

        /** The theme name is the style the parent is shown in; every parent here uses the app theme. */
        public boolean isReachable(AndromoActivity activity, String theme) {
            return findReachableParent(activity) != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    /** The theme overlay a detail screen is shown with. */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overlay goes on the theme before setContentView inflates the views, so they already
        // pick up the detail styles.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // There is no support action bar when no toolbar was set and the theme provides none, so
        // the Up arrow is configured only when a bar exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The arrow's visibility follows the subclass's isParentReachable(), but pressing it
            // navigates only if NavigationHelper actually finds a startable parent.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Falls back to the activity's own title when there is no support action bar to show it.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Once the screen is built, tells it the toolbar's colour; -1 as text colour leaves the text
     * colour to the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(DisplayUtils.getThemeColor(this, R.attr.colorPrimary), -1);
    }

    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called when the ad service is ready to load an ad later than onCreate. */
    public void onDelayedAdLoad() {
    }

    /**
     * Returns true when either the platform's menu creation or the caller's handled flag says the
     * menu should show.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu) || handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = new NavigationHelper().findReachableParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP brings back an existing parent instance and drops the screens above
                // it, instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityNavigator.start(this, intent);
                // Finishing keeps Back from returning to this screen after Up.
                finish();
                return true;
            }
        }
        // Other items, and Up when no parent is found, get the default handling.
        return super.onOptionsItemSelected(item);
    }
}
