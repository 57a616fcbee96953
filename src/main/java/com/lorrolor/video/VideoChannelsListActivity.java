package com.lorrolor.video;

import android.support.v4.app.Fragment;

import com.lorrolor.TabScreenActivity;

public class VideoChannelsListActivity extends TabScreenActivity {

    private VideoChannelsListFragment videoChannelsListFragment = new VideoChannelsListFragment();

    @Override
    protected Fragment getTabFragment() {
        return videoChannelsListFragment;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        videoChannelsListFragment.onPageSelected();
    }

	@Override
	protected Runnable getRefresh() {
		return new Runnable() {
			public void run() {
				videoChannelsListFragment.refresh();
			}
		};
	}
}
