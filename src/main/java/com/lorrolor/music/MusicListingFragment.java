/*
 * Shows one tab's list of audio tracks or episodes, fetched from one of several sources (track
 * APIs, RSS feeds, a JSON feed), and opens the player or a mixtape screen when a row is tapped.
 * setAcctType reads owner settings from SharedPreferences and picks a feed type and URL, then
 * records them in the FeedAccount instance, which every tab and the player read. reloadData either
 * reuses a track array or item list already cached in FeedAccount or starts one of the AsyncTasks
 * below, whose onPostExecute calls setTrackItems (JSON arrays) or setFeedItems (RSS item maps) to
 * build MusicListingRowAdapter and cache the result. Paged sources load more pages from the scroll
 * listener through loadNextFeedPage, guarded by bLoadingData and bPageEnd. RefreshHeaderTask
 * separately checks a remote XML for a newer header image and caches it in feed_header_music.jpg,
 * which onCreateView loads on the next creation.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Http;
import com.soundcloud.api.Token;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fragment for one music tab; it is also the list's item-click and pull-to-refresh listener. The
 * setters at the end (second tab, dictKey, dictSource, overrides, row layout) must be called
 * before onCreateView runs setAcctType, because the feed choice is made from those fields there
 * and again in onPageSelected.
 */
@SuppressLint("InlinedApi")
public class MusicListingFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Height in pixels applied to the square artist image after the first download; -1 means not
     * measured yet. Being static, the first measured value is reused by every instance of this
     * fragment.
     */
    private static int feedImageViewHeight = -1;
    /**
     * Feed type this tab shows. It drives every switch in reloadData, refresh, setTrackItems and
     * onItemClick, and may differ from the type stored in FeedAccount, which other tabs also
     * change.
     */
    private FeedAccount.AccountType mFeedType;
    /**
     * Source URL built by setAcctType for mFeedType; onItemClick writes it back into FeedAccount
     * so the player sees this tab's feed.
     */
    private String mFeedURL;
    private String strActionBarTitle = null;
    /**
     * True when this instance is the configured second music tab; it then takes its source from
     * the SecondMusicTab resources, skips the cached header file and never runs RefreshHeaderTask.
     */
    private boolean bSecondMusicTab = false;
    private boolean bRemoveRegHeader = false;
    /**
     * Optional type/source pair read by setAcctType; only the type "jsonfeed" is acted on, and
     * only when both strings are non-empty.
     */
    private String strMusicTypeOverride = null;
    private String strMusicSourceOverride = null;
    private ListView itemsListView;
    /**
     * One-based page number for paged sources; reset to 1 on refresh, incremented by
     * loadNextFeedPage, and for the AT_AUDIOMACK_DICT type saved per dictKey in FeedAccount so the
     * page survives fragment recreation.
     */
    private int iPage = 1;
    private ImageView albumImage;
    private ProgressBar loadingBar;
    /**
     * Source code read from the OWNER_AUDIOSOURCE preference and selected on in setAcctType;
     * DownloadAudioMackTask also stores it in each saved Tracks row.
     */
    private String audioSource = "";
    /**
     * Avatar URL of the first track's user; the adapter shows it for rows whose artwork URL is
     * null or the text "null".
     */
    private String mArtistImageURL;
    /**
     * Set when a page request returns no results, so the scroll listener stops asking for more
     * pages until refresh or onRefresh clears it.
     */
    private boolean bPageEnd = false;
    /**
     * Label passed to the player and mixtape screens under the "btnBack" extra; it is the tab
     * name, or SecondMusicTabName for the second tab.
     */
    private String mBackButton;
    private ImageView logoImageView = null;
    private Tracker myTracker;
    /**
     * Ensures onPageSelected triggers reloadData only the first time the page is shown with a
     * known account type.
     */
    private boolean bFirstLoad = true;
    /**
     * Connect and read timeout used for the Mixcloud and header-check connections: 20 seconds,
     * converted to 20000 ms.
     */
    private static final int timeoutSeconds = 20;
    private boolean bDarkTheme = false;
    /**
     * True when the second tab shows its bundled header drawable, so refresh paths do not show the
     * header download spinner.
     */
    private boolean bHeaderLocal = false;
    /**
     * Layout resource inflated for each non-empty row; setRowAdapter can swap it before the
     * adapter is built.
     */
    private int rowAdapter = R.layout.music_listing_row;
    /**
     * When both dictKey and dictSource are set, setAcctType picks AT_AUDIOMACK_DICT; dictKey is
     * then the cache key for the track array and saved page, and dictSource is the account passed
     * to getAudioMackTracksURL.
     */
    private String dictKey;
    private String dictSource;
    /**
     * Set by loadNextFeedPage before a page request and cleared by DownloadAudioMackTask, so
     * repeated scroll callbacks do not start overlapping page downloads.
     */
    private boolean bLoadingData = false;
    /**
     * LayoutInflater created once by the first MusicListingRowAdapter and reused by every later
     * adapter of this fragment.
     */
    private LayoutInflater inflater = null;

    /**
     * Inflates the tab, writes user ID, username and feed title into FeedAccount, picks the feed
     * type on first creation, applies the dark theme, chooses which header to show, installs the
     * paging scroll listener and fetches the analytics tracker. It does not load data; that waits
     * for onPageSelected or onResume. The tracker and loadingBar set here are used later by
     * onPageSelected and the load paths, so those must not run before this method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.music_listing, container, false);
        setFeedTitle(getResources().getString(R.string.loading), rootView);
        FeedAccount.getInstance().setBVUserID(getResources().getString(R.string.userid));
        FeedAccount.getInstance().setBVUsername(getResources().getString(R.string.username));
        // mFeedType is null only on the first creation of this instance, so the feed choice and
        // back-button label are kept when the view is recreated.
        if (mFeedType == null) {
            setAcctType();
            mBackButton = getResources().getString(R.string.tabMusic);
        }
        // An empty musictitle resource falls back to the app name, so FeedAccount always holds a
        // non-empty title.
        String sFeedTitle = getResources().getString(R.string.musictitle);
        if (sFeedTitle.equals(""))
            sFeedTitle = getResources().getString(R.string.app_name);
        FeedAccount.getInstance().setFeedTitle(sFeedTitle);
        Log.v(getClass().getSimpleName(), "Feed Type: " + FeedAccount.getInstance().getAcctType());
        setAlbumImage((ImageView) rootView.findViewById(R.id.feedImageView));
        itemsListView = (ListView) rootView.findViewById(R.id.musicListView);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBar);
        logoImageView = (ImageView) rootView.findViewById(R.id.logoImageView);
        //Dark Theme
        if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
            Log.v(getClass().getSimpleName(), "Set Dark Theme");
            itemsListView.setBackgroundColor(Color.BLACK);
            bDarkTheme = true;
        }
        SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        //Header Image
        View largeHeader = (View) rootView.findViewById(R.id.logoImageView).getParent();
        View regularHeader = rootView.findViewById(R.id.regularHeader);
        // Header image cached by RefreshHeaderTask after a download; its presence alone decides
        // that the first tab opens with the large header.
        File headerImageFile = getActivity().getFileStreamPath("feed_header_music.jpg");
        // Three header cases: the first tab with a cached image decodes that file into the logo;
        // the second tab with SecondMusicTabHeader set to "Y" uses the bundled drawable; anything
        // else shows only the regular header.
        if (!bSecondMusicTab && headerImageFile.exists()) {
            Log.v(getClass().getSimpleName(), "Load Stored Header");
            largeHeader.setVisibility(View.VISIBLE);
            regularHeader.setVisibility(View.GONE);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(headerImageFile);
                Bitmap bm = BitmapFactory.decodeStream(fis);
                if (logoImageView != null)
                    logoImageView.setImageBitmap(bm);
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
        } else if (bSecondMusicTab && getResources().getString(R.string.SecondMusicTabHeader).equalsIgnoreCase("Y")) {
            if (logoImageView != null) {
                logoImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.music_header));
                largeHeader.setVisibility(View.VISIBLE);
                regularHeader.setVisibility(View.GONE);
                bHeaderLocal = true;
                ProgressBar spinner = (ProgressBar) logoImageView.findViewById(R.id.progressBar);
                if (spinner != null) {
                    spinner.setVisibility(View.GONE);
                }
            }
        } else {
            largeHeader.setVisibility(View.GONE);
            regularHeader.setVisibility(View.VISIBLE);
        }
        // setRemoveRegHeader hides the small header in every case; toggleLargeHeader respects the
        // same flag later.
        if (bRemoveRegHeader)
            regularHeader.setVisibility(View.GONE);
        // Paging trigger: each scroll callback checks whether the list's last row is fully on
        // screen and, unless bPageEnd is set, asks loadNextFeedPage for more. Only the paged
        // source types in loadNextFeedPage start a download.
        itemsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (itemsListView.getAdapter() != null) {
                    View v = itemsListView.getChildAt(itemsListView.getChildCount() - 1);
                    // Example with 20 rows: last visible position 19 equals adapter count 20 - 1,
                    // and the last child view's bottom is within the list height, so the next page
                    // is requested; a partly hidden last row waits for more scrolling.
                    if (itemsListView.getLastVisiblePosition() == itemsListView.getAdapter().getCount() - 1
                            && v != null && v.getBottom() <= itemsListView.getHeight() && !bPageEnd)
                        loadNextFeedPage();
                }
            }
        });
        // Requires the hosting application to be AnalyticsApplication; the tracker is used in
        // onPageSelected.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        myTracker = application.getDefaultTracker();
        return rootView;
    }

    /**
     * Called by the host when this tab becomes the visible page. It sets the action bar title,
     * re-runs setAcctType because other tabs may have changed the shared FeedAccount type, loads
     * data once on first display, starts the header check for the first tab and sends a screen
     * view and a "Music" event to the tracker.
     */
    public void onPageSelected() {
        //Set Page Title
        Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
        if (strActionBarTitle != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(strActionBarTitle);
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabMusic));
        }
        //Possible Feed Changed
        setAcctType();
        // reloadData runs only when FeedAccount has an account type; otherwise bFirstLoad stays
        // true and the load is retried the next time the page is selected. The header spinner is
        // shown only for a header that will be downloaded.
        if (FeedAccount.getInstance().getAcctType() != null && bFirstLoad) {
            reloadData();
            bFirstLoad = false;
            if (getView() != null && !bHeaderLocal) {
                View parentView = (View) getView().findViewById(R.id.logoImageView).getParent();
                if (parentView != null) {
                    ProgressBar spinner = (ProgressBar) parentView.findViewById(R.id.progressBar);
                    if (spinner != null) {
                        spinner.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // The header check runs on every selection of the first tab; RefreshHeaderTask decides
        // from the stored date whether anything must be downloaded.
        if (!bSecondMusicTab) {
            new RefreshHeaderTask(this).execute(new String[]{});
        }
        // Track app usage
        myTracker.setScreenName(getResources().getString(R.string.app_name));
        // Screen name is the app name rather than a tab name; the event's action "Music" is what
        // marks this tab.
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
        myTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getResources().getString(R.string.app_name))
                .setAction("Music")
                .setLabel(null)
                .build());
    }

    private void setAcctType() {
        //Get Owner Account Information
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String sSoundCloud = preferences.getString("OWNER_SOUNDCLOUD", "");
        Log.v(getClass().getSimpleName(), "Soundcloud: " + sSoundCloud);
        String sBlogTalk = preferences.getString("OWNER_BLOGTALK", "");
        Log.v(getClass().getSimpleName(), "BlogTalkRadio: " + sBlogTalk);
        String sMusicFeed = preferences.getString("OWNER_MUSICFEED", "");
        Log.v(getClass().getSimpleName(), "Music Feed: " + sMusicFeed);
        String sMixcloud = preferences.getString("OWNER_MIXCLOUD", "");
        Log.v(getClass().getSimpleName(), "Mixcloud: " + sMixcloud);
        String sAudioMack = preferences.getString("OWNER_AUDIOMACK", "");
        Log.v(getClass().getSimpleName(), "Audio Mack: " + sAudioMack);
        // Stored in the field rather than a local because DownloadAudioMackTask writes it into the
        // saved Tracks rows.
        audioSource = preferences.getString("OWNER_AUDIOSOURCE", "");
        Log.v(getClass().getSimpleName(), "Audio Source: " + audioSource);
        //Determine Music Feed Type
        if (strMusicTypeOverride != null && strMusicSourceOverride != null && !strMusicTypeOverride.equalsIgnoreCase("") && !strMusicSourceOverride.equalsIgnoreCase("")) {
            // A "jsonfeed" override forces source code "7" and uses the override source both as
            // the JSON feed URL and as dictKey, so a tab with dictSource also set ends in the
            // AT_AUDIOMACK_DICT branch instead.
            switch (strMusicTypeOverride) {
                case "jsonfeed":
                    audioSource = "7";
                    sMusicFeed = strMusicSourceOverride;
                    dictKey = sMusicFeed;
                    break;
            }
        }
        // Read for every call, but only the second-tab branch uses it.
        String sExtraAcctType = getActivity().getResources().getString(R.string.SecondMusicTabType);
        // AT_AUDIOMACK_DICT sets the shared JSON key to dictKey, which onItemClick later uses to
        // find the tapped track's array.
        if (dictKey != null && dictSource != null) {
            sAudioMack = dictSource;
            mFeedType = FeedAccount.AccountType.AT_AUDIOMACK_DICT;
            mFeedURL = "http://audiomack.com/" + sAudioMack;
            FeedAccount.getInstance().setAcctType(mFeedType);
            FeedAccount.getInstance().setJsonKey(dictKey);
            FeedAccount.getInstance().setScTrackListURL(mFeedURL);
            FeedAccount.getInstance().setAudioMack(sAudioMack);
            // Restores the page reached earlier for this dictKey, so paging continues where it
            // stopped.
            iPage = FeedAccount.getInstance().getPageForDict(dictKey);
        } else if (bSecondMusicTab) {
            Log.i(getClass().getSimpleName(), "Second Music Tab: " + sExtraAcctType);
            if (sExtraAcctType.equals("soundcloud") && !sSoundCloud.equalsIgnoreCase("")) {
                // This tab keeps AT_SOUNDCLOUD for its own loading, while FeedAccount is given
                // AT_MUSICFEED2; refresh and reloadData detect this case by the SecondMusicTabType
                // resource.
                mFeedType = FeedAccount.AccountType.AT_SOUNDCLOUD;
                mFeedURL = "http://soundcloud.com/" + sSoundCloud;
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MUSICFEED2);
                FeedAccount.getInstance().setScTrackListURL(mFeedURL);
                mBackButton = getResources().getString(R.string.SecondMusicTabName);
            } else if (sExtraAcctType.equals("audiomack") && !sAudioMack.equalsIgnoreCase("")) {
                mFeedType = FeedAccount.AccountType.AT_AUDIOMACK;
                mFeedURL = "http://audiomack.com/" + sAudioMack;
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK);
                FeedAccount.getInstance().setScTrackListURL(mFeedURL);
                FeedAccount.getInstance().setAudioMack(sAudioMack);
                mBackButton = getResources().getString(R.string.SecondMusicTabName);
            } else if (sExtraAcctType.equals("blogtalkradio") && !sBlogTalk.equalsIgnoreCase("")) {
                mFeedType = FeedAccount.AccountType.AT_MUSICFEED2;
                mFeedURL = "http://www.blogtalkradio.com/" + sBlogTalk + ".rss";
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MUSICFEED2);
                FeedAccount.getInstance().setFeedURL2(mFeedURL);
                mBackButton = getResources().getString(R.string.SecondMusicTabName);
                Log.v(getClass().getSimpleName(), "Override Feed: " + mFeedURL);
            } else if (sExtraAcctType.equals("musicfeed")) {
                mFeedType = FeedAccount.AccountType.AT_MUSICFEED2;
                if (!getResources().getString(R.string.SecondMusicTabSource).equalsIgnoreCase("")) {
                    mFeedURL = getResources().getString(R.string.SecondMusicTabSource);
                } else {
                    mFeedURL = sMusicFeed;
                }
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MUSICFEED2);
                FeedAccount.getInstance().setFeedURL2(mFeedURL);
                mBackButton = getResources().getString(R.string.SecondMusicTabName);
                Log.v(getClass().getSimpleName(), "Override Feed: " + mFeedURL);
            } else if (sExtraAcctType.equals("mixcloud") && !sMixcloud.equalsIgnoreCase("")) {
                mFeedType = FeedAccount.AccountType.AT_MIXCLOUD;
                mFeedURL = "https://api.mixcloud.com/" + sMixcloud + "/cloudcasts/";
                FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_MIXCLOUD);
                FeedAccount.getInstance().setFeedURL(mFeedURL);
                mBackButton = getResources().getString(R.string.SecondMusicTabName);
                Log.v(getClass().getSimpleName(), "Override Feed: " + mFeedURL);
            }
        } else {
            // Source codes: "1" and any unknown code use the soundcloud account, "2" blogtalkradio
            // RSS, "3" an RSS music feed, "4" mixcloud, "6" audiomack, "7" a JSON feed. For
            // SoundCloud with an empty account name mFeedURL keeps its previous value.
            switch (audioSource) {
                case "1":
                    mFeedType = FeedAccount.AccountType.AT_SOUNDCLOUD;
                    if (sSoundCloud != null && !sSoundCloud.equalsIgnoreCase("")) {
                        mFeedURL = "http://soundcloud.com/" + sSoundCloud;
                        FeedAccount.getInstance().setScTrackListURL(mFeedURL);
                    }
                    break;
                case "2":
                    mFeedType = FeedAccount.AccountType.AT_BLOGTALK;
                    mFeedURL = "http://www.blogtalkradio.com/" + sBlogTalk + ".rss";
                    break;
                case "3":
                    mFeedType = FeedAccount.AccountType.AT_MUSICFEED;
                    mFeedURL = sMusicFeed;
                    break;
                case "4":
                    mFeedType = FeedAccount.AccountType.AT_MIXCLOUD;
                    mFeedURL = "https://api.mixcloud.com/" + sMixcloud + "/cloudcasts/";
                    break;
                // Code "5" changes nothing here, so the previous mFeedType and mFeedURL are the
                // ones written to FeedAccount below.
                case "5":
                    break;
                case "6":
                    mFeedType = FeedAccount.AccountType.AT_AUDIOMACK;
                    mFeedURL = "http://audiomack.com/" + sAudioMack;
                    FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
                    FeedAccount.getInstance().setAudioMack(sAudioMack);
                    break;
                case "7":
                    mFeedType = FeedAccount.AccountType.AT_JSONFEED;
                    mFeedURL = sMusicFeed;
                    break;
                // Unknown or empty codes fall back to SoundCloud, so an unset preference still
                // yields a feed type.
                default:
                    mFeedType = FeedAccount.AccountType.AT_SOUNDCLOUD;
                    if (sSoundCloud != null && !sSoundCloud.equalsIgnoreCase("")) {
                        mFeedURL = "http://soundcloud.com/" + sSoundCloud;
                        FeedAccount.getInstance().setScTrackListURL(mFeedURL);
                    }
                    break;
            }
            // Only the first-tab path writes both type and URL here; the other two branches have
            // already stored their own values.
            FeedAccount.getInstance().setAcctType(mFeedType);
            FeedAccount.getInstance().setFeedURL(mFeedURL);
        }
    }

    /**
     * Explicit refresh from the host: resets paging, clears this tab's cached data in FeedAccount,
     * shows the pull-to-refresh and loading indicators, reloads, and clears the stored header date
     * so RefreshHeaderTask downloads the header check again. Without an account type it only shows
     * a dialog.
     */
    public void refresh() {
        iPage = 1;
        bPageEnd = false;
        // Saving page 1 keeps the restored page for this dictKey in line with the reset; otherwise
        // setAcctType would restore the old page.
        if (dictKey != null && dictSource != null) {
            FeedAccount.getInstance().setPageForDict(dictKey, iPage);
        }
        // A null type means setAcctType and onResume found no source yet, so there is nothing to
        // reload.
        if (FeedAccount.getInstance().getAcctType() == null) {
            AlertDialog.Builder builder = null;
            if (Build.VERSION.SDK_INT >= 21) {
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setTitle("Refresh Needed")
                    .setMessage("Please click Refresh on the Main Tab and try again.")
                    .setPositiveButton("OK", null)
                    .show();
        } else {
            //Reset Data
            if (mFeedType == FeedAccount.AccountType.AT_MUSICFEED)
                FeedAccount.getInstance().setFeedItems(null);
            // Setting a cache to null is what makes reloadData download again instead of reusing
            // it. The AT_JSONFEED array is cached under its feed URL, so that URL is the key
            // cleared here.
            switch (mFeedType) {
                case AT_SOUNDCLOUD:
                    FeedAccount.getInstance().setScTrackArray(null);
                    break;
                case AT_BLOGTALK:
                    FeedAccount.getInstance().setFeedItems(null);
                    break;
                case AT_MUSICFEED:
                    FeedAccount.getInstance().setFeedItems(null);
                    break;
                case AT_MUSICFEED2:
                    if (getActivity().getResources().getString(R.string.SecondMusicTabType).equalsIgnoreCase("soundcloud"))
                        FeedAccount.getInstance().setScTrackArray(null);
                    else
                        FeedAccount.getInstance().setFeedItems2(null);
                    break;
                case AT_MIXCLOUD:
                    FeedAccount.getInstance().setMcTrackArray(null);
                    break;
                case AT_AUDIOMACK:
                    FeedAccount.getInstance().setAmTrackArray(null);
                    break;
                case AT_AUDIOMACK_DICT:
                    FeedAccount.getInstance().setAmTrackArrayDict(dictKey, null);
                    break;
                case AT_JSONFEED:
                    FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), null);
                    break;
            }
            // getView can be null while the view is detached; failures in showing the indicators
            // are logged so the reload below still runs.
            try {
                if (this.getView() != null) {
                    SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) this.getView().findViewById(R.id.ptr_layout);
                    mPullToRefreshLayout.setRefreshing(true);
                }
                loadingBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            reloadData();
            // An empty header date sends RefreshHeaderTask down its download-and-parse path
            // instead of comparing the stored date.
            FeedAccount.setHeaderDate("");
            View parentView = (View) getActivity().findViewById(R.id.logoImageView).getParent();
            if (parentView != null && !bHeaderLocal) {
                ProgressBar spinner = (ProgressBar) parentView.findViewById(R.id.progressBar);
                if (spinner != null) {
                    spinner.setVisibility(View.VISIBLE);
                }
            }
            if (!bSecondMusicTab) {
                new RefreshHeaderTask(this).execute(new String[]{});
            }
        }
    }

    /**
     * If no tab has set an account type yet, picks the first OWNER_SOUNDCLOUD, OWNER_BLOGTALK or
     * OWNER_MUSICFEED value that is neither empty nor "undefined" and loads it. When the mini
     * player option is "Y", it is shown if the player service has a player open and removed
     * otherwise.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only these three sources are tried here; setAcctType handles the full list when the page
        // is selected.
        if (FeedAccount.getInstance().getAcctType() == null) {
            //Get Owner Account Information
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String sSoundCloud = preferences.getString("OWNER_SOUNDCLOUD", "");
            Log.v(getClass().getSimpleName(), "Soundcloud: " + sSoundCloud);
            String sBlogTalk = preferences.getString("OWNER_BLOGTALK", "");
            Log.v(getClass().getSimpleName(), "BlogTalkRadio: " + sBlogTalk);
            String sMusicFeed = preferences.getString("OWNER_MUSICFEED", "");
            Log.v(getClass().getSimpleName(), "Music Feed: " + sMusicFeed);
            // Earlier checks win: with both a SoundCloud and a BlogTalkRadio name stored, only
            // SoundCloud is loaded.
            if (sSoundCloud != null && !sSoundCloud.equals("") && !sSoundCloud.equals("undefined")) {
                mFeedType = FeedAccount.AccountType.AT_SOUNDCLOUD;
                mFeedURL = "http://soundcloud.com/" + sSoundCloud;
                FeedAccount.getInstance().setAcctType(mFeedType);
                FeedAccount.getInstance().setScTrackListURL(mFeedURL);
                reloadData();
            } else if (sBlogTalk != null && !sBlogTalk.equals("") && !sBlogTalk.equals("undefined")) {
                mFeedType = FeedAccount.AccountType.AT_BLOGTALK;
                mFeedURL = "http://www.blogtalkradio.com/" + sBlogTalk + ".rss";
                FeedAccount.getInstance().setAcctType(mFeedType);
                FeedAccount.getInstance().setFeedURL(mFeedURL);
                reloadData();
            } else if (sMusicFeed != null && !sMusicFeed.equals("") && !sMusicFeed.equals("undefined")) {
                mFeedType = FeedAccount.AccountType.AT_MUSICFEED;
                mFeedURL = sMusicFeed;
                FeedAccount.getInstance().setAcctType(mFeedType);
                FeedAccount.getInstance().setFeedURL(mFeedURL);
                reloadData();
            }
        }
        // Runs on every resume so the mini player matches the player state after returning from
        // another screen.
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            BVActivity activity = (BVActivity) getActivity();
            if (activity != null) {
                if (MediaPlayerService.getInstance().isPlayerOpen()) {
                    activity.loadMiniPlayer(false, true);
                } else {
                    activity.unloadMiniPlayer();
                }
            }
        }
    }

    /**
     * Shows the large header only when FeedAccount holds a header URL; otherwise the regular
     * header, unless setRemoveRegHeader hid it. Requires getView to be non-null.
     */
    public void toggleLargeHeader() {
        View largeHeader = (View) getView().findViewById(R.id.logoImageView).getParent();
        View regularHeader = getView().findViewById(R.id.regularHeader);
        if (largeHeader != null && regularHeader != null) {
            // getHeaderURL is compared with equalsIgnoreCase, so this needs a non-null URL;
            // parseHeaderURL sets it to "" rather than null when nothing is found.
            if (!FeedAccount.getHeaderURL().equalsIgnoreCase("")) {
                largeHeader.setVisibility(View.VISIBLE);
                regularHeader.setVisibility(View.GONE);
            } else {
                largeHeader.setVisibility(View.GONE);
                if (!bRemoveRegHeader) {
                    regularHeader.setVisibility(View.VISIBLE);
                } else {
                    regularHeader.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Pull-to-refresh callback: the same reset and reload as refresh, except the swipe layout
     * already shows its own indicator, so it neither sets refreshing nor shows loadingBar here.
     */
    public void onRefresh() {
        if (FeedAccount.getInstance().getAcctType() == null) {
            AlertDialog.Builder builder = null;
            if (Build.VERSION.SDK_INT >= 21) {
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setTitle("Refresh Needed")
                    .setMessage("Please click Refresh on the Main Tab and try again.")
                    .setPositiveButton("OK", null)
                    .show();
        } else {
            //Reset Data
            iPage = 1;
            // Clearing bPageEnd re-enables paging after the last page was reached before this
            // refresh.
            bPageEnd = false;
            if (dictKey != null && dictSource != null) {
                FeedAccount.getInstance().setPageForDict(dictKey, iPage);
            }
            switch (mFeedType) {
                case AT_SOUNDCLOUD:
                    FeedAccount.getInstance().setScTrackArray(null);
                    break;
                case AT_BLOGTALK:
                    FeedAccount.getInstance().setFeedItems(null);
                    break;
                case AT_MUSICFEED:
                    FeedAccount.getInstance().setFeedItems(null);
                    break;
                case AT_MUSICFEED2:
                    if (getActivity().getResources().getString(R.string.SecondMusicTabType).equalsIgnoreCase("soundcloud"))
                        FeedAccount.getInstance().setScTrackArray(null);
                    else
                        FeedAccount.getInstance().setFeedItems2(null);
                    break;
                case AT_MIXCLOUD:
                    FeedAccount.getInstance().setMcTrackArray(null);
                    break;
                case AT_AUDIOMACK:
                    FeedAccount.getInstance().setAmTrackArray(null);
                    break;
                case AT_AUDIOMACK_DICT:
                    FeedAccount.getInstance().setAmTrackArrayDict(dictKey, null);
                    break;
                case AT_JSONFEED:
                    FeedAccount.getInstance().setAmTrackArrayDict(FeedAccount.getInstance().getFeedURL(), null);
                    break;
            }
            reloadData();
            FeedAccount.setHeaderDate("");
            View parentView = (View) getActivity().findViewById(R.id.logoImageView).getParent();
            if (parentView != null && !bHeaderLocal) {
                ProgressBar spinner = (ProgressBar) parentView.findViewById(R.id.progressBar);
                if (spinner != null) {
                    spinner.setVisibility(View.VISIBLE);
                }
            }
            if (!bSecondMusicTab) {
                new RefreshHeaderTask(this).execute(new String[]{});
            }
        }
    }

    /**
     * Shows cached data for mFeedType when FeedAccount has it, or starts the matching download
     * task and shows loadingBar. Results reach setTrackItems or setFeedItems from the tasks'
     * onPostExecute. Without a network connection only a dialog is shown, and any type without a
     * case shows the Refresh Needed dialog.
     */
    public void reloadData() {
        Log.v(getClass().getSimpleName(), "reloadData()");
        // The connection check comes first, so no task is started and the loading indicators are
        // left as they are.
        if (!FeedAccount.getInstance().isNetworkConnected()) {
            AlertDialog.Builder builder = null;
            if (Build.VERSION.SDK_INT >= 21) {
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setTitle("No Connection")
                    .setMessage("There's no connection to the Internet. Please try again later.")
                    .setPositiveButton("OK", null)
                    .show();
        } else {
            switch (mFeedType) {
                // A stored token skips login and goes straight to resolving the track list URL;
                // otherwise LoginSoundCloudTask logs in first and then calls loginFinished.
                case AT_SOUNDCLOUD:
                    if (FeedAccount.getInstance().getScTrackArray() == null) {
                        if (FeedAccount.getInstance().getScToken() != null) {
                            loginFinished(FeedAccount.getInstance().getScToken());
                            loadingBar.setVisibility(View.VISIBLE);
                        } else {
                            new LoginSoundCloudTask(this).execute(new String[]{});
                            loadingBar.setVisibility(View.VISIBLE);
                        }
                    } else {
                        setTrackItems(FeedAccount.getInstance().getScTrackArray());
                    }
                    break;
                case AT_MUSICFEED:
                    if (FeedAccount.getInstance().getFeedItems() == null) {
                        Log.v(getClass().getSimpleName(), "Music Feed URL: " + FeedAccount.getInstance().getFeedURL());
                        new DownloadRSSTask(this).execute(new String[]{FeedAccount.getInstance().getFeedURL()});
                        loadingBar.setVisibility(View.VISIBLE);
                    } else {
                        setFeedItems(FeedAccount.getInstance().getFeedItems(), FeedAccount.getInstance().getFeedImageURL(), mFeedType);
                    }
                    break;
                case AT_BLOGTALK:
                    if (FeedAccount.getInstance().getFeedItems() == null) {
                        Log.v(getClass().getSimpleName(), "BlogTalkRadio Feed URL: " + FeedAccount.getInstance().getFeedURL());
                        new DownloadRSSTask(this).execute(new String[]{FeedAccount.getInstance().getFeedURL()});
                        loadingBar.setVisibility(View.VISIBLE);
                    } else {
                        setFeedItems(FeedAccount.getInstance().getFeedItems(), FeedAccount.getInstance().getFeedImageURL(), mFeedType);
                    }
                    break;
                // The second tab's SoundCloud case reuses the first tab's SoundCloud array, while
                // its feed items use the separate FeedItems2 cache and FeedURL2.
                case AT_MUSICFEED2:
                    if (getActivity().getResources().getString(R.string.SecondMusicTabType).equalsIgnoreCase("soundcloud")) {
                        if (FeedAccount.getInstance().getScTrackArray() == null) {
                            if (FeedAccount.getInstance().getScToken() != null) {
                                loginFinished(FeedAccount.getInstance().getScToken());
                                loadingBar.setVisibility(View.VISIBLE);
                            } else {
                                new LoginSoundCloudTask(this).execute(new String[]{});
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                        } else {
                            setTrackItems(FeedAccount.getInstance().getScTrackArray());
                        }
                    } else {
                        if (FeedAccount.getInstance().getFeedItems2() == null) {
                            Log.v(getClass().getSimpleName(), "Music Feed URL: " + FeedAccount.getInstance().getFeedURL2());
                            new DownloadRSSTask(this).execute(new String[]{FeedAccount.getInstance().getFeedURL2()});
                            loadingBar.setVisibility(View.VISIBLE);
                        } else {
                            setFeedItems(FeedAccount.getInstance().getFeedItems2(), FeedAccount.getInstance().getFeedImageURL(), mFeedType);
                        }
                    }
                    break;
                case AT_MIXCLOUD:
                    if (FeedAccount.getInstance().getMcTrackArray() == null) {
                        new DownloadMixcloudTask(this).execute(new String[]{FeedAccount.getInstance().getFeedURL()});
                        loadingBar.setVisibility(View.VISIBLE);
                    } else {
                        setTrackItems(FeedAccount.getInstance().getMcTrackArray());
                    }
                    break;
                // Audiomack requests include iPage, so after a refresh this fetches page 1 and
                // later pages come from loadNextFeedPage.
                case AT_AUDIOMACK:
                    if (FeedAccount.getInstance().getAmTrackArray() == null) {
                        new DownloadAudioMackTask(this).execute(new String[]{FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack(), iPage)});
                        loadingBar.setVisibility(View.VISIBLE);
                    } else {
                        setTrackItems(FeedAccount.getInstance().getAmTrackArray());
                    }
                    break;
                case AT_AUDIOMACK2:
                    if (FeedAccount.getInstance().getAmTrackArray2() == null) {
                        new DownloadAudioMackTask(this).execute(new String[]{FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack2(), iPage)});
                        loadingBar.setVisibility(View.VISIBLE);
                    } else {
                        setTrackItems(FeedAccount.getInstance().getAmTrackArray2());
                    }
                    break;
                // Uses dictSource as the account and caches the result under dictKey, so several
                // tabs of this type keep separate arrays.
                case AT_AUDIOMACK_DICT:
                    if (FeedAccount.getInstance().getAmTrackArrayDict(dictKey) == null) {
                        new DownloadAudioMackTask(this).execute(new String[]{FeedAccount.getInstance().getAudioMackTracksURL(dictSource, iPage)});
                        loadingBar.setVisibility(View.VISIBLE);
                    } else {
                        setTrackItems(FeedAccount.getInstance().getAmTrackArrayDict(dictKey));
                    }
                    break;
                // JSON feeds are cached under the feed URL itself, the same key cleared by refresh
                // and read by onItemClick.
                case AT_JSONFEED:
                    Log.v(getClass().getSimpleName(), "Music Feed URL: " + FeedAccount.getInstance().getFeedURL());
                    if (FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()) == null) {
                        // The delegate stores and shows the array only when one arrives; on a null
                        // array nothing resets loadingBar or the refresh indicator.
                        new RetrieveJsonFeedTask(new RetrieveJsonFeedTask.RetrieveJsonFeedDelegate() {
                            @Override
                            public void jsonFeedComplete(String strKey, JSONArray trackArray, String sTitle) {
                                if (trackArray != null) {
                                    FeedAccount.getInstance().setAmTrackArrayDict(strKey, trackArray);
                                    setTrackItems(trackArray);
                                }
                            }
                        }, getActivity(), FeedAccount.getInstance().getFeedURL(), null, 1).execute(new String[]{FeedAccount.getInstance().getFeedURL()});
                        loadingBar.setVisibility(View.VISIBLE);
                    } else {
                        setTrackItems(FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()));
                    }
                    break;
                // Reached when the type has no loader here, such as AT_AUDIOMACK3 to AT_AUDIOMACK5
                // or a null-free unknown type.
                default:
                    AlertDialog.Builder builder = null;
                    if (Build.VERSION.SDK_INT >= 21) {
                        builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(getActivity());
                    }
                    builder.setTitle("Refresh Needed")
                            .setMessage("Please click Refresh on the Main Tab and try again.")
                            .setPositiveButton("OK", null)
                            .show();
                    break;
            }
        }
    }

    /**
     * smoothScrollToPosition animates, and does nothing useful before the list exists, hence the
     * null check.
     */
    public void scrollToTop() {
        //Scroll List View to Top if not already there
        if (itemsListView != null) {
            itemsListView.smoothScrollToPosition(0);
        }
    }

    /**
     * titleView is the fragment root; it must contain feedTitleTextView, as the lookup result is
     * used without a null check.
     */
    public void setFeedTitle(String title, View titleView) {
        if (titleView != null) {
            TextView feedTitleTextView = (TextView) titleView.findViewById(R.id.feedTitleTextView);
            feedTitleTextView.setText(title);
        }
    }

    /**
     * Resolves the stored SoundCloud track list URL to a numeric user ID, then requests that
     * user's tracks with the configured limit and passes the parsed array to setTrackItems. The
     * scToken argument is not read; the requests go through FeedAccount. Errors at each stage show
     * a dialog and hide loadingBar.
     */
    public void loginFinished(Token scToken) {
        final MusicListingFragment fragment = this;
        new SoudCloudAPIResolveTask(new SoudCloudAPIResolveTask.SoundCloudAPIResolveDelegate() {
            @Override
            public void resolveResult(long idNum) {
                // An ID of zero or below is treated as a failed lookup, and the swipe indicator is
                // stopped too.
                if (idNum <= 0) {
                    AlertDialog.Builder builder = null;
                    if (Build.VERSION.SDK_INT >= 21) {
                        builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(getActivity());
                    }
                    builder.setTitle("Error")
                            .setMessage("Failed to retrieve user ID. Please try again later.")
                            .setPositiveButton("OK", null)
                            .show();
                    loadingBar.setVisibility(View.INVISIBLE);
                    SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) fragment.getView().findViewById(R.id.ptr_layout);
                    mPullToRefreshLayout.setRefreshing(false);
                } else {
                    // Example: ID 12345 with soundcloud_limit "50" requests
                    // "/users/12345/tracks?limit=50".
                    new SoundCloudAPITask("/users/" + idNum + "/tracks?limit=" + getResources().getString(R.string.soundcloud_limit), new SoundCloudAPITask.SoundCloudAPIDelegate() {
                        @Override
                        public void requestResult(String json) {
                            try {
                                JSONArray trackArray = new JSONArray(json);
                                fragment.setTrackItems(trackArray);
                            } catch (JSONException e) {
                                // A body that is not a JSON array goes through the same error
                                // dialog as a failed request.
                                requestError(e);
                            }
                        }

                        @Override
                        public void requestError(Exception e) {
                            AlertDialog.Builder builder = null;
                            if (Build.VERSION.SDK_INT >= 21) {
                                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
                            } else {
                                builder = new AlertDialog.Builder(getActivity());
                            }
                            builder.setTitle("Error")
                                    .setMessage("Failed to retrieve tracks. Please try again later.\n\nCode [0]:" + e.getMessage())
                                    .setPositiveButton("OK", null)
                                    .show();
                            loadingBar.setVisibility(View.INVISIBLE);
                            SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) fragment.getView().findViewById(R.id.ptr_layout);
                            mPullToRefreshLayout.setRefreshing(false);
                        }
                    }).execute();
                }
            }

            // Called from the resolve task's doInBackground, off the main thread, so the dialog
            // and view change are posted to the main Looper.
            @Override
            public void resolveError(Exception e) {
                final String strErrMsg = e.getMessage();
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = null;
                        if (Build.VERSION.SDK_INT >= 21) {
                            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(getActivity());
                        }
                        builder.setTitle("Error")
                                .setMessage("Failed to retrieve tracks. Please try again later.\n\nCode [1]:" + strErrMsg)
                                .setPositiveButton("OK", null)
                                .show();
                        loadingBar.setVisibility(View.INVISIBLE);
                    }
                };
                mainHandler.post(myRunnable);
            }

        }).execute(FeedAccount.getInstance().getScTrackListURL());
        // Shown on the main thread right after starting the task; the result and error paths hide
        // it again.
        loadingBar.setVisibility(View.VISIBLE);
    }

    /**
     * Turns a JSON array of tracks into the list: builds title, artwork, duration and artist
     * arrays, downloads the first track's user avatar into the feed image, installs a new adapter
     * and stores the array in FeedAccount for mFeedType. A null array shows a "No Items" dialog
     * titled with the action bar title.
     */
    public void setTrackItems(JSONArray trackArray) {
        if (trackArray == null) {
            AlertDialog.Builder builder = null;
            if (Build.VERSION.SDK_INT >= 21) {
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setTitle(((AppCompatActivity) getActivity()).getSupportActionBar().getTitle())
                    .setMessage("No Items Available.  Pull To Refersh or Try Again Later.")
                    .setPositiveButton("OK", null)
                    .show();
            loadingBar.setVisibility(View.INVISIBLE);
            SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
            mPullToRefreshLayout.setRefreshing(false);
        } else {
            try {
                setFeedTitle(FeedAccount.getInstance().getFeedTitle(), getView());
                int numItems = trackArray.length();
                String[] titleArray = new String[numItems];
                String[] imageURLArray = new String[numItems];
                String[] timeTextArray = new String[numItems];
                String[] artistArray = new String[numItems];
                // Only the first track's "user" object is read for the avatar; the Audiomack and
                // Mixcloud tasks add or fill that object on the first track so every source can
                // supply one.
                if (numItems > 0) {
                    if (trackArray.getJSONObject(0).optJSONObject("user") != null) {
                        ImageView albumImage = (ImageView) getView().findViewById(R.id.feedImageView);
                        mArtistImageURL = trackArray.getJSONObject(0).getJSONObject("user").getString("avatar_url");
                        new DownloadImageTask(albumImage, new DownloadImageTask.DownloadImageDelegate() {
                            public void imageDownloadFinished(ImageView imgView, Bitmap img) {
                                int i = 0;
                                // The first measured height is cached in the static
                                // feedImageViewHeight and then used as both width and height, so
                                // the image stays square for later loads and other instances.
                                if (feedImageViewHeight > 0) {
                                    i = feedImageViewHeight;
                                } else {
                                    i = imgView.getMeasuredHeight();
                                    feedImageViewHeight = i;
                                }
                                imgView.setImageBitmap(img);
                                imgView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
                                android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(i, i);
                                imgView.setLayoutParams(params);
                            }
                        }).execute(new String[]{trackArray.getJSONObject(0).getJSONObject("user").getString("avatar_url")});
                    }
                }
                // Each field is optional; a missing key leaves that array slot null and the row
                // shows empty text or the fallback image.
                for (int i = 0; i < numItems; i++) {
                    JSONObject track = trackArray.getJSONObject(i);
                    if (track.has("title"))
                        titleArray[i] = track.getString("title");
                    if (track.has("artwork_url"))
                        imageURLArray[i] = track.getString("artwork_url");
                    if (track.has("artist"))
                        artistArray[i] = track.getString("artist");
                    try {
                        if (track.has("duration")) {
                            // duration is in milliseconds. Example: 215000 gives 215 seconds,
                            // minutes 3, seconds 35, text "3:35"; 65000 gives "1:05"; 0 leaves the
                            // slot empty.
                            int duration = track.getInt("duration");
                            long seconds = (duration / 1000) % 60;
                            long minutes = (duration / 1000) / 60;
                            if (minutes > 0 || seconds > 0) {
                                timeTextArray[i] = "" + minutes + ":" + ((seconds < 10) ? ("0" + seconds) : seconds);
                            }
                        } else if (track.has("song_duration")) {
                            timeTextArray[i] = track.getString("song_duration");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Saving and restoring the list state keeps the scroll position when a new page
                // replaces the adapter; for page 1 the list starts at the top.
                Parcelable state = itemsListView.onSaveInstanceState();
                MusicListingRowAdapter adapter = new MusicListingRowAdapter(this, titleArray, imageURLArray, timeTextArray, artistArray);
                itemsListView.setAdapter(adapter);
                itemsListView.setOnItemClickListener(this);

                if (iPage > 1)
                    itemsListView.onRestoreInstanceState(state);
                if (loadingBar != null)
                    loadingBar.setVisibility(View.INVISIBLE);
                if (this.getView() != null) {
                    SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) this.getView().findViewById(R.id.ptr_layout);
                    mPullToRefreshLayout.setRefreshing(false);
                }
                // The array is written back under the key reloadData reads, so the next reload
                // shows it without downloading; AT_JSONFEED is stored by its delegate instead.
                switch (mFeedType) {
                    case AT_SOUNDCLOUD:
                        FeedAccount.getInstance().setScTrackArray(trackArray);
                        break;
                    case AT_MIXCLOUD:
                        FeedAccount.getInstance().setMcTrackArray(trackArray);
                        break;
                    case AT_AUDIOMACK:
                        FeedAccount.getInstance().setAmTrackArray(trackArray);
                        break;
                    case AT_AUDIOMACK2:
                        FeedAccount.getInstance().setAmTrackArray2(trackArray);
                        break;
                    case AT_AUDIOMACK3:
                        FeedAccount.getInstance().setAmTrackArray3(trackArray);
                        break;
                    case AT_AUDIOMACK4:
                        FeedAccount.getInstance().setAmTrackArray4(trackArray);
                        break;
                    case AT_AUDIOMACK5:
                        FeedAccount.getInstance().setAmTrackArray5(trackArray);
                        break;
                    case AT_AUDIOMACK_DICT:
                        FeedAccount.getInstance().setAmTrackArrayDict(dictKey, trackArray);
                        break;
                }
            } catch (JSONException e) {
                AlertDialog.Builder builder = null;
                if (Build.VERSION.SDK_INT >= 21) {
                    builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(getActivity());
                }
                builder.setTitle("Error")
                        .setMessage("Failed to retrieve tracks. Please try again later.")
                        .setPositiveButton("OK", null)
                        .show();
                loadingBar.setVisibility(View.INVISIBLE);
                SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
                mPullToRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Shows RSS items: caches them (FeedItems2 for the second tab's feed type, FeedItems
     * otherwise) with the feed image URL, downloads that image, and builds the row arrays from
     * each item's map. A null list, which DownloadRSSTask returns on any failure, shows a Network
     * Error dialog.
     */
    public void setFeedItems(List<Map<String, String>> items, String feedImageURL, FeedAccount.AccountType FeedType) {
        if (items != null) {
            // The type argument, not mFeedType, decides the cache, so callers pass the type the
            // items were fetched for.
            if (FeedType == FeedAccount.AccountType.AT_MUSICFEED2) {
                FeedAccount.getInstance().setFeedItems2(items);
                FeedAccount.getInstance().setFeedImageURL(feedImageURL);
            } else {
                FeedAccount.getInstance().setFeedItems(items);
                FeedAccount.getInstance().setFeedImageURL(feedImageURL);
            }
            if (this.getView() != null) {
                ImageView albumImage = (ImageView) getView().findViewById(R.id.feedImageView);
                new DownloadImageTask(albumImage, new DownloadImageTask.DownloadImageDelegate() {
                    public void imageDownloadFinished(ImageView imgView, Bitmap img) {
                        if (img != null) {
                            imgView.setImageBitmap(img);
                            imgView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
                            int height = imgView.getMeasuredHeight();
                            android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, height);
                            imgView.setLayoutParams(params);
                        }
                    }
                }).execute(new String[]{feedImageURL});
            }
            // Item maps use the keys written by DownloadRSSTask: element names for text and
            // "tag:attribute" for attributes, such as "itunes:image:href".
            int numItems = items.size();
            String[] titleArray = new String[numItems];
            String[] imageURLArray = new String[numItems];
            String[] timeTextArray = new String[numItems];
            String[] artistArray = new String[numItems];
            for (int i = 0; i < numItems; i++) {
                Map<String, String> item = items.get(i);
                titleArray[i] = item.get("title");
                String sImageTemp = item.get("itunes:image:href");
                artistArray[i] = item.get("artist");
                // Items without their own image use the channel image, and "1400x1400" in a URL is
                // replaced by "320x240", as in DownloadRSSTask.
                if (sImageTemp == null)
                    sImageTemp = feedImageURL;
                if (sImageTemp != null) {
                    sImageTemp = sImageTemp.replace("1400x1400", "320x240");
                    imageURLArray[i] = sImageTemp;
                }
                try {
                    String duration = item.get("itunes:duration");
                    if (duration != null) {
                        // For feed URLs containing podomatic or spreaker, itunes:duration is read
                        // as plain seconds. Example "125": 125 / 60 gives 2 minutes, 125 - 120
                        // gives 5, text "2:05". A value with a fraction fails Integer.parseInt and
                        // lands in the catch below.
                        if (FeedAccount.getInstance().getFeedURL().contains("podomatic") || FeedAccount.getInstance().getFeedURL().contains("spreaker")) {
                            int iMins = Integer.parseInt(duration) / 60;
                            float fSec = Float.parseFloat(duration);
                            fSec = Math.round(fSec - (iMins * 60));
                            timeTextArray[i] = "" + iMins + ":" + ((fSec < 10) ? ("0" + (int) fSec) : (int) fSec);
                        } else {
                            // Other feeds go through FeedAccount.durationSeconds, then the same
                            // minutes and zero-padded seconds formatting.
                            int total = FeedAccount.durationSeconds(duration);
                            int seconds = total % 60;
                            int minutes = total / 60;
                            timeTextArray[i] = "" + minutes + ":" + ((seconds < 10) ? ("0" + seconds) : seconds);
                        }
                    }
                } catch (Exception e) {
                    // A duration that cannot be parsed shows as empty text instead of failing the
                    // whole list.
                    timeTextArray[i] = "";
                }
            }
            // As in setTrackItems, the scroll position is kept only when a later page is shown.
            Parcelable state = itemsListView.onSaveInstanceState();
            MusicListingRowAdapter adapter = new MusicListingRowAdapter(this, titleArray, imageURLArray, timeTextArray, artistArray);
            itemsListView.setAdapter(adapter);
            itemsListView.setOnItemClickListener(this);

            if (iPage > 1)
                itemsListView.onRestoreInstanceState(state);
            if (loadingBar != null)
                loadingBar.setVisibility(View.INVISIBLE);
            if (this.getView() != null) {
                SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) this.getView().findViewById(R.id.ptr_layout);
                mPullToRefreshLayout.setRefreshing(false);
            }
        } else {
            AlertDialog.Builder builder = null;
            if (Build.VERSION.SDK_INT >= 21) {
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setTitle("Network Error")
                    .setMessage("Failed to connect to network. Please try again later.")
                    .setPositiveButton("OK", null)
                    .show();
            loadingBar.setVisibility(View.INVISIBLE);
            SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
            mPullToRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Row tap: records the index, writes this tab's type and URL back into FeedAccount because
     * other tabs share it, and checks whether the tapped Audiomack or JSON feed entry has a
     * "tracks" array. Such mixtapes open MixtapeActivity when bMixtapeList is "Y"; everything else
     * goes to the mini player or MusicPlayerActivity.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        boolean bMixtape = false;
        FeedAccount.getInstance().setSelectionIndex(position);
        // SoundCloud keeps its URL under ScTrackListURL; all other types use FeedURL.
        if (mFeedType == FeedAccount.AccountType.AT_SOUNDCLOUD) {
            Log.i(getClass().getSimpleName(), "Feed Account Reset (if): " + mFeedType);
            FeedAccount.getInstance().setAcctType(mFeedType);
            FeedAccount.getInstance().setScTrackListURL(mFeedURL);
        } else {
            Log.i(getClass().getSimpleName(), "Feed Account Reset (else): " + mFeedType);
            FeedAccount.getInstance().setAcctType(mFeedType);
            FeedAccount.getInstance().setFeedURL(mFeedURL);
        }
        // Each type reads the array it was cached under; for AT_AUDIOMACK_DICT that is the JSON
        // key setAcctType set to dictKey, and for AT_JSONFEED the feed URL.
        if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK) {
            JSONArray aTrackArray = FeedAccount.getInstance().getAmTrackArray();
            JSONObject trackObject = aTrackArray.optJSONObject(position);
            if (trackObject != null && trackObject.has("tracks"))
                bMixtape = true;
        } else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK2) {
            JSONArray aTrackArray = FeedAccount.getInstance().getAmTrackArray2();
            JSONObject trackObject = aTrackArray.optJSONObject(position);
            if (trackObject != null && trackObject.has("tracks"))
                bMixtape = true;
        } else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK3) {
            JSONArray aTrackArray = FeedAccount.getInstance().getAmTrackArray3();
            JSONObject trackObject = aTrackArray.optJSONObject(position);
            if (trackObject != null && trackObject.has("tracks"))
                bMixtape = true;
        } else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK4) {
            JSONArray aTrackArray = FeedAccount.getInstance().getAmTrackArray4();
            JSONObject trackObject = aTrackArray.optJSONObject(position);
            if (trackObject != null && trackObject.has("tracks"))
                bMixtape = true;
        } else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK5) {
            JSONArray aTrackArray = FeedAccount.getInstance().getAmTrackArray5();
            JSONObject trackObject = aTrackArray.optJSONObject(position);
            if (trackObject != null && trackObject.has("tracks"))
                bMixtape = true;
        } else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
            JSONArray aTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
            JSONObject trackObject = aTrackArray.optJSONObject(position);
            if (trackObject != null && trackObject.has("tracks"))
                bMixtape = true;
        } else if (mFeedType == FeedAccount.AccountType.AT_JSONFEED) {
            JSONArray aTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
            JSONObject trackObject = aTrackArray.optJSONObject(position);
            if (trackObject != null && trackObject.has("tracks"))
                bMixtape = true;
        }
        // Mixtape detection applies only to the types checked above; SoundCloud, Mixcloud and RSS
        // rows always go to the player.
        if (bMixtape && getResources().getString(R.string.bMixtapeList).equalsIgnoreCase("Y")) {
            startActivity(new Intent(getActivity(), MixtapeActivity.class)
                    .putExtra("accttype", "")
                    .putExtra("btnBack", mBackButton)
                    .putExtra("origin", this.getClass().getSimpleName()));
        } else {
            // Separate player fields keep the playing feed even if another tab later changes the
            // listing fields of FeedAccount.
            FeedAccount.getInstance().setAcctTypePlayer(mFeedType);
            FeedAccount.getInstance().setJsonKeyPlayer(dictKey);
            FeedAccount.getInstance().setSelectionIndexPlayer(position);
            //If mini player is enabled, load via mini player
            if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
                BVActivity activity = (BVActivity) getActivity();
                if (activity != null)
                    activity.loadMiniPlayer(true, false);
            } else {
                startActivity(new Intent(getActivity(), MusicPlayerActivity.class)
                        .putExtra("accttype", "")
                        .putExtra("btnBack", mBackButton)
                        .putExtra("origin", this.getClass().getSimpleName()));
            }
        }
    }

    /**
     * Logs in to SoundCloud in the background and then calls loginFinished on the main thread with
     * the token FeedAccount holds.
     */
    public class LoginSoundCloudTask extends AsyncTask<String, Void, Token> {
        private MusicListingFragment fragment;

        public LoginSoundCloudTask(MusicListingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected Token doInBackground(String... urls) {
            try {
                // Login is attempted only when a track list URL was set; otherwise the currently
                // stored token, possibly null, is passed on.
                if (FeedAccount.getInstance().getScTrackListURL() != null && !FeedAccount.getInstance().getScTrackListURL().equalsIgnoreCase(""))
                    FeedAccount.getInstance().loginSoundCloud();
            } catch (IOException e) {
                // doInBackground runs off the main thread, so the view change is posted with
                // runOnUiThread; loginFinished still runs afterwards with a null token.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingBar.setVisibility(View.INVISIBLE);
                    }
                });
                return null;
            }
            return FeedAccount.getInstance().getScToken();
        }

        @Override
        protected void onPostExecute(Token scToken) {
            fragment.loginFinished(scToken);
        }
    }

    /**
     * Downloads an RSS feed into a list of maps, one per item that has a media URL, and records
     * the channel title and image. Keys are element names for text and "tag:attribute" for
     * attributes. Any exception or out-of-memory error returns null, which setFeedItems reports as
     * a network error.
     */
    public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {
        private MusicListingFragment activity;
        private String title;
        private String feedImageURL;

        public DownloadRSSTask(MusicListingFragment activity) {
            this.activity = activity;
            title = null;
            feedImageURL = null;
        }

        @Override
        protected List<Map<String, String>> doInBackground(String... urls) {
            List<Map<String, String>> items = null;
            Map<String, String> currentItem = null;
            String feedStr = "";
            // Only the first URL is used; reloadData always passes one.
            String rssURL = urls[0];
            title = getActivity().getResources().getString(R.string.musictitle);
            if (title == null)
                title = "";
            BufferedReader in = null;
            try {
                in = new BufferedReader(
                        new InputStreamReader(
                                new URL(rssURL).openStream()));
                String str;
                while ((str = in.readLine()) != null) {
                    feedStr += str;
                }
                in.close();
                String sExtraAcctType = getActivity().getResources().getString(R.string.SecondMusicTabType);
                // BlogTalkRadio feeds, including a second tab of that type, have their first
                // character dropped before parsing.
                if (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_BLOGTALK || (FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2 && sExtraAcctType.equalsIgnoreCase("blogtalkradio"))) //Lose First Character
                    feedStr = feedStr.substring(1);
                XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = pullParserFactory.newPullParser();
                // With namespace processing off, prefixed names stay whole, so tags compare as
                // "itunes:image" and "media:content".
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(feedStr));
                int eventType = parser.getEventType();
                String name = "";
                String lastName = "";
                // Pull-parsing state: currentItem is non-null only between an item's start and end
                // tags, and lastName holds the previous event's name. Text events have no name, so
                // for text the element name arrives in lastName.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    lastName = name;
                    name = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // Attributes of any tag inside an item are stored as "tag:attribute";
                            // for example <itunes:image href="u"> stores "itunes:image:href" =
                            // "u".
                            if (currentItem != null) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    String attrib = parser.getAttributeName(i);
                                    String value = parser.getAttributeValue(null, attrib);
                                    currentItem.put(name + ":" + attrib, value);
                                }
                            }
                            // The feed title is taken from the first title outside any item, and
                            // only when the musictitle resource is empty; nextText moves the
                            // parser to the closing tag.
                            if (title.equals("") && name.equalsIgnoreCase("title")) {
                                if (currentItem == null)
                                    title = parser.nextText();
                            }
                            // A channel-level itunes:image gives the fallback image for items
                            // without their own.
                            if (name.equalsIgnoreCase("itunes:image")) {
                                if (currentItem == null) {
                                    String sImageTemp = parser.getAttributeValue(null, "href");
                                    if (sImageTemp != null) {
                                        sImageTemp = sImageTemp.replace("1400x1400", "320x240");
                                        feedImageURL = sImageTemp;
                                    }
                                }
                            }
                            // Nested item tags do not restart the map; the first item start wins
                            // until its end tag.
                            if (name.equalsIgnoreCase("item")) {
                                if (currentItem == null)
                                    currentItem = new HashMap<String, String>();
                            }
                            if (currentItem != null) {
                                // The first media:content or enclosure url becomes "media:url";
                                // later ones in the same item are ignored.
                                if (name.equalsIgnoreCase("media:content") && !currentItem.containsKey("media:url")) {
                                    currentItem.put("media:url", parser.getAttributeValue(null, "url"));
                                    Log.v(getClass().getSimpleName(), "Media URL: " + parser.getAttributeValue(null, "url"));
                                }
                                if (name.equalsIgnoreCase("enclosure") && !currentItem.containsKey("media:url")) {
                                    currentItem.put("media:url", parser.getAttributeValue(null, "url"));
                                    Log.v(getClass().getSimpleName(), "Media URL: " + parser.getAttributeValue(null, "url"));
                                }
                            }
                            break;
                        // Example: <title>Ep 1</title> inside an item gives START_TAG "title",
                        // then TEXT with lastName "title", storing "title" = "Ep 1".
                        // Whitespace-only text is skipped so indentation does not overwrite
                        // values.
                        case XmlPullParser.TEXT:
                            if (lastName != null && currentItem != null) {
                                if (!parser.isWhitespace())
                                    currentItem.put(lastName, parser.getText());
                            }
                            break;
                        // XmlPullParser returns -1 from getAttributeCount outside a START_TAG, so
                        // this loop adds nothing on end tags.
                        case XmlPullParser.END_TAG:
                            if (currentItem != null) {
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    String attrib = parser.getAttributeName(i);
                                    String value = parser.getAttributeValue(null, attrib);
                                    currentItem.put(lastName + ":" + attrib, value);
                                }
                            }
                            // Items without "media:url" have nothing to play and are dropped.
                            if (name.equalsIgnoreCase("item")) {
                                if (currentItem != null) {
                                    if (currentItem.containsKey("media:url")) {
                                        if (items != null)
                                            items.add(currentItem);
                                    }
                                    currentItem = null;
                                }
                            }
                            break;
                        // The list is created only at START_DOCUMENT, the parser's first event;
                        // before that, items stays null.
                        case XmlPullParser.START_DOCUMENT:
                            items = new ArrayList<Map<String, String>>();
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                items = null;
            } catch (Exception e) {
                e.printStackTrace();
                items = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return items;
        }

        /**
         * Runs on the main thread: hands the items to setFeedItems, then sets the title, falling
         * back to the app name when none was found.
         */
        @Override
        protected void onPostExecute(List<Map<String, String>> items) {
            activity.setFeedItems(items, feedImageURL, mFeedType);
            if (title == null || title.equals(""))
                title = getResources().getString(R.string.app_name);
            // Strips these service suffixes from the channel title before showing it.
            title = title.replace("| Blog Talk Radio Feed", "");
            title = title.replace("| Spreaker", "");
            activity.setFeedTitle(title, getView());
        }
    }

    /**
     * Fetches one page of Audiomack results through a signed OAuth GET, maps each result onto the
     * fields setTrackItems and the player read (id, title, duration in ms, permalink_url,
     * artist_name, artwork URLs), and returns all pages so far. When allowSaved is "Y" it also
     * saves each track, and the songs of mixtapes, in the local database.
     */
    public class DownloadAudioMackTask extends AsyncTask<String, Void, JSONArray> {
        private MusicListingFragment activity;
        private String title;

        public DownloadAudioMackTask(MusicListingFragment activity) {
            this.activity = activity;
            title = null;
        }

        @Override
        protected JSONArray doInBackground(String... urls) {
            title = getActivity().getResources().getString(R.string.musictitle);
            if (title == null)
                title = "";
            JSONArray trackArray = null;
            String feedStr = "";
            long trackDate = 0;
            String sURL = urls[0];
            SQLiteDatabase appDB = null;
            try {
                // The request is signed with the client ID and secret resources; the last argument
                // is passed as "".
                OAuthRequest oAuthRequest = new OAuthRequest(sURL, getActivity().getResources().getString(R.string.clientID_AM), getActivity().getResources().getString(R.string.clientSecret_AM), "");
                oAuthRequest.setRequestMethod("GET");
                feedStr = oAuthRequest.sendRequest();
                feedStr = Http.formatJSON(feedStr);
                Log.i(getClass().getSimpleName(), "json=" + feedStr);
                JSONObject trackDict = new JSONObject(feedStr);
                // An empty results array means the end of the pages; see the code after the if
                // below.
                trackArray = trackDict.getJSONArray("results");
                if (trackArray.length() > 0) {
                    // The first uploader's image, with escaped "\/" turned into "/", is copied
                    // into a "user" object so setTrackItems can show it as the artist avatar.
                    String strImage = trackArray.getJSONObject(0).getJSONObject("uploader").getString("image");
                    strImage = strImage.replace("\\/", "/");
                    trackArray.getJSONObject(0).put("user", new JSONObject().put("avatar_url", strImage));
                    if (title.equals(""))
                        title = trackArray.getJSONObject(0).getJSONObject("uploader").getString("name");
                    //Check and Save to Database
                    JSONArray array = new JSONArray();
                    // From page 2 on, new tracks are appended to the array cached for mFeedType,
                    // so the returned array holds earlier pages followed by this one; page 1
                    // starts from an empty array.
                    if (iPage > 1) {
                        if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK)
                            array = FeedAccount.getInstance().getAmTrackArray();
                        else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK2)
                            array = FeedAccount.getInstance().getAmTrackArray2();
                        else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK3)
                            array = FeedAccount.getInstance().getAmTrackArray3();
                        else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK4)
                            array = FeedAccount.getInstance().getAmTrackArray4();
                        else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK5)
                            array = FeedAccount.getInstance().getAmTrackArray5();
                        else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK_DICT)
                            array = FeedAccount.getInstance().getAmTrackArrayDict(dictKey);
                    }
                    // The database is opened only when saving is enabled, and the tables are
                    // created if missing, so the insert statements below can run.
                    if (activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y")) {
                        appDB = getActivity().openOrCreateDatabase(getActivity().getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);
                        appDB.execSQL("CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT);");
                        appDB.execSQL("CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);");
                    }
                    // Tracks streamed from SoundCloud with an empty download_url are skipped: left
                    // out of the returned array and not saved.
                    for (int i = 0; i < trackArray.length(); i++) {
                        JSONObject track = trackArray.getJSONObject(i);
                        if (track.has("streaming_url")) {
                            String streamingURL = track.getString("streaming_url");
                            if (streamingURL.contains("soundcloud")) {
                                String downloadURL = track.getString("download_url");
                                if (downloadURL.equalsIgnoreCase(""))
                                    continue;
                            }
                        }
                        String strLink = "https://www.audiomack.com/song/" + track.getJSONObject("uploader").getString("url_slug") + "/" + track.getString("url_slug");
                        String strTrackImage = trackArray.getJSONObject(i).getString("image");
                        strTrackImage = strTrackImage.replace("\\/", "/");
                        double iLength = 0;
                        // duration arrives in seconds as text and is stored in ms for
                        // setTrackItems. Example "215" becomes 215000.0, shown as "3:35"; a
                        // missing or empty value gives 0, which shows no time.
                        if (track.has("duration")) {
                            String strDuration = track.getString("duration");
                            if (strDuration != null && !strDuration.equalsIgnoreCase(""))
                                iLength = Double.parseDouble(strDuration) * 1000.0;
                        }
                        trackArray.getJSONObject(i).put("id", track.getString("id"));
                        trackArray.getJSONObject(i).put("title", track.getString("title"));
                        trackArray.getJSONObject(i).put("duration", iLength);
                        trackArray.getJSONObject(i).put("permalink_url", strLink);
                        trackArray.getJSONObject(i).put("artist_name", track.getString("artist"));
                        trackArray.getJSONObject(i).put("artwork_url", strTrackImage);
                        trackArray.getJSONObject(i).put("artwork_url_large", strTrackImage);
                        // track is the same object read from trackArray, so the fields just
                        // written are included.
                        array.put(track);
                        // A "tracks" array marks a mixtape, saved as trackType 1, matching the
                        // check in onItemClick.
                        int trackType = (track.has("tracks")) ? 1 : 0;
                        if (activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y")) {
                            // INSERT OR REPLACE keyed on trackId updates a saved row when the same
                            // track is fetched again; trackDate is always 0 from this task.
                            String sql = "INSERT OR REPLACE INTO Tracks(trackId, audioSource, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, trackType) " +
                                    " VALUES(?,?,?,?,?,?,?,?,?);";
                            Log.i(getClass().getSimpleName(), "SQL: " + sql);
                            appDB.execSQL(sql, new Object[]{track.getString("id"), audioSource, track.getString("artist"), track.getString("title"), track.getString("artwork_url"), track.getString("permalink_url"), trackDate, track.getString("buy_link"), trackType});
                            // Songs are numbered from 1 in list order and tied to their mixtape by
                            // trackId.
                            if (trackType == 1) {
                                JSONArray aSongs = track.getJSONArray("tracks");
                                for (int iSong = 0; iSong < aSongs.length(); iSong++) {
                                    JSONObject song = aSongs.optJSONObject(iSong);
                                    sql = "INSERT OR REPLACE INTO Songs(songId, songTitle, songNum, trackId) " +
                                            " VALUES(?,?,?,?);";
                                    Log.i(getClass().getSimpleName(), "SQL: " + sql);
                                    appDB.execSQL(sql, new Object[]{song.getString("song_id"), song.getString("title"), iSong + 1, track.getString("id")});
                                }
                            }
                        }
                    }
                    return array;
                }
                //No more results for this feed
                bPageEnd = true;
                // An empty page sets bPageEnd and returns null, so onPostExecute only hides
                // loadingBar and the list keeps the earlier pages.
                bLoadingData = false;
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                trackArray = null;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                trackArray = null;
            } finally {
                // The database is closed on every path once it was opened, including after a
                // failed insert.
                if (appDB != null) {
                    appDB.close();
                }
            }
            return trackArray;
        }

        @Override
        protected void onPostExecute(JSONArray trackArray) {
            // Cleared here, on the main thread, so the scroll listener can request the next page
            // only after this one has been handled.
            bLoadingData = false;
            if (trackArray != null) {
                activity.setTrackItems(trackArray);
                activity.setFeedTitle(title, getView());
            } else {
                loadingBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Fetches a Mixcloud cloudcasts page with 20-second timeouts and maps each entry onto the
     * fields setTrackItems and the player read. Nothing is cached here; setTrackItems stores the
     * array.
     */
    public class DownloadMixcloudTask extends AsyncTask<String, Void, JSONArray> {
        private MusicListingFragment activity;
        private String title;

        public DownloadMixcloudTask(MusicListingFragment activity) {
            this.activity = activity;
            title = null;
        }

        @Override
        protected JSONArray doInBackground(String... urls) {
            title = getActivity().getResources().getString(R.string.musictitle);
            if (title == null)
                title = "";
            JSONArray trackArray = null;
            String feedStr = "";
            String sURL = urls[0];
            InputStream inStream = null;
            try {
                // Create a connection and apply the timeouts
                URL url = new URL(sURL);
                // The timeouts must be set before getInputStream, which opens the connection.
                URLConnection con = url.openConnection();
                con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                inStream = con.getInputStream();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                                inStream));
                String str;
                while ((str = in.readLine()) != null) {
                    feedStr += str;
                }
                in.close();
                feedStr = Http.formatJSON(feedStr);
                Log.i(getClass().getSimpleName(), "json=" + feedStr);
                JSONObject trackDict = new JSONObject(feedStr);
                // getJSONObject(0) below throws JSONException on an empty "data" array.
                trackArray = trackDict.getJSONArray("data");
                // Copies the first user's 320x320 picture into "avatar_url", the key setTrackItems
                // reads for the artist image.
                trackArray.getJSONObject(0).getJSONObject("user").put("avatar_url", trackArray.getJSONObject(0).getJSONObject("user").getJSONObject("pictures").getString("320wx320h"));
                if (title.equals(""))
                    title = trackArray.getJSONObject(0).getJSONObject("user").getString("name");
                double iLength = 0;
                for (int i = 0; i < trackArray.length(); i++) {
                    String strLink = "https://www.mixcloud.com" + trackArray.getJSONObject(i).getString("key");
                    // audio_length is in seconds; example "3600" becomes 3600000.0 ms, shown as
                    // "60:00". Entries without it get 0.
                    if (trackArray.getJSONObject(i).has("audio_length"))
                        iLength = Double.parseDouble(trackArray.getJSONObject(i).getString("audio_length")) * 1000.0;
                    else
                        iLength = 0;
                    trackArray.getJSONObject(i).put("id", trackArray.getJSONObject(i).getString("slug"));
                    trackArray.getJSONObject(i).put("title", trackArray.getJSONObject(i).getString("name"));
                    trackArray.getJSONObject(i).put("duration", iLength);
                    trackArray.getJSONObject(i).put("permalink_url", strLink);
                    trackArray.getJSONObject(i).put("artist_name", trackArray.getJSONObject(i).getJSONObject("user").getString("name"));
                    trackArray.getJSONObject(i).put("artwork_url", trackArray.getJSONObject(i).getJSONObject("pictures").getString("thumbnail"));
                    trackArray.getJSONObject(i).put("artwork_url_large", trackArray.getJSONObject(i).getJSONObject("pictures").getString("640wx640h"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return trackArray;
        }

        @Override
        protected void onPostExecute(JSONArray trackArray) {
            // On a null array nothing is shown and loadingBar stays as it was.
            if (trackArray != null) {
                activity.setTrackItems(trackArray);
                activity.setFeedTitle(title, getView());
            }
        }
    }

    /**
     * Resolves a SoundCloud URL to a numeric user ID in the background. On IOException the
     * delegate's resolveError runs on the background thread and no result is delivered; otherwise
     * resolveResult runs on the main thread.
     */
    public static class SoudCloudAPIResolveTask extends AsyncTask<String, Void, Long> {

        private SoundCloudAPIResolveDelegate delegate;

        public SoudCloudAPIResolveTask(SoundCloudAPIResolveDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Long doInBackground(String... urls) {
            long idNum;
            try {
                // Only the first URL is used; loginFinished passes the stored track list URL.
                idNum = FeedAccount.getInstance().preformResolve(urls[0]);
            } catch (IOException e) {
                delegate.resolveError(e);
                return null;
            }
            return idNum;
        }

        @Override
        protected void onPostExecute(Long idNum) {
            // A null result means resolveError was already called, so resolveResult is skipped.
            if (idNum != null)
                delegate.resolveResult(idNum);
        }

        /**
         * resolveError may be called on a background thread, so implementations must post any UI
         * work to the main thread, as loginFinished does.
         */
        public static interface SoundCloudAPIResolveDelegate {
            public abstract void resolveResult(long idNum);

            public abstract void resolveError(Exception e);
        }
    }

    /**
     * Runs one SoundCloud API request through FeedAccount in the background and reports the JSON
     * text or the IOException to the delegate on the main thread. The request path is given to the
     * constructor; execute needs no arguments.
     */
    public static class SoundCloudAPITask extends AsyncTask<String, Void, String> {
        private SoundCloudAPIDelegate delegate;
        private String request;
        /**
         * Holds the IOException from doInBackground until onPostExecute reports it.
         */
        private Exception error;

        public SoundCloudAPITask(String request, SoundCloudAPIDelegate delegate) {
            this.request = request;
            this.delegate = delegate;
        }

        @Override
        protected String doInBackground(String... urls) {
            String json;
            try {
                json = FeedAccount.getInstance().preformRequest(request);
            } catch (IOException e) {
                json = null;
                error = e;
            }
            return json;
        }

        @Override
        protected void onPostExecute(String json) {
            // A null body without an error calls neither delegate method.
            if (json != null)
                delegate.requestResult(json);
            else if (error != null)
                delegate.requestError(error);
        }

        public static interface SoundCloudAPIDelegate {
            public abstract void requestResult(String json);

            public abstract void requestError(Exception e);
        }
    }

    /**
     * List adapter over parallel arrays of equal length: title, artwork URL, time text and artist.
     * Each row starts a DownloadImageTask for its artwork, falling back to the artist image.
     */
    public class MusicListingRowAdapter extends BaseAdapter {

        private Fragment fragment;
        private String[] titleArray;
        private String[] imageURLArray;
        private String[] timeTextArray;
        private String[] artistArray;

        public MusicListingRowAdapter(Fragment fragment, String[] titles, String[] imageURLs, String[] timeTextArray, String[] artistArray) {
            setFragment(fragment);
            titleArray = titles;
            imageURLArray = imageURLs;
            this.timeTextArray = timeTextArray;
            this.artistArray = artistArray;
            // Uses the fragment's shared inflater field, so it is created once by the first
            // adapter.
            if (inflater == null)
                inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // With no titles the list still has one row, the "no items" row; for example 0 titles
            // gives a count of 1.
            return Math.max(titleArray.length, 1); //Return 1 for no items available row
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // The no-items row is always inflated fresh, as a recycled view would be a normal row.
            if (titleArray.length == 0) {
                v = inflater.inflate(R.layout.no_music_listing_row, parent, false);
            } else {
                // Recycled views are reused; every field is set again below, so no old content
                // remains.
                if (v == null) {
                    v = inflater.inflate(rowAdapter, parent, false);
                }
                TextView titleTextView = (TextView) v.findViewById(R.id.titleTextView);
                if (titleTextView != null)
                    titleTextView.setText(titleArray[position]);
                TextView artistTextView = (TextView) v.findViewById(R.id.artistTextView);
                if (artistTextView != null)
                    artistTextView.setText(artistArray[position]);
                try {
                    ImageView albumImage = (ImageView) v.findViewById(R.id.thumbImageView);
                    albumImage.setImageResource(R.drawable.default_album);
                    // The fallback URL is written back into the array, so later binds of the same
                    // row skip this check. The default image shows until the download finishes.
                    if (imageURLArray[position] == null || imageURLArray[position].equals("null"))
                        imageURLArray[position] = mArtistImageURL;
                    new DownloadImageTask(albumImage).execute(imageURLArray[position]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TextView timeTextView = (TextView) v.findViewById(R.id.timeTextView);
                if (timeTextView != null)
                    timeTextView.setText(timeTextArray[position]);
                //Dark Theme
                if (bDarkTheme) {
                    // Dark theme forces white text on black rows; without it the layout's colors
                    // apply.
                    if (titleTextView != null)
                        titleTextView.setTextColor(Color.WHITE);
                    if (artistTextView != null)
                        artistTextView.setTextColor(Color.WHITE);
                    if (timeTextView != null)
                        timeTextView.setTextColor(Color.WHITE);
                    v.setBackgroundColor(Color.BLACK);
                }
            }
            return v;
        }

        public Fragment getFragment() {
            return fragment;
        }

        public void setFragment(Fragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * Decides whether a new header image is needed and, if so, downloads it and caches it as
     * feed_header_music.jpg, then switches between the large and regular header. The constructor
     * argument is not stored; the task uses the enclosing fragment.
     */
    public class RefreshHeaderTask extends AsyncTask<String, Void, String> {

        public RefreshHeaderTask(MusicListingFragment activity) {
        }

        @Override
        protected String doInBackground(String... urls) {
            String headerUrl = null;
            Log.v(getClass().getSimpleName(), "Music sHeaderDate: " + FeedAccount.getHeaderDate());
            Log.v(getClass().getSimpleName(), "Music sHeaderURL: " + FeedAccount.getHeaderURL());
            // With both a stored date and URL, only the date is checked and no network request is
            // made; refresh clears the date to force the full check.
            if (!FeedAccount.getHeaderDate().equalsIgnoreCase("") && !FeedAccount.getHeaderURL().equalsIgnoreCase("")) {
                Log.v(getClass().getSimpleName(), "Use Stored Values to check header");
                try {
                    // A date that cannot be parsed is logged and treated as needing no update.
                    if (FeedAccount.getInstance().shouldUpdateHeader(getActivity(), FeedAccount.getHeaderDate())) {
                        Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
                        headerUrl = FeedAccount.getHeaderURL();
                        return headerUrl;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
            } else {
                // Without a stored date, the check XML is fetched, saved to the private file
                // blogs.xml and parsed for the header URL; no check URL means no header.
                String refreshCheckURL = FeedAccount.getInstance().refreshHeaderURL();
                Log.v(getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckURL);
                if (refreshCheckURL != null) {
                    InputStream inStream = null;
                    FileOutputStream outputStream = null;
                    try {
                        URL url = new URL(refreshCheckURL);
                        URLConnection con = url.openConnection();
                        con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                        con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                        inStream = con.getInputStream();

                        //Get String from InputStream
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(
                                        inStream));
                        String str;
                        String feedStr = "";
                        while ((str = in.readLine()) != null) {
                            feedStr += str;
                        }
                        in.close();

                        //Write Results To Local File
                        outputStream = getActivity().openFileOutput("blogs.xml", Context.MODE_PRIVATE);
                        // The check text is written as the platform's default charset bytes before
                        // parsing.
                        outputStream.write(feedStr.getBytes());
                        outputStream.close();
                        //Retrieve Header URL from Parsing String
                        headerUrl = parseHeaderURL(feedStr);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (inStream != null) {
                            try {
                                inStream.close();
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
            }
            return headerUrl;
        }

        /**
         * Looks for a musicheader element. Its lastupdate attribute is stored as the header date
         * and, if no update is needed, null is returned; otherwise the element's text becomes the
         * stored header URL and the result. A document without it clears the stored date and URL
         * and deletes the cached header file, so the large header is not shown.
         */
        private String parseHeaderURL(String feedStr) throws Exception {
            String headerUrl = null;
            Log.v(getClass().getSimpleName(), "parseHeaderURL");
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(feedStr));
            int eventType = parser.getEventType();
            String name = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // name keeps the last non-null name, so during a TEXT event it still holds the
                // enclosing element's name.
                if (parser.getName() != null)
                    name = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase("musicheader")) {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attrib = parser.getAttributeName(i);
                                if (attrib.equalsIgnoreCase("lastupdate")) {
                                    String value = parser.getAttributeValue(null, attrib);
                                    // The date is stored before comparing, so the next run can
                                    // take the stored-values path in doInBackground.
                                    FeedAccount.setHeaderDate(value);
                                    //Find Out If Header Should Be Updated
                                    if (!FeedAccount.getInstance().shouldUpdateHeader(getActivity(), value)) {
                                        Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
                                        return headerUrl;
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Only non-whitespace text counts, so the indentation before the URL is
                        // skipped.
                        if (name.equalsIgnoreCase("musicheader")) {
                            if (!parser.isWhitespace()) {
                                Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
                                FeedAccount.setHeaderURL(parser.getText());
                                headerUrl = parser.getText();
                                return headerUrl;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        // Do nothing
                        break;
                }
                eventType = parser.next();
            }
            // Reaching the end means no usable musicheader was found.
            Log.v(getClass().getSimpleName(), "Reached End of Document so Return");
            FeedAccount.setHeaderDate("");
            FeedAccount.setHeaderURL("");
            Log.v(getClass().getSimpleName(), "Clear Header Values");
            File headerImageFile = getActivity().getFileStreamPath("feed_header_music.jpg");
            if (headerImageFile.exists()) {
                Log.v(getClass().getSimpleName(), "Delete Cached Header");
                headerImageFile.delete();
            }
            return headerUrl;
        }

        /**
         * Runs only while the view exists. A null URL hides the spinner and sets the header from
         * the stored URL; a URL starts an image download whose result is cached and then shown the
         * same way.
         */
        @Override
        protected void onPostExecute(String url) {
            if (getView() != null) {
                // Null covers no update needed, no header configured and failed checks.
                if (url == null) {
                    View parentView = (View) getView().findViewById(R.id.logoImageView).getParent();
                    if (parentView != null) {
                        ProgressBar spinner = (ProgressBar) parentView.findViewById(R.id.progressBar);
                        if (spinner != null) {
                            spinner.setVisibility(View.INVISIBLE);
                        }
                    }
                    toggleLargeHeader();
                } else {
                    ImageView topImageView = (ImageView) getView().findViewById(R.id.logoImageView);
                    // The image is loaded into logoImageView directly; the delegate then handles
                    // the spinner and header choice.
                    new DownloadImageTask(topImageView, new DownloadImageTask.DownloadImageDelegate() {
                        public void imageDownloadFinished(ImageView imgView, Bitmap img) {
                            View parentView = (View) getView().findViewById(R.id.logoImageView).getParent();
                            if (img == null) {
                                if (parentView != null) {
                                    ProgressBar spinner = (ProgressBar) parentView.findViewById(R.id.progressBar);
                                    if (spinner != null) {
                                        spinner.setVisibility(View.INVISIBLE);
                                    }
                                }
                                toggleLargeHeader();
                            } else {
                                //Store Downloaded Image in Cache
                                File file = getActivity().getFileStreamPath("feed_header_music.jpg");
                                // The old file is deleted before writing, so a failed write does
                                // not leave the old header to be loaded by onCreateView.
                                if (file.exists())
                                    file.delete();
                                FileOutputStream out = null;
                                try {
                                    out = new FileOutputStream(file);
                                    // Saved as JPEG at quality 100; onCreateView decodes this file
                                    // on later creations.
                                    img.compress(Bitmap.CompressFormat.JPEG, 100, out);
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
                                if (parentView != null) {
                                    ProgressBar spinner = (ProgressBar) parentView.findViewById(R.id.progressBar);
                                    if (spinner != null) {
                                        spinner.setVisibility(View.INVISIBLE);
                                    }
                                }
                                toggleLargeHeader();
                            }
                        }
                    }).execute(new String[]{url});
                }
            }
        }
    }

    /**
     * Starts the next page for the paged Audiomack types. bLoadingData is set first so scroll
     * callbacks during the download do nothing; DownloadAudioMackTask appends the page to the
     * cached array.
     */
    private void loadNextFeedPage() {
        if (!bLoadingData) {
            bLoadingData = true;
            switch (mFeedType) {
                case AT_AUDIOMACK:
                    iPage++;
                    loadingBar.setVisibility(View.VISIBLE);
                    new DownloadAudioMackTask(this).execute(new String[]{FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack(), iPage)});
                    break;
                case AT_AUDIOMACK2:
                    iPage++;
                    loadingBar.setVisibility(View.VISIBLE);
                    new DownloadAudioMackTask(this).execute(new String[]{FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack2(), iPage)});
                    break;
                case AT_AUDIOMACK3:
                    iPage++;
                    loadingBar.setVisibility(View.VISIBLE);
                    new DownloadAudioMackTask(this).execute(new String[]{FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack3(), iPage)});
                    break;
                case AT_AUDIOMACK4:
                    iPage++;
                    loadingBar.setVisibility(View.VISIBLE);
                    new DownloadAudioMackTask(this).execute(new String[]{FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack4(), iPage)});
                    break;
                case AT_AUDIOMACK5:
                    iPage++;
                    loadingBar.setVisibility(View.VISIBLE);
                    new DownloadAudioMackTask(this).execute(new String[]{FeedAccount.getInstance().getAudioMackTracksURL(FeedAccount.getInstance().getAudiomack5(), iPage)});
                    break;
                // The new page number is saved under dictKey so setAcctType restores it later.
                case AT_AUDIOMACK_DICT:
                    iPage++;
                    if (dictKey != null && dictSource != null) {
                        FeedAccount.getInstance().setPageForDict(dictKey, iPage);
                    }
                    loadingBar.setVisibility(View.VISIBLE);
                    new DownloadAudioMackTask(this).execute(new String[]{FeedAccount.getInstance().getAudioMackTracksURL(dictSource, iPage)});
                    break;
            }
        }
    }

    /**
     * albumImage is set in onCreateView to the feed image view; the download callbacks look that
     * view up again instead of using this field.
     */
    public ImageView getAlbumImage() {
        return albumImage;
    }

    public void setAlbumImage(ImageView albumImage) {
        this.albumImage = albumImage;
    }

    /**
     * A non-null title replaces the tab name as the action bar title in onPageSelected.
     */
    public void setActionBarTitle(String strActionBarTitle) {
        this.strActionBarTitle = strActionBarTitle;
    }

    public String getActionBarTitle() {
        return strActionBarTitle;
    }

    /**
     * Changes the feed selection in setAcctType and the header choice in onCreateView, so it must
     * be set before the view is created.
     */
    public void setSecondMusicTab(boolean bSecondMusicTab) {
        this.bSecondMusicTab = bSecondMusicTab;
    }

    /**
     * Read in onCreateView and toggleLargeHeader to keep the regular header hidden.
     */
    public void setRemoveRegHeader(boolean bRemoveRegHeader) {
        this.bRemoveRegHeader = bRemoveRegHeader;
    }

    /**
     * Together with setDictSource this selects AT_AUDIOMACK_DICT in setAcctType; both must be
     * non-null.
     */
    public void setDictKey(String dictKey) {
        this.dictKey = dictKey;
    }

    /**
     * Account passed to getAudioMackTracksURL for every page of the AT_AUDIOMACK_DICT type.
     */
    public void setDictSource(String dictSource) {
        this.dictSource = dictSource;
    }

    /**
     * Takes effect for rows inflated after the next adapter is built; recycled rows keep the old
     * layout.
     */
    public void setRowAdapter(int resource) {
        rowAdapter = resource;
    }

    /**
     * Only "jsonfeed" is handled, and only with a non-empty source from setMusicSourceOverride.
     */
    public void setMusicTypeOverride(String strMusicTypeOverride) {
        this.strMusicTypeOverride = strMusicTypeOverride;
    }

    /**
     * For the "jsonfeed" override this is the feed URL and also becomes dictKey.
     */
    public void setMusicSourceOverride(String strMusicSourceOverride) {
        this.strMusicSourceOverride = strMusicSourceOverride;
    }
}
