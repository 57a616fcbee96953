/*
 * Streams audio from a URL through one MediaPlayer and reports each state change to a single
 * delegate. loadTrackURL resets the player, installs prepare, error, buffering and completion
 * listeners and prepares asynchronously; preparation then calls play, which asks for audio focus
 * when an activity is set before starting. Every play, pause, stop, reset and release calls
 * updateMetadata, which starts or cancels a Timer whose task polls a MetadataRetriever every seven
 * seconds while both metadata flags are set. Callers reach an instance either through the lazily
 * built static shared instance or through the LocalBinder handed to the static mConnection.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerService extends Service {
    /**
     * Set by mConnection once binding succeeds; it is the service object the system created, which
     * is a different object from the one getInstance builds with new.
     */
    public static MediaPlayerService mService;
    public Activity activity;
    public static boolean mBound = false;
    private final IBinder mBinder = new LocalBinder();

    private static MediaPlayerService sharedInstance;
    private MediaPlayerServiceDelegate delegate;
    private Timer timerMeta;                    // Timer for Updating Metadata
    private AudioManager am;                    // For audio focus requests
    /**
     * Period in milliseconds between metadata polls, passed to Timer.schedule.
     */
    private final int METADATA_INTERVAL = 7000; // 7 seconds
    /**
     * Starts at -1 meaning no track has played; play overwrites it with the FeedAccount selection,
     * and isCurrentSelectionPaused rejects negative values.
     */
    private int trackIndex = -1;                // Index of current track in FeedAccount list.
    /**
     * Set true by loadTrackURL and cleared only through setPlayerOpen; the listing activity reads
     * it to decide whether to restore the mini player.
     */
    private boolean bPlayerOpen = false;
    /**
     * Latches true once buffering reaches 100 percent with a known duration, after which
     * updateDuration is no longer sent for this track; loadTrackURL clears it.
     */
    private boolean bFinalDuration = false;
    private String currentURL = null;           // Url of current Stream.
    private MediaPlayer mediaPlayer;
    /**
     * True from onPrepared until stop, reset, release, an error or the next loadTrackURL.
     */
    private boolean preparedReady;
    private static final int minBuffPercent = 10;
    private MetadataRetriever metaRetriever = null; // Class object for retrieving metadata
    /**
     * Live polling state computed by updateMetadata; bRetrieveMetadata below is the caller's
     * on/off switch, and the timer task keeps running only while both are true.
     */
    private boolean bUpdateMetadata = false;     // Boolean for updating metadata
    private boolean bRetrieveMetadata = false;   // Should we retrieve metadata
    private AudioManager.OnAudioFocusChangeListener afChangeListener;    // To handle Audio Focus Loss.
    private boolean bPausedForFocus = false;     // Paused by a transient focus loss

    public static ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the service, cast the IBinder and get the MediaPlayerService instance
            LocalBinder binder = (LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    public MediaPlayerService() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        preparedReady = false;
        bPlayerOpen = false;

        metaRetriever = null;
        bUpdateMetadata = false;
        bRetrieveMetadata = false;

        // Handle Audio Focus Loss.
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                Log.i(this.getClass().getSimpleName(), "onAudioFocusChange = "+focusChange);
                switch (focusChange)
                {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK : // Audio Focus Loss, lower volume
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.setVolume(0.1f, 0.1f);
                        }
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS : // Audio Focus Loss.
                        if (mediaPlayer.isPlaying()) {
                            stop();
                            reset();
                        }
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT : // Audio Focus transient loss.
                        if (mediaPlayer.isPlaying()) {
                            bPausedForFocus = true;
                            pause();
                        }
                        break;

                    case AudioManager.AUDIOFOCUS_GAIN : // Audio Focus Gain
                        if (bPausedForFocus) {
                            play();
                        }
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.setVolume(1.0f, 1.0f);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Builds the shared instance with new on first use; clearInstance drops it so the next call
     * creates a fresh MediaPlayer.
     */
    public static MediaPlayerService getInstance() {
        if ( sharedInstance == null ) {
            sharedInstance = new MediaPlayerService();
        }
        return sharedInstance;
    }

    public void clearInstance() { sharedInstance = null; }

    public static Intent createIntent(Context context) {
        Intent i = new Intent(context, MediaPlayerService.class);
        return i;
    }

    /**
     * Hands bound clients the enclosing service object itself, so they call its public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        MediaPlayerService getService() {
            // Return this instance of MediaPlayerService so clients can call public methods
            return MediaPlayerService.this;
        }
    }

    public interface MediaPlayerServiceDelegate
    {
        public void trackStartedLoading();

        public void trackStartedPlaying();

        public void trackStopped();

        public void trackUpdated(int percent);

        public void trackEndedPlaying();

        public void trackError(int errorID, int extra);

        public void trackPaused();

        public void updateMetadata(String streamTitle);

        public void updateDuration(int duration);
    }

    /**
     * Runs on the Timer's own background thread, so delegate.updateMetadata is called off the main
     * thread. A failed refresh is only logged and the title is still read. Once either flag is
     * cleared the task cancels its own timer, so polling ends at the next tick.
     */
    private class MetadataRetrieverTask extends TimerTask {
        private final Timer timer;

        MetadataRetrieverTask(Timer timer) {
            this.timer = timer;
        }

        public void run() {
            if (bRetrieveMetadata == true && bUpdateMetadata == true) {
                try {
                    metaRetriever.refreshMeta();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (delegate != null) {
                        String title = metaRetriever.getStreamTitle();
                        Log.i(this.getClass().getSimpleName(), "Stream Title: " + title);
                        delegate.updateMetadata(title);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.i(this.getClass().getSimpleName(), "Metadata: Stop checking for Metadata");
                timer.cancel();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void loadTrackURL(String url) throws IOException {
        // Resetting first puts the player back in the idle state, where setDataSource is allowed
        // regardless of what the previous stream left behind.
        mediaPlayer.reset();

        preparedReady = false;
        bFinalDuration = false;
        bPlayerOpen = true;

        // Recomputed by the updateMetadata(true) call at the end, which also requires
        // bRetrieveMetadata.
        bUpdateMetadata = true;

        mediaPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                preparedReady = true;
                // Starting through play means the focus request and trackStartedPlaying apply to
                // automatic playback too.
                if ( !mp.isPlaying() ) {
                    play();
                }
            }
        });

        mediaPlayer.setOnErrorListener( new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int errorID, int extra) {
                preparedReady = false;
                bUpdateMetadata = false;
                if ( delegate != null ) {
                    delegate.trackError(errorID, extra);
                }

                // When an error is received, reset the MediaPlayer object so it
                // can process new requests.
                mediaPlayer.reset();
                return false; // Return false, so onCompletion will be called.
            }
        });

        mediaPlayer.setOnBufferingUpdateListener( new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if ( delegate != null ) {
                    delegate.trackUpdated(percent);

                    if ( mp != null && mp.isPlaying() ) {

                        // The duration is sent on every buffering update while playing until one
                        // arrives at 100; for updates at 40, 70 and 100 percent it is sent three
                        // times and then latches.
                        if ( bFinalDuration == false && mp.getDuration() > 0 ) {
                            delegate.updateDuration(mp.getDuration());

                            if ( percent == 100 ) {
                                bFinalDuration = true;
                            }
                        }
                    }

                }
            }
        });

        mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Ends metadata polling, since the stream has nothing more to report.
                updateMetadata(false);
                if ( delegate != null ) {
                    delegate.trackEndedPlaying();
                }
            }
        });

        currentURL = url;

        // Allow streaming over http.
        // Don't run this on api above 11.
        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            // On API 11 and below every occurrence of https in the string becomes http, and
            // currentURL keeps this rewritten form, which updateMetadata later uses for the
            // retriever.
            currentURL = url.replace("https", "http");
        }

        mediaPlayer.setDataSource(currentURL);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Returns at once; onPrepared or onError fires later, so playback does not start inside
        // this method.
        mediaPlayer.prepareAsync(); // Async so we can start other work

        //Let delegate know that we are loading configuring our stream.
        if ( delegate != null ) {
            // Sent before preparation completes, so the delegate sees loading before
            // trackStartedPlaying.
            delegate.trackStartedLoading();
        }

        // Update Metadata
        updateMetadata(true);
    }

    public void togglePlayPause() {
        if ( mediaPlayer.isPlaying() ) {
            pause();
            // pause already clears polling; this call repeats it.
            updateMetadata(false);
        }
        else {
            play();
            // Runs even when play was refused audio focus, so polling restarts whenever the player
            // was not playing.
            updateMetadata(true);
        }
    }

    public void play() {
        // Recorded on every call, even when already playing or focus is refused;
        // isCurrentSelectionPlaying and isCurrentSelectionPaused compare against it.
        trackIndex = FeedAccount.getInstance().getSelectionIndexPlayer();
        bPausedForFocus = false;

        if ( mediaPlayer.isPlaying() == false ) {
            // Defaults to granted so that with no activity set playback starts without any focus
            // request.
            int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if ( activity != null ) {
                am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                // Request audio focus for playback
                result = am.requestAudioFocus(afChangeListener,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);
            }
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
               mediaPlayer.start();

                updateMetadata(true);

                if ( delegate != null ) {
                    delegate.trackStartedPlaying();
                }
            }
        }
    }

    public void pause() {
        if ( mediaPlayer.isPlaying() ) {
            mediaPlayer.pause();
            updateMetadata(false);
            if ( !bPausedForFocus && am != null ) {
                am.abandonAudioFocus(afChangeListener);
            }

            if ( delegate != null ) {
                delegate.trackPaused();
            }
        }
    }

    public void stop() {
        // Acts only while playing, so a paused player is neither stopped nor marked unprepared
        // here.
        if ( mediaPlayer.isPlaying() ) {
            preparedReady = false;
            mediaPlayer.stop();
            updateMetadata(false);
            if ( am != null ) {
                am.abandonAudioFocus(afChangeListener);
            }

            if ( delegate != null ) {
                delegate.trackStopped();
            }
        }
    }

    public void reset() {
        // Unconditional, unlike stop, and returns the player to idle so a new URL can be loaded.
        mediaPlayer.reset();
        updateMetadata(false);
        if ( am != null ) {
            am.abandonAudioFocus(afChangeListener);
        }
        preparedReady = false;
    }

    public void release() {
        // After release this MediaPlayer cannot be used again, and the constructor is the only
        // place a player is created.
        mediaPlayer.release();
        updateMetadata(false);
        if ( am != null ) {
            am.abandonAudioFocus(afChangeListener);
        }
        preparedReady = false;
    }

    public boolean isCurrentSelectionPlaying() {
        // True only when the player's selected row matches the stored track index, audio is
        // running and preparation finished.
        if ( trackIndex == FeedAccount.getInstance().getSelectionIndexPlayer() &&
            mediaPlayer.isPlaying() == true &&
            preparedReady == true ) {
            return true;
        }

        return false;
    }

    public boolean isCurrentSelectionPaused() {
        // Same test as above but for a prepared player that is not running; trackIndex >= 0
        // excludes the initial -1.
        if ( trackIndex >= 0 &&
             trackIndex == FeedAccount.getInstance().getSelectionIndexPlayer() &&
             mediaPlayer.isPlaying() == false &&
             preparedReady == true ) {
            return true;
        }

        return false;
    }

    public String getCurrentURL() { return currentURL; }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public int getTrackIndex() { return trackIndex; }

    public boolean isPrepared() { return preparedReady; }

    public boolean isPlayerOpen() { return bPlayerOpen; }

    /**
     * Only one delegate is kept; a new one replaces the old, and null silences every callback.
     */
    public void setDelegate(MediaPlayerServiceDelegate inDelegate) {
        delegate = inDelegate;
    }

    public void setTrackIndex(int index) { trackIndex = index; }

    /**
     * The activity is used only to obtain the AudioManager for focus requests in play.
     */
    public void setActivity(Activity newActivity) {
        activity = newActivity;
    }

    public void setPlayerOpen(boolean bOpen)
    {
        bPlayerOpen = bOpen;
    }
    /**
     * Only stores the switch; it takes effect at the next updateMetadata call.
     */
    public void retreiveMetadata(boolean bRetrieve)
    {
        bRetrieveMetadata = bRetrieve;
    }

    private void updateMetadata(boolean bRetrieve) {
        // For example, after retreiveMetadata(false) a call with true still computes false and
        // takes the cancel branch.
        bUpdateMetadata = bRetrieveMetadata && bRetrieve;

        if (bUpdateMetadata) {
            try {
                // The retriever is created once and re-pointed at currentURL on each start; a
                // malformed URL is logged and polling stops.
                if (metaRetriever == null)
                    metaRetriever = new MetadataRetriever();
                // Set Stream URL
                if (metaRetriever != null) {
                    metaRetriever.setStreamUrl(new URL(currentURL));
                }
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                updateMetadata(false);
                return;
            }

            // Kill existing timer
            if (timerMeta != null) {
                // Cancelling before replacing keeps at most one polling thread alive.
                timerMeta.cancel();
            }

            // Start reading the stream right away.
            timerMeta = new Timer();
            MetadataRetrieverTask task = new MetadataRetrieverTask(timerMeta);

            // Set up watchdog that checks the stream for metadata
            timerMeta.schedule(task, 100, METADATA_INTERVAL);
        } else if ( timerMeta != null ) {
            // Nulled because a cancelled Timer cannot be scheduled again; the next start builds a
            // new one.
            timerMeta.cancel();
            timerMeta = null;
        }
    }
}
