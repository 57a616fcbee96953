/*
 * Plays a track from a feed account and lets the user save it to the device. downloadSong checks
 * that external storage is writable, then starts a DownloadFileTask with the URL the
 * MediaPlayerService is currently playing. The task copies that stream into a folder named after
 * the package under the public Downloads directory. It names the file from the item selected in
 * the FeedAccount singleton, saves the displayed album cover and sends an analytics event. On
 * success it records the item id in a Downloads table of the app database and ends the progress
 * state through toggleDownloadProgress. updateMetadata is the service callback that shows the
 * current title.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

@SuppressLint("InlinedApi")
public class MusicPlayerActivity extends BVActivity implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate {
 
	/**
	 * Analytics tracker; the background task sends a "Download Song" event through it after the
	 * copy finishes.
	 */
	private Tracker myTracker;

	/**
	 * Starts a background download of whatever the player service is currently playing; each early
	 * exit shows a toast and starts no task.
	 */
	private void downloadSong() {
		
		String url = MediaPlayerService.getInstance().getCurrentURL();
		
		// A null URL leaves nothing to fetch, so no task is created.
		if (url == null) {
			Toast.makeText(this, "Failed to download track.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String state = Environment.getExternalStorageState();
	    boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    
	    // Only MEDIA_MOUNTED sets both flags; a read-only mount sets available but not writable,
	    // and any other state leaves both false, so the check below passes only for fully mounted
	    // storage.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    }
	    
	    if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
	        Toast.makeText(this, "Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.", Toast.LENGTH_SHORT).show();
	        return;
	    }
	    
		try {
			Toast.makeText(this, "Downloading current track in background", Toast.LENGTH_SHORT).show();
			// Constructing the task already calls toggleDownloadProgress(true, 0), so the progress
			// state begins before execute; the catch turns a failure to start the task into a
			// toast.
			DownloadFileTask dt = new DownloadFileTask(this);
			dt.execute(url);
		} catch (Exception e) {
			Toast.makeText(this, "Failed to download track", Toast.LENGTH_SHORT).show();
		}
		
	}	
	
	@Override
	public void updateMetadata(String title){
		// A null or empty title falls back to the feed's title, so the label is never left blank
		// by the callback.
		final String titleFinal = (title == null || title.equalsIgnoreCase(""))?FeedAccount.getInstance().getFeedTitle():title;
		// Posting to the UI thread keeps the view update there whichever thread delivers the
		// callback; a missing view is skipped.
		runOnUiThread(new Runnable() {
			public void run() {  
		    	TextView tv = (TextView)findViewById(R.id.titleTextViewPlayer);
				if (tv != null){ 
			    	tv.setText(titleFinal);
			    }
			}
		});
	}
	
	/**
	 * Copies one URL to disk off the UI thread and reports the outcome to onPostExecute as a
	 * Boolean.
	 */
	public class DownloadFileTask extends AsyncTask<String, Void, Boolean> {

	    private Activity activity;
	    /**
	     * Id of the selected item, set in doInBackground and read in onPostExecute to record the
	     * download.
	     */
	    private String downloadId;

	    public DownloadFileTask(Activity activity) {
	        this.activity = activity;
	        toggleDownloadProgress(true, 0);
	    }  

	    @Override
	    protected Boolean doInBackground(String... urls) {
	    	
	        // Only the first URL is used; downloadSong passes exactly one.
	        String url = urls[0];
	        
	        BufferedInputStream bis = null;
	        FileOutputStream f = null;
	        File file = null;
	        String title = null;
	        
	        try {
	        	URL u = new URL(url);
	        	bis = new BufferedInputStream(u.openStream());
	        	
	        	// mkdirs does nothing when the folder already exists, so repeated downloads reuse
	        	// the same directory.
	        	File sdCard = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS);
	        	
	        	String path = sdCard.getAbsolutePath() + "/" + getPackageName();
	        	File dir = new File(path);
	        	dir.mkdirs();

	        	Log.i(getClass().getSimpleName(), "Download Path: " + path);
	        	
	        	// Title and id come from the currently selected index, read from the list or JSON
	        	// array matching the account type; any type not listed falls to getScTrackArray.
	        	int selIndex = FeedAccount.getInstance().getSelectionIndex();
	        	
	        	switch (FeedAccount.getInstance().getAcctType())
				{
				case AT_BLOGTALK:
				case AT_MUSICFEED:
					title = (String)FeedAccount.getInstance().getFeedItems().get(selIndex).get("title");
					downloadId = (String)FeedAccount.getInstance().getFeedItems().get(selIndex).get("id");
					break;
				case AT_MUSICFEED2:
					title = (String)FeedAccount.getInstance().getFeedItems2().get(selIndex).get("title");
					downloadId = (String)FeedAccount.getInstance().getFeedItems2().get(selIndex).get("id");
					break;
				case AT_AUDIOMACK:
					title = FeedAccount.getInstance().getAmTrackArray().optJSONObject(selIndex).optString("title");
					downloadId = FeedAccount.getInstance().getAmTrackArray().optJSONObject(selIndex).optString("id");
					break;
				case AT_AUDIOMACK2:
					title = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(selIndex).optString("title");
					downloadId = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(selIndex).optString("id");
					break;
				case AT_AUDIOMACK3:
					title = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(selIndex).optString("title");
					downloadId = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(selIndex).optString("id");
					break;
				case AT_AUDIOMACK4:
					title = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(selIndex).optString("title");
					downloadId = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(selIndex).optString("id");
					break;
				case AT_AUDIOMACK5:
					title = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(selIndex).optString("title");
					downloadId = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(selIndex).optString("id");
					break;
				case AT_AUDIOMACK_DICT:
					title = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(selIndex).optString("title");
					downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(selIndex).optString("id");
					break;
				case AT_JSONFEED:
					title = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(selIndex).optString("title");
					downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(selIndex).optString("id");
					break;
				default:
					title = FeedAccount.getInstance().getScTrackArray().optJSONObject(selIndex).optString("title");
					downloadId = FeedAccount.getInstance().getScTrackArray().optJSONObject(selIndex).optString("id");
					break;
				}
	        	
	        	// When the allowSaved string is "Y" the file is named by item id, so id "42" gives
	        	// "42.mp3"; otherwise an empty title at index 3 gives "track_3.mp3".
	        	if (getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y")){
	        		// Saved tracks are stored under their id
	        		title = downloadId;
	        	}
	        	else if ((title == null) || (title.length() == 0))
	        	{
	        		title = "track_"+selIndex;
	        	}
	        	
	        	file = new File(dir, title+".mp3");
	        	// Comparing canonical paths rejects names that resolve outside dir, e.g. a title
	        	// of "../x" resolves to the parent folder, so the task returns false before any
	        	// output file is opened.
	        	String dirPath = dir.getCanonicalPath() + File.separator;
	        	if (!file.getCanonicalPath().startsWith(dirPath)) {
	        		Log.w(getClass().getSimpleName(), "Download Path outside of download directory: " + file.getPath());
	        		return false;
	        	}
	        } catch (IOException e) {
	        	return false;
	        }
	        
	        try {
	            f = new FileOutputStream(file);
	            byte[] buf = new byte[8192];
	            int len = 0;
	            // Copies in 8 KB chunks until read returns -1 at end of stream.
	            while ( (len=bis.read(buf)) != -1){
	                f.write(buf, 0, len);
	            }
	            
	            //Save cover image if possible
	            if (activity.findViewById(R.id.albumImageView) != null) {
                	
                	ImageView albumImageView = (ImageView)activity.findViewById(R.id.albumImageView);
                	BitmapDrawable bmpDraw = (BitmapDrawable)albumImageView.getDrawable();
                	
                	if (bmpDraw != null) {
                		Bitmap albumImage = bmpDraw.getBitmap();
                		File albumImageFile = getFileStreamPath(title+".jpg");
                		if (albumImageFile.exists()) {
                			albumImageFile.delete();
                		}
                		FileOutputStream out = null;

                		try {
                			out = new FileOutputStream(albumImageFile);
                			albumImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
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
                	}
	            }
	            
	            Log.v(getClass().getSimpleName(),"Track Event: Download Song, "+title);
	            // One event per download, labelled with the file's base name.
	            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Download Song").setLabel(title).build());
	            
	        } catch (IOException e) {
	        	// A copy error shows its toast through runOnUiThread because this code runs on the
	        	// background thread.
	        	activity.runOnUiThread(new Runnable() {
		    	    public void run() {
		    	    	Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
		    	    }
		    	});
	        } finally {
	            // Output is closed before input; if either close throws, the task returns false.
	            try {
	            	if (f != null) {
	            		f.close();
	            	}
	                if (bis != null) {
	                	bis.close();
	                }
	            } catch (IOException e) {
	            	return false;
	            }
	        }
	        
	        return true;
	    }

	    @Override
	    protected void onPostExecute(Boolean success) {
	    	// On success the id is recorded before the UI is updated.
	    	if (success) {
	    		
	    		SQLiteDatabase appDB = null;
	    		try {
	    			appDB = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName),0,null);
	    			// The table is created on first use; INSERT OR REPLACE with downloadId as
	    			// primary key keeps one row per id, so saving the same item twice leaves a
	    			// single entry.
	    			appDB.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
	    			String sql = "INSERT OR REPLACE INTO Downloads(downloadId) VALUES(?)"; 
	    			Log.i(getClass().getSimpleName(), "SQL Insert: "+sql);
	    			appDB.execSQL(sql, new Object[]{String.valueOf(downloadId)});
	    		}
	    		catch(SQLException sqle){
	    			sqle.printStackTrace();
	    		}
	    		catch (Exception e) {
	    			e.printStackTrace();
	    		} finally {
	    			// The database is closed whether or not the insert succeeded.
	    			if (appDB != null)
	    				appDB.close();
	    		}

	    		activity.runOnUiThread(new Runnable() {
		    	    public void run() {
		    	    	Toast.makeText(activity, "Track downloaded to /Downloads", Toast.LENGTH_SHORT).show();
		    	    	// After success the button takes the trash drawable, ending the progress
		    	    	// state begun in the constructor.
		    	    	toggleDownloadProgress(false,R.drawable.trash_default);
		    	    }
		    	});
	    	}
	    	else {
	    		activity.runOnUiThread(new Runnable() {
		    	    public void run() {
		    	    	Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
		    	    	// After failure the download drawable is restored so the user can try
		    	    	// again.
		    	    	toggleDownloadProgress(false,R.drawable.download_default);
		    	    }
		    	});
	    	}
	    }
	}
}
