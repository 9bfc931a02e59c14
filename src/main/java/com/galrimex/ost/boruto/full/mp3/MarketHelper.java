package com.galrimex.ost.boruto.full.mp3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens the app's store page for Market222341.
 */
final class MarketHelper {

    private MarketHelper() {
    }

    /** Amazon devices have no Play store and use the Amazon app store. */
    static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** This build is not published in the Samsung store. */
    static boolean isSamsung() {
        return false;
    }

    /** The package id of a link such as "details?id=pkg", or "" when it names none. */
    static String extractId(String link) {
        // The text after the first "id=" up to the next '&': "details?id=a.b&hl=en" gives "a.b".
        int start = link.indexOf("id=");

        if (start < 0) {
            return "";
        }

        String id = link.substring(start + 3);
        int end = id.indexOf('&');
        return end < 0 ? id : id.substring(0, end);
    }

    /** The Samsung store link for the link's package, or null when it names none. */
    static String findLink(Context context, String link) {
        String id = extractId(link);
        // An empty id gives null rather than a link with no product.
        return id.length() > 0 ? "samsungapps://ProductDetail/" + id : null;
    }

    /** Views the market URI, or the web fallback when no store app answers it. */
    static void openMarket(Context context, String marketUri, String webFallback) {
        try {
            context.startActivity(viewIntent(context, marketUri));
        }
        catch (ActivityNotFoundException e) {
            // Only a missing store app falls back. If no app answers the fallback either, the same
            // exception reaches the caller.
            context.startActivity(viewIntent(context, webFallback));
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }
}
