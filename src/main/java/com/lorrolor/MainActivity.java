/*
 * Builds and runs the app's main tabbed screen: onCreate applies branding colours from
 * preferences, stores the content URLs, optionally starts a login, builds the tabs through
 * setTabs, and then handles push registration, the storage permission and the download service.
 * setTabs turns up to five configured tab type names into aTabNames, and TabsPagerAdapter asks
 * getTabFragment for the fragment at each position; getTabFragment creates or reuses one static
 * fragment per type. Tab selection, reselection, the refresh action and the options menu all look
 * up the selected position in aTabNames and dispatch by type name through matching if-chains, so a
 * new tab type has to be added to every chain. Login results, logout, menu choices and survey
 * results flow back into setTabs, rateApp and sendEmail.
 */
package com.lorrolor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorrolor.account.LoginFragment;
import com.lorrolor.account.LoginTask;
import com.lorrolor.categories.CategoriesFragment;
import com.lorrolor.donation.DonationActivity;
import com.lorrolor.music.MusicGridFragment;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MusicListingFragment;
import com.lorrolor.music.SavedActivity;
import com.lorrolor.music.SongDownloaderService;
import com.lorrolor.photo.FeedAccount;
import com.lorrolor.photo.PhotoGalleryFragment;
import com.lorrolor.radio.RadioFragment;
import com.lorrolor.radio.RadioListFragment;
import com.lorrolor.radio.SpreakerFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.lorrolor.twitter.TwitterAPI;
import com.lorrolor.twitter.TwitterFragment;
import com.lorrolor.video.VideoChannelsListFragment;
import com.lorrolor.video.VideoEmbedFragment;
import com.lorrolor.video.VideoStreamingFragment;
import com.lorrolor.video.YoutubeGridFragment;
import com.lorrolor.video.YoutubeListFragment;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.HitBuilders;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

// MainActivity is the starting point of the app
@SuppressLint("NewApi")
public class MainActivity extends BVActivity implements LoginTask.LoginTaskDelegate {
	
	/**
	 * Shows one page per entry of aTabNames; setTabs gives it a new adapter each time it runs.
	 */
	private ViewPager pager;
    /**
     * Tab strip bound to pager. Its selected position is used as the index into aTabNames wherever
     * the current tab type is needed.
     */
    private TabLayout mTabLayout;

	/**
	 * Ordered tab type names such as blogs or musicgrid2, one per pager position. It is null until
	 * setTabs first runs and is rebuilt from scratch on every call, so a position read before and
	 * after a rebuild can name different types.
	 */
	private List<String> aTabNames = null;
    /**
     * Item ids for submenu entries added in code rather than inflated; onOptionsItemSelected
     * matches them next to the R.id values of the inflated menus.
     */
    private static final int TWITTER_ID = 1235;
    private static final int RATE_APP_ID = 1236;
    private static final int RECOMMEND_ID = 1237;
    private static final int HOME_MENU_ID = 1238;
    /**
     * Position of the last selected tab, so that onTabReselected scrolls only when the reselected
     * tab is the one already showing.
     */
    private int iCurrentTab = 0;

    /**
     * One cached fragment per tab type, created on demand by getTabFragment. Being static, the
     * references outlive a single activity instance. setTabs resets only some of them; the others
     * are handed back unchanged to the next adapter.
     */
    private static BlogsFragment blogsFragment;
    private static RadioFragment radioFragment;
    private static PhotoGalleryFragment photoGalleryFragment;
    private static YoutubeListFragment youtubeListFragment;
    private static YoutubeGridFragment youtubeGridFragment;
    private static MusicListingFragment musicFragment;
    private static MoreFragment moreFragment;
    private static WebFragment webFragment;
    private static TwitterFragment twitterFragment;
    private static VideoChannelsListFragment videoChannelsListFragment;
    private static CategoriesFragment categoriesFragment;
    private static BlogsFragment blogsFragment2;
    private static MusicListingFragment musicFragment2;
    private static SpreakerFragment spreakerFragment;
    private static MusicGridFragment musicGridFragment;
    private static MusicGridFragment musicGridFragment2;
    private static MusicGridFragment musicGridFragment3;
    private static MusicGridFragment musicGridFragment4;
    private static MusicGridFragment musicGridFragment5;
    private static VideoEmbedFragment videoEmbedFragment;
    private static VideoStreamingFragment videoStreamingFragment;
    private static RadioListFragment radioListFragment;
    private static AboutFragment aboutFragment;
    private static LoginFragment loginFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The superclass sets up its own state before any layout is chosen.
        super.onCreate(savedInstanceState);
        // With the mini-player flag set to Y, the main layout is inflated separately and placed
        // inside the sliding panel layout; otherwise main is the content view directly.
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            setContentView(R.layout.view_with_mini_player);
            SlidingUpPanelLayout parentLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // passing parent layout here to set second parent NULL as it already has first parent
            View includeLayout = inflater.inflate(R.layout.main, parentLayout, false);
            // Gives the inflated main layout a fixed id and adds it at index 0, so it becomes the
            // first child of the sliding layout, ahead of the children declared in
            // view_with_mini_player.
            includeLayout.setId(1996);
            parentLayout.addView(includeLayout, 0);
            // The mini player is initialised first; loadMiniPlayer runs only if MediaPlayerService
            // reports an open player, so playback started earlier is shown again in this new
            // activity.
            initMiniPlayer();
            if (MediaPlayerService.getInstance().isPlayerOpen())
                loadMiniPlayer(false, true);
        } else {
            setContentView(R.layout.main);
        }
        // Runs before setTabs, so the blogs and latest-id URLs are already in preferences when the
        // first tab fragments are created.
        setBlogsURL();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolbar);


        ActionBar actionBar = getSupportActionBar();
        // The home button is not enabled, so the logo is not tappable; android.R.id.home is still
        // handled in onOptionsItemSelected by finishing.
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.header_logo);
        // An empty headerFont leaves the plain app name. Otherwise the title gets a font span
        // covering its whole length, from 0 to s.length().
        if (!getResources().getString(R.string.headerFont).equalsIgnoreCase("")) {
            SpannableString s = new SpannableString(getResources().getString(R.string.app_name));
            s.setSpan(new TypefaceSpan(this, getResources().getString(R.string.headerFont)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        } else {
            actionBar.setTitle(getResources().getString(R.string.app_name));
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A colour stored in preferences wins; an empty or missing value falls back to the colour
        // resource.
        String sPrimaryColor = preferences.getString("OWNER_PRIMARYCOLOR", "");
        ColorDrawable colorDrawable;
        if (sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase("")) {
            sPrimaryColor = getResources().getString(R.color.action_bar_bg_color);
        }
        if (sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")) {
            try {
                // Every hash is stripped and a single one is put back, so both "#1a2b3c" and
                // "1a2b3c" become "#1a2b3c". A value parseColor rejects throws, is caught and
                // logged, and leaves the default bar and status bar colours.
                sPrimaryColor = sPrimaryColor.replace("#", "");
                colorDrawable = new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
                actionBar.setBackgroundDrawable(colorDrawable);
                // Setting the status bar colour needs Lollipop or later; older versions only get
                // the action bar colour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(Color.parseColor("#" + sPrimaryColor));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Seeds OWNER_SECCOLOR from the resource only when it is empty, so an existing value is
        // kept. setTabs and the tab listener read this key to tint the tab icons.
        String sSecColor = preferences.getString("OWNER_SECCOLOR", "");
        if (sSecColor == null || sSecColor.equalsIgnoreCase("")) {
            SharedPreferences.Editor editSecColor = preferences.edit();
            editSecColor.putString("OWNER_SECCOLOR", getResources().getString(R.string.owner_sec_color));
            editSecColor.commit();
        }

        // FeedAccount is a shared singleton; this activity becomes its base context before the
        // crash intent is built from that context.
        FeedAccount.getInstance().setBaseContext(this);

        // The pending intent relaunches a copy of this activity's launch intent in a fresh task,
        // through NEW_TASK plus CLEAR_TASK. FLAG_CANCEL_CURRENT cancels any earlier pending intent
        // with the same request code 0, so the stored one always matches the current launch.
        PendingIntent crashIntent = PendingIntent.getActivity(FeedAccount.getInstance()
                .getBaseContext(), 0, new Intent(getIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), PendingIntent.FLAG_CANCEL_CURRENT);
        // The crash intent is handed to the singleton for later use.
        FeedAccount.getInstance().setCrashIntent(crashIntent);

        // LastUpdate prefs
        SharedPreferences prefs = this.getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        // The last update value lives in its own private preference file and is null on first run.
        String storedLastUpdate = prefs.getString("lastUpdate", null);
        // All remaining startup work, including building the tabs, happens only when the files
        // directory is available.
        if (this.getFilesDir() != null) {
            FeedAccount.getInstance().setLastUpdate(storedLastUpdate, null);
            FeedAccount.getInstance().setSaveFileDir(
                    this.getFilesDir().getAbsolutePath() + File.pathSeparator + "cache");


            // When login is required, a LoginTask runs against loginUrl and reports through
            // loginTaskComplete, which rebuilds the tabs; meanwhile setTabs(false) below shows the
            // logged-out tab set.
            if (getResources().getString(R.string.loginRequired).equalsIgnoreCase("Y")) {
                LoginTask loginTask = new LoginTask(this, this, true);
                loginTask.execute(getResources().getString(R.string.loginUrl));
            }

            setTabs(false);

            SharedPreferences.Editor edit = preferences.edit();
            // Read before the push branch; the value "0" makes the whole registration block below
            // skip.
            String sRefreshValue = preferences.getString("PREF_REFRESH_CONTENT", "");


            // Push setup runs only while PUSH_REGISTERED is empty and PREF_REFRESH_CONTENT is not
            // "0". Devices matched by the manufacturer check store "0", so later launches skip
            // this block; other devices store "-1" and attempt GCM registration each time this
            // branch is reached.
            if (preferences.getString("PUSH_REGISTERED", "").equalsIgnoreCase("") && !sRefreshValue.equalsIgnoreCase("0")) {
                if (!Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                    //Initialize GCM
                    edit.putString("PREF_REFRESH_CONTENT", "-1");
                    edit.commit();
                    // The device and manifest checks come first. An empty registration id means
                    // none is stored yet, which triggers register with the configured sender id; a
                    // non-empty id is kept and only logged.
                    GCMRegistrar.checkDevice(this);
                    GCMRegistrar.checkManifest(this);
                    final String regId = GCMRegistrar.getRegistrationId(this);
                    if (regId.equals("")) {
                        GCMRegistrar.register(this, getResources().getString(R.string.GCM_SenderID));
                    } else {
                        Log.v(getClass().getSimpleName(), "Already registered");
                    }
                } else {
                    edit.putString("PREF_REFRESH_CONTENT", "0");
                    edit.commit();
                }

            }
            // PUSH_RECEIVED is reset to N on every creation that reaches this point.
            edit.putString("PUSH_RECEIVED", "N");
            edit.commit();

            // Get tracker.
            myTracker = ((AnalyticsApplication) this.getApplication()).getDefaultTracker();

            // From API 23 storage access must be granted at runtime. The request code 100 is the
            // one onRequestPermissionsResult handles.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            100);
                }
            }

            // Starts the download service only when isMyServiceRunning finds no running instance,
            // so repeated creations do not send a second start.
            if (!isMyServiceRunning(SongDownloaderService.class)) {
                Intent serviceIntent = new Intent(this, SongDownloaderService.class);
                startService(serviceIntent);
            }

        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is rebuilt whenever a tab is selected, because the tab listener calls
		// supportInvalidateOptionsMenu; the items depend on the selected tab's type.
		MenuInflater inflater = getMenuInflater();


        // Each list test appends a comma to the tab name so it must match a whole entry. For
        // example "music" becomes "music,", which is not in this grid list, whereas the bare
        // "music" would match inside "musicgrid". Saved also needs allowSaved to be Y.
        if ("musicgrid,musicgrid2,musicgrid3,musicgrid4,musicgrid5,videosgrid,".contains(aTabNames.get(mTabLayout.getSelectedTabPosition()) + ",")
                && getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y")) {
            inflater.inflate(R.menu.saved_menu, menu);
        }

		// Search uses the same grid list as saved but its own allowSearch flag, so the two can be
		// turned on separately.
		if ("musicgrid,musicgrid2,musicgrid3,musicgrid4,musicgrid5,videosgrid,".contains(aTabNames.get(mTabLayout.getSelectedTabPosition()) + ",")
                && getResources().getString(R.string.allowSearch).equalsIgnoreCase("Y")) {
			inflater.inflate(R.menu.search_menu, menu);
		}
		

		// Refresh appears for the feed-style types; radio, web, more, about, login, videolive and
		// the grid types get no refresh item.
		if ("blogs,photos,videos,music,twitter,categories,blogs2,music2,spreaker,videochannels,radiolist,videoembed,".contains(aTabNames.get(mTabLayout.getSelectedTabPosition()) + ",")) {
			inflater.inflate(R.menu.refresh_menu, menu);
		}
        // Radio and web tabs each add their own menu file; the ids they contain are handled in
        // onOptionsItemSelected or by the superclass.
        if (aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("radio")) {
            inflater.inflate(R.menu.radio_menu, menu);
        }
        if (aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("web")) {
            inflater.inflate(R.menu.web_menu, menu);
        }
        // main_menu is always added. Its logout item is visible only when login is required.
        inflater.inflate(R.menu.main_menu, menu);
        menu.findItem(R.id.logoutButtonMenu).setVisible(getResources().getString(R.string.loginRequired).equalsIgnoreCase("Y"));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String sHomeMenu = preferences.getString("OWNER_HOME_MENU_URL", "");
        String sHomeMenuText = preferences.getString("OWNER_HOME_MENU_TEXT", "");

        // On the first tab, a configured home link appears as its own inflated item titled with
        // OWNER_HOME_MENU_TEXT. Both URL and text must be non-empty.
        if (mTabLayout.getSelectedTabPosition() == 0
                && sHomeMenu != null && !sHomeMenu.equalsIgnoreCase("")
                && sHomeMenuText != null && !sHomeMenuText.equalsIgnoreCase("")) {
            inflater.inflate(R.menu.home_menu, menu);
            MenuItem homeMenuItem = menu.findItem(R.id.action_home_menu);
            if (homeMenuItem != null) {
                homeMenuItem.setTitle(sHomeMenuText);
            }
        }

        // i is the order value for each submenu entry and grows only when an entry is added. On a
        // twitter tab that is not first, with a home link and recommend turned on, the entries get
        // orders 1, 2, 3 and 4; with none of those, rate app alone gets 1.
        int i = 1;
        // A title-less submenu whose own item is shown in the bar as an overflow icon.
        SubMenu subMenu = menu.addSubMenu(Menu.NONE, Menu.FIRST, i, null);

        if (aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("twitter")) {
            subMenu.add(Menu.NONE, TWITTER_ID, i++, getString(R.string.menu_twitter));
        }

        // On any tab other than the first and more, the home link goes into the submenu under
        // HOME_MENU_ID instead of its own item.
        if (mTabLayout.getSelectedTabPosition() != 0
                && !aTabNames.get(mTabLayout.getSelectedTabPosition()).equalsIgnoreCase("more")
                && sHomeMenu != null && !sHomeMenu.equalsIgnoreCase("")
                && sHomeMenuText != null && !sHomeMenuText.equalsIgnoreCase("")) {
            subMenu.add(Menu.NONE, HOME_MENU_ID, i++, sHomeMenuText).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

		// Rate app is added on every tab.
		subMenu.add(Menu.NONE, RATE_APP_ID, i++, getString(R.string.rate_app)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// Recommend needs exactly "Y"; this test is case-sensitive, unlike the other flag checks.
		if (getString(R.string.recommend_app).equals("Y"))
			subMenu.add(Menu.NONE, RECOMMEND_ID, i++, getString(R.string.menu_recommend));
		
		// The submenu's item gets the overflow icon and is always shown, so the submenu entries
		// open from that icon.
		MenuItem subMenuItem = subMenu.getItem();
		subMenuItem.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Rebuilds the tab list, the pager adapter and the tab icons. bLoggedIn only matters for tabs
	 * 2 to 4 through isShowTab; tabs 1 and 5 are added whenever their name is non-empty. Example:
	 * login required, loginRequiredTabs "2,3" and logged out gives tab1, login, tab4, tab5; after
	 * a valid login, setTabs(true) gives all five configured tabs.
	 */
	public void setTabs(boolean bLoggedIn) {

        Log.i(getClass().getSimpleName(), "MainActivity: setTabs");

		// Tab names
		aTabNames = new ArrayList<String>();

        // Icon IDs
        List<Integer> iconIDs = new ArrayList<Integer>();

        // Get the tabs defined in the strings.xml file
        if (!getResources().getString(R.string.tab1).equalsIgnoreCase("")) {
            iconIDs.add(getTabIcon(getResources().getString(R.string.tab1)));
            aTabNames.add(getResources().getString(R.string.tab1));
        }
        if (!getResources().getString(R.string.tab2).equalsIgnoreCase("") && isShowTab(bLoggedIn, "2")) {
            iconIDs.add(getTabIcon(getResources().getString(R.string.tab2)));
            aTabNames.add(getResources().getString(R.string.tab2));
        } else if (getResources().getString(R.string.loginRequired).equalsIgnoreCase("Y")) {
            iconIDs.add(getTabIcon("login"));
            aTabNames.add("login");
        }
        if (!getResources().getString(R.string.tab3).equalsIgnoreCase("") && isShowTab(bLoggedIn, "3")) {
            iconIDs.add(getTabIcon(getResources().getString(R.string.tab3)));
            aTabNames.add(getResources().getString(R.string.tab3));
        }
		if (!getResources().getString(R.string.tab4).equalsIgnoreCase("") && isShowTab(bLoggedIn, "4")) {
            iconIDs.add(getTabIcon(getResources().getString(R.string.tab4)));
            aTabNames.add(getResources().getString(R.string.tab4));
        }
		if (!getResources().getString(R.string.tab5).equalsIgnoreCase("")) {
            iconIDs.add(getTabIcon(getResources().getString(R.string.tab5)));
            aTabNames.add(getResources().getString(R.string.tab5));
        }

		// Existing fragments are removed and the removals are run at once. FragmentPagerAdapter
		// reuses fragments already held by the manager, so without this the new adapter could show
		// fragments of the previous tab set instead of calling getItem.
		List<Fragment> aList = this.getSupportFragmentManager().getFragments();
		if (aList != null) {
			Log.i(getClass().getSimpleName(), "List size: " + aList.size());
			for (int i=0; i< aList.size(); i++) {
				if (aList.get(i) != null) {
					this.getSupportFragmentManager().beginTransaction().remove(aList.get(i)).commit();
				}
			}
			this.getSupportFragmentManager().executePendingTransactions();

            // These caches are reset so getTabFragment builds fresh instances for these types; the
            // remaining static fragments keep their instances.
            blogsFragment = null;
            blogsFragment2 = null;
            categoriesFragment = null;
            radioFragment = null;
            loginFragment = null;
            musicFragment = null;
            moreFragment = null;
            webFragment = null;
            
		}

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));
        // Keeps up to three pages on each side of the current one alive. From tab 0, tabs 1 to 3
        // stay created, so their fragments usually exist before their tab is first selected.
        pager.setOffscreenPageLimit(3);

		mTabLayout = (TabLayout) findViewById(R.id.tabs);
		// setupWithViewPager creates one tab per adapter page, which the icon loop below relies on
		// when it calls getTabAt; the listener set afterwards moves the pager itself.
		mTabLayout.setupWithViewPager(pager);
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Rebuilds the options menu for the newly selected tab type.
                supportInvalidateOptionsMenu();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                String sSecColor = preferences.getString("OWNER_SECCOLOR", "");
                // Tints the selected icon with the secondary colour only when that colour is set,
                // is not ffffff and bChangeTabColor is Y; every other custom icon is tinted black.
                // Tabs without a custom view are skipped.
                for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                    RelativeLayout layout = (RelativeLayout)mTabLayout.getTabAt(i).getCustomView();
                    if (layout != null) {
                        ImageView imgView = (ImageView)layout.getChildAt(0);
                        if (i == position) {
                            if (sSecColor != null && !sSecColor.equalsIgnoreCase("") && !sSecColor.equalsIgnoreCase("ffffff") && getResources().getString(R.string.bChangeTabColor).equalsIgnoreCase("Y")) {
                                imgView.setColorFilter(Color.parseColor("#" + sSecColor));
                            }
                        } else {
                            imgView.setColorFilter(Color.BLACK);
                        }
                    }
                }

                // callPageSelected can fail for a fragment that is not created yet; the catch lets
                // the selection finish, and iCurrentTab is updated in any case.
                try {
                    pager.setCurrentItem(position);
                    callPageSelected(aTabNames.get(position));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                iCurrentTab = position;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Only the login type reacts to losing selection, through callPageUnselected.
                callPageUnselected(aTabNames.get(position));
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // A reselect of the tab already recorded as current scrolls its content back to
                // the top.
                if (position == iCurrentTab) {
                    scrollToTop(aTabNames.get(position));
                }
            }
        });


        // Read again here because onCreate may just have seeded this key; an empty value leaves
        // the first icon untinted.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String sSecColor = preferences.getString("OWNER_SECCOLOR", "");

        int index = 0;
        // Loop the tabs and add theme in the Tab Layout
		for (String tabName: aTabNames) {
            Log.i(getClass().getSimpleName(), "Add Tab: " + tabName);
            ImageView imgView = new ImageView(this);
            imgView.setImageDrawable(ContextCompat.getDrawable(this, iconIDs.get(index)));
            // Only the first tab's icon gets the initial tint, matching the tab selected at start.
            // A malformed colour is caught and leaves the icon untinted.
            if (index == 0 && !sSecColor.equalsIgnoreCase("")) {
                try {
                    imgView.setColorFilter(Color.parseColor("#" + sSecColor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Each icon sits centred in a RelativeLayout of width tabIconSize and full height,
            // padded top and bottom by tabPadding. The ImageView is its child 0, which the
            // selection listener reads back to tint it.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.tabIconSize), RelativeLayout.LayoutParams.MATCH_PARENT);
            Log.i(getClass().getSimpleName(), "Tab Icon Size: "+getResources().getDimension(R.dimen.tabIconSize));
            RelativeLayout layout = new RelativeLayout(this);
            layout.setGravity(Gravity.CENTER);
            Log.i(getClass().getSimpleName(), "Tab Icon Padding: "+getResources().getDimension(R.dimen.tabPadding));
            layout.setPadding(0, (int)getResources().getDimension(R.dimen.tabPadding), 0 ,(int)getResources().getDimension(R.dimen.tabPadding));
            layout.setLayoutParams(lp);
            layout.addView(imgView);

            // index walks in step with aTabNames, so getTabAt(index) is the tab built for the same
            // page.
            mTabLayout.getTabAt(index).setCustomView(layout);
            index++;
		}
    }

    /**
     * A tab is hidden only when login is required, its digit occurs in loginRequiredTabs and the
     * user is not logged in. The test is a substring search, so a list "2,4" hides tabs 2 and 4
     * but not 3, and any text that contains the digit counts.
     */
    private boolean isShowTab(boolean bLoggedIn, String sTab) {
        boolean bLoginRequired = getResources().getString(R.string.loginRequired).equalsIgnoreCase("Y");
        if (!bLoginRequired || !getResources().getString(R.string.loginRequiredTabs).contains(sTab)) {
            return true;
        } else {
            return bLoggedIn;
        }
    }
    /**
     * Called by LoginTask with the result; strMessage is not used. The tab rebuild is posted to
     * the main looper 500 ms later, so setTabs runs on the UI thread whichever thread delivers the
     * callback.
     */
    @Override
    public void loginTaskComplete(final Boolean bLoginValid, String strMessage) {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                setTabs(bLoginValid);
            }
        };
        mainHandler.postDelayed(myRunnable, 500);

    }

    /**
     * Handles every menu action; handled ids return true and unknown ids go to the superclass.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Refresh applies to the selected tab's type through menuRefresh.
		if (item.getItemId() == R.id.action_refresh) {
            menuRefresh(aTabNames.get(mTabLayout.getSelectedTabPosition()));
		} else if (item.getItemId() == R.id.action_home_menu || item.getItemId() == HOME_MENU_ID) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String sHomeMenu = preferences.getString("OWNER_HOME_MENU_URL", "");
            try {
                // OWNER_HOME_MENU_URL is opened with a view intent. A failure, such as no app able
                // to handle the URI, is caught and only logged.
                Intent browserIntentFB = new Intent(Intent.ACTION_VIEW, Uri.parse(sHomeMenu));
                startActivity(browserIntentFB);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (item.getItemId() == R.id.shareButtonMenu) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The share title defaults to the stored stream name and is replaced by the radio
            // fragment's current title when that fragment exists and has a non-empty one.
            String sTitle = preferences.getString("OWNER_AUDIOSTREAMNAME", "");
            if (radioFragment != null && radioFragment.getCurrentTitle() != null && !radioFragment.getCurrentTitle().equalsIgnoreCase("")) {
                sTitle = radioFragment.getCurrentTitle();
            }
            String sFullURL = preferences.getString("OWNER_SITE", "");
            // With bShareHideURLRadio set to Y the site URL is left out of the share.
            if (getResources().getString(R.string.bShareHideURLRadio).equalsIgnoreCase("Y")) {
                sFullURL = "";
            }
            ShareItem shareItem = new ShareItem(this);
            // The share uses the header URL from the radio package's FeedAccount, a different
            // class from the FeedAccount used in onCreate.
            shareItem.ShareDownloadImage(sTitle, sFullURL, com.lorrolor.radio.FeedAccount.getHeaderURL());

        } else if (item.getItemId() == TWITTER_ID) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String strTwitter = preferences.getString("OWNER_TWITTER", "");
            // A missing handle leaves an empty name in the prompt text. OK opens the profile
            // through TwitterAPI; Cancel only dismisses.
            if (strTwitter == null || strTwitter.equalsIgnoreCase("")) {
                strTwitter = "";
            }
            AlertDialog.Builder builder;
            // Lollipop and later use the material light alert theme; older versions get the
            // default dialog style.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle("Notice")
                    .setMessage("Would you like to open @"+ strTwitter + "'s Twitter page?")
                    .setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    TwitterAPI.openTwitterProfilePage(MainActivity.this);
                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            })
                    .show();

        } else if (item.getItemId() == RATE_APP_ID) {
            rateApp();
		} else if (item.getItemId() == RECOMMEND_ID) {
            // Builds the recommendation text from the app name and username; it is sent through
            // the email chooser.
            String strBody = "You should try " + getResources().getString(R.string.app_name) + " mobile app!  You can download it for free here:\n\nhttp://appmaker.example/" + getResources().getString(R.string.username) + "\n\nReply if you have any questions.";

            // The empty recipient makes sendEmail take its no-recipient branch.
            sendEmail("", "Cool App by " + getResources().getString(R.string.app_name), strBody);

            // Recommend is recorded as an analytics event under the app name, with no label.
            myTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getResources().getString(R.string.app_name))
                    .setAction("Recommend")
                    .setLabel(null)
                    .build());

        } else if (item.getItemId() == android.R.id.home) {
            // The home arrow closes this activity.
            finish();
        } else if (item.getItemId() == R.id.action_search) {
            Intent searchActivity = new Intent(MainActivity.this, SearchActivity.class);
            startActivity(searchActivity);
        } else if (item.getItemId() == R.id.action_saved) {
            Intent savedActivity = new Intent(MainActivity.this, SavedActivity.class);
            startActivity(savedActivity);
        } else if (item.getItemId() == R.id.action_donate) {
            Intent donationActivity = new Intent(MainActivity.this, DonationActivity.class);
            startActivity(donationActivity);
        } else if (item.getItemId() == R.id.logoutButtonMenu) {
            // Logout runs through a LoginTask, then the tabs are rebuilt in the logged-out state.
            LoginTask loginTask = new LoginTask(MainActivity.this, MainActivity.this, true);
            loginTask.logout();
            setTabs(false);
        } else {
            return super.onOptionsItemSelected(item);
        }
		return true;
	}

    /**
     * Click handler taking a View, for layouts that bind a refresh button by method name; it does
     * the same as the refresh menu item.
     */
    public void refresh(View v ) {
        menuRefresh(aTabNames.get(mTabLayout.getSelectedTabPosition()));
    }

    /**
     * Dispatches refresh to the cached fragment for the tab type; twitter uses refreshTwitterFeed.
     * The types more, radio and videolive, as well as about, login, web and unknown names, do
     * nothing. Each call relies on getTabFragment having created the fragment, and there is no
     * catch here.
     */
    private void menuRefresh(String strType) {
        if (strType.equalsIgnoreCase("blogs")) blogsFragment.refresh();
        else if (strType.equalsIgnoreCase("photos")) photoGalleryFragment.refresh();
        else if (strType.equalsIgnoreCase("videos")) youtubeListFragment.refresh();
        else if (strType.equalsIgnoreCase("music")) musicFragment.refresh();
        else if (strType.equalsIgnoreCase("twitter")) twitterFragment.refreshTwitterFeed();
        else if (!strType.equalsIgnoreCase("more") && !strType.equalsIgnoreCase("radio")) {
            if (strType.equalsIgnoreCase("videochannels")) videoChannelsListFragment.refresh();
            else if (strType.equalsIgnoreCase("categories")) categoriesFragment.refresh();
                else if (strType.equalsIgnoreCase("blogs2")) blogsFragment2.refresh();
                    else if (strType.equalsIgnoreCase("music2")) musicFragment2.refresh();
                        else if (strType.equalsIgnoreCase("spreaker")) spreakerFragment.refresh();
                            else if (!strType.equalsIgnoreCase("videolive")) {
                                if (strType.equalsIgnoreCase("radiolist")) radioListFragment.refresh();
                                    else if (strType.equalsIgnoreCase("musicgrid")) musicGridFragment.refresh();
                                        else if (strType.equalsIgnoreCase("musicgrid2")) musicGridFragment2.refresh();
                                            else if (strType.equalsIgnoreCase("musicgrid3")) musicGridFragment3.refresh();
                                                else if (strType.equalsIgnoreCase("musicgrid4")) musicGridFragment4.refresh();
                                                    else if (strType.equalsIgnoreCase("musicgrid5")) musicGridFragment5.refresh();
                                                        else if (strType.equalsIgnoreCase("videosgrid")) youtubeGridFragment.refresh();
                                                            else if (strType.equalsIgnoreCase("videoembed")) videoEmbedFragment.refresh();
            }
        }
    }

	/**
	 * Returns the cached fragment for a type, creating and configuring it on first use. Later
	 * calls return the same instance with no reconfiguration, even for a different iTabIndex.
	 * Unknown or empty types get a new blank Fragment on every call.
	 */
	private Fragment getTabFragment(String strType, int iTabIndex) {
        Fragment f;
		if (strType.equalsIgnoreCase("blogs")) {
            if (blogsFragment == null) {
                // The blogs fragment is told whether it is the first tab. Its category comes from
                // getCategoryID, so blogs at position 2 uses tab3_categoryid.
                blogsFragment = new BlogsFragment((iTabIndex == 0));
			    String strCatID = getCategoryID(iTabIndex);
                if (strCatID != null) {
                    Log.i(getClass().getSimpleName(), "Set Category = " + strCatID + " for Blogs tab = " + iTabIndex);
                    blogsFragment.setCategoryId(strCatID);
                }
                f = blogsFragment;
            } else {
                f = blogsFragment;
            }
		} else if (strType.equalsIgnoreCase("photos")) {
            if (photoGalleryFragment == null) {
                photoGalleryFragment = new PhotoGalleryFragment();
                f = photoGalleryFragment;
            } else {
                f = photoGalleryFragment;
            }

		} else if (strType.equalsIgnoreCase("videos")) {
            if (youtubeListFragment == null) {
                youtubeListFragment = new YoutubeListFragment();
                f = youtubeListFragment;
            } else {
                f = youtubeListFragment;
            }

		} else if (strType.equalsIgnoreCase("music")) {
            if (musicFragment == null) {
                musicFragment = new MusicListingFragment();
                // Music type and source overrides come from resources and are set only when the
                // fragment is created.
                musicFragment.setMusicTypeOverride(getResources().getString(R.string.tabMusicType));
                musicFragment.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource));
            }
            f = musicFragment;
		} else if (strType.equalsIgnoreCase("more")) {
            if (moreFragment == null) {
                moreFragment = new MoreFragment();
                f = moreFragment;
            } else {
                f = moreFragment;
            }
		} else if (strType.equalsIgnoreCase("radio")) {
            if (radioFragment == null) {
                radioFragment = new RadioFragment();
                f = radioFragment;
            } else {
                f = radioFragment;
            }
		} else if (strType.equalsIgnoreCase("twitter")) {
            if (twitterFragment == null) {
                twitterFragment = new TwitterFragment();
                f = twitterFragment;
            } else {
                f = twitterFragment;
            }
		} else if (strType.equalsIgnoreCase("videochannels")) {
            if (videoChannelsListFragment == null) {
                videoChannelsListFragment = new VideoChannelsListFragment();
                f = videoChannelsListFragment;
            } else {
                f = videoChannelsListFragment;
            }
		} else if (strType.equalsIgnoreCase("categories")) {
            if (categoriesFragment == null) {
                categoriesFragment = new CategoriesFragment();
                f = categoriesFragment;
            } else {
                f = categoriesFragment;
            }
		} else if (strType.equalsIgnoreCase("blogs2")) {
            if (blogsFragment2 == null) {
                // blogs2 is never treated as the first tab. Its category id and category name are
                // set only when getCategoryID returns a value, which happens for positions 0 to 3.
                blogsFragment2 = new BlogsFragment(false);
                String strCatID = getCategoryID(iTabIndex);
                if (strCatID != null) {
                    Log.i(getClass().getSimpleName(), "Set Category = " + strCatID + " for Blogs tab = " + iTabIndex);
                    blogsFragment2.setCategoryId(strCatID);
                    blogsFragment2.setCategory(getResources().getString(R.string.tabBlogs2));
                }
                f = blogsFragment2;
            } else {
                f = blogsFragment2;
            }
        } else if (strType.equalsIgnoreCase("music2")) {
            if (musicFragment2 == null) {
                musicFragment2 = new MusicListingFragment();
                // The second music tab takes its bar title from SecondMusicTabName and is flagged
                // as the second music tab.
                musicFragment2.setActionBarTitle(getResources().getString(R.string.SecondMusicTabName));
                musicFragment2.setSecondMusicTab(true);
                f = musicFragment2;
            } else {
                f = musicFragment2;
            }
        } else if (strType.equalsIgnoreCase("spreaker")) {
            if (spreakerFragment == null) {
                spreakerFragment = new SpreakerFragment();
                f = spreakerFragment;
            } else {
                f = spreakerFragment;
            }
        } else if (strType.equalsIgnoreCase("videolive")) {
            if (videoStreamingFragment == null) {
                videoStreamingFragment = new VideoStreamingFragment();
                f = videoStreamingFragment;
            } else {
                f = videoStreamingFragment;
            }
        } else if (strType.equalsIgnoreCase("radiolist")) {
            if (radioListFragment == null) {
                radioListFragment = new RadioListFragment();
                f = radioListFragment;
            } else {
                f = radioListFragment;
            }
        } else if (strType.equalsIgnoreCase("musicgrid")) {
            if (musicGridFragment == null) {
                musicGridFragment = new MusicGridFragment();
                f = musicGridFragment;
            } else {
                f = musicGridFragment;
            }
        } else if (strType.equalsIgnoreCase("musicgrid2")) {
            if (musicGridFragment2 == null) {
                musicGridFragment2 = new MusicGridFragment();
                musicGridFragment2.setActionBarTitle(getResources().getString(R.string.SecondMusicTabName));
                musicGridFragment2.setSecondMusicTab(true);
                // The second grid gets its own source, slider source under the key slider2, slider
                // maximum and a Y/N more flag, all from resources.
                musicGridFragment2.setMusicSourceOverride(getResources().getString(R.string.SecondMusicTabSource));

                musicGridFragment2.setMusicSliderSource("slider2", getResources().getString(R.string.SecondMusicTabSliderSource));
                musicGridFragment2.setMusicSliderMax(getResources().getString(R.string.SecondMusicTabSliderMax));
                musicGridFragment2.setMusicSliderMore(getResources().getString(R.string.SecondMusicTabSliderMore).equalsIgnoreCase("Y"));

                f = musicGridFragment2;
            } else {
                f = musicGridFragment2;
            }
        } else if (strType.equalsIgnoreCase("musicgrid3")) {
            if (musicGridFragment3 == null) {
                // Only the third grid uses the constructor with true; grids 3, 4 and 5 each get
                // their tab number and resource sets with matching suffixes.
                musicGridFragment3 = new MusicGridFragment(true);
                musicGridFragment3.setMusicTab(3);
                musicGridFragment3.setActionBarTitle(getResources().getString(R.string.tabMusic3));
                musicGridFragment3.setMusicTypeOverride(getResources().getString(R.string.tabMusicType3));
                musicGridFragment3.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource3));
                musicGridFragment3.setMusicSliderSource("slider3", getResources().getString(R.string.tabMusicSliderSource3));
                musicGridFragment3.setMusicSliderMax(getResources().getString(R.string.tabMusicSliderMax3));
                musicGridFragment3.setMusicSliderMore(getResources().getString(R.string.tabMusicSliderMore3).equalsIgnoreCase("Y"));

                f = musicGridFragment3;
            } else {
                f = musicGridFragment3;
            }
        } else if (strType.equalsIgnoreCase("musicgrid4")) {
            if (musicGridFragment4 == null) {
                musicGridFragment4 = new MusicGridFragment();
                musicGridFragment4.setMusicTab(4);
                musicGridFragment4.setActionBarTitle(getResources().getString(R.string.tabMusic4));
                musicGridFragment4.setMusicTypeOverride(getResources().getString(R.string.tabMusicType4));
                musicGridFragment4.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource4));
                musicGridFragment4.setMusicSliderSource("slider4", getResources().getString(R.string.tabMusicSliderSource4));
                musicGridFragment4.setMusicSliderMax(getResources().getString(R.string.tabMusicSliderMax4));
                musicGridFragment4.setMusicSliderMore(getResources().getString(R.string.tabMusicSliderMore4).equalsIgnoreCase("Y"));

                f = musicGridFragment4;
            } else {
                f = musicGridFragment4;
            }
        } else if (strType.equalsIgnoreCase("musicgrid5")) {
            if (musicGridFragment5 == null) {
                musicGridFragment5 = new MusicGridFragment();
                musicGridFragment5.setMusicTab(5);
                musicGridFragment5.setActionBarTitle(getResources().getString(R.string.tabMusic5));
                musicGridFragment5.setMusicTypeOverride(getResources().getString(R.string.tabMusicType5));
                musicGridFragment5.setMusicSourceOverride(getResources().getString(R.string.tabMusicSource5));
                musicGridFragment5.setMusicSliderSource("slider5", getResources().getString(R.string.tabMusicSliderSource5));
                musicGridFragment5.setMusicSliderMax(getResources().getString(R.string.tabMusicSliderMax5));
                musicGridFragment5.setMusicSliderMore(getResources().getString(R.string.tabMusicSliderMore5).equalsIgnoreCase("Y"));

                f = musicGridFragment5;
            } else {
                f = musicGridFragment5;
            }
        } else if (strType.equalsIgnoreCase("videosgrid")) {
            if (youtubeGridFragment == null) {
                youtubeGridFragment = new YoutubeGridFragment();
                f = youtubeGridFragment;
            } else {
                f = youtubeGridFragment;
            }
        } else if (strType.equalsIgnoreCase("about")) {
            if (aboutFragment == null) {
                aboutFragment = new AboutFragment();
                f = aboutFragment;
            } else {
                f = aboutFragment;
            }
        } else if (strType.equalsIgnoreCase("login")) {
            if (loginFragment == null) {
                loginFragment = new LoginFragment();
                f = loginFragment;
            } else {
                f = loginFragment;
            }
        } else if (strType.equalsIgnoreCase("web")) {
            if (webFragment == null) {
                webFragment = new WebFragment();
                f = webFragment;
            } else {
                f = webFragment;
            }
        } else if (strType.equalsIgnoreCase("videoembed")) {
            if (videoEmbedFragment == null) {
                videoEmbedFragment = new VideoEmbedFragment();
                f = videoEmbedFragment;
            } else {
                f = videoEmbedFragment;
            }
        } else {
            // A blank Fragment keeps the pager working for an unknown type; it is not cached, so
            // each call returns a new one.
            f = new Fragment();
        }
		return f;
	}

	/**
	 * Maps a zero-based position to the per-tab category string: position 0 gives tab1_categoryid
	 * and 3 gives tab4_categoryid. Position 4 or more matches no case and returns null, so callers
	 * skip setting a category.
	 */
	private String getCategoryID(int iTabIndex) {
		String strCatID = null;
		switch (iTabIndex+1) {
		case 1:
			strCatID = getResources().getString(R.string.tab1_categoryid);
			break;
		case 2:
			strCatID = getResources().getString(R.string.tab2_categoryid);
			break;
		case 3:
			strCatID = getResources().getString(R.string.tab3_categoryid);
			break;
		case 4:
			strCatID = getResources().getString(R.string.tab4_categoryid);
			break;
		}
		
		return strCatID;
	}

	
	/**
	 * Tells the type's fragment that its page became current. A fragment not created yet raises a
	 * NullPointerException, which is caught and logged along with any other failure.
	 */
	private void callPageSelected(String strType) {
        // Called when the tab changes
		try {
			if (strType.equalsIgnoreCase("blogs")) blogsFragment.onPageSelected();
            else if (strType.equalsIgnoreCase("photos")) photoGalleryFragment.onPageSelected();
            else if (strType.equalsIgnoreCase("videos")) youtubeListFragment.onPageSelected();
            else if (strType.equalsIgnoreCase("music")) musicFragment.onPageSelected();
            else if (strType.equalsIgnoreCase("more")) moreFragment.onPageSelected();
            else if (strType.equalsIgnoreCase("radio")) radioFragment.onPageSelected();
            else if (strType.equalsIgnoreCase("twitter")) twitterFragment.onPageSelected();
            else if (strType.equalsIgnoreCase("videochannels")) videoChannelsListFragment.onPageSelected();
            else if (strType.equalsIgnoreCase("categories")) categoriesFragment.onPageSelected();
                else if (strType.equalsIgnoreCase("blogs2")) blogsFragment2.onPageSelected();
                    else if (strType.equalsIgnoreCase("music2")) musicFragment2.onPageSelected();
                        else if (strType.equalsIgnoreCase("spreaker")) spreakerFragment.onPageSelected();
                            else if (strType.equalsIgnoreCase("videolive")) videoStreamingFragment.onPageSelected();
                                else if (strType.equalsIgnoreCase("radiolist")) radioListFragment.onPageSelected();
                                    else if (strType.equalsIgnoreCase("musicgrid")) musicGridFragment.onPageSelected();
                                        else if (strType.equalsIgnoreCase("musicgrid2")) musicGridFragment2.onPageSelected();
                                            else if (strType.equalsIgnoreCase("musicgrid3")) musicGridFragment3.onPageSelected();
                                                else if (strType.equalsIgnoreCase("musicgrid4")) musicGridFragment4.onPageSelected();
                                                    else if (strType.equalsIgnoreCase("musicgrid5")) musicGridFragment5.onPageSelected();
                                                        else if (strType.equalsIgnoreCase("videosgrid")) youtubeGridFragment.onPageSelected();
                                                            else if (strType.equalsIgnoreCase("about")) aboutFragment.onPageSelected();
                                                                else if (strType.equalsIgnoreCase("login")) loginFragment.onPageSelected();
                                                                    else if (strType.equalsIgnoreCase("web")) webFragment.onPageSelected();
                                                                        else if (strType.equalsIgnoreCase("videoembed")) videoEmbedFragment.onPageSelected();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private void callPageUnselected(String strType) {
        // Called when the tab changes
        try {
            // Only the login fragment gets an unselect call, and only if it exists.
            if (strType.equalsIgnoreCase("login")) {
                if (loginFragment != null) loginFragment.onPageUnselected();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Maps a type name to a drawable. Several types share one icon, such as blogs and categories,
	 * or the three microphone types, and any unknown name gets the launcher icon, so every tab
	 * always has an icon.
	 */
	private Integer getTabIcon(String strType) {
		Integer res;
		if (strType.equalsIgnoreCase("blogs")) res = R.drawable.tab_icon_home;
		else if (strType.equalsIgnoreCase("photos")) res = R.drawable.tab_icon_pictures;
		else if (strType.equalsIgnoreCase("videos")) res = R.drawable.tab_icon_videos; 
		else if (strType.equalsIgnoreCase("music")) res = R.drawable.tab_icon_music;
        else if (strType.equalsIgnoreCase("more")) res = R.drawable.tab_icon_more;
        else if (strType.equalsIgnoreCase("radio")) res = R.drawable.tab_icon_microphone;
        else if (strType.equalsIgnoreCase("twitter")) res = R.drawable.tab_icon_twitter;
        else if (strType.equalsIgnoreCase("videochannels")) res = R.drawable.tab_icon_videos;
		else if (strType.equalsIgnoreCase("categories")) res = R.drawable.tab_icon_home;
        else if (strType.equalsIgnoreCase("blogs2")) res = R.drawable.tab_icon_blogs2;
        else if (strType.equalsIgnoreCase("music2")) res = R.drawable.tab_icon_music2;
        else if (strType.equalsIgnoreCase("spreaker")) res = R.drawable.tab_icon_microphone;
        else if (strType.equalsIgnoreCase("videolive")) res = R.drawable.tab_icon_tv;
        else if (strType.equalsIgnoreCase("radiolist")) res = R.drawable.tab_icon_microphone;
        else if (strType.equalsIgnoreCase("musicgrid")) res = R.drawable.tab_icon_music;
        else if (strType.equalsIgnoreCase("musicgrid2")) res = R.drawable.tab_icon_music2;
        else if (strType.equalsIgnoreCase("musicgrid3")) res = R.drawable.tab_icon_music3;
        else if (strType.equalsIgnoreCase("musicgrid4")) res = R.drawable.tab_icon_music4;
        else if (strType.equalsIgnoreCase("musicgrid5")) res = R.drawable.tab_icon_music5;
        else if (strType.equalsIgnoreCase("videosgrid")) res = R.drawable.tab_icon_videos;
        else if (strType.equalsIgnoreCase("about")) res = R.drawable.tab_icon_about;
        else if (strType.equalsIgnoreCase("login")) res = R.drawable.tab_icon_login;
        else if (strType.equalsIgnoreCase("web")) res = R.drawable.tab_icon_web;
        else if (strType.equalsIgnoreCase("videoembed")) res = R.drawable.tab_icon_tv;
		else res = R.drawable.ic_launcher;
		return res;
	}
	
	/**
	 * Pager adapter over aTabNames. It reads the field when called, so it follows whatever list
	 * setTabs last built.
	 */
	public class TabsPagerAdapter extends FragmentPagerAdapter {
		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int index) {
            // Positions past the end of the list fall back to getTabFragment("", 0), which yields
            // a blank Fragment instead of an index error.
            return aTabNames.size() > index ? getTabFragment(aTabNames.get(index), index) : getTabFragment("", 0);
        }
		@Override
		public int getCount() {
			// The page count always equals the current number of tab names.
			return aTabNames.size();
		}
    }

    /**
     * Scrolls the type's fragment back to the top on reselection. spreaker, videolive, about and
     * videoembed have empty bodies; radio, login, web and unknown names fall through. spreaker and
     * videolive are compared case-sensitively, unlike the rest. Any failure is caught and logged.
     */
    private void scrollToTop(String strType) {
        // Called when the tab is reselected
        try {
            if (strType.equalsIgnoreCase("blogs")) blogsFragment.scrollToTop();
            else if (strType.equalsIgnoreCase("photos")) photoGalleryFragment.scrollToTop();
                else if (strType.equalsIgnoreCase("videos")) youtubeListFragment.scrollToTop();
                    else if (strType.equalsIgnoreCase("music")) musicFragment.scrollToTop();
                        else if (strType.equalsIgnoreCase("more")) moreFragment.scrollToTop();
                            else if (strType.equalsIgnoreCase("twitter")) twitterFragment.scrollToTop();
                                else if (strType.equalsIgnoreCase("videochannels")) videoChannelsListFragment.scrollToTop();
                                    else if (strType.equalsIgnoreCase("categories")) categoriesFragment.scrollToTop();
                                        else if (strType.equalsIgnoreCase("blogs2")) blogsFragment2.scrollToTop();
                                            else if (strType.equalsIgnoreCase("music2")) musicFragment2.scrollToTop();
                                                else if (strType.equals("spreaker") || strType.equals("videolive")) {}
                                                    else if (strType.equalsIgnoreCase("radiolist")) radioListFragment.scrollToTop();
                                                        else if (strType.equalsIgnoreCase("musicgrid")) musicGridFragment.scrollToTop();
                                                            else if (strType.equalsIgnoreCase("musicgrid2")) musicGridFragment2.scrollToTop();
                                                                else if (strType.equalsIgnoreCase("musicgrid3")) musicGridFragment3.scrollToTop();
                                                                    else if (strType.equalsIgnoreCase("musicgrid4")) musicGridFragment4.scrollToTop();
                                                                        else if (strType.equalsIgnoreCase("musicgrid5")) musicGridFragment5.scrollToTop();
                                                                            else if (strType.equalsIgnoreCase("videosgrid")) youtubeGridFragment.scrollToTop();
                                                                                else if (strType.equalsIgnoreCase("about")) {}
                                                                                    else if (strType.equalsIgnoreCase("videoembed")) {}
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	/**
	 * Opens a chooser for a message/rfc822 send intent with the given subject and body.
	 */
	private void sendEmail(String sTo, String sSubject, String sBody) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		// A non-empty sTo becomes a one-item recipient array; an empty one puts an empty string
		// under EXTRA_EMAIL instead of an array.
		if (!sTo.equals("")) {
		    String[] strRecip={sTo};
		    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, strRecip); 
		} else {
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, ""); 
		}
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sSubject); 
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);
	    emailIntent.setType("message/rfc822");
	    startActivity(Intent.createChooser(emailIntent, "Send email..."));

	}
	
	public void launchURL(String sURL)
	{
		// Default to http when the URL has no known scheme
		if(!sURL.startsWith("http://") && !sURL.startsWith("https://") && !sURL.startsWith("amzn://")){
			sURL = "http://" + sURL;
		}
		
		Log.i(getClass().getSimpleName(),"UserID: "+this.getResources().getString(R.string.userid));

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
        startActivity(browserIntent);
	}
	
	/**
	 * Builds the blogs feed URL by appending query parameters to url_getBlogs, and the latest-id
	 * URL by replacing the USERID and USERNAME placeholders in url_getLatestBlogID. Both are then
	 * stored in default preferences.
	 */
	public void setBlogsURL() {
		
		String strURL_Blogs = new String(getResources().getString(R.string.url_getBlogs));
    	strURL_Blogs += "&id="+getResources().getString(R.string.userid);
    	strURL_Blogs += "&username="+getResources().getString(R.string.username);
    	
    	// When os.name is qnx only device code 1 is added. Otherwise the device code is 4 for
    	// devices matched by the manufacturer check and 2 for all others, followed by pin,
    	// version, model, os and carrier. Only the carrier is URL-encoded; the other values are
    	// appended as returned.
    	if( System.getProperty("os.name").equalsIgnoreCase("qnx") ) {
    		strURL_Blogs += "&device=1";
    	} else {
    		if (Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
    			strURL_Blogs += "&device=4";
    		} else
    			strURL_Blogs += "&device=2";
    		strURL_Blogs += "&pin="+getDeviceId_2();
    		strURL_Blogs += "&version="+getVersionName();
    		strURL_Blogs += "&model="+Build.MODEL;
    		strURL_Blogs += "&os="+android.os.Build.VERSION.RELEASE;  
    		strURL_Blogs += "&carrier=" + getCarrier();
    	}
    	
    	Log.i(getClass().getSimpleName(),"Blogs XML URL: " + strURL_Blogs);
        
        String strURL_Latest = new String(getResources().getString(R.string.url_getLatestBlogID));
        // replace changes every occurrence of each placeholder, so a template may use USERID or
        // USERNAME more than once.
        strURL_Latest = strURL_Latest.replace("USERID", getResources().getString(R.string.userid));
        strURL_Latest = strURL_Latest.replace("USERNAME", getResources().getString(R.string.username));

        Log.v(getClass().getSimpleName(), "Latest Blog ID URL:" + strURL_Latest);
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();
        
        edit.putString("URL_GETBLOGS", strURL_Blogs);
        edit.putString("URL_GETLATESTBLOGID", strURL_Latest);
        // commit writes synchronously, so both URLs are stored before onCreate goes on to build
        // the tabs.
        edit.commit();
	}
	
	
	/**
	 * Returns the first non-empty value among the telephony device id, Build.SERIAL and the Wi-Fi
	 * MAC address. A failure reading the telephony id, for instance a missing permission, is
	 * caught and leads to the fallbacks.
	 */
	private String getDeviceId_2() {
		
		String deviceId = "";

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try {
			deviceId = tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (deviceId == null || deviceId.equals("")) {
			deviceId = Build.SERIAL;
		}

		if (deviceId == null || deviceId.equals("")) {
			WifiManager m_wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			deviceId = m_wm.getConnectionInfo().getMacAddress();
		}
		return deviceId;
	}

	/**
	 * Returns the installed versionName, or an empty string if the package lookup fails.
	 */
	private String getVersionName() {
		String versionName = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}
	
	/**
	 * Network operator name, URL-encoded as UTF-8 so it can go into a query string; for example
	 * "My Carrier" becomes "My+Carrier". A failed lookup returns an empty string.
	 */
	private String getCarrier() {

		String sCarrier = "";
		try {
			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			sCarrier = manager.getNetworkOperatorName();
            sCarrier = URLEncoder.encode(sCarrier, "utf-8");
		} catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
			e.printStackTrace();
		}
		return sCarrier;
	}





    /**
     * Handles only request code 100, the storage request sent from onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                // Explain the permission again if it was denied.
                if (grantResults.length > 0
                        && grantResults[0] == -1 /* PackageManager.PERMISSION_DENIED = -1 */
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // Show permission request popup
                    AlertDialog.Builder builder;
                    // The dialog shows only if the first result is a denial and the system says a
                    // rationale should be shown. Its Settings button opens this app's details page
                    // through a package: URI; Close only dismisses.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(MainActivity.this);
                    }
                    builder.setTitle("Permissions Request")
                            .setMessage(getResources().getString(R.string.app_name)+" saves files locally for faster access and sharing photots.\n\nPlease turn on this permission in Settings.")
                            .setNegativeButton("Close", null)
                            .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            }).show();

                }
                return;
            }
        }
    }

    public void rateApp() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Log.i(getClass().getSimpleName(), "OS Name:" + System.getProperty("os.name"));
        if (System.getProperty("os.name").equalsIgnoreCase("qnx")) {

            String strOwnerBBWorld = preferences.getString("OWNER_BBWORLD", "");
            if (strOwnerBBWorld != null && !strOwnerBBWorld.equalsIgnoreCase("")) {


                launchURL("http://appworld.blackberry.com/webstore/content/" + strOwnerBBWorld);

            } else {
                launchURL("http://appmaker.example/" + getResources().getString(R.string.username));
            }
        } else if (Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
            String strAmazon = preferences.getString("OWNER_AMAZON", "");
            if (strAmazon != null && !strAmazon.equalsIgnoreCase("")) {
                launchURL("amzn://apps/android?asin=" + strAmazon);
            } else {
                launchURL("http://appmaker.example/" + getResources().getString(R.string.username));
            }
        } else {
            String strPackage = preferences.getString("OWNER_PACKAGE", "");
            if (strPackage == null || strPackage.equalsIgnoreCase("")) {
                strPackage = "com.lorrolor." + getResources().getString(R.string.username);
            }
            launchURL("https://play.google.com/store/apps/details?id=" + strPackage);
        }


        // The analytics event is sent after the launch on every branch.
        myTracker.send(new HitBuilders.EventBuilder()
                .setCategory(getResources().getString(R.string.app_name))
                .setAction("Rate This App")
                .setLabel(null)
                .build());

    }

    /**
     * Survey results come back here; RESULT_OK shows a thanks dialog whose Yes leads to rateApp.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // only the survey's result (request 0) is handled here
        if (requestCode != 0 || intent == null) return;

        if (resultCode == Activity.RESULT_OK)
        {
            String respondent = intent.getStringExtra("smRespondent");
            Log.d("SM", respondent);

            // Feedback here
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(MainActivity.this);
            }
            builder.setTitle("Survey Complete")
                    .setMessage(getString(R.string.survey_thanks))
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    rateApp();
                                }
                            })
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            })
                    .show();

        } else {

            // Any other result reads the SMError extra. Without one the code stays 0 and no dialog
            // appears. Codes 2 and 10 show an error with the description, 4 and 6 an expired
            // notice with a contact option, and 5 and 7 the same thanks dialog as a success; other
            // codes show nothing.
            SMError e = (SMError) intent.getSerializableExtra("smError");
            int iCode = 0;
            if (e != null) {
                iCode = e.getErrorCode();
                Log.d("SM-ERROR", e.getDescription());
            }

            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(MainActivity.this);
            }

            switch (iCode) {
                case 2:
                case 10:
                    builder.setTitle("Survey Error")
                            .setMessage(getString(R.string.survey_error)+ "\n\n" + e.getDescription())
                            .setNegativeButton("Close",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                        }
                                    })
                            .show();
                    break;
                case 4:
                case 6:
                    // The contact address is OWNER_EMAIL from preferences, falling back to the
                    // email resource when empty.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    String sOwnerEmail = preferences.getString("OWNER_EMAIL", "");
                    if (sOwnerEmail == null || sOwnerEmail.equalsIgnoreCase("")) {
                        sOwnerEmail = getString(R.string.email);
                    }
                    // A final copy is needed because the click listener captures the address.
                    final String sOwnerEmail1 = sOwnerEmail;
                    builder.setTitle("Survey Expired")
                            .setMessage(getString(R.string.survey_expired))
                            .setPositiveButton("Contact Us",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            sendEmail(sOwnerEmail1, "Survey Feedback", "");
                                        }
                                    })
                            .setNegativeButton("Close",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                        }
                                    })
                            .show();
                    break;
                case 5:
                case 7:
                    // Feedback here
                    builder.setTitle("Survey Complete")
                            .setMessage(getString(R.string.survey_thanks))
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            rateApp();
                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                        }
                                    })
                            .show();
                    break;
            }
        }
    }

    /**
     * Scans the running services for an entry whose class name equals serviceClass's name. Passing
     * Integer.MAX_VALUE asks for every entry the system will report; a match returns true at once,
     * and no match returns false.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
