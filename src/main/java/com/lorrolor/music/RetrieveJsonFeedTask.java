/*
 * Loads a JSON music feed, {"title": ..., "results": [tracks]}, whose tracks already carry the
 * keys the lists and the player read (id, title, artist, artwork_url, song_duration or duration
 * in ms, streaming_url, permalink_url, optional tracks[{song_id, title}]), and hands them to the
 * delegate under the key. Page 2 and later follow the tracks already kept under the key. The title
 * is the given one, else the feed's; the array is null on failure.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class RetrieveJsonFeedTask extends AsyncTask<String, Void, JSONArray> {

	public interface RetrieveJsonFeedDelegate {
		public void jsonFeedComplete(String key, JSONArray trackArray, String title);
	}

	private RetrieveJsonFeedDelegate delegate;
	private String key;
	private String title;
	private int page;

	public RetrieveJsonFeedTask(RetrieveJsonFeedDelegate delegate, Activity activity, String key, String title, int page) {
		this.delegate = delegate;
		this.key = key;
		this.title = title;
		this.page = page;
	}

	@Override
	protected JSONArray doInBackground(String... urls) {
		Log.i(this.getClass().getSimpleName(), "Load JSON Feed: " + urls[0]);
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new URL(urls[0]).openStream(), "UTF-8"));
			StringBuilder feedStr = new StringBuilder();
			for (String str; (str = in.readLine()) != null; )
				feedStr.append(str);

			JSONObject feed = new JSONObject(feedStr.toString());
			if (title == null || title.equals(""))
				title = feed.optString("title");

			JSONArray results = feed.getJSONArray("results");
			JSONArray finalArray = new JSONArray();
			if (page > 1 && FeedAccount.getInstance().getAmTrackArrayDict(key) != null)
				finalArray = FeedAccount.getInstance().getAmTrackArrayDict(key);
			for (int i = 0; i < results.length(); i++)
				finalArray.put(results.getJSONObject(i));
			return finalArray;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONArray trackArray) {
		delegate.jsonFeedComplete(key, trackArray, title);
	}
}
