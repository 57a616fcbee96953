package com.lorrolor.twitter;

import android.support.v4.app.Fragment;

import com.lorrolor.TabScreenActivity;

public class TwitterActivity extends TabScreenActivity {

    private TwitterFragment twitterFragment = new TwitterFragment();

    @Override
    protected Fragment getTabFragment() {
        return twitterFragment;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        twitterFragment.onPageSelected();
    }

	@Override
	protected Runnable getRefresh() {
		return new Runnable() {
			public void run() {
				twitterFragment.refreshTwitterFeed();
			}
		};
	}
}
