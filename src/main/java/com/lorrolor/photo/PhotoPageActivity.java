/*
 * Shows the current album's photos full screen in a swipeable pager, one page per photo, with the
 * album list and current index read from and written back to the FeedAccount singleton.
 * TouchImageAdapter builds each page: a zoomable image filled by an asynchronous download, a
 * centred spinner, and a bottom caption. Tapping an image calls toggleNavBar, which flips the
 * static navBarShowing flag, hides or shows the toolbar and fullscreen flag, and finds captions by
 * the id position + 1234 given them in instantiateItem. Scrolling updates the shared index, so the
 * title, share action and gallery save all act on the visible photo.
 */
package com.lorrolor.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.ShareItem;
import com.lorrolor.photo.Album.Photo;
import com.google.android.gms.analytics.HitBuilders;

public class PhotoPageActivity extends BVActivity implements ViewPager.OnPageChangeListener
{
    private static LayoutInflater inflater = null;
    /**
     * Static, so it outlives activity recreation; onCreate resets it only on a fresh launch, and
     * instantiateItem reads it to set each new caption's visibility.
     */
    private static boolean navBarShowing;
    /**
     * Read from preferences in onCreate and only logged in this class.
     */
    private String sTwitter = "";
    /**
     * Page for which the last analytics event was sent; starting at -1 makes the first
     * onPageScrolled call always send one.
     */
    private int mCurPosition = -1;

    @SuppressLint("NewApi")
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.photo_page );

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );
        sTwitter = preferences.getString( "OWNER_TWITTER", "" );
        Log.i( getClass().getSimpleName(), "Twitter: " + sTwitter );

        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbarCommon );
        setSupportActionBar( toolbar );
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled( true );
        actionBar.setDisplayHomeAsUpEnabled( true );

        // Check for custom color
        String sPrimaryColor = preferences.getString( "OWNER_PRIMARYCOLOR", "" );

        // Apply the default color if there is no primary color available
        if (sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase( "" ))
        {
            // The resource's string value is used as the colour text to parse below.
            sPrimaryColor = getResources().getString( R.color.action_bar_bg_color );
        }

        if (sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase( "" ))
        {
            // Color.parseColor throws on text it cannot read, so a bad stored colour leaves the
            // default toolbar and status bar colours in place.
            try
            {
                // Removing and re-adding "#" accepts values with or without it: "336699" and
                // "#336699" both become "#336699".
                sPrimaryColor = sPrimaryColor.replace( "#", "" );
                ColorDrawable colorDrawable = new ColorDrawable( Color.parseColor( "#" + sPrimaryColor ) );
                actionBar.setBackgroundDrawable( colorDrawable );

                // Window.setStatusBarColor only exists from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    getWindow().setStatusBarColor( Color.parseColor( "#" + sPrimaryColor ) );
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // A fresh launch starts with bars showing; after recreation the static flag keeps the last
        // toggled state.
        if (savedInstanceState == null)
        {
            navBarShowing = true;
        }

        // FeedAccount's photo index is zero-based; shift it to one-based for the title
        int currentPhotoIndex = FeedAccount.getInstance().getCurrentPhotoIndex() + 1;
        // For example, stored index 2 in a 5-photo album gives the title "3 of 5".
        int numTotalPhotos = FeedAccount.getInstance().getCurrentAlbumPhotos().size();

        setTitle( currentPhotoIndex + " of " + numTotalPhotos );

        ExtendedViewPager pagerView = (ExtendedViewPager) findViewById( R.id.pagerView );

        // The adapter reads the photo list from FeedAccount on every call, so its page count
        // follows the current album.
        pagerView.setAdapter( new TouchImageAdapter( this ) );
        pagerView.addOnPageChangeListener( this );

        // The pager's item index is zero-based
        pagerView.setCurrentItem( currentPhotoIndex - 1 );

        // Reapplies the chrome so it matches navBarShowing, which matters when the activity was
        // recreated in fullscreen.
        if (!navBarShowing)
        {
            getSupportActionBar().hide();
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
        }
        else
        {
            getSupportActionBar().show();
            getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
        }

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // myTracker must be set here because onStart uses it right after onCreate.
        myTracker = application.getDefaultTracker();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The screen name sent to analytics is the app name, not a per-photo name.
        myTracker.setScreenName( getResources().getString( R.string.app_name ) );
        myTracker.send( new HitBuilders.ScreenViewBuilder().build() );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate( R.menu.photo_menu, menu );
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Home finishes the activity but does not return; the share check below then fails and
        // true is still returned.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }

        if (item.getItemId() == R.id.shareButtonMenu)
        {
            // The stored index is kept equal to the visible page by onPageScrolled, so this shares
            // the photo on screen.
            Photo photo = FeedAccount.getInstance().getCurrentAlbumPhotos().get( FeedAccount.getInstance().getCurrentPhotoIndex() );
            ShareItem shareItem = new ShareItem( this );
            shareItem.ShareDownloadImage( photo.photoTitle, "", photo.getFullPhotoURL() );
        }

        return true;
    }

    /**
     * Captions are looked up by index + 1234 for the current page and its two neighbours, the
     * pages the pager usually keeps alive; for index 4 that is ids 1238, 1237 and 1239.
     * findViewById returns null for pages not built, such as id 1233 at index 0, hence the checks.
     * Pages built later take the new state from navBarShowing in instantiateItem.
     */
    public void toggleNavBar()
    {
        if (navBarShowing)
        {
            navBarShowing = false;
            getSupportActionBar().hide();
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
            View captionView = findViewById( FeedAccount.getInstance().getCurrentPhotoIndex() + 1234 );
            if (captionView != null)
            {
                captionView.setVisibility( View.INVISIBLE );
            }

            captionView = findViewById( FeedAccount.getInstance().getCurrentPhotoIndex() + 1234 - 1 );
            if (captionView != null)
            {
                captionView.setVisibility( View.INVISIBLE );
            }

            captionView = findViewById( FeedAccount.getInstance().getCurrentPhotoIndex() + 1234 + 1 );
            if (captionView != null)
            {
                captionView.setVisibility( View.INVISIBLE );
            }
        }
        else
        {
            // Mirror of the branch above: restore the toolbar, leave fullscreen and show the three
            // captions.
            navBarShowing = true;
            getSupportActionBar().show();
            getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
            View captionView = findViewById( FeedAccount.getInstance().getCurrentPhotoIndex() + 1234 );
            if (captionView != null)
            {
                captionView.setVisibility( View.VISIBLE );
            }

            captionView = findViewById( FeedAccount.getInstance().getCurrentPhotoIndex() + 1234 - 1 );
            if (captionView != null)
            {
                captionView.setVisibility( View.VISIBLE );
            }

            captionView = findViewById( FeedAccount.getInstance().getCurrentPhotoIndex() + 1234 + 1 );
            if (captionView != null)
            {
                captionView.setVisibility( View.VISIBLE );
            }
        }
    }

    @Override
    public void onPageScrollStateChanged( int state )
    {}

    /**
     * Called many times during a drag with the position of the leftmost visible page, so the
     * shared index and title are refreshed as the user swipes. The title is redrawn in white bold
     * through Html.fromHtml.
     */
    @Override
    public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
    {
        FeedAccount.getInstance().setCurrentPhotoIndex( position );
        int currentPhotoIndex = FeedAccount.getInstance().getCurrentPhotoIndex() + 1;
        int numTotalPhotos = FeedAccount.getInstance().getCurrentAlbumPhotos().size();

        setTitle( currentPhotoIndex + " of " + numTotalPhotos );

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle( Html.fromHtml( "<font color=\"#ffffff\"><b>" + getTitle() + "</b></font>" ) );

        // Without this check one analytics event would be sent per scroll frame; e.g. moving from
        // page 2 to 3 sends one event for page 3.
        if (mCurPosition != position)
        {
            Photo photo = FeedAccount.getInstance().getCurrentAlbumPhotos().get( position );

            myTracker.send( new HitBuilders.EventBuilder().setCategory( getResources().getString( R.string.app_name ) ).setAction( "Photos" )
                    .setLabel( photo.getFullPhotoURL() ).build() );
            Log.v( getClass().getSimpleName(), "Track Event: " + photo.getFullPhotoURL() );
            mCurPosition = position;
        }
    }

    @Override
    public void onPageSelected( int position )
    {}

    /**
     * Static nested adapter holding the activity so image taps can reach toggleNavBar; the cast
     * there assumes it is a PhotoPageActivity.
     */
    static class TouchImageAdapter extends PagerAdapter
    {
        Activity activity;

        public TouchImageAdapter( Activity activity )
        {
            this.activity = activity;
            // The inflater is created once by the first adapter and kept for later instances.
            if (inflater == null)
            {
                inflater = (LayoutInflater) activity.getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            }
        }

        @Override
        public int getCount()
        {
            // Counted live from FeedAccount, so it follows whatever album is current there.
            return FeedAccount.getInstance().getCurrentAlbumPhotos().size();
        }

        @Override
        public View instantiateItem( ViewGroup container, final int position )
        {
            // Each page is a fresh RelativeLayout added to the container before its children, and
            // returned as the page's key object.
            RelativeLayout layout = new RelativeLayout( container.getContext() );

            container.addView( layout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );

            final TouchImageView img = new TouchImageView( container.getContext() );

            img.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    ((PhotoPageActivity) activity).toggleNavBar();
                }
            } );

            Photo photo = FeedAccount.getInstance().getCurrentAlbumPhotos().get( position );

            // The download runs in the background and the delegate runs later on the UI thread; by
            // then the spinner below has been added, which the failure path depends on when it
            // removes it by id.
            new DownloadImageTask( img, new DownloadImageTask.DownloadImageDelegate()
            {
                @Override
                public void imageDownloadFinished( final ImageView imgView, final Bitmap img )
                {
                    // On a failed download the image is replaced by a white centred error message
                    // with the same layout params, and the spinner is removed.
                    if (img == null)
                    {
                        TextView errorText = new TextView( activity );
                        errorText.setText( "The image cannot be loaded right now. Please try again" );
                        errorText.setGravity( Gravity.CENTER );
                        errorText.setLayoutParams( imgView.getLayoutParams() );
                        errorText.setTextColor( Color.WHITE );

                        ViewGroup parent = (ViewGroup) imgView.getParent();
                        // Inserting at the image's former index keeps the error text in the
                        // image's place in the layout's child order.
                        int index = parent.indexOfChild( imgView );
                        parent.removeView( imgView );
                        parent.addView( errorText, index );

                        ProgressBar bar = (ProgressBar) parent.findViewById( R.id.progressBar );
                        parent.removeView( bar );
                    }

                    imgView.setOnLongClickListener( new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick( View v )
                        {
                            final Context ctx = v.getContext();
                            AlertDialog.Builder dialog = new AlertDialog.Builder( v.getContext() );
                            dialog.setTitle( "Save Image to Photo Gallery?" );
                            dialog.setPositiveButton( "Save", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick( DialogInterface dialog, int which )
                                {
                                    // The saved title uses FeedAccount's current index, not this
                                    // page's position; album ID 7 with index 3 gives
                                    // "album_7_photo_3", with the album name as description.
                                    int index = FeedAccount.getInstance().getCurrentPhotoIndex();
                                    Album curAlbum = FeedAccount.getInstance().getAlbums()
                                            .get( FeedAccount.getInstance().getCurrentAlbumIndex() );

                                    MediaStore.Images.Media.insertImage( ctx.getContentResolver(), img, "album_" + curAlbum.albumID + "_photo_" + index,
                                            curAlbum.albumName );
                                }
                            } );

                            dialog.setNegativeButton( "Cancel", null );
                            dialog.show();

                            // Returning true consumes the long press so no click follows it.
                            return true;
                        }
                    } );
                    imgView.setImageBitmap( img );
                }
            } ).execute( photo.getFullPhotoURL() );

            layout.addView( img, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );

            ProgressBar progressBar = new ProgressBar( container.getContext() );
            progressBar.setId( R.id.progressBar );

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
            layoutParams.addRule( RelativeLayout.CENTER_HORIZONTAL );
            layoutParams.addRule( RelativeLayout.CENTER_VERTICAL );
            progressBar.setLayoutParams( layoutParams );

            layout.addView( progressBar );

            TextView captionTextView = new TextView( container.getContext() );
            // The id rule position + 1234 is what toggleNavBar uses to find captions; position 0
            // gets id 1234.
            captionTextView.setId( position + 1234 );
            captionTextView.setText( photo.photoTitle );
            captionTextView.setTextColor( Color.WHITE );
            captionTextView.setGravity( Gravity.CENTER );
            captionTextView.setPadding( 5, 5, 5, 10 );

            LayoutParams captionLayoutParams = new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
            ((RelativeLayout.LayoutParams) captionLayoutParams).addRule( RelativeLayout.CENTER_HORIZONTAL );
            ((RelativeLayout.LayoutParams) captionLayoutParams).addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
            captionTextView.setLayoutParams( captionLayoutParams );
            // New pages start with captions matching the current bar state.
            captionTextView.setVisibility( navBarShowing ? View.VISIBLE : View.INVISIBLE );

            layout.addView( captionTextView );

            return layout;
        }

        @Override
        public void destroyItem( ViewGroup container, int position, Object object )
        {
            // The object is the RelativeLayout returned by instantiateItem.
            container.removeView( (RelativeLayout) object );
        }

        @Override
        public boolean isViewFromObject( View view, Object object )
        {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }
    }
}
