package com.lorrolor;

import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MusicPlayerFunctions;
import com.lorrolor.music.PlayPauseView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.google.android.gms.analytics.Tracker;

public class BVActivity extends AppCompatActivity  {
	public SlidingUpPanelLayout mMiniPlayer;
	protected LinearLayout mainLayout, playerLayout;
	protected RelativeLayout mMiniView;
	protected Tracker myTracker;
	public MusicPlayerFunctions mPlayer;
	protected static final int MAIN_LAYOUT_ID = 1996;

	protected void initMiniPlayer() {
		mMiniPlayer = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		mainLayout = (LinearLayout)findViewById(MAIN_LAYOUT_ID);
		playerLayout = (LinearLayout)findViewById(R.id.playerLayout);
		mMiniView = (RelativeLayout)findViewById(R.id.miniView);

		mPlayer = new MusicPlayerFunctions(this);
		
		if (mainLayout == null) {
			Log.e(getClass().getSimpleName(), "ERROR: LAYOUT NOT SETUP FOR MINI PLAYER");
		} else {
			if (playerLayout != null) {
				playerLayout.setVisibility(View.INVISIBLE);
			} else {
				Log.e(getClass().getSimpleName(), "ERROR: LAYOUT NOT SETUP FOR MINI PLAYER");
			}

			View tempView = (View) findViewById(R.id.bottombar_play);
			if (tempView != null) {
		        PlayPauseView playPauseButton = (PlayPauseView) findViewById(R.id.bottombar_play);
		        playPauseButton.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                if (MediaPlayerService.getInstance().isPrepared()) {
		                    MediaPlayerService.getInstance().togglePlayPause();
		                } else {
		                	mPlayer.loadCurrentTrack();
		                }
		            }
		        });
			}
			
			if (mMiniPlayer != null) {
				mMiniPlayer.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			           
			           @Override
			           public void onPanelSlide(View panel, float slideOffset) {
			        	   	Log.i(getClass().getSimpleName(), "onPanelSlide, offset " + slideOffset);
			        	   	if (slideOffset == 0) {
								mainLayout.setVisibility(View.VISIBLE);
								mMiniView.setVisibility(View.VISIBLE);
			        	   	} else if (slideOffset > 0 && slideOffset < 1) {
								mMiniView.setVisibility(View.INVISIBLE);
							} else {
								mainLayout.setVisibility(View.INVISIBLE);
								playerLayout.setVisibility(View.VISIBLE);
								mMiniView.setVisibility(View.GONE);
			        	   	}
			           }
	
			           @Override
			           public void onPanelExpanded(View panel) {
			              Log.i(getClass().getSimpleName(), "onPanelExpanded");
			           }
	
			           @Override
			           public void onPanelCollapsed(View panel) {
			              Log.i(getClass().getSimpleName(), "onPanelCollapsed");
			           }
	
			           @Override
			           public void onPanelAnchored(View panel) {
			              Log.i(getClass().getSimpleName(), "onPanelAnchored");
			           }
	
					   @Override
					   public void onPanelHidden(View panel) {
						   Log.i(getClass().getSimpleName(), "onPanelHidden");
					   }
			        });
			}
			
		}
	}

	public void loadMiniPlayer(final boolean bNewTrack, final boolean bCollapse) {
		if (FeedAccount.getInstance().getAcctTypePlayer() == null) {
			Log.i(getClass().getSimpleName(), "No Acct Type set on player so don't load it");
		} else {
			final BVActivity ctx = this;
		    Handler handler = new Handler();
		    handler.postDelayed(new Runnable(){
		        public void run(){
		            mMiniPlayer = (SlidingUpPanelLayout) ctx.findViewById(R.id.sliding_layout);
		            if (mMiniPlayer != null) {
						if (!bCollapse && mMiniPlayer.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
							mMiniPlayer.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
						} else {
							mMiniPlayer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
						}
						if (mPlayer != null) {
							mPlayer.initPlayer();
							if (bNewTrack) {
								mPlayer.setNextTrack(true);
								mPlayer.loadCurrentTrack();
							} else {
								mPlayer.setPlayerContent();
							}
						}
					}
		        }
		    }, 250);
		}
	}

	public void unloadMiniPlayer() {		
		if (mPlayer != null) {
			mPlayer.closeMiniPlayer();
		}
	}

	public void refreshActivityContent() {
        Log.i(getClass().getSimpleName(), "refreshActivityContent (BVActivity)");
	}
}
