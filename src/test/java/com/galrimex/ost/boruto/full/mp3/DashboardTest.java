/*
 * Checks that the Dashboard lists one row per entry in SCREENS, titled from TITLES, then a market
 * link row, and that each row starts its activity. Market222341 is also run on its own: with
 * activity checks on it falls back to the web store address when only a browser resolves, and on
 * an Amazon device with a sublink lacking an id it starts nothing and shows a toast.
 */
package com.galrimex.ost.boruto.full.mp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsScreensThenMarketLinkAndStartsThem() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // The list is the first child of the content frame, so it is taken from the view tree.
        ListView list = (ListView) ((android.view.ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        int count = list.getAdapter().getCount();

        // SCREENS.length rows plus one final market link row.
        assertEquals(Dashboard.SCREENS.length + 1, count);
        for (int i = 0; i < Dashboard.SCREENS.length; i++) {
            assertEquals(app.getString(Dashboard.TITLES[i]), list.getAdapter().getItem(i));
            // getNextStartedActivity also removes what it returns, so each click is checked
            // against its own started activity.
            list.performItemClick(null, i, i);
            assertEquals(Dashboard.SCREENS[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(app.getString(R.string.dashboard_market_link), list.getAdapter().getItem(count - 1));

        list.performItemClick(null, count - 1, count - 1);
        assertEquals(Uri.parse("market://details?id=com.galrimex.ost.boruto.full.mp3"), shadowOf(dashboard).getNextStartedActivity().getData());
    }

    @Test
    public void marketLinkFallsBackToWebWhenNoStoreAnswers() {
        // With checkActivities on, starting an activity that nothing resolves fails, so only the
        // browser registered below can take the intent.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.galrimex.ost.boruto.full.mp3"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        new Market222341().runIntent(app);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(web.getData(), started.getData());
        // The context is an Application, not an Activity, so NEW_TASK must be set for the start to
        // succeed.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void amazonLinkWithoutIdShowsError() {
        // Build.MANUFACTURER reports Amazon for this test.
        ShadowBuild.setManufacturer("Amazon");
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                // Only the sublink string is replaced, with a query that holds no id.
                return id == R.string.Market222341_sublink ? "details?" : super.getString(id);
            }
        };
        ContextWrapper context = new ContextWrapper(app) {
            @Override
            public android.content.Context getApplicationContext() {
                // Returning itself keeps the overridden resources in use even where the code asks
                // for the application context.
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };

        new Market222341().runIntent(context);

        // No activity was started; the error text appears as a toast instead.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
