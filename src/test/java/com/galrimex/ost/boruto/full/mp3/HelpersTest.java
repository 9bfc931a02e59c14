/*
 * Tests three helpers: TimeFormatter's text for millisecond durations, BlinkTimer's main-thread
 * runs and its tolerance of repeated start and stop calls, and AspectRatioImageView measuring when
 * the anchor it names is not among its ancestors.
 */
package com.galrimex.ost.boruto.full.mp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void timeFormatterUsesMinutesThenHours() {
        // A negative input shows as 0:00, 59999 ms truncates to 0:59, and hours appear from
        // 3600000 ms, e.g. 36123000 ms is 10 h 2 min 3 s.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }

    @Test
    public void blinkTimerTogglesOnMainThreadOnceHoweverOftenStarted() {
        final int[] runs = new int[1];
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                runs[0]++;
            }
        });

        // A second start adds no second schedule; if it did, the count after 1000 ms would exceed
        // 2.
        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, runs[0]);

        // Stopping twice is harmless, and no run happens after the stop.
        timer.stop();
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, runs[0]);

        // Starting again after a stop schedules anew, giving one more run within 500 ms.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, runs[0]);
    }

    @Test
    public void aspectRatioImageViewWithoutItsAnchorAncestorMeasuresInAWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // limitAnchor names an id that is not among the view's ancestors, and widthRatio is 0.5.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.limitAnchor, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        activity.setContentView(view);

        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        // With an exact 300 width spec the width stays 300, and measuring succeeds without the
        // anchor.
        assertEquals(300, view.getMeasuredWidth());
    }
}
