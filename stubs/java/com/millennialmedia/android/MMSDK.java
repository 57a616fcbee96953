/*
 * Stand-in for Millennial Media's MMSDK (com.millennialmedia.android), which no registry serves:
 * the view id its banners take by default.
 */
package com.millennialmedia.android;

public final class MMSDK {
    private static final int DEFAULT_AD_ID = 0x4d4d0001;

    public static int getDefaultAdId() {
        return DEFAULT_AD_ID;
    }
}
