/*
 * The music side's shared state in one process-wide instance: what the lists browse (acctType,
 * selectionIndex, jsonKey) and what the player plays (the *Player fields, trackIndex and
 * trackLength inside a mixtape), the loaded tracks of every source, the feed URLs and titles,
 * the AudioMack sources and API URLs, the SoundCloud login through the java-api-wrapper, the
 * header date and URL and an in-memory image cache. The SoundCloud client id, the network check
 * and the resources use the context MainActivity gives photo.FeedAccount at start.
 */
package com.lorrolor.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lorrolor.R;
import com.soundcloud.api.ApiWrapper;
import com.soundcloud.api.Http;
import com.soundcloud.api.Request;
import com.soundcloud.api.Stream;
import com.soundcloud.api.Token;

import org.json.JSONArray;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FeedAccount {

    public enum AccountType {
        AT_SOUNDCLOUD, AT_MUSICFEED, AT_BLOGTALK, AT_LISTENLIVE, AT_MUSICFEED2, AT_MIXCLOUD,
        AT_AUDIOMACK, AT_AUDIOMACK2, AT_AUDIOMACK3, AT_AUDIOMACK4, AT_AUDIOMACK5,
        AT_AUDIOMACK_DICT, AT_JSONFEED
    }

    private static FeedAccount ourInstance = new FeedAccount();

    private static String sHeaderDate = "";
    private static String sHeaderURL = "";

    private String userid = "";
    private String username = "";

    //  Browsing and player selections
    private AccountType acctType = null;
    private AccountType acctTypePlayer = null;
    private int selectionIndex = 0;
    private int selectionIndexPlayer = 0;
    private String jsonKey = "";
    private String jsonKeyPlayer = "";
    private int trackIndex = 1;         // 1-based song inside a mixtape
    private int trackLength = 1;        // songs in the playing entry

    //  Tracks per source (null = not loaded)
    private JSONArray scTrackArray;
    private JSONArray mcTrackArray;
    private JSONArray amTrackArray, amTrackArray2, amTrackArray3, amTrackArray4, amTrackArray5;
    private HashMap<String, JSONArray> amTrackArrayDict = new HashMap<String, JSONArray>();
    private HashMap<String, Integer> pageForDict = new HashMap<String, Integer>();
    private List<Map<String, String>> feedItems;
    private List<Map<String, String>> feedItems2;

    //  Feeds
    private String feedURL = "";
    private String feedURL2 = "";
    private String feedTitle = "";
    private String feedImageURL = "";
    private String scTrackListURL = "";
    private String amTrackListURL = "";
    private String audioMack = "", audioMack2 = "", audioMack3 = "", audioMack4 = "", audioMack5 = "";

    //  SoundCloud
    private ApiWrapper scWrapper;
    private Token scToken;

    private HashMap<String, Bitmap> imageCacheMap = new HashMap<String, Bitmap>();

    private FeedAccount() {
    }

    public static FeedAccount getInstance() {
        return ourInstance;
    }

    public static void setHeaderDate(String sDate) { sHeaderDate = sDate; }
    public static String getHeaderDate() { return sHeaderDate; }

    public static void setHeaderURL(String sURL) { sHeaderURL = sURL; }
    public static String getHeaderURL() { return sHeaderURL; }

    // Seconds in a duration given as HH:mm:ss or mm:ss, summed from its parts and rounded.
    public static int durationSeconds(String sDuration) {
        float fTotal = 0;
        for (String part : sDuration.trim().split(":"))
            fTotal = fTotal * 60 + Float.parseFloat(part.trim());
        return Math.round(fTotal);
    }

    private Context getContext() {
        return com.lorrolor.photo.FeedAccount.getInstance().getBaseContext();
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /*
     * AudioMack API (OAuth-signed by the callers)
     */
    public String getAudioMackTracksURL(String artistSlug, int page) {
        return "https://api.audiomack.com/v1/artist/" + artistSlug + "/uploads/page/" + page;
    }

    public String getAudioMackPlayURL(String id) {
        return "https://api.audiomack.com/v1/music/play/" + id;
    }

    /*
     * SoundCloud through the java-api-wrapper
     */
    public void loginSoundCloud() throws IOException {
        scWrapper = new ApiWrapper(getContext().getString(R.string.clientID_SC),
                getContext().getString(R.string.clientSecret_SC), null, null);
        scToken = scWrapper.clientCredentials();
    }

    public Token getScToken() { return scToken; }

    // profile URL -> user id
    public long preformResolve(String url) throws IOException {
        return scWrapper.resolve(url);
    }

    // GET resource -> JSON text
    public String preformRequest(String resource) throws IOException {
        return Http.getString(scWrapper.get(Request.to(resource)));
    }

    // track stream_url -> playable stream
    public Stream preformStreamResolve(String url) throws IOException {
        return scWrapper.resolveStreamUrl(url, false);
    }

    /*
     * Owner header
     */
    public String refreshHeaderURL() {
        return "http://www.photohost.example/xml/blogs/" + userid + "-" + username + ".xml";
    }

    /*
     * True, storing the date, when newLastUpdate is the first seen or later than the stored one.
     */
    public boolean shouldUpdateHeader(Context context, String newLastUpdate) throws ParseException {
        SharedPreferences settings = context.getSharedPreferences("MyPreferences", 0);
        String storedLastUpdate = settings.getString("lastheaderupdatemusic", "none");
        boolean bReturn = storedLastUpdate.equalsIgnoreCase("none");
        if (!bReturn) {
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
        if (bReturn) {
            settings.edit().putString("lastheaderupdatemusic", newLastUpdate).commit();
        }
        return bReturn;
    }

    public void cacheImage(String url, Bitmap bm) { imageCacheMap.put(url, bm); }
    public Bitmap getImage(String url) { return imageCacheMap.get(url); }

    /*
     * Getter/Setter Methods
     */
    public void setBVUserID(String userid) { this.userid = userid; }
    public void setBVUsername(String username) { this.username = username; }

    public AccountType getAcctType() { return acctType; }
    public void setAcctType(AccountType acctType) { this.acctType = acctType; }
    public AccountType getAcctTypePlayer() { return acctTypePlayer; }
    public void setAcctTypePlayer(AccountType acctTypePlayer) { this.acctTypePlayer = acctTypePlayer; }

    public int getSelectionIndex() { return selectionIndex; }
    public void setSelectionIndex(int selectionIndex) { this.selectionIndex = selectionIndex; }
    public int getSelectionIndexPlayer() { return selectionIndexPlayer; }
    public void setSelectionIndexPlayer(int selectionIndexPlayer) { this.selectionIndexPlayer = selectionIndexPlayer; }

    public String getJsonKey() { return jsonKey; }
    public void setJsonKey(String jsonKey) { this.jsonKey = jsonKey; }
    public String getJsonKeyPlayer() { return jsonKeyPlayer; }
    public void setJsonKeyPlayer(String jsonKeyPlayer) { this.jsonKeyPlayer = jsonKeyPlayer; }

    public int getTrackIndex() { return trackIndex; }
    public void setTrackIndex(int trackIndex) { this.trackIndex = trackIndex; }
    public int getTrackLength() { return trackLength; }
    public void setTrackLength(int trackLength) { this.trackLength = trackLength; }

    public JSONArray getScTrackArray() { return scTrackArray; }
    public void setScTrackArray(JSONArray scTrackArray) { this.scTrackArray = scTrackArray; }
    public JSONArray getMcTrackArray() { return mcTrackArray; }
    public void setMcTrackArray(JSONArray mcTrackArray) { this.mcTrackArray = mcTrackArray; }
    public JSONArray getAmTrackArray() { return amTrackArray; }
    public void setAmTrackArray(JSONArray amTrackArray) { this.amTrackArray = amTrackArray; }
    public JSONArray getAmTrackArray2() { return amTrackArray2; }
    public void setAmTrackArray2(JSONArray amTrackArray2) { this.amTrackArray2 = amTrackArray2; }
    public JSONArray getAmTrackArray3() { return amTrackArray3; }
    public void setAmTrackArray3(JSONArray amTrackArray3) { this.amTrackArray3 = amTrackArray3; }
    public JSONArray getAmTrackArray4() { return amTrackArray4; }
    public void setAmTrackArray4(JSONArray amTrackArray4) { this.amTrackArray4 = amTrackArray4; }
    public JSONArray getAmTrackArray5() { return amTrackArray5; }
    public void setAmTrackArray5(JSONArray amTrackArray5) { this.amTrackArray5 = amTrackArray5; }
    public JSONArray getAmTrackArrayDict(String key) { return amTrackArrayDict.get(key); }
    public void setAmTrackArrayDict(String key, JSONArray trackArray) { amTrackArrayDict.put(key, trackArray); }

    public int getPageForDict(String key) { return pageForDict.containsKey(key) ? pageForDict.get(key) : 1; }
    public void setPageForDict(String key, int page) { pageForDict.put(key, page); }

    public List<Map<String, String>> getFeedItems() { return feedItems; }
    public void setFeedItems(List<Map<String, String>> feedItems) { this.feedItems = feedItems; }
    public List<Map<String, String>> getFeedItems2() { return feedItems2; }
    public void setFeedItems2(List<Map<String, String>> feedItems2) { this.feedItems2 = feedItems2; }

    public String getFeedURL() { return feedURL; }
    public void setFeedURL(String feedURL) { this.feedURL = feedURL; }
    public String getFeedURL2() { return feedURL2; }
    public void setFeedURL2(String feedURL2) { this.feedURL2 = feedURL2; }
    public String getFeedTitle() { return feedTitle; }
    public void setFeedTitle(String feedTitle) { this.feedTitle = feedTitle; }
    public String getFeedImageURL() { return feedImageURL; }
    public void setFeedImageURL(String feedImageURL) { this.feedImageURL = feedImageURL; }
    public String getScTrackListURL() { return scTrackListURL; }
    public void setScTrackListURL(String scTrackListURL) { this.scTrackListURL = scTrackListURL; }
    public void setAmTrackListURL(String amTrackListURL) { this.amTrackListURL = amTrackListURL; }

    //  AudioMack sources (artist slugs) of the music tabs 1-5
    public String getAudiomack() { return audioMack; }
    public void setAudioMack(String audioMack) { this.audioMack = audioMack; }
    public String getAudiomack2() { return audioMack2; }
    public void setAudioMack2(String audioMack2) { this.audioMack2 = audioMack2; }
    public String getAudiomack3() { return audioMack3; }
    public void setAudioMack3(String audioMack3) { this.audioMack3 = audioMack3; }
    public String getAudiomack4() { return audioMack4; }
    public void setAudioMack4(String audioMack4) { this.audioMack4 = audioMack4; }
    public String getAudiomack5() { return audioMack5; }
    public void setAudioMack5(String audioMack5) { this.audioMack5 = audioMack5; }
}
