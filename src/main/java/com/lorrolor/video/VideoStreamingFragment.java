package com.lorrolor.video;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

// The "videolive" tab: plays the owner's live video (OWNER_VIDEO_STREAM_LINK), titled OWNER_VIDEO_STREAM_NAME
public class VideoStreamingFragment extends Fragment {
	private Tracker myTracker;
	private VideoView videoView;

	public VideoStreamingFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.video_streaming, container, false);

		videoView = (VideoView) rootView.findViewById(R.id.videoView);
		videoView.setMediaController(new MediaController(getActivity()));

		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) this.getActivity().getApplication();
		myTracker = application.getDefaultTracker();

		return rootView;
	}

	public void onPageSelected() {
		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String sName = preferences.getString("OWNER_VIDEO_STREAM_NAME", "");
		String sLink = preferences.getString("OWNER_VIDEO_STREAM_LINK", "");

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(sName);

		videoView.setVideoURI(Uri.parse(sLink));
		videoView.start();

		// Set screen name.
		myTracker.setScreenName(getResources().getString(R.string.app_name));

		// Send a screen view.
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
