package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class MusicPlayerFunctions implements MediaPlayerService.MediaPlayerServiceDelegate,
        SearchTask.SearchTaskDelegate, GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate,
        DownloadFileTask.DownloadFileTaskDelegate {

    //Variables
    private BVActivity activity;
    private FeedAccount.AccountType mFeedType;
    private ProgressDialog loadingDialog;

    private int iTrack = 1; //Track number for mixtapes
    private static boolean repeat;

    private boolean bIgnoreRepeat = false;

    private Tracker myTracker;

    private String sArtist; //Artist
    private String sTitle; //Song title
    private String sPermalink; //Permalink if available
    private String currentTrackId = ""; //Current track Id
    private String sDownloadURL;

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
                                        artworkURL = aTrackArray.getJSONObject(0).getJSONObject("user")
                                                .getString("avatar_url");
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

                            int duration = trackObject.getInt("duration");
                            long totalSeconds = duration / 1000 % 60;
                            long totalMinutes = duration / 1000 / 60;
                            TextView txtTimeLeft = (TextView) activity.findViewById(R.id.timeLeftTextView);
                            txtTimeLeft.setText(totalMinutes + ":" + (totalSeconds < 10 ? "0"+totalSeconds : totalSeconds));

                            //Set date
                            String createdDate = trackObject.getString("created_at");
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);

                            Date date = formatter.parse(createdDate);

                            String finalDateString = DateFormat.format("MMM dd, yyyy",date).toString();

                            TextView txtDate = (TextView) activity.findViewById(R.id.dateTextView);
                            txtDate.setText(finalDateString);


                            //Set description
                                String desc = trackObject.getString("description");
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
            case AT_PODCAST:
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
                                 SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);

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
                                             Date date = formatter.parse(sDuration);
                                             Calendar cal = Calendar.getInstance();
                                             cal.setTime(date);

                                             int iCount = cal.get(Calendar.SECOND) % 60;
                                             int iMin = cal.get(Calendar.MINUTE);

                                             TextView txtTimeLeft = (TextView) activity.findViewById(R.id.timeLeftTextView);
                                             txtTimeLeft.setText(iMin + ":" + (iCount < 10 ? "0"+iCount : iCount));
                                         }
                                     }


                                    //Set date
                                    String createdDate = item.get("pubDate");
                                    SimpleDateFormat formatterDate = new SimpleDateFormat("ccc, d MMM yyyy HH:mm:ss z", Locale.US);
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
}
