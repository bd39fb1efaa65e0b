/*
 * Stand-in for the Google Mobile Ads SDK's AdMob mediation adapter, which no registry here serves:
 * only the class, which names the network an extras bundle is for.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
