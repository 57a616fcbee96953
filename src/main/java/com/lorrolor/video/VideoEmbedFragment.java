package com.lorrolor.video;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

// The "videoembed" tab: shows the owner's embed code (OWNER_VIDEO_STREAM_EMBED, from the blogs feed)
public class VideoEmbedFragment extends Fragment {
	private Tracker myTracker;

	public VideoEmbedFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.web_view, container, false);

		// Fill the views that we just inflated
		setPageContent(rootView);

		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) this.getActivity().getApplication();
		myTracker = application.getDefaultTracker();

		return rootView;
	}

	public void onPageSelected() {
		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
		setPageContent(null);

		// Set screen name.
		myTracker.setScreenName(getResources().getString(R.string.app_name));

		// Send a screen view.
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public void refresh() {
		setPageContent(null);
	}

	private void setPageContent(View rootView) {
		if (rootView == null) {
			rootView = getView();
		}

		if (rootView != null) {
			WebView mWebView = (WebView) rootView.findViewById(R.id.webView);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.setWebChromeClient(new WebChromeClient());

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String sEmbed = preferences.getString("OWNER_VIDEO_STREAM_EMBED", "");

			String strHTML = "<html><head><meta charset=\"UTF-8\"></head><body>" + sEmbed + "</body></html>";
			mWebView.loadDataWithBaseURL("", strHTML, "text/html", "UTF-8", "");
		}
	}
}
