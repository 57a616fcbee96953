package com.lorrolor;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.RequestListener;

//Millennial Media - opens the banner's layout to the banner height when an ad arrives
//and folds it when none does
public class AdListener implements RequestListener {
	
	private RelativeLayout layout;
	private int bannerHeight;
	
	public AdListener(RelativeLayout layout, int bannerHeight) {
		this.layout = layout;
		this.bannerHeight = bannerHeight;
	}

	@Override
	public void requestCompleted(MMAdView ad) {
		Log.i(getClass().getSimpleName(), "Millennial Media: Ad received");
		setLayoutHeight(bannerHeight);
	}

	@Override
	public void requestFailed(MMAdView ad, Exception error) {
		Log.i(getClass().getSimpleName(), "Millennial Media: No ad (" + error.getMessage() + ")");
		setLayoutHeight(0);
	}
	
	private void setLayoutHeight(int height) {
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		params.height = height;
		layout.setLayoutParams(params);
	}
}
