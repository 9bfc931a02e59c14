/*
 * Opens this app's store page using a link stored as a string resource, picking the Amazon,
 * Samsung or Google Play store. Each call passes a native store URI and a web fallback URI to
 * MarketHelper.openMarket.
 */
package com.galrimex.ost.boruto.full.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market222341 {
    public void runIntent(Context context) {
    Context applicationContext = context.getApplicationContext();
    int linkResId = R.string.Market222341_sublink;
        Resources resources = applicationContext.getResources();
    if (MarketHelper.isAmazon()) {
        String appId = MarketHelper.extractId(resources.getString(linkResId));
        // An empty extracted id skips the return and falls through to the error toast at the end.
        if (appId.length() > 0) {
            MarketHelper.openMarket(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            return;
        }
    } else if (MarketHelper.isSamsung()) {
            String samsungLink = MarketHelper.findLink(context, resources.getString(linkResId));
            if (samsungLink != null && !samsungLink.equals("")) {
            MarketHelper.openMarket(context, samsungLink, samsungLink);
        }
        // Returns whether or not a Samsung link was found, so this branch never shows the toast.
        return;
    } else {
        String link = resources.getString(linkResId);
        String marketUri = "market://" + link;
        if (link.startsWith("details?") || link.startsWith("developer?")) {
            MarketHelper.openMarket(context, marketUri, "http://play.google.com/store/apps/" + link);
            return;
            }
                    if (link.startsWith("dev?")) {
                        MarketHelper.openMarket(context, marketUri, "https://play.google.com/store/apps/" + link);
            return;
                        }
        MarketHelper.openMarket(context, marketUri, "http://play.google.com/store/" + link);
        return;
    }
    // Reached only from the Amazon branch when no app id could be extracted.
    Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
}
}
