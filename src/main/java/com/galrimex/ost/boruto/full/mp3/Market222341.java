package com.galrimex.ost.boruto.full.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market222341 {
    public void runIntent(Context context) {
    Context applicationContext = context.getApplicationContext();
    int linkResId = R.string.Market222341_sublink;
        Resources resources = applicationContext.getResources();
    // An empty id on Amazon falls through to the error toast; every other store path returns
    // before it.
    if (MarketHelper.isAmazon()) {
        String extractId = MarketHelper.extractId(resources.getString(linkResId));
        if (extractId.length() > 0) {
            MarketHelper.openMarket(context, "amzn://apps/" + extractId, "http://www.amazon.com/gp/mas/dl/" + extractId);
            return;
        }
    } else if (MarketHelper.isSamsung()) {
            String findLink = MarketHelper.findLink(context, resources.getString(linkResId));
            // The Samsung path returns silently when no link is found, without showing the toast.
            if (findLink != null && !findLink.equals("")) {
            MarketHelper.openMarket(context, findLink, findLink);
        }
        return;
    } else {
        String string = resources.getString(linkResId);
        String marketUri = "market://" + string;
        // The first value is the market scheme and the second the web fallback; only "dev?" links
        // get an https fallback.
        if (string.startsWith("details?") || string.startsWith("developer?")) {
            MarketHelper.openMarket(context, marketUri, "http://play.google.com/store/apps/" + string);
            return;
            }
                    if (string.startsWith("dev?")) {
                        MarketHelper.openMarket(context, marketUri, "https://play.google.com/store/apps/" + string);
            return;
                        }
        MarketHelper.openMarket(context, marketUri, "http://play.google.com/store/" + string);
        return;
    }
    Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
}
}
