/*
 * A single process-wide instance holds the photo feed state: the identifiers that build the feed
 * URLs, the loaded albums with the current album and photo selection, and a bitmap cache. Screens
 * set the identifiers and albums, then read getCurrentAlbumPhotos and getImage, sharing the
 * selection indices through this one object. cacheImage and getImage work as a pair. When
 * saveFileDir is set, images are also written to disk under a name made from the URL's hashCode,
 * so a later lookup of the same URL finds the file. The header date and URL are static values,
 * separate from the instance state.
 */
package com.lorrolor.photo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FeedAccount 
{
	private String userid = "";
	private String username = "";
	private String instagram = "";
	private String aid = "";
	/**
	 * Stays null until setLastUpdate is called; while it is null, refreshCheckURL returns null.
	 */
	private String lastUpdate = null;
	private Context baseContext;
	private PendingIntent crashIntent;
	private static String sHeaderDate = "";
	private static String sHeaderURL = "";
	/**
	 * In-memory cache keyed by the exact URL string; getImage checks it before the disk. Past
	 * MAX_CACHED_IMAGES bitmaps, the least recently used one is dropped, as in TwitterAPI.
	 */
	private static final int MAX_CACHED_IMAGES = 100;
	private LinkedHashMap<String, Bitmap> imageCacheMap = new LinkedHashMap<String, Bitmap>(16, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest)
		{
			return size() > MAX_CACHED_IMAGES;
		}
	};
	
	private List<Album> albums;
	/**
	 * Indices into albums and into the current album's photoList. The setters store them
	 * unchecked, and getCurrentAlbumPhotos range-checks only the album index.
	 */
	private int currentAlbumIndex = 0;
	private int currentPhotoIndex = 0;
	/**
	 * Null means images are cached in memory only; once set, cacheImage also writes a JPEG file
	 * into this directory.
	 */
	private String saveFileDir = null;
	
	public static void setHeaderDate(String sDate)
	{
		sHeaderDate = sDate;
	}
	
	public static String getHeaderDate()
	{
		return sHeaderDate;
	}
	
	public static void setHeaderURL(String sURL)
	{
		sHeaderURL = sURL;
	}
	
	public static String getHeaderURL()
	{
		return sHeaderURL;
	}	
	
    /**
     * Created eagerly at class load; with the constructor private, every caller shares this one
     * state.
     */
    private static FeedAccount ourInstance = new FeedAccount();

    public static FeedAccount getInstance() {
        return ourInstance;
    }

    //private constructor to prevent instantiation
    private FeedAccount() 
    {
    }
    
    public String defaultAlbumXMLURL()
    {
    	return "http://www.photohost.example/common/get-artistpics.asp?aid=" + aid;
    }
    
    public String defaultInstagramURL()
    {
    	return "http://widget.stagram.com/rss/n/" + instagram + "/";
    }
    
    public String refreshCheckURL()
    {
    	String url = null;
    	if (lastUpdate != null)
    	{
	    	try 
	    	{
	    		// lastUpdate is URL-encoded as UTF-8 so the spaces, slashes and colons in a value
	    		// like "1/2/2015 3:04:05 PM" survive the query string. If encoding throws, url
	    		// stays null.
	    		url = "http://www.photohost.example/common/getlatestalbumupdate.asp?aid=" + aid + "&datetime=" + URLEncoder.encode(lastUpdate, "UTF-8");
			} 
	    	catch (Exception e) 
	    	{	    		
			}
    	}
    	return url;
    }
    
    public String refreshHeaderURL()
    {
    	return "http://www.photohost.example/xml/blogs/" + userid +"-" + username + ".xml";
    }
   
    public void cacheImage(String strURL, Bitmap bitmap)
    {
    	if (saveFileDir == null)
    	{
    		imageCacheMap.put(strURL, bitmap);
    	}
    	else
    	{
    		File myDir = new File(saveFileDir);      
    		myDir.mkdirs();      
    		// The file name is the URL's hashCode plus ".jpg", so a URL hashing to -1234 gives
    		// "-1234.jpg". getImage derives the same name, and two URLs with equal hashCode share
    		// one file.
    		String fname = strURL.hashCode() + ".jpg";      
    		File file = new File (myDir, fname);      
    		// Any existing file is removed first so the new bitmap replaces it.
    		if (file.exists ())
    		{
    			file.delete ();
    		}
    		FileOutputStream out = null;
    		try 
    		{
    			out = new FileOutputStream(file);
    			// Written at JPEG quality 100. A write failure is only logged, and the bitmap
    			// still goes into the memory map below.
    			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    			out.flush();
    			out.close();    
    		} 
    		catch (Exception e) 
    		{
    			e.printStackTrace();
    		}
    		finally
    		{
    			if (out != null)
    			{
    				try 
    				{
						out.close();
					} 
    				catch (IOException e) 
    				{
						e.printStackTrace();
					}
    			}
    		}
    		imageCacheMap.put(strURL, bitmap);
    	}
    }
    
    public Bitmap getImage(String strURL)
    {
    	Bitmap bitmap = null;
    	// Memory is checked first; the disk is read only on a miss, with saveFileDir set and a
    	// non-null URL.
    	bitmap = imageCacheMap.get(strURL);
    	if (bitmap == null)
    	{
    		if (saveFileDir != null && strURL != null)
    		{
    			File myDir = new File(saveFileDir);      
        		String fname = strURL.hashCode() + ".jpg";      
        		File file = new File (myDir, fname);      
        		if (file.exists ())
        		{
    				FileInputStream in = null;
    				try 
    				{
    					in = new FileInputStream(file);
    					// A bitmap decoded from disk is returned but not added to imageCacheMap,
    					// so each miss re-reads the file. If decoding throws, including
    					// OutOfMemoryError, the error is logged and null is returned.
    					bitmap = BitmapFactory.decodeStream(in);
    					in.close();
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
    					if (in != null)
    					{
    						try
    						{
    							in.close();
    						}
    						catch (IOException e)
    						{
    							e.printStackTrace();
    						}
    					}
    				}
        		}    			
    		}
    	}
    	return bitmap;
    }
    
    public List<Album.Photo> getCurrentAlbumPhotos()
    {
    	// Throws NullPointerException if setAlbums was never called; an out-of-range index returns
    	// null.
    	if (currentAlbumIndex >= 0 && currentAlbumIndex < albums.size())
    	{
    		Album currentAlbum = albums.get(currentAlbumIndex);
    		return currentAlbum.photoList;    		
    	}
    	else
    	{
    		return null;
    	}
    }
    
    /**
     * On first use, when nothing is stored, this saves newLastUpdate and returns true. After that
     * it returns true and saves the new value only when newLastUpdate parses to a later time than
     * the stored one.
     */
    public boolean shouldUpdateHeader(Context context, String newLastUpdate) throws ParseException 
    {
    	SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		String storedLastUpdate = prefs.getString("lastheaderupdate", "none"); 
    	
		boolean bUpdate = false;
		if (storedLastUpdate.equalsIgnoreCase("none"))
    	{
			try
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("lastheaderupdate", newLastUpdate);
				editor.commit();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			bUpdate = true;
    	}
		else
		{
	    	SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss aa", Locale.US);
	    	sdf.setLenient(false);
	    	SimpleDateFormat sdf2 = new SimpleDateFormat("M/d/yyyy");
	    	sdf2.setLenient(false);
	    	Date storedDate;
			Date newDate;
	        Log.v(this.getClass().getSimpleName(), "Compare Dates.  Stored = " + storedLastUpdate + ". New = " + newLastUpdate);
			try 
			{
				// The stored value's length picks the format. Longer than 10 characters means
				// "M/d/yyyy h:mm:ss aa"; "12/31/2014", at exactly 10, uses the date-only format.
				if (storedLastUpdate.length() > 10)
				{
					storedDate = sdf.parse(storedLastUpdate);
				}
				else
				{
					storedDate = sdf2.parse(storedLastUpdate);
				}
				// The format of the new date follows the stored date's length
				if (storedLastUpdate.length() > 10)
				{
					newDate = sdf.parse(newLastUpdate);
				}
				else
				{
					newDate = sdf2.parse(newLastUpdate);
				}
                // Equal times return false. A strict-parse failure is logged, leaves the stored
                // value unchanged and returns false.
                if (newDate.after(storedDate))
                {
                	try
        			{
                		SharedPreferences.Editor editor = prefs.edit();
                		editor.putString("lastheaderupdate", newLastUpdate);
                		editor.commit();
        			}
        			catch (Exception e)
        			{
        				e.printStackTrace();
        			}
                	bUpdate = true;
                }
            } 
			catch (ParseException e) 
			{
				e.printStackTrace();
			}
		}
		return bUpdate;
	}
    
	/*
	 * Getter/Setter Methods
	 */
	
	public String getSaveFileDir() 
	{
		return saveFileDir;
	}

	public List<Album> getAlbums() 
	{
		return albums;
	}

	public int getCurrentAlbumIndex() 
	{
		return currentAlbumIndex;
	}

	public int getCurrentPhotoIndex() 
	{
		return currentPhotoIndex;
	}

	public String getLastUpdate() 
	{
		return lastUpdate;
	}	
	public Context getBaseContext() 
	{
		return baseContext;
	}	
	public PendingIntent getCrashIntent()
	{
		return crashIntent;
	}
	public String getInstagram()
	{
		return instagram;
	}
	
	public void setSaveFileDir(String saveFileDir) 
	{
		this.saveFileDir = saveFileDir;
	}

	public void setAlbums(List<Album> albums) 
	{
		this.albums = albums;
	}

	public void setCurrentAlbumIndex(int currentAlbumIndex) 
	{
		this.currentAlbumIndex = currentAlbumIndex;
	}

	public void setCurrentPhotoIndex(int currentPhotoIndex) 
	{
		this.currentPhotoIndex = currentPhotoIndex;
	}

	public void setAID(String aid)
	{
		this.aid = aid;
	}
	
	public void setUserID(String userid)
	{
		this.userid = userid;
	}
	
	public void setUsername(String username)
	{
		this.username = username;
	}
	public void setInstagram(String instagram) {
		this.instagram = instagram;
	}

	/**
	 * Always updates the in-memory value, and also persists it under "lastUpdate" when a context
	 * is given. With a null context, only memory changes.
	 */
	public void setLastUpdate(String lastUpdate, Context context) 
	{
		this.lastUpdate = lastUpdate;
		if (context != null)
		{
			SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("lastUpdate", this.lastUpdate);
			editor.commit();			
		}
	}		
	public void setBaseContext(Context context) 
	{
		this.baseContext = context;		
	}
	public void setCrashIntent(PendingIntent intent)
	{
		this.crashIntent = intent;
	}
	
	/*
	* End Getter/Setter Methods
	*/	
    
}
