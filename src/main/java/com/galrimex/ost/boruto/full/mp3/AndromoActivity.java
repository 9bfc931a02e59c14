package com.galrimex.ost.boruto.full.mp3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the content view, the action bar title and Up navigation to
 * the parent screen named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached: a class of its parent array must be an
     * activity of this app. The answer is looked up once per checker.
     */
    public static class ParentChecker {

        private Boolean reachable;

        /** The style tag is not used. */
        public boolean isReachable(AndromoActivity activity, String style) {
            if (reachable == null) {
                reachable = false;

                for (String className : activity.getParentClassNamesArray()) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                        reachable = true;
                        break;
                    }
                    catch (PackageManager.NameNotFoundException e) {
                    }
                }
            }

            return reachable;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(getApplicationContext());
        setContentView();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Inflates the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the parent screens; Up starts the first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** Whether the title goes to the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** The toolbar colour and a text colour for it, -1 for none. */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = isToolbarEnabled() ? getSupportActionBar() : null;

        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        else {
            setTitle(resId);
        }
    }

    /**
     * Called by the screens after they filled the menu; the base adds no items of its own, so
     * the flag changes nothing. True shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
