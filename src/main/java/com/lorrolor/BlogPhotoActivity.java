/*
 * Shows one feed item's photo full screen, in a single-page pager whose page holds a zoomable
 * image, a loading spinner and the item's title as a caption. The item to show is read from
 * FeedAccount's shared title and picture arrays at the index from getItemInView, both in onCreate
 * and when the page is built. Tapping the image calls toggleNavBar, which flips the static
 * navBarShowing flag and hides or shows the action bar, full-screen mode and caption together. The
 * share menu item and the long-press save dialog both act on that same item.
 */
package com.lorrolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolor.photo.ExtendedViewPager;
import com.lorrolor.photo.TouchImageView;

public class BlogPhotoActivity extends BVActivity implements ViewPager.OnPageChangeListener
{
    /**
     * Static, so the shown or hidden choice outlives the activity instance; onCreate resets it to
     * true only on a fresh start, so after a rotation the previous choice is applied again.
     */
    private static boolean navBarShowing;

    static
    {
        navBarShowing = false;
    }

    /**
     * Shared by all instances and filled once, by the first TouchImageAdapter constructed.
     */
    private static LayoutInflater inflater = null;
    /**
     * Loaded from the OWNER_TWITTER preference and logged; nothing else in this class reads it.
     */
    private String sTwitter = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_page);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        sTwitter = (String) preferences.getString("OWNER_TWITTER", "");
        Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Falls back to the action_bar_bg_color resource when the preference is missing or empty,
        // so the colouring block below normally runs.
        String sPrimaryColor = preferences.getString("OWNER_PRIMARYCOLOR","");
        if (sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase(""))
            sPrimaryColor = getResources().getString(R.color.action_bar_bg_color);

        if ((sPrimaryColor != null) && (!sPrimaryColor.equalsIgnoreCase("")))
        {
            try
            {
                // Stripping and then re-adding '#' lets the stored value be either 'FF5722' or
                // '#FF5722'; both become '#FF5722'. A value that cannot be parsed throws and is
                // caught, and the bar keeps its default colour.
                sPrimaryColor = sPrimaryColor.replace("#", "");
                ColorDrawable cd = new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
                actionBar.setBackgroundDrawable(cd);
                // setStatusBarColor exists only from API 21, so older devices keep their usual
                // status bar colour.
                if (Build.VERSION.SDK_INT >= 21)
                {
                    Window window = getWindow();
                    window.setStatusBarColor(Color.parseColor("#" + sPrimaryColor));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if(savedInstanceState == null)
            navBarShowing = true;

        // Assumes the title array has been set and getItemInView is within its bounds; otherwise
        // this line throws.
        String strCaption = FeedAccount.getInstance().getTitleArray()[FeedAccount.getInstance().getItemInView()];
        setTitle(strCaption);

        ExtendedViewPager pagerView = (ExtendedViewPager) findViewById(R.id.pagerView);
        TouchImageAdapter adapter = new TouchImageAdapter(this);
        pagerView.setAdapter(adapter);
        pagerView.addOnPageChangeListener(this);
        pagerView.setCurrentItem(0);
        // The flag is applied here because toggleNavBar runs only on taps; without this step, a
        // restored hidden state would still show the bar.
        if(!navBarShowing)
        {
            getSupportActionBar().hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            getSupportActionBar().show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Inflates photo_menu, which provides the shareButtonMenu item handled below.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home (up) just closes this screen. Every item, handled or not, returns true.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }

        if(item.getItemId() == R.id.shareButtonMenu)
        {
            // Swaps the '-s.jpg' suffix for '.jpg', so 'x/pic-s.jpg' becomes 'x/pic.jpg'. This is
            // the same URL the page downloads; a URL without that suffix passes through unchanged.
            String strImage = FeedAccount.getInstance().getPicArray()[FeedAccount.getInstance().getItemInView()].replace("-s.jpg", ".jpg");
            new ShareItem(BlogPhotoActivity.this).ShareDownloadImage(FeedAccount.getInstance().getTitleArray()[FeedAccount.getInstance().getItemInView()], "", strImage);
        }
        return true;
    }

    /**
     * The interface requires these page-change callbacks, and here they do nothing.
     */
    @Override
    public void onPageScrolled(int i, float v, int i2) {}

    @Override
    public void onPageSelected(int i) {}

    @Override
    public void onPageScrollStateChanged(int i) {}

    /**
     * Flips navBarShowing and applies it to the action bar, the window's FLAG_FULLSCREEN and the
     * caption, so all three always change together. It is called from the image's click listener.
     */
    public void toggleNavBar()
    {
        if((navBarShowing == true))
        {
            navBarShowing = false;
            getSupportActionBar().hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Caption of the single page, whose id is set in instantiateItem
            View captionView = findViewById(1234);
            // findViewById returns null when no view with that id is in the layout, and the guard
            // skips the caption in that case.
            if(captionView != null) captionView.setVisibility(View.INVISIBLE);

        }
        else
        {
            navBarShowing = true;
            getSupportActionBar().show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            View captionView = findViewById(1234);
            if(captionView != null) captionView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Supplies exactly one page, for the item at getItemInView. The class is static, so it reaches
     * the activity only through the activity field, which must be a BlogPhotoActivity for the
     * click cast to succeed.
     */
    static class TouchImageAdapter extends PagerAdapter
    {
        Activity activity;

        public TouchImageAdapter(Activity activity)
        {
            this.activity = activity;
            if(inflater == null)
                inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return 1;
        }

        /**
         * Builds the page: a RelativeLayout holding the TouchImageView, a centred spinner with id
         * progressBar, and a caption aligned to the bottom. The download starts before the image
         * is added to the layout, but its callback runs later on the UI thread, after this method
         * has returned and the image has a parent.
         */
        @Override
        public View instantiateItem(ViewGroup container, int position) {

            RelativeLayout prlLayout = new RelativeLayout(container.getContext());
            container.addView(prlLayout, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            TouchImageView img = new TouchImageView(container.getContext());
            img.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    ((BlogPhotoActivity)activity).toggleNavBar();
                }
            });
            String strImage = FeedAccount.getInstance().getPicArray()[FeedAccount.getInstance().getItemInView()].replace("-s.jpg", ".jpg");
            String strCaption = FeedAccount.getInstance().getTitleArray()[FeedAccount.getInstance().getItemInView()];

            new DownloadImageTask(img, new DownloadImageTask.DownloadImageDelegate() {
                @Override
                public void imageDownloadFinished(ImageView bmImage, final Bitmap bitmap) {
                    // On failure the image is replaced by an error text at the same child index
                    // and the spinner is removed. DownloadImageTask can only hide a spinner it
                    // finds through the image's parent, and that parent is gone once the image is
                    // removed.
                    if(bitmap == null)
                    {
                        TextView tempErrorText = new TextView(activity);
                        tempErrorText.setText("The image cannot be loaded right now. Please try again");
                        tempErrorText.setGravity(Gravity.CENTER);
                        tempErrorText.setLayoutParams(bmImage.getLayoutParams());
                        tempErrorText.setTextColor(Color.WHITE);

                        ViewGroup parent = (ViewGroup)(bmImage.getParent());
                        int index = parent.indexOfChild(bmImage);
                        parent.removeView(bmImage);
                        parent.addView(tempErrorText, index);

                        ProgressBar bar = (ProgressBar)(parent.findViewById(R.id.progressBar));
                        parent.removeView(bar);
                    }

                    // A long press offers to save the downloaded bitmap to the gallery through
                    // MediaStore.insertImage, with the app name as its description.
                    bmImage.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(final View v) {
                            final Context ctx = v.getContext();
                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                            builder.setTitle("Save Image to Photo Gallery?");
                            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    String sPicName = "shareimage.jpg";
                                    try {
                                        String[] aSpliter = FeedAccount.getInstance().getPicArray()[FeedAccount.getInstance().getItemInView()].split("/");
                                        if (aSpliter.length > 0)
                                        {
                                            String sTemp = Uri.parse(aSpliter[aSpliter.length - 1]).toString();
                                            sPicName = sTemp;
                                        }
                                        MediaStore.Images.Media.insertImage(ctx.getContentResolver(), bitmap, sPicName, ctx.getResources().getString(R.string.app_name));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            builder.setNegativeButton("Cancel", null);
                            builder.show();
                            return true;
                        }
                    });
                    bmImage.setImageBitmap(bitmap);
                }
            }).execute(strImage);
            prlLayout.addView(img, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            ProgressBar progressBar = new ProgressBar(container.getContext());
            // Given this id so that both the error path above and DownloadImageTask.onPostExecute
            // can find the spinner through the image's parent.
            progressBar.setId(R.id.progressBar);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            progressBar.setLayoutParams(lp);
            prlLayout.addView(progressBar);

            TextView captionTextView = new TextView(container.getContext());
            // getCount is 1, so position is always 0 and this id is always 1234, the id
            // toggleNavBar looks up.
            captionTextView.setId(position+1234);
            captionTextView.setText(strCaption);
            captionTextView.setTextColor(Color.WHITE);
            captionTextView.setGravity(Gravity.CENTER);
            captionTextView.setPadding(5, 5, 5, 10);
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            captionTextView.setLayoutParams(lp1);
            // Starts in step with the current bar state, so a page built while in full-screen mode
            // has its caption hidden.
            captionTextView.setVisibility(navBarShowing ? View.VISIBLE : View.INVISIBLE);
            prlLayout.addView(captionTextView);

            return prlLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the layout that instantiateItem returned as the page key.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key, so an identity comparison is
            // enough.
            return view == object;
        }
    }
}
