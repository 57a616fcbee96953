/*
 * Connects a BVActivity's mini player to the shared MediaPlayerService and styles its layout. The
 * constructor only stores the activity. initPlayer must run after the activity's views exist,
 * because it finds them by id. It registers this object as the service delegate and loads the
 * saved track index from FeedAccount. It then pads the main frames so content clears the mini
 * player panel, attaches the share, close and menu button handlers, and paints the bottom section
 * with a gradient built from the owner's primary color.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.lorrolor.ShareItem;
import com.lorrolor.music.FeedAccount.AccountType;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.soundcloud.api.Stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class MusicPlayerFunctions implements MediaPlayerService.MediaPlayerServiceDelegate,
        SearchTask.SearchTaskDelegate, GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate,
        DownloadFileTask.DownloadFileTaskDelegate {

    /**
     * Built in initPlayer, so it stays null until that method has run.
     *
     * Shown before a network load. The failure dialogs here dismiss it, and the widget branch
     * dismisses it when page progress reaches 100.
     *
     * Dismissed in trackStartedPlaying, so it must exist by the time playback begins.
     *
     * Loading interstial spinner
     */
    private ProgressDialog loadingDialog;
    public static final int NOTIFICATION_ID = 10;
    /**
     * Static, so one repeat setting is shared by every instance.
     *
     * Flag for indicating if repeat has been enabled
     */
    private static boolean repeat;
    /**
     * Views are looked up on this activity by id on every load. Only the artist labels,
     * description web view, layout search strip and buy buttons are null-checked, so the other
     * views must exist in the layout.
     *
     * Every view lookup, resource read, cache file and system service goes through this activity,
     * and nothing checks it for null, so it must be set before any callback arrives.
     *
     * playr activity
     *
     * Host activity that supplies views, resources, the database and the sliding player panel; it
     * must be set before the menu, share, download or delete paths run.
     */
    private BVActivity activity;
    /**
     * Web view used by the widget branch. It is reassigned and reconfigured on each widget load.
     */
    private WebView mWebMixcloud;

    /**
     * sArtist: Artist
     *
     * sTitle: Song title
     *
     * sPermalink: Permalink if available
     *
     * sArtist, sPermalink, sTitle and sDownloadURL: Details of the loaded track. Branches only overwrite the keys the item actually has, so a
     * value can carry over from an earlier track.
     *
     * sTitle: Fallback title for AT_LISTENLIVE when the title view is absent. trackStartedPlaying
     * declares a local sTitle of its own, so it reaches this field through this.sTitle.
     */
    private String sArtist, sTitle, sPermalink;
    /**
     * URL for downloading/streaming track
     */
    private String sDownloadURL;
    /**
     * The play button compares this with AT_LISTENLIVE to decide whether a stopped player restarts
     * the stream by reloading.
     */
    private FeedAccount.AccountType mFeedType;
    private static final int MAX_SEARCH = 5;

    /**
     * Replaced with a fresh Handler on every load that gets past the account check.
     *
     * Handler for updating the seekbar position
     */
    private Handler handler;

    /**
     * Starts at 1 but initPlayer replaces it with the index stored in FeedAccount.
     *
     * Track number for mixtapes
     *
     * 1-based position inside a collection's "tracks" array. The JSON branch subtracts one before
     * indexing, so the value 1 reads element 0.
     *
     * Reset to 1 and passed to FeedAccount.setTrackIndex each time a thumbnail is clicked.
     *
     * Track indexes
     *
     * Compared with the feed's track length in shareItem; at 1, the song-or-mixtape choice appears
     * only when the feed holds two or more tracks.
     */
    private int iTrack = 1;

    /**
     * When true, loadCurrentTrack reloads even if the current selection is playing or paused. It
     * is cleared as soon as such a reload starts.
     *
     * Set to true by a thumbnail click just before loadCurrentTrack runs.
     *
     * Set to true on every call to nextTrack or previousTrack.
     */
    private boolean bNextTrack = false;

    /**
     * Set by the forward button just before nextTrack, and cleared at the start of every reload,
     * so it lasts for one transition only.
     *
     * Read only by nextTrack, where true skips the branch that restarts the current item at
     * sub-track 1 when repeat is on.
     */
    private boolean bIgnoreRepeat = false;

    /**
     * Current track Id
     *
     * Id of the track being loaded: the digits of the feed guid, the JSON "id", or a collection's
     * "song_id". It names the local download file and feeds the downloaded checks for the
     * buy/download button.
     *
     * Keys the Downloads row, the saved mp3 name and the cached jpg name in deleteItem, and is the
     * id sent to the stream lookup in downloadAgain; it starts empty rather than null.
     */
    private String currentTrackId = "";

    /**
     * Reset to false on each load, before any branch runs.
     *
     * When true, playAudioMackStream calls downloadSong right after handing the URL to the
     * service.
     */
    private boolean bAutoDownload = false;

    /**
     * Receives one "Songs", "Listen Live" or "Buy Song" event per load or purchase tap, with the
     * app name as category.
     */
    private Tracker myTracker;

    /**
     * The search results are kept only when this equals "SavedActivity" (in any case). Otherwise
     * they are discarded and every slot comes from the current player list.
     *
     * When this equals SavedActivity, deleteItem does not reload the current track after deleting;
     * a null value takes the reload path.
     */
    private String sExtraOrigin = "";

    /**
     * Lookup from AccountType ordinal to the case index used in loadCurrentTrack
     *
     * Lookup table from account type ordinal to switch case number
     */
    private static int[] $SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType;

//************************************************************
// INIT FUNCTIONS
//************************************************************

    public MusicPlayerFunctions(BVActivity activity) {
        this.activity = activity;
    }

    public void initPlayer() {

        this.loadingDialog = new ProgressDialog(this.activity);
            this.loadingDialog.setCancelable(true);
            this.loadingDialog.setMessage("Loading...");

        AnalyticsApplication application = (AnalyticsApplication) this.activity.getApplication();
            this.myTracker = application.getDefaultTracker();

        // The service gets both this delegate and the activity, so its callbacks come back to this
        // instance.
        MediaPlayerService.getInstance().setDelegate(this);
        MediaPlayerService.getInstance().setActivity(this.activity);

        this.iTrack = FeedAccount.getInstance().getTrackIndex();
        this.mFeedType = FeedAccount.getInstance().getAcctTypePlayer();

        View tempView = this.activity.findViewById(R.id.mainFrame);

        // Bottom padding equal to the panel height keeps the frame's last content from sitting
        // under the mini player.
        if ((tempView != null) && (this.activity.mMiniPlayer != null)) {
            RelativeLayout mainFrame = (RelativeLayout) tempView;
            int height = this.activity.mMiniPlayer.getPanelHeight();
            mainFrame.setPadding(0, 0, 0, height);
        }

        tempView = this.activity.findViewById(R.id.pager);
        if ((tempView != null) && (this.activity.mMiniPlayer != null)) {
            ViewPager pager = (ViewPager) tempView;

            View view = null;

            // Fragment tags follow the FragmentPagerAdapter pattern
            // "android:switcher:<pagerId>:<position>". The <= bound tries positions 0 through
            // childCount inclusive, e.g. 0, 1 and 2 for two children.
            for(int i = 0; i <= pager.getChildCount(); i++) {
                Fragment f = (Fragment) this.activity.getSupportFragmentManager().findFragmentByTag(
                        "android:switcher:" + R.id.pager + ":" + i);

                // The instanceof test is false for null, so a position with no fragment leaves
                // view unchanged.
                if (f instanceof Fragment) {
                    view = f.getView();
                }

                if (view != null) {
                    tempView = view.findViewById(R.id.mainFrame);

                    if (tempView != null) {
                        RelativeLayout mainFrame = (RelativeLayout) tempView;
                        int height = this.activity.mMiniPlayer.getPanelHeight();
                        mainFrame.setPadding(0, 0, 0, height);
                    }
                }
            }
        }

        tempView = this.activity.findViewById(R.id.shareButton);
        if (tempView != null) {
            ImageButton shareButton = (ImageButton) tempView;
            shareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    shareItem();
                }
            });
        }

        tempView = this.activity.findViewById(R.id.closeButton);
        if (tempView != null) {
            ImageButton shareButton = (ImageButton) tempView;
            shareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    collapseMiniPlayer();
                }
            });
        }

        tempView = this.activity.findViewById(R.id.miniPlayerMenu);
        if (tempView != null) {
            ImageButton shareButton = (ImageButton) tempView;
            shareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showMiniPlayerMenu();
                }
            });
        }

        // Any parse failure or OutOfMemoryError is caught below, leaving the bottom section with
        // its existing background.
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
            String sPrimaryColor = preferences.getString("OWNER_PRIMARYCOLOR", "");

            // An empty or missing OWNER_PRIMARYCOLOR preference falls back to the
            // action_bar_bg_color resource.
            if ((sPrimaryColor == null) || (sPrimaryColor.equalsIgnoreCase(""))) {
                sPrimaryColor = this.activity.getResources().getString(R.color.action_bar_bg_color);
                if (sPrimaryColor.startsWith("#")) {
                    sPrimaryColor = sPrimaryColor.substring(1);
                }
            }

            float[] hsv = new float[3];
            // The color string is stored without '#', so one is prefixed. Color.parseColor throws
            // IllegalArgumentException on a malformed value, which the catch handles.
            int colorDark = Color.parseColor("#" + sPrimaryColor);
            Color.colorToHSV(colorDark, hsv);
            // Halving the HSV value darkens the color but keeps its hue and saturation; a value of
            // 0.8 becomes 0.4.
            hsv[2] *= 0.5f; // value component
            colorDark = Color.HSVToColor(hsv);

            View vBottom = this.activity.findViewById(R.id.player_bottom_section);

            if (vBottom != null) {
                // The gradient runs from the primary color at the top to its darker shade at the
                // bottom.
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{Color.parseColor("#" + sPrimaryColor), colorDark});
                gd.setCornerRadius(0f);

                // setBackground exists from API 16 (JELLY_BEAN). Older devices use
                // setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    vBottom.setBackground(gd);
                } else {
                    vBottom.setBackgroundDrawable(gd);
                }
            }

        } catch(OutOfMemoryError e) {
            // Errors are only printed, so styling failures never stop initialization.
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    @SuppressLint("CutPasteId")
    public void setPlayerContent() {
        setPlayerControls();

        int selectionIndex = FeedAccount.getInstance().getSelectionIndexPlayer();

        switch (FeedAccount.getInstance().getAcctTypePlayer()) {
            //Soundcloud, Audiomack and JSON feed
            case AT_SOUNDCLOUD:
            case AT_AUDIOMACK:
            case AT_AUDIOMACK2:
            case AT_AUDIOMACK3:
            case AT_AUDIOMACK4:
            case AT_AUDIOMACK5:
            case AT_AUDIOMACK_DICT:
            case AT_JSONFEED:
            {
                if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                    ImageView imageView = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
                    imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_album));
                }

                //Load arrays
                JSONArray aTrackArray;
                JSONObject trackObject;

                if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK) {
                    aTrackArray = FeedAccount.getInstance().getAmTrackArray();
                    if(aTrackArray != null)
                        trackObject = aTrackArray.optJSONObject(selectionIndex);
                    else
                        trackObject = null;
                }
                else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK2) {
                    aTrackArray = FeedAccount.getInstance().getAmTrackArray2();
                    if(aTrackArray != null)
                        trackObject = aTrackArray.optJSONObject(selectionIndex);
                    else
                        trackObject = null;
                }
                else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK3) {
                    aTrackArray = FeedAccount.getInstance().getAmTrackArray3();
                    if(aTrackArray != null)
                        trackObject = aTrackArray.optJSONObject(selectionIndex);
                    else
                        trackObject = null;
                }
                else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK4) {
                    aTrackArray = FeedAccount.getInstance().getAmTrackArray4();
                    if(aTrackArray != null)
                        trackObject = aTrackArray.optJSONObject(selectionIndex);
                    else
                        trackObject = null;
                }
                else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK5) {
                    aTrackArray = FeedAccount.getInstance().getAmTrackArray5();
                    if(aTrackArray != null)
                        trackObject = aTrackArray.optJSONObject(selectionIndex);
                    else
                        trackObject = null;
                }
                else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                    aTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());
                    if(aTrackArray != null)
                        trackObject = aTrackArray.optJSONObject(selectionIndex);
                    else
                        trackObject = null;
                }
                else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_JSONFEED) {
                    aTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
                    if(aTrackArray != null)
                        trackObject = aTrackArray.optJSONObject(selectionIndex);
                    else
                        trackObject = null;
                }
                else {
                    aTrackArray = FeedAccount.getInstance().getScTrackArray();
                    if(aTrackArray != null)
                        trackObject = aTrackArray.optJSONObject(selectionIndex);
                    else
                        trackObject = null;
                }

                try {
                    //Load mixtape songs
                    if(trackObject.has("track_type") && trackObject.getString("track_type").equalsIgnoreCase("1")
                            && !trackObject.has("tracks")) {
                        loadMixtapeSongs(trackObject);
                    }

                                //Set song picture

                                String artworkURL = null;
                                if (trackObject.has("artwork_url")) {
                                    artworkURL = trackObject.getString("artwork_url");
                                }


                                String trackId = null;
                                if(trackObject.has("id")) {
                                    trackId = trackObject.getString("id");
                                }
                        ImageView imageView = (ImageView) activity.findViewById(R.id.albumImageView);
                        ImageView miniPlayerPicture = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
                        boolean bLocalCopy = false;

                        File file1 = activity.getFileStreamPath(trackId + ".jpg");
                        if(file1.exists()) {
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(file1);
                                Bitmap b = BitmapFactory.decodeStream(fis);
                                imageView.setImageBitmap(b);
                                miniPlayerPicture.setImageBitmap(b);
                                bLocalCopy = true;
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

                                if (!bLocalCopy) {

                                    //If null then use user avatar
                                    if (artworkURL == null || artworkURL.equals("null")) {
                                        JSONObject oUser = aTrackArray.getJSONObject(0).optJSONObject("user");
                                        artworkURL = (oUser != null) ? oUser.getString("avatar_url") : null;
                                    }

                            if(artworkURL != null) {

                                //Large setting
                                if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                                    artworkURL = artworkURL.replace("-large", "-crop");
                                }

                                Log.i(getClass().getSimpleName(), "Download Image: " + artworkURL);

                                new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {
                                    @Override
                                    public void imageDownloadFinished(ImageView imgView, Bitmap bitmap) {
                                        ImageView albumImageView = (ImageView) activity.findViewById(R.id.albumImageView);
                                        ViewGroup.LayoutParams params = albumImageView.getLayoutParams();
                                        params.height = albumImageView.getWidth();
                                        //If top bar is enabled then set picture
                                        if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                                            ImageView miniPlayerPicture = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
                                            miniPlayerPicture.setImageBitmap(bitmap);
                                        }
                                    }
                                }).execute(artworkURL);
                            }
                                }

                                //Set song name
                                String title = "";
                                if (trackObject.has("title")) {
                                    title = trackObject.getString("title");
                                    TextView txtTitle = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
                                    txtTitle.setText(title);

                                    //If top bar is enabled then set name
                                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                                        txtTitle = (TextView) activity.findViewById(R.id.miniPlayerSongName);
                                        txtTitle.setText(title);
                                    }
                                }

                                //Set artist name
                                sArtist = "";
                                if (trackObject.has("artist")) {
                                    sArtist = trackObject.getString("artist");
                                }
                                else
                                    sArtist = activity.getResources().getString(R.string.app_name);

                                View view = activity.findViewById(R.id.artistTextViewPlayer);
                                if(view != null) {
                                    TextView txtArtistName = (TextView) view;
                                    txtArtistName.setText(sArtist);
                                }

                                //If top bar is enabled then set name
                                if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                                    TextView txtArtistName = (TextView) activity.findViewById(R.id.miniPlayerArtistName);
                                    txtArtistName.setText(sArtist);
                                }

                    //Don't show file info for large player
                    if(!activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {

                        if (trackObject.has("duration")) {
                            int duration = trackObject.getInt("duration");
                            long totalSeconds = duration / 1000 % 60;
                            long totalMinutes = duration / 1000 / 60;
                            TextView txtTimeLeft = (TextView) activity.findViewById(R.id.timeLeftTextView);
                            txtTimeLeft.setText(totalMinutes + ":" + (totalSeconds < 10 ? "0"+totalSeconds : totalSeconds));
                        }

                            //Set date
                        if (trackObject.has("created_at")) {
                            String createdDate = trackObject.getString("created_at");
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);

                            Date date = formatter.parse(createdDate);

                            String finalDateString = DateFormat.format("MMM dd, yyyy",date).toString();

                            TextView txtDate = (TextView) activity.findViewById(R.id.dateTextView);
                            txtDate.setText(finalDateString);
                        }


                            //Set description
                                String desc = trackObject.has("description") ? trackObject.getString("description") : null;
                                if (desc != null && !desc.equals("null") && activity.findViewById(R.id.descTextView) != null) {
                                    Log.v(getClass().getSimpleName(), "Desc 2: " + desc);
                                    desc = desc.replace("\n", "<br/>");
                                    if (activity.getResources().getString(R.string.bDarkTheme).equals("Y")) {
                                        desc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + desc;
                                    }
                                    WebView webView = (WebView) activity.findViewById(R.id.descTextView);
                                    webView.setWebChromeClient(new WebChromeClient());
                                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    webView.loadData(desc, "text/html; charset=UTF-8", null);
                                }
                            }



                                //Set permalink
                                if(trackObject.has("permalink_url"))
                                    sPermalink = trackObject.getString("permalink_url");

                                //Set title
                                sTitle = trackObject.getString("title");

                                //Set download url
                                if(trackObject.has("download_url"))
                                    sDownloadURL = trackObject.getString("download_url");

                                //Search menu for more songs if enabled
                                if(activity.findViewById(R.id.layoutSearch) != null && activity.getResources().getString(R.string.bShowLayoutSearch).equals("Y")) {
                                    LinearLayout layR = (LinearLayout) activity.findViewById(R.id.layoutSearch);
                                    layR.removeAllViews();
                                    DisplayMetrics displaymetrics = new DisplayMetrics();
                                    activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                                    int width = displaymetrics.widthPixels;
                                    int height = width/5;

                                    height = (int) (height * .92);

                                    LinearLayout l = new LinearLayout(activity);
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(height, height);
                                    l.setLayoutParams(params);
                                    layR.addView(l);
                                    String aSearch = sArtist;

                                    String id = trackObject.getString("id");

                                    //Search by the first part of the artist name for search results
                                    if(FeedAccount.getInstance().getJsonKeyPlayer() != null &&
                                            FeedAccount.getInstance().getJsonKeyPlayer().equalsIgnoreCase("search")) {
                                        String strings[] = sArtist.split("-");
                                        if(strings != null && strings.length > 0)
                                            aSearch = strings[0].trim();
                                    }

                                    //Use trackid if present
                                    if(trackObject.has("trackid"))
                                        id = trackObject.getString("trackid");


                                    SearchTask j = new SearchTask(this, activity, SearchTask.SearchType.ST_MUSIC, aSearch, 50, id);
                                    j.execute("");

                                    //Mixtape song id
                                    if (!trackObject.has("tracks")) {
                                        if (trackObject.has("id"))
                                            currentTrackId = trackObject.getString("id");
                                        FeedAccount.getInstance().setTrackLength(1);
                                    } else {
                                        int iTrackIndex = iTrack - 1;
                                        JSONArray aTracks = trackObject.getJSONArray("tracks");

                                        JSONObject mixtapeSong;
                                        if(aTracks!=null)
                                            mixtapeSong = aTracks.optJSONObject(iTrackIndex);
                                        else
                                            mixtapeSong = null;

                                        if (mixtapeSong!=null&&mixtapeSong.has("song_id"))
                                            currentTrackId = mixtapeSong.getString("song_id");
                                    }
                                }

                            if(trackObject.has("tracks")) {
                                int iTrackIndex = iTrack - 1;
                                JSONArray aTracks = trackObject.getJSONArray("tracks");

                                JSONObject mixtapeSong;
                                if(aTracks!=null)
                                    mixtapeSong = aTracks.optJSONObject(iTrackIndex);
                                else
                                    mixtapeSong = null;

                                if (mixtapeSong!=null&&mixtapeSong.has("title")) {
                                    title = mixtapeSong.getString("title");
                                    TextView txtTitle = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
                                    txtTitle.setText(title);

                                    //If top bar is enabled then set name
                                    if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                                        txtTitle = (TextView) activity.findViewById(R.id.miniPlayerSongName);
                                        txtTitle.setText(title);
                                    }
                                }
                            }

                    Log.v(getClass().getSimpleName(), "Track Event: Songs, " + title);

                    myTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(activity.getResources().getString(R.string.app_name))
                            .setAction("Songs")
                            .setLabel(title)
                            .build());

                } catch(OutOfMemoryError e) {
                    AlertDialog.Builder builder;
                    if(Build.VERSION.SDK_INT >= 21) {
                        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(activity);
                    }
                    builder.setTitle("Error")
                            .setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    collapseMiniPlayer();
                                }
                            })
                            .show();
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    AlertDialog.Builder builder;
                    if(Build.VERSION.SDK_INT >= 21) {
                        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(activity);
                    }
                    builder.setTitle("Error")
                            .setMessage("There was an error playing the specified track. Please try again later.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    collapseMiniPlayer();
                                }
                            })
                            .show();
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    return;
                }
                break;
            }
            //Podcasts and Music Feed
            case AT_MUSICFEED:
            case AT_MUSICFEED2:
            case AT_BLOGTALK:
            {
                    List<Map<String,String>> items = null;
                    String sFeedURL = null;
                    if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED2) {
                        items = FeedAccount.getInstance().getFeedItems2();
                        sFeedURL = FeedAccount.getInstance().getFeedURL2();
                    }
                    else {
                        items = FeedAccount.getInstance().getFeedItems();
                        sFeedURL = FeedAccount.getInstance().getFeedURL();
                    }

                            Map<String, String> item = items.get(selectionIndex);
                            String title = item.get("title");
                            TextView txtTitle = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
                            txtTitle.setText(title);

                            //If top bar is enabled then set name
                            if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                                txtTitle = (TextView) activity.findViewById(R.id.miniPlayerSongName);
                                txtTitle.setText(title);
                            }

                            try {

                                String trackId = item.get("guid");
                                if (trackId != null)
                                    trackId = trackId.replaceAll("[\\D]", "");
                                else
                                    trackId = "";

                                currentTrackId = trackId;

                                //Reset picture
                                if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                                    ImageView imageView = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
                                    imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_album));
                                }


                                ImageView imageView = (ImageView) activity.findViewById(R.id.albumImageView);
                                ImageView miniPlayerPicture = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
                                boolean bLocalCopy = false;

                                File file1 = activity.getFileStreamPath(trackId + ".jpg");
                                if(file1.exists()) {
                                    FileInputStream fis = null;
                                    try {
                                        fis = new FileInputStream(file1);
                                        Bitmap b = BitmapFactory.decodeStream(fis);
                                        imageView.setImageBitmap(b);
                                        miniPlayerPicture.setImageBitmap(b);
                                        bLocalCopy = true;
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

                                if (!bLocalCopy) {
                                    //Setting image path
                                    String artworkURL = item.get("itunes:image:href");


                                    //Add default image if available for items without images
                                    if (artworkURL == null) {
                                        artworkURL = FeedAccount.getInstance().getFeedImageURL(); //use default image
                                    }

                                    if (artworkURL != null) {

                                        artworkURL = artworkURL.replace("1400x1400", "600x600");

                                        if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y") && artworkURL.contains("musicsite.example")) {
                                            artworkURL = artworkURL.replace("-s.jpg", ".jpg");
                                        }

                                        new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate() {
                                            @Override
                                            public void imageDownloadFinished(ImageView imgView, Bitmap bitmap) {
                                                ImageView albumImageView = (ImageView) activity.findViewById(R.id.albumImageView);
                                                ViewGroup.LayoutParams params = albumImageView.getLayoutParams();
                                                params.height = albumImageView.getWidth();
                                                //If top bar is enabled then set picture
                                                if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                                                    ImageView miniPlayerPicture = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
                                                    miniPlayerPicture.setImageBitmap(bitmap);
                                                }
                                            }
                                        }).execute(artworkURL);
                                    } else {
                                        imageView = (ImageView) activity.findViewById(R.id.albumImageView);
                                        imageView.setImageResource(R.drawable.default_album);
                                    }
                                }

                                //Set artist name
                                sArtist = item.get("itunes:author");

                                if (sArtist == null || sArtist.equals(""))
                                    sArtist = activity.getResources().getString(R.string.musictitle);

                                if (sArtist == null || sArtist.equals(""))
                                    sArtist = activity.getResources().getString(R.string.app_name);

                                View v = activity.findViewById(R.id.artistTextViewPlayer);
                                if(v != null) {
                                    TextView txtArtistName = (TextView) v;
                                    txtArtistName.setText(sArtist);
                                }

                                //If top bar is enabled then set name
                                if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                                    v = activity.findViewById(R.id.miniPlayerArtistName);
                                    if(v != null) {
                                        TextView txtArtistName = (TextView) v;
                                        txtArtistName.setText(sArtist);
                                    }
                                }


                                //Don't show file info for large player
                                if (!activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {

                                //Set time
                                 String sDuration = item.get("itunes:duration");

                                     //Check for null or empty string
                                     if(sDuration != null && !sDuration.equals("")) {
                                         //Podomatic and spreaker give the duration in seconds
                                         if(sFeedURL.contains("podomatic") || sFeedURL.contains("spreaker")) {
                                             int iMins = Integer.parseInt(sDuration)/60;
                                             float fSec = Float.parseFloat(sDuration);
                                             fSec = Math.round(fSec - (iMins * 60));

                                             TextView txtTimeLeft = (TextView) activity.findViewById(R.id.timeLeftTextView);
                                             txtTimeLeft.setText(iMins + ":" + (fSec < 10 ? "0"+(int)fSec : (int)fSec));
                                         } else {
                                             int total = FeedAccount.durationSeconds(sDuration);
                                             int iCount = total % 60;
                                             int iMin = total / 60;

                                             TextView txtTimeLeft = (TextView) activity.findViewById(R.id.timeLeftTextView);
                                             txtTimeLeft.setText(iMin + ":" + (iCount < 10 ? "0"+iCount : iCount));
                                         }
                                     }


                                    //Set date
                                    String createdDate = item.get("pubDate");
                                    SimpleDateFormat formatterDate = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
                                    Date date = formatterDate.parse(createdDate);
                                    String finalDateString = DateFormat.format("MMM dd, yyyy", date).toString();
                                    TextView txtDate = (TextView) activity.findViewById(R.id.dateTextView);
                                    txtDate.setText(finalDateString);

                                    //Set description
                                    String desc = item.get("itunes:summary");
                                    if (desc != null && activity.findViewById(R.id.descTextView) != null) {
                                        Log.v(getClass().getSimpleName(), "Desc 1: " + desc);
                                        desc = desc.replace("\n", "<br/>");
                                        if(activity.getResources().getString(R.string.bDarkTheme).equals("Y")) {
                                            desc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + desc;
                                        }
                                        WebView webView = (WebView) activity.findViewById(R.id.descTextView);
                                        webView.setWebChromeClient(new WebChromeClient());
                                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                        webView.loadData(desc, "text/html; charset=UTF-8", null);
                                    }
                                }


                                //Set permalink
                                sPermalink = item.get("guid");
                                //Set title
                                sTitle = item.get("title");
                                Log.v(getClass().getSimpleName(), "Permalink: " + sPermalink);

                                Log.v(getClass().getSimpleName(), "Track Event: Songs, " + title);

                                myTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory(activity.getResources().getString(R.string.app_name))
                                        .setAction("Songs")
                                        .setLabel(title)
                                        .build());

                            }catch(OutOfMemoryError e) {
                                AlertDialog.Builder builder;
                                if(Build.VERSION.SDK_INT >= 21) {
                                    builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                                } else {
                                    builder = new AlertDialog.Builder(activity);
                                }
                                builder.setTitle("Error")
                                        .setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                collapseMiniPlayer();
                                            }
                                        })
                                        .show();
                                loadingDialog.dismiss();
                                e.printStackTrace();
                                return;
                            } catch (Exception e) {
                                AlertDialog.Builder builder;
                                if(Build.VERSION.SDK_INT >= 21) {
                                    builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                                } else {
                                    builder = new AlertDialog.Builder(activity);
                                }
                                builder.setTitle("Error")
                                        .setMessage("There was an error playing the specified track. Please try again later.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                collapseMiniPlayer();
                                            }
                                        })
                                        .show();
                                loadingDialog.dismiss();
                                e.printStackTrace();
                                return;
                            }
                break;
            }
            case AT_LISTENLIVE:
            {
                try {
                        sTitle = com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];
                        TextView txtTitle = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
                        txtTitle.setText(sTitle);


                        //If top bar is enabled then set name
                        if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                            txtTitle = (TextView) activity.findViewById(R.id.miniPlayerSongName);
                            txtTitle.setText(sTitle);
                        }

                        //If top bar is enabled then set name
                        if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                            TextView txtArtistName = (TextView) activity.findViewById(R.id.miniPlayerArtistName);
                            txtArtistName.setText(sTitle);
                        }


                        //Set Image
                        final String artworkURL = com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];

                        //Large setting
                        if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                            ImageView imageView = (ImageView) activity.findViewById(R.id.albumImageView);
                            imageView.setImageResource(R.drawable.listenlive_large);

                            if (!artworkURL.equalsIgnoreCase("")) {
                                Log.i(getClass().getSimpleName(), "Download Image: " + artworkURL);

                                new DownloadImageTask((ImageView) activity.findViewById(R.id.albumImageView), new DownloadImageTask.DownloadImageDelegate() {
                                    @Override
                                    public void imageDownloadFinished(ImageView imgView, Bitmap bitmap) {

                                        ImageView albumImageView = (ImageView) activity.findViewById(R.id.albumImageView);
                                        ViewGroup.LayoutParams params = albumImageView.getLayoutParams();
                                        params.height = albumImageView.getWidth();

                                        //If top bar is enabled then set picture
                                        if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                                            ImageView miniPlayerPicture = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
                                            miniPlayerPicture.setImageBitmap(bitmap);
                                        }
                                    }
                                }).execute(artworkURL);
                            }
                        }

                        //Set artist name
                        View view = activity.findViewById(R.id.artistTextViewPlayer);
                        if(view != null) {
                            TextView txtArtistName = (TextView) view;
                            txtArtistName.setText("Live Stream");

                            //If top bar is enabled then set name
                            if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                                txtArtistName = (TextView) activity.findViewById(R.id.miniPlayerArtistName);
                                txtArtistName.setText("Live Stream");
                            }
                        }

                        //Set permalink
                        sPermalink = activity.getResources().getString(R.string.site);
                        Log.v(getClass().getSimpleName(), "Permalink: " + sPermalink);

                        myTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(activity.getResources().getString(R.string.app_name))
                                .setAction("Listen Live")
                                .setLabel(null)
                                .build());

                }catch(OutOfMemoryError e) {
                    AlertDialog.Builder builder;
                    if(Build.VERSION.SDK_INT >= 21) {
                        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(activity);
                    }
                    builder.setTitle("Error")
                            .setMessage("The memory on your phone is low so we can't load this stream right now.  Please close your app and try again.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    collapseMiniPlayer();
                                }
                            })
                            .show();
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    return;
                }
                catch (Exception e) {
                    AlertDialog.Builder builder;
                    if(Build.VERSION.SDK_INT >= 21) {
                        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(activity);
                    }
                    builder.setTitle("Error")
                            .setMessage("There was an error playing the stream. Please try again later.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //not used
                                }
                            })
                            .show();
                    loadingDialog.dismiss();
                    e.printStackTrace();
                    return;
                }
                break;
            }
        }


        final ImageButton playPauseButton = (ImageButton)activity.findViewById(R.id.playPauseButton);
        if(MediaPlayerService.getInstance().isCurrentSelectionPaused()) {
            if(activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
                playPauseButton.setImageResource(R.drawable.play_flat_circle);
            else
                playPauseButton.setImageResource(R.drawable.play_flat);

            if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                PlayPauseView miniPlayerPlayPauseButton = (PlayPauseView) activity.findViewById(R.id.bottombar_play);
                miniPlayerPlayPauseButton.Pause();
            }
        } else {
            updateSeekBarProgress();
            if(activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
                playPauseButton.setImageResource(R.drawable.pause_flat_circle);
            else
                playPauseButton.setImageResource(R.drawable.pause_flat);

            if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                PlayPauseView miniPlayerPlayPauseButton = (PlayPauseView) activity.findViewById(R.id.bottombar_play);
                miniPlayerPlayPauseButton.Play();
            }
        }

        //Player controls are not set up for mixcloud
        if(!(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MIXCLOUD)) {
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Special case for listen live - buffer if not playing
                    if(mFeedType == FeedAccount.AccountType.AT_LISTENLIVE && !MediaPlayerService.getInstance().getMediaPlayer().isPlaying()) {
                        loadCurrentTrack();
                    } else {
                        Log.i(getClass().getSimpleName(), "isPrepared: " + MediaPlayerService.getInstance().isPrepared());
                        if (MediaPlayerService.getInstance().isPrepared()) {
                            MediaPlayerService.getInstance().togglePlayPause();
                        } else {
                            loadCurrentTrack();
                        }
                    }
                }
            });

            RelativeLayout layoutTop = (RelativeLayout) activity.findViewById(R.id.btnTopFrame);
            if(layoutTop != null) {
                layoutTop.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        //Simulate button on click on whole top
                        ImageButton playPauseButton = (ImageButton) activity.findViewById(R.id.playPauseButton);
                        playPauseButton.callOnClick();
                    }
                });
            }


            //Track controls are not set up for listen live
            if(!(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_LISTENLIVE)) {
                ImageButton fowardButton = (ImageButton) activity.findViewById(R.id.fowardButton);
                fowardButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        bIgnoreRepeat = true;
                        nextTrack(); //Go to the next track
                    }
                });

                ImageButton backwardButton = (ImageButton) activity.findViewById(R.id.backwardButton);
                backwardButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        previousTrack(); //Go to the previous track
                    }
                });


                //Repeat button
                ImageButton repeatButton = (ImageButton) activity.findViewById(R.id.repeatButton);
                repeatButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        repeat = !repeat;

                        if(repeat) {
                            ImageButton repeatButton = (ImageButton) activity.findViewById(R.id.repeatButton);
                            repeatButton.setImageResource(R.drawable.repeat);
                        }
                        else {
                            ImageButton repeatButton = (ImageButton) activity.findViewById(R.id.repeatButton);
                            repeatButton.setImageResource(R.drawable.repeat_default);
                        }

                        updatePreviousForwardButtons();
                    }
                });


                boolean buyEnabled = false;
                boolean downloadEnabled = false;
                boolean bDownloadable = false;
                boolean alreadyDownloaded = false;
                boolean bAllowSaved = activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y");

                //Music store link
                if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_SOUNDCLOUD
                        || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK
                        || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK2
                        || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK3
                        || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK4
                        || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK5
                        || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {

                    String strBuyLink = null;


                    try{
                        JSONArray aTrackArray;
                        JSONObject trackObject;

                        if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK) {
                            aTrackArray = FeedAccount.getInstance().getAmTrackArray();
                            if(aTrackArray != null)
                                trackObject = aTrackArray.optJSONObject(selectionIndex);
                            else
                                trackObject = null;

                            if(trackObject != null) {
                                if (trackObject.has("buy_link"))
                                    strBuyLink = trackObject.getString("buy_link");

                                if(trackObject.has("download_url"))
                                {
                                    if(trackObject.getString("download_url").equalsIgnoreCase(""))
                                        bDownloadable = false;
                                    else
                                        bDownloadable = true;
                                }
                            }
                        } else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK2) {
                            aTrackArray = FeedAccount.getInstance().getAmTrackArray2();
                            if(aTrackArray != null)
                                trackObject = aTrackArray.optJSONObject(selectionIndex);
                            else
                                trackObject = null;

                            if(trackObject != null) {
                                if (trackObject.has("buy_link"))
                                    strBuyLink = trackObject.getString("buy_link");

                                if(trackObject.has("download_url"))
                                {
                                    if(trackObject.getString("download_url").equalsIgnoreCase(""))
                                        bDownloadable = false;
                                    else
                                        bDownloadable = true;
                                }
                            }
                        } else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK3) {
                            aTrackArray = FeedAccount.getInstance().getAmTrackArray3();
                            if(aTrackArray != null)
                                trackObject = aTrackArray.optJSONObject(selectionIndex);
                            else
                                trackObject = null;

                            if(trackObject != null) {
                                if (trackObject.has("buy_link"))
                                    strBuyLink = trackObject.getString("buy_link");

                                if(trackObject.has("download_url"))
                                {
                                    if(trackObject.getString("download_url").equalsIgnoreCase(""))
                                        bDownloadable = false;
                                    else
                                        bDownloadable = true;
                                }
                            }
                        } else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK4) {
                            aTrackArray = FeedAccount.getInstance().getAmTrackArray4();
                            if(aTrackArray != null)
                                trackObject = aTrackArray.optJSONObject(selectionIndex);
                            else
                                trackObject = null;

                            if(trackObject != null) {
                                if (trackObject.has("buy_link"))
                                    strBuyLink = trackObject.getString("buy_link");

                                if(trackObject.has("download_url"))
                                {
                                    if(trackObject.getString("download_url").equalsIgnoreCase(""))
                                        bDownloadable = false;
                                    else
                                        bDownloadable = true;
                                }
                            }
                        } else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK5) {
                            aTrackArray = FeedAccount.getInstance().getAmTrackArray5();
                            if(aTrackArray != null)
                                trackObject = aTrackArray.optJSONObject(selectionIndex);
                            else
                                trackObject = null;

                            if(trackObject != null) {
                                if (trackObject.has("buy_link"))
                                    strBuyLink = trackObject.getString("buy_link");

                                if (trackObject.has("download_url")) {
                                    if (trackObject.getString("download_url").equalsIgnoreCase(""))
                                        bDownloadable = false;
                                    else
                                        bDownloadable = true;
                                }
                            }
                        }else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                            aTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());
                            if(aTrackArray != null)
                                trackObject = aTrackArray.optJSONObject(selectionIndex);
                            else
                                trackObject = null;

                            if(trackObject != null) {
                                if (trackObject.has("buy_link"))
                                    strBuyLink = trackObject.getString("buy_link");

                                if(trackObject.has("download_url"))
                                {
                                    if(trackObject.getString("download_url").equalsIgnoreCase(""))
                                        bDownloadable = false;
                                    else
                                        bDownloadable = true;
                                }
                            }
                        } else {
                            aTrackArray = FeedAccount.getInstance().getScTrackArray();
                            if(aTrackArray != null)
                                trackObject = aTrackArray.optJSONObject(selectionIndex);
                            else
                                trackObject = null;

                            if(trackObject != null) {
                                if (trackObject.has("purchase_url"))
                                    strBuyLink = trackObject.getString("purchase_url");

                                if (trackObject.has("downloadable"))
                                    bDownloadable = trackObject.getBoolean("downloadable");
                            }
                        }


                        final String purchaseURL = strBuyLink;

                        if(purchaseURL != null && purchaseURL.length() > 4 && !bAllowSaved) {
                            buyEnabled = true;
                            View v = activity.findViewById(R.id.buyDownloadButton);
                            if(v==null)
                                v = activity.findViewById(R.id.buyDownloadImageButton);

                            if(v!=null) {
                                v.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {

                                        //Add affiliate code to store links
                                        String strPurchaseFinal = purchaseURL;
                                        Log.v(getClass().getSimpleName(), "Purchase URL: " + purchaseURL);

                                        //Apple link
                                        if(strPurchaseFinal.contains("itunes.apple.com"))
                                        {
                                            if(strPurchaseFinal.contains("?"))
                                                strPurchaseFinal = strPurchaseFinal.replace("?", "?at=YOUR_ITUNES_AFFILIATE_TOKEN&");
                                            else
                                                strPurchaseFinal += "?at=YOUR_ITUNES_AFFILIATE_TOKEN";
                                        }
                                        else if(strPurchaseFinal.contains("amazon.com"))
                                        {
                                            if(strPurchaseFinal.contains("?"))
                                            {
                                                if(!strPurchaseFinal.contains("tag="))
                                                    strPurchaseFinal = strPurchaseFinal.replace("?", "?tag=YOUR_AMAZON_ASSOCIATE_TAG&");
                                            }
                                            else
                                                strPurchaseFinal += "?linkCode=as2&tag=YOUR_AMAZON_ASSOCIATE_TAG";
                                        }

                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(strPurchaseFinal));
                                        activity.startActivity(i);
                                        //Track
                                        Log.v(getClass().getSimpleName(), "Track Event: Buy Song, " + strPurchaseFinal);

                                        myTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory(activity.getResources().getString(R.string.app_name))
                                                .setAction("Buy Song")
                                                .setLabel(strPurchaseFinal)
                                                .build());
                                    }
                                });
                            }
                        } else {
                            if(bDownloadable || bAllowSaved) {
                                downloadEnabled = true;
                                View v = activity.findViewById(R.id.buyDownloadButton);
                                if(v==null)
                                    v = activity.findViewById(R.id.buyDownloadImageButton);
                                if(v!=null) {

                                    //Check if downloaded already
                                    alreadyDownloaded = isDownloaded(currentTrackId);

                                    if(alreadyDownloaded) {
                                        v.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View view) {
                                                promptDelete();
                                            }
                                        });
                                    } else {
                                        v.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View view) {
                                                downloadSong();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        downloadEnabled = false;
                    }
                } else if (FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED
                		|| FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED2) {
                    List<Map<String,String>> items;
                	if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED2)
                        items = FeedAccount.getInstance().getFeedItems2();
                    else
                        items = FeedAccount.getInstance().getFeedItems();

                    Map<String, String> item = items.get(selectionIndex);

                            try {
                                String purchaseURL = item.get("purchase:href");
                                String downloadURL = item.get("download:url");

                                if (purchaseURL != null && purchaseURL.length() > 4 && !bAllowSaved) {
                                    buyEnabled = true;
                                    Button myButton = (Button) activity.findViewById(R.id.buyDownloadButton);

                                    final String strPurchaseFinal = purchaseURL;
                                    myButton.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(strPurchaseFinal));
                                            activity.startActivity(i);
                                            //Track
                                            Log.v(getClass().getSimpleName(), "Track Event: Buy Song, " + strPurchaseFinal);

                                            myTracker.send(new HitBuilders.EventBuilder()
                                                    .setCategory(activity.getResources().getString(R.string.app_name))
                                                    .setAction("Buy Song")
                                                    .setLabel(strPurchaseFinal)
                                                    .build());
                                        }
                                    });
                                } else if ((downloadURL != null && !downloadURL.equals("")) || bAllowSaved) {
                                    downloadEnabled = true;
                                    Button myButton = (Button) activity.findViewById(R.id.buyDownloadButton);

                                    //Check if downloaded already
                                    alreadyDownloaded = isDownloaded(currentTrackId);
                                    myButton.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            boolean isDownloaded = isDownloaded(currentTrackId);

                                            if (isDownloaded) {
                                                promptDelete();

                                            } else {
                                                downloadSong();
                                            }
                                        }
                                    });
                                }
                            } catch(Exception e) {
                                downloadEnabled = false;
                            }
                }
                View v = activity.findViewById(R.id.buyDownloadButton);
                if(v!=null) {
                    Button myButton = (Button) v;
                    String buttonText = "Download";

                    if (buyEnabled)
                        buttonText = "Buy";

                    myButton.setText(buttonText);

                    if (!buyEnabled && !downloadEnabled) {
                        TextView titleTextView = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
                        titleTextView.setMaxLines(4);
                        myButton.setVisibility(View.GONE);
                    } else {
                        if (alreadyDownloaded)
                            myButton.setText("Delete");
                        TextView titleTextView = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
                        titleTextView.setMaxLines(2);
                        myButton.setVisibility(View.VISIBLE);
                    }
                }

                v = activity.findViewById(R.id.buyDownloadImageButton);


                if(v!=null) {
                    ImageButton myImageButton = (ImageButton) v;

                    if (buyEnabled)
                        myImageButton.setImageResource(R.drawable.buy_default);
                    else if (alreadyDownloaded)
                        myImageButton.setImageResource(R.drawable.trash_default);
                    else if (downloadEnabled)
                        myImageButton.setImageResource(R.drawable.download_default);
                    else {
                        myImageButton.setImageResource(R.drawable.blank_image);
                    }
                }

                if(!(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_LISTENLIVE))
                    updatePreviousForwardButtons(); //Update previous and forward buttons

            }
        }
    }


	/*
	 * Loads the selected track into the player screen and wires up its controls. It also acts as
	 * delegate for the media service, search, stream-resolution and download tasks. loadCurrentTrack
	 * reads the player account type and selection index from the FeedAccount singleton. For a
	 * selection that is already playing or paused, it only refreshes the screen. Otherwise it fills
	 * the title, artist, artwork, duration, date and description views and hands a URL or local file
	 * path to the MediaPlayerService singleton, with RSS feed items, JSON track arrays, a live radio
	 * list and an embedded web widget each taking their own branch. Afterwards it attaches play, next,
	 * previous, repeat and buy/download/delete handlers, while the fields bNextTrack, bIgnoreRepeat
	 * and iTrack carry state from a button press into the next load.
	 *
	 * Keeps per-screen player state in instance fields, except repeat, which is static and so survives
	 * across instances. The activity, tracker and loading dialog are used on every branch of
	 * loadCurrentTrack without a null check, so they must be set before it runs.
	 */

	/**
	 * Shows the current selection and starts playback when needed, in a fixed order: controls are
	 * set, content is loaded by account type, then handlers are attached. Every failure path shows
	 * a dialog, dismisses loadingDialog and returns before the handlers are attached; the
	 * no-account path skips them too.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void loadCurrentTrack() {
		
		// Runs first on every path, including the no-account error path below.
		setPlayerControls();
		
		// Without a player account type nothing can be loaded, so an error is shown and its OK
		// button collapses the mini player.
		if(FeedAccount.getInstance().getAcctTypePlayer() == null) {
        	//Show Error
			AlertDialog.Builder builder;
			// Lollipop and later get the Material light alert theme, while older releases get the
			// default theme. Every dialog in this method makes the same choice.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		    } else {
		        builder = new AlertDialog.Builder(activity);
		    }
        	builder	.setTitle("Error")
	        		.setMessage("Please reload the track.")
	        		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int which) {
	        				collapseMiniPlayer();
	        			}
	        		})
	        		.show();
        	
        	// show() returns at once, so the loading dialog is dismissed while the alert is still
        	// on screen.
        	loadingDialog.dismiss();
        	
		} else {
			
			// Resource flags in this method are string values compared against "Y". The dark theme
			// only blackens descFrame here; each branch styles its description HTML on its own.
			if(activity.getResources().getString(R.string.bDarkTheme).equals("Y")) {
				Log.v(getClass().getSimpleName(), "Set Dark Theme");
				
				// Dark background for the description frame
				LinearLayout descFrame = (LinearLayout) activity.findViewById(R.id.descFrame);
				descFrame.setBackgroundColor(Color.BLACK);
			}
			
			// Indexes whichever list the account type selects below. It is not range-checked at
			// this point.
			int selectionIndex = FeedAccount.getInstance().getSelectionIndexPlayer();
			
			//Load Song
			handler = new Handler();
			
			bAutoDownload = false;
			
			// When the same selection is already playing or paused and no next-track load was
			// requested, loadTrackURL is not called and setPlayerContent only refreshes the
			// screen. Reopening the player therefore does not restart the track.
			if(!bNextTrack && (MediaPlayerService.getInstance().isCurrentSelectionPlaying() || MediaPlayerService.getInstance().isCurrentSelectionPaused())) {
				setPlayerContent();
			} else {
			
				// Both flags are consumed here, so the next plain open of the player will not
				// force another reload.
				bNextTrack = false;
				bIgnoreRepeat = false;
				
				// Dispatches on the case index mapped from the player account type's ordinal.
				// Types with no case hit default, load nothing, and still get the control
				// handlers.
				switch ($SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType()[FeedAccount.getInstance().getAcctTypePlayer().ordinal()]) {
				
					// RSS music feeds
					case 2:
					case 3:
					case 5: {
						
						// Shown for every feed item, because feed audio is always loaded from its
						// media URL.
						loadingDialog.show();
						
						// The mini player artwork goes back to the default so the previous track's
						// image does not stay up while the new one loads.
						if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
							// Reset mini player artwork
							ImageView miniPlayerAlbum = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
							miniPlayerAlbum.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_album));
						}
						
						List<Map<String, String>> feedItems;
						String sFeedURL;
						// The second feed slot has its own item list and feed URL; every other
						// feed type here reads the first slot.
						if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_MUSICFEED2) {
							feedItems = FeedAccount.getInstance().getFeedItems2();
							sFeedURL = FeedAccount.getInstance().getFeedURL2();
						} else {
							feedItems = FeedAccount.getInstance().getFeedItems();
							sFeedURL = FeedAccount.getInstance().getFeedURL();
						}
						
						// Feed items are maps keyed by tag names such as "title", "guid",
						// "itunes:image:href", "itunes:duration" and "media:url".
						Map<String, String> item = feedItems.get(selectionIndex);
						String title = item.get("title");
						
						// The title is set before any file or network work, so it stays visible
						// even if a later step fails into an error dialog.
						TextView titleTextView = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
	                	titleTextView.setText(title);
	                	
	                	if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
	            			
	                		TextView miniPlayerSongName = (TextView) activity.findViewById(R.id.miniPlayerSongName);
	                    	miniPlayerSongName.setText(title);
	        			}
	                	
	                	try {
							String trackId = item.get("guid");
							if(trackId != null) {
	                        	// Keeps only the digits of the guid, e.g. "track-12/ab3" becomes
	                        	// "123"; a missing guid gives the empty string. The result names
	                        	// the cached artwork file "<id>.jpg" and becomes currentTrackId.
	                        	trackId = trackId.replaceAll("[\\D]","");
	                        } else {
								trackId = "";
							}
							currentTrackId = trackId;

	                    	ImageView albumImageView = (ImageView) activity.findViewById(R.id.albumImageView);
	                    	
	                    	boolean bLocalCopy = false;
	                    	
	                    	// getFileStreamPath resolves the name inside the app's private files
	                    	// directory. A cached image there is shown without a network fetch.
	                    	File newFile = activity.getFileStreamPath(trackId + ".jpg");
	        				if(newFile.exists() == true) {
	        					
	        					FileInputStream in = null;
	    	                    try {   
	    	                    	in = new FileInputStream(newFile);
	    	                    	
	    	                    	// decodeStream returns null for data it cannot decode, which
	    	                    	// clears the image; bLocalCopy still becomes true in that
	    	                    	// case, so no download is tried.
	    	                    	Bitmap img = BitmapFactory.decodeStream(in);
	    	                    	albumImageView.setImageBitmap(img);
	    	                    	
	    	                    	if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
	                        			
	                        			// Set Mini Player Image
	                    				ImageView miniPlayerAlbum = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
	                    				miniPlayerAlbum.setImageBitmap(img);
	                    			}
	    	                    	bLocalCopy = true;
	    	                    } catch (OutOfMemoryError e) {
	    	                       
	    	                    	// Running out of memory while decoding, or an I/O error, is
	    	                    	// only logged. bLocalCopy stays false, so the artwork is
	    	                    	// downloaded instead.
	    	                    	e.printStackTrace();
	    	                    	
	    	                    } catch (IOException e) {
	    	                    	
	    	                        e.printStackTrace();
	    	                    } finally {
	    	                        // The stream is closed whether decoding succeeded or not; a
	    	                        // failure to close is only logged.
	    	                        if (in != null) {
	    	                        	try {
	                                      in.close();
	                                  } catch (IOException e) {
	                                      e.printStackTrace();
	                                  }
	    	                        }
	    	                        
	    	                    }
	        				}
	        				
	        				// Runs only when no local copy was shown. It tries the item artwork
	        				// first, then the feed-level image; with neither, the album view keeps
	        				// whatever it already showed.
	        				if(bLocalCopy == false) {
	                        	String artworkURL = item.get("itunes:image:href");
								
								// If the artwork is not available from the item, use the feed
								if(artworkURL == null) {
									artworkURL = FeedAccount.getInstance().getFeedImageURL();
								}
								
								if(artworkURL != null) {
									if(activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
			                        	// The large player requests the variant whose URL has
			                        	// "-crop" in place of "-large". A URL without "-large" is
			                        	// left unchanged.
			                        	artworkURL = artworkURL.replace("-large", "-crop");
			                        }
			
			                        Log.i(getClass().getSimpleName(), "Download Image: " + artworkURL);
			                        // The task is handed the album view to fill, and the delegate
			                        // below receives the downloaded bitmap.
			                        DownloadImageTask fetchImage = new DownloadImageTask(albumImageView, new DownloadImageTask.DownloadImageDelegate()
			                        {
			                            public void imageDownloadFinished(ImageView imgView, Bitmap img)
			                            {
			                            	ImageView albumImageView = (ImageView) activity.findViewById(R.id.albumImageView);
			    				        	ViewGroup.LayoutParams params = albumImageView.getLayoutParams();
			    				        	// Copies the view's current width into its layout
			    				        	// height to make it square, e.g. a 720-pixel-wide view
			    				        	// gets a height of 720.
			    				        	params.height = albumImageView.getWidth();
			                            	
			                            	if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			                        			
			                        			// Set Mini Player Image
			                    				ImageView miniPlayerAlbum = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
			                    				miniPlayerAlbum.setImageBitmap(img);
			                    			}
			                            }
			                        });
			                        fetchImage.execute(artworkURL);
								}
	                        }
	                    	
	                    	// The artist falls back first to the musictitle string, then to
	                    	// app_name when that is empty too.
	                    	sArtist = item.get("itunes:author");
							
							// Fall back to the music title if no author is given
							if(sArtist == null || sArtist.equals("")) {
								sArtist = activity.getResources().getString(R.string.musictitle);
							}
							
							// Set App Name if artist doesn't exist
							if(sArtist == null || sArtist.equals("")) {
								sArtist = activity.getResources().getString(R.string.app_name);
							}

							// Artist labels are looked up before casting because a layout may lack
							// them; a missing view is simply skipped.
							View tempView = activity.findViewById(R.id.artistTextViewPlayer);
							if(tempView != null) {
								TextView artistView = (TextView) tempView;
								artistView.setText(sArtist);
							}

							if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
	        					
								tempView = activity.findViewById(R.id.miniPlayerArtistName);
								if(tempView != null) {
									TextView artistView = (TextView) tempView;
									artistView.setText(sArtist);
								}
	                		}
							
							// Duration, date and description are filled only for the standard
							// player; the large layout shows none of them.
							if(!activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
		                		String duration = item.get("itunes:duration");
		               		 	if(duration != null && !duration.equals("")) {
		               		 		
		               		 		// For feeds whose URL contains either of the two host names
		               		 		// checked, itunes:duration is a plain count of seconds. For
		               		 		// example, "185" gives 3 minutes and round(185 - 180) = 5
		               		 		// seconds, shown as "3:05". A non-integer value makes parseInt
		               		 		// throw into the generic error dialog.
		               		 		if(sFeedURL.contains("podomatic") || sFeedURL.contains("spreaker")) {
			                		 		
		               		 			int iMins = Integer.parseInt(duration)/60;

		               		 			float fSec = Float.parseFloat(duration);
		               		 			fSec = Math.round(fSec - (iMins * 60));

		               		 			TextView timeLeft = (TextView) activity.findViewById(R.id.timeLeftTextView);
		               		 			// Seconds below 10 get a leading zero, so the label always
		               		 			// reads minutes, a colon and two second digits.
		               		 			timeLeft.setText(iMins + ":" + ((fSec < 10) ? ("0" + (int)fSec) : ((int)fSec)));

		               		 		} else {

		               		 			// Other feeds give HH:mm:ss or mm:ss, summed from their
		               		 			// parts, e.g. "00:04:07" shows as "4:07".
		               		 			int total = FeedAccount.durationSeconds(duration);
		               		 			int seconds = total % 60;
		               		 			int minutes = total / 60;

		               		 			TextView timeLeft = (TextView) activity.findViewById(R.id.timeLeftTextView);
		               		 			timeLeft.setText(minutes + ":" + ((seconds < 10) ? ("0" + seconds) : (seconds)));
		               		 		}

		               		 	}
		                		 
		                		String createdDate = item.get("pubDate");
			               		 
			               		// pubDate must match the day-name, day, month-name, year, time and
			               		// zone pattern; it is shown again as abbreviated month, two-digit
			               		// day and year. A missing or differently shaped value throws and
			               		// reaches the error dialog.
			               		SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
			               		Date date = sdf.parse(createdDate);
			               		String dateStr = DateFormat.format("MMM dd, yyyy", date).toString();
			               		
			               		TextView dateTextView = (TextView) activity.findViewById(R.id.dateTextView);
			               		dateTextView.setText(dateStr);
		                		 
		                		String desc = item.get("itunes:summary");
		
		                		if(desc != null && activity.findViewById(R.id.descTextView) != null) {
		                			
		                			Log.v(getClass().getSimpleName(), "Desc 3: " + desc);
		                			
		                			// Newlines become <br/> because HTML rendering would otherwise
		                			// collapse them into spaces.
		                			desc = desc.replace("\n", "<br/>");

		                			if(activity.getResources().getString(R.string.bDarkTheme).equals("Y")) {
			                			// The dark theme pulls a stylesheet from the app's
			                			// drawable resources through a file URL; the light theme
			                			// renders the summary unstyled.
			                			desc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + desc;
			                		}
			                		
			                		WebView webView = (WebView) activity.findViewById(R.id.descTextView);
			                		webView.setWebChromeClient(new WebChromeClient());
			                		// After the chrome client is attached, the activity is fixed
			                		// to portrait before the HTML loads.
			                		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			                		// The charset travels in the MIME type. Passing null as the
			                		// encoding means the HTML is taken as text, not base64.
			                		webView.loadData(desc, "text/html; charset=UTF-8", null);
		                		}
	                    	}
	                    	
	                    	// The permalink is the raw guid, not the digit-only id derived above.
	                    	sPermalink = item.get("guid");
	                    	sTitle = item.get("title");
	                    	
	                    	Log.v(getClass().getSimpleName(), "Permalink: " + sPermalink);
	                    	
	                    	Log.v(getClass().getSimpleName(), "Track Event: Songs, " + title);
			                myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Songs").setLabel(title).build());
	    					
	    					SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBarPlayer);
	    					// Reset so the seek bar does not keep the previous track's position
	    					// while the new one loads.
	    					seekBar.setProgress(0);
	                    	
							String url = item.get("media:url");
							
	                    	try {
								// A failure from the media service here gets its own "loading"
								// message, distinct from the "playing" message that the outer
								// catch shows.
								MediaPlayerService.getInstance().loadTrackURL(url);
								
	                    	} catch(final Exception e) {
								
								// The dialog is posted through runOnUiThread so it is built on the
								// UI thread; the return that follows skips attaching the control
								// handlers.
								activity.runOnUiThread(new Runnable() {
									public void run() {
	                            		AlertDialog.Builder builder;
	                        			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	                        		        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
	                        		    } else {
	                        		        builder = new AlertDialog.Builder(activity);
	                        		    }
		                            	builder	.setTitle("Error")
		    	                        		.setMessage("There was an error loading the specified track. Please try again later.")
		    	                        		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    	                        			public void onClick(DialogInterface dialog, int which) {
		    	                        		        collapseMiniPlayer();
		    	                        			}
		    	                        		})
		    	                        		.show();
	                            	
										loadingDialog.dismiss();
									}
								});
		                    		
	                    		e.printStackTrace();
	                    		return;
	                    	}
						} catch(OutOfMemoryError e) {
							
							// On running out of memory the dialog is shown directly, not posted,
							// and the method returns before any handlers are attached.
							AlertDialog.Builder builder;
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
						    } else {
						        builder = new AlertDialog.Builder(activity);
						    }
							builder .setTitle("Error")
					    			.setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
					    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    				public void onClick(DialogInterface dialog, int which) {
					    			        collapseMiniPlayer();
					    				}
					    			})
					    			.show();
							
							loadingDialog.dismiss();
							
							e.printStackTrace();
							return;
							
						} catch(final Exception e) {
							
							// Any other exception from the item, such as a parse error or a
							// missing value, shows the "playing" error on the UI thread and
							// returns.
							activity.runOnUiThread(new Runnable() {
			        			public void run() {
			                    		//Show Error Message
		                    			AlertDialog.Builder builder;
		                    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		                    		        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		                    		    } else {
		                    		        builder = new AlertDialog.Builder(activity);
		                    		    }
		                    			
		                        		builder	.setTitle("Error")
		                        				.setMessage("There was an error playing the specified track. Please try again later.")
		                        				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                        		    		public void onClick(DialogInterface dialog, int which) {
		                        		                collapseMiniPlayer();
		                        		            }
		                        				})
		                        				.show();
			                        		
			        					loadingDialog.dismiss();
			        					
			        				}
			                    });
							
							e.printStackTrace();
							return;
						}
						break;
					}
						
					// JSON track lists
					case 1:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:

						// Covers the JSON track types: the numbered AT_AUDIOMACK slots, the keyed
						// dictionary slot, the generic JSON feed and the default track array.
						try {
							if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
								// Reset mini player artwork
								ImageView miniPlayerAlbum = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
								miniPlayerAlbum.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_album));
							}
							
							JSONArray aTrackArray;
							JSONObject trackObject;
							
							// Each account type reads its own array. optJSONObject returns null
							// for an index outside the array, and a null trackObject then fails at
							// getString below, ending in the generic error dialog.
							if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} else {
									trackObject = null;
								}							
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK2) {

								aTrackArray = FeedAccount.getInstance().getAmTrackArray2();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} else {
									trackObject = null;
								}	
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK3) {

								aTrackArray = FeedAccount.getInstance().getAmTrackArray3();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} else {
									trackObject = null;
								}
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK4) {

								aTrackArray = FeedAccount.getInstance().getAmTrackArray4();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} else {
									trackObject = null;
								}
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK5) {

								aTrackArray = FeedAccount.getInstance().getAmTrackArray5();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} else {
									trackObject = null;
								}
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK_DICT) {

								// The dictionary slot is keyed by the player's JSON key, while the
								// generic JSON feed uses its feed URL as the key.
								aTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} else {
									trackObject = null;
								}
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_JSONFEED) {

								aTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} else {
									trackObject = null;
								}
							} else {
								
								// Any other type in this case reads getScTrackArray.
								aTrackArray = FeedAccount.getInstance().getScTrackArray();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} else {
									trackObject = null;
								}
							}

							String id = trackObject.getString("id");
							// A track that isDownloaded reports as saved skips the loading dialog,
							// since the code below tries its local file first.
							boolean bDownloaded = isDownloaded(id);
							
							if(!bDownloaded) {
								loadingDialog.show();
							}
							
							// A track_type of "1" marks a collection; without an embedded "tracks"
							// array it is passed to loadMixtapeSongs. Later branches choose
							// single-track or per-track playback by whether "tracks" is present at
							// that point.
							if(trackObject.has("track_type") && trackObject.getString("track_type").equalsIgnoreCase("1")) {
								if(!trackObject.has("tracks")) {
									loadMixtapeSongs(trackObject);
								}
							}
							
							String artworkURL = null;
							if(trackObject.has("artwork_url")) {
								artworkURL = trackObject.getString("artwork_url");
							}
							
							String trackId = trackObject.getString("id");
							
							ImageView albumImageView = (ImageView) activity.findViewById(R.id.albumImageView);
	                    	boolean bLocalCopy = false;
	                    	
							// Same cache lookup as the feed branch, keyed by the JSON id instead
							// of guid digits.
							File newFile = activity.getFileStreamPath(trackId + ".jpg");
	        				if(newFile.exists() == true) {
	        					
	        					FileInputStream in = null;
	    	                    try {   
	    	                    	in = new FileInputStream(newFile);
	    	                    	
	    	                    	Bitmap img = BitmapFactory.decodeStream(in);
	    	                    	albumImageView.setImageBitmap(img);
	    	                    	
	    	                    	if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
	                        			
	                        			// Set Mini Player Image
	                    				ImageView miniPlayerAlbum = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
	                    				miniPlayerAlbum.setImageBitmap(img);
	                    			}
	    	                    	bLocalCopy = true;
	    	                    } catch (OutOfMemoryError e) {
	    	                       
	    	                    	e.printStackTrace();
	    	                    	
	    	                    } catch (IOException e) {
	    	                    	
	    	                        e.printStackTrace();
	    	                    } finally {
	    	                        if (in != null) {
	    	                        	try {
	                                      in.close();
	                                  } catch (IOException e) {
	                                      e.printStackTrace();
	                                  }
	    	                        }
	    	                        
	    	                    }
	        				}
	    					
							if(bLocalCopy == false) {
	            				// When there is no usable artwork_url, the avatar of the first
	            				// track's user is used, even if another track is selected.
	            				// Unusable means absent, or the JSON null that getString renders
	            				// as "null".
	            				if(artworkURL == null || artworkURL.equals("null")) {
	            					JSONObject oUser = aTrackArray.getJSONObject(0).optJSONObject("user");
	            					artworkURL = (oUser != null) ? oUser.getString("avatar_url") : null;
	            				}
	                        
	            				if(artworkURL != null) {  
	            					if(activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
	            						artworkURL = artworkURL.replace("-large", "-crop");
	            					}

	            					Log.i(getClass().getSimpleName(), "Download Image: " + artworkURL);
	            					DownloadImageTask fetchImage = new DownloadImageTask(albumImageView, new DownloadImageTask.DownloadImageDelegate() {
	            						public void imageDownloadFinished(ImageView imgView, Bitmap img) {
	            	
	            							ImageView albumImageView = (ImageView) activity.findViewById(R.id.albumImageView);
	            							ViewGroup.LayoutParams params = albumImageView.getLayoutParams();
	            							params.height = albumImageView.getWidth();

	            							if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {

	            								// Set Mini Player Image
	            								ImageView miniPlayerAlbum = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
	            								miniPlayerAlbum.setImageBitmap(img);
	            							}
	            						}
	            					});

	            					fetchImage.execute(artworkURL);
	            				}
							}
							
							// The title stays empty when absent, and is still used as the
							// analytics label below.
							String title = "";
	                    	if(trackObject.has("title")) {
	                    		title = trackObject.getString("title");
	                    		
	                    		TextView titleTextView = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
	                        	titleTextView.setText(title);
	                		
	                    		if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {

	                    			TextView miniPlayerSongName = (TextView) activity.findViewById(R.id.miniPlayerSongName);
	                    			miniPlayerSongName.setText(title);
	                    		}
	                    	}

	                    	sArtist = "";
	                    	if(trackObject.has("artist")) {
	                    		sArtist = trackObject.getString("artist");
	                    	} else {
	                    		// With no "artist" key the app name is shown instead.
	                    		sArtist = activity.getResources().getString(R.string.app_name);
	                    	}

	                    	View tempView = activity.findViewById(R.id.artistTextViewPlayer);
							if(tempView != null) {
								TextView artistView = (TextView) tempView;
								artistView.setText(sArtist);
							}
							
	                    	if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {

	                    		TextView miniPlayerArtistName = (TextView) activity.findViewById(R.id.miniPlayerArtistName);
	                    		miniPlayerArtistName.setText(sArtist);
	                    	}

	                    	if(!activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {

	                    		// In the standard player the artist label is overwritten with
	                    		// musictitle, or app_name when that is empty. Since sArtist is
	                    		// reassigned, the related-songs search below uses this string too,
	                    		// while the mini player keeps the track's own artist.
	                    		sArtist = activity.getResources().getString(R.string.musictitle);
	                    		if(sArtist.equals("")) {
	                    			sArtist = activity.getResources().getString(R.string.app_name);
	                    		}
	                    		
	                    		TextView artistNameTextView = (TextView) activity.findViewById(R.id.artistTextViewPlayer);
	                    		artistNameTextView.setText(sArtist);
	                    		
	                    		// duration is in milliseconds, e.g. 245000 gives 245 s, shown as
	                    		// "4:05". A field whose key is absent is left as it is.
	                    		if(trackObject.has("duration")) {
	                    			int iDuration = trackObject.getInt("duration");
	                    			long seconds = (iDuration / 1000) % 60;
	                    			long minutes = (iDuration / 1000) / 60;

	                    			TextView timeLeft = (TextView) activity.findViewById(R.id.timeLeftTextView);
	                    			timeLeft.setText(minutes + ":" + ((seconds < 10) ? ("0" + seconds) : (seconds)));
	                    		}
	                    		
	                    		if(trackObject.has("created_at")) {
	                    			String createdDate = trackObject.getString("created_at");
	                    			// created_at is parsed as year/month/day, time and numeric zone,
	                    			// then shown as abbreviated month, day and year.
	                    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);
	                    			Date date = sdf.parse(createdDate);
	                    			String dateStr = DateFormat.format("MMM dd, yyyy", date).toString();
	                    		
	                    			TextView dateTextView = (TextView) activity.findViewById(R.id.dateTextView);
	                    			dateTextView.setText(dateStr);
	                    		}
	                    		
	                    		String desc = trackObject.has("description") ? trackObject.getString("description") : null;
	                    		
	                    		// getString renders JSON null as "null", so that text counts as no
	                    		// description.
	                    		if(desc != null && !desc.equals("null") && activity.findViewById(R.id.descTextView) != null) {
	                    			
	                    			Log.v(getClass().getSimpleName(), "Desc 4: " + desc);
	                        		
	                    			desc = desc.replace("\n", "<br/>");
	                    			
	                    			if(activity.getResources().getString(R.string.bDarkTheme).equals("Y")) {
	                        			
	                    				// The dark theme injects an inline style with a black
	                    				// background and white text, rather than the stylesheet
	                    				// link the feed branch uses.
	                    				desc = "<style>body, html {\tbackground: #000000; color:white;}</style>" + desc;
	                    			}
	                    			
	                    			WebView webView = (WebView) activity.findViewById(R.id.descTextView);
	                        		webView.setWebChromeClient(new WebChromeClient());
	                        		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	                        		webView.loadData(desc, "text/html; charset=UTF-8", null);
	                    		}
	                    		
	                    	}
	                    	
	                    	// Keys that are absent leave these fields holding values from an
	                    	// earlier track.
	                    	if(trackObject.has("permalink_url")) {
	                    		sPermalink = trackObject.getString("permalink_url");
	                    	}
	                    	
	                    	if(trackObject.has("title")) {
	                    		sTitle = trackObject.getString("title");
	                    	}

	                		if(trackObject.has("download_url")) {
	                			sDownloadURL = trackObject.getString("download_url");
	                		}
	                	
	                    	Log.v(getClass().getSimpleName(), "Track Event: Songs, " + title);
			                myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Songs").setLabel(title).build());

			                SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBarPlayer);
							seekBar.setProgress(0);
				        	
							// Display Artist's Songs
							if(activity.findViewById(R.id.layoutSearch) != null && activity.getResources().getString(R.string.bShowLayoutSearch).equals("Y")) {
	                        	LinearLayout layoutSearch = (LinearLayout) activity.findViewById(R.id.layoutSearch);
	                        	layoutSearch.removeAllViews();
	                        	
	                        	DisplayMetrics displaymetrics = new DisplayMetrics();
	                        	activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	                        	int screenWidth = displaymetrics.widthPixels;
	                        	// The leading spacer is a square whose side is 92% of a fifth of
	                        	// the screen width, e.g. 1080 px gives 216, then 198 px.
	                        	screenWidth = screenWidth / 5;
	                        	screenWidth = (int) (screenWidth * 0.92);
	                        	
	                        	LinearLayout spacerLayout = new LinearLayout(activity);
	            				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, screenWidth);
	            		        spacerLayout.setLayoutParams(params);
	                        	layoutSearch.addView(spacerLayout);
	                        	
	                        	String searchTerm = sArtist;
	                    		String searchId = trackObject.getString("id");
								// For the "search" key, the artist is cut at the first '-', e.g.
								// "Name - Song" searches for "Name". split returns at least one
								// element, so the first piece is always taken.
								if(FeedAccount.getInstance().getJsonKeyPlayer() != null && FeedAccount.getInstance().getJsonKeyPlayer().equalsIgnoreCase("search")) {
			                        String[] aSearch = sArtist.split("-");
									if(aSearch != null && aSearch.length > 0) {
										searchTerm = aSearch[0].trim();
									}
								}
								
								// A "trackid" field, when present, replaces the id passed to the
								// search.
								if(trackObject.has("trackid")) {
									searchId = trackObject.getString("trackid");
								}

	                        	// Searches music for the term, passing 50 and the search id;
	                        	// results come back through this object in its SearchTaskDelegate
	                        	// role.
	                        	SearchTask search = new SearchTask(this, activity, SearchTask.SearchType.ST_MUSIC, searchTerm, 50, searchId);
	            				search.execute("");
	                        }
							
							// A saved single track plays from Downloads/<package name>/<id>.mp3.
							// The break leaves the switch, so no stream is requested.
							if(bDownloaded) {

								if(!trackObject.has("tracks")) {

									// Try to play the local version of the song
									try {
										String downloadId = trackObject.getString("id");
										// An empty id skips the local attempt and falls through to
										// streaming.
										if(downloadId != null && !downloadId.equalsIgnoreCase("")) {
											currentTrackId = downloadId;
											
											File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
											String path = sdCard.getAbsolutePath() + "/"+activity.getPackageName()+"/"+downloadId+".mp3";
											
											File newFile2 = new File(path);
					        				// If the saved file is gone, the user picks deleteItem
					        				// or downloadAgain. The break still skips streaming,
					        				// so nothing is loaded until then.
					        				if(newFile2.exists() == true) {
					        					MediaPlayerService.getInstance().loadTrackURL(path);
					        					break;
					        				} else {

					        					AlertDialog.Builder builder;
					                			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					                		        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
					                		    } else {
					                		        builder = new AlertDialog.Builder(activity);
					                		    }

					        					builder	.setTitle("File Not Available")
			        									.setMessage("The local verison of this file is not available.")
							        					.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
							        		                public void onClick(DialogInterface dialog, int whichButton) {
							        		                	deleteItem();
							        		                }
							        		            })
							        		            .setNegativeButton("Download Again", new DialogInterface.OnClickListener() {
							        		                public void onClick(DialogInterface dialog, int whichButton) {
							        		                	downloadAgain();
							        		                }
							        		            })
							        		            .show();
					        					break;
					        				}

										}

									} catch(Exception e) {
										// Errors in the local attempt are only logged, and control
										// falls through to streaming.
										e.printStackTrace();
									}

								}
								
							}
							
	                    	// Start Playing Audio
	                    	if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK || 
									FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK2 || 
									FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK3 || 
									FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK4 || 
									FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK5 || 
									FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK_DICT) {

								// Without a "tracks" array the object is one track. Its id is
								// resolved to a stream by GetAudioMackStreamTask, whose result
								// returns through this object's delegate role, and the track
								// length is set to 1.
								if(!trackObject.has("tracks")) {

									if(trackObject.has("id")) {
										currentTrackId = trackObject.getString("id");

										// The stream task is built with the client id and secret
										// from string resources.
										GetAudioMackStreamTask streamTask = new GetAudioMackStreamTask(this, activity.getString(R.string.clientID_AM), activity.getString(R.string.clientSecret_AM));
										streamTask.execute(trackObject.getString("id"));
									}

									FeedAccount.getInstance().setTrackLength(1);

								} else {

									// For a collection, iTrack picks the element, e.g. iTrack 3
									// reads tracks[2]. An index past the end yields null, and
									// nothing is loaded.
									int iTrackIndex = iTrack - 1;

									JSONArray aTracks = trackObject.getJSONArray("tracks");
									JSONObject oTrack = null;
									if(aTracks != null) {
										oTrack = aTracks.optJSONObject(iTrackIndex);
									}
									
									// The collection size is recorded in FeedAccount as the track
									// length.
									FeedAccount.getInstance().setTrackLength(aTracks.length());

									if(oTrack != null) {
										if(oTrack.has("title")) {
											title = oTrack.getString("title");
				                    		
				                    		TextView titleTextView = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
				                        	titleTextView.setText(title);
				                		
				                    		if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {

				                    			TextView miniPlayerSongName = (TextView) activity.findViewById(R.id.miniPlayerSongName);
				                    			miniPlayerSongName.setText(title);
				                    		}
				                    	}
										
										// The song_id replaces currentTrackId, so the download
										// state and file name follow the individual song, not the
										// collection.
										if(oTrack.has("song_id")) {
											currentTrackId = oTrack.getString("song_id");
											bDownloaded = isDownloaded(currentTrackId);
											
											if(!bDownloaded) {
												loadingDialog.show();
											}
											
											// A saved song plays from its local file and breaks
											// out of the switch. If the file is missing or loading
											// it throws, the stream is requested instead.
											if(bDownloaded) {
												// Try to play the local version of the song
												try {
													
													File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
													
													String path = sdCard.getAbsolutePath() + "/"+activity.getPackageName()+"/"+currentTrackId+".mp3";
													File newFile2 = new File(path);
							        				if(newFile2.exists() == true) {
							        					MediaPlayerService.getInstance().loadTrackURL(path);
							        					break;
							        				}
							        				
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
											
											GetAudioMackStreamTask streamTask = new GetAudioMackStreamTask(this, activity.getString(R.string.clientID_AM), activity.getString(R.string.clientSecret_AM));
											streamTask.execute(currentTrackId);
										}

									}
								}

							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_JSONFEED) {
								String streamURL = trackObject.getString("streaming_url");

								// On QNX systems and for the one manufacturer checked, https is
								// rewritten to http before the stream URL is loaded.
								if(System.getProperty("os.name").equalsIgnoreCase("qnx") || Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
									streamURL = streamURL.replace("https://", "http://");
								}

								Log.i(getClass().getSimpleName(), "Load Track URL: " + streamURL);
								MediaPlayerService.getInstance().loadTrackURL(streamURL);
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_SOUNDCLOUD) {
								// A SoundCloud stream_url is resolved first, as on the player screen.
								new MusicPlayerActivity.SoundCloudAPIResolveTask(new MusicPlayerActivity.SoundCloudAPIResolveTask.SoundCloudAPIResolveStreamDelegate() {
									public void resolveResult(Stream result) {
										try {
											MediaPlayerService.getInstance().loadTrackURL(result.streamUrl);
										} catch (IOException e) {
											trackError(0, 0);
										}
									}
									public void resolveError(Exception err) {
										activity.runOnUiThread(new Runnable() {
											public void run() {
												trackError(0, 0);
											}
										});
									}
								}).execute(trackObject.getString("stream_url"));
							}

						} catch(OutOfMemoryError e) {
							
							AlertDialog.Builder builder;
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
						    } else {
						        builder = new AlertDialog.Builder(activity);
						    }
							builder .setTitle("Error")
					    			.setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
					    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    				public void onClick(DialogInterface dialog, int which) {
					    			        collapseMiniPlayer();
					    				}
					    			})
					    			.show();
							
							loadingDialog.dismiss();
							
							e.printStackTrace();
							return;
							
						} catch(final Exception e) {
							
							activity.runOnUiThread(new Runnable() {
			        			public void run() {
			                    	try {
			                    		//Show Error Message
			                    		AlertDialog.Builder builder;
			                			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			                		        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
			                		    } else {
			                		        builder = new AlertDialog.Builder(activity);
			                		    }
			                            builder	.setTitle("Error")
												.setMessage("There was an error playing the specified track. Please try again later.")
												.setPositiveButton("OK", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														collapseMiniPlayer();
													}
												})
												.show();
			                            
			        					loadingDialog.dismiss();
			                    	} catch(Exception e) {
										e.printStackTrace();
									}
			        				}
			                    });
							
							e.printStackTrace();
							return;
						}
						
						break;
						
					// Live stream
					case 4:

						// Live stream: the title, artwork and stream URL come from the radio
						// FeedAccount's parallel arrays, at that account's own selection index
						// rather than the music selection index.
						loadingDialog.show();
						
						//Play Stream
						try {
							// An out-of-range radio index throws here, and the outer catch shows
							// the stream error.
							sTitle = com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];
							
							TextView titleTextView = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
	                    	titleTextView.setText(sTitle);
							
							if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {

		                		TextView miniPlayerSongName = (TextView) activity.findViewById(R.id.miniPlayerSongName);
		                		miniPlayerSongName.setText(sTitle);
		                	}

							// The mini player's artist line also shows the stream title.
							if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {

	                    		TextView miniPlayerArtistName = (TextView) activity.findViewById(R.id.miniPlayerArtistName);
	                    		miniPlayerArtistName.setText(sTitle);
	                    	}

							String artworkURL = com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];
							// Only the large player shows artwork here: a bundled image goes in
							// first, then a download replaces it when the artwork entry is
							// non-empty.
							if(activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {

								ImageView albumImage = (ImageView) activity.findViewById(R.id.albumImageView);
								albumImage.setImageResource(R.drawable.listenlive_large);

								if(artworkURL.equalsIgnoreCase("")) {
									// No Default Image
								} else {
									Log.i(getClass().getSimpleName(), "Download Image: " + artworkURL);
									DownloadImageTask fetchImage = new DownloadImageTask((ImageView) activity.findViewById(R.id.albumImageView), new DownloadImageTask.DownloadImageDelegate()
									{
										public void imageDownloadFinished(ImageView imgView, Bitmap img)
										{
											ImageView albumImageView = (ImageView) activity.findViewById(R.id.albumImageView);
					    					ViewGroup.LayoutParams params = albumImageView.getLayoutParams();
					    					params.height = albumImageView.getWidth();
											
					    					if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
					    						
					    						// Set Mini Player Image
					    						ImageView miniPlayerAlbum = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
					    						miniPlayerAlbum.setImageBitmap(img);
					    					}
										}
									});
									fetchImage.execute(artworkURL);
								}
							}

							// For a live stream, the permalink is the app's site string.
							sPermalink = activity.getResources().getString(R.string.site);

	                    	titleTextView.setText(sTitle);

	                    	Log.v(getClass().getSimpleName(), "Permalink: " + sPermalink);
	                    	
	                    	// Logged as "Listen Live" with no label.
	                    	myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Listen Live").setLabel(null).build());

	                    	String url = com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];

	                    	try {
								// Metadata retrieval is switched on before the stream URL is
								// loaded.
								MediaPlayerService.getInstance().retreiveMetadata(true);
								MediaPlayerService.getInstance().loadTrackURL(url);

	                    	} catch(final Exception e) {
								
								activity.runOnUiThread(new Runnable() {
									public void run() {
										
										AlertDialog.Builder builder;
		                    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		                    		        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		                    		    } else {
		                    		        builder = new AlertDialog.Builder(activity);
		                    		    }
			                            builder	.setTitle("Error")
			    	                        		.setMessage("There was an error loading the stream. Please try again later.")
			    	                        		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    	                        			// Unlike the track errors, closing the stream error
			    	                        			// dialogs leaves the mini player open.
			    	                        			public void onClick(DialogInterface dialog, int which) {
			    	                        			}
			    	                        		})
			    	                        		.show();
	                            	
										loadingDialog.dismiss();
									}
								});
		                    		
	                    		e.printStackTrace();
	                    		return;
	                    	}

						} catch(OutOfMemoryError e) {
							
							AlertDialog.Builder builder;
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
						    } else {
						        builder = new AlertDialog.Builder(activity);
						    }
							builder .setTitle("Error")
					    			.setMessage("The memory on your phone is low so we can't load this stream right now.  Please close your app and try again.")
					    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    				public void onClick(DialogInterface dialog, int which) {
					    			        collapseMiniPlayer();
					    				}
					    			})
					    			.show();
							
							loadingDialog.dismiss();
							
							e.printStackTrace();
							return;
							
						} catch(final Exception e) {
							
							activity.runOnUiThread(new Runnable() {
			        			public void run() {
		                    		//Show Error Message
		                    		AlertDialog.Builder builder;
		                			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		                		        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		                		    } else {
		                		        builder = new AlertDialog.Builder(activity);
		                		    }
	                    			builder	.setTitle("Error")
	                            			.setMessage("There was an error playing the stream. Please try again later.")
	                            			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                            		    	public void onClick(DialogInterface dialog, int which) {
	                            		        	//nothing
	                            		        }
	                            			})
	                            			.show();
		                    	
		                    		loadingDialog.dismiss();
			        				}
			                    });
							
							e.printStackTrace();
							return;
						}
						break;
						
					// Mixcloud
					case 6: {
						
						// Widget branch: the selected object supplies the user name and slug that
						// form the embedded player's feed path.
						loadingDialog.show();
						
						String strUsername = "";
						String strKey = "";
						
						try {
							JSONArray mcTrackArray = FeedAccount.getInstance().getMcTrackArray();
							JSONObject trackObject = null;
							if(mcTrackArray != null) {
								trackObject = mcTrackArray.optJSONObject(selectionIndex);
							} 
							if(trackObject != null) {
								strUsername = trackObject.getJSONObject("user").getString("username");
								strKey = trackObject.getString("slug");
								
								sPermalink = trackObject.getString("permalink_url");
								sTitle = trackObject.getString("name");
							}

							Log.v(getClass().getSimpleName(), "Track Event: Songs, " + sTitle);
			                myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Songs").setLabel(sTitle).build());
		                	
						} catch (JSONException e) {
							// A JSON error is only logged. The user name and key then stay empty,
							// and the widget is still built with them.
							e.printStackTrace();
						}
						
				        // When offline, the error dialog and the retry button are shown on the UI
				        // thread, and the break skips building the widget.
				        if(!Connectivity.isNetworkOnline(activity)) {
				        	
				        	activity.runOnUiThread(new Runnable() {
	                            public void run() {
	                            		AlertDialog.Builder builder;
	                            		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	                            	        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
	                            	    } else {
	                            	        builder = new AlertDialog.Builder(activity);
	                            	    }
	                            		builder	.setTitle("Error")
	                            				.setMessage("No Internet Connection. Please try again later.")
	                            				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                            		         public void onClick(DialogInterface dialog, int which) { }
	                            		     	})
	                            			.show();
										loadingDialog.dismiss();
										
										Button retryButton = (Button) activity.findViewById(R.id.retryButton);
										retryButton.setVisibility(View.VISIBLE);
	                            }
	                        });
				        	
				        	break;
				        }
				        
					   	DisplayMetrics displaymetrics = new DisplayMetrics();
						activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
						final int height = displaymetrics.heightPixels;
						final int width = displaymetrics.widthPixels;
						final float density = displaymetrics.density;

						// Pixels are converted to density-independent units for the viewport
						// width, e.g. 1080 px at density 2.75 gives 392.
						int nHeight = (int) (height / density);
						int nWidth = (int) (width / density);
						
						Log.i(getClass().getSimpleName(), "Width = " + nWidth + ". Height = " + nHeight);
												
						// The page removes margins and overflow and stretches a single iframe over
						// the whole view. The user name and slug are inserted into its URL-encoded
						// feed parameter.
						String strMixcloud = "<html>" +
												"<head>" +
												"<style>" +
													"*{margin:0;padding:0} " +
													"html, body {height:100%;width:100%;overflow:hidden} " +
													"table {height:100%;width:100%;table-layout:static;border-collapse:collapse} " +
													"iframe {height:100%;width:100%} " +
													".header {border-bottom:1px solid #000} " +
													".content {height:100%}" +
												"</style>" +
												"<meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = " + nWidth + "\"/>" +
												"</head>" +
												"<body style=\"background:#000000;margin-top:0px;margin-left:0px\">" +
													"<center>" +
														"<iframe src=\"https://www.mixcloud.com/widget/iframe/?embed_type=widget_standard&amp;embed_uuid=8b23e775-7fe3-4777-ad59-c92b3098b777&amp;feed=https%3A%2F%2Fwww.mixcloud.com%2F" + strUsername + "%2F" + strKey + "%2F&amp;hide_cover=0&amp;hide_tracklist=0&amp;replace=0\" frameborder=\"0\"></iframe>" +
													"</center>" +
												"</body>" +
											"</html>";
							
						// Copied into a final local so the client callback below can open the
						// permalink.
						final String strMixcloudURL = sPermalink;
						
						mWebMixcloud = (WebView) activity.findViewById(R.id.webView);
						mWebMixcloud.setWebViewClient(new WebViewClient() {
							
							@Override
				            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
								// On an SSL error, the permalink is opened through an external
								// ACTION_VIEW intent and the page load is cancelled.
								Intent i = new Intent(Intent.ACTION_VIEW);
						        i.setData(Uri.parse(strMixcloudURL));
						        activity.startActivity(i);
				                handler.cancel();
				            }
							
							@Override
				            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				                Log.i(getClass().getSimpleName(), "onErrorReceived (" + failingUrl + "): " + description);
				            }
				        });
						
						mWebMixcloud.setWebChromeClient(new WebChromeClient() {
							@Override
							public void onProgressChanged(WebView view, int newProgress){
							      Log.i(getClass().getSimpleName(), "Progress Loading: " + newProgress);
							      // The loading dialog closes only when the page reports full
							      // progress.
							      if(newProgress == 100) {
							    	  loadingDialog.dismiss();
							      }
							} 
						});
						
						// JavaScript and DOM storage are turned on for the widget page, and the
						// vertical scroll bar is hidden.
						mWebMixcloud.getSettings().setJavaScriptEnabled(true);			
						mWebMixcloud.setVerticalScrollBarEnabled(false);
						mWebMixcloud.getSettings().setDefaultTextEncodingName("utf-8");
						mWebMixcloud.getSettings().setDomStorageEnabled(true);
						mWebMixcloud.getSettings().setAllowUniversalAccessFromFileURLs(true);
						
						// The HTML string is loaded with an empty base URL.
						mWebMixcloud.loadDataWithBaseURL("", strMixcloud, "text/html", "utf-8", null);
						break;
					}
						
					default:
						break;
				}
			}
			
			// Play Button
			if(FeedAccount.getInstance().getAcctTypePlayer() != AccountType.AT_MIXCLOUD) {
				
				// Native controls are wired for every type except the widget.
				ImageButton playPauseButton = (ImageButton) activity.findViewById(R.id.playPauseButton);
				playPauseButton.setOnClickListener(new View.OnClickListener() {
		        	
					public void onClick(View view) {
						
						// A stopped live stream restarts through a full reload rather than
						// resuming. For other types, an unprepared player also triggers a reload;
						// otherwise play and pause toggle.
						if(mFeedType == AccountType.AT_LISTENLIVE && !MediaPlayerService.getInstance().getMediaPlayer().isPlaying()) {
	                		//Start LiveStream Again
	                	   loadCurrentTrack();
	                	} else {
	                		
	                		Log.i(getClass().getSimpleName(), "isPrepared: " + MediaPlayerService.getInstance().isPrepared());
	                		if(MediaPlayerService.getInstance().isPrepared()) {
								MediaPlayerService.getInstance().togglePlayPause();
	                		} else {
	                			loadCurrentTrack();
	                		}
	                	}
					}
				});
				
				// The larger top frame, when present, forwards taps to the play button so both act
				// the same.
				RelativeLayout playPauseButtonTop = (RelativeLayout) activity.findViewById(R.id.btnTopFrame);
				
				if(playPauseButtonTop != null) {
					playPauseButtonTop.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							ImageButton playPauseButton = (ImageButton) activity.findViewById(R.id.playPauseButton);
							playPauseButton.callOnClick();
						}
					});
				}
				
				// Live streams get no next, previous, repeat or buy controls.
				if(FeedAccount.getInstance().getAcctTypePlayer() != AccountType.AT_LISTENLIVE) {
					
					// Fowards Button
					ImageButton nextButton = (ImageButton) activity.findViewById(R.id.fowardButton);
					nextButton.setOnClickListener(new View.OnClickListener() {
			        	
						public void onClick(View view) {
							
							// The forward button sets bIgnoreRepeat before calling nextTrack; the
							// previous button leaves it alone.
							bIgnoreRepeat = true;
							nextTrack();
						}
					});
					
					// Backwards Button
					ImageButton previousButton = (ImageButton) activity.findViewById(R.id.backwardButton);
					previousButton.setOnClickListener(new View.OnClickListener() {
			        	
						public void onClick(View view) {
							
							previousTrack();
						}
					});
					
					//Repeat Button
					ImageButton repeatButton = (ImageButton) activity.findViewById(R.id.repeatButton);
					repeatButton.setOnClickListener(new View.OnClickListener() {
			        	
						public void onClick(View view) {
							
							// repeat is static, so toggling it affects every instance. The icon
							// shows the new state, and updatePreviousForwardButtons is called
							// afterwards.
							repeat = !repeat;
							
							if(repeat) {
								ImageButton repeatButton = (ImageButton) activity.findViewById(R.id.repeatButton);
								repeatButton.setImageResource(R.drawable.repeat);
							} else {
								ImageButton repeatButton = (ImageButton) activity.findViewById(R.id.repeatButton);
								repeatButton.setImageResource(R.drawable.repeat_default);
							}
							
							updatePreviousForwardButtons();
						}
					});
					
					// bEnabled means a buy link applies and bEnabled2 that download or delete
					// applies; bDownloaded chooses delete over download.
					boolean bEnabled = false;
					boolean bEnabled2 = false;
					boolean bDownloadable = false;
					boolean bDownloaded = false;
					
					// When saving is allowed the buy path is never taken, and the download or
					// delete option is offered instead.
					boolean bAllowSaved = activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y");
					
					if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_SOUNDCLOUD || 
							FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK || 
							FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK2 || 
							FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK3 || 
							FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK4 || 
							FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK5 || 
							FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK_DICT) {

						try {
							
							String strBuyLink = null;
							
							JSONArray aTrackArray;
							JSONObject trackObject = null;
							
							// AT_AUDIOMACK-style objects use "buy_link" and a non-empty
							// "download_url"; the default array uses "purchase_url" and a boolean
							// "downloadable".
							if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} 
								
								if(trackObject != null) {
									
									if(trackObject.has("buy_link")) {
										strBuyLink = trackObject.getString("buy_link");
									}
									
									if(trackObject.has("download_url")) {
										if(trackObject.getString("download_url").equalsIgnoreCase("")) {
											bDownloadable = false;
										} else {
											bDownloadable = true;
										}
									}
								}
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK2) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray2();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} 
								
								if(trackObject != null) {
									
									if(trackObject.has("buy_link")) {
										strBuyLink = trackObject.getString("buy_link");
									}
									
									if(trackObject.has("download_url")) {
										if(trackObject.getString("download_url").equalsIgnoreCase("")) {
											bDownloadable = false;
										} else {
											bDownloadable = true;
										}
									}
								}
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK3) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray3();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} 
								
								if(trackObject != null) {
									
									if(trackObject.has("buy_link")) {
										strBuyLink = trackObject.getString("buy_link");
									}
									
									if(trackObject.has("download_url")) {
										if(trackObject.getString("download_url").equalsIgnoreCase("")) {
											bDownloadable = false;
										} else {
											bDownloadable = true;
										}
									}
								}
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK4) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray4();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} 
								
								if(trackObject != null) {
									
									if(trackObject.has("buy_link")) {
										strBuyLink = trackObject.getString("buy_link");
									}
									
									if(trackObject.has("download_url")) {
										if(trackObject.getString("download_url").equalsIgnoreCase("")) {
											bDownloadable = false;
										} else {
											bDownloadable = true;
										}
									}
								}
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK5) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray5();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} 
								
								if(trackObject != null) {
									
									if(trackObject.has("buy_link")) {
										strBuyLink = trackObject.getString("buy_link");
									}
									
									if(trackObject.has("download_url")) {
										if(trackObject.getString("download_url").equalsIgnoreCase("")) {
											bDownloadable = false;
										} else {
											bDownloadable = true;
										}
									}
								}
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK_DICT) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} 
								
								if(trackObject != null) {
									
									if(trackObject.has("buy_link")) {
										strBuyLink = trackObject.getString("buy_link");
									}
									
									if(trackObject.has("download_url")) {
										if(trackObject.getString("download_url").equalsIgnoreCase("")) {
											bDownloadable = false;
										} else {
											bDownloadable = true;
										}
									}
								}
							} else {
								
								aTrackArray = FeedAccount.getInstance().getScTrackArray();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} 
								
								if(trackObject != null) {
									
									if(trackObject.has("purchase_url")) {
										strBuyLink = trackObject.getString("purchase_url");
									}
									
									if(trackObject.has("downloadable")) {
										bDownloadable = trackObject.getBoolean("downloadable");
									}
								}
							}
							
							final String purchaseURL = strBuyLink;
							
							// A purchase link longer than four characters wins when saving is not
							// allowed; otherwise the download rule applies.
							if(purchaseURL != null && purchaseURL.length() > 4 && bAllowSaved == false) {
							
								bEnabled = true;
								
								// Either a text button or an image button can carry the action,
								// whichever the layout defines.
								View vBuy = activity.findViewById(R.id.buyDownloadButton);
								if(vBuy == null) {
									vBuy = activity.findViewById(R.id.buyDownloadImageButton);
								}
								if(vBuy != null) {
									vBuy.setOnClickListener(new View.OnClickListener() {
							        	
										public void onClick(View view) {
											
											String strPurchaseFinal = purchaseURL;
											
											Log.v(getClass().getSimpleName(), "Purchase URL: " + purchaseURL);
											
											// Links on the two recognized store hosts get tracking
											// parameters. When a '?' exists, the parameter goes
											// after it, and String.replace changes every '?', e.g.
											// "a?b=1" becomes "a?at=...&b=1". Otherwise the
											// parameter is appended, and a link that already has
											// tag= is left as it is.
											if(strPurchaseFinal.contains("itunes.apple.com")) {
												if(strPurchaseFinal.contains("?")) {
													strPurchaseFinal = strPurchaseFinal.replace("?", "?at=ITUNES_AFFILIATE_TOKEN&");
												} else {
													strPurchaseFinal += "?at=ITUNES_AFFILIATE_TOKEN";
												}
											} else if(strPurchaseFinal.contains("amazon.com")) {
												if(strPurchaseFinal.contains("?")) {
													if(strPurchaseFinal.contains("tag=")) {
														// Do nothing, tag already set
													} else {
														strPurchaseFinal = strPurchaseFinal.replace("?", "?tag=AMAZON_ASSOCIATE_TAG&");
													}											
												} else {
													strPurchaseFinal += "?linkCode=as2&tag=AMAZON_ASSOCIATE_TAG";
												}
											}
											
											Intent i = new Intent(Intent.ACTION_VIEW);
									        i.setData(Uri.parse(strPurchaseFinal));
									        activity.startActivity(i);
									        
									        Log.v(getClass().getSimpleName(), "Track Event: Buy Song, " + strPurchaseFinal);
							                myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Buy Song").setLabel(strPurchaseFinal).build());
										}
									});
								}
							} else {
								if(bDownloadable || bAllowSaved) {
									
									bEnabled2 = true;
									
									View vBuy = activity.findViewById(R.id.buyDownloadButton);
									if(vBuy == null) {
										vBuy = activity.findViewById(R.id.buyDownloadImageButton);
									}
									if(vBuy != null) {

										// currentTrackId comes from the load above, so the delete
										// or download choice is fixed when the handler is
										// attached.
										bDownloaded = isDownloaded(currentTrackId);

										if(bDownloaded) {
											// Set Delete
											vBuy.setOnClickListener(new View.OnClickListener() {

												public void onClick(View view) {

													promptDelete();
												}
											});

										} else {

											// Set Download
											vBuy.setOnClickListener(new View.OnClickListener() {

												public void onClick(View view) {

													downloadSong();
												}
											});
										}
									}

								}
							}
						} catch(Exception e) {
							// Any failure here turns off the download option, while bEnabled keeps
							// whatever value it had already.
							e.printStackTrace();
							bEnabled2 = false;
						}
						
					} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_MUSICFEED || FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_MUSICFEED2) {
						
						List<Map<String, String>> feedItems;
						if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_MUSICFEED2) {
							feedItems = FeedAccount.getInstance().getFeedItems2();
						} else {
							feedItems = FeedAccount.getInstance().getFeedItems();
						}
						
						Map<String, String> item = feedItems.get(selectionIndex);
						
						try {
							// RSS items carry "purchase:href" and "download:url", and the same
							// buy-first rule applies to them.
							final String purchaseURL = item.get("purchase:href");
							final String downloadURL = item.get("download:url");
							
							if((purchaseURL != null && purchaseURL.length() > 4) && bAllowSaved == false) {
							
								bEnabled = true;
								
								Button buyButton = (Button) activity.findViewById(R.id.buyDownloadButton);
								buyButton.setOnClickListener(new View.OnClickListener() {
						        	
									public void onClick(View view) {
										
										Intent i = new Intent(Intent.ACTION_VIEW);
								        i.setData(Uri.parse(purchaseURL));
								        activity.startActivity(i);
								        
								        Log.v(getClass().getSimpleName(), "Track Event: Buy Song, " + purchaseURL);
						                myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Buy Song").setLabel(purchaseURL).build());
									}
								});
							} else {
								if((downloadURL != null && !downloadURL.equals("")) || bAllowSaved) {
									
									bEnabled2 = true;

									bDownloaded = isDownloaded(currentTrackId);

									Button buyButton = (Button) activity.findViewById(R.id.buyDownloadButton);
									buyButton.setOnClickListener(new View.OnClickListener() {

										public void onClick(View view) {

											// This handler re-checks the download state on every
											// tap, so it switches between delete and download
											// without a reload.
											boolean bDownloaded = isDownloaded(currentTrackId);

											if(bDownloaded) {
												// Set Delete
												promptDelete();
											} else {
												downloadSong();
											}
										}
									});
								}
							}
						} catch(Exception e) {
							bEnabled2 = false;
						}
					}

					// The text button reads Buy, Download or Delete. With nothing available it is
					// hidden and the title may use four lines instead of two.
					Button btnBuy = (Button) activity.findViewById(R.id.buyDownloadButton);
					if(btnBuy != null) {
						btnBuy.setText((bEnabled) ? "Buy" : "Download");
						if(bEnabled == false && bEnabled2 == false) {
							TextView titleTextView = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
							titleTextView.setMaxLines(4);

							btnBuy.setVisibility(View.GONE);
						} else {
							if(bDownloaded) {
								btnBuy.setText("Delete");
							}
							TextView titleTextView = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
							titleTextView.setMaxLines(2);

							btnBuy.setVisibility(View.VISIBLE);
						}
					}
					
					View viewBtnBuy = activity.findViewById(R.id.buyDownloadImageButton);
					if(viewBtnBuy != null) {
						ImageButton imgBtnBuy = (ImageButton) viewBtnBuy;
						// The image button shows, in priority order, buy, trash, download, and
						// otherwise a blank image.
						if(bEnabled) {
							imgBtnBuy.setImageResource(R.drawable.buy_default);
						} else {
							if(bDownloaded) {
								imgBtnBuy.setImageResource(R.drawable.trash_default);
							} else {
								if(bEnabled2) {
									imgBtnBuy.setImageResource(R.drawable.download_default);
								} else {
									imgBtnBuy.setImageResource(R.drawable.blank_image);
								}
							}
						}
					}
					
					if(FeedAccount.getInstance().getAcctTypePlayer() != AccountType.AT_LISTENLIVE) {
						// The navigation buttons are refreshed last, after the buy state has been
						// set.
						updatePreviousForwardButtons();
					}
				}
			}
		}

	}



	/*
	 * Connects playback, search and download callbacks to the views of one BVActivity, with shared
	 * player state kept in the FeedAccount singleton. Search results become up to five clickable
	 * thumbnails. Empty slots are filled with the tracks that follow the current selection. A click
	 * writes that selection into FeedAccount under the "search_player" key and calls loadCurrentTrack.
	 * When playback starts, the code swaps the play and pause icons, posts an ongoing notification and
	 * installs a seek-bar listener. Pausing swaps the icons back and removes the notification.
	 *
	 * One object is the delegate for the media service, the search task, the stream task and the file
	 * download task, so all their callbacks read and write the same fields and the same activity.
	 */

	@Override
	public void searchMusicComplete(JSONArray tracks, final String searchTerm) {
		if (tracks != null) {
			LinearLayout layoutSearch = (LinearLayout) activity.findViewById(R.id.layoutSearch);
			// The row is cleared first so that repeated searches replace the thumbnails instead of
			// stacking them.
			layoutSearch.removeAllViews();

			// i is declared outside both loops so that the fill loop below starts at the first
			// slot the search results did not use.
			int i = 0;

			if (sExtraOrigin.equalsIgnoreCase("SavedActivity") && Connectivity.isNetworkOnline(activity)) {

				// i counts positions checked, not thumbnails added, so a result without "id" or
				// "artwork_url" still uses up one of the five slots.
				for (i = 0; (i < tracks.length()) && (i < 5); i++) {
					try {
						JSONObject track = tracks.getJSONObject(i);

						if (track.has("id") && track.has("artwork_url")) {
							addThumbnail(track, i, tracks);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			} else {
				// Replacing the results with an empty array leaves i at 0. The fill loop then
				// supplies all five slots, and the duplicate check starts from an empty list.
				tracks = new JSONArray();
			}

			// Fill the remaining thumbnail slots with the tracks following the current one
			if (i < 5) {

				// The index is incremented before each read, so the current track is skipped at
				// first: with selection 3 in a list of 10, the slots take indexes 4, 5, 6, 7 and
				// 8.
				int iIndex = FeedAccount.getInstance().getSelectionIndexPlayer();

				JSONArray aCurrentTracks = getCurrentTrackArray();

				if (aCurrentTracks != null) {

					for (; i < 5; i++) {

						iIndex++;

						try {

							// Wraps to the start of the list: when the selection is 9 in a list of
							// 10, the increment gives 10, which is reset to 0.
							if (iIndex >= aCurrentTracks.length())
								iIndex = 0;

							JSONObject track = aCurrentTracks.getJSONObject(iIndex);

							// Stops short lists from repeating after the wrap: with three tracks
							// and selection 0, the indexes read are 1, 2, 0, 1, 2, and only the
							// first three are added.
							if (track.has("id") && track.has("artwork_url") && (!isTrackIncluded(track, tracks))) {
								// The track is appended before the thumbnail is built, so the
								// position passed to addThumbnail is exactly where the click
								// handler will find it in the array it stores.
								tracks.put(track);

								addThumbnail(track, tracks.length() - 1, tracks);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Compares "id" values without regard to case. Null arguments, or a JSON error anywhere during
	 * the scan, end the check with false.
	 */
	public boolean isTrackIncluded(JSONObject track, JSONArray tracksAdded) {

		try {
			if ((track != null) && (tracksAdded != null) ) {

				String sId = track.getString("id");

				if (sId != null) {

					for (int i = 0; i < tracksAdded.length(); i++) {

						JSONObject trackAdded = tracksAdded.getJSONObject(i);

						if ((trackAdded != null) && (sId.equalsIgnoreCase(trackAdded.getString("id")))) {
							return true;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Builds one thumbnail, appends it to layoutSearch and captures i and aTracks for the click
	 * handler.
	 */
	private void addThumbnail(JSONObject track, final int i, final JSONArray aTracks) {
		try {
			String strImage = track.getString("artwork_url");

			// Get screen width to calculate thumbnails widths & padding
			DisplayMetrics displaymetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int iScreenWidth = displaymetrics.widthPixels;
			// Each of the five slots gets a fifth of the screen width, split 8% to padding and 92%
			// to the image: a 1080 px screen gives 216 per slot, 17 px of padding and a 198 px
			// image.
			int iThumbnailWidth = iScreenWidth / 5;
			int iPaddingWidth = (int) (iThumbnailWidth * 0.08);
			iThumbnailWidth = (int) (iThumbnailWidth * 0.92);

			Log.i(this.getClass().getSimpleName(), "Screen Width: " + iScreenWidth);
			Log.i(this.getClass().getSimpleName(), "Thumbnail Image Width: " + iThumbnailWidth);
			Log.i(this.getClass().getSimpleName(), "Thumbnail Padding Width: " + iPaddingWidth);

			ImageView imageView = new ImageView(activity);
			final String trackId = track.getString("id");
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(iThumbnailWidth, iThumbnailWidth);
			imageView.setLayoutParams(layoutParams);
			imageView.setPadding(iPaddingWidth, 0, iPaddingWidth, 0);
			// The default album art stays in place until a cached file or a download replaces it.
			imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_album));
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(this.getClass().getSimpleName(),"Image Clicked: " + trackId);

					// The selection is written to both the browse fields and the player fields
					// under "search_player" with type AT_AUDIOMACK_DICT. That way
					// getCurrentTrackArray and trackStartedPlaying resolve to aTracks at position
					// i, and this must happen before loadCurrentTrack.
					FeedAccount.getInstance().setJsonKey("search_player");
					FeedAccount.getInstance().setAmTrackArrayDict("search_player", aTracks);
					FeedAccount.getInstance().setSelectionIndex(i);
					FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);

					FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
					FeedAccount.getInstance().setSelectionIndexPlayer(i);
					FeedAccount.getInstance().setJsonKeyPlayer("search_player");

					bNextTrack = true;

					iTrack = 1;
					FeedAccount.getInstance().setTrackIndex(iTrack);

					loadCurrentTrack();

				}
			});

			LinearLayout layoutSearch = (LinearLayout) activity.findViewById(R.id.layoutSearch);
			layoutSearch.addView(imageView);

			boolean bImageFound = false;

			// The cache file is named after the track id plus ".jpg" in the app's private files
			// directory.
			File file = activity.getFileStreamPath(trackId + ".jpg");

			if (file.exists()) {
				FileInputStream fin = null;

				try {
					fin = new FileInputStream(file);
					Bitmap img = BitmapFactory.decodeStream(fin);
					imageView.setImageBitmap(img);
					bImageFound = true;
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// The stream is closed in finally, whether or not decoding succeeded.
					if (fin != null)
						try {
							fin.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
			if (! bImageFound) {
				// The task is handed the ImageView itself. The completion callback here is empty,
				// so this class does nothing further once the download ends.
				new DownloadImageTask(
						imageView, new DownloadImageTask.DownloadImageDelegate() {
					@Override
					public void imageDownloadFinished(ImageView imgView, Bitmap img) {

					}

				}).execute(strImage);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Maps the player's account type to its track list. AT_AUDIOMACK_DICT looks the list up by the
	 * player's JSON key, while AT_JSONFEED looks it up by the feed URL. Every other type,
	 * such as live, YouTube or podcast, returns null.
	 */
	private JSONArray getCurrentTrackArray() {

		JSONArray aTracks = null;

		switch (FeedAccount.getInstance().getAcctTypePlayer()) {

			case AT_SOUNDCLOUD:
				aTracks = FeedAccount.getInstance().getScTrackArray();
				break;
			case AT_AUDIOMACK:
				aTracks = FeedAccount.getInstance().getAmTrackArray();
				break;
			case AT_AUDIOMACK2:
				aTracks = FeedAccount.getInstance().getAmTrackArray2();
				break;
			case AT_AUDIOMACK3:
				aTracks = FeedAccount.getInstance().getAmTrackArray3();
				break;
			case AT_AUDIOMACK4:
				aTracks = FeedAccount.getInstance().getAmTrackArray4();
				break;
			case AT_AUDIOMACK5:
				aTracks = FeedAccount.getInstance().getAmTrackArray5();
				break;
			case AT_AUDIOMACK_DICT:
				aTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());
				break;
			case AT_JSONFEED:
				aTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
				break;
			default:
				break;
		}

		return  aTracks;
	}

	@Override
	public void searchVideosComplete(JSONArray jaVideos, String searchTerm) {

	}

	@Override
	public void trackStartedLoading() {

	}

	@Override
	public void trackStartedPlaying() {

		Log.i(this.getClass().getSimpleName(), "trackStatedPlaying()");

		loadingDialog.dismiss();
		ImageButton playButton = (ImageButton) activity.findViewById(R.id.playPauseButton);

		if (playButton != null) {
			// The string resource bMusicPlayerLarge equal to "Y" selects the circular icons used
			// by the large player layout. Any other value selects the flat icons.
			if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {

				playButton.setImageResource(R.drawable.pause_flat_circle);

			} else {

				playButton.setImageResource(R.drawable.pause_flat);
			}
		}

		if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			PlayPauseView pausePlayButton = (PlayPauseView) activity.findViewById(R.id.bottombar_play);
			pausePlayButton.Play();
		}

		String sTitle = "";
		boolean bDefaultTitle = false;

		// For the JSON-backed types, a missing array or an out-of-range index makes optJSONObject
		// return null. The getString call then throws, and the catch sets bDefaultTitle, which
		// suppresses the notification. A track without "title" has the same effect.
		switch (FeedAccount.getInstance().getAcctTypePlayer()) {

				case AT_SOUNDCLOUD:

				try {

					JSONArray scTracks = FeedAccount.getInstance().getScTrackArray();

					JSONObject track = null;

					if (scTracks != null) {
						track = scTracks.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
					}

					sTitle = track.getString("title");

				} catch (Exception e) {

					bDefaultTitle = true;
				}

				break;

				case AT_AUDIOMACK:

				try {
					JSONArray amTracks = FeedAccount.getInstance().getAmTrackArray();

					JSONObject track = null;

					if (amTracks != null) {
						track = amTracks.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
					}

					sTitle = track.getString("title");

				} catch (Exception e) {

					bDefaultTitle = true;
				}

				break;

			case AT_AUDIOMACK2:

				try {
					JSONArray amTracks = FeedAccount.getInstance().getAmTrackArray2();

					JSONObject track = null;

					if (amTracks != null) {
						track = amTracks.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
					}

					sTitle = track.getString("title");

				} catch (Exception e) {

					bDefaultTitle = true;
				}

				break;
			case AT_AUDIOMACK3:

				try {
					JSONArray amTracks = FeedAccount.getInstance().getAmTrackArray3();

					JSONObject track = null;

					if (amTracks != null) {
						track = amTracks.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
					}

					sTitle = track.getString("title");

				} catch (Exception e) {

					bDefaultTitle = true;
				}

				break;
			case AT_AUDIOMACK4:

				try {
					JSONArray amTracks = FeedAccount.getInstance().getAmTrackArray4();

					JSONObject track = null;

					if (amTracks != null) {
						track = amTracks.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
					}

					sTitle = track.getString("title");

				} catch (Exception e) {

					bDefaultTitle = true;
				}
				break;
			case AT_AUDIOMACK5:

				try {
					JSONArray amTracks = FeedAccount.getInstance().getAmTrackArray5();

					JSONObject track = null;

					if (amTracks != null) {
						track = amTracks.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
					}

					sTitle = track.getString("title");

				} catch (Exception e) {

					bDefaultTitle = true;
				}

				break;

			case AT_AUDIOMACK_DICT:

				try {
					JSONArray amTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());

					JSONObject track = null;

					if (amTracks != null) {
						track = amTracks.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
					}

					sTitle = track.getString("title");

				} catch (Exception e) {

					bDefaultTitle = true;
				}

				break;

			case AT_JSONFEED:

				try {
					JSONArray amTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());

					JSONObject track = null;

					if (amTracks != null) {
						track = amTracks.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
					}

					sTitle = track.getString("title");

				} catch (Exception e) {

					bDefaultTitle = true;
				}

				break;

			// List-based sources read "title" from the map at the player's selection index. Unlike
			// the JSON cases, there is no catch around these reads.
			case AT_MUSICFEED:

				List<Map<String, String>> items = FeedAccount.getInstance()
						.getFeedItems();

				Map<String, String> currentTrack = items.get(FeedAccount
						.getInstance().getSelectionIndexPlayer());

				sTitle = currentTrack.get("title");

				break;


			case AT_BLOGTALK:

				List<Map<String, String>> items2 = FeedAccount.getInstance()
						.getFeedItems();

				Map<String, String> currentTrack2 = items2.get(FeedAccount
						.getInstance().getSelectionIndexPlayer());

				sTitle = currentTrack2.get("title");

				break;

			case AT_LISTENLIVE:
				// Reuses whatever title the player view is already showing.
				TextView textTitleView = (TextView) activity.findViewById(R.id.titleTextViewPlayer);

				if (textTitleView != null) {
					sTitle = (String) textTitleView.getText();
				} else {
					sTitle = this.sTitle;
				}
				break;

				case AT_MUSICFEED2:

				List<Map<String, String>> items3 = FeedAccount.getInstance()
						.getFeedItems2();

				Map<String, String> currentTrack3 = items3.get(FeedAccount
						.getInstance().getSelectionIndexPlayer());

				sTitle = currentTrack3.get("title");

				break;

				case AT_MIXCLOUD:

				// Mixes always use this fixed title.
				sTitle = "Mixes";

				break;

			default:
				break;
		}

		Log.i(this.getClass().getSimpleName(), "Track Duration: " + MediaPlayerService.getInstance()
				.getMediaPlayer().getDuration());

		updateDuration(MediaPlayerService.getInstance().getMediaPlayer().getDuration());

		// Only the JSON cases can set bDefaultTitle, so the other types always reach the
		// notification step.
		if (! bDefaultTitle) {

			ImageView imgView = (ImageView) activity.findViewById(R.id.albumImageView);

			// With no album view the method returns here, which also skips updateSeekBarProgress
			// and the seek-bar listener below.
			if (imgView==null)
				return;
			Bitmap bitmap = ((BitmapDrawable) imgView.getDrawable()).getBitmap();

			if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {

				// The large player's art is scaled to 100x100 before it is used as the
				// notification's large icon.
				bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
			}

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					activity).setSmallIcon(R.drawable.ic_launcher)
					.setLargeIcon(bitmap).setContentTitle(sTitle)
					.setContentText(activity.getResources().getString(R.string.app_name))
					.setOngoing(true);

			Intent notificationIntent = new Intent(activity,
					MainActivity.class);

			// The MAIN action and LAUNCHER category match a start from the home screen, so tapping
			// the notification opens MainActivity that way.
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent contentIntent = PendingIntent.getActivity(activity, 0,
					notificationIntent, 0);

			mBuilder.setContentIntent(contentIntent);

			NotificationManager mNotificationManager = (NotificationManager) activity
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// The id 10 must match the one cancelled in trackPaused, or pausing will leave the
			// notification showing.
			mNotificationManager.notify(10, mBuilder.build());
		}

		updateSeekBarProgress();

		// Live streams get no seek listener, so dragging the bar has no effect on them.
		if (FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_LISTENLIVE) {

			SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBarPlayer);

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {

					if (fromUser) {

						if ((MediaPlayerService.getInstance().isCurrentSelectionPlaying())
								|| (MediaPlayerService.getInstance().isCurrentSelectionPaused())) {

							// Progress is treated as a percentage from 0 to 100: a progress of 25
							// on a 200000 ms track gives 0.25 and a seek to 50000 ms. Seeking
							// happens only for user drags and only while the service reports the
							// current selection as playing or paused.
							float fPercentage = progress / 100.0f;
							int iSeek = (int) (MediaPlayerService.getInstance().getMediaPlayer()
									.getDuration() * fPercentage);

							MediaPlayerService.getInstance().getMediaPlayer().seekTo(iSeek);

							updateSeekBarProgress();
						}
					}
				}
			});
		}
	}

	@Override
	public void trackPaused() {

		ImageButton playButton = (ImageButton) activity.findViewById(R.id.playPauseButton);
		if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {

			// Uses the same bMusicPlayerLarge switch as trackStartedPlaying, with the play icons
			// in place of the pause icons.
			playButton.setImageResource(R.drawable.play_flat_circle);

		} else {

			playButton.setImageResource(R.drawable.play_flat);
		}

		if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			PlayPauseView pausePlayButton = (PlayPauseView) activity.findViewById(R.id.bottombar_play);
			pausePlayButton.Pause();
		}

		NotificationManager mNotificationManager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.cancel(10);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBarPlayer);

		// Unlike trackStartedPlaying, this branch has no account-type check, so the listener is
		// installed for every type, AT_LISTENLIVE included, while paused.
		if (seekBar != null) {

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {

					if (fromUser) {

						if ((MediaPlayerService.getInstance().isCurrentSelectionPlaying())
								|| (MediaPlayerService.getInstance().isCurrentSelectionPaused())) {

							// Uses the same percentage-to-milliseconds mapping as the playing
							// listener, so a paused track can be scrubbed before it resumes.
							float fPercentage = progress / 100.0f;
							int iSeek = (int) (MediaPlayerService.getInstance().getMediaPlayer()
									.getDuration() * fPercentage);

							MediaPlayerService.getInstance().getMediaPlayer().seekTo(iSeek);

							updateSeekBarProgress();
						}
					}
				}
			});
		}
	}



	/*
	 * Drives the player screen on behalf of the media player service: it takes playback callbacks
	 * (stop, buffering progress, end of track, error, duration) and updates the play/pause button,
	 * mini player, seekbar and time labels to match. nextTrack and previousTrack read the current
	 * selection and list length from the FeedAccount singleton. They then move the shared iTrack and
	 * selection indexes, refresh the forward/back button images and call loadCurrentTrack. The list
	 * length comes from a different FeedAccount collection per account type, chosen by the same switch
	 * in four methods, so a new account type must be added to each of them. The repeat flag is static
	 * and shared by every instance, and the class also resolves stream URLs, checks a local database
	 * for saved downloads and asks before deleting a song.
	 *
	 * Methods used for handling audio playback functionality.
	 */

	//Called when the current track is manually stopped
	@Override
	public void trackStopped()
	{
		// Resets the controls to the stopped state but leaves the selection and iTrack untouched,
		// so play can resume on the same item.
		Log.i(getClass().getSimpleName(), "trackStopped()");

		final ImageButton playPauseButton = (ImageButton) activity.findViewById(R.id.playPauseButton);

		// equals is case-sensitive, so only an exact "Y" gives the circular icon, while the mini
		// player check below also accepts "y".
		if(activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
			playPauseButton.setImageResource(R.drawable.play_flat_circle);
		else
			playPauseButton.setImageResource(R.drawable.play_flat);

		if( activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
		{
			PlayPauseView mPlayPauseView = (PlayPauseView)activity.findViewById(R.id.bottombar_play);
			mPlayPauseView.Pause();
		}

		NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels notification id 10, the same id cancelled by the end-of-track and error paths.
		mNotificationManager.cancel(10);

		SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekBarPlayer);
		// With the listener removed, moving the seekbar while stopped reaches no listener.
		seekBar.setOnSeekBarChangeListener(null);
	}

	//Called to update the advanced player seekbar barpositions based on streaming data from the service
	@Override
	public void trackUpdated(int upTo)
	{
		SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekBarPlayer);

		// The seekbar may be absent from the current layout, in which case buffering updates are
		// dropped.
		if(seekBar != null)
			seekBar.setSecondaryProgress(upTo);
	}

	//Called when the end of the current track has been reached
	@Override
	public void trackEndedPlaying()
	{
		// A negative index, which trackError sets to -1, means playback failed, so the icon reset
		// and auto-advance are skipped.
		if(MediaPlayerService.getInstance().getTrackIndex() >= 0)
		{
			ImageButton playPauseButton = (ImageButton)activity.findViewById(R.id.playPauseButton);

			if(activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
				playPauseButton.setImageResource(R.drawable.play_flat_circle);
			else
				playPauseButton.setImageResource(R.drawable.play_flat);

			if( activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
			{
				PlayPauseView mPlayPauseView = (PlayPauseView)activity.findViewById(R.id.bottombar_play);
				mPlayPauseView.Pause();
			}

			NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(10);

			int selectedIndex = FeedAccount.getInstance().getSelectionIndexPlayer();
			int arrayLength = 0;

			// The account type is mapped through the lookup to a case number. Cases 2 and 3 share
			// the feed items, 5 uses the second feed list, 7 to 11 the five track arrays, and 12
			// and 13 a dictionary array keyed by the JSON key or the feed URL. Every other type
			// falls back to the Sc track array.
			switch ($SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType()[FeedAccount.getInstance().getAcctTypePlayer().ordinal()])
			{
				case 2:
				case 3:
					arrayLength = FeedAccount.getInstance().getFeedItems().size();
					break;
				case 5:
					arrayLength = FeedAccount.getInstance().getFeedItems2().size();
					break;
				case 7:
					arrayLength = FeedAccount.getInstance().getAmTrackArray().length();
					break;
				case 8:
					arrayLength = FeedAccount.getInstance().getAmTrackArray2().length();
					break;
				case 9:
					arrayLength = FeedAccount.getInstance().getAmTrackArray3().length();
					break;
				case 10:
					arrayLength = FeedAccount.getInstance().getAmTrackArray4().length();
					break;
				case 11:
					arrayLength = FeedAccount.getInstance().getAmTrackArray5().length();
					break;
				case 12:
					arrayLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer()).length();
					break;
				case 13:
					arrayLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
					break;
				default:
					arrayLength = FeedAccount.getInstance().getScTrackArray().length();
					break;
			}

			// On the last item with repeat off, nextTrack loads nothing more unless sub-tracks
			// remain, so the seekbar is rewound to 0 here; for example, with 5 items at index 4.
			if((selectedIndex == arrayLength - 1) && !repeat)
			{
				SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekBarPlayer);
				seekBar.setProgress(0);
			}

			nextTrack();
		}
	}

	//Called when an error occurs on the current track
	@Override
	public void trackError(int what, int extra)
	{
		NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(10);

		// Any exception from building or showing the dialog is swallowed, so the cleanup below
		// still runs.
		try
		{
			AlertDialog.Builder adb;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				adb = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
			else
				adb = new AlertDialog.Builder(activity);
			adb.setTitle("Error");
			adb.setMessage("There was an error playing the specified audio ("+what+"/"+extra+"). Please try again later.");
			adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// For live listening the mini player stays open after the error; for all other
					// types it is collapsed.
					if( FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_LISTENLIVE )
						collapseMiniPlayer();
				}
			});

			adb.show();
		}
		catch(Exception e) {}

		// loadingDialog must already exist here, because it is dismissed without a null check.
		loadingDialog.dismiss();
		// -1 marks the failure, so a later end-of-track callback does not advance to another item.
		MediaPlayerService.getInstance().setTrackIndex(-1);
	}

	//Called to update the time left text as the progress bar is updated
	@Override
	public void updateDuration(int duration)
	{
		// duration is in milliseconds: 125400 gives 125 whole seconds, so 2 minutes and 5 seconds,
		// shown as 2:05. Zero or negative values leave the label unchanged.
		if(duration > 0)
		{
			long seconds = duration / 1000 % 60;
			long minutes = duration / 1000 / 60;

			if(activity.findViewById(R.id.timeLeftTextView) != null)
				((TextView)activity.findViewById(R.id.timeLeftTextView)).setText(minutes+":"+(seconds < 10 ? "0"+seconds : seconds));
		}
	}

	//Method that updates advanced player seebar position every second and time elapsed text
	public void updateSeekBarProgress()
	{
		// Each run posts itself again one second later while the player is playing, so a single
		// call keeps the seekbar and elapsed time moving.
		final MediaPlayer mp = MediaPlayerService.getInstance().getMediaPlayer();

		// Once playback stops no new callback is posted, so the loop ends by itself and has to be
		// started again after playback resumes.
		if(mp.isPlaying())
		{
			// Positions are cut to whole seconds before the percentage is worked out.
			long seconds = mp.getCurrentPosition() / 1000;
			long minutes = seconds / 60;

			int totalTime = mp.getDuration()/1000;
			// Progress is a 0 to 100 percentage of whole seconds: 90 s into a 180 s track gives
			// 50.
			int progress = (int) (( (double)seconds / (double)totalTime) * 100);

			SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekBarPlayer);

			if(seekBar != null)
				seekBar.setProgress(progress);

			// minutes was taken from the full second count first, so 130 s shows as 2:10.
			seconds = seconds % 60;
			((TextView)activity.findViewById(R.id.timeElapsedTextView)).setText(minutes+":"+(seconds < 10 ? "0"+seconds : seconds));

			Runnable notification = new Runnable()
			{
				@Override
				public void run()
				{
					updateSeekBarProgress();
				}
			};

			// The handler is created on first use and bound to the looper of the calling thread,
			// which must have one.
			if(handler == null)
				handler = new Handler();

			// Each pass schedules only one follow-up, so one chain runs per call that finds the
			// player playing.
			handler.postDelayed(notification, 1000);
		}
	}

	//Moves to the next track in the current search
	public void nextTrack()
	{
		int selectedList = FeedAccount.getInstance().getSelectionIndexPlayer();
		// Types without sub-tracks keep numTracks at 1, so for them the sub-track branch below
		// only runs if iTrack is below 1.
		int numTracks = 1;
		int arrayLength = 0;
		int nextRS = selectedList;

		bNextTrack = true;

		// Same account-type mapping as in trackEndedPlaying; only the dictionary and track-array
		// cases (7 to 13) also read a sub-track count.
		switch ($SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType()[FeedAccount.getInstance().getAcctTypePlayer().ordinal()])
		{
			case 2:
			case 3:
				arrayLength = FeedAccount.getInstance().getFeedItems().size();
				break;
			case 5:
				arrayLength = FeedAccount.getInstance().getFeedItems2().size();
				break;
			case 7:
				arrayLength = FeedAccount.getInstance().getAmTrackArray().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 8:
				arrayLength = FeedAccount.getInstance().getAmTrackArray2().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 9:
				arrayLength = FeedAccount.getInstance().getAmTrackArray3().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 10:
				arrayLength = FeedAccount.getInstance().getAmTrackArray4().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 11:
				arrayLength = FeedAccount.getInstance().getAmTrackArray5().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 12:
				arrayLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer()).length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 13:
				arrayLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			default:
				arrayLength = FeedAccount.getInstance().getScTrackArray().length();
				break;
		}

		// Sub-tracks come first: while the item has more tracks than iTrack, only iTrack moves and
		// the selection stays; for example, numTracks 3 with iTrack 2 becomes 3.
		if(numTracks > iTrack)
		{
			iTrack++;

			bNextTrack = true;
		}
		else if(!bIgnoreRepeat && (selectedList != arrayLength - 1) && repeat)
		{
			// Reached with the sub-tracks used up, repeat on and an item that is not the last: the
			// same item restarts at sub-track 1 instead of moving on.
			iTrack= 1;
			nextRS = selectedList;

			if(numTracks > 0)
				bNextTrack = true;
		}
		else if((selectedList == arrayLength - 1) && repeat)
		{
			// On the last item with repeat on, playback wraps to item 0 at sub-track 1.
			iTrack = 1;
			nextRS = 0;
		}
		else if((selectedList == arrayLength - 1) && !repeat)
		{
			// On the last item with repeat off nothing changes and no track is loaded.
			return;
		}
		else if((selectedList < arrayLength))
		{
			// Otherwise playback moves to the next item at sub-track 1; with 5 items, index 2
			// becomes 3.
			iTrack= 1;
			nextRS = selectedList + 1;
		}

		// updatePreviousForwardButtons reads the player index back from FeedAccount, so these
		// writes must come before it.
		FeedAccount.getInstance().setSelectionIndex( nextRS );
		FeedAccount.getInstance().setSelectionIndexPlayer( nextRS );

		FeedAccount.getInstance().setTrackIndex( iTrack );

		updatePreviousForwardButtons();

		loadCurrentTrack();
	}

	//Moves to the previous track in the current search
	public void previousTrack()
	{
		// Mirrors nextTrack, but it never reads a sub-track count, because stepping back only
		// needs iTrack and the list length.
		int selectedList = FeedAccount.getInstance().getSelectionIndexPlayer();
		int arrayLength = 0;
		int nextRS = selectedList;

		bNextTrack = true;

		switch ($SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType()[FeedAccount.getInstance().getAcctTypePlayer().ordinal()])
		{
			case 2:
			case 3:
				arrayLength = FeedAccount.getInstance().getFeedItems().size();
				break;
			case 5:
				arrayLength = FeedAccount.getInstance().getFeedItems2().size();
				break;
			case 7:
				arrayLength = FeedAccount.getInstance().getAmTrackArray().length();
				break;
			case 8:
				arrayLength = FeedAccount.getInstance().getAmTrackArray2().length();
				break;
			case 9:
				arrayLength = FeedAccount.getInstance().getAmTrackArray3().length();
				break;
			case 10:
				arrayLength = FeedAccount.getInstance().getAmTrackArray4().length();
				break;
			case 11:
				arrayLength = FeedAccount.getInstance().getAmTrackArray5().length();
				break;
			case 12:
				arrayLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer()).length();
				break;
			case 13:
				arrayLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
				break;
			default:
				arrayLength = FeedAccount.getInstance().getScTrackArray().length();
				break;
		}

		// Stepping back goes through the item's sub-tracks first: iTrack 3 becomes 2 on the same
		// item.
		if(iTrack > 1)
		{
			iTrack--;

			bNextTrack = true;
		}
		else if((selectedList == 0) && repeat)
		{
			// On the first item with repeat on, playback wraps to the last item.
			nextRS = arrayLength-1;
		}
		else if((selectedList == 0) && !repeat)
		{
			// On the first item with repeat off nothing changes and no track is loaded.
			return;
		}
		else if((selectedList > 0 ))
		{
			// iTrack is 1 or less here, so the previous item is entered at its first sub-track.
			nextRS = selectedList - 1;
		}

		FeedAccount.getInstance().setSelectionIndex( nextRS );
		FeedAccount.getInstance().setSelectionIndexPlayer( nextRS );

		FeedAccount.getInstance().setTrackIndex( iTrack );

		updatePreviousForwardButtons();

		loadCurrentTrack();
	}

	/**
	 * Shows forward as disabled on the last sub-track of the last item, and back as disabled on
	 * the first sub-track of the first item. Both apply only with repeat off, because repeat wraps
	 * in both directions.
	 */
	public void updatePreviousForwardButtons()
	{
		int selectedList = FeedAccount.getInstance().getSelectionIndexPlayer();
		int numTracks = 1;
		int arrayLength = 0;

		switch ($SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType()[FeedAccount.getInstance().getAcctTypePlayer().ordinal()])
		{
			case 2:
			case 3:
				arrayLength = FeedAccount.getInstance().getFeedItems().size();
				break;
			case 5:
				arrayLength = FeedAccount.getInstance().getFeedItems2().size();
				break;
			case 7:
				arrayLength = FeedAccount.getInstance().getAmTrackArray().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 8:
				arrayLength = FeedAccount.getInstance().getAmTrackArray2().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 9:
				arrayLength = FeedAccount.getInstance().getAmTrackArray3().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 10:
				arrayLength = FeedAccount.getInstance().getAmTrackArray4().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 11:
				arrayLength = FeedAccount.getInstance().getAmTrackArray5().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 12:
				arrayLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer()).length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 13:
				arrayLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			default:
				arrayLength = FeedAccount.getInstance().getScTrackArray().length();
				break;
		}

		// With 4 items at index 3 and iTrack 2 of 2, forward shows disabled; with repeat on it
		// never does.
		if((selectedList == arrayLength - 1 && iTrack >= numTracks) && !repeat)
			((ImageButton)activity.findViewById(R.id.fowardButton)).setImageResource(R.drawable.next_flat_disabled);
		else
			((ImageButton)activity.findViewById(R.id.fowardButton)).setImageResource(R.drawable.next_flat);

		if((selectedList == 0 && iTrack == 1) && !repeat)
			((ImageButton)activity.findViewById(R.id.backwardButton)).setImageResource(R.drawable.previous_flat_diabled);
		else
			((ImageButton)activity.findViewById(R.id.backwardButton)).setImageResource(R.drawable.previous_flat);
	}

	//Called when the playback URL is ready for playback
	@Override
	public void playAudioMackStream(String iStream)
	{
		try
		{
			final String streamUrl = iStream;

			Log.i(getClass().getSimpleName(), "Load Track URL: "+streamUrl);

			String dUrl = streamUrl;
			// For URLs containing "soundcloud" but not ".mp3", the given URL is ignored and the
			// playable URL is rebuilt from sDownloadURL. Escaped slashes are unescaped, quotes are
			// removed and "/download" becomes "/stream". If sDownloadURL is null, the exception
			// lands in the catch below.
			if(streamUrl.contains("soundcloud") && !streamUrl.contains(".mp3"))
			{
				dUrl = sDownloadURL.replace("\\/", "/").replace("\"", "").replace("/download", "/stream");

				Log.i(getClass().getSimpleName(), "New Track URL: "+dUrl);
			}

			// The service receives the resolved URL; any exception thrown up to here leads to the
			// error dialog.
			MediaPlayerService.getInstance().loadTrackURL(dUrl);

			Log.i(getClass().getSimpleName(), "Auto Download: "+bAutoDownload);

			// The download starts only after the track has been handed to the service, so a
			// failure there skips it.
			if(bAutoDownload)
			{
				downloadSong();
			}

		}
		catch(Exception e)
		{
			// The error dialog is built through runOnUiThread, so this path works from whichever
			// thread delivers the callback.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{

					AlertDialog.Builder adb;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						adb = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
					else
						adb = new AlertDialog.Builder(activity);
					adb.setTitle("Error");
					adb.setMessage("There was an error loading the specified track. Please try again later.");
					adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// After a load error the mini player is always collapsed, whatever the
							// account type.
							collapseMiniPlayer();
						}
					});

					adb.show();

					loadingDialog.dismiss();
				}
			});

			e.printStackTrace();
		}
	}

	//Checks if the given track ID was already downloaded
	private boolean isDownloaded(String iStreamURL)
	{
		// Returns false when saving is turned off in resources or when any step of the lookup
		// fails.
		boolean isSaved = false;

		if(activity.getResources().getString(R.string.allowSaved).equals("Y"))
		{
			SQLiteDatabase appDB = null;
			// The whole URL passed in is the key looked up in Downloads.
			String trackID = iStreamURL;

			try
			{
				appDB = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);

				// Both tables are created if missing, so the query works against a new database;
				// DownloadsQueue is not read here.
				appDB.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
				appDB.execSQL("CREATE TABLE IF NOT EXISTS DownloadsQueue(downloadId TEXT PRIMARY KEY ASC);");

				String sql = "SELECT downloadId FROM Downloads WHERE downloadId = ?";
				Log.i(getClass().getSimpleName(), "SQL: " + sql);
				// The id is bound as a parameter rather than joined into the SQL text.
				Cursor resultSet = appDB.rawQuery(sql, new String[] { trackID });

				// One matching row is enough; downloadId is the primary key, so at most one row
				// can match.
				if (resultSet != null && resultSet.getCount() > 0)
					isSaved = true;

				if (!resultSet.isClosed())
					resultSet.close();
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
				// The database is closed on every path, including after caught errors.
				if (appDB != null)
					appDB.close();
			}

			Log.i(getClass().getSimpleName(), "isDownloaded: " + isSaved);
		}

		return isSaved;
	}

	//Shows dialog prompting user to confirm deletion of the current song
	private void promptDelete()
	{
		// Uses the Material light alert theme on Lollipop and later and the default dialog theme
		// before that, like the other dialogs here.
		AlertDialog.Builder adb;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			adb = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		else
			adb = new AlertDialog.Builder(activity);

		adb.setTitle("Delete Song");
		adb.setMessage("Are you sure you want to delete this song?");
		adb.setPositiveButton("Delete", new AlertDialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Deletion runs only after the user confirms.
				deleteItem();
			}
		});

		// Cancel only closes the dialog; nothing is deleted.
		adb.setNegativeButton("Cancel", new AlertDialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		adb.show();
	}



	/*
	 * Runs the music player's side actions on a host activity: sharing the current song or mixtape,
	 * downloading and deleting saved tracks, writing now-playing titles, and closing or collapsing the
	 * player panel. It is the delegate for the media player service, the search task, the stream
	 * lookup task and the file download task, so those components call back into it to swap the
	 * download button and update titles. The current track id, artist, title and permalink are kept in
	 * fields and read by the menu, share and delete paths, so they must be set before those paths run.
	 * Downloads and deletions keep a Downloads table in the app database and files on external storage
	 * in step, then ask the activity to refresh its content.
	 */
	
	/**
	 * Swaps the download button and its spinner. Showing the spinner hides the button; hiding it
	 * shows the button with iResource as its image, and that image picks the click action:
	 * download_default starts a download, trash_default asks to delete, and any other resource
	 * keeps the old listener. A missing button returns before the refresh; a missing spinner skips
	 * straight to the refresh.
	 */
	@Override
	public void toggleDownloadProgress(boolean bShowSpinner, int iResource) {
		try {
			View view = activity.findViewById(R.id.progressBarDownload);
			if(view != null){
				ProgressBar pbDownload = (ProgressBar)view;
				ImageButton btnImage = (ImageButton)activity.findViewById(R.id.buyDownloadImageButton);
				if(btnImage == null)
					return;
				if(bShowSpinner) {
					btnImage.setVisibility(View.INVISIBLE);
					pbDownload.setVisibility(View.VISIBLE);
				}
				else {
					pbDownload.setVisibility(View.INVISIBLE);
					btnImage.setVisibility(View.VISIBLE);
					if(iResource == R.drawable.download_default){
						btnImage.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								downloadSong();
							}
						});
					}
					else if(iResource == R.drawable.trash_default){
						btnImage.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								promptDelete();
							}
						});
					}
					btnImage.setImageResource(iResource);
				}
			}
			if(activity != null)
				activity.refreshActivityContent();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Shows the loading dialog, which must already be created, and requests a fresh stream for the
	 * current track with the app's client credentials; the result arrives through the stream task
	 * delegate callback.
	 */
	private void downloadAgain(){
		loadingDialog.show();
		bAutoDownload = true;
		GetAudioMackStreamTask task = new GetAudioMackStreamTask(this, activity.getString(R.string.clientID_AM), activity.getString(R.string.clientSecret_AM));
		task.execute(new String[]{ currentTrackId });
	}
	
	/**
	 * Removes a saved track in three steps: the Downloads row, the mp3 on public storage, then the
	 * cached cover image. Errors, including running out of memory, are only logged, and the
	 * database is closed in every case.
	 */
	private void deleteItem() {

		SQLiteDatabase appDB = null;

		try {

			Toast.makeText(activity, "Deleting song...", Toast.LENGTH_SHORT).show();
			
			appDB = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), 0, null);
			
			String query = "DELETE FROM  Downloads where downloadId = ?;";
			
			Log.i(getClass().getSimpleName(), "SQL: " + query);
			// The track id is bound as a parameter, not joined into the SQL text.
			appDB.execSQL(query, new Object[]{ currentTrackId });
	
			File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			
			// For track id 42 this gives the public Downloads folder, then a folder named after
			// the package, then 42.mp3.
			String file_path = sdCard.getAbsolutePath() + "/" + activity.getPackageName() + "/" + currentTrackId    + ".mp3";

			File file = new File(file_path);
			
			if(file.exists()){
				Log.v(getClass().getSimpleName(), "Deleted File: " + file.toString());
				file.delete();
			}
			
			// Cover art lives in app-private file storage, named by track id with a .jpg suffix.
			File fileImage = activity.getFileStreamPath(currentTrackId + ".jpg");
			
			if(fileImage.exists())
				fileImage.delete();
			
			if(activity != null)
				activity.refreshActivityContent();

	
		} catch (SQLException e) {
			e.printStackTrace();
	
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(appDB != null)
				appDB.close();
		}
		
		
		// This step runs after the database is closed, whether or not the deletion succeeded; from
		// the saved list a delayed task is posted to the main looper instead of reloading the
		// track.
		if(sExtraOrigin != null && sExtraOrigin.equals("SavedActivity")){
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
				}
			};
			mainHandler.postDelayed(myRunnable, 1000);
		}
		else {
			loadCurrentTrack();
		}
	}
	
	/**
	 * Downloads the URL the media player service currently holds; a null URL only shows a failure
	 * toast. The download task reports progress and completion through the download task delegate.
	 */
	private void downloadSong() {
		String sDownloadFile = MediaPlayerService.getInstance().getCurrentURL();
	
		if(sDownloadFile == null) {
			Toast.makeText(activity, "Failed to download track.", Toast.LENGTH_SHORT).show();
		}
		else {
			String state = Environment.getExternalStorageState();		
			boolean mExternalStorageAvailable;
		    boolean mExternalStorageWriteable;
		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		        // We can read and write the media
		        mExternalStorageAvailable = mExternalStorageWriteable = true;
		    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		        mExternalStorageAvailable = true;
		        mExternalStorageWriteable = false;
		    } else {
		        // Something else is wrong. It may be one of many other states, but all we need
		        //  to know is we can neither read nor write
		        mExternalStorageAvailable = mExternalStorageWriteable = false;
		    }
		    
		    // Both flags must be true, so a read-only mount counts as unavailable and no download
		    // starts.
		    if(mExternalStorageAvailable && mExternalStorageWriteable){
		    	try {
		    		Toast.makeText(activity, "Downloading current track in background", Toast.LENGTH_SHORT).show();
		    		new DownloadFileTask(activity,this).execute(sDownloadFile);
		    	}
		    	catch (Exception e) {
		    		Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
		    	}			
		    }
		    else {
		    	Toast.makeText(activity, "Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.", Toast.LENGTH_SHORT).show();
		    }
		}
	}
	
	/**
	 * With more tracks than iTrack, asks whether to share the song or the whole mixtape; otherwise
	 * shares at once. Share text is "Artist - Title" when an artist is known, else just the title,
	 * and the album image's bitmap is attached when one is shown.
	 */
	private void shareItem(){

		if(FeedAccount.getInstance().getTrackLength() > iTrack) {
			AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Lollipop
				builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(activity);
			}
			builder
					.setTitle("Share Options")
					.setMessage("Would you like to share this song or the entire mixtape?")
					.setNegativeButton("Song", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The song choice reads its title from the on-screen title view, and
							// that text is also passed as the song name.
							TextView view = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
							String sTitle = (String) view.getText();
							String sShareText = sTitle;
							if (sArtist != null && !sArtist.equalsIgnoreCase("")) {
								sShareText = sArtist + " - " + sShareText;
							}
							Bitmap img = null;
							try {
								ImageView albumImage = (ImageView) activity.findViewById(R.id.albumImageView);
								BitmapDrawable bitDraw = (BitmapDrawable) albumImage.getDrawable();

								if (bitDraw != null)
									img = bitDraw.getBitmap();
							} catch (Exception e) {
								e.printStackTrace();
							}

							ShareItem shareItem = new ShareItem(activity);
							shareItem.setArtist(sArtist);
							shareItem.setSong(sTitle);
							shareItem.setCustomCaption(activity.getResources().getString(R.string.shareMusicCaption), activity.getResources().getString(R.string.shareMusicCaptionMaxLength));
							shareItem.Share(sShareText, sPermalink, img);
						}
					})
					.setPositiveButton("Mixtape", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The mixtape choice uses the stored title field rather than the
							// on-screen text.
							String sShareText = sTitle;
							if (sArtist != null && !sArtist.equalsIgnoreCase("")) {
								sShareText = sArtist + " - " + sShareText;
							}
							Bitmap img = null;
							try {
								ImageView albumImage = (ImageView) activity.findViewById(R.id.albumImageView);
								BitmapDrawable bitDraw = (BitmapDrawable) albumImage.getDrawable();

								if (bitDraw != null)
									img = bitDraw.getBitmap();
							} catch (Exception e) {
								e.printStackTrace();
							}

							ShareItem shareItem = new ShareItem(activity);
							shareItem.setArtist(sArtist);
							shareItem.setSong(sTitle);
							shareItem.setCustomCaption(activity.getResources().getString(R.string.shareMusicCaption), activity.getResources().getString(R.string.shareMusicCaptionMaxLength));
							shareItem.Share(sShareText, sPermalink, img);
						}
					}).show();
		}
		else {
			String sShareText;
			// For live radio the on-screen title is shared as it stands, since updateMetadata
			// writes the stream's now-playing text there; it falls back to the stored title when
			// the view is absent.
			if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_LISTENLIVE){
				TextView view = (TextView)activity.findViewById(R.id.titleTextViewPlayer);
				if(view != null)
					sShareText = (String)view.getText();
				else
					sShareText = sTitle;
			}
			else {
				sShareText = sTitle;
				if(sArtist != null && !sArtist.equalsIgnoreCase(""))
					sShareText = sArtist + " - " + sShareText;
			}
			
			Bitmap img = null;
			try {
				// A drawable of another type makes the cast throw; the catch leaves img null and
				// sharing goes on without an image.
				ImageView albumImage = (ImageView)activity.findViewById(R.id.albumImageView);
				BitmapDrawable bitDraw = (BitmapDrawable)albumImage.getDrawable();

				if(bitDraw != null)		        
					img = bitDraw.getBitmap();				
			}
			catch (Exception e) {
				e.printStackTrace();
			}



			ShareItem shareItem = new ShareItem(activity);
			shareItem.setArtist(sArtist);
			shareItem.setSong(sTitle);
			shareItem.setCustomCaption(activity.getResources().getString(R.string.shareMusicCaption), activity.getResources().getString(R.string.shareMusicCaptionMaxLength));
			shareItem.Share(sShareText, sPermalink, img);
		}
	}

	/**
	 * Collapses the sliding panel without touching playback; it does nothing without an activity
	 * or a panel.
	 */
	private void collapseMiniPlayer(){
		if(activity != null) {
			SlidingUpPanelLayout mMiniPlayer = activity.mMiniPlayer;
			if(mMiniPlayer != null)
			   mMiniPlayer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		}
	}
	
	/**
	 * Stops and resets the player service and marks the player closed, then clears the padding on
	 * the main frame and on each pager page's main frame, and hides the player layout.
	 */
	public void closeMiniPlayer(){
		MediaPlayerService.getInstance().stop();
		MediaPlayerService.getInstance().reset();
		MediaPlayerService.getInstance().setPlayerOpen(false);
		if(activity != null) {
			SlidingUpPanelLayout miniPlayer = activity.mMiniPlayer;		

			View tempView = activity.findViewById(R.id.mainFrame);

			if (tempView != null) {
				RelativeLayout rLayout = (RelativeLayout) tempView;
				rLayout.setPadding(0, 0, 0, 0);
			}
			tempView = activity.findViewById(R.id.pager);
			if (tempView != null) {
				ViewPager pager = (ViewPager) tempView;

				View view = null;
				for (int i = 0; i <= pager.getChildCount(); i++) {
					// FragmentPagerAdapter tags its pages as android:switcher:<pager
					// id>:<position>, so each page's fragment is found by its position.
					Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" +
							R.id.pager + ":" + i);
					if (f instanceof Fragment)
						view = ((Fragment) f).getView();

					if (view != null) {
						tempView = view.findViewById(R.id.mainFrame);

						if (tempView != null) {
							RelativeLayout rLayout = (RelativeLayout) tempView;
							rLayout.setPadding(0, 0, 0, 0);
						}
					}
				}
			}
			if(miniPlayer != null) {
				// With the panel shadow at zero height and the player layout gone, no player area
				// remains on screen.
				miniPlayer.setShadowHeight(0);
				LinearLayout layout = (LinearLayout) activity.findViewById(R.id.playerLayout);
				layout.setVisibility(View.GONE);
			}
		}
	}
    
    /**
     * Builds an options list whose middle favorite entry appears only when the allowSaved string
     * is Y; its label depends on whether the current track is already downloaded.
     */
    private void showMiniPlayerMenu(){
    	AlertDialog.Builder alert = new AlertDialog.Builder(activity);

    	alert.setTitle("Options");
    	String[] aOptions;
    	if(activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y"))
    		aOptions = new String[]{
    			"Share",
    			isDownloaded(currentTrackId) ? "Remove as Favorite": "Set as Favorite",
    			"Close Player"
    		};
    	else
    		aOptions = new String[] {
    			"Share",
    			"Close Player"
    		};

    	alert.setItems(aOptions, new DialogInterface.OnClickListener() {    		
    		@Override
    		public void onClick(DialogInterface dialog, int id) {
    			
    			// For example, without favorites, tapping Close Player gives index 1, which
    			// becomes 2 and reaches the close case; Share at index 0 is never shifted.
    			int iSelection = id;
    			
    			// Without the favorite option, later entries map one index further
    			if(iSelection > 0 && !activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y"))
    				iSelection++;
    			
    			switch (iSelection) {
				case 0:
					shareItem();
					break;
				case 1:
					// The download state is checked again at tap time, so the action matches what
					// is saved when the user taps, not when the menu was built.
					if(isDownloaded(currentTrackId)){
						promptDelete();
					}
					else {
						downloadSong();
					}
					break;
				case 2:
					closeMiniPlayer();
					break;
				}		
    			
    		}
    		
    	});
    	
    	alert.show();
    }
    
    public void setNextTrack(boolean bNextTrack){
    	this.bNextTrack = bNextTrack;
    }
   
    /**
     * A null or empty title falls back to the radio feed's title for the selected station, so that
     * index must be within the title array. Views are changed through runOnUiThread, so callers on
     * any thread can use it; the mini player label is set only when bMiniPlayer is Y.
     */
    @Override
    public void updateMetadata(String title) {	
    	if(title == null || title.equalsIgnoreCase(""))
    		title = com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];
    	
    	final String titleFinal = title;
    	
    	activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(activity != null){
					if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
						TextView title = (TextView) activity.findViewById(R.id.miniPlayerArtistName);
						if(title != null)
							title.setText(titleFinal);
					}

					TextView title = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
					if(title != null)
						title.setText(titleFinal);
				}
			}
		});
    }

    /**
     * Fills a mixtape object's tracks array from the local Songs table, matching its id, with
     * song_id and title per row. Objects without an id, or that already have tracks, are left as
     * they are, so a second call adds no duplicates.
     */
    private void loadMixtapeSongs(JSONObject trackObject){
    	if(trackObject == null){
    		return;
    	}

    	SQLiteDatabase appDB = null;
    	Cursor rs = null;

    	try {
    		if(!trackObject.has("id"))
    			return;

    		if(trackObject.has("tracks"))
    			return;

    		
    		JSONArray aSongs = new JSONArray();

    		appDB = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), android.content.Context.MODE_PRIVATE, null);
    		String query = "SELECT songId, songTitle FROM Songs where trackId = ?";
    		Log.i(getClass().getSimpleName(), "SQL: " + query);
    		rs = appDB.rawQuery(query, new String[]{ trackObject.getString("id") });

    		while (rs.moveToNext()) {
    			JSONObject song = new JSONObject();
    			song.put("song_id", rs.getString(0));
    			song.put("title", rs.getString(1));
    			aSongs.put(song);
    			Log.i(getClass().getSimpleName(), "Load Pending Song: " + rs.getString(0));
    		}

    		// Written even when no rows matched, which leaves an empty tracks array; later calls
    		// then return early on the tracks check.
    		trackObject.put("tracks", aSongs);

    	} catch (SQLException e) {
    		e.printStackTrace();

    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		// The cursor is closed before the database that owns it.
    		if(rs != null && !rs.isClosed())
    			rs.close();

    		if(appDB != null)
    			appDB.close();
    	}

    }
    
    /**
     * Always hides the buy/download button; for live radio it also hides the seek bar, repeat,
     * forward and backward controls and shows them for other account types. Any view absent from
     * the layout is skipped.
     */
    private void setPlayerControls(){
    	boolean bRadio = FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_LISTENLIVE;

        View v = activity.findViewById(R.id.buyDownloadButton);
        if(v != null)
            v.setVisibility(View.GONE);

        v = activity.findViewById(R.id.seekBarPlayer);
        if(v != null)
            v.setVisibility(bRadio ? View.GONE : View.VISIBLE);

        v = activity.findViewById(R.id.repeatButton);
        if(v != null)
            v.setVisibility(bRadio ? View.GONE: View.VISIBLE);

        v = activity.findViewById(R.id.fowardButton);
        if(v != null)
            v.setVisibility(bRadio ? View.GONE: View.VISIBLE);

        v = activity.findViewById(R.id.backwardButton);
        if(v != null)
            v.setVisibility(bRadio ? View.GONE: View.VISIBLE);
    }

	/**
	 * Case numbers 1-13 of the account-type switches, indexed by AccountType ordinal and built
	 * once: 1 SoundCloud, 2/3/5 RSS feeds, 4 live stream, 6 Mixcloud, 7-11 AudioMack lists 1-5,
	 * 12 dictionary by JSON key, 13 dictionary by feed URL.
	 */
	private static int[] $SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType() {
		if ($SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType != null)
			return $SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType;
		int[] table = new int[AccountType.values().length];
		table[AccountType.AT_SOUNDCLOUD.ordinal()] = 1;
		table[AccountType.AT_MUSICFEED.ordinal()] = 2;
		table[AccountType.AT_BLOGTALK.ordinal()] = 3;
		table[AccountType.AT_LISTENLIVE.ordinal()] = 4;
		table[AccountType.AT_MUSICFEED2.ordinal()] = 5;
		table[AccountType.AT_MIXCLOUD.ordinal()] = 6;
		table[AccountType.AT_AUDIOMACK.ordinal()] = 7;
		table[AccountType.AT_AUDIOMACK2.ordinal()] = 8;
		table[AccountType.AT_AUDIOMACK3.ordinal()] = 9;
		table[AccountType.AT_AUDIOMACK4.ordinal()] = 10;
		table[AccountType.AT_AUDIOMACK5.ordinal()] = 11;
		table[AccountType.AT_AUDIOMACK_DICT.ordinal()] = 12;
		table[AccountType.AT_JSONFEED.ordinal()] = 13;
		$SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType = table;
		return table;
	}
}
