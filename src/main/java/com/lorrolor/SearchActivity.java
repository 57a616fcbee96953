package com.lorrolor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lorrolor.SearchTask.SearchType;
import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.video.YoutubeActivity;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Searches the saved music (Tracks and Songs) and videos (Videos) of the app's database
public class SearchActivity extends BVActivity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, SearchTask.SearchTaskDelegate {

	private static final int MAX_RESULTS = 50;

	private ListView itemsListView;
	private JSONArray aTracks = new JSONArray();
	private JSONArray aVideos = new JSONArray();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolbar);

		// Action Bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Search");

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String sPrimaryColor = preferences.getString("OWNER_PRIMARYCOLOR", "");
		if (sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase(""))
			sPrimaryColor = getResources().getString(R.color.action_bar_bg_color);

		// Setup action bar and status bar colors...
		if (sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")) {
			try {
				sPrimaryColor = sPrimaryColor.replace("#", "");
				ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
				actionBar.setBackgroundDrawable(colorDrawable);
				if (Build.VERSION.SDK_INT >= 21)
					getWindow().setStatusBarColor(Color.parseColor("#" + sPrimaryColor));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		SearchView searchView = (SearchView) findViewById(R.id.searchView);
		searchView.setQueryHint("Search Music and Videos");
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);

		itemsListView = (ListView) findViewById(R.id.listView);
		itemsListView.setOnItemClickListener(this);

		// Get tracker.
		myTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
	}

	@Override
	public void onStart() {
		super.onStart();
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}

	/* When search text changes, the app fires a new search. */
	@Override
	public boolean onQueryTextChange(final String searchText) {
		Log.v(getClass().getSimpleName(), "Search: " + searchText);
		new SearchTask(this, this, SearchType.ST_MUSIC, searchText, MAX_RESULTS).execute("");
		new SearchTask(this, this, SearchType.ST_VIDEOS, searchText, MAX_RESULTS).execute("");
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(final String searchText) {
		return onQueryTextChange(searchText);
	}

	@Override
	public void searchMusicComplete(final JSONArray items, final String searchTerm) {
		aTracks = items;
		showResults();
	}

	@Override
	public void searchVideosComplete(final JSONArray items, final String searchTerm) {
		aVideos = items;
		showResults();
	}

	// One row per track (title, artist), then one per video (title)
	private void showResults() {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < aTracks.length(); i++) {
			JSONObject track = aTracks.optJSONObject(i);
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("title", track.optString("title"));
			row.put("artist", track.optString("artist"));
			row.put("searchType", SearchType.ST_MUSIC);
			row.put("index", i);
			rows.add(row);
		}
		for (int i = 0; i < aVideos.length(); i++) {
			JSONObject video = aVideos.optJSONObject(i);
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("title", video.optString("title"));
			row.put("searchType", SearchType.ST_VIDEOS);
			row.put("index", i);
			rows.add(row);
		}
		itemsListView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] {"title", "artist"}, new int[] {android.R.id.text1, android.R.id.text2}));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		@SuppressWarnings("unchecked")
		Map<String, Object> currentItem = (Map<String, Object>) parent.getItemAtPosition(position);
		int index = (Integer) currentItem.get("index");
		if (currentItem.get("searchType") == SearchType.ST_MUSIC) {
			// A song saved on the device plays from its file (the player's "downloadId"), as Saved's results do
			JSONObject track = aTracks.optJSONObject(index);
			track.remove("downloadId");
			if (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getPackageName() + "/" + track.optString("id") + ".mp3").exists()) {
				try {
					track.put("downloadId", track.optString("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
			FeedAccount.getInstance().setAmTrackArrayDict("search", aTracks);
			FeedAccount.getInstance().setSelectionIndex(index);
			FeedAccount.getInstance().setJsonKey("search");

			FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
			FeedAccount.getInstance().setJsonKeyPlayer("search");
			FeedAccount.getInstance().setSelectionIndexPlayer(index);
			startActivity(new Intent(this, MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack", "Search").putExtra("origin", this.getClass().getSimpleName()));
		} else {
			com.lorrolor.video.FeedAccount.getInstance().setItemArrayDict("search", aVideos);
			com.lorrolor.video.FeedAccount.getInstance().setSelectionIndex(index);
			com.lorrolor.video.FeedAccount.getInstance().setJsonKey("search");
			startActivity(new Intent(this, YoutubeActivity.class));
		}
	}
}
