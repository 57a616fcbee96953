/*
 * Shows a list of video channels read from an XML feed and opens a channel's video list when a row
 * is tapped. onCreateView builds the feed URL from resource strings, shows any cached header
 * image, sends an analytics event and starts LoadCachedFilesTask to show the last saved copy of
 * the feed. The first onPageSelected, and every pull to refresh, runs DownloadRSSTask (which also
 * rewrites the cache) and RefreshHeaderTask (which may download a newer header image). Parsed
 * items reach setFeedItems on the main thread, which fills parallel arrays indexed by list
 * position. onItemClick reads those arrays into the FeedAccount singleton before starting
 * YoutubeListActivity.
 */
package com.lorrolor.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VideoChannelsListFragment extends Fragment implements
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Name of the feed cache in the app's private file storage. DownloadRSSTask writes it and
	 * LoadCachedFilesTask reads it.
	 */
	private static final String cacheFilename = "videochannelslist.xml";
	/**
	 * Shared by every YoutubeListingRowAdapter. The first adapter constructor sets it from the
	 * activity, and later adapters reuse it.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Applied to both the connect and the read timeout of every download here, converted to
	 * milliseconds (20 s becomes 20000 ms).
	 */
	private static final int timeoutSeconds = 20;

	// UI controls

	private ImageView logoImageView;
	private ProgressBar loadingBar;
	private ListView itemsListView;

	/**
	 * Cleared by the first onPageSelected after it calls refresh, so later page selections keep
	 * the loaded list. Pull to refresh still reloads.
	 */
	private boolean bFirstLoad = true;

	/**
	 * Feed URL with the USERID and USERNAME tokens already replaced. It is built once in
	 * onCreateView and reused by both refresh paths.
	 */
	private String mURL_XML = null;

	private Tracker myTracker;

	/**
	 * The next six arrays are parallel: index i in each describes the channel shown at list
	 * position i. setFeedItems replaces all six together.
	 */
	private String[] aID = null;
	private String[] aName = null;
	private String[] aYoutube = null;
	private String[] aPic = null;
	/**
	 * One flag per channel. It starts true on each reload and is cleared once that channel has
	 * been opened.
	 */
	private boolean[] aFirstLoad = null;
	private String[] aPlaylistID = null;

	public VideoChannelsListFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.video_channels_list,
				container, false);

		super.onCreate(savedInstanceState);
		// The user id and name go onto the shared FeedAccount singleton and are also substituted
		// into the feed URL below.
		FeedAccount.getInstance().setUserID(
				getResources().getString(R.string.userid));
		FeedAccount.getInstance().setUsername(
				getResources().getString(R.string.username));

		mURL_XML = new String(
				getResources().getString(R.string.url_getVideoChannels));
		// Each placeholder token in the URL template is replaced in turn. For example,
		// "...?u=USERID&n=USERNAME" becomes "...?u=42&n=USERNAME" and then has USERNAME replaced.
		mURL_XML = mURL_XML.replace("USERID",
				getResources().getString(R.string.userid));
		mURL_XML = mURL_XML.replace("USERNAME",
				getResources().getString(R.string.username));
		Log.v(this.getClass().getSimpleName(), "Video Channels RSS URL:"
				+ mURL_XML);

		loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBar);
		itemsListView = (ListView) rootView.findViewById(R.id.listView);
		logoImageView = (ImageView) rootView.findViewById(R.id.logoImageView);

		// Default Header Image
		logoImageView.setImageResource(R.drawable.videos_header);

		// allows for user to pull down to re-load
		SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.ptr_layout);
		mPullToRefreshLayout.setOnRefreshListener(this);

		// check for cached header image
		File headerImageFile = getActivity().getFileStreamPath(
				"videos_header.jpg");
		// A header saved by an earlier RefreshHeaderTask replaces the default drawable. An
		// OutOfMemoryError while decoding is caught, so an oversized image leaves the default in
		// place.
		if (headerImageFile.exists()) {
			FileInputStream fis = null;
			try {
				fis = getActivity().openFileInput("videos_header.jpg");
				Bitmap bm = BitmapFactory.decodeStream(fis);
				if (logoImageView != null) {
					logoImageView.setImageBitmap(bm);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		AnalyticsApplication application = (AnalyticsApplication) getActivity()
				.getApplication();
		// Kept in a field because onPageSelected sends screen views through it. That means
		// onCreateView must have run before onPageSelected is called.
		myTracker = application.getDefaultTracker();
		// Track event for opening the video categories
		myTracker
				.send(new HitBuilders.EventBuilder()
						.setCategory(
								getActivity().getResources().getString(
										R.string.app_name))
						.setAction("Video Categories").setLabel(null).build());

		// Try to load cached data
		new LoadCachedFilesTask(this).execute();
		// The cache task runs in the background, so any cached list appears only after this view
		// is returned, when the posted setFeedItems runs.
		return rootView;
	}

	/**
	 * Sets the action bar title and records a screen view on every call, but triggers refresh only
	 * on the first call. It needs myTracker, which onCreateView sets.
	 */
	public void onPageSelected() {
		Log.i(this.getClass().getSimpleName(),
				"onPageSelected: " + this.getClass().getCanonicalName());

		// This is the first method called when the fragment in the view pager
		// comes into view
		// check if we already have a list of video channels loaded
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				getResources().getString(R.string.tabVideos));

		if (bFirstLoad) {
			// No data yet.. reload
			refresh();
			bFirstLoad = false;
		}

		// Update Analytics
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Turns the feed into one map per item element. Each child's text is stored under the child's
	 * tag name. For example, <item><name>Foo</name></item> gives the entry {name=Foo}. Always
	 * returns a list, which is empty when the feed has no item elements, because the parser begins
	 * at START_DOCUMENT.
	 */
	private List<Map<String, String>> parseXML(String feedStr)
			throws XmlPullParserException, IOException {
		List<Map<String, String>> items = null;
		Map<String, String> currentItem = null;

		XmlPullParserFactory pullParserFactory = XmlPullParserFactory
				.newInstance();
		XmlPullParser parser = pullParserFactory.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(feedStr));

		int eventType = parser.getEventType();
		String name = null;
		// Holds the name reported by the previous event. TEXT events report a null name, so when
		// text arrives this is the tag that encloses it.
		String lastName = "";

		while (eventType != XmlPullParser.END_DOCUMENT) {
			name = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				items = new ArrayList<Map<String, String>>();
				break;
			case XmlPullParser.START_TAG:
				// Attributes of any start tag inside an item are stored under the previous event's
				// name, a colon and the attribute name. A null previous name becomes the text
				// "null".
				if (currentItem != null) {
					// Looking for Attributes
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						String attrib = parser.getAttributeName(i);
						String value = parser.getAttributeValue(null, attrib);

						currentItem
								.put(new StringBuilder(String.valueOf(lastName)).append(":")
										.append(attrib).toString(), value);
					}
				}
				// An item tag inside an open item does not start a new map. The first closing item
				// tag ends whichever map is open.
				if ((name.equalsIgnoreCase("item")) && currentItem == null) {
					currentItem = new HashMap<String, String>();
				}
				break;
			case XmlPullParser.END_TAG:
				if (name.equalsIgnoreCase("item") && currentItem != null) {
					if (items != null) {
						items.add(currentItem);
					}
					currentItem = null;
				}
				break;
			case XmlPullParser.TEXT:
				if (lastName != null && currentItem != null
						&& !parser.isWhitespace()) {
					currentItem.put(lastName, parser.getText());
				}
				break;
			}
			eventType = parser.next();
			// Updated after next(), so during the following event lastName holds the name of this
			// event.
			lastName = name;
		}
		return items;
	}

	/**
	 * Shows the header spinner and the swipe indicator, disables the list so taps can't reach
	 * arrays about to be replaced, then starts both downloads.
	 */
	public void refresh() {
		try {
			// The header spinner is found through the logo image's parent. Failures here are only
			// logged, so the downloads below still start.
			View parentView = (View) getView().findViewById(R.id.logoImageView)
					.getParent();
			if (parentView != null) {
				ProgressBar spinner = (ProgressBar) parentView
						.findViewById(R.id.progressBar);
				if (spinner != null) {
					spinner.setVisibility(View.VISIBLE);
				}
			}
			if (getView() != null) {
				SwipeRefreshLayout swipe = (SwipeRefreshLayout) getView()
						.findViewById(R.id.ptr_layout);
				swipe.setRefreshing(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadingBar.setVisibility(View.VISIBLE);
		if (itemsListView != null) {
			itemsListView.setEnabled(false);
		}

		// Repeat Download
		new DownloadRSSTask(this).execute(mURL_XML);
		// Clearing the stored header date makes RefreshHeaderTask skip its stored-values branch
		// and fetch the header check URL from the network.
		FeedAccount.setHeaderDate("");
		new RefreshHeaderTask(this).execute();
	}

	/**
	 * Same steps as refresh, except that the swipe indicator is not set here because the gesture
	 * already shows it.
	 */
	@Override
	public void onRefresh() {
		loadingBar.setVisibility(View.VISIBLE);
		if (itemsListView != null) {
			itemsListView.setEnabled(false);
		}

		// Repeat Download
		new DownloadRSSTask(this).execute(mURL_XML);
		FeedAccount.setHeaderDate("");
		View parentView = (View) getView().findViewById(R.id.logoImageView)
				.getParent();
		if (parentView != null) {
			ProgressBar spinner = (ProgressBar) parentView
					.findViewById(R.id.progressBar);
			if (spinner != null) {
				spinner.setVisibility(View.VISIBLE);
			}
		}
		new RefreshHeaderTask(this).execute();
	}

	/**
	 * Runs on the main thread, called from DownloadRSSTask.onPostExecute and from the runnable
	 * posted by LoadCachedFilesTask. A null list means the download failed.
	 */
	public void setFeedItems(List<Map<String, String>> items) {
		// This is the Update (UI) portion of the DownloadRSSTask
		if (items != null) {
			// Setup Arrays
			int numItems = items.size();
			aID = new String[numItems];
			aName = new String[numItems];
			aYoutube = new String[numItems];
			aPic = new String[numItems];
			aFirstLoad = new boolean[numItems];
			aPlaylistID = new String[numItems];

			// Values are read by child tag name. An item lacking, say, a pic element gets null at
			// that index. An empty list gives zero-length arrays, and the adapter then shows its
			// placeholder row.
			for (int i = 0; i < numItems; i++) {
				Map<String, String> item = items.get(i);
				aID[i] = (String) item.get("id");
				aName[i] = (String) item.get("name");
				aYoutube[i] = (String) item.get("youtube");
				aPic[i] = (String) item.get("pic");
				// Every reload marks each channel as not yet opened again.
				aFirstLoad[i] = true;
				aPlaylistID[i] = (String) item.get("playlistid");
			}

			// Set adapter to Listview
			if (getView() != null) {
				YoutubeListingRowAdapter adapter = new YoutubeListingRowAdapter(
						getActivity(), aName, aPic);

				ListView musicListView = (ListView) getView().findViewById(
						R.id.listView);
				// The same adapter is set through a fresh view lookup and through the
				// itemsListView field. Only the field path re-enables the list that refresh
				// disabled.
				musicListView.setAdapter(adapter);
				musicListView.setOnItemClickListener(this);

				if (itemsListView != null) {
					itemsListView.setAdapter(adapter);
					itemsListView
							.setOnItemClickListener(VideoChannelsListFragment.this);
					itemsListView.setEnabled(true);
				}
			}

			// hide loading progressbar
			if (loadingBar != null) {
				loadingBar.setVisibility(View.INVISIBLE);
			}
			if (getView() != null) {
				SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) getView()
						.findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshing(false);
			}
		} else {
			// Show Error to user
			String error = "Network Error";
			// Shown for any null result, which DownloadRSSTask returns on every exception,
			// including a parse failure of a downloaded feed.
			String message = "Failed to connect to network. Please try again later.";
			new AlertDialog.Builder(getActivity()).setTitle(error)
					.setMessage(message)
					.setPositiveButton("OK", null).show();
			// hide loading progressbar
			loadingBar.setVisibility(View.INVISIBLE);
			if (itemsListView != null) {
				itemsListView.setEnabled(true);
			}
			if (getView() != null) {
				SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) getView()
						.findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshing(false);
			}

			// reset adapter
			if (getView() != null) {
				// Null arrays make getCount return 1, so the list shows only the placeholder row.
				// The channel arrays themselves keep their earlier contents.
				YoutubeListingRowAdapter adapter = new YoutubeListingRowAdapter(
						getActivity(), null, null);
				ListView musicListView = (ListView) getView().findViewById(
						R.id.listView);
				musicListView.setAdapter(adapter);
				musicListView.setOnItemClickListener(this);
			}
		}
	}

	/**
	 * The selected channel is passed to YoutubeListActivity through the FeedAccount singleton; the
	 * intent carries no extras.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Open the video list of the selected channel

		if (aYoutube != null && aYoutube.length != 0) {
			String sYoutube = new String("");
			if (aYoutube[position] != null) {
				// Removes the "channel/" prefix, so "channel/abc" becomes "abc". A null entry
				// leaves an empty string.
				sYoutube = aYoutube[position].replace("channel/", "");
			}
			
			Log.v(this.getClass().getSimpleName(), "Channel ID: "
					+ aID[position]);
			Log.v(this.getClass().getSimpleName(), "Channel Name: "
					+ aName[position]);
			Log.v(this.getClass().getSimpleName(), "Youtube: "
					+ sYoutube);
			Log.v(this.getClass().getSimpleName(), "First Load: "
					+ aFirstLoad[position]);
			Log.v(this.getClass().getSimpleName(), "Playlist ID: "
					+ aPlaylistID[position]);
			FeedAccount.getInstance().setChannelID(aID[position]);
			FeedAccount.getInstance().setChannelName(aName[position]);
			FeedAccount.getInstance().setYoutube(sYoutube);
			FeedAccount.getInstance().setShowHeader(false);
			FeedAccount.getInstance().setFirstLoad(aFirstLoad[position]);
			FeedAccount.getInstance().setPlaylistId(aPlaylistID[position]);
			// Cleared after its value is copied, so the first open of a channel passes true and
			// later opens pass false until the next reload.
			aFirstLoad[position] = false;

			startActivity(new Intent(getActivity(), YoutubeListActivity.class));

		}
	}

	/**
	 * Downloads the feed, saves it as the cache, parses it, and hands the result to setFeedItems.
	 * Any exception along the way yields null, which setFeedItems shows as a network error.
	 */
	public class DownloadRSSTask extends
			AsyncTask<String, Void, List<Map<String, String>>> {

		/**
		 * The owning fragment. It supplies the context for the cache file and receives the parsed
		 * items.
		 */
		private VideoChannelsListFragment activity;

		public DownloadRSSTask(VideoChannelsListFragment activity) {
			this.activity = activity;
		}

		@Override
		protected List<Map<String, String>> doInBackground(String... urls) {
			String rssURL = urls[0];
			String feedStr = "";
			List<Map<String, String>> items = null;

			InputStream inStream = null;
			BufferedReader in;
			FileOutputStream outputStream = null;
			try {
				URL url = new URL(rssURL);
				URLConnection con = url.openConnection();
				con.setConnectTimeout((int) TimeUnit.SECONDS
						.toMillis(timeoutSeconds));
				con.setReadTimeout((int) TimeUnit.SECONDS
						.toMillis(timeoutSeconds));
				inStream = con.getInputStream();
				in = new BufferedReader(new InputStreamReader(inStream));
				String str;
				while ((str = in.readLine()) != null) {
					// Lines are joined with no separator, so the cache stores the feed without its
					// line breaks. Text split across lines is joined directly.
					feedStr = feedStr + str;
				}
				in.close();

				// Save RSS to file on phone for use later
				outputStream = activity.getActivity().openFileOutput(
						cacheFilename, Context.MODE_PRIVATE);
				// The cache is written before parsing, so a feed that later fails to parse still
				// replaces the previous cache.
				outputStream.write(feedStr.getBytes());
				outputStream.close();

				// Parse RSS data in XML Format
				items = parseXML(feedStr);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes the streams again on every path, including when an exception skipped the
				// explicit close calls above.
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
			return items;
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> items) {
			activity.setFeedItems(items);
		}
	}

	/**
	 * Reads the cached feed in the background and posts the parsed items to the main looper,
	 * because setFeedItems touches views. If the file is missing or can't be parsed, the exception
	 * is only logged and the list is left unchanged.
	 */
	public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {

		public LoadCachedFilesTask(VideoChannelsListFragment activity) {

		}

		@Override
		protected String doInBackground(String... strings) {
			// Try to parse the data to XML if there is local saved data
			BufferedReader inputReader;
			try {
				inputReader = new BufferedReader(new InputStreamReader(
						getActivity().openFileInput(cacheFilename)));
				StringBuffer stringBuffer = new StringBuffer();
				String inputString;
				while ((inputString = inputReader.readLine()) != null) {
					// Lines are rejoined with newlines. The cache was written without them, so the
					// file is usually a single line.
					stringBuffer.append(inputString + "\n");
				}
				inputReader.close();

				// Parse RSS data in XML Format
				List<Map<String, String>> items = parseXML(stringBuffer
						.toString());
				if (items != null) {
					final List<Map<String, String>> finalItems = items;
					Handler mainHandler = new Handler(Looper.getMainLooper());
					Runnable myRunnable = new Runnable() {
						@Override
						public void run() {
							setFeedItems(finalItems);
						}
					};
					mainHandler.post(myRunnable);
				} else {
					// Sends a null parse result into the same catch block as a read failure.
					throw new Exception();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Scrolls the list back to its first row. It does nothing before the view exists.
	 */
	public void scrollToTop() {
		if (itemsListView != null) {
			itemsListView.smoothScrollToPosition(0);
		}
	}

	/*
	 * Checks whether a more recent header image is available and, if so,
	 * downloads and caches it
	 */
	public class RefreshHeaderTask extends AsyncTask<String, Void, String> {
		/**
		 * Finds the URL of a newer header image, or returns null. Stored date and URL values are
		 * checked with shouldUpdateHeader. Otherwise the header check URL is downloaded and parsed
		 * by parseHeaderURL. Because refresh clears the stored date first, it always takes the
		 * network path.
		 */
		public RefreshHeaderTask(VideoChannelsListFragment activity) {
		}

		@Override
		protected String doInBackground(String... strings) {
			String feedStr = "";

			Log.v(this.getClass().getSimpleName(), "Videos sHeaderDate: "
					+ FeedAccount.getHeaderDate());
			Log.v(this.getClass().getSimpleName(), "Videos sHeaderURL: "
					+ FeedAccount.getHeaderURL());

			// Both stored values must be non-empty for the offline check. A ParseException from
			// the date comparison falls through to a null result.
			if (!FeedAccount.getHeaderDate().equalsIgnoreCase("")
					&& !FeedAccount.getHeaderURL().equalsIgnoreCase("")) {
				Log.v(this.getClass().getSimpleName(),
						"Use Stored Values to check header");
				try {
					if (FeedAccount.getInstance().shouldUpdateHeader(
							getActivity(), FeedAccount.getHeaderDate())) {
						Log.v(this.getClass().getSimpleName(),
								"More recent header available.  Update It.");
						return FeedAccount.getHeaderURL();
					} else {
						Log.v(this.getClass().getSimpleName(),
								"Checked Header Date.  No need to update");
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

			} else {

				String refreshCheckURL = FeedAccount.getInstance()
						.refreshHeaderURL();
				Log.v(this.getClass().getSimpleName(), "refreshCheckURL: "
						+ refreshCheckURL);

				if (refreshCheckURL != null) {
					InputStream inStream = null;
					BufferedReader in;
					try {
						URL url = new URL(refreshCheckURL);
						URLConnection con = url.openConnection();
						con.setConnectTimeout((int) TimeUnit.SECONDS
								.toMillis(timeoutSeconds));
						con.setReadTimeout((int) TimeUnit.SECONDS
								.toMillis(timeoutSeconds));
						inStream = con.getInputStream();
						in = new BufferedReader(new InputStreamReader(inStream));
						String str;
						while ((str = in.readLine()) != null) {
							feedStr = feedStr + str;
						}
						in.close();

						// The URL returned by parseHeaderURL, or null, becomes the task result. A
						// download or parse exception falls through to the null return below.
						return parseHeaderURL(feedStr);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (inStream != null) {
							try {
								inStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			return null;

		}

		/**
		 * Returns early when the fragment's view is gone. A null URL just hides the header
		 * spinner. Otherwise the image is downloaded into the logo view, and on success it is
		 * saved as videos_header.jpg for the next onCreateView.
		 */
		@Override
		protected void onPostExecute(String url) {
			if (getView() == null) {
				return;
			}
			if (url == null) {
				// Hide Progress Spinner
				View parentView = (View) getView().findViewById(
						R.id.logoImageView).getParent();
				if (parentView != null) {
					ProgressBar spinner = (ProgressBar) parentView
							.findViewById(R.id.progressBar);
					if (spinner != null) {
						spinner.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				// Download Image URL
				new DownloadImageTask(
						(ImageView) getView().findViewById(R.id.logoImageView),
						new DownloadImageTask.DownloadImageDelegate() {
							public void imageDownloadFinished(ImageView imgView,
									Bitmap img) {
								View parentView = (View) getView()
										.findViewById(R.id.logoImageView)
										.getParent();
								// A null bitmap means the download failed. The image view keeps
								// its current image and only the spinner is hidden.
								if (img == null) {
									// no network or something
									if (parentView != null) {
										ProgressBar spinner = (ProgressBar) parentView
												.findViewById(R.id.progressBar);
										if (spinner != null) {
											spinner.setVisibility(View.INVISIBLE);
										}
									}
								} else {
									// Remove old image if exists
									File file = getActivity()
											.getFileStreamPath(
													"videos_header.jpg");
									if (file.exists()) {

										file.delete();
									}
									// Save Bitmap to App's Data Space

									FileOutputStream out = null;

									try {
										out = getActivity()
												.openFileOutput(
														"videos_header.jpg",
														Context.MODE_PRIVATE);
										// Saved at JPEG quality 100, the file onCreateView decodes
										// at start-up.
										img.compress(Bitmap.CompressFormat.JPEG,
												100, out);
										out.flush();

									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										try {
											if (out != null) {
												out.close();
											}
										} catch (IOException e) {
											e.printStackTrace();
										}
									}

									if (parentView != null) {
										ProgressBar spinner = (ProgressBar) parentView
												.findViewById(R.id.progressBar);
										if (spinner != null) {
											spinner.setVisibility(View.INVISIBLE);
										}
									}

								}
							}
						}).execute(url);
			}
		}

		/**
		 * Finds the videosheader element and returns its text as the image URL. For <videosheader
		 * lastupdate="d">u</videosheader>, d is first checked with shouldUpdateHeader; if it is
		 * not newer, null is returned, otherwise the text event yields u. Without a lastupdate
		 * attribute the text is returned unchecked. Reaching the end of the document gives null.
		 */
		private String parseHeaderURL(String feedStr)
				throws XmlPullParserException, IOException, Exception {
			Log.v(this.getClass().getSimpleName(), "parseHeaderURL");

			XmlPullParserFactory pullParserFactory = XmlPullParserFactory
					.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(feedStr));

			int eventType = parser.getEventType();
			String name = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (parser.getName() != null) {
					// Keeps the last non-null name, so a text event is matched against the tag
					// that came before it.
					name = parser.getName();
				}

				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (name.equalsIgnoreCase("videosheader")) {

						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String attrib = parser.getAttributeName(i);

							if (attrib.equalsIgnoreCase("lastupdate")) {
								String value = parser.getAttributeValue(null,
										attrib);

								if (!FeedAccount.getInstance()
										.shouldUpdateHeader(getActivity(), value)) {
									Log.v(this.getClass().getSimpleName(),
											"Checked Header Date.  No need to update");
									return null;
								}
							}
						}
					}
					break;
				case XmlPullParser.TEXT:
					if (name.equalsIgnoreCase("videosheader")
							&& !parser.isWhitespace()) {
						Log.v(this.getClass().getSimpleName(),
								"More recent header available.  Update It.");
						return parser.getText();
					}
					break;
				}
				eventType = parser.next();
			}
			Log.v(this.getClass().getSimpleName(),
					"Reached End of Document so Return");
			return null;
		}
	}

	/**
	 * Builds one row per title and loads each thumbnail from the image URL at the same index. With
	 * no titles it shows a single placeholder row.
	 */
	public class YoutubeListingRowAdapter extends BaseAdapter {

		private Activity activity;
		private String[] titleArray = null;
		private String[] imageURLArray = null;

		public YoutubeListingRowAdapter(Activity a, String[] titles,
				String[] imageURLs) {
			activity = a;
			titleArray = titles;
			imageURLArray = imageURLs;

			if (inflater == null)
				inflater = (LayoutInflater) activity
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		// One placeholder row is shown when there are no titles
		@Override
		public int getCount() {
			// Reports one row for a null or empty title array so the placeholder can be shown.
			return (titleArray == null || titleArray.length == 0) ? 1
					: titleArray.length;
		}

		@Override
		public Object getItem(int index) {
			// Rows are identified only by position. Callers look up channel data in the fragment's
			// arrays by that position.
			return index;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			try {
				// Even and odd positions use different row layouts. convertView is never reused,
				// so every call inflates a new row and starts a new thumbnail download.
				if (position % 2 == 0) {
					v = inflater.inflate(R.layout.video_channels_listing_row,
							parent, false);
				} else {
					v = inflater.inflate(
							R.layout.video_channels_listing_row_alt, parent,
							false);
				}

				TextView title = (TextView) v.findViewById(R.id.titleTextView);

				if (titleArray != null && titleArray.length != 0) {
					title.setText(titleArray[position]);
					ImageView thumbImageView = (ImageView) v
							.findViewById(R.id.thumbImageView);
					// Assumes imageURLArray is at least as long as titleArray. A shorter or null
					// array raises an exception, which the catch below only logs.
					new DownloadImageTask(thumbImageView)
							.execute(imageURLArray[position]);
				} else {
					// Empty List Item
					v = inflater.inflate(R.layout.no_videos_listing_row,
							parent, false);
				}
			} catch (Exception e) {
				// On an exception the row built so far is returned, which may be null if inflation
				// itself failed.
				e.printStackTrace();
			}
			return v;
		}
	}

}
