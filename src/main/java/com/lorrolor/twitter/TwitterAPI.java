/*
 * The owner's Twitter timeline through twitter4j, the app-wide image cache that every
 * DownloadImageTask uses, and the intents that share or open a tweet or the owner's profile.
 * The timeline is read for twitterUser with the credentials in the string resources; the
 * resources are reached through the context MainActivity gives photo.FeedAccount. The image
 * cache keeps the most recent bitmaps in memory and, once saveFileDir is set, a JPEG copy of each
 * on disk named by the URL's hashCode, as photo.FeedAccount does.
 */
package com.lorrolor.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.lorrolor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterAPI {

	public static String twitterUser = "";
	public static String saveFileDir = null;

	private static final int MAX_CACHED_IMAGES = 100;
	private static final Map<String, Bitmap> imageCacheMap = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > MAX_CACHED_IMAGES;
		}
	};

	public interface TwitterAPIListener {
		void twitterTimelineDownloadFinished(List<Status> statuses);
		void twitterTimelineDownloadFailed();
	}

	public static void downloadUserTweets(TwitterAPIListener listener) {
		downloadUserTweets(listener, 1);
	}

	/*
	 * Reads one page (1-based) of twitterUser's timeline off the UI thread, then calls the
	 * listener on the UI thread with the statuses (a list the caller may add to) or the failure.
	 */
	public static void downloadUserTweets(final TwitterAPIListener listener, final int page) {
		final Context context = com.lorrolor.photo.FeedAccount.getInstance().getBaseContext();
		final String user = twitterUser;
		new AsyncTask<Void, Void, List<twitter4j.Status>>() {
			@Override
			protected List<twitter4j.Status> doInBackground(Void... params) {
				try {
					ConfigurationBuilder cb = new ConfigurationBuilder()
							.setOAuthConsumerKey(context.getString(R.string.twitterConsumerKey))
							.setOAuthConsumerSecret(context.getString(R.string.twitterConsumerSecret))
							.setOAuthAccessToken(context.getString(R.string.twitterAccessToken))
							.setOAuthAccessTokenSecret(context.getString(R.string.twitterAccessTokenSecret));
					Twitter twitter = new TwitterFactory(cb.build()).getInstance();
					return twitter.getUserTimeline(user, new Paging(page));
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<twitter4j.Status> statuses) {
				if (statuses == null) {
					listener.twitterTimelineDownloadFailed();
				} else {
					listener.twitterTimelineDownloadFinished(statuses);
				}
			}
		}.execute();
	}

	/*
	 * The cached bitmap for this URL, from memory or else from saveFileDir; null when neither
	 * holds it.
	 */
	public static Bitmap getImage(String url) {
		Bitmap bitmap;
		synchronized (imageCacheMap) {
			bitmap = imageCacheMap.get(url);
		}
		if (bitmap == null && saveFileDir != null && url != null) {
			File file = new File(saveFileDir, url.hashCode() + ".jpg");
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		}
		return bitmap;
	}

	/*
	 * Keeps the bitmap for this URL; a null bitmap is not kept.
	 */
	public static void cacheImage(String url, Bitmap bitmap) {
		if (url == null || bitmap == null) {
			return;
		}
		synchronized (imageCacheMap) {
			imageCacheMap.put(url, bitmap);
		}
		if (saveFileDir != null) {
			File dir = new File(saveFileDir);
			dir.mkdirs();
			try {
				FileOutputStream out = new FileOutputStream(new File(dir, url.hashCode() + ".jpg"));
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static String statusURL(Status status) {
		return "https://www.twitter.com/" + status.getUser().getScreenName() + "/status/" + status.getId();
	}

	private static void openURL(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/*
	 * Opens Twitter's retweet page for this status.
	 */
	public static void shareTwitterStatus(Activity activity, Status status) {
		openURL(activity, "https://www.twitter.com/intent/retweet?tweet_id=" + status.getId());
	}

	/*
	 * Opens Facebook's sharer with the status's page.
	 */
	public static void shareOnFacebook(Activity activity, Status status) {
		try {
			openURL(activity, "http://www.facebook.com/sharer.php?u=" + URLEncoder.encode(statusURL(status), "utf-8")
					+ "&t=" + URLEncoder.encode(status.getText(), "utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void openTwitterStatusPage(Activity activity, Status status) {
		openURL(activity, statusURL(status));
	}

	/*
	 * Opens the owner's profile: OWNER_TWITTER, or the twitter string when that is not set.
	 */
	public static void openTwitterProfilePage(Activity activity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		String user = preferences.getString("OWNER_TWITTER", "");
		if (user.equalsIgnoreCase("")) {
			user = activity.getResources().getString(R.string.twitter);
		}
		openURL(activity, "https://www.twitter.com/" + user);
	}
}
