/*
 * Shows one mixtape, a JSON object picked from a shared track array by a selection index, as a
 * list: a cover row, an artist/title row, then one row per song showing its download state.
 * setPageContent is the hub. It picks the object for the current account type and fills a missing
 * "tracks" array from the local Songs table. It then reloads saved ids from Downloads and pending
 * ids from DownloadsQueue, rebuilds the adapter while keeping the scroll position, and starts a
 * timed refresh through pageRunnable while anything is pending. Row buttons queue downloads
 * through SongDownloader or delete database rows and files, and each action ends by calling
 * setPageContent again. Tapping a song copies the selection into FeedAccount, then opens either
 * the mini player or MusicPlayerActivity.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.ShareItem;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class MixtapeActivity extends BVActivity implements AdapterView.OnItemClickListener {

	/**
	 * Held per activity; the adapter constructor fills it only while it is still null, so the
	 * first adapter's activity supplies the inflater.
	 */
	private LayoutInflater inflater = null;
	private LoadBannerTask bannerAd;
	/**
	 * Set as soon as the banner task starts, so later scroll events do not start a second task for
	 * this activity.
	 */
	private boolean bAdLoaded = false;
	/**
	 * The mixtape being shown; setPageContent replaces it, and loadMixtapeSongs may add a "tracks"
	 * array to it in place.
	 */
	private JSONObject trackObject = null;
	private ListView itemsListView;
	private String mBackButton = "";
	private String sExtraAcctType = "";
	/**
	 * Index into the account's track array; read once in onCreate and passed on to the player
	 * fields when a song is tapped.
	 */
	private int selectionIndex;
	/**
	 * Song ids already downloaded for this mixtape; rebuilt on every setPageContent before the
	 * adapter reads it.
	 */
	private ArrayList<String> savedSongs;
	/**
	 * Song ids waiting in the download queue for this mixtape; while it is non-empty the page
	 * keeps refreshing itself.
	 */
	private ArrayList<String> pendingSongs;
	/**
	 * Delay between repeated refreshes; the first refresh after scheduling uses a fixed one-second
	 * delay instead.
	 */
	private final int SECS_BETWEEN_REFRESH = 5;
	/**
	 * Main-looper handler that runs pageRunnable; a new one replaces it each time a refresh is
	 * scheduled, and onDestroy clears it.
	 */
	private Handler mHandler;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// In mini-player mode the list layout is inflated into the sliding layout and inserted as
		// its first child, ahead of the views that layout already holds; otherwise the list layout
		// is the whole content view.
		if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")){
			setContentView(R.layout.view_with_mini_player);
			SlidingUpPanelLayout parentLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View includeLayout = inflater.inflate(R.layout.mixtape_list, parentLayout, false);
			includeLayout.setId(1996);
			parentLayout.addView(includeLayout, 0);
		}
		else{
			setContentView(R.layout.mixtape_list);
		}

		//Set a Toolbar to replace the ActionBar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The "btnBack" extra becomes the title, and "accttype" is kept so it can be forwarded to
		// MusicPlayerActivity.
		if(getIntent().getExtras() != null){
			this.setTitle(getIntent().getExtras().getString("btnBack"));
			this.sExtraAcctType = getIntent().getExtras().getString("accttype");
		}

		// The stored owner color wins over the resource color; "#" is stripped and added back, so
		// both "#RRGGBB" and "RRGGBB" parse, and a parse failure is caught, leaving the default
		// colors.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MixtapeActivity.this);
		String sPrimaryColor = sharedPreferences.getString("OWNER_PRIMARYCOLOR", "");
		if(sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase(""))
			sPrimaryColor = getResources().getString(R.color.action_bar_bg_color);
		if(sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")){
			try{
				sPrimaryColor = sPrimaryColor.replace("#", "");
				ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#"+ sPrimaryColor));
				actionBar.setBackgroundDrawable(colorDrawable);
				// The status bar color call exists only on Lollipop and later, so older devices
				// get only the toolbar tint.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getWindow().setStatusBarColor(Color.parseColor("#" + sPrimaryColor));
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

		itemsListView = (ListView) findViewById(R.id.itemsListView);
		final MixtapeActivity activity = this;
		itemsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			// Position 6 is the seventh row, so the banner starts on the first scroll event that
			// reveals it, and only once.
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// load the banner ad once the user has scrolled past the first rows
				if (itemsListView.getAdapter() != null && bAdLoaded == false && itemsListView.getLastVisiblePosition() > 5) {

					bannerAd = new LoadBannerTask(activity);
					bannerAd.execute();
					bAdLoaded = true;

				}
			}
		});

		// Read before setPageContent because that method uses it to pick the mixtape out of the
		// account's array.
		selectionIndex = FeedAccount.getInstance().getSelectionIndex();
		setPageContent();

		// The mini player is set up after the list exists, and it is reopened only when the media
		// service reports the player as already open.
		if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")){
			initMiniPlayer();
			if(MediaPlayerService.getInstance().isPlayerOpen())
				loadMiniPlayer(false, true);
		}

		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		// Stored in the inherited tracker field; onResume, which runs after onCreate, sends the
		// screen view with it.
		myTracker = application.getDefaultTracker();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing pageRunnable stops a queued refresh from rebuilding the list after the activity
		// is gone.
		if(mHandler != null){
			mHandler.removeCallbacks(pageRunnable);
			mHandler = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// bannerAd exists only after the scroll trigger has fired, hence the null check in both
		// resume and pause.
		if(bannerAd != null)
			bannerAd.onResume();
		
		if(myTracker != null){
			myTracker.setScreenName(getResources().getString(R.string.app_name));
			myTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(bannerAd != null)
			bannerAd.onPause();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.music_player_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.v(this.getClass().getSimpleName(), "Menu Pressed:" + item.getItemId());

		// Home finishes the activity but still falls through to the share check and the super call
		// below.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		if(item.getItemId() == R.id.shareButtonMenu){
			try {
				// Sharing needs title, permalink_url and artwork_url; the text becomes "artist -
				// title", e.g. "Artist - Song", and the cover comes from FeedAccount's image
				// cache, so it may be null if not yet downloaded.
				if(trackObject != null && trackObject.has("title") && trackObject.has("permalink_url") && trackObject.has("artwork_url")){

					String sShareText = trackObject.getString("title");
					String sArtist = "";
					if(trackObject.has("artist") && !trackObject.getString("artist").equalsIgnoreCase("")) {
						sArtist = trackObject.getString("artist");
						sShareText = sArtist + " - " + sShareText;
					}
					Bitmap img = null;
					try {
						if(trackObject.has("artwork_url")){
							img = FeedAccount.getInstance().getImage(trackObject.getString("artwork_url"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					ShareItem shareItem = new ShareItem(MixtapeActivity.this);

					shareItem.setArtist(sArtist);
					shareItem.setSong(trackObject.getString("title"));
					shareItem.Share(sShareText, trackObject.getString("permalink_url"), img);
				}
				else{
					// Without those keys the user gets a dialog instead of a share sheet.
					new AlertDialog.Builder(MixtapeActivity.this)
					.setTitle("Share")
					.setMessage("Unable to share this mixtape.  Please reload the page")
					.setPositiveButton("OK", null)
					.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Maps list positions onto the mixtape: 0 is the cover, 1 is artist/title, and position p of 2
	 * or more shows aTracks entry p - 2.
	 */
	public class ListingRowAdapter extends BaseAdapter {

		private Activity activity;
		/**
		 * Shadows the activity's field; the adapter only ever reads the object it was constructed
		 * with.
		 */
		private JSONObject trackObject;
		/**
		 * Starts empty so getCount and the row lookups still work when the mixtape has no "tracks"
		 * key.
		 */
		private JSONArray aTracks = new JSONArray();


		public ListingRowAdapter(Activity activity, JSONObject trackObject) {
			this.activity = activity;

			this.trackObject = trackObject;

			if(this.trackObject != null){
				try {
					if(trackObject.has("tracks"))
						aTracks = trackObject.getJSONArray("tracks");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (inflater == null)
				inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			// Example: 3 tracks give 5 rows, the cover, the info row and three songs; with no
			// tracks the two header rows remain.
			return Math.max(aTracks.length() + 2,1); // 2 = the number of extra rows we add for the album cover and song info
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated for every position, and convertView is never reused, so each
			// of the three layouts is always built from scratch.
			View v = convertView;
			
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
			// The secondary color is prefixed with "#" when applied, so it is expected to be
			// stored without one; a bad value throws into the catch below, and the row returns as
			// far as it was built.
			String sSecColor = sharedPreferences.getString("OWNER_SECCOLOR", "");

			try{

				if (position == 0) {  // album cover image

					v = inflater.inflate(R.layout.mixtape_list_album_cover,
							parent, false);

					final String strImage = trackObject.getString("artwork_url");
					ImageView imageView = (ImageView) v.findViewById(R.id.albumImageViewMixtape);
					ViewGroup.LayoutParams params = imageView.getLayoutParams();
					// Setting the height to the list's width makes the cover square.
					params.height = itemsListView.getWidth();
					
					// The cached bitmap is used when present; otherwise a download starts, and its
					// callback stores the result under the same URL so later rebuilds hit the
					// cache.
					Bitmap img = FeedAccount.getInstance().getImage(strImage);
					if(img != null){
						imageView.setImageBitmap(img);
					}
					else{
						if(strImage != null && !strImage.equalsIgnoreCase("")){
							new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {

								@Override
								public void imageDownloadFinished(ImageView imgView, Bitmap img) {
									FeedAccount.getInstance().cacheImage(strImage, img);
								}
							}).execute(strImage);
						}
					}
				}
				else if (position == 1) { // Album artist and song name

					v = inflater.inflate(R.layout.mixtape_list_album_info,
							parent, false);
					ImageView btnSaveAll = (ImageView) v.findViewById(R.id.btnSaveAll);
					if (trackObject.has("artist")) {
						TextView artist = (TextView) v
								.findViewById(R.id.artistTextView);
						artist.setText(trackObject.getString("artist").trim());
						// When both keys exist the title overwrites the artist, so the back label
						// passed to the player is the mixtape title.
						mBackButton = trackObject.getString("artist").trim();
					}

					if (trackObject.has("title")) {
						TextView title = (TextView) v
								.findViewById(R.id.titleTextView);
						title.setText(trackObject.getString("title").trim());
						mBackButton = trackObject.getString("title").trim();

						if(sSecColor != null && !sSecColor.equalsIgnoreCase(""))
							title.setTextColor(Color.parseColor("#"+ sSecColor));

						// Save-all state: every track saved shows a trash button that deletes all;
						// saved plus pending equal to the total shows the pending icon with no
						// click action; anything else offers download-all. With 10 tracks, 6 saved
						// and 4 pending show pending, while 6 saved and 2 pending show download.
						if(savedSongs != null && savedSongs.size() == aTracks.length()){
							btnSaveAll.setImageResource(R.drawable.trash_default);
							btnSaveAll.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									deleteAllSongs();
								}
							});
						}
						else if(pendingSongs != null && savedSongs != null && (pendingSongs.size() + savedSongs.size() == aTracks.length())){
							btnSaveAll.setImageResource(R.drawable.pending_download);
						}
						else{
							btnSaveAll.setImageResource(R.drawable.download_default);

							btnSaveAll.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									queueDownloadAll();
								}
							});
						}
					}
				}
				else {
					v = inflater.inflate(R.layout.mixtape_list_row,
							parent, false);

					// Display numbers are one-based: position 2 shows "1." and reads aTracks index
					// 0, the same value onItemClick stores as the track index.
					final int iTrackNum = position - 1;
					JSONObject track = aTracks.getJSONObject(position - 2); 
					ImageView btnSave = (ImageView) v.findViewById(R.id.btnSave);
					ProgressBar spinnerView = (ProgressBar) v.findViewById(R.id.progressBarDownloadMixtapeRow);
					if(sSecColor != null && !sSecColor.equalsIgnoreCase(""))
						spinnerView.getIndeterminateDrawable().setColorFilter(Color.parseColor("#"+ sSecColor), PorterDuff.Mode.SRC_IN);

					if (track != null) {

						TextView trackNumber = (TextView) v
								.findViewById(R.id.trackNumber);
						trackNumber.setText(iTrackNum + ".");

						if (track.has("title")) {
							TextView title = (TextView) v
									.findViewById(R.id.titleTextView);
							title.setText(track.getString("title").trim());

							if(sSecColor != null && !sSecColor.equalsIgnoreCase(""))
								title.setTextColor(Color.parseColor("#"+ sSecColor));
						}

						// States are checked in order: saved, then currently downloading, then
						// queued, then not downloaded, so a song that is both saved and queued
						// shows as saved. The spinner is visible only while it is the active
						// download.
						if (track.has("song_id")) {
							if(isSongSaved(track.getString("song_id"))){
								spinnerView.setVisibility(View.INVISIBLE);
								btnSave.setVisibility(View.VISIBLE);
								btnSave.setImageResource(R.drawable.trash_default);
								btnSave.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										deleteSong(track);
									}
								});
							}
							else if(isSongDownloading(track.getString("song_id"))){
								spinnerView.setVisibility(View.VISIBLE);
								btnSave.setVisibility(View.INVISIBLE);
							}
							else if(isSongPending(track.getString("song_id"))){
								spinnerView.setVisibility(View.INVISIBLE);
								btnSave.setVisibility(View.VISIBLE);
								btnSave.setImageResource(R.drawable.pending_download);
							}
							else{
								spinnerView.setVisibility(View.INVISIBLE);
								btnSave.setVisibility(View.VISIBLE);
								btnSave.setImageResource(R.drawable.download_default);
								btnSave.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										queueDownloadSong(track);
									}
								});
							}
						}
					}
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return v;
		}
	}


	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows 0 and 1 are the headers, so song p is tracks entry p - 2.
		if(position >= 2){ // ignore clicks on the album cover and artist/title row
			try {
				JSONArray aTracks = trackObject.getJSONArray("tracks");
				JSONObject item = (JSONObject) aTracks.get(position - 2);
				if(item != null && item.has("song_id")){
					if(isSongSaved(item.getString("song_id"))){
						// A locally saved song gets "downloadId" set to its song id on the shared
						// track object itself, so the change is visible to anything else holding
						// the same JSON.
						item.put("downloadId", item.getString("song_id"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The current account, key, selection and one-based track number are copied into
			// FeedAccount's player fields before either player is opened; row 2 gives track index
			// 1.
			FeedAccount.getInstance().setSelectionIndex(selectionIndex);
			FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.getInstance().getAcctType());
			FeedAccount.getInstance().setJsonKeyPlayer(FeedAccount.getInstance().getJsonKey());
			FeedAccount.getInstance().setSelectionIndexPlayer(selectionIndex);
			FeedAccount.getInstance().setTrackIndex(position - 1);

			if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")){
				loadMiniPlayer(true, false);
			}
			else{
				// The standalone player receives the account type, the back label built in
				// getView, this class's name and the same track number.
				Intent iMusicPlayer = new Intent(MixtapeActivity.this, MusicPlayerActivity.class)
				.putExtra("accttype", sExtraAcctType)
				.putExtra("btnBack", mBackButton)
				.putExtra("origin", getClass().getSimpleName())
				.putExtra("trackNum", position - 1);

				startActivity(iMusicPlayer);
			}
		}
	}

	/**
	 * Rebuilds the whole page from shared state; it is called after every download or delete
	 * action, and by pageRunnable.
	 */
	private void setPageContent(){

		Log.i(this.getClass().getSimpleName(), "setPageContent: Reload Table");

		JSONArray aTrackArray;

		// Every branch does the same lookup and differs only in the source array; optJSONObject
		// returns null for an index out of range, and any other account type falls to the last
		// array.
		if(FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK)
		{
			aTrackArray = FeedAccount.getInstance().getAmTrackArray();
			trackObject = (aTrackArray != null ? aTrackArray.optJSONObject(selectionIndex) : null);
		}
		else if(FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2)
		{
			aTrackArray = FeedAccount.getInstance().getAmTrackArray2();
			trackObject = (aTrackArray != null ? aTrackArray.optJSONObject(selectionIndex) : null);
		}
		else if(FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3)
		{
			aTrackArray = FeedAccount.getInstance().getAmTrackArray3();
			trackObject = (aTrackArray != null ? aTrackArray.optJSONObject(selectionIndex) : null);
		}
		else if(FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4)
		{
			aTrackArray = FeedAccount.getInstance().getAmTrackArray4();
			trackObject = (aTrackArray != null ? aTrackArray.optJSONObject(selectionIndex) : null);
		}
		else if(FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5)
		{
			aTrackArray = FeedAccount.getInstance().getAmTrackArray5();
			trackObject = (aTrackArray != null ? aTrackArray.optJSONObject(selectionIndex) : null);
		}
		else if(FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT)
		{
			aTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
			trackObject = (aTrackArray != null ? aTrackArray.optJSONObject(selectionIndex) : null);
		}
		else if(FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_JSONFEED)
		{
			aTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
			trackObject = (aTrackArray != null ? aTrackArray.optJSONObject(selectionIndex) : null);
		}
		else{
			aTrackArray = FeedAccount.getInstance().getScTrackArray();
			trackObject = (aTrackArray != null ? aTrackArray.optJSONObject(selectionIndex) : null);
		}

		if(trackObject != null){

			try {
				Log.i(this.getClass().getSimpleName(), "setPageContent: Current Page (" + trackObject.getString("title") + ")");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// Songs missing from the JSON are filled from the local database first, so the adapter
			// and the save-all counts see the full list.
			if(!trackObject.has("tracks"))
				loadMixtapeSongs();

			// reload the current download state of the songs
			loadSavedSongs();
			loadPendingSongs();

			if(itemsListView != null) {

				// keep the current scroll position
				int index = itemsListView.getFirstVisiblePosition();
				View v = itemsListView.getChildAt(0);
				int top = (v == null) ? 0 : v.getTop() - itemsListView.getPaddingTop();

				ListingRowAdapter adapter = new ListingRowAdapter(this, trackObject);
				itemsListView.setAdapter(adapter);
				itemsListView.setOnItemClickListener(this);

				itemsListView.setSelectionFromTop(index, top);
			}

			// loadPendingSongs always assigns the list, so it is non-null here. Callbacks on the
			// previous handler are removed before a new handler posts a refresh one second out.
			if(pendingSongs.size() > 0){  // keep refreshing while downloads are pending
				if(mHandler != null)
					mHandler.removeCallbacks(pageRunnable);
				
				mHandler = new Handler(Looper.getMainLooper());
				mHandler.postDelayed(pageRunnable, 1000);
				
			}
		}
	}

	/**
	 * Hands the whole mixtape object to SongDownloader, then refreshes so the newly queued ids
	 * show as pending and the refresh loop starts.
	 */
	private void queueDownloadAll(){

		Log.i(this.getClass().getSimpleName(), "queueDownloadAll");

		SongDownloader songDownloader = new SongDownloader(MixtapeActivity.this);

		songDownloader.queueDownload(trackObject);

		setPageContent();
	}

	/**
	 * Same as queueDownloadAll but for one track; the refresh picks up the new queue entry.
	 */
	private void queueDownloadSong(JSONObject track){
		Log.i(this.getClass().getSimpleName(), "queueDownloadSong");

		SongDownloader songDownloader = new SongDownloader(MixtapeActivity.this);

		songDownloader.queueDownload(track);

		setPageContent();
	}

	/**
	 * Fills savedSongs with ids that have a Downloads row and belong to this mixtape through
	 * Songs.TrackId. The id is bound as a parameter, and the list stays empty when the object has
	 * no "id" or the query fails. The database is opened and closed on each call.
	 */
	private void loadSavedSongs(){

		savedSongs = new ArrayList<String>();
		SQLiteDatabase appDB = null;
		Cursor rs = null;
		
		try {
			if(trackObject != null && trackObject.has("id")){
				appDB = this.openOrCreateDatabase(
						this.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
				String sql = "SELECT downloadId FROM Downloads inner join Songs on Downloads.downloadId = Songs.songId where Songs.TrackId = ?";

				Log.i(this.getClass().getSimpleName(), "SQL: " + sql);

				rs = appDB.rawQuery(sql, new String[]{trackObject.getString("id")});

				while (rs.moveToNext()) {
					savedSongs.add(rs.getString(0));
					Log.i(this.getClass().getSimpleName(), "Load Saved Song: " + rs.getString(0));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (rs != null && !rs.isClosed())
				  rs.close();
			if(appDB != null)
				appDB.close();
		}
	}

	/**
	 * Case-insensitive linear scan; a null or empty list means not saved.
	 */
	private boolean isSongSaved(String songId){
		if(savedSongs != null && savedSongs.size() > 0){
			for(int i=0; i<savedSongs.size(); i++){
				if(songId.equalsIgnoreCase(savedSongs.get(i)))
					return true;
			}
		}

		return false;
	}

	/**
	 * Same query shape as loadSavedSongs but against DownloadsQueue, so it lists ids still waiting
	 * to download.
	 */
	private void loadPendingSongs(){

		pendingSongs = new ArrayList<String>();
		SQLiteDatabase appDB = null;
		Cursor rs = null;
		
		try {
			if(trackObject != null && trackObject.has("id")){
				appDB = this.openOrCreateDatabase(
						this.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
				String sql = "SELECT downloadId FROM DownloadsQueue inner join Songs on DownloadsQueue.downloadId = Songs.songId where Songs.TrackId = ?";

				Log.i(this.getClass().getSimpleName(), "SQL: " + sql);

				rs = appDB.rawQuery(sql, new String[]{trackObject.getString("id")});

				while (rs.moveToNext()) {
					pendingSongs.add(rs.getString(0));
					Log.i(this.getClass().getSimpleName(), "Load Pending Song: " + rs.getString(0));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (rs != null && !rs.isClosed())
				  rs.close();
			if(appDB != null)
				appDB.close();
		}
	}

	private boolean isSongPending(String songId){

		if(pendingSongs != null && pendingSongs.size() > 0){
			for(int i=0; i<pendingSongs.size(); i++){
				if(songId.equalsIgnoreCase(pendingSongs.get(i)))
					return true;
			}
		}

		return false;
	}

	private boolean isSongDownloading(String songId){
		// A song counts as downloading only when its id matches the single global current-download
		// id.
		return (songId.equalsIgnoreCase(CommonFunctions.strCurrentDownload));
	}

	/**
	 * Asks before deleting; Lollipop and later get the material alert theme, Cancel does nothing,
	 * and Delete calls deleteItem with the song id.
	 */
	private void deleteSong(JSONObject track){
		Log.i(this.getClass().getSimpleName(), "deleteSong");

		if(track != null) {
			try {
				if(track.has("song_id")){

					final String currentTrackId = track.getString("song_id");
					AlertDialog.Builder dlgDelete;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						dlgDelete = new AlertDialog.Builder(MixtapeActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
					} else {
						dlgDelete = new AlertDialog.Builder(MixtapeActivity.this);
					}
					
					dlgDelete.setTitle("Delete Song")
					.setMessage("Are you sure you want to delete this song?")
					.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteItem(currentTrackId);
						}})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();    
						                   						
				}else{
					Log.i(this.getClass().getSimpleName(), "ERROR: track is null or JSON doens't have song_id");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			Log.i(this.getClass().getSimpleName(), "ERROR: track is null or JSON doens't have song_id");
		}
	}

	/**
	 * Removes one song everywhere: its Downloads row, any DownloadsQueue row, the mp3 under the
	 * public Downloads folder, and its cover image in app storage.
	 */
	private void deleteItem(String currentTrackId) {

		SQLiteDatabase appDB = null;

		try{
			Toast.makeText(MixtapeActivity.this, "Deleting song...", Toast.LENGTH_SHORT).show();

			appDB = this.openOrCreateDatabase(
					this.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
			String sql = "DELETE FROM  Downloads where downloadId = ?;";

			Log.i(this.getClass().getSimpleName(), "SQL: " + sql);

			appDB.execSQL(sql, new Object[]{currentTrackId});

			sql = "DELETE FROM DownloadsQueue WHERE downloadId = ?;";

			Log.i(this.getClass().getSimpleName(), "SQL: " + sql);

			appDB.execSQL(sql, new Object[]{currentTrackId});

			File sdCard = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS);

			// For song id "abc" the file is Downloads/<package name>/abc.mp3, the same pattern
			// deleteAll builds.
			String path = sdCard.getAbsolutePath() + "/" + getPackageName() + "/" + currentTrackId + ".mp3";

			final File downloadFile = new File(path);

			//If the file exist, delete the file
			if (downloadFile.exists()) {
				Log.v(this.getClass().getSimpleName(), "Deleted File: " + downloadFile.toString());

				downloadFile.delete();
			}

			// delete image file
			File fileImage = getFileStreamPath(currentTrackId + ".jpg");
			if(fileImage.exists())
				fileImage.delete();
			
			// The list is rebuilt on the UI thread; runOnUiThread runs it at once when already on
			// that thread, as it is from the dialog click.
			runOnUiThread(new Runnable() {
				public void run() {

					setPageContent();

				}
			});
		}
		catch (SQLException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(appDB != null)
				appDB.close();
		}

		// refresh the player content
		if(mPlayer != null)
			mPlayer.setPlayerContent();

	}

	/**
	 * Confirmation step for deleteAll; it does nothing more when no mixtape is loaded.
	 */
	private void deleteAllSongs(){

		Log.i(this.getClass().getSimpleName(), "deleteAllSongs");

		if(trackObject == null) {
			Log.i(this.getClass().getSimpleName(), "ERROR: trackObject is null");
		}
		else{
			AlertDialog.Builder dlgDelete;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				dlgDelete = new AlertDialog.Builder(MixtapeActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				dlgDelete = new AlertDialog.Builder(MixtapeActivity.this);
			}
			
			dlgDelete.setTitle("Delete All Songs")
			.setMessage("Are you sure you want to delete all songs?")
			.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteAll();
				}})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();			

		}
	}

	/**
	 * Deletes every download of this mixtape. Without an "id" it returns before touching the
	 * database.
	 */
	private void deleteAll() {

		SQLiteDatabase appDB = null;
		String trackId = "";

		try {
			if(trackObject != null && trackObject.has("id")){
				trackId = trackObject.getString("id");
			}
			else{
				Log.i(this.getClass().getSimpleName(), "ERROR: trackObject is null or JSON doens't have id");
				return;
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}

		try{

			Toast.makeText(MixtapeActivity.this, "Deleting songs...", Toast.LENGTH_SHORT).show();

			appDB = this.openOrCreateDatabase(
					this.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
			// The Songs subquery finds all songs of the mixtape, including ones not in the JSON
			// "tracks" array.
			String sql = "DELETE FROM Downloads where downloadId in (select songId from Songs where trackId = ?); ";

			Log.i(this.getClass().getSimpleName(), "SQL: " + sql);

			appDB.execSQL(sql, new Object[]{trackId});

			sql = "DELETE FROM DownloadsQueue where downloadId in (select songId from Songs where trackId = ?);";

			Log.i(this.getClass().getSimpleName(), "SQL: " + sql);

			appDB.execSQL(sql, new Object[]{trackId});

			// Files are removed only for entries in "tracks" that carry a song_id; entries without
			// one are skipped.
			if(trackObject.has("tracks")){

				File sdCard = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS);
				JSONArray aTracks = trackObject.getJSONArray("tracks");

				for(int i=0; i<aTracks.length(); i++){
					JSONObject song = aTracks.getJSONObject(i);
					String songId = "";

					if(song.has("song_id"))
						songId = song.getString("song_id");
					else
						continue;

					String path = sdCard.getAbsolutePath() + "/" + getPackageName() + "/" + songId + ".mp3";

					final File downloadFile = new File(path);

					//If the file exist, delete the file
					if (downloadFile.exists()) {
						Log.v(this.getClass().getSimpleName(), "Deleted File: " + downloadFile.toString());

						downloadFile.delete();
					}

					// delete image file
					File fileImage = getFileStreamPath(songId + ".jpg");
					if(fileImage.exists())
						fileImage.delete();
				}
			}

			runOnUiThread(new Runnable() {
				public void run() {

					setPageContent();

				}
			});
		}
		catch (SQLException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(appDB != null)
				appDB.close();
		}

		// refresh the player content
		if(mPlayer != null)
			mPlayer.setPlayerContent();

	}

	/**
	 * Builds a "tracks" array from the Songs table, each entry holding song_id and title, and
	 * stores it on trackObject, so later calls see "tracks" and return early. An empty result
	 * still stores an empty array, while an error before the put leaves the key absent.
	 */
	private void loadMixtapeSongs(){

		SQLiteDatabase appDB = null;
		Cursor rs = null;
		
		try {
			if(trackObject != null && trackObject.has("id")){
				if(trackObject.has("tracks")) // we already have the tracks
					return;
				else{
					JSONArray aSongs = new JSONArray();
					appDB = this.openOrCreateDatabase(
							this.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
					String sql = "SELECT songId, songTitle FROM Songs where trackId = ?";

					Log.i(this.getClass().getSimpleName(), "SQL: " + sql);

					rs = appDB.rawQuery(sql, new String[]{trackObject.getString("id")});

					while (rs.moveToNext()) {

						JSONObject song = new JSONObject();

						song.put("song_id", rs.getString(0));
						song.put("title", rs.getString(1));

						aSongs.put(song);
						Log.i(this.getClass().getSimpleName(), "Load Pending Song: " + rs.getString(0));
					}
					trackObject.put("tracks", aSongs);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if (rs != null && !rs.isClosed())
				  rs.close();
			if(appDB != null)
				appDB.close();
		}
	}
	
	/**
	 * Refreshes the page and then reschedules itself every SECS_BETWEEN_REFRESH seconds (5 s)
	 * while songs are still queued; the chain ends once the queue for this mixtape is empty.
	 */
	private final Runnable pageRunnable = new Runnable() {
	    public void run() {
			setPageContent();
			
			if(pendingSongs != null && pendingSongs.size() > 0) {
				mHandler.removeCallbacks(pageRunnable);
				mHandler.postDelayed(pageRunnable, SECS_BETWEEN_REFRESH * 1000);	
			}
			else
				Log.d(getClass().getSimpleName(), "No Pending Songs so don't refresh content");
	    }
	};

	@Override 
	public void refreshActivityContent(){
		if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")){
			if(mHandler != null)
				mHandler.removeCallbacks(pageRunnable);
			
			mHandler = new Handler(Looper.getMainLooper());
			mHandler.postDelayed(pageRunnable, 1000);
		}
	}
}
