/*
 * Background Android service that works through a database download queue. Each start request
 * posts a message to a handler on a background thread. That handler repeatedly reads up to five
 * queued songs joined with their track data, asks an OAuth endpoint for a stream URL, saves the
 * audio to the public Downloads folder and the artwork to app storage, and moves each saved id
 * from DownloadsQueue to Downloads. The batch lives in pendingSongs, filled by loadPendingSongs
 * and consumed from its head by processPendingSong, with ten-second pauses between items and
 * between batches.
 */
package com.lorrolor.music;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.lorrolor.CommonFunctions;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SongDownloaderService extends Service {
	private Looper 					mServiceLooper;
	private ServiceHandler 			mServiceHandler;
	/**
	 * Row cap for one queue query, used as the LIMIT count in loadPendingSongs.
	 */
	private final int				MAX_PROCESS_QUEUE 				    = 5;
	/**
	 * Pause length in seconds; it is multiplied by 1000 because Thread.sleep takes milliseconds.
	 */
	private final int				QUEUE_SECS_BETWEEN_DOWNLOADS 		= 10;
	/**
	 * Current batch, replaced on every loadPendingSongs call and shrunk from index 0 as items are
	 * handled, all on the handler thread.
	 */
	private List<Map<String, String>> 	pendingSongs;
	
	/**
	 * Runs on the HandlerThread's looper, so the network calls and sleeps below block that
	 * background thread rather than the main thread.
	 */
	private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        	// Each true result means a whole batch was already processed; the loop ends only when
        	// a query yields no rows, which also happens when the query throws.
        	while(loadPendingSongs()) {
        		Log.i(getClass().getSimpleName(), "SongDownloaderService: Finished Processing Queue.  Pausing " + String.valueOf(QUEUE_SECS_BETWEEN_DOWNLOADS) + " sesc");
        		try {
				    Thread.sleep(QUEUE_SECS_BETWEEN_DOWNLOADS*1000);
				} catch (InterruptedException e) {
				    // Restores the interrupt flag that sleep cleared; the loop still goes on to
				    // the next query.
				    Thread.currentThread().interrupt();
				}
        	}
        	Log.i(getClass().getSimpleName(), "SongDownloaderService: No more songs in the Queue");
            // Stopping by start id only succeeds if no newer start request has arrived, e.g. after
            // starts 1 and 2, stopSelf(1) leaves the service running for message 2.
            stopSelf(msg.arg1);
        }
    }
	
	@Override
	public void onCreate() {
	    Log.i(getClass().getSimpleName(), "SongDownloaderService Created");
	    HandlerThread thread = new HandlerThread("SongDownloaderServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
	    thread.start();

	    mServiceLooper = thread.getLooper();
	    mServiceHandler = new ServiceHandler(mServiceLooper);
	}
	
	@Override
    public IBinder onBind(Intent intent) {
		Log.i(getClass().getSimpleName(), "SongDownloaderService Bind");
        return null;
    }
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(getClass().getSimpleName(), "SongDownloaderService Unbind");
	    return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		Log.i(getClass().getSimpleName(), "SongDownloaderService Destroyed");
		mServiceLooper.quit();
	    super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    super.onStartCommand(intent, flags, startId);
	    Log.i(getClass().getSimpleName(), "SongDownloaderService Started");
	    
	    // Every start command becomes its own message, and one looper thread handles these
	    // messages one after another.
	    Message msg = mServiceHandler.obtainMessage();
	    msg.arg1	= startId;
	    mServiceHandler.sendMessage(msg);

	    // If we get killed, after returning from here, restart
	    return START_STICKY;
	}
	
	private boolean loadPendingSongs() {
		pendingSongs = new ArrayList<Map<String, String>>();
		SQLiteDatabase appDB 	= null;
		String sql				= "";
		Cursor rs 				= null;
		boolean bRetVal			= false;
		
		try {
			appDB = this.openOrCreateDatabase(getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
			// Creating both queue tables avoids a failing query on a fresh database; Songs and
			// Tracks are not created here, so if they are absent the query throws, is caught, and
			// the empty list ends processing.
			appDB.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
			appDB.execSQL("CREATE TABLE IF NOT EXISTS DownloadsQueue(downloadId TEXT PRIMARY KEY ASC);");
			
			// The inner joins skip queued ids that have no matching Songs or Tracks row; "LIMIT 0,
			// 5" means offset 0 and at most five rows.
			sql	= 	"" +
					"SELECT DownloadsQueue.downloadId, Tracks.trackId, Tracks.artworkURL " +
					"FROM DownloadsQueue " +
					"inner join Songs on DownloadsQueue.downloadId = Songs.songId " +
					"inner join Tracks on Tracks.trackId = Songs.trackId " +
					"LIMIT 0, " + String.valueOf(MAX_PROCESS_QUEUE) + ";" +
					"";
			
			Log.i(getClass().getSimpleName(), "SQL: " + sql);
			rs = appDB.rawQuery(sql, null);
			
			while(rs.moveToNext()) {
				Map<String, String> item = new HashMap<String, String>();
				
				item.put("downloadId", rs.getString(0));
				item.put("trackId", rs.getString(1));
				item.put("artworkURL", rs.getString(2));
				pendingSongs.add(item);
				Log.i(getClass().getSimpleName(), "Add Song to the Queue: " + rs.getString(0));
			}
			
		} catch(SQLException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null && !rs.isClosed())
				rs.close();
			if (appDB != null)
				appDB.close();
		}
		
		if (pendingSongs.size() == 0) {
			// This stop ignores start ids, and handleMessage still calls stopSelf with its own id
			// after this returns false.
			stopSelf(); // cleanly exit
		} else {
			bRetVal = true;
			// Returns only after the whole batch has been drained recursively.
			processPendingSong();
		}
		
		return bRetVal;
	}
	
	/**
	 * Recurses once per remaining item, so the depth is bounded by the batch size of five.
	 */
	private void processPendingSong() {
		Log.i(getClass().getSimpleName(), "Download SongId = " + String.valueOf(pendingSongs.get(0)));
		
		Map<String, String> item = pendingSongs.get(0);
		CommonFunctions.strCurrentDownload = item.get("downloadId");
		// An empty URL from a failed request makes downloadFile return false at its guard.
		String streamURL 			= getAMStream(item.get("downloadId"));
		
		// Only saved songs leave DownloadsQueue; failed ones stay queued and are read again by the
		// next batch query.
		if (downloadFile(streamURL, item)) {
			processItem(item.get("downloadId"));
		}
		
		// The head is removed whether or not the download succeeded, so the recursion always
		// advances.
		pendingSongs.remove(0);
		CommonFunctions.strCurrentDownload = "";
		if (pendingSongs.size() > 0) {
			Log.i(getClass().getSimpleName(), "Pausing 10 sesc");
			try {
			    Thread.sleep(QUEUE_SECS_BETWEEN_DOWNLOADS*1000);
			} catch (InterruptedException e) {
			    Thread.currentThread().interrupt();
			}
			processPendingSong();
		}
	}
	
	/**
	 * The argument is the downloadId. INSERT OR REPLACE makes a repeat insert of the same id
	 * harmless before the queue row is deleted.
	 */
	private void processItem(String currentTrackId) {
		SQLiteDatabase appDB 	= null;
		String sql				= "";
		
		try {
			appDB	= this.openOrCreateDatabase(getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
			
			sql	= "INSERT OR REPLACE INTO Downloads(downloadId) VALUES(?);";
			Log.i(getClass().getSimpleName(), "SQL: " + sql);
			appDB.execSQL(sql, new Object[] { currentTrackId });
			
			sql	= "DELETE FROM DownloadsQueue WHERE downloadId = ?;";
			Log.i(getClass().getSimpleName(), "SQL: " + sql);
			appDB.execSQL(sql, new Object[] { currentTrackId });
			
		} catch(SQLException e) {
			e.printStackTrace();
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (appDB != null)
				appDB.close();
		}
	}
	
	private String getAMStream(String trackId) {
		OAuthRequest oAuthRequest	= null;
		String streamURL			= "";
		
		try {
			Log.i(getClass().getSimpleName(), "Retreiving URL from AudioMack for ID: " + trackId);
			
			String sURL	= FeedAccount.getInstance().getAudioMackPlayURL(trackId);
			oAuthRequest = new OAuthRequest(sURL, getString(R.string.clientID_AM), getString(R.string.clientSecret_AM), "");
			oAuthRequest.setRequestMethod("POST");
			streamURL = oAuthRequest.sendRequest();
			streamURL	= streamURL.replace("\\/", "/");
			streamURL	= streamURL.replace("\"", "");
			Log.i(getClass().getSimpleName(), "Streaming URL: " + streamURL);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return streamURL;
	}
	
	private boolean downloadFile(String sURL, Map<String, String> item) {
		URL url;
		BufferedInputStream in	= null;
		FileOutputStream fout	= null;
		boolean bRetVal 		= false;
		
		// A null or empty URL or a missing item counts as a failed download without any I/O.
		if (sURL == null || sURL.equalsIgnoreCase("") || item == null)
			return false;
		
		try {
			url = new URL(sURL);
			in = new BufferedInputStream(url.openStream());
			File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			String strDir = sdCard.getAbsolutePath()+"/"+getPackageName();
			File dir = new File(strDir);
			dir.mkdirs();
			
			Log.i(getClass().getSimpleName(), "Download Path: " + strDir);
			
			// Files are named by downloadId, so downloading the same id again overwrites the
			// earlier file.
			File file = new File(dir, item.get("downloadId") + ".mp3");

			try {
				fout = new FileOutputStream(file);

				final byte data[] = new byte[8192];
			    int count;
			    // Copies in 8 KB chunks until read returns -1 at end of stream.
			    while ((count = in.read(data)) != -1) {
			        fout.write(data, 0, count);
			    }
			    Log.i(getClass().getSimpleName(), "File Saved: " + file.getName());
			    bRetVal = true;
			    
			    // Artwork needs both a URL and a trackId; it is cached per trackId in the app's
			    // private files directory, so songs sharing a track reuse one image.
			    if (item.get("artworkURL") != null && !item.get("artworkURL").equalsIgnoreCase("") && item.get("trackId") != null && !item.get("trackId").equalsIgnoreCase("")) {
			    	File image = getFileStreamPath(item.get("trackId") + ".jpg");
			    	Log.i(getClass().getSimpleName(), "Save Image: " + image.getName());
			    	if (!image.exists()) {
			    		Log.i(getClass().getSimpleName(), "Image isn't there so download it");
			    		Bitmap bmImage = null;
				    	InputStream in2 = new URL(item.get("artworkURL")).openStream();
				    	try {
				        	// decodeStream yields null for data it cannot decode, and then no
				        	// image file is written.
				        	bmImage = BitmapFactory.decodeStream(in2);
				    	} finally {
				    		in2.close();
				    	}
				        
				        if (bmImage != null) {
				        	 FileOutputStream out = null;
				        	 try {
				        	     out = new FileOutputStream(image);
				        	     bmImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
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
			    	} else {
			    		Log.i(getClass().getSimpleName(), "Image already exists");
			    	}
			    }
			    
			} catch (IOException e) {
			    e.printStackTrace();
			    // An IOException after the audio is fully written comes from the artwork step and
			    // is only logged; before that point it is rethrown so the outer catch returns
			    // false.
			    if (!bRetVal)
			        throw e;
			} finally {
		        if (fout != null) {
		            fout.close();
		        }
		        if (in != null) {
		            in.close();
		        }
			}
			// errors while saving the artwork are only logged; the song still counts as downloaded
			bRetVal = true;
		} catch (IOException e) {
			// the stream could not be opened or a stream could not be closed
			bRetVal = false;
		}
		
		return bRetVal;
	}
}
