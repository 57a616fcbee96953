package com.lorrolor;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AboutFragment extends Fragment {	
	private Tracker myTracker;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.about, container, false);
        
        // Fill the views that we just inflated
        setPageContent(rootView);
      
		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) this.getActivity().getApplication();
		myTracker = application.getDefaultTracker();  
		
        return rootView;
    }
	
    public void onPageSelected() {
    	setPageContent(null);
    	
		// Set screen name.
		myTracker.setScreenName(getResources().getString(R.string.app_name));
	
		// Send a screen view.
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());			

    }
    
    private void setPageContent(View rootView) {
    	if (rootView == null) {
    		rootView = getView();
    	}
    	
    	if (rootView != null) {
    		WebView mWebView = (WebView)rootView.findViewById(R.id.webView);
    		mWebView.setWebChromeClient(new WebChromeClient());
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    		}

		    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		    String sDesc = preferences.getString("OWNER_DESCRIPTION", "").replaceAll("\n", "<br />");
		    if (sDesc.equalsIgnoreCase("")) {
		    	sDesc = getResources().getString(R.string.description);
		    }

	    	preferences.getString("OWNER_SITE", "");
	    	preferences.getString("OWNER_FACEBOOK", "");
	    	preferences.getString("OWNER_TWITTER", "");
	    	preferences.getString("OWNER_INSTAGRAM", "");
	    	preferences.getString("OWNER_VIMEO", "");
	    	preferences.getString("OWNER_FLICKR", "");
	    	String sSecColor = preferences.getString("OWNER_SECCOLOR", "");
		    
			String strHTML = "";
			strHTML = strHTML + "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">";
			strHTML = strHTML + "<html><head><title></title></head><body ";
			if (sSecColor != null && !sSecColor.equalsIgnoreCase("")) {
				strHTML = strHTML + "link=\"#" + sSecColor + "\"";
			}
			if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
				Log.v(getClass().getSimpleName(), "Set Dark Theme");
				strHTML = strHTML + " bgcolor=\"black\" text=\"white\" ";
				mWebView.setBackgroundColor(Color.BLACK);
			}
			strHTML = strHTML + ">";
			strHTML = strHTML + "<center><img src=\"http://www.media-host.example/images/users/" + getResources().getString(R.string.userid) + "-" + getResources().getString(R.string.username) + ".jpg\" border=\"0\" /></center><br/><br/>";
			strHTML = strHTML + sDesc;
			try {
				PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				strHTML = strHTML + "<br/><br/><br/><br/><center>Version " + pInfo.versionName + "</center><br/>";
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			strHTML = strHTML + "</body></html>";
			mWebView.loadDataWithBaseURL("", strHTML, "text/html", "UTF-8", "");
    	}
    }
}
