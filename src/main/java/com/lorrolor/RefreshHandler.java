package com.lorrolor;

import android.os.Handler;
import android.os.Message;

import com.millennialmedia.android.MMAdView;

//Millennial Media - asks the banner for a new ad every minute while the screen is resumed
public class RefreshHandler extends Handler {
	
	private static final int REFRESH = 1;
	private static final long REFRESH_INTERVAL = 60 * 1000;
	
	private MMAdView adView;
	
	public RefreshHandler(MMAdView adView) {
		this.adView = adView;
		sendEmptyMessageDelayed(REFRESH, REFRESH_INTERVAL);
	}

	@Override
	public void handleMessage(Message msg) {
		adView.getAd();
		sendEmptyMessageDelayed(REFRESH, REFRESH_INTERVAL);
	}
	
	public void onPause() {
		removeMessages(REFRESH);
	}
	
	public void onResume() {
		removeMessages(REFRESH);
		sendEmptyMessageDelayed(REFRESH, REFRESH_INTERVAL);
	}
}
