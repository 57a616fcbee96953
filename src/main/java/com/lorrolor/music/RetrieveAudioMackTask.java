/*
 * Loads one page of an AudioMack artist's uploads (OAuth-signed GET) for a slider or a keyed list
 * and hands the delegate at most maxItems tracks in the keys the lists and the player read: id,
 * title, artist, artist_name, duration in ms, permalink_url, artwork_url(_large) (the largest
 * image given), and user.avatar_url on the first. Page 2 and later follow the tracks already kept
 * under the key. The title is the given one, else the uploader's name; the array is null on failure.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.OAuthRequest;
import com.lorrolor.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetrieveAudioMackTask extends AsyncTask<String, Void, JSONArray> {

	public interface RetrieveAudioMackDelegate {
		public void audioMackComplete(String key, JSONArray trackArray, String title);
	}

	private RetrieveAudioMackDelegate delegate;
	private Activity activity;
	private String key;
	private String source;
	private String title;
	private int page;
	private int maxItems;

	public RetrieveAudioMackTask(RetrieveAudioMackDelegate delegate, Activity activity, String key, String source,
			String title, int page, int maxItems) {
		this.delegate = delegate;
		this.activity = activity;
		this.key = key;
		this.source = source;
		this.title = title;
		this.page = page;
		this.maxItems = maxItems;
	}

	@Override
	protected JSONArray doInBackground(String... urls) {
		Log.i(this.getClass().getSimpleName(), "Load AudioMack " + source + ": " + urls[0]);
		try {
			OAuthRequest oAuthRequest = new OAuthRequest(urls[0], activity.getString(R.string.clientID_AM),
					activity.getString(R.string.clientSecret_AM), "");
			oAuthRequest.setRequestMethod("GET");
			JSONArray results = new JSONObject(oAuthRequest.sendRequest()).getJSONArray("results");

			JSONArray finalArray = new JSONArray();
			if (page > 1 && FeedAccount.getInstance().getAmTrackArrayDict(key) != null)
				finalArray = FeedAccount.getInstance().getAmTrackArrayDict(key);

			for (int i = 0; i < results.length() && i < maxItems; i++) {
				JSONObject track = results.getJSONObject(i);
				if (i == 0) {
					JSONObject uploader = track.getJSONObject("uploader");
					track.put("user", new JSONObject().put("avatar_url", uploader.getString("image").replace("\\/", "/")));
					if (title == null || title.equals(""))
						title = uploader.getString("name");
				}

				// soundcloud songs play only through their download link
				if (track.optString("streaming_url").contains("soundcloud") && track.optString("download_url").equals(""))
					continue;

				String strImage = track.getString("image");
				JSONObject images = track.optJSONObject("images");
				if (images != null) {
					if (images.optJSONObject("song") != null)
						strImage = images.getJSONObject("song").getString("filename");
					else if (images.optJSONObject("original") != null)
						strImage = images.getJSONObject("original").getString("filename");
					else if (images.optJSONObject("playlist") != null)
						strImage = images.getJSONObject("playlist").getString("filename");
				}
				strImage = strImage.replace("\\/", "/");

				track.put("duration", track.optString("duration").equals("") ? 0 : Double.parseDouble(track.getString("duration")) * 1000);
				track.put("permalink_url", "https://www.audiomack.com/song/"
						+ track.getJSONObject("uploader").getString("url_slug") + "/" + track.getString("url_slug"));
				track.put("artist_name", track.getString("artist"));
				track.put("artwork_url", strImage);
				track.put("artwork_url_large", strImage);
				finalArray.put(track);
			}
			return finalArray;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONArray trackArray) {
		delegate.audioMackComplete(key, trackArray, title);
	}
}
