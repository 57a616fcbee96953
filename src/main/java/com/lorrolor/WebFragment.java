package com.lorrolor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

// The "web" tab: shows the page of R.string.webTabUrl
public class WebFragment extends Fragment {
	private Tracker myTracker;

	public WebFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.web_view, container, false);

		WebView mWebView = (WebView) rootView.findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		// Links open inside the tab
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(getResources().getString(R.string.webTabUrl));

		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) this.getActivity().getApplication();
		myTracker = application.getDefaultTracker();

		return rootView;
	}

	public void onPageSelected() {
		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());

		// Set screen name.
		myTracker.setScreenName(getResources().getString(R.string.app_name));

		// Send a screen view.
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
