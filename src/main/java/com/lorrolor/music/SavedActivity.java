/*
 * Shows the user's saved music as one list. A search task loads saved downloads from the app
 * database, searchMusicComplete splits the results into single tracks and mixtapes, and an inner
 * adapter lays them out under section headers. The list reloads through searchDB on every resume,
 * on each change of search text, after a sort choice and after a delete. Tapping a row hands the
 * chosen array and index to the shared FeedAccount singleton before a player opens. A row's more
 * button offers Delete, which removes database rows and the stored mp3 files.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.DownloadImageTask.DownloadImageDelegate;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.lorrolor.SearchTask.SearchType;
import com.lorrolor.TypefaceSpan;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.lorrolor.video.YoutubeActivity;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list click listener, search text listener and SearchTask delegate, so all three
 * kinds of callback land in this activity.
 */
public class SavedActivity extends BVActivity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener, SearchTask.SearchTaskDelegate {

	/**
	 * Menu item ids for the three sort choices; onOptionsItemSelected maps each one to an ORDER BY
	 * fragment in strOrder.
	 */
	private final static int SAVED_SORT_RELEASE = 1501;
	private final static int SAVED_SORT_ARTIST = 1502;
	private final static int SAVED_SORT_TITLE = 1503;

	/**
	 * Shared with SearchRowAdapter, which fills it on first construction; onCreate uses its own
	 * local inflater instead.
	 */
	private LayoutInflater inflater = null;

	private ListView itemsListView;
	private SearchView searchView;
	/**
	 * ORDER BY text handed to SearchTask; it stays null until a sort item is picked, and the last
	 * choice is kept for every later search.
	 */
	private String strOrder;
	/**
	 * Results of the latest search, split by track_type; both arrays are replaced wholesale in
	 * searchMusicComplete, and the row indexes stored by the adapter point into them.
	 */
	private JSONArray aTracks;
	private JSONArray aMixtapes;
	/**
	 * Read by the adapter and by the video branch of onItemClick; a null array counts as empty in
	 * getCount and getView.
	 */
	private JSONArray aVideos;
	/**
	 * Kept so the pause, resume and destroy callbacks can be forwarded to the banner.
	 */
	private LoadBannerTask bannerAd;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(getClass().getSimpleName(), "Start");
		super.onCreate(savedInstanceState);
		// With the mini player enabled, the saved list is inflated into the sliding panel layout
		// at child index 0, ahead of the views already in it; otherwise the list is the whole
		// content view.
		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			setContentView(R.layout.view_with_mini_player);
			SlidingUpPanelLayout parentLayout = (SlidingUpPanelLayout) this.findViewById(R.id.sliding_layout);
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View includeLayout = inflater.inflate(R.layout.saved_list, parentLayout, false);
			includeLayout.setId(1996);
			parentLayout.addView(includeLayout, 0);
		} else 
			setContentView(R.layout.saved_list);
		
		itemsListView = (ListView) findViewById(R.id.listView);
		final Activity activity = this;
		// Any touch on the list hides the soft keyboard and drops focus from the search box;
		// returning false lets the list still scroll and handle clicks, and ACTION_UP also calls
		// performClick.
		itemsListView.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			    View focused = activity.getCurrentFocus();
			    if (focused != null)
			    	focused.clearFocus();
				if (event.getAction() == MotionEvent.ACTION_UP) 
					v.performClick();
				return false;
			}
		});


		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String sPrimaryColor = settings.getString("OWNER_PRIMARYCOLOR", "");

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// A non-empty header font name applies a custom typeface span over the whole title.
		if ((!getResources().getString(R.string.headerFont).equalsIgnoreCase("")))  {
			final SpannableString s = new SpannableString("My Music");
			s.setSpan(new TypefaceSpan(this, getResources().getString(R.string.headerFont)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setTitle(s);
		} else
			actionBar.setTitle("My Music");

		// A saved owner colour wins; when it is empty, the action bar colour resource is used. Any
		// # is stripped and then added back, so values with and without it both parse. An
		// unparsable value is only logged, and the bar keeps its default colour.
		if (sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase(""))
			sPrimaryColor = getResources().getString(R.color.action_bar_bg_color);
		if (sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")) {
			try {
				sPrimaryColor = sPrimaryColor.replace("#", "");
				final ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
				actionBar.setBackgroundDrawable(colorDrawable);
				// The status bar colour can only be set from API 21 on.
				if (android.os.Build.VERSION.SDK_INT >= 21)
					getWindow().setStatusBarColor(Color.parseColor("#" + sPrimaryColor));	
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//To prevent automatic screen orientation change

		// If playback is already open, the mini player is shown as soon as this screen is created.
		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))  {
			initMiniPlayer();
			if (MediaPlayerService.getInstance().isPlayerOpen())
				loadMiniPlayer(false, true);
		}
		
		bannerAd = new LoadBannerTask(this);
		bannerAd.execute();
		
		// Get tracker.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		// Sends one analytics event each time this screen is created.
		myTracker = application.getDefaultTracker();
		myTracker.send(new HitBuilders.EventBuilder()
			.setCategory(getResources().getString(R.string.app_name))
			.setAction("Saved")		    
			.setLabel(null)
			.build()); 
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (bannerAd != null)
			bannerAd.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bannerAd != null)
			bannerAd.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();  // Always call the superclass method first
		if (bannerAd != null)
			bannerAd.onResume();
		
		// Get tracker.
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// Dropping the keyboard on return keeps it from covering the list.
		View v = this.getCurrentFocus();
		if (v != null) {
		    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}	

		// Reloads the list on every resume so deletions or downloads made elsewhere show up; the
		// results are applied later, in searchMusicComplete.
		searchDB();
		
		// Shows or hides the mini player to match whether playback is still open.
		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))  {
			if (MediaPlayerService.getInstance().isPlayerOpen())
				loadMiniPlayer(false, true);
			else
				unloadMiniPlayer();			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu1) {
		// Marshal the Android presentation layer.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_menu_saved_activity, menu1);

		// Hook up the search button on the action bar.
		MenuItem menuItem = (MenuItem) menu1.findItem(R.id.action_search);
		// Stored so searchDB can read the current query.
		searchView = (SearchView) menuItem.getActionView();
		if (null != searchView) {
			searchView.setQueryHint("Search My Music");
			searchView.setIconified(true);
			searchView.setIconifiedByDefault(true);
			searchView.setOnQueryTextListener(this);
		}

		// Sort choices live in a submenu pinned to the action bar as an overflow icon; i++ gives
		// the three entries orders 1, 2 and 3.
		int i = 1;
		SubMenu subMenu = menu1.addSubMenu(Menu.NONE, Menu.FIRST, i, null);

		subMenu.add(Menu.NONE, SAVED_SORT_RELEASE,  	i++, getString(R.string.sort_by_release));
		subMenu.add(Menu.NONE, SAVED_SORT_ARTIST, 		i++, getString(R.string.sort_by_artist));
		subMenu.add(Menu.NONE, SAVED_SORT_TITLE, 		i++, getString(R.string.sort_by_title));

		MenuItem subMenuItem = subMenu.getItem();
		subMenuItem.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu1);
	}

	@Override
	public void onStart() {
		super.onStart();
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true, unknown ids included, so none is passed on to the superclass.
		if (item.getItemId() == android.R.id.home)  
			finish();
		else if (item.getItemId() == SAVED_SORT_RELEASE) {
			// Release order shows the newest trackDate first, while artist and title sort
			// ascending; each choice reruns the search with the current query.
			strOrder = "Tracks.trackDate DESC";
			searchDB();
		} else if (item.getItemId() == SAVED_SORT_ARTIST) {
			strOrder = "Tracks.artist ASC";
			searchDB();
		} else if (item.getItemId() == SAVED_SORT_TITLE) {
			strOrder = "title ASC";
			searchDB();
		}
		return true;
	}


	/* When search text changes, the app fires a new search. */
	@Override
	public boolean onQueryTextChange(final String searchText) {
		Log.v(getClass().getSimpleName(), "Search: " + searchText);
		// searchDB reads the text back from searchView rather than using searchText, so every
		// keystroke issues a fresh query.
		searchDB();
		itemsListView.setVisibility(View.VISIBLE);
		return false;
	}  
	/* When the user submits the search, the query is only logged. */
	@Override
	public boolean onQueryTextSubmit(final String searchText) {
		Log.v(getClass().getSimpleName(), "Search Clicked: " + searchText);
		// Returning false leaves the SearchView's default submit handling in place.
		return false;
	}

	/**
	 * Starts an asynchronous SearchTask over saved downloads with the current query and sort
	 * order; this activity is the delegate, and searchMusicComplete is where the results are
	 * applied.
	 */
	private void searchDB() {
		String searchText  = "";
		// Before the options menu is built there is no SearchView, so the search runs with empty
		// text.
		if (searchView != null)
			searchText = searchView.getQuery().toString();
		new SearchTask(this, this, SearchType.ST_DOWNLOADS, searchText, 50, "", strOrder).execute("");	
	}

	@Override
	public void searchMusicComplete(final JSONArray items, final String searchTerm) {
		// Fresh arrays on each call, so entries from an earlier search never linger.
		aTracks = new JSONArray();
		aMixtapes = new JSONArray();
		
		if (items != null) {
			try {
				for (int i= 0; i < items.length(); i++) {
					if (items.get(i) != null) {
						// Items whose track_type equals "1", ignoring case, are mixtapes; anything
						// else, including items with no track_type, is a single track. A JSON or
						// cast failure stops the loop and keeps the items sorted so far.
						if ((((JSONObject)items.get(i)).has("track_type") && ((JSONObject)items.get(i)).getString("track_type").equalsIgnoreCase("1")))
							aMixtapes.put(items.get(i));
						else
							aTracks.put(items.get(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/* Create SearchRowAdaptor given JSONArray. */
		final SearchRowAdapter adapter = new SearchRowAdapter();
		// A new adapter replaces the old one, which also drops the previous row map.
		itemsListView.setAdapter(adapter);
		itemsListView.setOnItemClickListener(this);
	}

	@Override
	public void searchVideosComplete(final JSONArray items, final String searchTerm) {
	}


	/**
	 * Anchors a one-entry popup to the tapped more button. Choosing Delete removes the item,
	 * closes the popup and reruns the search so the row disappears. trackType is "0" for single
	 * tracks and "1" for mixtapes, as passed by the adapter.
	 */
	public void showPopupMenu(final View v, final String trackId, final String trackType) {
		final String[] STRINGS = {"Delete"};		
		final ListPopupWindow popup = new ListPopupWindow(this);
	    popup.setAdapter(new ArrayAdapter<String>(this,
	        android.R.layout.simple_list_item_1, STRINGS));
	    popup.setAnchorView(v);
	    popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	    popup.setWidth(300);
	    popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
	      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						deleteItem(trackId, trackType);
						popup.dismiss();
						searchDB();
						break;
				}
	      }
	    });
	    popup.show();
	}	


    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
    	// Header and placeholder rows have no entry in the adapter's row map, so they yield null
    	// and are ignored.
    	Object rowObject = parent.getItemAtPosition(position);
    	if (rowObject != null) {
			try {
	    		@SuppressWarnings("unchecked")
				final Map<String, Object> currentItem = (Map<String, Object>) rowObject;
				// getView stored searchType and index for this row. A missing value makes the
				// switch or the Integer unboxing throw, and the catch shows the error dialog.
				final SearchType searchType = (SearchType) currentItem.get("searchType");
				switch (searchType) {
				case ST_MUSIC:
				case ST_DOWNLOADS:
					// The shared FeedAccount's browse state and player state both point at aTracks
					// under the key savedsingles, together with the row's index into that array,
					// before playback starts.
					FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
					FeedAccount.getInstance().setAmTrackArrayDict("savedsingles", aTracks);
					FeedAccount.getInstance().setSelectionIndex((Integer) currentItem.get("index"));
					FeedAccount.getInstance().setJsonKey("savedsingles");
					
					FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
					FeedAccount.getInstance().setJsonKeyPlayer("savedsingles");
					FeedAccount.getInstance().setSelectionIndexPlayer((Integer) currentItem.get("index"));
					// With the mini player enabled, playback starts on this screen; otherwise the
					// full player activity opens.
					if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
						loadMiniPlayer(true, false);
					else
						startActivity(new Intent(this, MusicPlayerActivity.class).putExtra("accttype", "").putExtra("btnBack", "Favorites").putExtra("origin", this.getClass().getSimpleName()));
					break;
				case ST_VIDEOS:
					com.lorrolor.video.FeedAccount.getInstance().setItemArrayDict("saved", aVideos);
					com.lorrolor.video.FeedAccount.getInstance().setSelectionIndex((Integer) currentItem.get("index"));
					com.lorrolor.video.FeedAccount.getInstance().setJsonKey("saved");
				    startActivity(new Intent(this, YoutubeActivity.class));					
					break;
				case ST_MIXTAPES:
					// Mixtapes set only the browse state, under savedmixtapes, and open the
					// mixtape screen.
					FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
					FeedAccount.getInstance().setAmTrackArrayDict("savedmixtapes", aMixtapes);
					FeedAccount.getInstance().setSelectionIndex((Integer) currentItem.get("index"));
					FeedAccount.getInstance().setJsonKey("savedmixtapes");
					startActivity(new Intent(this, MixtapeActivity.class).putExtra("accttype", "").putExtra("btnBack", "Favorites").putExtra("origin", this.getClass().getSimpleName()));				
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while reading the row or handing it over is logged and reported in a
				// dialog instead of crashing.
				new AlertDialog.Builder(this)
				.setTitle("Error")
				.setMessage("Unable to load this item.  Please try searching again.")
				.setPositiveButton("OK", null)
				.show();
			}
    	}  
	}

	/**
	 * Opens the app database, removes the item's rows from Downloads and DownloadsQueue, deletes
	 * its mp3 files, and closes the database in finally. Errors are only logged, so the caller
	 * cannot tell whether anything was removed.
	 */
	private void deleteItem(final String currentTrackId, final String trackType) {
		android.database.sqlite.SQLiteDatabase appDB = null;
		try {
			appDB = this.openOrCreateDatabase(getResources().getString(R.string.dbName), MODE_PRIVATE, null);
			// For a mixtape, the rows removed are those whose downloadId is a songId of a Songs
			// row with this trackId. Songs itself is left intact, which is why the later select
			// can still list those songIds and delete each file.
			if (trackType.equalsIgnoreCase("1")) {
				String sql = "DELETE from Downloads WHERE downloadId in (select songId from Songs where trackId = ?);";
				Log.i(getClass().getSimpleName(), "SQL: " + sql);
				appDB.execSQL(sql, new Object[] { currentTrackId });	
				sql = "DELETE FROM DownloadsQueue where downloadId in (select songId from Songs where trackId = ?);";
				Log.i(getClass().getSimpleName(), "SQL: " + sql);
				appDB.execSQL(sql, new Object[] { currentTrackId });	
				sql = "SELECT songId FROM Songs where trackId = ?";
				Log.i(getClass().getSimpleName(), "SQL: " + sql);
				Cursor rs = appDB.rawQuery(sql, new String[] { currentTrackId });
				while (rs.moveToNext())
					deleteMusicFile(rs.getString(0));					
				if (rs != null && !rs.isClosed())
					rs.close();
			} else {
				// A single track's id serves directly as its downloadId and as its file name.
				String sql = "DELETE FROM  Downloads where downloadId = ?;";
				Log.i(getClass().getSimpleName(), "SQL: " + sql);
				appDB.execSQL(sql, new Object[] { currentTrackId });	
				sql = "DELETE FROM  DownloadsQueue where downloadId = ?;";
				Log.i(getClass().getSimpleName(), "SQL: " + sql);
				appDB.execSQL(sql, new Object[] { currentTrackId });	
				deleteMusicFile(currentTrackId);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (appDB != null)
				appDB.close();
		}
	}	

	/**
	 * Deletes <public Downloads>/<package name>/<id>.mp3 when it exists; an id of 42 maps to the
	 * file 42.mp3 in that folder. The result of delete is not checked, and any exception is only
	 * logged.
	 */
	private void deleteMusicFile(final String trackId) {
		try {
			Log.i(getClass().getSimpleName(), "deleteMusicFile: " + trackId);
			File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			String path = sdCard.getAbsolutePath() + "/" + getPackageName() + "/"+ trackId + ".mp3" ;
			File downloadFile = new File(path);			
			if(downloadFile.exists()) {
				Log.v(getClass().getSimpleName(), "Deleted File: " + downloadFile.toString());
				downloadFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void refreshActivityContent() {
		// The list reloads here only when the mini player is enabled.
		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
			searchDB();
	}


	//				Adapter
	public class SearchRowAdapter extends BaseAdapter {

		/**
		 * Row map keyed by list position, holding index and searchType for each track or mixtape
		 * row. getView fills it as rows are drawn, so headers, placeholders and rows not yet drawn
		 * have no entry.
		 */
		private SparseArray<Map<String, Object>> aObjects = new SparseArray<Map<String, Object>>();


		/**
		 * Fills the activity's shared inflater on first use; later adapters reuse it.
		 */
		public SearchRowAdapter() {
			if (inflater == null)
				inflater = (LayoutInflater)SavedActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Counts data rows plus fixed rows: the top header, a placeholder when there are no
			// tracks, and a Mixtapes header when mixtapes exist. Example: 3 tracks and 2 mixtapes
			// give 5 + 1 + 1 = 7 rows, while 0 tracks and 2 mixtapes give 2 + 1 + 1 + 1 = 5. With
			// nothing at all, the count is a single empty-state row.
			int iCount = 0;
			if (aTracks != null)
				iCount = aTracks.length();
			if (aMixtapes != null)
				iCount = iCount + aMixtapes.length();
			if (aVideos != null)
				iCount = iCount + aVideos.length();		
			if (iCount == 0)
				iCount = 1;
			else {
				if (aTracks != null && aTracks.length()==0)
					iCount++;
				iCount++;			
				if (aMixtapes.length() > 0)
					iCount++;	
			}
			return iCount;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for any position getView has not stored, which onItemClick treats as
			// not clickable.
			return (aObjects != null) ? aObjects.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		public boolean areAllItemsSelectable() {
			return false;
		}

		@Override
		public View getView(final int origPosition, View v, ViewGroup parent) {
			// With all three arrays empty, getCount reports one row, and that row shows the
			// empty-state layout. The recycled view passed in is never reused, so each call
			// inflates a new row.
			if ((aTracks == null || aTracks.length() == 0) && 
				(aMixtapes == null || aMixtapes.length() == 0) && 
				(aVideos == null || aVideos.length() == 0)) {
				v = inflater.inflate(R.layout.no_search_listing_row_music, parent, false);				
			} else {
				int position = origPosition;
				if (position == 0) {
					v = inflater.inflate(R.layout.search_header, parent, false);
					TextView header = (TextView) v.findViewById(R.id.listHeader);
					header.setText(getResources().getString(R.string.savedHeading1));
				} else {
					try {		
						// i counts positions after the top header. With 3 tracks and 2 mixtapes,
						// positions 1 to 3 give i 0 to 2 and show tracks. Position 4 gives i 3,
						// the Mixtapes header, and positions 5 and 6 give i 4 and 5, which map to
						// mixtapes 0 and 1 below.
						int i = position - 1;
						String strRowImage;
						final Map<String, Object> currentItem = new HashMap<String, Object>();
						Bitmap img = null;
						if (i < aTracks.length()) {
							v = inflater.inflate(R.layout.saved_row_music, parent, false);
							final JSONObject track = aTracks.getJSONObject(i);
							TextView artist = (TextView) v.findViewById(R.id.artistTextView);
							artist.setText(track.getString("artist"));
							TextView title = (TextView) v.findViewById(R.id.titleTextView);
							title.setText(track.getString("title"));
							strRowImage = track.has("artwork_url") ? track.getString("artwork_url") : null;
							
							// A local artwork file named after the track id in the app's files
							// directory is tried first. A decode that runs out of memory or fails
							// leaves img null, and the image cached in FeedAccount under the
							// artwork URL is used instead.
							File imageFile = getFileStreamPath(track.getString("id") + ".jpg");
							if (imageFile.exists()) {
								FileInputStream fis = null;
								try {
									fis = new FileInputStream(imageFile);
									img = BitmapFactory.decodeStream(fis);								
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
							if (img == null)
								img = FeedAccount.getInstance().getImage(strRowImage);
							// Recording index and type here is what lets onItemClick act on this
							// row.
							currentItem.put("index", i);
							currentItem.put("searchType", SearchType.ST_DOWNLOADS);
							aObjects.put(origPosition, currentItem);
				    	    final String trackId = track.getString("id");	
				    	    ImageView moreButton = (ImageView) v.findViewById(R.id.moreButton);
				    	    moreButton.setOnClickListener(new View.OnClickListener() {						
								@Override
								public void onClick(final View view) {
									Log.i(getClass().getSimpleName(), "Show Row Menu");
									// "0" makes deleteItem treat the id as a single download.
									showPopupMenu(view, trackId, "0");
								}
							});
						} else {
							// With no tracks, position 1 becomes the placeholder row that getCount
							// added.
							if (i == 0 && aTracks.length() == 0) {
								v = inflater.inflate(R.layout.no_search_listing_row_music, parent, false);
								return v;
							} else if (i == aTracks.length() || (aTracks.length() == 0 && i == 1)) {
								v = inflater.inflate(R.layout.search_header, parent, false);
								TextView header = (TextView) v.findViewById(R.id.listHeader);
								header.setText("Mixtapes/Albums");
								return v;
							} else if (i > aTracks.length() && aMixtapes.length() > 0) {
								// Skips the track rows (or the single placeholder) and the
								// Mixtapes header. Example with no tracks: i 2 becomes 2 - 1 - 1 =
								// 0, the first mixtape.
								int iTrackLength = aTracks.length();
								if (iTrackLength == 0)
									iTrackLength++;	
								i = i - iTrackLength - 1;
								v = inflater.inflate(R.layout.saved_row_music, parent, false);
								final JSONObject track = aMixtapes.getJSONObject(i);							
								TextView artist = (TextView) v.findViewById(R.id.artistTextView);
								artist.setText(track.getString("artist"));
								TextView title = (TextView) v.findViewById(R.id.titleTextView);
								title.setText(track.getString("title"));
								strRowImage = track.has("artwork_url") ? track.getString("artwork_url") : null;
								
								File imageFile = getFileStreamPath(track.getString("id") + ".jpg");
								if (imageFile.exists()) {
									FileInputStream fis = null;
									try {
										fis = new FileInputStream(imageFile);
										img = BitmapFactory.decodeStream(fis);								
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
								if (img == null)
									img = FeedAccount.getInstance().getImage(strRowImage);
								currentItem.put("index", i);
								currentItem.put("searchType", SearchType.ST_MIXTAPES);
								aObjects.put(origPosition, currentItem);							
					    	    final String trackId = track.getString("id");	
					    	    ImageView moreButton = (ImageView) v.findViewById(R.id.moreButton);
					    	    moreButton.setOnClickListener(new View.OnClickListener() {						
									@Override
									public void onClick(final View view) {
										Log.i(getClass().getSimpleName(), "Show Row Menu");
										// "1" makes deleteItem remove every song download that
										// belongs to this mixtape.
										showPopupMenu(view, trackId, "1");
									}
								});
							} else {
								// Any other position shows the empty-state row.
								v = inflater.inflate(R.layout.no_search_listing_row_music, parent, false);
								return v;
							}
						}
						// Artwork is set only when the row has a non-empty artwork_url, even if a
						// local file was decoded. Without a bitmap in hand, the image is
						// downloaded into the row's ImageView, and the result is cached in the
						// FeedAccount matching the row's type.
						if (strRowImage != null && !strRowImage.equalsIgnoreCase("")) {
							ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
							if (img != null)
								imageView.setImageBitmap(img);
							else {
							    final String strImage = strRowImage;		
					    	    final SearchType searchType = (SearchType) currentItem.get("searchType");
								new DownloadImageTask(imageView, new DownloadImageDelegate() {
									@Override
									public void imageDownloadFinished(ImageView imgView, Bitmap img) {
										switch (searchType) {
										case ST_MUSIC:
										case ST_DOWNLOADS:
										case ST_MIXTAPES:
											FeedAccount.getInstance().cacheImage(strImage, img);
											break;
										case ST_VIDEOS:
											com.lorrolor.video.FeedAccount.getInstance().cacheImage(strImage, img);
										}								
									}
								}).execute(strImage);
							}
						}
					} catch (JSONException e) {
						// A missing artist, title or id field leaves the row partly filled; the
						// error is only logged and the row is still returned.
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return v;       
		}

	}


}
