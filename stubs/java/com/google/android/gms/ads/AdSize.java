/*
 * Stand-in for AdMob's AdSize (com.google.android.gms.ads), which no registry serves: the one
 * size the code asks for, the smart banner, as high as on a phone.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
