/*
 * Opens a store page named by the Market288998_sublink string, choosing a store URL and a web
 * fallback by build type and passing both to IntentHelper.openMarketLink.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.content.Context;
import android.widget.Toast;

public class Market288998 {
    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market288998_sublink);
        if (IntentHelper.isAmazonBuild()) {
            String packageNameAmz = IntentHelper.getAmazonPackageName(link);
            // An empty package name means the link could not be mapped for this build, so only a
            // toast is shown.
            if (packageNameAmz.length() > 0) {
                String marketUrl = "amzn://apps/" + packageNameAmz;
                String amzUrl = "http://www.amazon.com/gp/mas/dl/" + packageNameAmz;
                IntentHelper.openMarketLink(context, marketUrl, amzUrl);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (IntentHelper.usesCustomMarket()) {
            String rewrittenUrl = IntentHelper.getCustomMarketUrl(context, link);
            // A null or empty rewritten URL means nothing is opened and no message is shown.
            if (rewrittenUrl != null && !rewrittenUrl.equals(""))
                IntentHelper.openMarketLink(context, rewrittenUrl, rewrittenUrl);
        }
        else {
            String marketUrl = "market://" + link;
            String fallbackUrl = "http://play.google.com/store/";
            if (link.startsWith("details?") || link.startsWith("developer?"))
                fallbackUrl += "apps/";
            else if (link.startsWith("dev?"))
                fallbackUrl = "https://play.google.com/store/apps/";

            fallbackUrl += link;
            IntentHelper.openMarketLink(context, marketUrl, fallbackUrl);
        }
    }
}
