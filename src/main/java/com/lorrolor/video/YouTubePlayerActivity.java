package com.lorrolor.video;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lorrolor.R;

// Plays the YouTube video of the "video_id" extra in the YouTube embed player
public class YouTubePlayerActivity extends AppCompatActivity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_view);

		String videoId = getIntent().getStringExtra("video_id");

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.loadUrl("https://www.youtube.com/embed/" + videoId);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop the playback when leaving the player
		webView.onPause();
	}
}
