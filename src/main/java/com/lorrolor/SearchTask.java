/*
 * Runs a text search against the app's local SQLite database on a background thread and hands the
 * matches, as a JSONArray of JSON objects, to a delegate. The constructor fixes the search type,
 * term, row cap, an optional id to exclude and an optional sort order. doInBackground opens the
 * database named by a string resource and builds SQL for the chosen type, turning the term
 * placeholders into bound parameters. It copies each cursor row into a JSONObject and closes the
 * database. onPostExecute then routes the array to the music or videos callback according to the
 * type.
 */
package com.lorrolor;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The String arguments passed to execute are never read; all inputs come from the constructor
 * fields.
 */
public class SearchTask  extends AsyncTask<String, Void, JSONArray> {
	
	  /**
	   * Both callbacks run from onPostExecute on the UI thread, and ST_DOWNLOADS results also
	   * arrive through searchMusicComplete.
	   */
	  public static interface SearchTaskDelegate
	  {
		  public void searchMusicComplete(JSONArray success, String searchTerm);
		  public void searchVideosComplete(JSONArray success, String searchTerm);
	  }
	  
	     
	    /**
	     * ST_MIXTAPES has no case in either switch, so such a task yields an empty array and
	     * invokes no callback.
	     */
	    public enum SearchType {
	       ST_MUSIC, ST_VIDEOS, ST_DOWNLOADS, ST_MIXTAPES
	    }
		    
		  private SearchTaskDelegate delegate=null;
		  private Activity activity=null;
		  private SearchType searchType;	
		  private String searchTerm;
		  private int maxResults;
		  /**
		   * When non-null, rows whose id equals this value are excluded, and it is bound ahead of
		   * the LIKE terms in each query.
		   */
		  private String filterId = null;
		  /**
		   * Used only by ST_DOWNLOADS, where it is inserted as SQL text after Tracks.TrackType
		   * instead of being bound.
		   */
		  private String strOrder;
		  
		  /**
		   * Leaves filterId and strOrder null, so nothing is excluded and the default date order
		   * is used.
		   */
		  public SearchTask(SearchTaskDelegate d, Activity a, SearchType type, String terms, int max) 
		  {
			  this.delegate = d;
			  this.activity = a;
			  this.searchType = type;
			  this.searchTerm = terms;
			  this.maxResults = max;
		  }
		  
		  public SearchTask(SearchTaskDelegate d, Activity a, SearchType type, String terms, int max, String second) 
		  {
			  this.delegate = d;
			  this.activity = a;
			  this.searchType = type;
			  this.searchTerm = terms;
			  this.maxResults = max;
			  this.filterId = second;
		  }
		  
		  public SearchTask(SearchTaskDelegate d, Activity a, SearchType type, String terms, int max, String second, String order) 
		  {
			  this.delegate = d;
			  this.activity = a;
			  this.searchType = type;
			  this.searchTerm = terms;
			  this.maxResults = max;
			  this.filterId = second;
			  this.strOrder = order;
		  }		  
		  
		  @Override
		  protected JSONArray doInBackground(String... args) {
			  
			   JSONArray songList = new JSONArray();
			   SQLiteDatabase appDB = null;
			   // Wrapping in % makes LIKE match anywhere in the value; for example "rain" becomes
			   // "%rain%", which also matches "Brainstorm".
			   String likeTerm = "%" + searchTerm + "%";
			   // An empty or missing order falls back to newest first.
			   if(strOrder == null || strOrder.equalsIgnoreCase("")) {
				   strOrder = " Tracks.trackDate DESC ";
			   }
			   // filterId and the search term are passed as bound parameters
			   
			   try 
			   {			     
			     // The database is opened per run and closed in the finally block, even when a
			     // query fails.
			     appDB = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
			     			     
			     switch(searchType) {
			     		case ST_MUSIC: {
			     					// First pass: type 0 tracks whose artist or title matches.
			     					String sqlTracks = "Select trackId, artist, title, artworkURL, permalinkUrl, purchaseUrl from Tracks WHERE ";
			     					if(filterId != null) {
			     						sqlTracks += " (trackid <> ?) and ";
			     					}
			     					sqlTracks +=	" (trackType = 0) AND ((Artist LIKE '<<<strTerm>>>') OR (title LIKE '<<<strTerm>>>')) " +
			     								    " ORDER BY trackDate DESC LIMIT 0, <<<maxRecords>>>;";
			     					
			     					// The placeholder is replaced with ? so the term is bound, not
			     					// spliced in; the ? count must match what queryArgs supplies,
			     					// 3 with a filter and 2 without.
			     					sqlTracks = sqlTracks.replace("'<<<strTerm>>>'", "?");
			     					// maxResults goes in as literal text, and LIMIT 0, n returns
			     					// at most n rows starting from the first.
			     					sqlTracks = sqlTracks.replace("<<<maxRecords>>>", String.valueOf(maxResults));
			     					
			     					Log.i(getClass().getSimpleName(), "SQL: " + sqlTracks);
							          
							        Cursor rs = appDB.rawQuery(sqlTracks, queryArgs(likeTerm, 2));
							        
							        while (rs.moveToNext())
							        {
							        	JSONObject jsonTrack = new JSONObject();
								        jsonTrack.put("id", rs.getString(0));
								        jsonTrack.put("artist", rs.getString(1));
								        jsonTrack.put("title", rs.getString(2));
								        jsonTrack.put("artwork_url", rs.getString(3));
								        jsonTrack.put("permalink_url", rs.getString(4));
								        jsonTrack.put("purchase_url", rs.getString(5));
								        songList.put(jsonTrack);
								        
								        Log.i(getClass().getSimpleName(), "Track: (" + jsonTrack.getString("id") + ") " + jsonTrack.getString("title"));
							        }

							        // Closed before rs is reused for the songs query, so the first
							        // cursor is not left open.
							        if (!rs.isClosed())rs.close();
							        
							        // Get songs
							        String sqlSongs = "SELECT Songs.songid, Tracks.artist, Tracks.title, Songs.songTitle, " +
											   			  "Tracks.artworkURL, Tracks.permalinkUrl, Tracks.purchaseUrl, Songs.trackId " +
											   			  "FROM Tracks INNER JOIN Songs on Tracks.trackId = Songs.trackId WHERE ";
							        // Second pass: songs belonging to type 1 tracks, matched on
							        // song title, track artist or track title; its rows are
							        // appended after the first pass, so the array can hold up to
							        // twice maxResults entries.
							        if(filterId != null) {
			     						 sqlSongs += " (Tracks.trackid <> ?) and ";
			     					}
									sqlSongs += 	" (trackType = 1) AND ((Songs.SongTitle LIKE '<<<strTerm>>>') or (Tracks.artist LIKE '<<<strTerm>>>') " +
									   								"or (Tracks.title LIKE '<<<strTerm>>>')) ORDER BY Tracks.trackDate DESC " +
									   				"LIMIT 0, <<<maxRecords>>>;";
									   
									sqlSongs = sqlSongs.replace("'<<<strTerm>>>'", "?");
									sqlSongs = sqlSongs.replace("<<<maxRecords>>>", String.valueOf(maxResults));							   
									   
			     					Log.i(getClass().getSimpleName(), "SQL: " + sqlSongs);
							          
							        rs = appDB.rawQuery(sqlSongs, queryArgs(likeTerm, 3));
							        
							        while (rs.moveToNext())
							        {
							        	JSONObject jsonTrack = new JSONObject();
								        jsonTrack.put("id", rs.getString(0));
								        // Song entries show "track artist - track title" as the
								        // artist, for example "DJ X - Summer Mix".
								        jsonTrack.put("artist", rs.getString(1) + " - " + rs.getString(2));
								        jsonTrack.put("title", rs.getString(3));
								        jsonTrack.put("artwork_url", rs.getString(4));
								        jsonTrack.put("permalink_url", rs.getString(5));
								        jsonTrack.put("purchase_url", rs.getString(6));
								        // Only song entries carry trackid, which links a song back
								        // to its parent track.
								        jsonTrack.put("trackid", rs.getString(7));
								        songList.put(jsonTrack);
								           								        
								        Log.i(getClass().getSimpleName(), "Track: (" + jsonTrack.getString("id") + ") " + jsonTrack.getString("title"));
							        }

							        if (!rs.isClosed())rs.close();
		     					
			     		break;
			     		}
			     		case ST_DOWNLOADS: {
	     					// Unions downloaded type 0 tracks (downloadId equals trackId) with the
	     					// parent tracks of downloaded songs; UNION also drops duplicate rows
	     					// across the two branches.
	     					String djSetTracks = 	"SELECT trackId, artist, title, trackType, artworkURL, permalinkUrl, purchaseUrl, trackDate " +
	     											"FROM Tracks inner join Downloads on Tracks.trackId = Downloads.downloadId  WHERE ";
	     					if(filterId != null) {
	     						djSetTracks += " (trackid <> ?) and ";
	     					}
	     					djSetTracks +=	" (trackType = 0) AND ((Artist LIKE '<<<strTerm>>>') OR (title LIKE '<<<strTerm>>>'))";
	     					djSetTracks += 	" UNION SELECT Tracks.trackId as trackId, Tracks.artist as artist, Tracks.title as title, " +
				    								  "Tracks.TrackType, Tracks.artworkURL, Tracks.permalinkUrl, Tracks.purchaseUrl, Tracks.trackDate " +
				    						   "FROM Songs join Downloads on Songs.songId = Downloads.downloadId " +
				    						   			 "join Tracks on Tracks.trackId = Songs.trackId WHERE ";
	     					if(filterId != null) {
	     						// In the second branch the excluded id is compared with the song
	     						// id, not the track id.
	     						djSetTracks += " (Songs.songId <> ?) and ";
	     					}
	     					djSetTracks +=   " ((Tracks.Artist LIKE '<<<strTerm>>>') OR (Tracks.title LIKE '<<<strTerm>>>') OR (Songs.songTitle LIKE '<<<strTerm>>>'))  ";						   		
	     					// Rows are grouped by track type first, and strOrder only orders rows
	     					// within each type.
	     					djSetTracks += 	" ORDER BY Tracks.TrackType, " + strOrder + " LIMIT 0, <<<maxRecords>>>;";
	     					
	     					
				    		djSetTracks = djSetTracks.replace("'<<<strTerm>>>'", "?");
				    		djSetTracks = djSetTracks.replace("<<<maxRecords>>>", String.valueOf(maxResults));
				    		
				    		Log.i(getClass().getSimpleName(), "SQL: " + djSetTracks);
	     					
	     		        	        // Binding order follows placeholder order: the filter, two
	     		        	        // terms, the filter again, then three terms, giving 7 values
	     		        	        // with a filter and 5 without.
	     		        	        Cursor rs = appDB.rawQuery(djSetTracks, filterId != null
	     		        	        		? new String[] { filterId, likeTerm, likeTerm, filterId, likeTerm, likeTerm, likeTerm }
	     		        	        		: new String[] { likeTerm, likeTerm, likeTerm, likeTerm, likeTerm });
	     		        	        
	     		        	        while (rs.moveToNext())
	     		        	        {
	     		        	        	JSONObject jsonTrack = new JSONObject();
	     		        		        jsonTrack.put("id", rs.getString(0));
	     		        		        jsonTrack.put("artist", rs.getString(1));
	     		        		        jsonTrack.put("title", rs.getString(2));
	     		        		        jsonTrack.put("track_type", rs.getString(3));
	     		        		        jsonTrack.put("artwork_url", rs.getString(4));
	     		        		        jsonTrack.put("permalink_url", rs.getString(5));
	     		        		        jsonTrack.put("purchase_url", rs.getString(6));	
	     		        		        
	     		        		        // Rows whose track_type is not "1" get a downloadId copied
	     		        		        // from id; rows with type "1" get none.
	     		        		        if(!jsonTrack.getString("track_type").equalsIgnoreCase("1")) {
	     		        		        	jsonTrack.put("downloadId", jsonTrack.getString("id"));
	     		        		        }
	     		        		        
	     		        		        songList.put(jsonTrack);
	     		        		        
	     		        		        Log.i(getClass().getSimpleName(), "Track: (" + jsonTrack.getString("id") + ") " + jsonTrack.getString("title"));
	     		        	        }

	     		        	       if (!rs.isClosed())rs.close();		     					
	     					
			     		break;
			     		}
			     		case ST_VIDEOS: {
	     					// Videos match on name alone, newest first.
	     					String sqlVideos = "Select videoid, videoname from Videos WHERE ";
	     					if(filterId != null) {
	     						sqlVideos += " (videoid <> ?) and ";
	     					}
	     					sqlVideos += "(videoname LIKE '<<<strTerm>>>') ORDER BY videoDate DESC LIMIT 0, <<<maxRecords>>>;";
			     					
	     					sqlVideos = sqlVideos.replace("'<<<strTerm>>>'", "?");
	     					sqlVideos = sqlVideos.replace("<<<maxRecords>>>", String.valueOf(maxResults));
	     					
	     					Log.i(getClass().getSimpleName(), "SQL: " + sqlVideos);	     					
			     					
			     					// One term is bound, preceded by filterId when set.
			     					Cursor rs = appDB.rawQuery(sqlVideos, queryArgs(likeTerm, 1));
			     		        	        
			     		        	        while (rs.moveToNext())
			     		          {
			     		        	 JSONObject jsonVideo = new JSONObject();
			     		        	 jsonVideo.put("videoid", rs.getString(0));
			     		        	 jsonVideo.put("title", rs.getString(1));
			     		        	 // description is always the empty string, since no column
			     		        	 // supplies it.
			     		        	 jsonVideo.put("description", "");
	     		        		        
			     		             songList.put(jsonVideo);
	     		        		        
			     		             Log.i(getClass().getSimpleName(), "Video: (" + jsonVideo.getString("videoid") + ") " + jsonVideo.getString("title"));	     		        		      
			     		          }

			     		        	       if (!rs.isClosed())rs.close();		
		     					
			     		break;
			     		}

			     }
			     
			   } /* try */
			   catch (SQLException e)
			   {
			     // Errors are only printed; the method still returns songList holding whatever
			     // rows were added before the failure, possibly none.
			     e.printStackTrace();
			   } 
			   catch (Exception ex) 
			   {
			     ex.printStackTrace();
			   }
			   finally
			   {			
				   if (appDB != null) appDB.close();
			   }		    
			    
			    return songList;
		  }
		  
		  /**
		   * Builds bind values with filterId first, then likeCount copies of the term; for example
		   * filterId "7" and a count of 2 gives ["7", "%x%", "%x%"]. It fits only queries where
		   * the filter placeholder comes before every term.
		   */
		  private String[] queryArgs(String likeTerm, int likeCount) {
			  List<String> args = new ArrayList<String>();
			  if(filterId != null) args.add(filterId);
			  for(int i = 0; i < likeCount; i++) args.add(likeTerm);
			  return args.toArray(new String[args.size()]);
		  }
		  
		  @Override
		  protected void onPostExecute(JSONArray songList) 
		  {
		   
			  // Without a delegate the results are discarded.
			  if (delegate != null){
				  switch(searchType) {
					  case ST_MUSIC:
					  case ST_DOWNLOADS:
						  delegate.searchMusicComplete(songList, searchTerm); 
					  break;
				      case ST_VIDEOS:
				    	  delegate.searchVideosComplete(songList, searchTerm); 
					  break;
			      }
		      }
		  }

	}
