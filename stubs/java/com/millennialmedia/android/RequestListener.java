/*
 * Stand-in for Millennial Media's RequestListener (com.millennialmedia.android): told when an ad
 * request of an MMAdView finished with an ad or without one.
 */
package com.millennialmedia.android;

public interface RequestListener {
    void requestCompleted(MMAdView ad);

    void requestFailed(MMAdView ad, Exception error);
}
