/*
 * Runs the app's main screen under Robolectric at a fixed 360 by 640 dp xhdpi screen, lists its
 * entries to standard output, and draws the window into a PNG. Native graphics mode is what lets
 * decor.draw produce real pixels instead of a blank bitmap.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in Robolectric, its host: not part of the test run (see README). Builds the
 * Dashboard through its lifecycle, prints its entries and saves target/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup drives the activity through create, start and resume and makes it visible, so the
        // decor view is laid out at the configured screen size.
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        View decor = dashboard.getWindow().getDecorView();
        // If the layout holds no ListView this is null and the loop below throws.
        ListView entries = findList(decor);

        System.out.println("Dashboard: " + dashboard.getTitle());
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            System.out.println("  " + i + ": " + entries.getAdapter().getItem(i));
        }

        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder must already exist or the stream
        // cannot be opened.
        File file = new File("target/dashboard.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first, pre-order search that returns the first ListView met, or null when the tree has
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
