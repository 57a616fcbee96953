/*
 * Fetches one page of a YouTube Data API playlist (playlistItems) off the UI thread and hands its
 * videos, as a JSONArray of {title, videoid, description, imageUrl}, to the delegate on the UI
 * thread (null on failure). The first page is kept as the file videos_<key>.xml for the next
 * start, and the videos are written to the Videos table under the given channel id, where the
 * search finds them.
 */
package com.lorrolor.video;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.lorrolor.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RetrieveYouTubeTask extends AsyncTask<String, Void, JSONArray> {

	private final static int timeoutSeconds = 20;

	private RetrieveYouTubeDelegate delegate;
	private Activity activity;
	private String strKey;
	private String strChannelId;
	private ProgressBar progressBar;
	private String strPageToken = "";
	private int maxItems = 0;

	public interface RetrieveYouTubeDelegate {
		void youTubeComplete(String strKey, JSONArray itemArray);
	}

	/*
	 * For parseJSON on cached text only
	 */
	public RetrieveYouTubeTask() {
	}

	/*
	 * progressBar (may be null) is hidden when the page has been read; maxItems 0 keeps every
	 * video of the page.
	 */
	public RetrieveYouTubeTask(RetrieveYouTubeDelegate delegate, Activity activity, String strKey, String strChannelId,
			ProgressBar progressBar, String strPageToken, int maxItems) {
		this.delegate = delegate;
		this.activity = activity;
		this.strKey = strKey;
		this.strChannelId = strChannelId;
		this.progressBar = progressBar;
		this.strPageToken = strPageToken;
		this.maxItems = maxItems;
	}

	@Override
	protected JSONArray doInBackground(String... urls) {
		try {
			URLConnection con = new URL(urls[0]).openConnection();
			con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
			con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			StringBuilder feedStr = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				feedStr.append(line).append("\n");
			}
			reader.close();

			// only the first page is cached
			if (strPageToken == null || strPageToken.equalsIgnoreCase("")) {
				FileOutputStream outputStream = activity.openFileOutput("videos_" + strKey + ".xml", Context.MODE_PRIVATE);
				outputStream.write(feedStr.toString().getBytes());
				outputStream.close();
			}
			return parseJSON(feedStr.toString(), false);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONArray itemArray) {
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		if (delegate != null) {
			delegate.youTubeComplete(strKey, itemArray);
		}
	}

	/*
	 * The videos of a playlistItems page; unless bCache (text read back from the cache file),
	 * each is also written to the Videos table. Null when the text cannot be read.
	 */
	public JSONArray parseJSON(String json, boolean bCache) {
		JSONArray itemArray = new JSONArray();
		SQLiteDatabase appDB = null;
		try {
			JSONArray jArray = new JSONObject(json).getJSONArray("items");
			if (!bCache) {
				appDB = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), SQLiteDatabase.OPEN_READWRITE, null);
				appDB.execSQL("CREATE TABLE IF NOT EXISTS Videos(VideoId TEXT PRIMARY KEY ASC, ChannelId TEXT, VideoName TEXT, VideoDesc TEXT, VideoDate FLOAT);");
			}
			int numItems = (maxItems > 0 ? Math.min(maxItems, jArray.length()) : jArray.length());
			for (int i = 0; i < numItems; i++) {
				JSONObject snippet = jArray.getJSONObject(i).getJSONObject("snippet");
				JSONObject item = new JSONObject();
				item.put("title", snippet.getString("title"));
				item.put("videoid", snippet.getJSONObject("resourceId").getString("videoId"));
				item.put("description", snippet.getString("description"));
				if (snippet.has("thumbnails")) {
					item.put("imageUrl", snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url"));
				}
				itemArray.put(item);

				if (!bCache) {
					SimpleDateFormat dateFormatLong = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
					dateFormatLong.setLenient(false);
					long videoDate = dateFormatLong.parse(snippet.getString("publishedAt")).getTime();
					appDB.execSQL("INSERT OR REPLACE INTO Videos(VideoId, ChannelId, VideoName, VideoDesc, VideoDate) VALUES(?,?,?,?,?);",
							new Object[] { item.getString("videoid"), strChannelId, item.getString("title"), item.getString("description"), videoDate });
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			itemArray = null;
		} finally {
			if (appDB != null)
				appDB.close();
		}
		return itemArray;
	}
}
