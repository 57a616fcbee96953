package com.lorrolor;

import android.support.v4.app.Fragment;

public class AboutActivity extends TabScreenActivity {

    private AboutFragment aboutFragment = new AboutFragment();

    @Override
    protected Fragment getTabFragment() {
        return aboutFragment;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        aboutFragment.onPageSelected();
    }
}
