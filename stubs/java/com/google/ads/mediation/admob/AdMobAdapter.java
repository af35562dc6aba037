// Stand-in for the AdMob mediation adapter: only a class token that AdRequest extras are keyed by.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
