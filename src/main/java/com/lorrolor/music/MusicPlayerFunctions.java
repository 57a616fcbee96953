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
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.google.android.gms.analytics.Tracker;

@SuppressLint("InlinedApi")
public class MusicPlayerFunctions implements MediaPlayerService.MediaPlayerServiceDelegate,
        SearchTask.SearchTaskDelegate, GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate,
        DownloadFileTask.DownloadFileTaskDelegate {

    /**
     * Built in initPlayer, so it stays null until that method has run.
     */
    private ProgressDialog loadingDialog;
    public static final int NOTIFICATION_ID = 10;
    /**
     * Static, so one repeat setting is shared by every instance.
     */
    private static boolean repeat;
    private BVActivity activity;
    private WebView mWebMixcloud;

    private String sArtist, sTitle, sPermalink;
    private String sDownloadURL;
    private FeedAccount.AccountType mFeedType;
    private static final int MAX_SEARCH = 5;

    private Handler handler;

    /**
     * Starts at 1 but initPlayer replaces it with the index stored in FeedAccount.
     */
    private int iTrack = 1;

    private boolean bNextTrack = false;

    private boolean bIgnoreRepeat = false;

    private String currentTrackId = "";

    private boolean bAutoDownload = false;

    private Tracker myTracker;

    private String sExtraOrigin = "";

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
}
