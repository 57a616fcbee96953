/*
 * Shows the app's photo albums as a list and keeps them current from a remote XML feed, an
 * optional Instagram feed and a downloadable header image. onCreateView fills the FeedAccount
 * singleton from resources and preferences, shows the last saved header image and starts
 * LoadCachedFilesTask, which parses the cached feed files off the main thread and posts the result
 * to setAlbums. onPageSelected starts RefreshHeaderTask and RefreshIfNeededTask; the latter starts
 * DownloadAlbumsTask when the server answers "1", as do onRefresh and refresh. setAlbums stores
 * the albums in FeedAccount before building a PhotoGalleryRowAdapter, which reads them back from
 * there, and the listLoaded flag shared across these paths decides whether a failed load shows an
 * error dialog.
 */
package com.lorrolor.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Serves as both the list's item click listener and the swipe layout's refresh listener, so a
 * swipe and a tap both come back to this class.
 */
public class PhotoGalleryFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * Private file holding the raw album feed text: DownloadAlbumsTask writes it after each
	 * download and LoadCachedFilesTask reads it at startup.
	 */
	private static final String cacheFilename = "gallery.xml";
	/**
	 * Same role as cacheFilename, but for the Instagram feed; it exists only after a download made
	 * while an Instagram username was set.
	 */
	private static final String instagramCacheFilename = "instagram_gallery.xml";
	/**
	 * Converted to 20000 ms and applied separately to the connect timeout and the read timeout of
	 * each URLConnection opened here.
	 */
	private static final int timeoutSeconds = 20;
	/**
	 * Filled lazily by the PhotoGalleryRowAdapter constructor and then shared by every adapter
	 * instance; the onCreateView parameter of the same name hides this field there.
	 */
	private LayoutInflater inflater = null;
	private ProgressBar loadingBar;
	private ListView photoListView;
	private ImageView logoImageView;
	private Tracker myTracker;
	/**
	 * True once a real album list has been shown, whether from the cache or from a download.
	 * setAlbums(null) shows the error dialog only while this is false, so a failed refresh after a
	 * good load only hides the spinners.
	 */
	private boolean listLoaded = false;
	/**
	 * Set once in onCreateView and read by the adapter to paint each row's text white on a black
	 * background.
	 */
	private boolean bDarkTheme = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		//Refresh FeedAccount from strings.xml
		FeedAccount.getInstance().setAID(getResources().getString(R.string.aid));
		FeedAccount.getInstance().setUserID(getResources().getString(R.string.userid));
		FeedAccount.getInstance().setUsername(getResources().getString(R.string.username));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// An empty string means no Instagram account; DownloadAlbumsTask compares against "" to
		// skip the Instagram fetch.
		String sInstagram = preferences.getString("OWNER_INSTAGRAM", "");
		Log.v(this.getClass().getSimpleName(), "Instagram: " + sInstagram);
		FeedAccount.getInstance().setInstagram(sInstagram);
		
		//Try to load last updated date
		String storedLastUpdate = getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("lastUpdate", null);
		Log.v(this.getClass().getSimpleName(), "storedLastUpdate: " + storedLastUpdate);
		FeedAccount.getInstance().setLastUpdate(storedLastUpdate, null);
		
		//Set the Cache directory for the app
		FeedAccount.getInstance().setSaveFileDir(getActivity().getFilesDir().getAbsolutePath() + File.pathSeparator + "cache");
		Log.v(this.getClass().getSimpleName(), "Save File Dir:  " + getActivity().getFilesDir().getAbsolutePath() + File.pathSeparator + "cache");
				
	    View rootView = (View) inflater.inflate(R.layout.photo_gallery, container, false);
	    loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBar);
	    photoListView = (ListView) rootView.findViewById(R.id.listView);
	    logoImageView = (ImageView) rootView.findViewById(R.id.logoImageView);
	    
	    //Check if Dark Theme is true
	    if(getResources().getString(R.string.bDarkTheme).equals("Y")) {
	    	Log.v(this.getClass().getSimpleName(), "Set Dark Theme");
	    	photoListView.setBackgroundColor(0xFF000000);
	    	bDarkTheme = true;
	    }
	    
	    // A pull on this layout calls onRefresh; setAlbums later turns its refreshing indicator
	    // off.
	    SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
		mPullToRefreshLayout.setOnRefreshListener(this);

    	//Load Header Image if it exists
		File headerImageFile = getActivity().getFileStreamPath("photos_header.jpg");
		if(headerImageFile.exists()) {
			FileInputStream fis = null;
			try {
		        fis = getActivity().openFileInput("photos_header.jpg");
		        Bitmap bm = BitmapFactory.decodeStream(fis);
		        if(logoImageView != null) {
		        	logoImageView.setImageBitmap(bm);
		        }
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
		
		//Get a Tracker
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		myTracker = application.getDefaultTracker();
	    
	  //Try to Load last cached xml (may not exist yet)
  		LoadCachedFilesTask cacheTask = new PhotoGalleryFragment.LoadCachedFilesTask(this);
  		cacheTask.execute();
  		
  		return rootView;
	}
	
	/**
	 * Shows the header spinner, reloads the Instagram name in case the setting changed, starts the
	 * header and album checks and sends an analytics screen view and event. It relies on
	 * myTracker, so onCreateView must have run first.
	 */
	public void onPageSelected() {
		
		Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
		
		//Set Title
		((BVActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabPhotos));

		//Show the header loading progress
		if(getView() != null) {
			// The header spinner is looked up as a sibling of the logo image within its parent;
			// RefreshHeaderTask hides it again when it finishes.
			View parentView = (View)getView().findViewById(R.id.logoImageView).getParent();    			
			if(parentView != null) {
				ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);
				if(spinner != null) {
					spinner.setVisibility(View.VISIBLE);	
				}
			}
		}
		
		//Refresh the FeedAccount from the sharedPreferences
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String sInstagram = preferences.getString("OWNER_INSTAGRAM", "");
		Log.v(this.getClass().getSimpleName(), "Instagram: " + sInstagram);
		FeedAccount.getInstance().setInstagram(sInstagram);

    	//Check if Refresh is needed
		RefreshHeaderTask headerTask = new PhotoGalleryFragment.RefreshHeaderTask(this);
		headerTask.execute();
	  	RefreshIfNeededTask refreshTask = new PhotoGalleryFragment.RefreshIfNeededTask(this);
		refreshTask.execute();
		
		//Set View Name in GA Analytics
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
		myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Photos").setLabel(null).build());
	}
	
	/**
	 * Walks the album feed with a pull parser and builds one Album per ALBUM element, holding its
	 * PIC elements as photos. For example, an ALBUM element with albumid="3" that holds a PIC with
	 * pictureid="7" and the text Sunset gives one album with one photo titled Sunset. Only one
	 * album and one photo are open at a time, so a nested ALBUM start is ignored and the first
	 * ALBUM end closes the open album. With online true it also stamps FeedAccount with the
	 * current time as the last update.
	 */
	private List<Album> parseXML(Context context, String feedStr, boolean online) throws XmlPullParserException, IOException {

		List<Album> albumsList = new ArrayList<Album>();
		Album currentAlbum = null;
		Album.Photo currentPic = null;
		
		XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = pullParserFactory.newPullParser();
		
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(feedStr));   
		
		int eventType = parser.getEventType();
		String name = "";
		
		while (eventType != XmlPullParser.END_DOCUMENT){
			// TEXT events have no name, so name keeps the last tag seen, start or end; that is how
			// text inside a PIC element reaches the PIC branch below.
			if(parser.getName() != null) {
				name = parser.getName();
			}
			switch (eventType){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Tag and attribute names match case-insensitively; because namespace
					// processing is off, attributes are looked up with a null namespace.
					if (name.equalsIgnoreCase("ALBUM") && currentAlbum == null){
						currentAlbum = new Album();
						for(int i = 0; i < parser.getAttributeCount(); ++i){
							String attrib = parser.getAttributeName(i);
							if(attrib.equalsIgnoreCase("albumid")) {
								String value = parser.getAttributeValue(null, attrib);
								currentAlbum.albumID = value;
							} else if(attrib.equalsIgnoreCase("albumname")){
								String value = parser.getAttributeValue(null, attrib);
								currentAlbum.albumName = value;
							} else if(attrib.equalsIgnoreCase("description")){
								String value = parser.getAttributeValue(null, attrib);
								currentAlbum.albumDesc = value;
							} else if(attrib.equalsIgnoreCase("datetime")){
								String value = parser.getAttributeValue(null, attrib);
								currentAlbum.albumDateTime = value;
							} else if(attrib.equalsIgnoreCase("defaultpictureid")){
								String value = parser.getAttributeValue(null, attrib);
								currentAlbum.albumDefaultImageID = value;
							}
						}
					}else if (name.equalsIgnoreCase("PIC") && currentPic == null){
						currentPic = new Album.Photo();
						for(int i = 0; i < parser.getAttributeCount(); ++i){
							String attrib = parser.getAttributeName(i);
							if(attrib.equalsIgnoreCase("dir")) {
								String value = parser.getAttributeValue(null, attrib);
								currentPic.photoDir = value;
							} else if(attrib.equalsIgnoreCase("pictureid")){
								String value = parser.getAttributeValue(null, attrib);
								currentPic.photoID = value;
							} else if(attrib.equalsIgnoreCase("url")){
								String value = parser.getAttributeValue(null, attrib);
								currentPic.photoURL = value;
							}  else if(attrib.equalsIgnoreCase("datetime")){
								String value = parser.getAttributeValue(null, attrib);
								currentPic.photoDateTime = value;
							}
						}
					}
					break;
				case XmlPullParser.TEXT:
					// Text after the PIC start becomes the title; whitespace after the PIC end tag
					// also carries the name PIC, but by then currentPic is null, so it is ignored.
					if (name.equalsIgnoreCase("PIC") && currentPic != null) {
						currentPic.photoTitle = parser.getText();
					}
					break;
				case XmlPullParser.END_TAG:
					if(name.equalsIgnoreCase("ALBUM") && currentAlbum != null){
						// Each album's photos are put in Photo's natural order before the album is
						// kept; the album list is sorted the same way at the end.
						Collections.sort(currentAlbum.photoList);
						albumsList.add(currentAlbum);
						currentAlbum = null;
					}
					// A photo closed while no album is open is dropped, because it is only added
					// when currentAlbum is set.
					if(name.equalsIgnoreCase("PIC") && currentPic != null){
						if(currentAlbum != null) {
							currentAlbum.photoList.add(currentPic);
						}
						currentPic = null;
					}
					break;
			}
			eventType = parser.next();
		} 
	      
		//Set the Last Updated for the account
		if(online) {
			// Month and day have no leading zeros and the hour is on a 12-hour clock with an AM/PM
			// marker, always in US format whatever the device locale; non-lenient formatting does
			// not change the output of format.
			SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss aa", Locale.US);
			dateFormat.setLenient(false);
			FeedAccount.getInstance().setLastUpdate(dateFormat.format(new Date()), context);
		}
		
		Collections.sort(albumsList);
		return albumsList;
	}
	
	/**
	 * Builds one synthetic album named Instagram from an RSS-style feed, making a photo from each
	 * item element and taking the item's title and url text. It calls getActivity for preferences,
	 * so the fragment must still be attached when this runs on a background thread.
	 */
	private Album parseInstagramXML(String instagramFeedStr) throws XmlPullParserException, IOException {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());			
		Album currentAlbum = new Album();
		currentAlbum.albumName = "Instagram";
		currentAlbum.albumDesc = "Photos from @" + preferences.getString("OWNER_INSTAGRAM", "");
		// A fixed value stands in for the album date, since the feed gives no album-level date
		// here; it is the largest int value, written as text.
		currentAlbum.albumDateTime = "2147483647";
		// Matches the ID given below to the first item parsed, which is "0".
		currentAlbum.albumDefaultImageID = "0";
		Album.Photo currentPic = null;
		
		XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = pullParserFactory.newPullParser();
		
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(instagramFeedStr));   
		
		int eventType = parser.getEventType();
		String name = "";
		int photoID = 0;
		
		while (eventType != XmlPullParser.END_DOCUMENT){
			if(parser.getName() != null) {
				name = parser.getName();
			}
			switch (eventType){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (name.equalsIgnoreCase("item") && currentPic == null){
						currentPic = new Album.Photo();
						currentPic.instagramPhoto = true;
					}					
					break;
				case XmlPullParser.TEXT:
					if (name.equalsIgnoreCase("title") && currentPic != null) {
						// Only the first text is kept, because whitespace after the title end tag
						// still carries the name title and would otherwise overwrite the real
						// title.
						if(currentPic.photoTitle == null) {
							currentPic.photoTitle = parser.getText();
						}
					}
					if (name.equalsIgnoreCase("url") && currentPic != null) {
						if(currentPic.photoURL == null) {
							currentPic.photoURL = parser.getText();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if(name.equalsIgnoreCase("item") && currentPic != null){
						// IDs follow document order; for three items the photos get "0", "1" and
						// "2" before sorting.
						currentPic.photoID = photoID + "";
						photoID++;
						currentAlbum.photoList.add(currentPic);
						currentPic = null;
					}
					break;
			}
			eventType = parser.next();
			
		} 

		Collections.sort(currentAlbum.photoList);
		return currentAlbum;
	}	
	
	/**
	 * Public entry point for a full reload: it shows both progress indicators, clears listLoaded
	 * so that a failure shows the dialog, and starts a download.
	 */
	public void refresh() {
		
		//Make sure loader is shown
		try {
			if(getView() != null) {
				SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshing(true);
			}
			listLoaded = false;
			loadingBar.setVisibility(View.VISIBLE);
			photoListView.setEnabled(false);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//Download new album file
		DownloadAlbumsTask downloader = new PhotoGalleryFragment.DownloadAlbumsTask(this);
		downloader.execute();
	}
	
	public void scrollToTop() {
		// Scrolls smoothly to row 0; it needs the list view that onCreateView sets up.
		photoListView.smoothScrollToPosition(0);
	}
	
	/**
	 * Downloads the album feed, overwrites the cache file, parses it and adds the Instagram album
	 * if an account is set. It returns null only when the main feed step fails, and onPostExecute
	 * passes the result to setAlbums on the main thread.
	 */
	public class DownloadAlbumsTask extends AsyncTask<String, Void, List<Album>> {
		
		/**
		 * Holds the fragment that started the task and receives the result; despite its name, it
		 * is not an Activity.
		 */
		private PhotoGalleryFragment activity;

		public DownloadAlbumsTask(PhotoGalleryFragment activity) {
			this.activity = activity;
		}

		@Override
		protected List<Album> doInBackground(String... urls) {
			String feedURL = FeedAccount.getInstance().defaultAlbumXMLURL();             
			String feedStr = "";
			InputStreamReader isr = null;
			FileOutputStream outputStream = null;
			List<Album> albums = null;
			
			try {
				URL url = new URL(feedURL);
				URLConnection con = url.openConnection();
				con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
		    	con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
		    	InputStream inStream = con.getInputStream();
		    	isr =  new InputStreamReader(inStream);
		    	BufferedReader in = new BufferedReader(isr);
		    	String str;
		    	// readLine drops line breaks, so the lines are joined with no separator and the
		    	// cached file is saved as a single line.
		    	while ((str = in.readLine()) != null) {
		    		feedStr += str;
		    	}

	    		in.close();
	    		
	    		//Write XML to the cache file
				outputStream = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
			    outputStream.write(feedStr.getBytes());
			    outputStream.close();
			    
			    //Parse
				albums = parseXML(getActivity(), feedStr, true);
				
				//Instagram album
				if(!FeedAccount.getInstance().getInstagram().equalsIgnoreCase("")) {
					isr = new InputStreamReader(new URL(FeedAccount.getInstance().defaultInstagramURL()).openStream());
					in = new BufferedReader(isr);
					String instagramStr = "";
					while ((str = in.readLine()) != null) {
						instagramStr += str;
					}
					in.close();
					outputStream = getActivity().openFileOutput(instagramCacheFilename, Context.MODE_PRIVATE);
					outputStream.write(instagramStr.getBytes());
					outputStream.close();
					albums.add(parseInstagramXML(instagramStr));
				}
				return albums;
				
			} catch (FileNotFoundException e) {
				Log.v(this.getClass().getSimpleName(), "File Not Available.");
		    } catch (Exception e) {
		       e.printStackTrace();
		    } finally {
		       if (isr != null) {
		    	   try {  
		               isr.close();  
		            } catch (IOException e) {  
		               e.printStackTrace();  
		            }   
		       }
		       if (outputStream != null) {
		    	   try {
		    		   outputStream.close();
		            } catch (IOException e) {
		               e.printStackTrace();
		            }
		       }
		    }
			
			return albums;
		}
		
		@Override
		protected void onPostExecute(List<Album> albums) {
			activity.setAlbums(albums);
		}		
	}	
	
	/**
	 * Asks the server whether the album feed has changed and starts DownloadAlbumsTask only when
	 * the response body is "1".
	 */
	public class RefreshIfNeededTask extends AsyncTask<String, Void, String> {
		
		private PhotoGalleryFragment activity;

		public RefreshIfNeededTask(PhotoGalleryFragment activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... urls) {
			Log.v(this.getClass().getSimpleName(), "PhotoGalleryFragment...RefreshIfNeededTask");
			String refreshCheckURL = FeedAccount.getInstance().refreshCheckURL();             
			String feedStr = "";
			
			// With no check URL the task answers "1" itself, so the albums are always downloaded.
			if(refreshCheckURL == null) {
				feedStr ="1";
			} else {
				InputStreamReader isr = null;
				
				try {
					URL url = new URL(refreshCheckURL);
					URLConnection con = url.openConnection();
					con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
			    	con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
			    	InputStream inStream = con.getInputStream();
			    	isr =  new InputStreamReader(inStream);
			    	BufferedReader in = new BufferedReader(isr);
			    	String str;
			    	while ((str = in.readLine()) != null) {
			    		feedStr += str;
			    	}
		    		in.close();
					
				} catch (Exception e) {
			       e.printStackTrace();
			    } finally {
			       if (isr != null) {
			    	   try {  
			               isr.close();  
			            } catch (IOException e) {  
			               e.printStackTrace();  
			            }   
			       }
			    }		
			}
			
			return feedStr;
		}
		
		@Override
		protected void onPostExecute(String result) {
			//Check if need to update
			if(result != null) {
				// Lines are joined without line breaks, so a body of "1" followed by a newline
				// still matches, while one with surrounding spaces does not.
				if(result.equalsIgnoreCase("1")) {
					//Make sure loader is shown
					loadingBar.setVisibility(View.VISIBLE);
					if(photoListView != null) {
						photoListView.setEnabled(false);
					}
					
					//New albums available so update
			    	DownloadAlbumsTask downloader = new PhotoGalleryFragment.DownloadAlbumsTask(activity);
			    	downloader.execute();
				}
			}
		}				
	}

	/**
	 * Runs on a swipe: it reloads the albums and forces a fresh header check by clearing the
	 * stored header date.
	 */
	@Override
	public void onRefresh() {
		//Make sure loader is shown
		listLoaded = false;
		loadingBar.setVisibility(View.VISIBLE);
		photoListView.setEnabled(false);
		
		//Download new albums file
		DownloadAlbumsTask downloader = new PhotoGalleryFragment.DownloadAlbumsTask(this);
		downloader.execute();
		
		//Refresh Header
		FeedAccount.setHeaderDate("");
	    // This looks the logo up through the Activity's view tree, whereas onPageSelected uses the
	    // fragment's own view.
	    View parentView = (View)getActivity().findViewById(R.id.logoImageView).getParent();    			
		if(parentView != null) {
			ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);
			if(spinner != null) {
				spinner.setVisibility(View.VISIBLE);	
			}
		}
		RefreshHeaderTask refreshTask = new PhotoGalleryFragment.RefreshHeaderTask(this);
		refreshTask.execute();
	}

	/**
	 * Applies a load result to the screen. Null means the load failed: the spinners stop, a dialog
	 * appears only if nothing was loaded before, and the list is rebuilt from whatever albums
	 * FeedAccount already holds. A list is stored in FeedAccount first, because the adapter reads
	 * its data from there, not from this argument.
	 */
	public void setAlbums(List<Album> albums) {
		if(albums == null) {
			//Download Failed and no File exists
			if(getView() == null) {
				return;
			}
	    	ListView musicListView = (ListView) getView().findViewById(R.id.listView);
			
			//Show error dialog
			SwipeRefreshLayout mPullToRefreshLayout;
			if(listLoaded == false) {
				String error = "";
				String message = "We couldn't retrieve photos for this app. Please try again later.";
	            AlertDialog.Builder builder;
		    	// From API 21 the dialog uses the Material light alert theme; older devices get
		    	// the default theme.
		    	if(Build.VERSION.SDK_INT >= 21) {
					builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);			    		
		    	} else {
		    		builder = new AlertDialog.Builder(getActivity());
		    	}
		        builder.setTitle(error)
		        		.setMessage(message)
		        		.setPositiveButton("OK", null)
		        		.show();		    	
			}
			
			//Hide the spinner
			loadingBar.setVisibility(View.INVISIBLE);
			photoListView.setEnabled(true);
			
			//Turn off the pull to refresh so know that refresh is over
			mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
			mPullToRefreshLayout.setRefreshing(false);
			
			//Populate the listView
			PhotoGalleryRowAdapter adapter = new PhotoGalleryRowAdapter(getActivity());
			musicListView.setAdapter(adapter);
			musicListView.setOnItemClickListener(this);
			
		} else {
			//Store Albums
			FeedAccount.getInstance().setAlbums(albums);
			
			//Populate the listView
			PhotoGalleryRowAdapter adapter = new PhotoGalleryRowAdapter(getActivity());
			if(photoListView != null) {
				photoListView.setAdapter(adapter);
				photoListView.setOnItemClickListener(this);
				photoListView.setEnabled(true);
			}
			//Hide the spinner
			if(loadingBar != null) {
				loadingBar.setVisibility(View.INVISIBLE);
			}
			
			//Turn off the pull to refresh so know that refresh is over
			if(getView() != null) {
				SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshing(false);
			}
			
			listLoaded = true;
		}
	}
	
	/**
	 * Lists one row per album from FeedAccount's list as it was when the adapter was built; the
	 * shared inflater field is set here if still null.
	 */
	public class PhotoGalleryRowAdapter extends BaseAdapter {

		private Activity activity;
		private List<Album> albums;

		public PhotoGalleryRowAdapter(Activity a){
		     activity = a;
		     albums = FeedAccount.getInstance().getAlbums();
		     if(inflater ==null) {
		    	 try {
		    		 inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			    		
		    	 } catch (Exception e) {
		    		 e.printStackTrace();
		    	 }
		     }
		}

		@Override
		public int getCount() {
			// A null list gives one row, which getView fills with the no-photos layout; an empty
			// list gives zero rows.
			if(albums == null) {
				return 1;	//just show message that no items came in
			} else {
				return albums.size();				
			}
		}

		@Override
		public Object getItem(int position) {
			// The position doubles as the item and its ID; onItemClick relies only on the
			// position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v;
		    // Even positions (0, 2, 4…) use the normal row layout and odd ones use the alternate
		    // layout, which gives alternating rows.
		    if(position % 2 == 0) {
		    	v = inflater.inflate(R.layout.photo_gallery_row, parent, false);
		    } else {
		    	v = inflater.inflate(R.layout.photo_gallery_row_alt, parent, false);
		    }
		    
		    // For a missing list, the inflated row is replaced with the no-photos layout and no
		    // album fields are filled.
		    if(albums == null || albums.size() == 0) {
		    	v = inflater.inflate(R.layout.no_photos_listing_row, parent, false);
		    } else {			    
			    Album album = albums.get(position);
			    
				TextView title = (TextView) v.findViewById(R.id.titleTextView); 
				title.setText(album.albumName);
				TextView desc = (TextView) v.findViewById(R.id.descTextView); 
				desc.setText(album.albumDesc);
				
				//Thumb Image	    
				if(!album.photoList.isEmpty()){
					// The thumbnail loads asynchronously from the album's default photo; albums
					// with no photos, or with no default photo, keep the layout's image.
					ImageView thumbImageView = (ImageView) v.findViewById(R.id.thumbImageView);	    	
					Album.Photo defaultPhoto = album.defaultPhoto();
					if(defaultPhoto != null) {
			    		String photoURL = defaultPhoto.getThumbURL();
			    		DownloadImageTask imageDownloader = new DownloadImageTask(thumbImageView);
						imageDownloader.execute(photoURL);
					}
		    	}
		    	
		    	// Applied after the texts are set, so dark rows get white text on black, matching
		    	// the list background set in onCreateView.
		    	if(bDarkTheme) {
		    		title.setTextColor(0xFFFFFFFF);
		    		desc.setTextColor(0xFFFFFFFF);
		    		v.setBackgroundColor(0xFF000000);
		    	}
		    	
		    }
		    	
		    return v;
		}
		
	}
	
	/**
	 * Reads the cached album feed, plus the cached Instagram feed if that file exists, parses them
	 * without stamping a last-update time, and posts setAlbums to the main thread. The constructor
	 * argument is unused; the task works through the outer fragment.
	 */
	public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {
  		
  		public LoadCachedFilesTask(PhotoGalleryFragment activity){}

  		@Override
  		protected String doInBackground(String... strings) {
  			
  			try {
  			    // On first run no cache exists, so this throws FileNotFoundException; the handler
  			    // below keeps listLoaded false, so a later failed download shows the dialog.
  			    BufferedReader inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename)));
  			    StringBuffer stringBuffer = new StringBuffer();
  			    String inputString;
  			    
                while ((inputString = inputReader.readLine()) != null) {
		    	    // Line breaks are put back here, unlike in the download tasks; the pull parser
		    	    // reads either form.
		    	    stringBuffer.append(inputString + "\n");
		    	}
                inputReader.close();	  

  			    List<Album> albums = parseXML(getActivity(), stringBuffer.toString(), false);

  			    if(getActivity().getFileStreamPath(instagramCacheFilename).exists()) {
	  			    BufferedReader inputInstagramReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(instagramCacheFilename)));
	  			    StringBuffer stringInstagramBuffer = new StringBuffer();
	  			    String inputInstagramString;
  			    
	                while ((inputInstagramString = inputInstagramReader.readLine()) != null) {
			    	    stringInstagramBuffer.append(inputInstagramString + "\n");
			    	}
	                inputInstagramReader.close();	  

	  			    Album instagramAlbum = parseInstagramXML(stringInstagramBuffer.toString());
	  			    if(instagramAlbum != null) {
	  			    	albums.add(instagramAlbum);
	  			    }
  			    }
  			    
                // Set on this background thread before setAlbums runs, so the list counts as
                // loaded as soon as the cache parses.
                listLoaded = true; 
                if(albums == null) {
                	listLoaded = false;
                	throw new Exception();
                }
   
      		    // setAlbums touches views, so it is posted to the main looper instead of being
      		    // called from this background thread.
      		    Handler mainHandler = new Handler(Looper.getMainLooper());
      		    final List<Album> finalAlbums = albums;      		     
      		    Runnable myRunnable = new Runnable() {
      		       @Override
      		       public void run() {
      		    	    //Populate
      		    	    setAlbums(finalAlbums);			      		    	
      		       } 
      		    };
      		    mainHandler.post(myRunnable);	
  			    
  			} catch (FileNotFoundException e) {
  				Log.v(this.getClass().getSimpleName(), "File Not Available.");
  				listLoaded = false; 
            } catch (Exception e) {
                e.printStackTrace();
                listLoaded = false; 
            }
  		    	
  			return null;
  	    }
	}

	/**
	 * Decides whether a new header image is needed and, if so, downloads it. With no stored header
	 * date or URL it fetches the header feed and parses it; otherwise it asks FeedAccount whether
	 * the stored date calls for an update. The result is the image URL, or null for no change, and
	 * onPostExecute acts on it.
	 */
	public class RefreshHeaderTask extends AsyncTask<String, Void, String> {
		
		public RefreshHeaderTask(PhotoGalleryFragment activity) {}
	
		@Override
		protected String doInBackground(String... urls) {
			Log.v(this.getClass().getSimpleName(), "Photos sHeaderDate: " +  FeedAccount.getHeaderDate());
			Log.v(this.getClass().getSimpleName(), "Photos sHeaderURL: " + FeedAccount.getHeaderURL());
			// An empty date or URL, as after onRefresh, selects the network path; otherwise the
			// stored values are checked with no request.
			if(FeedAccount.getHeaderDate().equalsIgnoreCase("") || FeedAccount.getHeaderURL().equalsIgnoreCase("")) {
				//Check if header was updated
				String refreshCheckURL = FeedAccount.getInstance().refreshHeaderURL();             
				Log.v(this.getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckURL);
				String feedStr = "";
			    FileOutputStream outputStream = null;
				
				// With no header feed URL there is nothing to check; the null result makes
				// onPostExecute hide the spinner.
				if(refreshCheckURL == null) {
					return null;
				} else {
					InputStreamReader isr = null;
					
					try {
						URL url = new URL(refreshCheckURL);
						URLConnection con = url.openConnection();
						con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				    	con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				    	InputStream inStream = con.getInputStream();
				    	isr =  new InputStreamReader(inStream);
				    	BufferedReader in = new BufferedReader(isr);
				    	String str;
				    	while ((str = in.readLine()) != null) {
				    		feedStr += str;
				    	}
			    		in.close();
			    		
			    		//Check header date of XML feed before getting address of icon
			    		//Write XML to the cache file
						outputStream = getActivity().openFileOutput("blogs.xml", Context.MODE_PRIVATE);
					    outputStream.write(feedStr.getBytes());
					    outputStream.close();
		
			    		return parseHeaderURL(feedStr);
			    		
					} catch (Exception e) {
				       e.printStackTrace();
				    } finally {
				       if (isr != null) {
				    	   try {  
				               isr.close();  
				            } catch (IOException e) {  
				               e.printStackTrace();  
				            }   
				       }
				       if (outputStream != null) {
				    	   try {  
				    		   outputStream.close();  
				            } catch (IOException e) {  
				            }   
				       }
				    }		
				} 
			} else {
				//Use Stored Values to check header
				Log.v(this.getClass().getSimpleName(), "Use Stored Values to check header");
				boolean bUpdate;
				try {
					// A ParseException from the date check is logged and treated as no update
					// needed.
					bUpdate = FeedAccount.getInstance().shouldUpdateHeader(getActivity(), FeedAccount.getHeaderDate());
					if(bUpdate) {
						Log.v(this.getClass().getSimpleName(), "More recent header available.  Update It.");
						return FeedAccount.getHeaderURL();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Log.v(this.getClass().getSimpleName(), "Checked Header Date.  No need to update");
				return null;
			}
			// Reached only when the network path fails with an exception.
			return null;
		}
	
		/**
		 * Finds the photosheader element: if it has a lastupdate attribute that shouldUpdateHeader
		 * rejects, null is returned at once; otherwise its first non-whitespace text is returned
		 * as the image URL. With no lastupdate attribute the text is returned unconditionally, and
		 * with no such element the result is null.
		 */
		private String parseHeaderURL(String feedStr) throws Exception {
	
			Log.v(this.getClass().getSimpleName(), "parseHeaderURL");
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(feedStr));   
			
			int eventType = parser.getEventType();
			String name = "";
			
			while (eventType != XmlPullParser.END_DOCUMENT){
				if(parser.getName() != null) {
					name = parser.getName();
				}
				
				switch (eventType){
					case XmlPullParser.START_DOCUMENT:
						
						break;
					case XmlPullParser.START_TAG:
						if(name.equalsIgnoreCase("photosheader")){
							//See if need to update
							for(int i = 0; i < parser.getAttributeCount(); ++i){
								String attrib = parser.getAttributeName(i);
								if(attrib.equalsIgnoreCase("lastupdate")) {
									String value = parser.getAttributeValue(null, attrib);
									if(!FeedAccount.getInstance().shouldUpdateHeader(getActivity(), value)) {
										Log.v(this.getClass().getSimpleName(), "Checked Header Date.  No need to update");
										return null;
									}
								} 
							}
						}			
						break;
					case XmlPullParser.TEXT:
						// Whitespace between tags is skipped, so only real text inside the element
						// is taken as the URL.
						if (name.equalsIgnoreCase("photosheader") && !parser.isWhitespace()) {
							Log.v(this.getClass().getSimpleName(), "More recent header available.  Update It.");
							return parser.getText();
						}
						break;
					case XmlPullParser.END_TAG:
						break;
				}
				eventType = parser.next();
			}
			Log.v(this.getClass().getSimpleName(), "Reached End of Document so Return");
			return null;
		}
		
		/**
		 * A null URL only hides the header spinner; otherwise the image is downloaded into the
		 * logo view and the delegate saves it as the new cached header.
		 */
		@Override
		protected void onPostExecute(String url) {
			if(getView() != null) {
				if(url == null) {
					//Hide the spinner progress for this fragment since won't be getting a new image
				    View parentView = (View)getView().findViewById(R.id.logoImageView).getParent();    			
					if(parentView != null) {
						ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);
						if(spinner != null) {
							spinner.setVisibility(View.INVISIBLE);	
						}
					}					
				} else {
					DownloadImageTask imageDownloader = new DownloadImageTask((ImageView) getView().findViewById(R.id.logoImageView), new DownloadImageTask.DownloadImageDelegate() {
						
						@Override
						public void imageDownloadFinished(ImageView imgView, Bitmap img) {
							//Delete the old Image file
							File headerImageFile = getActivity().getFileStreamPath("photos_header.jpg");
							if(headerImageFile.exists()) {
				    			headerImageFile.delete();
				    		}
							FileOutputStream out = null;
							try {
								out = getActivity().openFileOutput("photos_header.jpg", Context.MODE_PRIVATE); 
					            // JPEG at quality 100 keeps the saved copy close to the downloaded
					            // image; onCreateView reads this same file name on the next start.
					            img.compress(Bitmap.CompressFormat.JPEG, 100, out); 
					            out.flush();
					        } catch (Exception e) {
					            e.printStackTrace();
					        } finally {
				    		   if (out != null) {
				    			   try {  
				    				   out.close();  
				                } catch (IOException e) {  
				                   e.printStackTrace();  
				                }   
				    		   }
					        }
							
							//Hide the spinner progress so know download is complete
						    if(getView() != null) {
							    View parentView = (View)getView().findViewById(R.id.logoImageView).getParent();    			
								if(parentView != null) {
									ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);
									if(spinner != null) {
										spinner.setVisibility(View.INVISIBLE);	
									}
								}
						    }
						}
					});
			    	imageDownloader.execute(url);					
				}
			}					
		}		
	}
	
	/**
	 * The adapter shows FeedAccount's albums in list order, one row per album, so the row position
	 * is used directly as the album index.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		//Set the selected album index
		FeedAccount.getInstance().setCurrentAlbumIndex(position);
		
		//Start the Activity
		startActivity(new Intent(getActivity(), PhotoAlbumActivity.class));
	}
}
