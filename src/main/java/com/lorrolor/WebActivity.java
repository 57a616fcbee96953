/*
 * Shows the bundled index.html in a WebView under an action bar titled "Web", and the up button
 * closes the activity.
 */
package com.lorrolor;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

public class WebActivity extends AppCompatActivity 
{

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.web);
    	setTitle("Web");
    	ActionBar actionBar = getSupportActionBar();
    	actionBar.setTitle(getTitle());
        getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The WebView keeps default settings, so JavaScript stays disabled for this page.
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/index.html");
    }//end onCreate    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	// Home finishes the activity. All items are still reported as handled.
        	case android.R.id.home:
    	    	this.finish();
    	    	break;
            default:
                break;
        }
        return true;
    }	

}//end WebActivity
