/*
 * A single process-wide instance holds the video feed state: the owner and the current channel
 * (its YouTube channel, playlist and name), the YouTube Data API URLs built from them with the
 * key in the youtubeApiKey string (reached through the context MainActivity gives
 * photo.FeedAccount), the listed videos as feed items and arrays, the paging token, the keyed
 * video lists (sliders, saved videos) with the key and index of the video shown, and a bitmap
 * cache. Channel id and name start as the literal "" that the screens compare against. The
 * header date and URL are static values, separate from the instance state.
 */
package com.lorrolor.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.lorrolor.R;

import org.json.JSONArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FeedAccount {

    private static FeedAccount ourInstance = new FeedAccount();

    private static final int MAX_RESULTS = 20;

    private String userid = "";
    private String username = "";
    private static String sHeaderDate = "";
    private static String sHeaderURL = "";
    private String channelID = "";
    private String channelName = "";
    private String youtube = "";
    private String playlistId = "";
    private boolean showHeader = true;
    private boolean firstLoad = true;
    private String nextPageToken = "";
    private HashMap<String, Bitmap> imageCacheMap = new HashMap<>();
    private HashMap<String, JSONArray> itemArrayDict = new HashMap<>();

    //  Listview stuff
    private List<Map<String, String>> feedItems;
    private String[] titleArray;
    private String[] descriptionArray;
    private String[] videoIDArray;
    private int selectionIndex = 0;
    private String jsonKey = "";

    private FeedAccount() {
    }

    public static FeedAccount getInstance() {
        return ourInstance;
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

    public String refreshHeaderURL()
    {
        return "http://www.photohost.example/xml/blogs/" + userid + "-" + username + ".xml";
    }

    /*
     * The current page of the current playlist: the channel's playlist when it has one, else the
     * uploads of its YouTube channel (a "UC..." channel's uploads are the playlist "UU...").
     */
    public String youtubeJSONURL()
    {
        String source = playlistId;
        if (source == null || source.equalsIgnoreCase(""))
        {   source = youtube.replaceFirst("^UC", "UU");    }
        return youtubeJSONURL(source, nextPageToken, MAX_RESULTS);
    }

    public String youtubeJSONURL(String source, String pageToken, int maxResults)
    {
        String key = com.lorrolor.photo.FeedAccount.getInstance().getBaseContext().getString(R.string.youtubeApiKey);
        String url = "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&maxResults=" + maxResults
                + "&playlistId=" + source + "&key=" + key;
        if (pageToken != null && !pageToken.equalsIgnoreCase(""))
        {   url += "&pageToken=" + pageToken;    }
        return url;
    }

    public String youtubeRSSURL()
    {
        return "https://www.youtube.com/feeds/videos.xml?channel_id=" + youtube;
    }

    public String youtubeLargeThumbnailURL(String videoId)
    {
        return "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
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
        SharedPreferences settings = context.getSharedPreferences("MyPreferences", 0);
        String storedLastUpdate = settings.getString("lastheaderupdatevideo", "none");
        boolean bReturn = storedLastUpdate.equalsIgnoreCase("none");
        if (!bReturn)
        {
            // The stored value's length picks the format of both dates
            SimpleDateFormat dateFormat = new SimpleDateFormat(storedLastUpdate.length() > 10 ? "M/d/yyyy h:mm:ss aa" : "M/d/yyyy", Locale.US);
            dateFormat.setLenient(false);
            Log.v(this.getClass().getSimpleName(), "Compare Dates.  Stored = " + storedLastUpdate + ". New = " + newLastUpdate);
            try {
                Date dateStored = dateFormat.parse(storedLastUpdate);
                bReturn = dateFormat.parse(newLastUpdate).after(dateStored);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (bReturn)
        {
            settings.edit().putString("lastheaderupdatevideo", newLastUpdate).commit();
        }
        return bReturn;
    }

    public JSONArray getItemArrayDict(String key)
    {
        return itemArrayDict.get(key);
    }
    public void setItemArrayDict(String key, JSONArray itemArray)
    {
        if (itemArray == null)
        {   itemArrayDict.remove(key);    }
        else
        {   itemArrayDict.put(key, itemArray);    }
    }

    public void setUserID(String userid) {
        this.userid = userid;
    }
    public void setUsername(String username) {
        this.username = username;
    }

    public String getChannelID() {
        return channelID;
    }
    public void setChannelID(String channelID) {
        this.channelID = channelID;
    }

    public String getChannelName() {
        return channelName;
    }
    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getYoutube() {
        return youtube;
    }
    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public boolean showHeader() {
        return showHeader;
    }
    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public boolean getFirstLoad() {
        return firstLoad;
    }
    public void setFirstLoad(boolean firstLoad) {
        this.firstLoad = firstLoad;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }

    public List<Map<String, String>> getFeedItems() {
        return feedItems;
    }
    public void setFeedItems(List<Map<String, String>> feedItems) {
        this.feedItems = feedItems;
    }

    public String[] getTitleArray() {
        return titleArray;
    }
    public void setTitleArray(String[] titleArray) {
        this.titleArray = titleArray;
    }

    public String[] getDescriptionArray() {
        return descriptionArray;
    }
    public void setDescriptionArray(String[] descriptionArray) {
        this.descriptionArray = descriptionArray;
    }

    public String[] getVideoIDArray() {
        return videoIDArray;
    }
    public void setVideoIDArray(String[] videoIDArray) {
        this.videoIDArray = videoIDArray;
    }

    public int getSelectionIndex() {
        return selectionIndex;
    }
    public void setSelectionIndex(int selectionIndex) {
        this.selectionIndex = selectionIndex;
    }

    public String getJsonKey() {
        return jsonKey;
    }
    public void setJsonKey(String jsonKey) {
        this.jsonKey = jsonKey;
    }
}
