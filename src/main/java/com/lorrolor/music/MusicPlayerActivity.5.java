/*
 * Builds a row of up to five track thumbnails under the player and manages the saved copy of the
 * current track. searchMusicComplete fills the row in two steps. It first takes search results,
 * but only when the activity was opened from "SavedActivity" and the network is up. It then fills
 * the free slots by walking forward through the current account's track array. Tapping a thumbnail
 * rewrites the shared FeedAccount selection and reloads the track. The download button's state,
 * the Downloads table, the saved mp3 and the cached jpg are all keyed by currentTrackId.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class plays music for a feed account
 *
 */
@SuppressLint("InlinedApi")
public class MusicPlayerActivity extends BVActivity implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate
{
	// Maps an AccountType ordinal to its case number in getCurrentTrackArray()
	private static int[] $SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType;
	/**
	 * Shown by downloadAgain, so it must be created before that method can run.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Set to true before loadCurrentTrack when a thumbnail is tapped.
	 */
	private boolean bNextTrack = false;
	/**
	 * Single key for the Downloads row, the saved "<id>.mp3" and the cached "<id>.jpg".
	 */
	private String currentTrackId = "";
	private boolean bAutoDownload = false;
	/**
	 * Compared with "SavedActivity" to decide whether search results are used and whether deleting
	 * closes the activity.
	 */
	private String sExtraOrigin = "";

	/**
	 * Adds one square thumbnail to layoutSearch. Each side is 92% of a fifth of the screen width,
	 * and 8% of that fifth goes to each horizontal padding. For example, a 1080 px screen gives
	 * 216, then padding (int)17.28 = 17 and side (int)198.72 = 198.
	 */
	private void addThumbnail(JSONObject track, final int selectionIndex, final JSONArray aTracks)
	{
		String trackId = "";

		try
		{
			// Read before any view is made, so a track without "artwork_url" throws into the outer
			// catch and adds no thumbnail.
			String strImage = track.getString("artwork_url");
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int screenWidth = displaymetrics.widthPixels;
			int imgWidth = (int) (screenWidth/5);
			int imgPadding = (int) (imgWidth * 0.08);
			imgWidth = (int) (imgWidth * 0.92);
			Log.i(getClass().getSimpleName(), "Screen Width: " + screenWidth);
			Log.i(getClass().getSimpleName(), "Thumbnail Image Width: " + imgWidth);
			Log.i(getClass().getSimpleName(), "Thumbnail Padding Width: " + imgPadding);
			ImageView imageView = new ImageView(this);

			trackId = track.getString("id");
			// Final copy so the click listener can capture the id.
			final String trackId2 = trackId;

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(imgWidth, imgWidth);
			imageView.setLayoutParams(params);
			imageView.setPadding(imgPadding, 0, imgPadding, 0);
			imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_album));
			imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Log.i(getClass().getSimpleName(), "Image Clicked: " + trackId2);
					// Points the shared FeedAccount at this exact array under the "search_player"
					// key. The tapped position becomes the selection index, so the next load
					// resolves the track from the thumbnail list.
					FeedAccount.getInstance().setJsonKey("search_player");
					FeedAccount.getInstance().setAmTrackArrayDict("search_player", aTracks);
					FeedAccount.getInstance().setSelectionIndex(selectionIndex);
					FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
					bNextTrack = true;
					loadCurrentTrack();
					
				}
			});

			LinearLayout layoutSearch = (LinearLayout) findViewById(R.id.layoutSearch);
			layoutSearch.addView(imageView);

			boolean bLocalCopy = false;
			// Looks for a cached image in the app's private files, named by track id, before going
			// to the network.
			File imageFile = getFileStreamPath(trackId + ".jpg");
			if (imageFile.exists())
			{
				FileInputStream fis = null;
				try
				{
					fis = new FileInputStream(imageFile);
					Bitmap img = BitmapFactory.decodeStream(fis);
					imageView.setImageBitmap(img);
					bLocalCopy = true;
				}
				catch (OutOfMemoryError e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (fis != null)
					{
						try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
					}
				}
			}
			// Falls back to downloading when there is no cached file or decoding ran out of
			// memory. The download callback does nothing here.
			if (!bLocalCopy)
			{
				DownloadImageTask downloadTask = new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate()
				{
					@Override
					public void imageDownloadFinished(ImageView imgView, Bitmap img)
					{
						
					}
				});
				
				downloadTask.execute(new String[] { strImage });
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void searchMusicComplete(JSONArray items, String searchTerm)
	{
		// A null result leaves the existing thumbnails untouched.
		if (items != null)
		{
			LinearLayout layoutSearch = (LinearLayout) findViewById(R.id.layoutSearch);
			// Clears the previous row so repeated searches never stack thumbnails.
			layoutSearch.removeAllViews();

			int i = 0;

			if (sExtraOrigin.equalsIgnoreCase("SavedActivity") && Connectivity.isNetworkOnline(this))
			{
				// Caps the row at five, so i ends at min(results, 5).
				for (i=0; i < items.length() && i < 5; i++)
				{
					try
					{
						JSONObject track = items.getJSONObject(i);
						if (track.has("id") && track.has("artwork_url"))
						{
							//Add Thumbnail
							addThumbnail(track, i, items);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				// Discards the results otherwise, and the empty array then only gathers the tracks
				// added below for duplicate checks.
				items = new JSONArray();
			}

			// Fills the remaining slots from the current account's list, starting just after the
			// selected track.
			if (i < 5)
			{
				int iStart = FeedAccount.getInstance().getSelectionIndex();
				JSONArray aTracks = getCurrentTrackArray();
				if (aTracks != null)
				{
					for (; i < 5; i++)
					{
						// Increments before reading, so the selected track itself is skipped on
						// the first pass, and wraps to 0 at the end. For example, selection 8 in a
						// list of 10 gives indexes 9, 0, 1, 2, 3.
						iStart++;
						
						try
						{
							if (iStart >= aTracks.length())
							{
								iStart = 0;
							}
							JSONObject track = aTracks.getJSONObject(iStart);
							// A duplicate still uses up a slot, so short lists give fewer than
							// five thumbnails. For example, with a 3-track list and selection 0,
							// the indexes are 1, 2, 0, 1, 2, and the last two are skipped.
							if (track.has("id") && track.has("artwork_url") && !isTrackIncluded(track, items))
							{
								//Add Thumbnail
								items.put(track);
								addThumbnail(track, i, items);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}

		}
	}
	
	/**
	 * Linear scan comparing "id" values without regard to case. Null inputs give false. Any JSON
	 * error also gives false, even if a later entry would have matched.
	 */
	public boolean isTrackIncluded(JSONObject track, JSONArray tracksAdded)
	{
		try
		{
			if (track != null && tracksAdded != null)
			{
				String trackId = track.getString("id");
				if (trackId != null	)
				{
					for (int i=0; i < tracksAdded.length(); i++)
					{
						JSONObject searchTrack = tracksAdded.getJSONObject(i);
						if (searchTrack != null)
						{
							if (trackId.equalsIgnoreCase(searchTrack.getString("id")))
							{
								return true;
							}
						}
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	/**
	 * Video results are ignored by this player.
	 */
	@Override
	public void searchVideosComplete(JSONArray items, String searchTerm)
	{
		
		
	}
	
	/**
	 * Picks the shared track list for the current account type. Types that reach no listed case
	 * return null, so callers must check.
	 */
	private JSONArray getCurrentTrackArray()
	{
		JSONArray trackArray = null;

		// Case numbers follow the declaration order of FeedAccount.AccountType
		switch ($SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType()[FeedAccount.getInstance().getAcctType().ordinal()])
		{
			case 1:
			{
				trackArray = FeedAccount.getInstance().getScTrackArray();
				break;
			}
			case 7:
			{
				trackArray = FeedAccount.getInstance().getAmTrackArray();
				break;
			}
			case 8:
			{
				trackArray = FeedAccount.getInstance().getAmTrackArray2();
				break;
			}
			case 9:
			{
				trackArray = FeedAccount.getInstance().getAmTrackArray3();
				break;
			}
			case 10:
			{
				trackArray = FeedAccount.getInstance().getAmTrackArray4();
				break;
			}
			case 11:
			{
				trackArray = FeedAccount.getInstance().getAmTrackArray5();
				break;
			}
			case 12:
			{
				trackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
				break;
			}
			case 13:
			{
				// This type keys its dictionary entry by the feed URL instead of the JSON key.
				trackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
				break;
			}
			default:
			{
				break;
			}
		}
		return trackArray;
	}
	
	/**
	 * Opens the app database named in resources on each call and reports whether any Downloads row
	 * has the current id. Any error logs and reports false, and the database is always closed in
	 * finally.
	 */
	private boolean isDownloaded()
	{
		boolean bDownloaded = false;
		SQLiteDatabase appDB = null;
		try
		{
			appDB = openOrCreateDatabase(getResources().getString(R.string.dbName), MODE_PRIVATE, null);
			String sql = "SELECT downloadId FROM Downloads WHERE downloadId = ?";
			Log.i(getClass().getSimpleName(), "SQL: " + sql);
			Cursor cursor = appDB.rawQuery(sql, new String[] { String.valueOf(currentTrackId) });
			
			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					bDownloaded = true;
				}
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (appDB != null) { appDB.close(); }
		}
		Log.i(getClass().getSimpleName(), "isDownloaded: " + bDownloaded);
		return bDownloaded;
	}
	
	/**
	 * Uses the Material light alert theme on Lollipop and later. Only the Delete button acts.
	 */
	private void promptDelete()
	{
		AlertDialog.Builder builder = null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
		}
		else
		{
			builder = new AlertDialog.Builder(this);
		}
		
		builder.setTitle("Delete Song")
		.setMessage("Are you sure you want to delete this song?")
		.setPositiveButton("Delete", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				deleteItem();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				//Do Nothing
			}
		})
		.show();
	}
	
	/**
	 * Removes the Downloads row, then the mp3 under the public Downloads folder in a subfolder
	 * named after the package, then the cached jpg. An exception skips the remaining steps, but
	 * the finish-or-reload step below still runs.
	 */
	private void deleteItem()
	{ 
		SQLiteDatabase appDB = null;
		try
		{
			Toast.makeText(this, "Deleting song...", Toast.LENGTH_SHORT).show();
			appDB = openOrCreateDatabase(getResources().getString(R.string.dbName), MODE_PRIVATE, null);
			String sql = "DELETE FROM  Downloads where downloadId = ?;";
			Log.i(getClass().getSimpleName(), "SQL: " + sql);
			appDB.execSQL(sql, new Object[] { String.valueOf(currentTrackId) });
			
			File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		    String path = sdCard.getAbsolutePath() + "/" + getPackageName() + "/" + currentTrackId + ".mp3";
		    File file = new File(path);
		    if (file.exists())
		    {
		    	Log.v(getClass().getSimpleName(), "Deleted File: " + file.toString());
		        file.delete();
		    }
		    
		    File fileImage = getFileStreamPath(currentTrackId + ".jpg");
			if (fileImage.exists())
			{
				fileImage.delete(); 
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (appDB != null) { appDB.close(); }
		}
		
		// When opened from the saved list, the activity closes on the main looper after one
		// second, which leaves time for the toast. Otherwise the current track is reloaded.
		if (sExtraOrigin != null && sExtraOrigin.equals("SavedActivity"))
		{
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
			     @Override
			     public void run() {
			    	 finish();
			    } 
			};
			mainHandler.postDelayed(myRunnable, 1000);
		}
		else
		{
			loadCurrentTrack();
		}
	}
	
	/**
	 * Swaps between the spinner and the download button. imageResource only matters when the
	 * spinner is hidden. download_default binds downloadSong and trash_default binds promptDelete.
	 * Any other resource keeps the previous click listener.
	 */
	private void toggleDownloadProgress(boolean bShowSpinner, int imageResource)
	{
		try
		{
			ProgressBar spinner = null;
			View spinnerView = (View) findViewById(R.id.progressBarDownload);
			if (spinnerView != null)
			{
				spinner = (ProgressBar) spinnerView;
				ImageButton btnImage = (ImageButton) findViewById(R.id.buyDownloadImageButton);
				if (btnImage != null)
				{
					if (bShowSpinner)
					{
						btnImage.setVisibility(View.INVISIBLE);
						spinner.setVisibility(View.VISIBLE);
					}
					else
					{
						spinner.setVisibility(View.INVISIBLE);
						btnImage.setVisibility(View.VISIBLE);
						
						if (imageResource == R.drawable.download_default)
						{
							btnImage.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(final View v)
								{
									downloadSong();
								}
							});
						}
						else if (imageResource == R.drawable.trash_default)
						{
							btnImage.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(final View v)
								{
									promptDelete();
								}
							});
						}
						
						btnImage.setImageResource(imageResource);
					}
				}
						
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the loading dialog and sets bAutoDownload before starting the stream lookup for the
	 * current id.
	 */
	private void downloadAgain()
	{
		loadingDialog.show();
		bAutoDownload = true;
		new GetAudioMackStreamTask(this).execute(new String[] { currentTrackId });
	}
}
