// Stand-in for the ad service: it shows no ad. The screens' ad container is hidden and the other
// calls do nothing.
package com.galrimex.ost.boruto.full.mp3;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class AdHelper {

    private AdHelper() {
    }

    public static void attach(Activity activity, ViewGroup container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }

    public static void hide() {
    }
}
