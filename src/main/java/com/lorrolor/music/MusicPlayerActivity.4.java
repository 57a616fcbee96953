/*
 * Runs the playback screen of a music player. It reacts to MediaPlayerService callbacks (pause,
 * stop, progress, duration, end of track, error) by updating the play/pause button, the seek bar
 * and the time label, and it cancels notification 10 whenever playback halts. Track-list state
 * lives in the FeedAccount singleton; when a track ends, the code sizes the list for the current
 * account type and advances with nextTrack. The share menu builds "artist - title" text and takes
 * the cover from the album view, downloading it from strImageURL when the view has none, before
 * handing everything to ShareItem.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.RefreshHandler;
import com.lorrolor.SearchTask;
import com.lorrolor.ShareItem;

@SuppressLint("InlinedApi")
public class MusicPlayerActivity extends BVActivity implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate {
    /**
     * Read through the same-named method in trackEndedPlaying, which turns an AccountType ordinal
     * into the case number that the switch tests.
     */
    private static int[] $SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType;
    private ProgressDialog loadingDialog;
    /**
     * Static, so every instance of this activity shares the value; when it is true, finishing the
     * last track does not reset the seek bar.
     */
    private static boolean repeat;
    /**
     * Sharing downloads the cover from this address only when it is non-null and non-empty and the
     * album view yields no bitmap.
     */
    private String strImageURL = null;
    private String sArtist;
    private String sTitle;
    private String sPermalink;
    private RefreshHandler mmHandler;
	/**
	 * Compared with FeedAccount's track length; with the default 1, the song-or-mixtape choice
	 * appears only when there are at least two tracks.
	 */
	private int iTrack = 1;


    @Override
    public void trackPaused() {
        // Pausing swaps in the play icon; the string resource equal to "Y" selects the circular
        // variant for the large layout.
        ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
        if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
            playPauseButton.setImageResource(R.drawable.play_flat_circle);
        } else {
            playPauseButton.setImageResource(R.drawable.play_flat);
        }
        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
        // The seek listener is installed here and removed in trackStopped, so dragging seeks only
        // after a pause has happened.
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags made by the user act, and only while the current selection is
                    // playing or paused; progress set by code is ignored here.
                    if (fromUser && (MediaPlayerService.getInstance().isCurrentSelectionPlaying() || MediaPlayerService.getInstance().isCurrentSelectionPaused())) {
                        // Progress is treated as a percentage. For example, 25 over a 200000 ms
                        // duration gives 0.25 * 200000 = 50000 ms as the seek target.
                        float percent = progress / 100.0f;
                        int seekTo = (int) (MediaPlayerService.getInstance().getMediaPlayer().getDuration() * percent);
                        MediaPlayerService.getInstance().getMediaPlayer().seekTo(seekTo);
                        updateSeekBarProgress();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    @Override
    public void trackUpdated(int position) {
        // The service's position value goes straight into secondary progress, so both must use the
        // same scale.
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
        if (seekBar != null) {
            seekBar.setSecondaryProgress(position);
        }
    }

    @Override
    public void updateDuration(int iDuration) {
        // A zero or negative duration leaves the label as it was.
        if (iDuration > 0) {
            long duration = iDuration;
            // For example, 125000 ms gives 125 s: seconds = 125 % 60 = 5 and minutes = 2, shown as
            // "2:05" with the zero padding below.
            long seconds = duration / 1000 % 60;
            long minutes = duration / 1000 / 60;
            if (findViewById(R.id.timeLeftTextView) != null) {
                ((TextView) findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
            }
        }
    }

    @Override
    public void trackEndedPlaying() {
        // A negative index, such as the -1 set by trackError, means no selection, so the whole
        // end-of-track step is skipped.
        if (MediaPlayerService.getInstance().getTrackIndex() >= 0) {
            ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
            if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                playPauseButton.setImageResource(R.drawable.play_flat_circle);
            } else {
                playPauseButton.setImageResource(R.drawable.play_flat);
            }
            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
            int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
            int listLength;
            // Length of the track list that belongs to the current account type
            switch ($SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType()[FeedAccount.getInstance().getAcctType().ordinal()]) {
                // Cases 2 and 3 share one list; cases 12 and 13 read the same dictionary lookup,
                // keyed by the JSON key and by the feed URL respectively.
                case 2:
                case 3:
                    listLength = FeedAccount.getInstance().getFeedItems().size();
                    break;
                case 5:
                    listLength = FeedAccount.getInstance().getFeedItems2().size();
                    break;
                case 7:
                    listLength = FeedAccount.getInstance().getAmTrackArray().length();
                    break;
                case 8:
                    listLength = FeedAccount.getInstance().getAmTrackArray2().length();
                    break;
                case 9:
                    listLength = FeedAccount.getInstance().getAmTrackArray3().length();
                    break;
                case 10:
                    listLength = FeedAccount.getInstance().getAmTrackArray4().length();
                    break;
                case 11:
                    listLength = FeedAccount.getInstance().getAmTrackArray5().length();
                    break;
                case 12:
                    listLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).length();
                    break;
                case 13:
                    listLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
                    break;
                default:
                    listLength = FeedAccount.getInstance().getScTrackArray().length();
                    break;
            }
            // The bar is reset only when the finished track was the last one and repeat is off;
            // for 5 items, that is selection index 4. nextTrack runs in every case.
            if (selectionIndex == listLength - 1 && !repeat) {
                ((SeekBar) findViewById(R.id.seekBarPlayer)).setProgress(0);
            }
            nextTrack();
        }
    }

    @Override
    public void trackError(int errorID, int extra) {
        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
        // Captured so that the dialog's click listener can close this activity.
        final MusicPlayerActivity activity1 = this;
        // Any exception while building or showing the dialog is swallowed, so the dismissal and
        // index reset below still run.
        try {
            AlertDialog.Builder builder;
            // API 21 and above get the Material light alert theme; older versions use the default
            // dialog.
            if (Build.VERSION.SDK_INT >= 21) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle("Error").setMessage("There was an error playing the specified audio (" + errorID + "/" + extra + "). Please try again later.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // OK closes the screen for every account type except live listening, which
                    // keeps the player open.
                    if (FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_LISTENLIVE) {
                        activity1.finish();
                    }
                }
            }).show();
        } catch (Exception e) {
        }
        loadingDialog.dismiss();
        // Setting -1 makes later trackEndedPlaying callbacks do nothing until a new index is set.
        MediaPlayerService.getInstance().setTrackIndex(-1);
    }

    @Override
    public void trackStopped() {
        Log.i(this.getClass().getSimpleName(), "trackStopped()");
        // Besides resetting the icon and notification, stopping detaches the seek listener, so
        // drags no longer seek until trackPaused installs it again.
        ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
        if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
            playPauseButton.setImageResource(R.drawable.play_flat_circle);
        } else {
            playPauseButton.setImageResource(R.drawable.play_flat);
        }
        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
        ((SeekBar) findViewById(R.id.seekBarPlayer)).setOnSeekBarChangeListener(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.music_player_menu, menu1);
        // The player menu is inflated first; the superclass result decides whether the menu is
        // shown.
        return super.onCreateOptionsMenu(menu1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(this.getClass().getSimpleName(), "Menu Pressed:" + item.getItemId());
        // Home finishes the activity but does not return, so the checks below and the superclass
        // call still run.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        if (item.getItemId() == R.id.shareButtonMenu) {
            final MusicPlayerActivity activity1 = this;
            // The two-option dialog appears only when the mixtape-list resource is "Y" and the
            // track count exceeds iTrack; otherwise the single-track share below runs directly.
            if(getResources().getString(R.string.bMixtapeList).equalsIgnoreCase("Y") && FeedAccount.getInstance().getTrackLength() > iTrack) {
            	 AlertDialog.Builder builder;
                 if (Build.VERSION.SDK_INT >= 21) {
                     builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
                 } else {
                     builder = new AlertDialog.Builder(this);
                 }
                 // "Song" sits on the negative button and "Mixtape" on the positive one; both
                 // build the share text the same way.
                 builder.setTitle("Share Options").setMessage("Would you like to share this song or the entire mixtape?")
                 .setNegativeButton("Song", new DialogInterface.OnClickListener() {
                 	public void onClick(DialogInterface dialog, int whichButton) {
                         // The song option takes its title from the on-screen view into a local
                         // that hides the field, yet setSong below still receives the field's
                         // value.
                         String sTitle = (String) ((TextView) findViewById(R.id.titleTextViewPlayer)).getText();
                         String sShareText = sTitle;
                         // An artist "A" and title "T" give "A - T"; a null or empty artist leaves
                         // just the title.
                         if (sArtist != null && !sArtist.equalsIgnoreCase("")) sShareText = sArtist + " - " + sShareText;
                         Bitmap img = null;
                         try {
                             ImageView albumImage = (ImageView) activity1.findViewById(R.id.albumImageView);
                             if (albumImage != null) {
                                 // A drawable that is not a BitmapDrawable throws on this cast;
                                 // the catch below logs it and leaves img null, which leads to the
                                 // download path.
                                 BitmapDrawable bitDraw = (BitmapDrawable) albumImage.getDrawable();
                                 if (bitDraw != null) {
                                     img = bitDraw.getBitmap();
                                 }
                             }
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                         // The share waits for the download and happens in its callback; the task
                         // gets no target view, only the delegate.
                         if (img == null && strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
                             // Copied to a final local so the anonymous delegate can read it.
                             final String sShareTextFinal = sShareText;
                             new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
                                 @Override
                                 public void imageDownloadFinished(ImageView imgView, Bitmap img) {
                                     ShareItem shareItem = new ShareItem(activity1);
                                     shareItem.setArtist(sArtist);
                                     shareItem.setSong(sTitle);
                                     // Only the song option applies the custom caption and its
                                     // maximum-length resource; the mixtape and single-track paths
                                     // share without it.
                                     shareItem.setCustomCaption(getResources().getString(R.string.shareMusicCaption), getResources().getString(R.string.shareMusicCaptionMaxLength));
                                     shareItem.Share(sShareTextFinal, sPermalink, img);
                                 }
                             }).execute(strImageURL);
                         } else {
                             ShareItem shareItem = new ShareItem(activity1);
                             shareItem.setArtist(sArtist);
                             shareItem.setSong(sTitle);
                             shareItem.setCustomCaption(getResources().getString(R.string.shareMusicCaption), getResources().getString(R.string.shareMusicCaptionMaxLength));
                             shareItem.Share(sShareText, sPermalink, img);
                         }
                     }
                 }).setPositiveButton("Mixtape", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                         // The mixtape option uses the sTitle field rather than the text shown on
                         // screen.
                         String sShareText = sTitle;
                         if(sArtist != null && !sArtist.equalsIgnoreCase("")) sShareText = sArtist + " - " + sShareText;
                         Bitmap img = null;
                         try {
                             ImageView albumImage = (ImageView) activity1.findViewById(R.id.albumImageView);
                             if(albumImage != null) {
                                 BitmapDrawable bitDraw = (BitmapDrawable) albumImage.getDrawable();
                                 if(bitDraw != null) {
                                     img = bitDraw.getBitmap();
                                 }
                             }
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                         if(img == null && strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
                             final String sShareTextFinal = sShareText;
                             new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
                                 public void imageDownloadFinished(ImageView imgView, Bitmap img) {
                                     ShareItem shareItem = new ShareItem(activity1);
                                     shareItem.setArtist(sArtist);
                                     shareItem.setSong(sTitle);
                                     shareItem.Share(sShareTextFinal, sPermalink, img);
                                 }
                             }).execute(strImageURL);
                         } else {
                             ShareItem shareItem = new ShareItem(activity1);
                             shareItem.setArtist(sArtist);
                             shareItem.setSong(sTitle);
                             shareItem.Share(sShareText, sPermalink, img);
                         }
                     }
                 }).show();
            } else {
	            // The same steps as the mixtape option, run at once because there is only one
	            // thing to share.
	            String sShareText = sTitle;
	            if(sArtist != null && !sArtist.equalsIgnoreCase("")) sShareText = sArtist + " - " + sShareText;
	            Bitmap img = null;
	            try {
	                ImageView albumImage = (ImageView) findViewById(R.id.albumImageView);
	                if(albumImage != null) {
	                    BitmapDrawable bitDraw = (BitmapDrawable) albumImage.getDrawable();
	                    if(bitDraw != null) {
	                        img = bitDraw.getBitmap();
	                    }
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            if(img == null && strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
	                final String sShareTextFinal = sShareText;
	                new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
	                    public void imageDownloadFinished(ImageView imgView, Bitmap img) {
	                        ShareItem shareItem = new ShareItem(activity1);
	                        shareItem.setArtist(sArtist);
	                        shareItem.setSong(sTitle);
	                        shareItem.Share(sShareTextFinal, sPermalink, img);
	                    }
	                }).execute(strImageURL);
	            } else {
	                ShareItem shareItem = new ShareItem(activity1);
	                shareItem.setArtist(sArtist);
	                shareItem.setSong(sTitle);
	                shareItem.Share(sShareText, sPermalink, img);
	            }
            }
        }
        // Reached for every item, including home and share after their handling above.
        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed() {
        Log.i(this.getClass().getSimpleName(), "onBackPressed()");
        super.onBackPressed();
    }

    /**
     * Hides the retry button and reloads the current track.
     */
    public void retryButton_onclick(View v) {
        ((Button) findViewById(R.id.retryButton)).setVisibility(View.INVISIBLE);
        loadCurrentTrack();
    }

    public RefreshHandler getMmHandler() {
        return mmHandler;
    }

    public void setMmHandler(RefreshHandler mmHandler) {
        this.mmHandler = mmHandler;
    }

    /**
     * Looks up the platform dimension by name; an identifier of 0 means not found, and the method
     * then returns 0 pixels.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = this.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
