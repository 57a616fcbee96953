/*
 * Shows the radio station list in a pull-to-refresh ListView. onCreateView builds the feed URL by
 * filling the USERID and USERNAME placeholders from resources, then fills the list from a cached
 * XML file if one exists. The first onPageSelected, and later refresh or a pull gesture, start a
 * DownloadRSSTask. That task fetches the XML off the UI thread, rewrites the cache file, parses it
 * with parseXML and passes the result to setFeedItems. setFeedItems copies each item's fields into
 * FeedAccount's parallel arrays and installs a ListingRowAdapter that reads those arrays.
 * onItemClick uses the tapped position to index the same arrays before opening a player.
 */
package com.lorrolor.radio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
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
import com.lorrolor.music.MusicPlayerActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("InlinedApi")
public class RadioListFragment extends Fragment implements
        AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener
{


    /**
     * Used for both the connect timeout and the read timeout of the download, each converted to
     * 20,000 milliseconds.
     */
    private static final int timeoutSeconds = 20;
    /**
     * Built once in onCreateView; each DownloadRSSTask receives it as its single argument.
     */
    private String mURL_XML;

    private ProgressBar loadingBar;
    private ListView itemsListView;
    /**
     * Shared by every ListingRowAdapter. It is replaced only when the stored inflater's context is
     * not the adapter's activity.
     */
    private LayoutInflater inflater = null;

    /**
     * Private app file that holds the last downloaded XML. It is read at view creation so the list
     * can show before the network answers.
     */
    private String cacheFilename = "radiolist.xml";

    private Tracker myTracker;

    /********* Called once the class is loaded, i.e. when the tab is first opened ***********/
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.radio_list, container, false);

        loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBar);
        itemsListView = (ListView) rootView.findViewById(R.id.listView);
        // Applies the background colour only when the resource is non-empty. Color.parseColor
        // throws IllegalArgumentException for text it cannot read as a colour.
        if (!getResources().getString(R.string.tableBgColor).equals(""))
        {   itemsListView.setBackgroundColor(Color.parseColor(getResources().getString(R.string.tableBgColor)));     }
        SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);

        mPullToRefreshLayout.setOnRefreshListener(RadioListFragment.this);

        // The resource URL carries the literal tokens USERID and USERNAME. Each occurrence is
        // replaced with the matching string resource.
        mURL_XML = new String(getResources().getString(R.string.url_getRadioList));
        mURL_XML = mURL_XML.replace("USERID", getResources().getString(R.string.userid));
        mURL_XML = mURL_XML.replace("USERNAME", getResources().getString(R.string.username));

        Log.v(this.getClass().getSimpleName(), "Radio List RSS URL:" + mURL_XML);

        //  read list file and load into listview
        InputStreamReader fis = null;
        try{
            // getFileStreamPath gives the File behind openFileInput, so the cache is read only if
            // an earlier download wrote it.
            File fCache = getActivity().getFileStreamPath(cacheFilename);
            if (fCache.exists())
            {
                fis = new InputStreamReader(getActivity().openFileInput(cacheFilename));
                InputStreamReader isr = fis;
                BufferedReader inputReader = new BufferedReader( isr );
                StringBuffer datax = new StringBuffer();
                String inputString;
                while ((inputString = inputReader.readLine()) != null) {
                    // readLine strips line ends, so a newline is added back before the text is
                    // handed to the parser.
                    datax.append(inputString + "\n");
                }
                // A parse error here is caught below and leaves the list empty until a download
                // finishes.
                List<Map<String, String>> items = parseXML(datax.toString());
                setFeedItems(items);
            }
        } catch (OutOfMemoryError oom)
        {
            // Catching OutOfMemoryError lets a very large cache file skip the cached list rather
            // than end the process.
            oom.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if(fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        // myTracker is set only here, so onStart and onPageSelected depend on onCreateView having
        // run first.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        myTracker = application.getDefaultTracker();

        return rootView;
    }

    // Whenever the fragment is visible, we set the tab title programmatically
    // and load the list the first time it's selected
    public void onPageSelected()
    {
        Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());

        //  Set the action bar title
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabRadioList));

        // The flag lives in the FeedAccount singleton, so it is process-wide: a recreated fragment
        // does not start a new automatic download.
        if (FeedAccount.getInstance().getFirstLoad()) {
            //  Visibility progress bar
            loadingBar.setVisibility(View.VISIBLE);
            new DownloadRSSTask(this).execute(mURL_XML);
            // Cleared as soon as the task starts, not when it succeeds, so a failed first download
            // is not retried on the next page selection.
            FeedAccount.getInstance().setFirstLoad(false);
        }

        // analytics
        myTracker.setScreenName(getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Records each page selection as an event with action "Radio" under the app-name category.
        myTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getResources().getString(R.string.app_name))
                .setAction("Radio")
                .setLabel(null)
                .build());
    }

    @Override
    public void onStart() {
        super.onStart();

        myTracker.setScreenName(getResources().getString(R.string.app_name));
    }

    /****** Parse/Download Classes ********/

    private List<Map<String, String>> parseXML(String result)
            throws XmlPullParserException, IOException {

        List<Map<String, String>> rssFeedList = null;
        Map<String, String> imageVideoHash = null;

        //  Create a new pull parser factory built by the XML Pull Parser API
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

        //  From that factory, create a parser
        XmlPullParser parser = factory.newPullParser();

        //get all the basic stuff
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(result));

        int eventType = parser.getEventType();

        //need to keep the current parent (like link) so we can add to it (like link:url)
        String curParent = "";
        // Builds one map per item element. Keys are either child element names holding their text,
        // or "tag:attribute" pairs for attributes on elements inside an item.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // The first event is START_DOCUMENT, so the returned list is non-null and is
                    // empty when the XML has no item elements. Parser exceptions propagate to the
                    // caller.
                    rssFeedList = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:
                    // Attributes are recorded only inside an item. An element <pic url="a"/>
                    // becomes the key "pic:url" with value "a". Attributes on the item tag itself
                    // are not stored, because its map is created after this check.
                    if (imageVideoHash != null) {
                        //first add all the attributes (if any) to the collection (like url on link)
                        int attCount = parser.getAttributeCount();
                        for (int i = 0; i < attCount; i++) {
                            String key = parser.getAttributeName(i);
                            String val = parser.getAttributeValue(null, key);

                            imageVideoHash.put(name + ":" + key, val);
                        }
                    }
                    // A nested item start tag while a map is open does not start a new map; fields
                    // keep going into the open one.
                    if (name.equalsIgnoreCase("item") && imageVideoHash == null) {
                        imageVideoHash = new HashMap<>();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The map is added to the list only when an item closes. Fields of an item cut
                    // off by the end of input are dropped.
                    if (name.equalsIgnoreCase("item") && imageVideoHash != null) {
                        if (rssFeedList != null) {
                            rssFeedList.add(imageVideoHash);
                        }
                        imageVideoHash = null;
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Text is keyed by the name of the event just before it. For
                    // <name>Jazz</name>, the START_TAG sets curParent to "name", so the map gets
                    // "name" mapped to "Jazz". Whitespace-only text between tags is skipped.
                    if (curParent != null && imageVideoHash != null && !parser.isWhitespace()) {
                        imageVideoHash.put(curParent, parser.getText());
                    }
                    break;
            }
            eventType = parser.next();
            // Set after advancing, so curParent holds the previous event's name while the current
            // event is handled. For TEXT events getName returns null, which makes curParent null
            // for the event after a text run.
            curParent = name;
        }

        return rssFeedList;
    }


    /**
     * Unlike onPageSelected, this does not show the progress bar before starting the download.
     */
    public void refresh()
    {   new DownloadRSSTask(this).execute(mURL_XML);    }

    //  Pull-to-Refresh Overrides
    @Override
    public void onRefresh() {
        new DownloadRSSTask(this).execute(mURL_XML);
    }

    public void setFeedItems(List<Map<String, String>> feedItems)
    {
        // Prefers the ListView found in the current view tree and falls back to the field kept
        // from onCreateView.
        ListView itemListView = itemsListView;
        if (getView() != null)
        {   itemListView = (ListView) getView().findViewById(R.id.listView);  }

        if (feedItems != null) {
            //store array
            final int numberOfItems = feedItems.size(); //this is how many items we have

            // Fresh arrays sized to the item count replace the old ones. With zero items they have
            // length 0, which the adapter and onItemClick treat as an empty list.
            FeedAccount.getInstance().setItemIDArray(new String[numberOfItems]);
            FeedAccount.getInstance().setTitleArray(new String[numberOfItems]);
            FeedAccount.getInstance().setStreamArray(new String[numberOfItems]);
            FeedAccount.getInstance().setPicArray(new String[numberOfItems]);

            for (int i = 0; i < numberOfItems; i++) //loop through every item!
            {
                Map<String, String> item = feedItems.get(i); //get the item from the ArrayList
                // An item without an id, name, streamurl or pic child element leaves null in that
                // slot.
                FeedAccount.getInstance().getItemIDArray()[i] = item.get("id");
                FeedAccount.getInstance().getTitleArray()[i] = item.get("name");
                FeedAccount.getInstance().getStreamArray()[i] = item.get("streamurl");
                FeedAccount.getInstance().getPicArray()[i] = item.get("pic");
            }


            ListingRowAdapter adapter;
            if (itemListView != null && getActivity() != null) {
                // The adapter copies the title and picture array references when it is built, so
                // it must be created after the arrays above are filled to show the new data.
                adapter = new ListingRowAdapter(getActivity());
                itemListView.setAdapter(adapter);
                itemListView.setOnItemClickListener(this);
                if (itemsListView != null)
                {
                    itemsListView.setAdapter(adapter);
                    itemsListView.setOnItemClickListener(this);
                    itemsListView.setEnabled(true);
                }
            }

            if (loadingBar != null)
            {   loadingBar.setVisibility(View.INVISIBLE);  }

            //  If refresh layout still there, means we did pull-to-refresh.  Get rid of circle/bar
            if (getView() != null)
            {
                SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
                // Stops the pull-to-refresh spinner whether the refresh came from a pull or a
                // programmatic call.
                mSwipeRefreshLayout.setRefreshing(false);
            }

        } else {
            // A null list means DownloadRSSTask hit an exception. The user sees a dialog, and the
            // list is rebuilt from whatever arrays FeedAccount still holds.
            String strTitle = "Network Error";
            String strMsg = "Failed to connect to network. Please try again later.";

            if (getActivity() != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
                            .setTitle(strTitle)
                            .setMessage(strMsg)
                            .setPositiveButton("OK", null)
                            .show();
                } else
                {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(strTitle)
                            .setMessage(strMsg)
                            .setPositiveButton("OK", null)
                            .show();
                }

            }

            // Unlike the success branch, loadingBar and itemsListView are used here without a null
            // check.
            loadingBar.setVisibility(View.INVISIBLE);
            itemsListView.setEnabled(true);

            if (getView() != null) {

                SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
                mSwipeRefreshLayout.setRefreshing(false);

                //  try to load from cache
                ListingRowAdapter adapter;
                // Shows the arrays from the cache or an earlier download; if none were ever set,
                // the adapter shows the single no-items row.
                adapter = new ListingRowAdapter(getActivity());
                itemListView.setAdapter(adapter);
                itemListView.setOnItemClickListener(this);
            }
        }

    }

    //  Downloads the radio list, caches it to a file and hands the parsed items to the fragment
    public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {
        /**
         * The fragment that receives the parsed list in onPostExecute.
         */
        private RadioListFragment activity;

        public DownloadRSSTask(RadioListFragment activity){
            this.activity = activity;
        }

        @Override
        protected List<Map<String, String>> doInBackground(String... args) {
            List<Map<String, String>> rssFeedLists = null;
            String resp = "";
            InputStream inStream = null;
            FileOutputStream outputStream = null;
            try
            {
                //  connect to the url and read it in, then set the list
                URL url= new URL(args[0]);
                URLConnection con = url.openConnection();
                // Without these, a stalled server could keep the background thread waiting with no
                // limit.
                con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                inStream = con.getInputStream();
                BufferedReader input = new BufferedReader(
                        new InputStreamReader(inStream));
                String line;
                while ((line = input.readLine()) != null) {
                    // Lines are joined without separators, so the cached file and the parser both
                    // see the response as one line.
                    resp = resp + line;
                }
                input.close();

                // The cache file is overwritten before parsing, so it holds exactly what was
                // received on this download.
                outputStream = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
                outputStream.write(resp.getBytes());
                outputStream.close();
                rssFeedLists = parseXML(resp);
            } catch (Exception e) {
                // Any failure, including network, file or parse errors, leaves rssFeedLists null,
                // which setFeedItems handles as a network error.
                e.printStackTrace();
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        //squashed
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        //squashed
                    }
                }
            }
            return rssFeedLists;
        }

        @Override
        protected void onPostExecute(List<Map<String, String>> rssFeedLists) {
            // Runs on the UI thread, which is why it can touch views through setFeedItems.
            activity.setFeedItems(rssFeedLists);
        }
    }

    /********* Adapter class extends BaseAdapter ************/

    public class ListingRowAdapter extends BaseAdapter {
        private Activity activity;
        private String[] titleArray;
        private String[] imageURLArray;

        public ListingRowAdapter(Activity a) {
            activity = a;
            // Takes the array references current at construction; later replacements in
            // FeedAccount are seen only by a new adapter.
            titleArray = FeedAccount.getInstance().getTitleArray();
            imageURLArray = FeedAccount.getInstance().getPicArray();
            if (inflater == null || inflater.getContext() != activity)
                inflater = (LayoutInflater) activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // Returns 1 for a null or empty list so that one placeholder row can say there are no
            // items.
            if (titleArray == null || titleArray.length == 0)
            {   return 1;  } //  we need to show a row that says No Items
            else
            {   return titleArray.length;  }
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            try {

                // A new row is inflated on every call and convertView is not reused, so each
                // visible row starts its own image download.
                v = inflater.inflate(R.layout.radio_listing_row, parent, false);

                TextView title = (TextView) v.findViewById(R.id.titleTextView);

                // With no titles the placeholder row is returned instead. Position is then always
                // 0, because getCount is 1.
                if (titleArray == null || titleArray.length == 0)
                {   v = inflater.inflate(R.layout.no_radio_listing_row, parent, false);  }
                else
                {
                    title.setText(titleArray[position]);
                    // Swaps a "-s.jpg" suffix for ".jpg", so "a-s.jpg" loads "a.jpg". A null pic
                    // entry throws here, and the catch returns the row with its title set but no
                    // image.
                    String strImage = imageURLArray[position].replace("-s.jpg", ".jpg");
                    ImageView thumbImageView = (ImageView) v.findViewById(R.id.thumbImageView);
                    new DownloadImageTask((ImageView) thumbImageView).execute(strImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return v;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View v, int position, long id)
    {
        // Guards the tap on the no-items placeholder row, when the arrays are null or empty.
        if (FeedAccount.getInstance().getStreamArray() == null || FeedAccount.getInstance().getStreamArray().length == 0)
        {   //  do nothing.  no items to play or show
        } else
        {
            Log.v(this.getClass().getSimpleName(), "ID: " + FeedAccount.getInstance().getItemIDArray()[position]);
            Log.v(this.getClass().getSimpleName(), "Stream Name: " + FeedAccount.getInstance().getTitleArray()[position]);
            Log.v(this.getClass().getSimpleName(), "Stream URL: " + FeedAccount.getInstance().getStreamArray()[position]);
            Log.v(this.getClass().getSimpleName(), "Pic: " + FeedAccount.getInstance().getPicArray()[position]);

            //  go to selected item in radio feed
            FeedAccount.getInstance().setSelectionIndex(position);

            // When the bMiniPlayer resource is "Y" in any case, the host BVActivity shows a mini
            // player in live-listen mode. Otherwise MusicPlayerActivity opens full screen with the
            // "listenlive" account type. FLAG_ACTIVITY_CLEAR_TOP brings an existing player
            // instance to the front rather than stacking another copy.
            if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
            {
                //  mini player
                com.lorrolor.music.FeedAccount.getInstance().setAcctTypePlayer(com.lorrolor.music.FeedAccount.AccountType.AT_LISTENLIVE);
                com.lorrolor.music.FeedAccount.getInstance().setSelectionIndexPlayer(position);
                BVActivity baseActivity = (BVActivity) getActivity();
                if (baseActivity != null) {
                    baseActivity.loadMiniPlayer(true, false);
                }

            } else {
                //  full screen
                startActivity(new Intent(getActivity(), MusicPlayerActivity.class)
                                .putExtra("accttype", "listenlive")
                                .putExtra("btnBack", "Radio Stations")
                                .putExtra("origin", this.getClass().getSimpleName())
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                );
            }
        } //  not empty
    }

    /**
     * Does nothing before onCreateView has set itemsListView.
     */
    public void scrollToTop()
    {
        if (itemsListView != null)
        {   itemsListView.smoothScrollToPosition(0);   }
    }

}
