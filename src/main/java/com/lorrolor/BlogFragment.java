/*
 * Renders a single feed item, chosen by an index into FeedAccount's parallel arrays: its title, a
 * reformatted date, the description rewritten into an HTML page for a WebView, and a header image
 * downloaded in the background that opens BlogPhotoActivity when tapped. The index travels in the
 * arguments Bundle, so a fragment the framework recreates with the empty constructor gets it back
 * in onCreateView. onCreateView also locks the activity to portrait, sends an analytics event, and
 * shows a tips dialog until a preference flag is set. onPageSelected, called by the hosting
 * activity when its tab is chosen, stores the index as FeedAccount's current index and relies on
 * myTracker having been set by onCreateView.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("InlinedApi") public class BlogFragment extends Fragment
{
    /**
     * Index into every FeedAccount array used here; stays 0 when no arguments were given.
     */
    private int iSelected = 0;
    private WebView mWebView;
    private ImageView logoImageView;

    private String strImage;
    private String sSecColor;
    private String sTwitter;

    private Tracker myTracker;

    /**
     * Used when the framework recreates the fragment; iSelected is then restored from the
     * arguments in onCreateView.
     */
    public BlogFragment()
    {
    }

    public BlogFragment(int iSelectedItem)
    {
        this.iSelected = iSelectedItem;
        Bundle args = new Bundle();
        args.putInt("iSelected", iSelectedItem);
        setArguments(args);
    }



    @SuppressLint("SetJavaScriptEnabled") public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState)
    {
        boolean bDarkTheme = false;
        // Matched case-sensitively against "Y", unlike the activity's equalsIgnoreCase check on
        // bMiniPlayer.
        if(getResources().getString(R.string.bDarkTheme).equals("Y"))
                bDarkTheme = true;

        // The arguments win over the field, so a recreated fragment reads its index back.
        if (getArguments() != null)
            iSelected = getArguments().getInt("iSelected");
        Log.i(getClass().getSimpleName(), "Selected Index: " + iSelected);

        View rootView = inflater.inflate(R.layout.blog, container, false);
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The zone ID and Twitter handle are only logged; the secondary colour later becomes the
        // body link colour and is stored without '#'.
        String sZoneID = preferences.getString("AdPublisherID", "");
        sTwitter = preferences.getString("OWNER_TWITTER","");
        sSecColor = preferences.getString("OWNER_SECCOLOR","");

        Log.i(getClass().getSimpleName(), "Zone ID: " + sZoneID);
        Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);

        TextView title = (TextView) rootView.findViewById(R.id.titleTextView);
        // The title array is indexed with no length check, while the date and description arrays
        // below are checked first.
        title.setText(FeedAccount.getInstance().getTitleArray()[iSelected]);


        mWebView = (WebView) rootView.findViewById(R.id.webView);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        try
        {

            //Set Date:
            TextView dateTextView = (TextView) rootView.findViewById(R.id.dateTextView);
            // Converts, e.g., "Mon, 5 Jan 2015 14:30 GMT" to "Mon, January 05, 2015"; a parse
            // failure jumps to the catch and also skips the dark-theme colouring of the title and
            // date.
            SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US);
            if(FeedAccount.getInstance().getDateArray().length>iSelected) {
                Date date = format.parse(FeedAccount.getInstance().getDateArray()[iSelected]);
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMMM dd, yyyy", Locale.US);
                String dateStr = sdf.format(date);
                dateTextView.setText(dateStr);
            }

            if (bDarkTheme) {
                title.setTextColor(Color.WHITE);
                title.setBackgroundColor(Color.BLACK);
                // An empty dateColor resource leaves the date white on black.
                if(!getResources().getString(R.string.dateColor).equals(""))
                    dateTextView.setTextColor(Color.parseColor(getResources().getString(R.string.dateColor)));
                else
                    dateTextView.setTextColor(Color.WHITE);
                dateTextView.setBackgroundColor(Color.BLACK);
            }
        }catch (ParseException e){
            e.printStackTrace();
        }

        String strStory = null;
        if(FeedAccount.getInstance().getDescriptionArray().length>iSelected){
            strStory = FeedAccount.getInstance().getDescriptionArray()[iSelected];
        }

        // A missing description gives an empty page body instead of failing on the replacements
        // below.
        if (strStory == null) {
            strStory = "";
        }
        strStory = strStory.replaceAll("\n", "<br />");
        Log.v(getClass().getSimpleName(), "Story: " + strStory);

        // Replaces every occurrence of this text in the story, not only inside class attributes.
        strStory = strStory.replace("content-image", "divBlogPage_Image_Loading");

        // Only the exact form ` id="bvimgN"` for N from 1 to 15 is rewritten, e.g. bvimg3 gains a
        // class and onload="handleStoryImage('divBlogPage_Image3', 'bvimg3')"; the closing quote
        // keeps bvimg1 from matching inside bvimg10.
        for(int iImg=1; iImg<=15; iImg++) {
            if(strStory.contains("bvimg" + iImg)) {
                strStory = strStory.replace(" id=\"bvimg" + iImg + "\"", " id=\"bvimg" + iImg + "\" " +
                        "class=\"divBlogPage_Image_ImgTag\" " +
                        "onload=\"handleStoryImage('divBlogPage_Image" + iImg + "', 'bvimg" + iImg + "');\"");
            }
        }

        // Start building the HTML string
        String strHTML = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">" +
                "<html>" +
                "<head><script type=\"text/javascript\" src=\"file:///android_res/drawable/blog_v3.js\"></script>" +
                "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/common.css\" type=\"text/css\" charset=\"iso-8859-1\"/>"+
                "<title></title></head>" +
                "<body " ;

        // The colour is added here without '#', so the preference holds bare hex.
        if(sSecColor!=null && !sSecColor.equalsIgnoreCase(""))
            strHTML += "link=\"#" + sSecColor + "\"";

        if (bDarkTheme) {
            Log.v(getClass().getSimpleName(), "Set Dark Theme");
            strHTML += " bgcolor=\"black\" " + "text=\"white\" " ;
            mWebView.setBackgroundColor(Color.BLACK);
            rootView.setBackgroundColor(Color.BLACK);
        }
        // The body tag is closed only after the optional link and dark-theme attributes are
        // appended.
        strHTML += ">"+ strStory ;
        strHTML += "</body>" + "</html>";

        // Runs each time a page view is created, so the hosting activity is held in portrait while
        // articles are shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mWebView.loadDataWithBaseURL("", strHTML, "text/html", "utf-8", "");
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.setScrollContainer(false);
        mWebView.setFocusableInTouchMode(false);

        // Read with no length check against iSelected.
        strImage = FeedAccount.getInstance().getPicArray()[iSelected];

        Log.v(getClass().getSimpleName(), "Load Image: " + strImage);

        logoImageView = (ImageView) rootView.findViewById(R.id.logoImageView);
        // A null or empty image hides the image's whole parent container instead of leaving an
        // empty slot.
        if(strImage!=null && !strImage.equalsIgnoreCase("")){
            if(logoImageView!=null) {

                logoImageView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view)
                    {
                        // Tells the photo activity which item to enlarge before it starts.
                        FeedAccount.getInstance().setItemInView(iSelected);
                        startActivity(new Intent(BlogFragment.this.getActivity(), BlogPhotoActivity.class));
                    }
                });

                View parentView = (View) rootView.findViewById(R.id.logoImageView).getParent();
                if(parentView !=null) {
                    // The spinner sits in the same parent as the image and is shown while the
                    // download runs.
                    ProgressBar spinner = (ProgressBar) parentView.findViewById(R.id.progressBar);
                    if(spinner !=null){
                        spinner.setVisibility(View.VISIBLE);
                    }
                }

                // The "-s.jpg" form is replaced by the ".jpg" form before downloading, e.g.
                // "pic-s.jpg" becomes "pic.jpg".
                strImage = strImage.replace("-s.jpg", ".jpg");
                new DownloadImageTask(logoImageView, null).execute(strImage);
        }

        }else{
            View parentView = (View) rootView.findViewById(R.id.logoImageView).getParent();
            if(parentView !=null) {
                parentView.setVisibility(View.GONE);
            }
        }

        //So, we see the top of the article
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        // Both calls reset the scroll so a reused or restored view opens at the top of the
        // article.
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        scrollView.scrollTo(0, 0);

        // The tracker comes from the application object, which must be an AnalyticsApplication;
        // the event is labelled with the article title.
        myTracker = ((AnalyticsApplication) getActivity().getApplication()).getDefaultTracker();
        myTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(getResources().getString(R.string.app_name))
                        .setAction("Blog Page")
                        .setLabel(FeedAccount.getInstance().getTitleArray()[iSelected])
                        .build()
        );

        String strPrefTip =  preferences.getString("PREF_TIP_BLOG","");
        // The tip shows while PREF_TIP_BLOG is not "Y", and the flag is written right after on
        // every view creation, so the dialog appears only on the first article opened.
        if(strPrefTip==null || !strPrefTip.equalsIgnoreCase("Y")) {

            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setTitle("Tips").setMessage("Click Main Image to Enlarge it.\n\nSwipe for more articles.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }

        SharedPreferences.Editor sharedPrefsEditor = preferences.edit();
        sharedPrefsEditor.putString("PREF_TIP_BLOG", "Y");
        sharedPrefsEditor.commit();

        return rootView;
    }



    /**
     * Called from the activity's tab listener; setting the current index here is what makes the
     * share button act on the visible article.
     */
    public void onPageSelected(){
        Log.i(getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());

        FeedAccount.getInstance().setCurrentIndex(iSelected);
        myTracker.setScreenName(getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    public void scrollToTop(){
        // Does nothing when the view has not been created or has been destroyed.
        if(getView()!=null){
            ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    }
}
