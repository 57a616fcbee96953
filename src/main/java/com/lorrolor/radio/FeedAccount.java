/*
 * Holds process-wide state for the radio section in one eagerly created singleton. The station
 * list is kept as parallel arrays that share one index per row. The singleton also keeps the
 * selected row, a first-load flag, an in-memory bitmap cache keyed by URL, and the user id and
 * name used to build the header feed path. RadioListFragment fills the arrays through
 * setFeedItems, and its adapter and click handler read them by list position. The header date, the
 * header URL and the play/pause button live in static fields and are reached without getInstance.
 * shouldUpdateHeader keeps the last header update time in SharedPreferences.
 */
package com.lorrolor.radio;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FeedAccount {

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static FeedAccount ourInstance = new FeedAccount();

    private String userid = "";
    private String username = "";
    private String saveFileDir;
    private String itemID = "";
    private String itemName = "";
    /**
     * Static, unlike most other state here, so these are read and written through the static
     * accessors rather than through getInstance.
     */
    private static String sHeaderDate = "";
    private static String sHeaderURL = "";
    private String streamurl = "";
    /**
     * Maps an image URL to its decoded bitmap; getImage returns null for a URL that was never
     * cached.
     */
    private HashMap<String, Bitmap> imageCacheMap = new HashMap<>();

    //  Listview stuff
    private List<Map<String, String>> feedItems;
    /**
     * The id, title, stream and picture arrays are filled together by
     * RadioListFragment.setFeedItems with one entry per feed item, so index i in each refers to
     * the same station. They stay null until a list has been parsed.
     */
    private String[] itemIDArray = null;
    private String[] descriptionArray;
    private String[] titleArray;
    private String[] picArray;
    private String[] streamArray;
    /**
     * -1 until a row is tapped; onItemClick then stores the tapped list position, which indexes
     * the arrays above.
     */
    private int selectionIndex = -1;
    /**
     * Starts true so the first onPageSelected starts a download; that call sets it to false at
     * once, so later page selections rely on refresh or pull-to-refresh.
     */
    private boolean firstLoad = true;

    private PendingIntent crashIntent;
    private Context baseContext;

    //  Radio play/pause button
    private static ImageButton playPauseButton = null;


    /**
     * Private so that ourInstance is the only instance.
     */
    private FeedAccount() {
    }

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

    public static ImageButton getRadioPlayBtn()
    {
        return playPauseButton;
    }
    public static void setRadioPlayBtn(ImageButton playPauseBtn)
    {
        playPauseButton = playPauseBtn;
    }

    public static FeedAccount getInstance() {
        return ourInstance;
    }

    /**
     * Joins the user id and username with a hyphen into the XML file name, so userid "12" and
     * username "abc" end the path with "12-abc.xml". Both default to empty strings until their
     * setters are called.
     */
    public String refreshHeaderURL()
    {
         return "http://www.radiosite.example/xml/blogs/" + userid + "-" + username + ".xml";
    }

    public void cacheImage(String url, Bitmap bm)
    {
        imageCacheMap.put(url, bm);
    }
    public Bitmap getImage(String url)
    {
        return imageCacheMap.get(url);
    }

    /*******    Compares passed-in date with stored date in preferences.  **********
     *
     *          If the passed-in date is newer, then save the date in preferences and return true
     *          Else return false
     */

    public boolean shouldUpdateHeader(Context context, String newLastUpdate) throws ParseException
    {
        boolean bReturn = false;
        // Mode 0 is Context.MODE_PRIVATE, so the stored timestamp is visible only to this app.
        SharedPreferences settings = context.getSharedPreferences("MyPreferences", 0);
        // "none" is the default, returned when the key has never been written. That sends the
        // first call into the branch that stores the new value and returns true without parsing
        // it.
        String storedLastUpdate = settings.getString("lastheaderupdateradio", "none");
        if (storedLastUpdate.equalsIgnoreCase("none")) {
            bReturn = true;
            try {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("lastheaderupdateradio", newLastUpdate);
                // commit writes synchronously. A failure here is only printed, and bReturn stays
                // true.
                editor.commit();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        } else
        {
            //  compare dates
            // Dates to compare
            SimpleDateFormat dateFormatLong = new SimpleDateFormat("M/d/yyyy h:mm:ss aa", Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 with a ParseException
            // instead of rolling them into a later date.
            dateFormatLong.setLenient(false);
            SimpleDateFormat dateFormatShort = new SimpleDateFormat("M/d/yyyy");
            dateFormatShort.setLenient(false);

            Date dateStored=null;
            Date dateUpdate=null;

            Log.v(this.getClass().getSimpleName(), "Compare Dates.  Stored = " + storedLastUpdate + ". New = " + newLastUpdate);

            // Parse the dates
            try {
                // A date-only value has at most ten characters, since two-digit month and day plus
                // a four-digit year make exactly ten. Anything longer is parsed with the pattern
                // that includes the time and AM/PM marker.
                if (storedLastUpdate.length() > 10)
                {   dateStored = dateFormatLong.parse(storedLastUpdate);    }
                else
                {   dateStored = dateFormatShort.parse(storedLastUpdate);    }

                if (newLastUpdate.length() > 10)
                {   dateUpdate = dateFormatLong.parse(newLastUpdate);    }
                else
                {    dateUpdate = dateFormatShort.parse(newLastUpdate);    }

                // after is strict, so an update time equal to the stored one returns false and
                // leaves the preference untouched. Only a newer time is saved.
                if (dateUpdate.after(dateStored))
                {
                    bReturn = true;
                    try {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("lastheaderupdateradio", newLastUpdate);
                        editor.commit();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else
                {   bReturn = false;  }

            } catch (ParseException e) {
                // If either value fails to parse, bReturn stays false and the stored value is not
                // replaced.
                e.printStackTrace();
            }


        }
        return bReturn;

    }

    public String getSaveFileDir() {
        return saveFileDir;
    }

    public String getStreamURL() {
        return streamurl;
    }

    public String getItemID() {
        return itemID;
    }

    public String getItemName() {
        return itemName;
    }

    public String[] getItemIDArray() {
        return itemIDArray;
    }

    public String[] getDescriptionArray() {
        return descriptionArray;
    }

    public String[] getTitleArray() {
        return titleArray;
    }
    public String[] getPicArray() {
        return picArray;
    }
    public String[] getStreamArray() {
        return streamArray;
    }

    public List<Map<String, String>> getFeedItems() {
        return feedItems;
    }

    public int getSelectionIndex() {
        return selectionIndex;
    }

    public boolean getFirstLoad() {
        return firstLoad;
    }


    public Context getBaseContext() {
        return baseContext;
    }

    public PendingIntent getCrashIntent() {
        return crashIntent;
    }

    public void setSaveFileDir(String saveFileDir) {
        this.saveFileDir = saveFileDir;
    }

    public void setUserID(String userid) {
        this.userid = userid;
    }
    public void setUsername(String username) {
        this.username = username;
    }

    public void setStreamURL(String streamurl) {
        this.streamurl = streamurl;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public void setItemName(String itemName) { this.itemName = itemName; }

    public void setFeedItems(List<Map<String, String>> feedItems) {
        this.feedItems = feedItems;
    }

    public void setSelectionIndex(int selectionIndex) {
        this.selectionIndex = selectionIndex;
    }

    public void setFirstLoad(boolean first) {
        this.firstLoad = first;
    }

    public void setItemIDArray(String[] itemIDArray) {
        this.itemIDArray = itemIDArray;
    }

    public void setDescriptionArray(String[] descriptionArray) {
        this.descriptionArray = descriptionArray;
    }

    public void setTitleArray(String[] titleArray) {
        this.titleArray = titleArray;
    }
    public void setPicArray(String[] picArray) {
        this.picArray = picArray;
    }
    public void setStreamArray(String[] streamArray) {
        this.streamArray = streamArray;
    }

    public void setBaseContext(Context baseContext) {
        this.baseContext = baseContext;
    }

    public void setCrashIntent(PendingIntent crashIntent) {
        this.crashIntent = crashIntent;
    }
}
