/*
 * Shows the newest episode of a Spreaker user as a live tab and lets the user play it through the
 * shared MediaPlayerService. Creating the view registers this fragment as the service's delegate
 * and starts a background download of the user's episode list. loadStreamInfo then reads the first
 * result and shows the Listen button only when that episode is LIVE. playStream needs the episode
 * ID that loadStreamInfo stores, and the delegate callbacks keep bStreamLoaded, the button text
 * and an ongoing notification in step with the player. A banner ad is built once, on the first
 * page selection, from a publisher ID kept in shared preferences.
 */
package com.lorrolor.radio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolor.AdListener;
import com.lorrolor.AnalyticsApplication;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.RefreshHandler;
import com.lorrolor.music.MediaPlayerService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to show Live Streaming Tab (from Spreaker)
 *
 */
public class SpreakerFragment extends Fragment implements MediaPlayerService.MediaPlayerServiceDelegate {
	/**
	 * AdMob banner; set together with mAdType "admob" and nulled when a Millennial banner or no
	 * banner replaces it, so onResume only resumes it while it exists.
	 */
	private AdView adView;
	private MMAdView adViewMM;
	/**
	 * Refresh handler for the Millennial banner; onResume forwards to it whenever it is non-null.
	 */
	private RefreshHandler mmHandler;
	private Tracker myTracker;
	/**
	 * Shared by the notify call in trackStartedPlaying and every cancel call, so each cancel
	 * removes the same now-playing notification.
	 */
	public static final int NOTIFICATION_ID = 10;
	/**
	 * Read from preferences at view creation and only logged.
	 */
	private String sTwitter;
	private ProgressBar loadingBar;
	/**
	 * Either "", "admob" or "millennial", matching whichever banner showBanner last built.
	 */
	private String mAdType = "";
	/**
	 * Holds the ID of the newest episode only while its type is LIVE, otherwise ""; playStream
	 * puts it into the stream URL.
	 */
	private String mEpisodeID = "";
	private String mEpisodeTitle = "";
	/**
	 * True from trackStartedPlaying until a stop, end or error callback; it decides whether the
	 * Listen button loads a new stream or toggles the current one.
	 */
	private boolean bStreamLoaded = false;
	/**
	 * Publisher ID of the banner now shown; showBanner rebuilds the banner only when the
	 * preference differs from it, ignoring case.
	 */
	private String sCurrentPubID = "";
	/**
	 * Guards the banner load so it runs at most once per fragment instance.
	 */
	private boolean bAdLoaded = false;
	/**
	 * Spreaker user ID from resources, used in both the episodes URL and the follow URL.
	 */
	private String strSpreakerID = "";

	/**
	 * Private app file that receives a copy of each downloaded episode feed, replacing the
	 * previous copy.
	 */
	private static final String cacheFilename = "livestreaming.xml";
	/**
	 * Applied to both the connect and the read timeout: 20 seconds becomes 20000 ms.
	 */
	private static final int timeoutSeconds = 20;

	/**
	 * Creates the fragment's view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		super.onCreate(savedInstanceState);
		View rootView = inflater.inflate(R.layout.audio_streaming, container,
				false);

		loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBar);
		strSpreakerID = getActivity().getResources().getString(R.string.SpreakerID);

		// Get a Tracker
		AnalyticsApplication application = (AnalyticsApplication) getActivity()
				.getApplication();
		myTracker = application.getDefaultTracker();

		// Registering as delegate here means the service's callbacks reach this fragment even
		// before any stream is started.
		MediaPlayerService.getInstance().setDelegate(this);
		MediaPlayerService.getInstance().setActivity(getActivity());

		// Get saved Twitter ID
		sTwitter = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString("OWNER_TWITTER", "");
		Log.i(this.getClass().getSimpleName(), "Twitter: " + sTwitter);

		// The download result comes back through onPostExecute on the main thread after this
		// method has returned, so getView() is set by then.
		refresh();

		Button btnListenNow = (Button) rootView
				.findViewById(R.id.btnListenNow);
		btnListenNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The first tap loads the live stream; once trackStartedPlaying has set the flag,
				// taps toggle play and pause instead.
				if (!bStreamLoaded) {
					playStream();
				} else {
					MediaPlayerService.getInstance().togglePlayPause();
				}
			}
		});

		Button btnFollow = (Button) rootView.findViewById(R.id.btnFollow);
		btnFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				followOnSpreaker();
			}
		});
		return rootView;
	}

	/**
	 * Called from outside when this tab becomes visible; episode info is reloaded only while
	 * nothing is playing, so a running stream keeps its shown episode.
	 */
	public void onPageSelected() {
		Log.i(this.getClass().getSimpleName(), "onPageSelected: "
				+ this.getClass().getCanonicalName());
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Live");
		if (!MediaPlayerService.getInstance().getMediaPlayer().isPlaying()) {
			refresh();
		}
		// Load the banner ad only once
		if (!bAdLoaded) {
			new LoadBannerTask().execute();
			// Set right after starting the task, so later selections never rebuild the banner even
			// if the publisher preference changes.
			bAdLoaded = true;
		}

		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onDestroy() {
		Log.i(this.getClass().getSimpleName(), "onDestroy()");
		if (adView != null) {
			adView.destroy();
		}

		// Clears the now-playing notification, stops the player if it is playing and unbinds the
		// service.
		NotificationManager mNotificationManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(SpreakerFragment.NOTIFICATION_ID);

		if (MediaPlayerService.getInstance().getMediaPlayer().isPlaying()) {
			MediaPlayerService.getInstance().reset();
		}

		// Remove MediaPlayerService
		if (MediaPlayerService.mBound) {
			// The flag is cleared before unbinding, so a second destroy does not try to unbind
			// again.
			MediaPlayerService.mBound = false;
			getActivity().unbindService(MediaPlayerService.mConnection);
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mmHandler != null) {
			mmHandler.onResume();
		}
		// adView is only ever non-null alongside mAdType "admob", which keeps this resume call on
		// an existing view.
		if (mAdType.equalsIgnoreCase("admob")) {
			adView.resume();
		}

		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}


	public void refresh() {
		Log.v(this.getClass().getSimpleName(), "refreshStreamInfo()");
		// The progress bar shown here is hidden again at the end of loadStreamInfo.
		if (loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
		}

		// Make network call on background thread
		new DownloadURLTask(this)
				.execute("http://api.spreaker.com/user/" + strSpreakerID + "/episodes");
	}

	/**
	 * Background Async task to download data
	 */
	public class DownloadURLTask extends AsyncTask<String, Void, String> {
		/**
		 * Fragment that receives the downloaded text in onPostExecute.
		 */
		private SpreakerFragment activity;

		public DownloadURLTask(SpreakerFragment activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... urls) {
			String sURL = urls[0];
			String feedStr = "";

			InputStream inStream = null;
			FileOutputStream outputStream = null;
			try {
				URL url = new URL(sURL);
				URLConnection con = url.openConnection();
				con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				inStream = con.getInputStream();

				String line = null;
				// readLine drops line terminators, so the body is joined into one line; JSON still
				// parses the same.
				BufferedReader in = new BufferedReader(new InputStreamReader(
						inStream));
				while ((line = in.readLine()) != null) {
					feedStr += line;
				}
				in.close();

				// Write to file
				outputStream = activity.getActivity().openFileOutput(
						cacheFilename, Context.MODE_PRIVATE);
				outputStream.write(feedStr.getBytes());
				outputStream.close();

			} catch (Exception e) {
				// On any failure, feedStr keeps whatever was read so far, possibly "", and that is
				// still handed to loadStreamInfo.
				e.printStackTrace();
			} finally {
				// Closes the streams on every path, including after an exception; errors while
				// closing are ignored.
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
					}
				}
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
					}
				}
			}
			return feedStr;
		}

		@Override
		protected void onPostExecute(String feedStr) {
			activity.loadStreamInfo(feedStr);
		}
	}

	public void loadStreamInfo(String feedStr) {
		// Returns without touching UI when the view is already gone, for example after the
		// fragment was torn down during the download.
		if (getView() == null) {
			return;
		}

		// Parse results of the load (latest track)
		try {
			String sJson = Http.formatJSON(feedStr);
			// Expects the layout response.pager.results; any missing key throws JSONException and
			// ends in the error dialog below.
			JSONObject wsObj = new JSONObject(sJson).getJSONObject("response").getJSONObject("pager");
			JSONArray resultsArray = wsObj.getJSONArray("results");

			int numItems = resultsArray.length();
			// Only the first result is used; an empty results array leaves the UI and mEpisodeID
			// unchanged.
			if (numItems > 0) {
				JSONObject jsonResult = resultsArray.getJSONObject(0);

				if (jsonResult != null) {
					String sDesc = jsonResult.getJSONObject("author").getString("description");
					Log.v(this.getClass().getSimpleName(), "Track Description: " + sDesc);
					mEpisodeTitle = jsonResult.getString("title");

					TextView txtDesc = (TextView) getView().findViewById(R.id.titleDescWebView);
					txtDesc.setText(sDesc);

					TextView txtView = (TextView) getView().findViewById(R.id.txtStatus);
					Button btnPlay = (Button) getView().findViewById( R.id.btnListenNow);
					String sTest = "LIVE";
					// Exact, case-sensitive match: type "LIVE" shows the button and stores
					// episode_id, while any other type shows the status text, hides the button and
					// clears the ID.
					if (jsonResult.getString("type").equals(sTest)) {
						txtView.setVisibility(View.INVISIBLE);
						btnPlay.setVisibility(View.VISIBLE);
						mEpisodeID = jsonResult.getString("episode_id");
					} else {
						txtView.setVisibility(View.VISIBLE);
						btnPlay.setVisibility(View.INVISIBLE);
						mEpisodeID = "";
					}
				}
			}
		} catch (JSONException e) {
			new AlertDialog.Builder(getActivity())
					.setTitle("Error")
					.setMessage(
							"Failed to retrieve show info. Please click Refresh or try again later.")
					.setPositiveButton("OK", null).show();
		}

		// Runs after both the success and the JSONException path, so the progress bar is hidden
		// either way.
		if (loadingBar != null) {
			loadingBar.setVisibility(View.INVISIBLE);
		}
	}

	public void playStream() {
		try {
			// Registers this fragment again so loading and playing callbacks for this stream come
			// here.
			MediaPlayerService.getInstance().setDelegate(this);
			Log.v(this.getClass().getSimpleName(), "Play URL: "
					+ "http://api.spreaker.com/listen/episode/" + mEpisodeID
					+ "/shoutcast?force_http=true&preroll=false");
			// For an episode ID of 123 the service loads
			// .../listen/episode/123/shoutcast?force_http=true&preroll=false.
			MediaPlayerService.getInstance().loadTrackURL(
					"http://api.spreaker.com/listen/episode/" + mEpisodeID
							+ "/shoutcast?force_http=true&preroll=false");

			// Track play
			myTracker.send(new HitBuilders.EventBuilder()
					.setCategory(getResources().getString(R.string.app_name))
					.setAction("Spreaker").setLabel("Play Stream").build());

		} catch (Exception e) {
			// The error dialog and progress bar change are posted to the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(getActivity())
							.setTitle("Error")
							.setMessage(
									"There was an error loading the stream. Please click Refresh or try again later.")
							.setPositiveButton(
									"OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
					if (loadingBar != null) {
						loadingBar.setVisibility(View.INVISIBLE);
					}
				}
			});

			e.printStackTrace();
		}
	}

	/**
	 * Methods dictated by MediaPlayerService.MediaPlayerServiceDelegate
	 */
	@Override
	public void trackStartedLoading() {
		if (loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void trackStartedPlaying() {
		Log.i(this.getClass().getSimpleName(), "trackStatedPlaying()");

		if (loadingBar != null) {
			loadingBar.setVisibility(View.INVISIBLE);
		}

		// From now on the Listen button toggles play and pause instead of loading a new stream.
		bStreamLoaded = true;

		// Go to notification bar and show playing status (and current track
		// info)
		try {
			// If the view is gone this throws, the catch below logs it and no notification is
			// posted.
			Button btnListenNow = (Button) getView().findViewById(
					R.id.btnListenNow);
			btnListenNow.setText("Stop Stream");

			// Create notification
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					getActivity()).setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle("LIVE").setContentText(mEpisodeTitle)
					.setOngoing(true);

			// Creates an explicit intent for an Activity in your application
			Intent intent = new Intent(getActivity(), MainActivity.class);
			// MAIN plus LAUNCHER makes tapping the notification open MainActivity the way the
			// launcher icon does.
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			PendingIntent pendingIntent = PendingIntent.getActivity(
					getActivity(), 0, intent, 0);
			mBuilder.setContentIntent(pendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) getActivity()
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// The ID allows the notification to be cancelled later on.
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void trackPaused() {
		// Pausing removes the notification but leaves bStreamLoaded true, so the next tap resumes
		// through togglePlayPause.
		NotificationManager mNotificationManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(SpreakerFragment.NOTIFICATION_ID);

		if (getView() != null) {
			Button btnListenNow = (Button) getView().findViewById(
					R.id.btnListenNow);
			btnListenNow.setText("Listen Now");
		}
	}

	@Override
	public void trackStopped() {
		// Clearing the flag makes the next tap load a fresh stream through playStream.
		bStreamLoaded = false;
		NotificationManager mNotificationManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(SpreakerFragment.NOTIFICATION_ID);

		if (getView() != null) {
			Button btnListenNow = (Button) getView().findViewById(
					R.id.btnListenNow);
			btnListenNow.setText("Listen Now");
		}
	}

	/**
	 * The live tab shows no metadata, duration or buffering progress, so these three callbacks do
	 * nothing.
	 */
	@Override
	public void updateMetadata(String title) {
		// Do nothing
	}

	@Override
	public void updateDuration(int duration) {
		// Do nothing
	}

	@Override
	public void trackUpdated(int percentLoaded) {
		// Do nothing
	}

	@Override
	public void trackEndedPlaying() {
		// Same reset as trackStopped: the next tap starts a new stream.
		bStreamLoaded = false;
		if (getView() != null) {
			Button btnListenNow = (Button) getView().findViewById(
					R.id.btnListenNow);
			btnListenNow.setText("Listen Now");
		}

		NotificationManager mNotificationManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(SpreakerFragment.NOTIFICATION_ID);
	}

	@Override
	public void trackError(final int errorID, final int extra) {
		// Resets the flag and notification before showing the dialog, so the button starts over
		// with playStream.
		bStreamLoaded = false;
		NotificationManager mNotificationManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(SpreakerFragment.NOTIFICATION_ID);

		// Exceptions while building or showing the dialog are swallowed, so the progress bar is
		// still hidden afterwards.
		try {
			new AlertDialog.Builder(getActivity())
					.setTitle("Error")
					.setMessage(
							"There was an error playing the stream (" + errorID
									+ "/" + extra + "). "
									+ "Please click Refresh or try again later.")
					.setPositiveButton(
							"OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		} catch (Exception e) {
		}

		if (loadingBar != null) {
			loadingBar.setVisibility(View.INVISIBLE);
		}

		MediaPlayerService.getInstance().setTrackIndex(-1);
	}

	public void followOnSpreaker() {
		// Open the Spreaker follow page
		String url = "http://www.spreaker.com/follow/user/" + strSpreakerID;
		// ACTION_VIEW with an http URI hands the follow page to whatever app handles web links,
		// then an analytics event records the follow.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);

		// Track follow
		myTracker.send(new HitBuilders.EventBuilder()
				.setCategory(getResources().getString(R.string.app_name))
				.setAction("Spreaker").setLabel("Follow").build());
	}

	/**
	 * Banner sizes in dp for the Millennial placement; they are converted to pixels with the
	 * screen density before use.
	 */
	private static final int BANNER_AD_HEIGHT = 50;
	private static final int BANNER_AD_WIDTH = 320;
	private static final int MED_BANNER_HEIGHT = 60;
	private static final int MED_BANNER_WIDTH = 480;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;
	private static final int IAB_LEADERBOARD_WIDTH = 728;

	/**
	 * Task to load the Banner Ad
	 */
	public class LoadBannerTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... args) {
			// The background step only posts showBanner to the main looper, so all view work in
			// showBanner runs on the main thread.
			Handler mainHandler = new Handler(Looper.getMainLooper());

			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					showBanner();
				}
			};

			mainHandler.post(myRunnable);
			return null;
		}

		/**
		 * Show the banner ad
		 */
		@SuppressLint("CutPasteId")
		private void showBanner() {

			// Retrieve Ad Info from preferences
			String sZoneID = PreferenceManager
					.getDefaultSharedPreferences(getActivity()).getString(
							"AdPublisherID", "");

			// Were we told to override the ad?
			try {
				// When the resource bOverrideAd is "Y" no banner is built, though the removal
				// check further down still runs.
				if (!getResources().getString(R.string.bOverrideAd).equals(
						"Y")) {

					// Are we supposed to display an ad?
					if (!sZoneID.equals("0") && !sZoneID.equals("")) {
						// Has anything changed?
						if (!sZoneID.equalsIgnoreCase(sCurrentPubID)) {
							Log.i(getClass().getSimpleName(),
									"Load AdView for Publisher ID: (" + sZoneID
											+ ")");
							// Clears any previous banner before a new one is added to the admob
							// container.
							RelativeLayout layout = (RelativeLayout) getView().findViewById(
											R.id.admob);
							layout.removeAllViews();

							// Check to see if this is a MM or AdMob Ad
							if (sZoneID.startsWith("mm")) {
								Log.i(getClass().getSimpleName(),
										"Load Millennial Media");
								sCurrentPubID = sZoneID;
								adViewMM = new MMAdView(getActivity());
								// replace drops every "mm" in the ID, not just the prefix:
								// "mm12345" becomes "12345".
								String sZoneIDalt = sZoneID
										.replace("mm", "");
								adViewMM.setApid(sZoneIDalt);
								adViewMM.setId(MMSDK.getDefaultAdId());
								int placementWidth = BANNER_AD_WIDTH;
								int placementHeight = BANNER_AD_HEIGHT;

								// Use the largest banner that fits the screen width
								if (canFit(IAB_LEADERBOARD_WIDTH)) {
									placementWidth = IAB_LEADERBOARD_WIDTH;
									placementHeight = IAB_LEADERBOARD_HEIGHT;
								} else if (canFit(MED_BANNER_WIDTH)) {
									placementWidth = MED_BANNER_WIDTH;
									placementHeight = MED_BANNER_HEIGHT;
								}
								adViewMM.setWidth(placementWidth);
								adViewMM.setHeight(placementHeight);
								Log.i(getClass().getSimpleName(), "Placement Width = " + placementWidth + ", Height = " + placementHeight);
								// The same pixel height goes to AdListener along with the
								// container.
								int nPixelWidth = (int) TypedValue
										.applyDimension(
												TypedValue.COMPLEX_UNIT_DIP,
												placementWidth, getResources()
														.getDisplayMetrics());
								int nPixelHeight = (int) TypedValue
										.applyDimension(
												TypedValue.COMPLEX_UNIT_DIP,
												placementHeight, getResources()
														.getDisplayMetrics());
								RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
										nPixelWidth, nPixelHeight);
								lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,
										RelativeLayout.TRUE);
								lp.addRule(RelativeLayout.CENTER_HORIZONTAL,
										RelativeLayout.TRUE);
								layout.addView(adViewMM, lp);

								// Pass app description to server to
								// contextually serve ad
								Map<String, String> metaData = new HashMap<String, String>();
								// Sends the app description string as ad keywords.
								metaData.put("keywords", SpreakerFragment.this
										.getResources().getString(
												R.string.description));
								MMRequest request = new MMRequest();
								request.setMetaValues(metaData);

								// Associate the MMRequest with your
								// ad and request the ad be served to
								// the ad view.
								adViewMM.setMMRequest(request);
								adViewMM.setListener(new AdListener(layout, nPixelHeight));
								adViewMM.getAd();

								// Handler that refreshes the ad
								if (adViewMM != null) {
									mmHandler = new RefreshHandler(adViewMM);
								}

								// Recording the type and nulling the AdMob view keeps onResume
								// from touching a banner that is no longer shown.
								mAdType = "millennial";
								adView = null;
							} else {
								Log.i(getClass().getSimpleName(),
										"Load AdMob");
								sCurrentPubID = sZoneID;
								adView = new AdView(getActivity());

								// Create an ad.
								// Must use Admob ID
								adView.setAdUnitId(sZoneID);
								// SMART_BANNER sizes the ad to the screen width, matching the
								// MATCH_PARENT width below.
								adView.setAdSize(AdSize.SMART_BANNER);

								RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.MATCH_PARENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								layout.addView(adView, lp);

								AdRequest adRequest = new AdRequest.Builder()
										.build();
								// Start loading the ad.
								adView.loadAd(adRequest);

								// Nulls the Millennial view and its refresh handler so onResume
								// only resumes the AdMob banner.
								mAdType = "admob";
								adViewMM = null;
								mmHandler = null;
							}
						}
					}
				}

				// Not displaying ad or we don't have a publisher ID
				if (sZoneID.equals("0") || sZoneID.equals("")) {
					// Were we running before?
					if (!sCurrentPubID.equalsIgnoreCase("0")
							&& !sCurrentPubID.equalsIgnoreCase("")) {
						// Runs when the preference now asks for no banner and one was shown
						// before; storing the new empty or "0" ID makes this removal happen only
						// once.
						Log.i(getClass().getSimpleName(), "Remove Banner");

						RelativeLayout layout = (RelativeLayout) getView()
								.findViewById(R.id.admob);
						layout.removeAllViews();

						mAdType = "";
						sCurrentPubID = sZoneID;
						adView = null;
						adViewMM = null;
						mmHandler = null;
					}

				}
			} catch (Exception e) {
				// Any failure, such as getView() returning null, is logged and leaves the banner
				// fields as they were.
				e.printStackTrace();
			}
		}

		protected boolean canFit(int adWidth) {
			// Compares the screen width in pixels with the ad width converted from dp; an exactly
			// equal width counts as a fit.
			int nPixelWidth = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources()
							.getDisplayMetrics());

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int widthInPixels = metrics.widthPixels;

			if (widthInPixels >= nPixelWidth) {
				return true;
			} else {
				return false;
			}
		}
	}

}
