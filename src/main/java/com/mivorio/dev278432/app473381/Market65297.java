/*
 * Opens the app store page named by a string resource, choosing Amazon, the WP store or Google
 * Play. It passes a store URI with a web fallback to ContactIntents.openUriWithFallback and logs
 * the URI as a Market event.
 */
package com.mivorio.dev278432.app473381;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market65297 {
    public void runIntent(Context context) {
        Resources res = context.getApplicationContext().getResources();
        final String link = res.getString(R.string.Market65297_sublink);
        final boolean useAmazonMarket = ContactIntents.isAmazonMarket();
        // Amazon takes precedence; the WP store is only checked when Amazon is not in use.
        final boolean useWPStore = !useAmazonMarket && ContactIntents.isWPStore();
        String intentUri;
        if (useAmazonMarket){
            String asin = ContactIntents.getAsin(link);
            // An empty ASIN shows a toast and logs nothing.
            if (asin.length() > 0) {
                intentUri = "amzn://apps/" + asin;
                String httpUri = "http://www.amazon.com/gp/mas/dl/" + asin;
                ContactIntents.openUriWithFallback(context, intentUri, httpUri);
                Analytics.logEvent("Market", intentUri, null);
            } else {
                Toast toast = Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT);
                toast.show();
            }
        } else if (useWPStore) {
            intentUri = ContactIntents.getWPStoreUri(context, link);
            // A null or empty store URI silently does nothing.
            if (intentUri != null && !intentUri.equals("")) {
                ContactIntents.openUriWithFallback(context, intentUri, intentUri);
                Analytics.logEvent("Market", intentUri, null);
            }
        } else {
            intentUri = "market://" + link;
            String httpUri;
            if (link.startsWith("details?") || link.startsWith("developer?")){
                httpUri = "http://play.google.com/store/apps/" + link;
            } else if (link.startsWith("dev?")) {
                httpUri = "https://play.google.com/store/apps/" + link;
            } else {
                httpUri = "http://play.google.com/store/" + link;
            }
            ContactIntents.openUriWithFallback(context, intentUri, httpUri);
            Analytics.logEvent("Market", intentUri, null);
        }
    }
}
