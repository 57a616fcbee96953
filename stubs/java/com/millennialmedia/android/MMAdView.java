/*
 * Stand-in for Millennial Media's MMAdView (com.millennialmedia.android), which no registry
 * serves: a banner of the width and height (dp) it is given. getAd() requests an ad: the banner
 * shows a plain grey placeholder naming its APID and tells its listener the request completed;
 * a view with no APID gets no ad and its listener hears that the request failed.
 */
package com.millennialmedia.android;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MMAdView extends FrameLayout {
    private String apid;
    private int width;
    private int height;
    private MMRequest request;
    private RequestListener listener;

    public MMAdView(Context context) {
        super(context);
    }

    public void setApid(String apid) {
        this.apid = apid;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMMRequest(MMRequest request) {
        this.request = request;
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    public void getAd() {
        if (apid == null || apid.equals("")) {
            if (listener != null) listener.requestFailed(this, new Exception("No APID"));
            return;
        }
        removeAllViews();
        TextView banner = new TextView(getContext());
        banner.setText("Ad " + apid);
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.LTGRAY);
        addView(banner, new LayoutParams(px(width), px(height)));
        if (listener != null) listener.requestCompleted(this);
    }

    private int px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
