/*
 * Asks AudioMack's play endpoint (an OAuth-signed POST) for the stream URL of a song or track id
 * and hands it, unescaped and without its JSON quotes, to the delegate; "" when the request fails.
 */
package com.lorrolor.music;

import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.OAuthRequest;

public class GetAudioMackStreamTask extends AsyncTask<String, Void, String> {

	public interface GetAudioMackStreamTaskDelegate {
		public void playAudioMackStream(String streamUrl);
	}

	private GetAudioMackStreamTaskDelegate delegate;
	private String clientId;
	private String clientSecret;

	public GetAudioMackStreamTask(GetAudioMackStreamTaskDelegate delegate, String clientId, String clientSecret) {
		this.delegate = delegate;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	@Override
	protected String doInBackground(String... ids) {
		String streamURL = "";
		String strId = ids[0];
		try {
			Log.i(this.getClass().getSimpleName(), "Retreiving URL from AudioMack for ID: " + strId);
			String sURL = FeedAccount.getInstance().getAudioMackPlayURL(strId);
			OAuthRequest oAuthRequest = new OAuthRequest(sURL, clientId, clientSecret, "");
			oAuthRequest.setRequestMethod("POST");

			streamURL = oAuthRequest.sendRequest();
			// Strip JSON escaping and quotes from the returned URL
			streamURL = streamURL.replace("\\/", "/");
			streamURL = streamURL.replace("\"", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return streamURL;
	}

	@Override
	protected void onPostExecute(String streamUrl) {
		delegate.playAudioMackStream(streamUrl);
	}
}
