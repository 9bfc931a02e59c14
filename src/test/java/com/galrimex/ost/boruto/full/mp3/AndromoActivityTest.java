/*
 * Checks that a screen with the toolbar enabled shows its title and an Up arrow, and that pressing
 * Home starts the Dashboard with CLEAR_TOP and finishes the screen. The nested Screen overrides
 * AndromoActivity's hooks with fixed answers, so the test exercises only the base class's toolbar
 * and Up handling.
 */
package com.galrimex.ost.boruto.full.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen as the playlist screens declare one, with the Dashboard as parent. */
    public static class Screen extends AndromoActivity {
        /**
         * Static, so one ParentChecker serves every Screen instance the runner creates.
         */
        private static final ParentChecker checker = new ParentChecker();

        @Override
        protected void setContentView() {
            // An empty FrameLayout is enough content, because the test looks only at the action
            // bar and navigation.
            setContentView(new FrameLayout(this));
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            // Parent class names come from the app's resource array; Up must resolve to Dashboard,
            // as the final assertions expect.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            // Reachability is left to the shared ParentChecker, which is passed this screen and
            // the string "material" as they stand.
            return checker.isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected void onToolbarSwatchReady(int color, int textColor) {
        }
    }

    @Test
    public void upReturnsToTheDashboard() {
        // setup() drives create, start, resume and visible, so the support action bar exists
        // before it is read.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.setToolbarTitle(R.string.Audio264004_activity_title);
        ActionBar actionBar = screen.getSupportActionBar();

        assertEquals(screen.getString(R.string.Audio264004_activity_title), actionBar.getTitle());
        // Display options are a bit mask; the AND isolates DISPLAY_HOME_AS_UP, which shows the Up
        // arrow.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // A tap on the Up arrow arrives as the android.R.id.home menu item.
        shadowOf(screen).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), up.getComponent().getClassName());
        // Masking checks that CLEAR_TOP is set without requiring other flags to be absent; with
        // it, an existing Dashboard is brought forward instead of stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(screen.isFinishing());
    }
}
