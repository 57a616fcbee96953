/*
 * Displays the tracks or episodes of one configured music source (SoundCloud, BlogTalkRadio or
 * another RSS feed, Mixcloud, or one of five Audiomack slots) in a GridView, optionally with an
 * Audiomack image slider placed inside the grid. setAcctType picks the source from preferences,
 * per-tab overrides or second-tab resources and writes it into the FeedAccount singleton, which
 * every tab shares and which also caches each source's downloaded list. reloadData then renders a
 * cached list directly or starts an AsyncTask, whose result ends up in setTrackItems (JSON tracks)
 * or setFeedItems (RSS item maps); these rebuild the grid adapter and store the list back into
 * FeedAccount. refresh clears the matching cache before calling reloadData so a fresh download
 * happens, and scrolling to the bottom requests further Audiomack pages, which the download task
 * appends to the cached list. A tap writes this tab's source back into FeedAccount and opens the
 * mixtape list, the mini player or the full player.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.lorrolor.TypefaceSpan;
import com.lorrolor.music.FeedAccount.AccountType;
import com.lorrolor.photo.ExtendedViewPager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Http;
import com.soundcloud.api.Token;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Serves as its own grid click listener, pull-to-refresh listener and slider page-change listener;
 * of the page-change callbacks only onPageScrollStateChanged does any work. The inner task and
 * adapter classes read outer fields such as bSlider, iPage, mFeedType, pagerView and inflater
 * directly, so they act on this instance's state at the moment they run.
 */
public class MusicGridFragment extends Fragment implements
		AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
		ViewPager.OnPageChangeListener {
	/**
	 * Used as both the connect and the read timeout of the Mixcloud download, converted to
	 * milliseconds, so 20 gives 20000 ms for each.
	 */
	private static final int timeoutSeconds = 20;
	/**
	 * Shared by MusicGridRowAdapter and TouchImageAdapter; whichever adapter is constructed first
	 * fills it from the activity's layout inflater service, and later adapters reuse it. The
	 * onCreateView parameter of the same name shadows this field and does not set it.
	 */
	private LayoutInflater inflater = null;

	/**
	 * Shown in the action bar by onPageSelected, in the headerFont typeface when that resource is
	 * non-empty; when null the tabMusic string is shown instead. It is also passed as the title
	 * extra to MusicListingActivity from the slider's See More panel.
	 */
	private String strActionBarTitle = null;
	/**
	 * When true and no tab override applies, setAcctType takes the source type and source from the
	 * SecondMusicTabType and SecondMusicTabSource resources instead of the OWNER_AUDIOSOURCE
	 * preference.
	 */
	private boolean bSecondMusicTab = false;
	/**
	 * One-based Audiomack page number. refresh resets it to 1, loadNextFeedPage increments it
	 * before building the next URL, and any value above 1 makes the download task append to the
	 * cached list and makes the grid keep its scroll position.
	 */
	private int iPage = 1;
	/**
	 * Set by DownloadAudioMackTask when a page returns an empty results array; while true the
	 * scroll listener stops requesting further pages. Only refresh clears it.
	 */
	private boolean bPageEnd = false;
	/**
	 * Audiomack type and source for tabs 3 to 5; setAcctType uses them only when iTab is non-zero
	 * and both strings are non-empty.
	 */
	private String strMusicTypeOverride = null;
	private String strMusicSourceOverride = null;
	/**
	 * Set through the one-argument constructor; when true, onCreateView calls onPageSelected
	 * itself so this tab loads without waiting for a page-selection event.
	 */
	private boolean bFirstTab = false;
	/**
	 * Tab number set by setMusicTab; setAcctType maps 3, 4 and 5 to the third, fourth and fifth
	 * Audiomack slots and leaves the source unchanged for other non-zero values.
	 */
	private int iTab = 0;
	/**
	 * True once setMusicSliderSource receives a non-empty URL. It adds two extra grid positions, 2
	 * for the slider row and 3 for a hidden placeholder, which getCount, getView and onItemClick
	 * all account for.
	 */
	private boolean bSlider = false;
	/**
	 * True when the slider source equals the override source, ignoring case. Then the slider items
	 * come out of the grid's own page-1 Audiomack download (results 1 to MAX_ITEMS_SLIDER) instead
	 * of the separate RetrieveAudioMackTask request in checkSlider.
	 */
	private boolean bSliderSameAcct = false;
	/**
	 * Set when the adapter inflates the slider row; loadSliderContent does nothing until it
	 * exists, and checkSlider's callback checks it before rendering.
	 */
	private ExtendedViewPager pagerView = null;
	/**
	 * Starts at 10 and can be replaced by setMusicSliderMax. It caps the slider pager's page
	 * count, the number of items requested for a separate slider source, and the results diverted
	 * to the slider when grid and slider share a source.
	 */
	private int MAX_ITEMS_SLIDER = 10;
	/**
	 * Audiomack source name written to the audioSource column of saved Tracks rows. reloadData
	 * sets it only when it starts a first download for the current slot; later pages keep the
	 * earlier value.
	 */
	private String audioSource = "";
	/**
	 * When true, every slider page gets the Featured Tapes label and the SEE MORE button.
	 */
	private boolean bSliderMore = false;
	/**
	 * Makes onPageSelected reload data once per created view; onCreateView sets it back to true
	 * each time the view is built.
	 */
	private boolean bFirstLoad = true;
	/**
	 * Limits the banner to one LoadBannerTask per fragment instance, started the first time the
	 * grid scrolls past position 3.
	 */
	private boolean bAdLoaded = false;
	/**
	 * Last value given to setUserVisibleHint; onResume shows or hides the mini player only while
	 * this is true.
	 */
	private boolean bVisible = false;

	/**
	 * This tab's own source type and URL, kept apart from the copy in FeedAccount that every tab
	 * overwrites.
	 */
	private String mFeedURL;
	private AccountType mFeedType;
	/**
	 * Only read and written through getAlbumImage and setAlbumImage in this class.
	 */
	private ImageView albumImage;
	/**
	 * strSliderKey names the slider's list in FeedAccount's track-array dictionary;
	 * strSliderSource is the Audiomack source passed to getAudioMackTracksURL for the slider.
	 */
	private String strSliderKey;
	private String strSliderSource;
	/**
	 * Label passed as the btnBack extra to the mixtape and player activities; setAcctType sets it
	 * to the label of the chosen tab.
	 */
	private String mBackButton;
	private ProgressBar loadingBar;
	private GridView itemsListView;
	private Tracker myTracker;

	public MusicGridFragment() {
		// Empty constructor required for fragment subclasses
	}

	/**
	 * Records whether this fragment is the first tab, which makes onCreateView trigger
	 * onPageSelected directly.
	 */
	public MusicGridFragment(boolean _firstTab) {
		this.bFirstTab = _firstTab;
	}

	/**
	 * Builds the view and wires its listeners; data loading is left to onPageSelected, which runs
	 * from here only for the first tab. The user ID and username resources are pushed into
	 * FeedAccount on every view creation.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View rootView = inflater.inflate(R.layout.music_grid, container,
				false);
		setFeedTitle(getResources().getString(R.string.loading), rootView);

		FeedAccount.getInstance().setBVUserID(
				getResources().getString(R.string.userid));
		FeedAccount.getInstance().setBVUsername(
				getResources().getString(R.string.username));

		// Reset on each view creation so the next onPageSelected reloads data into the new grid
		// even when the fragment instance, and with it mFeedType, survived from an earlier view.
		bFirstLoad = true;

		// setup feed type if not set
		if (mFeedType == null) {
			// Only the first view of this instance resolves the source here; later views keep the
			// earlier mFeedType until onPageSelected calls setAcctType again. mBackButton is
			// assigned after the call, so on this path it holds the tabMusic label.
			setAcctType();
			mBackButton = getResources().getString(R.string.tabMusic);
		}

		String sFeedTitle = getResources().getString(R.string.musictitle);
		// An empty musictitle resource falls back to the app name for the shared feed title.
		if (sFeedTitle.equals(""))
			sFeedTitle = getResources().getString(R.string.app_name);
		FeedAccount.getInstance().setFeedTitle(sFeedTitle);

		Log.v(this.getClass().getSimpleName(),
				"Feed Type: " + FeedAccount.getInstance().getAcctType());

		// load UI elements
		itemsListView = ((GridView) rootView.findViewById(R.id.gridView));
		loadingBar = ((ProgressBar) rootView
				.findViewById(R.id.listProgressBar));

		// Pull-to-refresh calls onRefresh, which goes through refresh and so clears this source's
		// cache before reloading.
		final SwipeRefreshLayout mPullToRefreshLayout = ((SwipeRefreshLayout) rootView
				.findViewById(R.id.ptr_layout));
		mPullToRefreshLayout.setOnRefreshListener(this);

		// load the next page at the end of the list and the banner once scrolled down
		final MusicGridFragment musicFragment = this;
		itemsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// A next page is requested only when the adapter's last position is visible, the
				// last child's bottom is within the grid's height, the end has not been reached
				// and no load is running. The visible loading bar is the in-flight guard:
				// loadNextFeedPage shows it before starting the task, so scroll events during one
				// request start no second one. With 12 adapter positions, for example, the last
				// visible position must be 11.
				if (itemsListView.getAdapter() != null) {
					View v = itemsListView.getChildAt(itemsListView
							.getChildCount() - 1);
					if (itemsListView.getLastVisiblePosition() == itemsListView
							.getAdapter().getCount() - 1
							&& v != null
							&& v.getBottom() <= itemsListView.getHeight()
							&& !bPageEnd
							&& loadingBar.getVisibility() != View.VISIBLE) {
						Log.i(this.getClass().getSimpleName(),
								"Load Next Set of Data");
						loadNextFeedPage();
					}

					// Fires once, the first time a position beyond 3 is visible; the flag is set
					// right after starting the task so later scroll events skip it.
					if (!bAdLoaded
							&& itemsListView.getLastVisiblePosition() > 3) {
						new LoadBannerTask(getActivity(), musicFragment)
								.execute();

						bAdLoaded = true;
					}
				}
			}
		});

		// initialize Google Analytics
		AnalyticsApplication application = (AnalyticsApplication) getActivity()
				.getApplication();
		myTracker = application.getDefaultTracker();

		if (bFirstTab) {
			onPageSelected();
		}

		return rootView;
	}

	/**
	 * Only the five Audiomack slots page; every other source has a single list and falls to the
	 * default case. iPage is incremented before the URL is built, so the first call after a load
	 * requests page 2, and the loading bar is shown at once so the scroll listener does not fire
	 * again until the task ends.
	 */
	private void loadNextFeedPage() {
		switch (mFeedType) {
		case AT_AUDIOMACK:
			iPage++;
			loadingBar.setVisibility(View.VISIBLE);
			new DownloadAudioMackTask(this).execute(FeedAccount.getInstance()
					.getAudioMackTracksURL(
							FeedAccount.getInstance().getAudiomack(), iPage));
			break;
		case AT_AUDIOMACK2:
			iPage++;
			loadingBar.setVisibility(View.VISIBLE);
			new DownloadAudioMackTask(this).execute(FeedAccount.getInstance()
					.getAudioMackTracksURL(
							FeedAccount.getInstance().getAudiomack2(), iPage));
			break;
		case AT_AUDIOMACK3:
			iPage++;
			loadingBar.setVisibility(View.VISIBLE);
			new DownloadAudioMackTask(this).execute(FeedAccount.getInstance()
					.getAudioMackTracksURL(
							FeedAccount.getInstance().getAudiomack3(), iPage));
			break;
		case AT_AUDIOMACK4:
			iPage++;
			loadingBar.setVisibility(View.VISIBLE);
			new DownloadAudioMackTask(this).execute(FeedAccount.getInstance()
					.getAudioMackTracksURL(
							FeedAccount.getInstance().getAudiomack4(), iPage));
			break;
		case AT_AUDIOMACK5:
			iPage++;
			loadingBar.setVisibility(View.VISIBLE);
			new DownloadAudioMackTask(this).execute(FeedAccount.getInstance()
					.getAudioMackTracksURL(
							FeedAccount.getInstance().getAudiomack5(), iPage));
			break;
		default:
			break;
		}
	}

	/**
	 * Called when this tab becomes current. It sets the action bar title, re-resolves the source
	 * with setAcctType, reloads data only on the first selection after the view was created, and
	 * sends a screen view and a Music event to analytics.
	 */
	public void onPageSelected() {
		Log.i(this.getClass().getSimpleName(),
				"onPageSelected: " + getClass().getCanonicalName());
		if (strActionBarTitle != null) {
			if (!getResources().getString(R.string.headerFont).equalsIgnoreCase(
					"")) {
				SpannableString s = new SpannableString(strActionBarTitle);
				s.setSpan(
						new TypefaceSpan(
								getActivity(),
								getResources()
								.getString(R.string.headerFont)), 0,
								s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				((BVActivity) getActivity()).getSupportActionBar().setTitle(s);
			} else {
				((BVActivity) getActivity()).getSupportActionBar().setTitle(
						strActionBarTitle);
			}
		} else {
			((BVActivity) getActivity()).getSupportActionBar().setTitle(
					getResources().getString(R.string.tabMusic));
		}
		// Runs on every selection because other tabs write their own type and URL into the same
		// FeedAccount singleton.
		setAcctType();

		// auto refresh once when we become the active fragment.
		if (FeedAccount.getInstance().getAcctType() != null && bFirstLoad) {
			reloadData();
			bFirstLoad = false;
		}

		// set analytics
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Build and sends an Event.
		myTracker.send(new HitBuilders.EventBuilder()
		.setCategory(getResources().getString(R.string.app_name))
		.setAction("Music").setLabel(null).build());
	}

	/**
	 * Chooses mFeedType, mFeedURL and mBackButton and mirrors them into FeedAccount. Precedence is
	 * a tab override (non-zero iTab with both override strings set), then the second music tab,
	 * then the OWNER_AUDIOSOURCE preference. When no case matches, the previous values are kept.
	 */
	private void setAcctType() {
		// get feed info from preferences
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Every owner preference is read and logged, but each branch below uses only the ones its
		// source needs.
		String sSoundCloud = preferences.getString("OWNER_SOUNDCLOUD", "");
		Log.v(this.getClass().getSimpleName(), "Soundcloud: " + sSoundCloud);
		String sBlogTalk = preferences.getString("OWNER_BLOGTALK", "");
		Log.v(this.getClass().getSimpleName(),
				"BlogTalkRadio: " + sBlogTalk);
		String sMusicFeed = preferences.getString("OWNER_MUSICFEED", "");
		Log.v(this.getClass().getSimpleName(), "Music Feed: " + sMusicFeed);
		String sMixcloud = preferences.getString("OWNER_MIXCLOUD", "");
		Log.v(this.getClass().getSimpleName(), "Mixcloud: " + sMixcloud);
		String sAudioMack = preferences.getString("OWNER_AUDIOMACK", "");
		Log.v(this.getClass().getSimpleName(), "Audio Mack: " + sAudioMack);
		String sAudioSource = preferences.getString("OWNER_AUDIOSOURCE", "");
		Log.v(this.getClass().getSimpleName(),
				"Audio Source: " + sAudioSource);

		// override feed info if set
		if (iTab != 0 && !strMusicTypeOverride.equalsIgnoreCase("")
				&& !strMusicSourceOverride.equalsIgnoreCase("")) {
			Log.i(this.getClass().getSimpleName(), "Override Music Tab #: "
					+ iTab);
			Log.i(this.getClass().getSimpleName(), "Override Music Tab: "
					+ strMusicTypeOverride);
			Log.i(this.getClass().getSimpleName(),
					"Override Music Tab Source: " + strMusicSourceOverride);

			switch (iTab) {
			case 3:
				mFeedType = AccountType.AT_AUDIOMACK3;
				mFeedURL = "http://audiomack.com/" + strMusicSourceOverride;

				FeedAccount.getInstance().setAcctType(AccountType.AT_AUDIOMACK3);
				FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
				FeedAccount.getInstance().setAudioMack3(strMusicSourceOverride);

				mBackButton = getResources().getString(R.string.tabMusic3);
				break;
			case 4:
				mFeedType = AccountType.AT_AUDIOMACK4;
				mFeedURL = "http://audiomack.com/" + strMusicSourceOverride;

				FeedAccount.getInstance().setAcctType(AccountType.AT_AUDIOMACK4);
				FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
				FeedAccount.getInstance().setAudioMack4(strMusicSourceOverride);

				mBackButton = getResources().getString(R.string.tabMusic4);
				break;
			case 5:
				mFeedType = AccountType.AT_AUDIOMACK5;
				mFeedURL = "http://audiomack.com/" + strMusicSourceOverride;

				FeedAccount.getInstance().setAcctType(AccountType.AT_AUDIOMACK5);
				FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
				FeedAccount.getInstance().setAudioMack5(strMusicSourceOverride);

				mBackButton = getResources().getString(R.string.tabMusic5);
				break;
			default:
				break;
			}
		} else if (bSecondMusicTab) {
			// The first branch whose type matches and whose source is non-empty wins. For
			// audiomack, the SecondMusicTabSource resource is preferred (slot 2) and the
			// OWNER_AUDIOMACK preference is the fallback (slot 1).
			String sExtraAcctType = getActivity().getResources().getString(
					R.string.SecondMusicTabType);
			Log.i(this.getClass().getSimpleName(), "Second Music Tab: "
					+ sExtraAcctType);
			String sExtraAcctSource = getActivity().getResources().getString(
					R.string.SecondMusicTabSource);
			Log.i(this.getClass().getSimpleName(), "Second Music Tab Source: "
					+ sExtraAcctSource);
			if (sExtraAcctType.equals("soundcloud")
					&& !sSoundCloud.equalsIgnoreCase("")) {
				// The tab itself treats this as SoundCloud, so reloadData and refresh take their
				// SoundCloud branches, while FeedAccount records AT_MUSICFEED2 as the shared type.
				mFeedType = AccountType.AT_SOUNDCLOUD;
				mFeedURL = "http://soundcloud.com/" + sSoundCloud;

				FeedAccount.getInstance().setAcctType(AccountType.AT_MUSICFEED2);
				FeedAccount.getInstance().setScTrackListURL(mFeedURL);

				mBackButton = getResources().getString(R.string.SecondMusicTabName);
			} else if (sExtraAcctType.equals("audiomack")
					&& !sExtraAcctSource.equalsIgnoreCase("")) {
				mFeedType = AccountType.AT_AUDIOMACK2;
				mFeedURL = "http://audiomack.com/" + sExtraAcctSource;

				FeedAccount.getInstance().setAcctType(AccountType.AT_AUDIOMACK2);
				FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
				FeedAccount.getInstance().setAudioMack2(sExtraAcctSource);

				mBackButton = getResources().getString(R.string.SecondMusicTabName);
			} else if (sExtraAcctType.equals("audiomack")
					&& !sAudioMack.equalsIgnoreCase("")) {
				mFeedType = AccountType.AT_AUDIOMACK;
				mFeedURL = "http://audiomack.com/" + sAudioMack;

				FeedAccount.getInstance().setAcctType(AccountType.AT_AUDIOMACK);
				FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
				FeedAccount.getInstance().setAudioMack(sAudioMack);

				mBackButton = getResources().getString(R.string.SecondMusicTabName);
			} else if (sExtraAcctType.equals("blogtalkradio")
					&& !sBlogTalk.equalsIgnoreCase("")) {
				mFeedType = AccountType.AT_MUSICFEED2;
				mFeedURL = "http://www.blogtalkradio.com/" + sBlogTalk + ".rss";
				FeedAccount.getInstance().setAcctType(AccountType.AT_MUSICFEED2);
				FeedAccount.getInstance().setFeedURL2(mFeedURL);

				mBackButton = getResources().getString(R.string.SecondMusicTabName);
				Log.v(this.getClass().getSimpleName(), "Override Feed: "
						+ mFeedURL);
			} else if (sExtraAcctType.equals("musicfeed")
					&& !sMusicFeed.equalsIgnoreCase("")) {
				mFeedType = AccountType.AT_MUSICFEED2;
				mFeedURL = sMusicFeed;
				FeedAccount.getInstance().setAcctType(AccountType.AT_MUSICFEED2);
				FeedAccount.getInstance().setFeedURL2(mFeedURL);

				mBackButton = getResources().getString(R.string.SecondMusicTabName);
				Log.v(this.getClass().getSimpleName(), "Override Feed: "
						+ mFeedURL);
			}
		} else {
			// configure audio source
			switch (sAudioSource) {
			case "1":
				mFeedType = AccountType.AT_SOUNDCLOUD;
				mFeedURL = "http://soundcloud.com/" + sSoundCloud;
				FeedAccount.getInstance().setScTrackListURL(mFeedURL);
				break;
			case "2":
				mFeedType = AccountType.AT_BLOGTALK;
				mFeedURL = "http://www.blogtalkradio.com/" + sBlogTalk + ".rss";
				break;
			case "3":
				mFeedType = AccountType.AT_MUSICFEED;
				mFeedURL = sMusicFeed;
				break;
			case "4":
				mFeedType = AccountType.AT_MIXCLOUD;
				mFeedURL = "https://api.mixcloud.com/" + sMixcloud
						+ "/cloudcasts/";
				break;
			case "5":
				// keeps the current feed type and URL
				break;
			case "6":
				mFeedType = AccountType.AT_AUDIOMACK;
				mFeedURL = "http://audiomack.com/" + sAudioMack;

				FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
				FeedAccount.getInstance().setAudioMack(sAudioMack);
				break;
			default:
				mFeedType = AccountType.AT_SOUNDCLOUD;
				mFeedURL = "http://soundcloud.com/" + sSoundCloud;
				FeedAccount.getInstance().setScTrackListURL(mFeedURL);
				break;
			}

			// Only this branch writes the chosen type and main feed URL through the generic
			// setters; the override and second-tab branches call their slot-specific setters
			// above.
			FeedAccount.getInstance().setAcctType(mFeedType);
			FeedAccount.getInstance().setFeedURL(mFeedURL);
		}
	}

	/**
	 * Overload taking a View, which it ignores, for callers that pass the clicked view; it
	 * performs the same refresh.
	 */
	public void refresh(View v) {
		refresh();
	}

	/**
	 * Restarts paging at page 1, clears the cached list for this tab's source so reloadData has to
	 * download again, shows both loading indicators and reloads. Without a source type in
	 * FeedAccount it only asks the user to refresh on the main tab.
	 */
	public void refresh() {
		iPage = 1;
		bPageEnd = false;

		if (FeedAccount.getInstance().getAcctType() == null) {
			AlertDialog.Builder dialog;
			if (Build.VERSION.SDK_INT >= 21)
				dialog = new AlertDialog.Builder(getActivity(),
						android.R.style.Theme_Material_Light_Dialog_Alert);
			else
				dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle("Refresh Needed")
			.setMessage(
					"Please click Refresh on the Main Tab and try again.")
					.setPositiveButton("OK", null).show();
		} else {
			// Drops the slider's cached list too, so checkSlider downloads it again for a separate
			// source, or the page-1 grid download refills it for a shared source.
			if (bSlider)
				FeedAccount.getInstance().setAmTrackArrayDict(strSliderKey,
						null);

			// Types without a case here, such as AT_AUDIOMACK_DICT, clear nothing before the
			// reload.
			switch (mFeedType) {
			case AT_SOUNDCLOUD:
				FeedAccount.getInstance().setScTrackArray(null);
				break;
			case AT_BLOGTALK:
				FeedAccount.getInstance().setFeedItems(null);
				break;
			case AT_MUSICFEED:
				FeedAccount.getInstance().setFeedItems(null);
				break;
			case AT_MUSICFEED2:
				// AT_MUSICFEED2 is shared by the SoundCloud and RSS variants of the second tab, so
				// the SecondMusicTabType resource decides which cache to clear.
				String sExtraAcctType = getActivity().getResources().getString(
						R.string.SecondMusicTabType);
				if (sExtraAcctType.equalsIgnoreCase("soundcloud"))
					FeedAccount.getInstance().setScTrackArray(null);
				else
					FeedAccount.getInstance().setFeedItems2(null);
				break;
			case AT_MIXCLOUD:
				FeedAccount.getInstance().setMcTrackArray(null);
				break;
			case AT_AUDIOMACK:
				FeedAccount.getInstance().setAmTrackArray(null);
				break;
			case AT_AUDIOMACK2:
				FeedAccount.getInstance().setAmTrackArray2(null);
				break;
			case AT_AUDIOMACK3:
				FeedAccount.getInstance().setAmTrackArray3(null);
				break;
			case AT_AUDIOMACK4:
				FeedAccount.getInstance().setAmTrackArray4(null);
				break;
			case AT_AUDIOMACK5:
				FeedAccount.getInstance().setAmTrackArray5(null);
				break;
			}

			// getView is null before the view exists; exceptions from these UI calls are printed
			// and refresh still goes on to reloadData.
			try {
				if (getView() != null)
					((SwipeRefreshLayout) getView().findViewById(
							R.id.ptr_layout)).setRefreshing(true);
				loadingBar.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			reloadData();
			FeedAccount.setHeaderDate("");
		}
	}

	/**
	 * When FeedAccount has no source type yet, picks the first owner preference that is non-empty
	 * and not the text undefined, in the fixed order SoundCloud, BlogTalkRadio, music feed,
	 * Audiomack, and loads it. Mixcloud and OWNER_AUDIOSOURCE are read and logged here but do not
	 * affect the choice. With no usable preference nothing loads.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (FeedAccount.getInstance().getAcctType() == null) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			String sSoundCloud = preferences.getString("OWNER_SOUNDCLOUD", "");
			Log.v(this.getClass().getSimpleName(), "Soundcloud: " + sSoundCloud);
			String sBlogTalk = preferences.getString("OWNER_BLOGTALK", "");
			Log.v(this.getClass().getSimpleName(),
					"BlogTalkRadio: " + sBlogTalk);
			String sMusicFeed = preferences.getString("OWNER_MUSICFEED", "");
			Log.v(this.getClass().getSimpleName(), "Music Feed: " + sMusicFeed);
			String sMixcloud = preferences.getString("OWNER_MIXCLOUD", "");
			Log.v(this.getClass().getSimpleName(), "Mixcloud: " + sMixcloud);
			String sAudioMack = preferences.getString("OWNER_AUDIOMACK", "");
			Log.v(this.getClass().getSimpleName(), "Audio Mack: " + sAudioMack);
			String sAudioSource = preferences.getString("OWNER_AUDIOSOURCE", "");
			Log.v(this.getClass().getSimpleName(),
					"Audio Source: " + sAudioSource);

			if (sSoundCloud != null && !sSoundCloud.equals("")
					&& !sSoundCloud.equals("undefined")) {
				mFeedType = AccountType.AT_SOUNDCLOUD;
				mFeedURL = "http://soundcloud.com/" + sSoundCloud;

				FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setScTrackListURL(mFeedURL);

				reloadData();
			} else if (sBlogTalk != null && !sBlogTalk.equals("")
					&& !sBlogTalk.equals("undefined")) {
				mFeedType = AccountType.AT_BLOGTALK;
				mFeedURL = "http://www.blogtalkradio.com/" + sBlogTalk + ".rss";

				FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setFeedURL(mFeedURL);

				reloadData();
			} else if (sMusicFeed != null && !sMusicFeed.equals("")
					&& !sMusicFeed.equals("undefined")) {
				mFeedType = AccountType.AT_MUSICFEED;
				mFeedURL = sMusicFeed;

				FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setFeedURL(mFeedURL);

				reloadData();
			} else if (sAudioMack != null && !sAudioMack.equals("")
					&& !sAudioMack.equals("undefined")) {
				mFeedType = AccountType.AT_AUDIOMACK;
				mFeedURL = "http://audiomack.com/" + sAudioMack;

				FeedAccount.getInstance().setAcctType(mFeedType);
				FeedAccount.getInstance().setAmTrackListURL(mFeedURL);
				FeedAccount.getInstance().setAudioMack(sAudioMack);

				reloadData();
			}
		}

		// While this tab is visible and the mini player is enabled, shows the mini player if
		// MediaPlayerService reports an open player, or removes it otherwise.
		if (bVisible
				&& getResources().getString(R.string.bMiniPlayer)
				.equalsIgnoreCase("Y")) {
			BVActivity activity = ((BVActivity) getActivity());
			if (activity != null) {
				// if player open show it
				if (MediaPlayerService.getInstance().isPlayerOpen())
					activity.loadMiniPlayer(false, true);
				else
					activity.unloadMiniPlayer();
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Stored for onResume, which uses it to act on the mini player only for the tab the user
		// sees.
		bVisible = isVisibleToUser;
	}

	/**
	 * Hides the progress bar and stops the pull-to-refresh animation; used when an Audiomack
	 * download ends with no list. Both steps tolerate a missing view, and any exception is
	 * printed.
	 */
	private void hideLoadingInd() {
		try {
			if (loadingBar != null)
				loadingBar.setVisibility(View.INVISIBLE);
			if (getView() != null)
				((SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout))
				.setRefreshing(false); // hide pull to
			// refresh icon
			// stop
			// animation
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	/**
	 * Renders this tab's list from the FeedAccount cache when present, otherwise starts the
	 * download for mFeedType and shows the progress bar. The bar is shown after execute, which
	 * still comes before the result because AsyncTask delivers onPostExecute later on the main
	 * thread. With no network, only an error dialog appears.
	 */
	public void reloadData() {
		Log.v(this.getClass().getSimpleName(), "reloadData()");
		// make sure we have connectivity
		if (!FeedAccount.getInstance().isNetworkConnected()) {
			AlertDialog.Builder dialog;
			if (Build.VERSION.SDK_INT >= 21)
				dialog = new AlertDialog.Builder(getActivity(),
						android.R.style.Theme_Material_Light_Dialog_Alert);
			else
				dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle("Error")
			.setMessage(
					"There was a network error loading the content. Please try again later.")
					.setPositiveButton("OK", null).show();
		} else {
			// Slider data for a separate source is requested independently of the grid's own load.
			checkSlider();

			// on selected tab, reload data
			switch (mFeedType) {
			case AT_SOUNDCLOUD:
				if (FeedAccount.getInstance().getScTrackArray() == null) {
					// A cached SoundCloud token skips the login task and goes straight to
					// resolving the user and loading tracks.
					if (FeedAccount.getInstance().getScToken() != null) {
						loginFinished(FeedAccount.getInstance().getScToken());
						loadingBar.setVisibility(View.VISIBLE);
					} else {
						new LoginSoundCloudTask(this).execute();
						loadingBar.setVisibility(View.VISIBLE);
					}
				} else
					setTrackItems(FeedAccount.getInstance().getScTrackArray());
				break;
			case AT_BLOGTALK:
				if (FeedAccount.getInstance().getFeedItems() == null) {
					Log.v(this.getClass().getSimpleName(),
							"BlogTalkRadio Feed URL: "
									+ FeedAccount.getInstance().getFeedURL());
					new DownloadRSSTask(this).execute(FeedAccount.getInstance()
							.getFeedURL());
					loadingBar.setVisibility(View.VISIBLE);
				} else {
					setFeedItems(FeedAccount.getInstance().getFeedItems(),
							FeedAccount.getInstance().getFeedImageURL(),
							mFeedType);
				}
				break;
			case AT_MUSICFEED:
				if (FeedAccount.getInstance().getFeedItems() == null) {
					Log.v(this.getClass().getSimpleName(), "Music Feed URL: "
							+ FeedAccount.getInstance().getFeedURL());
					new DownloadRSSTask(this).execute(FeedAccount.getInstance()
							.getFeedURL());
					loadingBar.setVisibility(View.VISIBLE);
				} else {
					setFeedItems(FeedAccount.getInstance().getFeedItems(),
							FeedAccount.getInstance().getFeedImageURL(),
							mFeedType);
				}
				break;
			case AT_MUSICFEED2:
				String sExtraAcctType = getActivity().getResources().getString(
						R.string.SecondMusicTabType);
				if (sExtraAcctType.equalsIgnoreCase("soundcloud")) {
					if (FeedAccount.getInstance().getScTrackArray() == null) {
						if (FeedAccount.getInstance().getScToken() != null) {
							loginFinished(FeedAccount.getInstance().getScToken());
							loadingBar.setVisibility(View.VISIBLE);
						} else {
							new LoginSoundCloudTask(this).execute();
							loadingBar.setVisibility(View.VISIBLE);
						}
					} else
						setTrackItems(FeedAccount.getInstance().getScTrackArray());
				} else {
					if (FeedAccount.getInstance().getFeedItems2() == null) {
						Log.v(this.getClass().getSimpleName(),
								"Music Feed URL: "
										+ FeedAccount.getInstance()
										.getFeedURL2());
						new DownloadRSSTask(this).execute(FeedAccount
								.getInstance().getFeedURL2());
						loadingBar.setVisibility(View.VISIBLE);
					} else {
						setFeedItems(FeedAccount.getInstance().getFeedItems2(),
								FeedAccount.getInstance().getFeedImageURL(),
								mFeedType);
					}
				}
				break;
			case AT_MIXCLOUD:
				if (FeedAccount.getInstance().getMcTrackArray() == null) {
					new DownloadMixcloudTask(this).execute(FeedAccount
							.getInstance().getFeedURL());
					loadingBar.setVisibility(View.VISIBLE);
				} else
					setTrackItems(FeedAccount.getInstance().getMcTrackArray());
				break;
			case AT_AUDIOMACK:
				if (FeedAccount.getInstance().getAmTrackArray() == null) {
					// Remembered for the audioSource column of rows saved by the download task.
					audioSource = FeedAccount.getInstance().getAudiomack();

					new DownloadAudioMackTask(this).execute(FeedAccount
							.getInstance().getAudioMackTracksURL(
									FeedAccount.getInstance().getAudiomack(),
									iPage));
					loadingBar.setVisibility(View.VISIBLE);
				} else
					setTrackItems(FeedAccount.getInstance().getAmTrackArray());
				break;
			case AT_AUDIOMACK2:
				if (FeedAccount.getInstance().getAmTrackArray2() == null) {
					audioSource = FeedAccount.getInstance().getAudiomack2();

					new DownloadAudioMackTask(this).execute(FeedAccount
							.getInstance().getAudioMackTracksURL(
									FeedAccount.getInstance().getAudiomack2(),
									iPage));
					loadingBar.setVisibility(View.VISIBLE);
				} else
					setTrackItems(FeedAccount.getInstance().getAmTrackArray2());
				break;
			case AT_AUDIOMACK3:
				if (FeedAccount.getInstance().getAmTrackArray3() == null) {
					audioSource = FeedAccount.getInstance().getAudiomack3();

					new DownloadAudioMackTask(this).execute(FeedAccount
							.getInstance().getAudioMackTracksURL(
									FeedAccount.getInstance().getAudiomack3(),
									iPage));
					loadingBar.setVisibility(View.VISIBLE);
				} else
					setTrackItems(FeedAccount.getInstance().getAmTrackArray3());
				break;
			case AT_AUDIOMACK4:
				if (FeedAccount.getInstance().getAmTrackArray4() == null) {
					audioSource = FeedAccount.getInstance().getAudiomack4();

					new DownloadAudioMackTask(this).execute(FeedAccount
							.getInstance().getAudioMackTracksURL(
									FeedAccount.getInstance().getAudiomack4(),
									iPage));
					loadingBar.setVisibility(View.VISIBLE);
				} else
					setTrackItems(FeedAccount.getInstance().getAmTrackArray4());
				break;
			case AT_AUDIOMACK5:
				if (FeedAccount.getInstance().getAmTrackArray5() == null) {
					audioSource = FeedAccount.getInstance().getAudiomack5();

					new DownloadAudioMackTask(this).execute(FeedAccount
							.getInstance().getAudioMackTracksURL(
									FeedAccount.getInstance().getAudiomack5(),
									iPage));
					loadingBar.setVisibility(View.VISIBLE);
				} else
					setTrackItems(FeedAccount.getInstance().getAmTrackArray5());
				break;
			// Any other type, including AT_AUDIOMACK_DICT, has no loader in this tab, so the user
			// is asked to refresh on the main tab.
			default:
				AlertDialog.Builder dialog;
				if (Build.VERSION.SDK_INT >= 21)
					dialog = new AlertDialog.Builder(getActivity(),
							android.R.style.Theme_Material_Light_Dialog_Alert);
				else
					dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle("Refresh Needed")
				.setMessage(
						"Please click Refresh on the Main Tab and try again.")
						.setPositiveButton("OK", null).show();
				break;
			}
		}
	}

	/**
	 * Only when the slider uses a different source than the grid and its list is not cached,
	 * requests page 1 of that source limited to MAX_ITEMS_SLIDER. The callback caches a non-null
	 * result under strSliderKey and renders it if the slider row already exists; a row created
	 * later renders from the cache in getView, so either order ends with the slider filled.
	 */
	private void checkSlider() {
		if (bSlider && !bSliderSameAcct) {
			JSONArray currentArray = FeedAccount.getInstance()
					.getAmTrackArrayDict(strSliderKey);
			if (currentArray == null) {
				new RetrieveAudioMackTask(
						new RetrieveAudioMackTask.RetrieveAudioMackDelegate() {
							@Override
							public void audioMackComplete(String strKey,
									JSONArray trackArray, String title) {
								if (trackArray != null) {
									FeedAccount.getInstance()
											.setAmTrackArrayDict(strSliderKey,
													trackArray);

									if (pagerView != null)
										loadSliderContent(trackArray);
								}
							}
						}, getActivity(), strSliderKey, strSliderSource, null,
						1, MAX_ITEMS_SLIDER).execute(FeedAccount.getInstance()
								.getAudioMackTracksURL(strSliderSource, 1));
			}
		}
	}

	/**
	 * Scrolls smoothly back to the first grid position; does nothing before the grid is created.
	 */
	public void scrollToTop() {
		if (itemsListView != null)
			itemsListView.smoothScrollToPosition(0);
	}

	public void setFeedTitle(String t, View tView) {
	}

	/**
	 * Continues a SoundCloud load once login is done. A null token ends the load with an adapter
	 * holding no titles and both indicators hidden. Otherwise two requests run in sequence: the
	 * track list URL is resolved to a numeric user ID, then that user's tracks are requested and
	 * the JSON array goes to setTrackItems.
	 */
	public void loginFinished(Token token) {
		if (token == null) {
			MusicGridRowAdapter adapter = new MusicGridRowAdapter(this, 
					new String[0], null, null, null);
			itemsListView.setAdapter(adapter);

			itemsListView.setOnItemClickListener(this);

			loadingBar.setVisibility(View.INVISIBLE); // hide loading icon
			SwipeRefreshLayout mPullToRefreshLayout = ((SwipeRefreshLayout) getView()
					.findViewById(R.id.ptr_layout));
			mPullToRefreshLayout.setRefreshing(false); // hide pull to refresh
			// icon stop animation
		} else {
			// start loading tracks
			final MusicGridFragment musicFragment = this;
			// The resolve task delivers resolveResult on the main thread through onPostExecute but
			// calls resolveError from its worker thread, which is why resolveError below posts to
			// the main looper.
			new MusicGridFragment.SoudCloudAPIResolveTask(
					new MusicGridFragment.SoudCloudAPIResolveTask.SoundCloudAPIResolveDelegate() {
						public void resolveResult(long idNum) {
							// An ID of zero or less counts as a failed lookup, and the chain stops
							// here without a track request.
							if (idNum <= 0) {
								AlertDialog.Builder dialog;
								if (Build.VERSION.SDK_INT >= 21)
									dialog = new AlertDialog.Builder(
											getActivity(),
											android.R.style.Theme_Material_Light_Dialog_Alert);
								else
									dialog = new AlertDialog.Builder(
											getActivity());
								dialog.setTitle("Error")
								.setMessage(
										"Failed to retrieve user ID. Please try again later.")
										.setPositiveButton("OK", null).show();

								loadingBar.setVisibility(View.INVISIBLE);
								SwipeRefreshLayout mPullToRefreshLayout = ((SwipeRefreshLayout) getView()
										.findViewById(R.id.ptr_layout));
								mPullToRefreshLayout.setRefreshing(false); // hide
								// pull
								// to
								// refresh
								// icon
								// stop
								// animation
							} else {
								// For example, user ID 42 with a soundcloud_limit resource of 50
								// requests /users/42/tracks?limit=50. A body that is not a JSON
								// array is routed to requestError, which shows the same dialog as
								// a network failure.
								new MusicGridFragment.SoundCloudAPITask(
										"/users/"
												+ idNum
												+ "/tracks?limit="
												+ getResources().getString(
														R.string.soundcloud_limit),
														new MusicGridFragment.SoundCloudAPITask.SoundCloudAPIDelegate() {
															public void requestResult(
																	String result) {
																try {
																	JSONArray trackArray = new JSONArray(
																			result);
																	musicFragment
																	.setTrackItems(trackArray);
																} catch (JSONException e) {
																	requestError(e);
																}
															}

															public void requestError(
																	Exception e) {
																AlertDialog.Builder dialog;
																if (Build.VERSION.SDK_INT >= 21)
																	dialog = new AlertDialog.Builder(
																			getActivity(),
																			android.R.style.Theme_Material_Light_Dialog_Alert);
																else
																	dialog = new AlertDialog.Builder(
																			getActivity());
																dialog.setTitle(
																		"Error")
																		.setMessage(
																				"Failed to retrieve tracks. Please try again later.")
																				.setPositiveButton(
																						"OK",
																						null)
																						.show();
																loadingBar
																.setVisibility(View.INVISIBLE);
																((SwipeRefreshLayout) getView()
																		.findViewById(
																				R.id.ptr_layout))
																				.setRefreshing(false); // hide
																// pull
																// to
																// refresh
																// icon
																// stop
																// animation
															}
														}).execute();
							}
						}

						public void resolveError(Exception e) {
							// Posts to the main looper because this callback runs on the resolve
							// task's background thread, and dialogs and views must be touched on
							// the main thread.
							Handler mainHandler = new Handler(Looper
									.getMainLooper());

							Runnable myRunnable = new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder dialog;
									if (Build.VERSION.SDK_INT >= 21)
										dialog = new AlertDialog.Builder(
												getActivity(),
												android.R.style.Theme_Material_Light_Dialog_Alert);
									else
										dialog = new AlertDialog.Builder(
												getActivity());
									dialog.setTitle("Error")
									.setMessage(
											"Failed to retrieve tracks. Please try again later.")
											.setPositiveButton("OK", null).show();
									loadingBar.setVisibility(View.INVISIBLE);
								}
							};
							mainHandler.post(myRunnable);
						}
					}).execute(FeedAccount.getInstance().getScTrackListURL());
			// Shown at once; the chain's success path hides it in setTrackItems and each failure
			// path hides it itself.
			loadingBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Turns a JSON track array into the grid adapter's parallel arrays and caches it for this
	 * source type. Each track needs an id string; a JSONException from any track shows an error
	 * dialog and leaves the current adapter in place. title, artist and artwork_url are optional
	 * and stay null when absent. A null array shows the error dialog and stops the indicators.
	 */
	public void setTrackItems(JSONArray trackArray) {
		if (trackArray != null) {
			setFeedTitle(FeedAccount.getInstance().getFeedTitle(), getView());

			int numItems = trackArray.length();
			String[] idArray = new String[numItems];
			String[] titleArray = new String[numItems];
			String[] imageURLArray = new String[numItems];
			String[] timeTextArray = new String[numItems];
			String[] artistTextArray = new String[numItems];
			try {
				for (int i = 0; i < numItems; i++) {
					JSONObject track = trackArray.getJSONObject(i);
					idArray[i] = track.getString("id");
					if (track.has("title"))
						titleArray[i] = track.getString("title");
					if (track.has("artist"))
						artistTextArray[i] = track.getString("artist");
					if (track.has("artwork_url")) {
						imageURLArray[i] = track.getString("artwork_url");
					}

					// duration is in milliseconds and formatted as m:ss: 185000 ms is 185 s,
					// giving 3:05. A missing or non-integer duration only skips this field.
					try {
						int duration = track.getInt("duration");
						long seconds = (duration / 1000) % 60;
						long minutes = (duration / 1000) / 60;
						timeTextArray[i] = minutes
								+ ":"
								+ (seconds < 10 ? "0" + seconds : Long
										.valueOf(seconds));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
				AlertDialog.Builder dialog;
				if (Build.VERSION.SDK_INT >= 21)
					dialog = new AlertDialog.Builder(getActivity(),
							android.R.style.Theme_Material_Light_Dialog_Alert);
				else
					dialog = new AlertDialog.Builder(getActivity());
				dialog.setTitle("Error")
				.setMessage(
						"Failed to retrieve tracks. Please try again later.")
						.setPositiveButton("OK", null).show();

				loadingBar.setVisibility(View.INVISIBLE);
				((SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout))
				.setRefreshing(false); // hide pull to refresh
				// icon
				// stop
				// animation

				return;
			}

			// remember scroll position
			Parcelable state = itemsListView.onSaveInstanceState();
			// The adapter is rebuilt from the complete array each time; for later Audiomack pages
			// that array already holds every loaded page, and restoring the saved state keeps the
			// user where they were instead of jumping to the top. Page 1 starts from the top.
			MusicGridRowAdapter adapter = new MusicGridRowAdapter(this, 
					titleArray, imageURLArray, artistTextArray,
					idArray);
			itemsListView.setAdapter(adapter);

			itemsListView.setOnItemClickListener(this);

			// restore scroll position
			if (iPage > 1)
				itemsListView.onRestoreInstanceState(state);

			if (loadingBar != null)
				loadingBar.setVisibility(View.INVISIBLE);
			if (getView() != null)
				((SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout))
				.setRefreshing(false);

			// Caching after rendering lets later reloadData calls render without a download.
			// RSS-based types are not cached here; setFeedItems caches those.
			switch (mFeedType) {
			case AT_SOUNDCLOUD:
				FeedAccount.getInstance().setScTrackArray(trackArray);
				break;
			case AT_MIXCLOUD:
				FeedAccount.getInstance().setMcTrackArray(trackArray);
				break;
			case AT_AUDIOMACK:
				FeedAccount.getInstance().setAmTrackArray(trackArray);
				break;
			case AT_AUDIOMACK2:
				FeedAccount.getInstance().setAmTrackArray2(trackArray);
				break;
			case AT_AUDIOMACK3:
				FeedAccount.getInstance().setAmTrackArray3(trackArray);
				break;
			case AT_AUDIOMACK4:
				FeedAccount.getInstance().setAmTrackArray4(trackArray);
				break;
			case AT_AUDIOMACK5:
				FeedAccount.getInstance().setAmTrackArray5(trackArray);
				break;
			}
		} else {
			// error parsing json data
			AlertDialog.Builder dialog;
			if (Build.VERSION.SDK_INT >= 21)
				dialog = new AlertDialog.Builder(getActivity(),
						android.R.style.Theme_Material_Light_Dialog_Alert);
			else
				dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle("Error")
			.setMessage(
					"Failed to retrieve tracks. Please try again later.")
					.setPositiveButton("OK", null).show();

			if (loadingBar != null)
				loadingBar.setVisibility(View.INVISIBLE);
			if (getView() != null)
				((SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout))
				.setRefreshing(false); // hide pull to
			// refresh icon
			// stop
			// animation
		}
	}

	/**
	 * Caches RSS items (the second-feed slot for AT_MUSICFEED2, the main slot otherwise) together
	 * with the feed image, then fills the grid. Titles come from title, artists from dc:creator
	 * and images from the item's itunes:image:href or else the feed image. No ID array is passed,
	 * so the adapter never looks for local thumbnail files. A null list means the download or
	 * parse failed and shows a network error.
	 */
	@SuppressLint("InlinedApi")
	public void setFeedItems(List<Map<String, String>> items, String feedImageURL, AccountType FeedType) {
		if (items != null) {
			if (FeedType == AccountType.AT_MUSICFEED2) {
				FeedAccount.getInstance().setFeedItems2(items);
				FeedAccount.getInstance().setFeedImageURL(feedImageURL);
			} else {
				FeedAccount.getInstance().setFeedItems(items);
				FeedAccount.getInstance().setFeedImageURL(feedImageURL);
			}



			// Parse the result
			int numItems = items.size();
			String[] titleArray = new String[numItems];
			String[] imageURLArray = new String[numItems];
			String[] timeTextArray = new String[numItems];
			String[] artistTextArray = new String[numItems];
			for (int i = 0; i < numItems; i++) {
				Map<String, String> item = items.get(i);
				titleArray[i] = item.get("title");
				artistTextArray[i] = item.get("dc:creator");
				String sImageTemp = item.get("itunes:image:href");
				if (sImageTemp == null)
					sImageTemp = feedImageURL;

				// replace image with thumbnail size
				if (sImageTemp != null) {
					// Asks for a smaller artwork size by rewriting the 1400x1400 part of the URL
					// to 600x600; URLs without that text are kept as they are.
					sImageTemp = sImageTemp.replace("1400x1400", "600x600");
					imageURLArray[i] = sImageTemp;
				}

				try {
					String duration = item.get("itunes:duration");
					if (duration != null) {
						// When the main feed URL contains podomatic or spreaker, itunes:duration
						// is read as plain seconds: 185 gives 3 minutes, and 185 minus 180 leaves
						// 5 seconds, so 3:05. Other feeds go through FeedAccount.durationSeconds.
						// Any parse failure leaves an empty time string.
						if (FeedAccount.getInstance().getFeedURL()
								.contains("podomatic")
								|| FeedAccount.getInstance().getFeedURL()
								.contains("spreaker")) {
							int iMins = Integer.parseInt(duration);
							iMins = iMins / 60;
							float fSec = Float.parseFloat(duration);
							fSec = java.lang.Math.round(fSec - (iMins * 60));
							timeTextArray[i] = iMins
									+ ":"
									+ (fSec < 10 ? "0" + (int) fSec
											: (int) fSec);
						} else {
							int total = FeedAccount.durationSeconds(duration);
							int seconds = total % 60;
							int minutes = total / 60;
							timeTextArray[i] = minutes
									+ ":"
									+ (seconds < 10 ? ("0" + seconds)
											: seconds);
						}
					}
				} catch (Exception ex) {
					timeTextArray[i] = "";
				}
			}

			// remember scroll position
			Parcelable state = itemsListView.onSaveInstanceState();
			MusicGridRowAdapter adapter = new MusicGridRowAdapter(this, 
					titleArray, imageURLArray, artistTextArray,
					null);
			itemsListView.setAdapter(adapter);

			itemsListView.setOnItemClickListener(this);

			// restore scroll position
			if (iPage > 1)
				itemsListView.onRestoreInstanceState(state);

			loadingBar.setVisibility(View.INVISIBLE); // hide loading icon
			if (getView() != null) {
				SwipeRefreshLayout mPullToRefreshLayout = ((SwipeRefreshLayout) getView()
						.findViewById(R.id.ptr_layout));
				mPullToRefreshLayout.setRefreshing(false); // hide pull to
				// refresh
				// icon stop
				// animation
			}
		} else {
			// network error
			AlertDialog.Builder dialog;
			if (Build.VERSION.SDK_INT >= 21)
				dialog = new AlertDialog.Builder(getActivity(),
						android.R.style.Theme_Material_Light_Dialog_Alert);
			else
				dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle("Network Error")
			.setMessage(
					"Failed to connect to network. Please try again later.")
					.setPositiveButton("OK", null).show();

			loadingBar.setVisibility(View.INVISIBLE);
			SwipeRefreshLayout mPullToRefreshLayout = ((SwipeRefreshLayout) getView()
					.findViewById(R.id.ptr_layout));
			mPullToRefreshLayout.setRefreshing(false); // hide pull to refresh
			// icon stop animation
		}
	}

	/**
	 * Maps the tapped grid position to a list index, records the selection in FeedAccount and
	 * opens either the mixtape list or a player.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// offset for slider
		if (bSlider && position > 3)
			position -= 2;

		// With a slider, grid positions 2 and 3 are the slider row and its hidden placeholder, so
		// positions above 3 were shifted down by 2: position 5 becomes item 3, while positions 0
		// and 1 map directly.
		FeedAccount.getInstance().setSelectionIndex(position);

		boolean bMixtape = false;
		// handle reset to main tab feed instead of 2nd tab feed
		if (mFeedType == AccountType.AT_SOUNDCLOUD) {
			// Writes this tab's type and URL back into the shared FeedAccount, since another tab's
			// setAcctType may have replaced them since this grid was loaded.
			Log.i(this.getClass().getSimpleName(), "Feed Account Reset (if): "
					+ mFeedType);
			FeedAccount.getInstance().setAcctType(mFeedType);
			FeedAccount.getInstance().setScTrackListURL(mFeedURL);
		} else {
			Log.i(this.getClass().getSimpleName(),
					"Feed Account Reset (else): " + mFeedType);
			FeedAccount.getInstance().setAcctType(mFeedType);
			FeedAccount.getInstance().setFeedURL(mFeedURL);
		}

		// check whether the selected item is a mixtape
		if (mFeedType == AccountType.AT_AUDIOMACK) {
			// An Audiomack entry that carries a tracks array counts as a mixtape; each slot checks
			// its own cached list, and the dictionary type checks the list under the current JSON
			// key.
			JSONArray aTrackArray = FeedAccount.getInstance()
					.getAmTrackArray();
			JSONObject trackObject = aTrackArray.optJSONObject(position);
			if (trackObject != null && trackObject.has("tracks"))
				bMixtape = true;
			else
				bMixtape = false;
		} else if (mFeedType == AccountType.AT_AUDIOMACK2) {
			JSONArray aTrackArray = FeedAccount.getInstance()
					.getAmTrackArray2();
			JSONObject trackObject = aTrackArray.optJSONObject(position);
			if (trackObject != null && trackObject.has("tracks"))
				bMixtape = true;
			else
				bMixtape = false;
		} else if (mFeedType == AccountType.AT_AUDIOMACK3) {
			JSONArray aTrackArray = FeedAccount.getInstance()
					.getAmTrackArray3();
			JSONObject trackObject = aTrackArray.optJSONObject(position);
			if (trackObject != null && trackObject.has("tracks"))
				bMixtape = true;
			else
				bMixtape = false;
		} else if (mFeedType == AccountType.AT_AUDIOMACK4) {
			JSONArray aTrackArray = FeedAccount.getInstance()
					.getAmTrackArray4();
			JSONObject trackObject = aTrackArray.optJSONObject(position);
			if (trackObject != null && trackObject.has("tracks"))
				bMixtape = true;
			else
				bMixtape = false;
		} else if (mFeedType == AccountType.AT_AUDIOMACK5) {
			JSONArray aTrackArray = FeedAccount.getInstance()
					.getAmTrackArray5();
			JSONObject trackObject = aTrackArray.optJSONObject(position);
			if (trackObject != null && trackObject.has("tracks"))
				bMixtape = true;
			else
				bMixtape = false;
		} else if (mFeedType == AccountType.AT_AUDIOMACK_DICT) {
			JSONArray aTrackArray = FeedAccount.getInstance()
					.getAmTrackArrayDict(
							FeedAccount.getInstance().getJsonKey());
			JSONObject trackObject = aTrackArray.optJSONObject(position);
			if (trackObject != null && trackObject.has("tracks"))
				bMixtape = true;
			else
				bMixtape = false;
		}

		// Mixtapes open MixtapeActivity only when bMixtapeList is Y; otherwise they are handled
		// like single tracks.
		if (bMixtape && 
				getResources().getString(R.string.bMixtapeList)
				.equalsIgnoreCase("Y")) {
			startActivity(new Intent(getActivity(), MixtapeActivity.class)
			.putExtra("accttype", "").putExtra("btnBack", mBackButton)
			.putExtra("origin", this.getClass().getSimpleName()));
		} else {
			// The player's own type and index are set apart from the browsing selection, then
			// either the hosting activity's mini player or the full player activity is opened
			// depending on bMiniPlayer.
			FeedAccount.getInstance().setAcctTypePlayer(mFeedType);
			FeedAccount.getInstance().setSelectionIndexPlayer(position);

			if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase(
					"Y")) {
				BVActivity activity = ((BVActivity) getActivity());
				if (activity != null)
					activity.loadMiniPlayer(true, false);
			} else {
				startActivity(new Intent(getActivity(),
						MusicPlayerActivity.class).putExtra("accttype", "")
						.putExtra("btnBack", mBackButton)
						.putExtra("origin", this.getClass().getSimpleName()));
			}
		}
	}

	public ImageView getAlbumImage() {
		return albumImage;
	}

	public void setAlbumImage(ImageView albumImage) {
		this.albumImage = albumImage;
	}

	// Downloads and parses an RSS feed
	public class DownloadRSSTask extends
	AsyncTask<String, Void, List<Map<String, String>>> {
		/**
		 * The fragment that receives the parsed items; title and feedImageURL are filled during
		 * parsing and used in onPostExecute.
		 */
		private MusicGridFragment activity;
		private String title;
		private String feedImageURL;

		public DownloadRSSTask(MusicGridFragment activity) {
			this.activity = activity;
			title = null;
			feedImageURL = null;
		}

		/**
		 * Downloads the feed at urls[0] into one string, parses it and returns the list of item
		 * maps, or null on any download or parse error. When allowSaved is Y, each kept item is
		 * also written to the Tracks table of the app database, whose tables are created first if
		 * missing.
		 */
		protected List<Map<String, String>> doInBackground(String... urls) {
			String rssURL = urls[0];
			String feedStr = "";
			List<Map<String, String>> items = null;
			Map<String, String> currentItem = null;
			SQLiteDatabase appDB = null;
			BufferedReader in = null;

			title = getActivity().getResources()
					.getString(R.string.musictitle);
			if (title == null)
				title = "";

			// load the feed document into string
			try {
				// open db if configure to track saved content
				if (activity
						.getResources()
						.getString(R.string.allowSaved)
						.equalsIgnoreCase("Y")) {
					appDB = getActivity().openOrCreateDatabase(
							getActivity().getResources()
							.getString(R.string.dbName),
							SQLiteDatabase.OPEN_READWRITE, null);

					// Create tables if missing
					appDB.execSQL(
							"CREATE TABLE IF NOT EXISTS "
									+ "Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, "
									+ "artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT);");
					appDB.execSQL(
							"CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, "
									+ "songNum INTEGER, trackId TEXT);");
				}

				in = new BufferedReader(new InputStreamReader(
						new URL(rssURL).openStream()));
				String str = null;

				// readLine drops the line breaks, so the lines are joined without separators.
				while ((str = in.readLine()) != null) {
					feedStr += str;
				}
				in.close();

				String sExtraAcctType = getActivity().getResources().getString(
						R.string.SecondMusicTabType);

				// For BlogTalkRadio feeds, either as the main source or as the second tab's type,
				// the first character of the joined text is removed before parsing.
				if (FeedAccount.getInstance().getAcctType() == AccountType.AT_BLOGTALK
						|| (FeedAccount.getInstance().getAcctType() == AccountType.AT_MUSICFEED2 && sExtraAcctType
						.equalsIgnoreCase("blogtalkradio")))
					feedStr = feedStr.substring(1);
			} catch (Exception e) {
				// error downloading feed
				e.printStackTrace();
				// The download failed before the parse block, whose finally closes the database,
				// so it is closed here instead.
				if (appDB != null)
					appDB.close();
				return null;
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException ioEx) {
						ioEx.printStackTrace();
					}
			}

			// try to parse feed content
			try {
				XmlPullParser parser = XmlPullParserFactory.newInstance()
						.newPullParser();
				// With namespace processing off, prefixed names such as itunes:image and
				// dc:creator arrive as single names, which is what the map keys rely on.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
						false);
				parser.setInput(new StringReader(feedStr));
				int eventType = parser.getEventType();
				String lastName = "";
				while (eventType != XmlPullParser.END_DOCUMENT) {
					String name = parser.getName();
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						items = new ArrayList<Map<String, String>>();
						break;
					case XmlPullParser.START_TAG:
						// Inside an item, each attribute is stored under tag:attribute, so an
						// itunes:image tag with an href attribute yields the itunes:image:href key
						// that setFeedItems reads.
						if (currentItem != null) {
							for (int i = 0; i < parser.getAttributeCount(); i++) {
								String attrib = parser.getAttributeName(i);
								String value = parser.getAttributeValue(null,
										attrib);
								currentItem.put(name + ":" + attrib, value);
							}
						}

						// The channel title comes from the first title outside any item, and only
						// when the musictitle resource was empty.
						if (title.equals("") && name.equalsIgnoreCase("title")
								&& currentItem == null) {
							title = parser.nextText();
						}

						if (name.equalsIgnoreCase("itunes:image")
								&& currentItem == null) {
							String sImageTemp = parser.getAttributeValue(null,
									"href");
							// replace image with thumbnail size
							if (sImageTemp != null) {
								sImageTemp = sImageTemp.replace("1400x1400",
										"600x600");
								feedImageURL = sImageTemp;
							}
						}

						if (name.equalsIgnoreCase("item") && currentItem == null) {
							currentItem = new HashMap<String, String>();
						}

						// media:url comes from the first media:content or enclosure in the item;
						// later ones do not replace it.
						if (currentItem != null
								&& name.equalsIgnoreCase("media:content")
								&& !currentItem.containsKey("media:url")) {
							currentItem.put("media:url",
									parser.getAttributeValue(null, "url"));
							Log.v(this.getClass().getSimpleName(), "Media URL: "
									+ parser.getAttributeValue(null, "url"));
						}

						if (currentItem != null
								&& name.equalsIgnoreCase("enclosure")
								&& !currentItem.containsKey("media:url")) {
							currentItem.put("media:url",
									parser.getAttributeValue(null, "url"));
							Log.v(this.getClass().getSimpleName(), "Media URL: "
									+ parser.getAttributeValue(null, "url"));
						}
						break;
					case XmlPullParser.END_TAG:
						if (currentItem != null) {
							for (int i = 0; i < parser.getAttributeCount(); i++) {
								String attrib = parser.getAttributeName(i);
								String value = parser.getAttributeValue(null,
										attrib);
								currentItem.put(lastName + ":" + attrib, value);
							}
						}

						// Items without a media URL are dropped; the others are added to the list
						// and, when saving is enabled, stored.
						if (name.equalsIgnoreCase("item")
								&& currentItem != null) {
							if (currentItem.containsKey("media:url")
									&& items != null) {
								items.add(currentItem);

								// track download if configure to track saved
								// content
								if (activity
										.getResources()
										.getString(R.string.allowSaved)
										.equalsIgnoreCase("Y")) {
									try {
										// The trackId keeps only the digits of the guid, so
										// ep-12-x3 gives 123. pubDate is parsed with US English
										// names so day and month names match on any device locale.
										// A missing guid or a non-matching pubDate throws into the
										// catch below, so that item is not saved but stays in the
										// list.
										String trackId = currentItem.get("guid")
												.replaceAll("[\\D]", "");
										String trackDate = currentItem
												.get("pubDate");
										SimpleDateFormat format = new SimpleDateFormat(
												"EEE, d MMM yyyy HH:mm:ss z", Locale.US);
										Date date = format.parse(trackDate);

										String trackType = "0";
										String buyLink = "";

										String sql = "INSERT OR REPLACE INTO "
												+ "Tracks(trackId, audioSource, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, trackType) "
												+ " VALUES(?,?,?,?,?,?,?,?,?);";
										Log.i(this.getClass().getSimpleName(),
												"SQL: " + sql);
										appDB.execSQL(sql, new Object[] {
												trackId,
												mFeedURL,
												currentItem.get("dc:creator"),
												currentItem.get("title"),
												currentItem.get("itunes:image:href"),
												currentItem.get("link"),
												date.getTime(),
												buyLink,
												trackType });
									} catch (SQLException sqlEx) {
										sqlEx.printStackTrace();
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}
							currentItem = null;
						}
						break;
					// getName is null for TEXT events, so lastName holds the tag just before the
					// text and becomes null afterwards. Whitespace-only text is skipped so
					// indentation between tags does not overwrite values.
					case XmlPullParser.TEXT:
						if (lastName != null && currentItem != null
						&& !parser.isWhitespace())
							currentItem.put(lastName, parser.getText());
						break;
					}
					lastName = name;
					eventType = parser.next();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			} finally {
				if (appDB != null)
					appDB.close();
			}
			return items;
		}

		/**
		 * Always passes the items to setFeedItems, where null means failure. The title falls back
		 * to the app name and has the BlogTalkRadio and Spreaker suffixes removed.
		 */
		protected void onPostExecute(List<Map<String, String>> items) {
			activity.setFeedItems(items, feedImageURL, mFeedType);

			if (title == null || title.equals(""))
				title = getResources().getString(R.string.app_name);

			// remove extra text from title
			title = title.replace("| Blog Talk Radio Feed", "");
			title = title.replace("| Spreaker", "");

			activity.setFeedTitle(title, getView());
		}
	}

	/**
	 * Logs in to SoundCloud on a worker thread and passes the token, or null after an IOException,
	 * to loginFinished.
	 */
	public class LoginSoundCloudTask extends AsyncTask<String, Void, Token> {
		private MusicGridFragment fragment;

		public LoginSoundCloudTask(MusicGridFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		protected Token doInBackground(String... values) {
			try {
				FeedAccount.getInstance().loginSoundCloud();
			} catch (IOException e) {
				// The loading bar is a view, so it is hidden through runOnUiThread from this
				// background method.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						loadingBar.setVisibility(View.INVISIBLE);
					}
				});
				return null;
			}
			return FeedAccount.getInstance().getScToken();
		}

		@Override
		protected void onPostExecute(Token token) {
			fragment.loginFinished(token);
		}
	}

	/**
	 * Downloads a Mixcloud cloudcasts page and reshapes each entry into the same field names
	 * setTrackItems reads for SoundCloud and Audiomack tracks.
	 */
	public class DownloadMixcloudTask extends
	AsyncTask<String, Void, JSONArray> {
		private MusicGridFragment activity;
		private String title;

		public DownloadMixcloudTask(MusicGridFragment activity) {
			this.activity = activity;
			title = null;
		}

		/**
		 * Reads the response with the connect and read timeouts, takes the data array and rewrites
		 * each entry: id from slug, title from name, duration in milliseconds, permalink_url,
		 * artist fields from the user name and artwork from the 320 and 640 pictures. trackArray
		 * is assigned before the loop, so an exception partway still returns the array with only
		 * the earlier entries converted.
		 */
		protected JSONArray doInBackground(String... urls) {
			title = getActivity().getResources()
					.getString(R.string.musictitle);
			if (title == null)
				title = "";

			JSONArray trackArray = null;
			String feedStr = "";
			InputStream inStream = null;
			String sURL = urls[0];

			try {
				URLConnection con = new URL(sURL).openConnection();
				con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				inStream = con.getInputStream();
				BufferedReader in = new BufferedReader(
						new InputStreamReader(inStream));

				String str = null;
				while ((str = in.readLine()) != null) {
					feedStr += str;
				}
				in.close();

				feedStr = Http.formatJSON(feedStr);
				Log.i(this.getClass().getSimpleName(), "json=" + feedStr);
				JSONObject trackDict = new JSONObject(feedStr);
				trackArray = trackDict.getJSONArray("data");

				// following not done by API
				trackArray
				.getJSONObject(0)
				.getJSONObject("user")
				.put("avatar_url",
						trackArray.getJSONObject(0)
						.getJSONObject("user")
						.getJSONObject("pictures")
						.getString("640wx640h"));
				// The feed title comes from the first entry's user name only when the musictitle
				// resource is empty.
				if (title.equals(""))
					title = trackArray.getJSONObject(0)
					.getJSONObject("user").getString("name");

				// fill in other junk
				double iLength = 0;
				for (int i = 0; i < trackArray.length(); i++) {
					String strLink = "https://www.mixcloud.com"
							+ trackArray.getJSONObject(i).getString("key");

					// audio_length is in seconds, so 3600 becomes 3600000 ms for the duration
					// field; a missing value gives 0.
					if (trackArray.getJSONObject(i).has("audio_length"))
						iLength = Double.parseDouble(trackArray
								.getJSONObject(i).getString(
										"audio_length")) * 1000;
					else
						iLength = 0;
					trackArray.getJSONObject(i).put("id",
							trackArray.getJSONObject(i).getString("slug"));
					trackArray.getJSONObject(i).put("title",
							trackArray.getJSONObject(i).getString("name"));
					trackArray.getJSONObject(i).put("duration", iLength);
					trackArray.getJSONObject(i).put("permalink_url", strLink);
					trackArray
					.getJSONObject(i)
					.put("artist",
							trackArray.getJSONObject(i)
							.getJSONObject("user")
							.getString("name"));
					trackArray
					.getJSONObject(i)
					.put("artist_name",
							trackArray.getJSONObject(i)
							.getJSONObject("user")
							.getString("name"));
					trackArray
					.getJSONObject(i)
					.put("artwork_url",
							trackArray.getJSONObject(i)
							.getJSONObject("pictures")
							.getString("320wx320h"));
					trackArray
					.getJSONObject(i)
					.put("artwork_url_large",
							trackArray.getJSONObject(i)
							.getJSONObject("pictures")
							.getString("640wx640h"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (inStream != null)
					try {
						inStream.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
			}

			return trackArray;
		}

		/**
		 * Only a non-null array updates the grid and title.
		 */
		protected void onPostExecute(JSONArray trackArray) {
			if (trackArray != null) {
				activity.setTrackItems(trackArray);
				activity.setFeedTitle(title, getView());
			}
		}
	}

	/**
	 * Downloads one page of an Audiomack source and returns the full list the grid should show, or
	 * null when offline, on an empty page or on any error.
	 */
	public class DownloadAudioMackTask extends
	AsyncTask<String, Void, JSONArray> {
		private MusicGridFragment activity;
		private String title;

		public DownloadAudioMackTask(MusicGridFragment activity) {
			this.activity = activity;
			title = null;
		}

		/**
		 * Sends a signed GET request with the Audiomack client ID and secret from resources, reads
		 * the results array, converts each accepted track to the shared track fields, optionally
		 * saves it to the database and returns the grid's array. On later pages the array starts
		 * from this slot's cached list, so the result holds all pages loaded so far.
		 */
		protected JSONArray doInBackground(String... urls) {
			if (getActivity() != null)
				title = getActivity().getResources()
						.getString(R.string.musictitle);
			if (title == null)
				title = "";

			// Offline returns null without a request; onPostExecute then hides the loading
			// indicators.
			if (!Connectivity.isNetworkOnline(getActivity()))
				return null;

			JSONArray trackArray = null;
			String feedStr = "";
			String sURL = urls[0];
			SQLiteDatabase appDB = null;

			Log.i(this.getClass().getSimpleName(), "Load AudioMack URL: "
					+ sURL);

			try {
				OAuthRequest oAuthRequest = new OAuthRequest(sURL, getActivity().getResources().getString(R.string.clientID_AM),
						getActivity().getResources().getString(R.string.clientSecret_AM), "");
				oAuthRequest.setRequestMethod("GET");
				feedStr = oAuthRequest.sendRequest();

				if (feedStr == null || feedStr.isEmpty())
					return null;

				// parse json
				feedStr = Http.formatJSON(feedStr);
				Log.i(this.getClass().getSimpleName(), "json=" + feedStr);

				JSONObject trackDict = new JSONObject(feedStr);
				trackArray = trackDict.getJSONArray("results");

				// following not done by API
				if (trackArray.length() > 0) {
					// The first result's uploader image, with escaped slashes turned into plain
					// ones, is stored as user.avatar_url on that result, the same field the
					// Mixcloud task fills.
					String strImage = trackArray.getJSONObject(0)
							.getJSONObject("uploader")
							.getString("image");
					strImage = strImage.replace("\\/", "/");
					trackArray.getJSONObject(0)
					.put("user",
							new JSONObject()
					.put("avatar_url", strImage));
					if (title.equals(""))
						title = trackArray.getJSONObject(0)
						.getJSONObject("uploader").getString("name");

					JSONArray finalArray = new JSONArray();
					JSONArray finalSliderArray = new JSONArray();
					// Page 1 starts from an empty array; later pages start from the current slot's
					// cached list so new tracks come after the old ones.
					if (iPage > 1) {
						if (mFeedType == AccountType.AT_AUDIOMACK)
							finalArray = FeedAccount.getInstance()
							.getAmTrackArray();
						else if (mFeedType == AccountType.AT_AUDIOMACK2)
							finalArray = FeedAccount.getInstance()
							.getAmTrackArray2();
						else if (mFeedType == AccountType.AT_AUDIOMACK3)
							finalArray = FeedAccount.getInstance()
							.getAmTrackArray3();
						else if (mFeedType == AccountType.AT_AUDIOMACK4)
							finalArray = FeedAccount.getInstance()
							.getAmTrackArray4();
						else if (mFeedType == AccountType.AT_AUDIOMACK5)
							finalArray = FeedAccount.getInstance()
							.getAmTrackArray5();
					}

					// open db if configure to track saved content
					if (activity
							.getResources()
							.getString(R.string.allowSaved)
							.equalsIgnoreCase("Y")) {
						appDB = getActivity().openOrCreateDatabase(
								getActivity().getResources()
								.getString(R.string.dbName),
								SQLiteDatabase.OPEN_READWRITE, null);

						// Create tables if missing
						appDB.execSQL(
								"CREATE TABLE IF NOT EXISTS "
										+ "Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, "
										+ "artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT);");
						appDB.execSQL(
								"CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, "
										+ "songNum INTEGER, trackId TEXT);");
					}

					// read entire playlist
					for (int i = 0; i < trackArray.length(); i++) {
						JSONObject track = trackArray.getJSONObject(i);
						String streamingURL = "";
						String downloadURL = "";
						// A track is skipped only when its streaming URL contains soundcloud and
						// its download_url is empty. The assignments inside the condition happen
						// only as far as short-circuit evaluation reaches them.
						if (!track.has("streaming_url")
								|| !(streamingURL = track
										.getString("streaming_url"))
										.contains("soundcloud")
										|| !(downloadURL = track.getString("download_url"))
										.equalsIgnoreCase("")) {

							// fill in other junk
							double iLength = 0;
							String strLink = "https://www.audiomack.com/song/"
									+ track.getJSONObject("uploader")
									.getString("url_slug")
									+ "/" + track.getString("url_slug");
							strImage = track.getString("image");
							strImage = strImage.replace("\\/", "/");
							if (track.has("duration")) {
								String strDuration = track
										.getString("duration");
								if (strDuration != null
										&& !strDuration.equalsIgnoreCase(""))
									iLength = Double.parseDouble(strDuration) * 1000;
							}

							// if slider content only load first X items
							boolean bAddToSlider = false;
							// When the slider shares this source, results 1 through
							// MAX_ITEMS_SLIDER of page 1 go to the slider and the rest to the
							// grid. With the default 10 and 20 results, results 1 to 10 fill the
							// slider and results 0 and 11 to 19 fill the grid.
							if (bSlider && bSliderSameAcct && iPage == 1
									&& i >= 1 && i <= MAX_ITEMS_SLIDER)
								bAddToSlider = true;

							// get highest res artwork
							if (track.optJSONObject("images") != null) {
								// Slider images prefer the song image, then the original; grid
								// images use the playlist image. Without an images object the
								// top-level image is kept.
								if (bAddToSlider
										&& track.getJSONObject("images")
										.optJSONObject("song") != null) {
									strImage = track.getJSONObject("images")
											.getJSONObject("song")
											.getString("filename");
								} else if (bAddToSlider
										&& track.getJSONObject("images")
										.optJSONObject("original") != null) {
									strImage = track.getJSONObject("images")
											.getJSONObject("original")
											.getString("filename");
								} else if (track.getJSONObject("images")
										.optJSONObject("playlist") != null) {
									strImage = track.getJSONObject("images")
											.getJSONObject("playlist")
											.getString("filename");
								}
								strImage = strImage.replace("\\/", "/");
							}

							track.put("id", track.getString("id"));
							track.put("title", track.getString("title"));
							track.put("duration", iLength);
							track.put("permalink_url", strLink);
							track.put("artist_name",
									track.getString("artist"));
							track.put("artwork_url", strImage);
							track.put("artwork_url_large", strImage);

							if (bAddToSlider)
								finalSliderArray.put(track);
							else
								finalArray.put(track);

							// The saved date falls back from released to updated to uploaded, and
							// to the current time in milliseconds when all three are 0.
							long trackDate = Long.parseLong(track
									.getString("released"));
							if (trackDate == 0)
								trackDate = Long.parseLong(track
										.getString("updated"));
							if (trackDate == 0)
								trackDate = Long.parseLong(track
										.getString("uploaded"));
							if (trackDate == 0)
								trackDate = System.currentTimeMillis();
							// Entries with a tracks array are saved as type 1, and each of their
							// songs gets a Songs row numbered from 1 in list order.
							int trackType = track.has("tracks") ? 1 : 0;

							// Enable to save content
							if (activity
									.getResources()
									.getString(R.string.allowSaved)
									.equalsIgnoreCase("Y")) {
								String sql = "INSERT OR REPLACE INTO"
										+ " Tracks(trackId, audioSource, artist, title, artworkURL, permalinkUrl, trackDate, purchaseUrl, trackType) "
										+ " VALUES(?,?,?,?,?,?,?,?,?);";
								Log.i(this.getClass().getSimpleName(), "SQL: "
										+ sql);
								appDB.execSQL(sql, new Object[] {
										track.getString("id"),
										audioSource,
										track.getString("artist"),
										track.getString("title"),
										track.getString("artwork_url"),
										track.getString("permalink_url"),
										trackDate,
										track.getString("buy_link"),
										trackType });
								if (trackType == 1) {
									JSONArray aSongs = track
											.getJSONArray("tracks");
									for (int iSong = 0; iSong < aSongs.length(); iSong++) {
										JSONObject song = aSongs
												.optJSONObject(iSong);
										sql = "INSERT OR REPLACE INTO Songs(songId, songTitle, songNum, trackId) "
												+ " VALUES(?,?,?,?);";
										Log.i(this.getClass().getSimpleName(),
												"SQL: " + sql);
										appDB.execSQL(sql, new Object[] {
												song.getString("song_id"),
												song.getString("title"),
												iSong + 1,
												track.getString("id") });
									}
								}
							}
						}
					}

					// The slider list is cached only on page 1 of a shared source.
					if (bSlider && bSliderSameAcct && iPage == 1)
						FeedAccount.getInstance().setAmTrackArrayDict(
								strSliderKey, finalSliderArray);

					return finalArray;
				}

				// no more results
				bPageEnd = true;
				// An empty results array has just marked the end of paging for this tab, so no
				// further pages are requested.
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (SQLException sqlEx) {
				sqlEx.printStackTrace();
			} catch (OutOfMemoryError exOT) {
				exOT.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (appDB != null)
					appDB.close();
			}

			return null;
		}

		/**
		 * A null result hides the indicators without touching the grid, so an empty or failed page
		 * keeps the items already shown.
		 */
		protected void onPostExecute(JSONArray trackArray) {
			if (trackArray != null) {
				activity.setTrackItems(trackArray);
				activity.setFeedTitle(title, getView());
			} else {
				activity.hideLoadingInd();
			}
		}
	}

	/**
	 * Runs one SoundCloud API request through FeedAccount on a worker thread. A non-null body
	 * reaches requestResult from onPostExecute; an IOException is posted to the main looper as
	 * requestError, and the null return then suppresses requestResult so the delegate is not
	 * called twice.
	 */
	public static class SoundCloudAPITask extends
	AsyncTask<String, Void, String> {
		public interface SoundCloudAPIDelegate {
			public abstract void requestResult(String result);

			public abstract void requestError(Exception e);
		}

		private String request;

		private SoundCloudAPIDelegate delegate;

		public SoundCloudAPITask(String request,
				SoundCloudAPIDelegate delegate) {
			this.request = request;
			this.delegate = delegate;
		}

		protected String doInBackground(String... values) {
			try {
				return FeedAccount.getInstance().preformRequest(request);
			} catch (final IOException e) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						delegate.requestError(e);
					}
				});
				return null;
			}
		}

		protected void onPostExecute(String result) {
			if (result != null) {
				delegate.requestResult(result);
			}
		}
	}

	/**
	 * Resolves a SoundCloud URL to a numeric ID on a worker thread. resolveResult runs on the main
	 * thread for a non-null ID; resolveError is called straight from doInBackground, so it runs on
	 * the worker thread and the delegate must move to the main thread itself.
	 */
	public static class SoudCloudAPIResolveTask extends
	AsyncTask<String, Void, Long> {
		public interface SoundCloudAPIResolveDelegate {
			public abstract void resolveResult(long result);

			public abstract void resolveError(Exception e);
		}

		private SoundCloudAPIResolveDelegate delegate;

		public SoudCloudAPIResolveTask(
				SoundCloudAPIResolveDelegate delegate) {
			this.delegate = delegate;
		}

		protected Long doInBackground(String... url) {
			try {
				return FeedAccount.getInstance().preformResolve(url[0]);
			} catch (IOException e) {
				delegate.resolveError(e);
				return null;
			}
		}

		protected void onPostExecute(Long result) {
			if (result != null) {
				delegate.resolveResult(result);
			}
		}
	}

	/**
	 * Grid adapter over parallel title, image, artist and optional ID arrays, with the slider row
	 * inserted at positions 2 and 3 when bSlider is set.
	 */
	public class MusicGridRowAdapter extends BaseAdapter
	{
		private Fragment fragment;
		private String[] titleArray;
		private String[] artistArray;
		private String[] imageURLArray;
		private String[] idArray;

		public MusicGridRowAdapter(Fragment activity, String[] titleArray,
				String[] imageURLArray, String[] artistArray, String[] idArray)
		{
			this.setFragment(activity);
			this.titleArray = titleArray;
			this.artistArray = artistArray;
			this.imageURLArray = imageURLArray;
			this.idArray = idArray;
			if (inflater == null)
				inflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{
			// At least one position is reported even for an empty list, and the slider adds two:
			// 10 titles with a slider give 12 positions.
			int iCount = Math.max(titleArray.length, 1);
			if (bSlider)
				iCount += 2;
			return iCount;
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Inflates a fresh view for every position without reusing convertView. Any exception is
		 * printed and the view built so far, or the passed convertView, is returned.
		 */
		public View getView(int position, View convertView,
				ViewGroup parent)
		{
			View v = convertView;
			try
			{
				if (parent != null)
                {
					// populate slider
					if (bSlider && position >= 2 && position <= 3) 
					{
						// The slider row is made square at the grid's width, registers the
						// fragment for page changes and fills the pager from the cache when its
						// list is already there; otherwise checkSlider's callback fills it later.
						if (position == 2)
                        {
                            v = inflater.inflate(R.layout.categories_item_slider, parent, false);
                            ViewGroup.LayoutParams params = v.getLayoutParams();
                            params.height = itemsListView.getWidth();
                            params.width = itemsListView.getWidth();

                            if (bSlider) {
                                pagerView = ((ExtendedViewPager) v
                                        .findViewById(R.id.pagerView));
                                pagerView
                                        .addOnPageChangeListener((ViewPager.OnPageChangeListener) fragment);

                                // if top music screen use data on first load
                                if (FeedAccount.getInstance().getAmTrackArrayDict(
                                        strSliderKey) != null) {
                                    loadSliderContent(FeedAccount.getInstance()
                                            .getAmTrackArrayDict(strSliderKey));
                                }
                            }
                        } else
                        {
                            // Position 3 is an inflated grid item set to GONE, taking the place
                            // next to the slider without showing anything.
                            v = inflater.inflate(R.layout.grid_item, parent, false);
                            ViewGroup.LayoutParams params = v.getLayoutParams();
                            params.height = itemsListView.getWidth();
                            v.setVisibility(View.GONE);
                        }
					}
					else 
					{
						// Shifts past the two slider positions, so position 4 reads item 2.
						if (bSlider && position > 3)
							position -= 2;

						v = inflater.inflate(R.layout.grid_item,
								parent, false);
						TextView title = (TextView) v
								.findViewById(R.id.titleTextView);
						title.setText(titleArray[position]);

						TextView artist = (TextView) v
								.findViewById(R.id.artistTextView);
						artist.setText(artistArray[position]);

						ImageView thumbImageView = (ImageView) v.findViewById(R.id.thumbImageView);

						if (itemsListView != null)
						{
							ViewGroup.LayoutParams params = thumbImageView
									.getLayoutParams();
							// Thumbnail height is half the grid's width.
							params.height = itemsListView.getWidth() / 2;
						}

						// save state if local file loaded
						boolean bLocalCopy = false;

						// load local thumbnail if exists
						if (idArray != null)
						{
							// A file named after the track ID plus .jpg in the app's private files
							// directory is preferred over any network image; decode errors,
							// including running out of memory, fall through to the URL path.
							File imageFile = getActivity().getFileStreamPath(
									idArray[position] + ".jpg");
							if (imageFile.exists())
							{
								FileInputStream fis = null;
								try
								{
									fis = new FileInputStream(imageFile);
									Bitmap img = BitmapFactory.decodeStream(fis);
									thumbImageView.setImageBitmap(img);
									bLocalCopy = true;
								}
								catch (OutOfMemoryError exOT)
								{
									exOT.printStackTrace();
								}
								catch (IOException ioEx)
								{
									ioEx.printStackTrace();
								}
								finally
								{
									if (fis != null)
									{
										try
										{
											fis.close();
										}
										catch (IOException ioEx)
										{
											ioEx.printStackTrace();
										}
									}
								}
							}
						}

						if (!bLocalCopy)
						{
							String strImage = imageURLArray[position];
							// Next comes FeedAccount's in-memory image cache; on a miss, a
							// non-empty URL shows the cell's spinner and downloads the image,
							// caching it in FeedAccount for later cells.
							Bitmap img = FeedAccount.getInstance().getImage(
									strImage);
							if (img != null)
								thumbImageView.setImageBitmap(img);
							else if (strImage != null
									&& !strImage.equalsIgnoreCase(""))
							{
								// spin until loaded thumbnail
								View parentView = (View) v.findViewById(
										R.id.thumbImageView).getParent();
								if (parentView != null)
								{
									ProgressBar spinner = (ProgressBar) parentView
											.findViewById(R.id.progressBar);
									if (spinner != null)
										spinner.setVisibility(View.VISIBLE);
								}

								new DownloadImageTask(thumbImageView,
										new DownloadImageTask.DownloadImageDelegate()
								{
									@Override
									public void imageDownloadFinished(
											ImageView imgView, Bitmap img)
									{
										// store image for later
										FeedAccount.getInstance().cacheImage(
												strImage, img);
									}
								}).execute(strImage);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return v;
		}

		public Fragment getFragment()
		{
			return fragment;
		}

		public void setFragment(Fragment fragment)
		{
			this.fragment = fragment;
		}
	}

	public void setActionBarTitle(String strActionBarTitle)
	{
		this.strActionBarTitle = strActionBarTitle;
	}

	public String getActionBarTitle()
	{
		return this.strActionBarTitle;
	}

	/**
	 * This flag and the tab number must be set before setAcctType runs in onCreateView or
	 * onPageSelected to take effect.
	 */
	public void setSecondMusicTab(boolean bSecondMusicTab)
	{
		this.bSecondMusicTab = bSecondMusicTab;
	}

	public void setMusicTab(int iTab)
	{
		this.iTab = iTab;
	}

	/**
	 * Both override strings must be non-empty, together with a non-zero tab number, for
	 * setAcctType to use them; set them before the view is created.
	 */
	public void setMusicTypeOverride(String strMusicTypeOverride)
	{
		this.strMusicTypeOverride = strMusicTypeOverride;
	}

	public void setMusicSourceOverride(String strMusicSourceOverride)
	{
		this.strMusicSourceOverride = strMusicSourceOverride;
	}

	public void setMusicSliderMore(boolean bSliderMore)
	{
		this.bSliderMore = bSliderMore;
	}

	/**
	 * An empty or null text keeps the current maximum; other text is parsed with Integer.parseInt,
	 * which throws NumberFormatException for non-numeric input.
	 */
	public void setMusicSliderMax(String strMaxSlider)
	{
		if (strMaxSlider != null && !strMaxSlider.equalsIgnoreCase(""))
		{
			int iSlider = Integer.parseInt(strMaxSlider);
			if (!Float.isNaN(iSlider))
				MAX_ITEMS_SLIDER = iSlider;
		}
	}

	/**
	 * Sets the slider's dictionary key and source and enables the slider for a non-empty URL.
	 * bSliderSameAcct compares against the source override, so setMusicSourceOverride must already
	 * have been called; with a null override equalsIgnoreCase returns false and the slider loads
	 * separately.
	 */
	public void setMusicSliderSource(String key, String strSliderURL)
	{
		this.strSliderSource = strSliderURL;
		this.strSliderKey = key;
		bSlider = (strSliderURL != null && !strSliderURL
				.equalsIgnoreCase(""));
		if (bSlider)
			bSliderSameAcct = strSliderURL.equalsIgnoreCase(strMusicSourceOverride);
	}

	/**
	 * When the grid's first child touches the top, a slider swipe scrolls the grid over one second
	 * so the bottom of the third child, the slider row, lines up with the grid's bottom. With that
	 * bottom at 900 px and a grid 800 px high, it scrolls by 100 px.
	 */
	@Override
	public void onPageScrollStateChanged(int state)
	{
		// move slider if not at top
		try
		{
			if (itemsListView != null && itemsListView.getAdapter() != null)
			{
				View vTop = itemsListView.getChildAt(0);
				View vSlider = itemsListView.getChildAt(2);
				if (vTop != null && vSlider != null && vTop.getTop() == 0)
					itemsListView.smoothScrollBy(vSlider.getBottom()
							- itemsListView.getHeight(), 1000);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{
	}

	@Override
	public void onPageSelected(int arg0)
	{
	}

	/**
	 * Builds the slider pager from a track array and resets it to the first page. title and artist
	 * are required: a track missing either stops the method without changing the pager, while
	 * artwork_url and duration are optional.
	 */
	private void loadSliderContent(JSONArray trackArray)
	{
		Log.i(this.getClass().getSimpleName(), "loadSliderContent");

		if (pagerView != null)
		{
			// Parse the result
			int numItems = trackArray.length();
			String[] titleArray = new String[numItems];
			String[] imageURLArray = new String[numItems];
			String[] timeTextArray = new String[numItems];
			String[] artistTextArray = new String[numItems];
			for (int i = 0; i < numItems; i++)
			{
				try
				{
					JSONObject track = trackArray.getJSONObject(i);
					titleArray[i] = track.getString("title");
					artistTextArray[i] = track.getString("artist");
					if (track.has("artwork_url"))
						imageURLArray[i] = track.getString("artwork_url");

					try
					{
						int duration = track.getInt("duration");
						long seconds = (duration / 1000) % 60;
						long minutes = (duration / 1000) / 60;
						timeTextArray[i] = minutes
								+ ":"
								+ ((seconds < 10) ? ("0" + seconds) : seconds);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					return;
				}
			}

			pagerView.setAdapter(new TouchImageAdapter(titleArray,
					imageURLArray, artistTextArray));
			pagerView.setCurrentItem(0);
		}
	}

	/**
	 * Pager adapter that builds each slider page in code: full-size artwork, a bottom bar with
	 * artist and title, an optional See More panel and a row of page dots.
	 */
	public class TouchImageAdapter extends PagerAdapter
	{
		private String[] titleArray;
		private String[] artistArray;
		private String[] imageURLArray;

		public TouchImageAdapter(String[] titleArray, String[] imageURLArray,
				String[] artistArray)
		{
			this.titleArray = titleArray;
			this.artistArray = artistArray;
			this.imageURLArray = imageURLArray;
			if (inflater == null)
				inflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			// A null array gives no pages, otherwise at least one, and never more than
			// MAX_ITEMS_SLIDER: 15 titles with the default limit give 10 pages.
			int iCount = 0;
			if (titleArray != null)
				iCount = Math.max(titleArray.length, 1);
			if (iCount > MAX_ITEMS_SLIDER)
				iCount = MAX_ITEMS_SLIDER;
			return iCount;
		}

		/**
		 * Converts density-independent units to pixels, rounding to the nearest: 5 at density 1.5
		 * gives 7.5 plus 0.5, truncated to 8 px.
		 */
		private int getDPSize(int iSize)
		{
			final float scale = getResources().getDisplayMetrics().density;
			int dpAsPixels = (int) (iSize * scale + 0.5f);

			return dpAsPixels;
		}

		/**
		 * Creates a page and adds it to the container; the returned layout also serves as the page
		 * key for isViewFromObject and destroyItem.
		 */
		@Override
		public View instantiateItem(ViewGroup container, final int position)
		{
			RelativeLayout layout = new RelativeLayout(container.getContext());
			// -1 is MATCH_PARENT, so the page fills the container in both directions.
			container.addView(layout, -1, -1);
			try
			{
				// add thumbnail
				ImageView thumbImageView = new ImageView(container.getContext());
				thumbImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				thumbImageView.setLayoutParams(lp);
				layout.addView(thumbImageView);

				thumbImageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// A tap switches FeedAccount to the slider's dictionary list under
						// strSliderKey and sets the selection to this position in that list rather
						// than in the grid's list.
						FeedAccount.getInstance().setAcctType(
								AccountType.AT_AUDIOMACK_DICT);
						FeedAccount.getInstance().setJsonKey(strSliderKey);
						FeedAccount.getInstance().setFeedURL(mFeedURL);
						FeedAccount.getInstance().setSelectionIndex(position);

						// open the mixtape list for mixtapes, otherwise play the track
						JSONArray aTrackArray = FeedAccount.getInstance()
								.getAmTrackArrayDict(
										FeedAccount.getInstance().getJsonKey());
						JSONObject trackObject = aTrackArray
								.optJSONObject(position);
						// Entries with a tracks array open MixtapeActivity without checking
						// bMixtapeList; other entries set the player type, key and index and open
						// the mini player or the full player depending on bMiniPlayer.
						if (trackObject != null && trackObject.has("tracks"))
						{
							getActivity().startActivity(
									new Intent(getActivity(),
											MixtapeActivity.class)
									.putExtra("accttype", "")
									.putExtra("btnBack", mBackButton)
									.putExtra("origin",
											getClass().getSimpleName()));
						}
						else
						{
							FeedAccount.getInstance().setAcctTypePlayer(
									AccountType.AT_AUDIOMACK_DICT);
							FeedAccount.getInstance().setJsonKeyPlayer(
									strSliderKey);
							FeedAccount.getInstance().setSelectionIndexPlayer(
									position);

							if (getResources().getString(R.string.bMiniPlayer)
									.equalsIgnoreCase("Y"))
							{
								BVActivity activity = ((BVActivity) getActivity());
								if (activity != null)
									activity.loadMiniPlayer(true, false);
							}
							else
							{
								getActivity().startActivity(
										new Intent(getActivity(),
												MusicPlayerActivity.class)
										.putExtra("accttype", "")
										.putExtra("btnBack", mBackButton)
										.putExtra("origin",
												getClass().getSimpleName()));
							}
						}
					}
				});

				// Artwork comes from FeedAccount's image cache, or is downloaded behind a centered
				// spinner and then cached.
				if (imageURLArray.length > position)
				{
					String strImage = imageURLArray[position];
					Bitmap img = FeedAccount.getInstance().getImage(
							strImage);
					if (img != null)
						thumbImageView.setImageBitmap(img);
					else if (strImage != null && !strImage.equalsIgnoreCase(""))
					{
						// spin until loaded thumbnail
						ProgressBar progressBar = new ProgressBar(
								container.getContext());
						progressBar.setId(R.id.progressBar);
						RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
						lp1.addRule(RelativeLayout.CENTER_VERTICAL);
						progressBar.setLayoutParams(lp1);
						layout.addView(progressBar);

						new DownloadImageTask(thumbImageView,
								new DownloadImageTask.DownloadImageDelegate()
						{
							@Override
							public void imageDownloadFinished(
									ImageView imgView, Bitmap img)
							{
								// store image for later
								FeedAccount.getInstance().cacheImage(
										strImage, img);
							}
						}).execute(strImage);
					}
				}

				RelativeLayout vLayout = new RelativeLayout(
						container.getContext());
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				// Each view gets its position plus a different constant as ID so the
				// RelativeLayout rules BELOW and LEFT_OF can refer to sibling views on the same
				// page.
				vLayout.setId(position + 7777);
				vLayout.setClipChildren(false);
				vLayout.setLayoutParams(lp1);
				vLayout.setBackgroundColor(Color.parseColor("#dd942192"));
				layout.addView(vLayout);

				RelativeLayout vRight = null;
				if (bSliderMore)
				{
					vRight = new RelativeLayout(container.getContext());
					RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					lp2.addRule(RelativeLayout.CENTER_VERTICAL);
					vRight.setId(position + 9605);
					vRight.setClipChildren(false);
					vRight.setLayoutParams(lp2);
					vRight.setPadding(0, 0, 15, 0);
					vLayout.addView(vRight);

					String strFeatureText = "Featured Tapes";
					TextView featureTextView = new TextView(
							container.getContext());
					featureTextView.setId(position + 4545);
					if (!getResources().getString(R.string.headerFont)
							.equalsIgnoreCase(""))
					{
						SpannableString s = new SpannableString(
								strFeatureText);
						s.setSpan(new TypefaceSpan(getActivity(),
								getResources()
								.getString(R.string.headerFont)),
								0, s.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						featureTextView.setText(s);
					}
					else
					{
						featureTextView.setText(strFeatureText);
					}
					featureTextView.setTextColor(Color.WHITE);
					featureTextView.setGravity(Gravity.CENTER);
					featureTextView.setPadding(getDPSize(5), 0, getDPSize(5),
							0);
					featureTextView.setTextSize(14);
					featureTextView.setLines(1);
					featureTextView.setEllipsize(TextUtils.TruncateAt.END);

					RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
					featureTextView.setLayoutParams(lp3);
					featureTextView.setPadding(0, 0, 0, 20);
					vRight.addView(featureTextView);

					GradientDrawable gd = new GradientDrawable();
					gd.setColor(Color.TRANSPARENT); // Changes this drawbale
					// to use a single color
					// instead of a gradient
					gd.setStroke(1, 0xFFFFFFFF);
					TextView featureButton = new TextView(
							container.getContext());
					featureButton.setId(position + 9090);
					featureButton.setText("SEE MORE");
					featureButton.setTextColor(Color.WHITE);
					featureButton.setGravity(Gravity.CENTER);
					featureButton.setPadding(getDPSize(5), 0, getDPSize(5),
							0);
					featureButton.setTextSize(16);
					featureButton.setLines(1);
					RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					lp4.addRule(RelativeLayout.BELOW, featureTextView.getId());
					lp4.addRule(RelativeLayout.CENTER_HORIZONTAL);
					featureButton.setLayoutParams(lp4);
					featureButton.setBackground(gd);
					vRight.addView(featureButton);

					// The whole right panel is clickable and opens MusicListingActivity for the
					// slider's key and source with the album row layout.
					vRight.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							startActivity(
									new Intent(getActivity(),
											MusicListingActivity.class)
									.putExtra("title", strActionBarTitle)
									.putExtra("bRemoveRegHeader", "Y")
									.putExtra("dictKey", strSliderKey)
									.putExtra("dictSource", strSliderSource)
									.putExtra("rowAdapter",
											R.layout.music_listing_row_albums)
									);
						}
					});
				}

				RelativeLayout vLeft = new RelativeLayout(
						container.getContext());
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				// With the right panel present, the text block is kept to its left so the labels
				// end before the SEE MORE button.
				if (vRight != null)
					lp2.addRule(RelativeLayout.LEFT_OF, vRight.getId());
				vLeft.setId(position + 1818);
				vLeft.setClipChildren(false);
				vLeft.setLayoutParams(lp2);
				vLayout.addView(vLeft);

				// add artist
				TextView artistTextView = new TextView(container.getContext());
				artistTextView.setId(position + 1234);
				artistTextView.setText(artistArray[position]);
				artistTextView.setTextColor(Color.WHITE);
				artistTextView.setGravity(Gravity.START);
				artistTextView.setPadding(getDPSize(5), 0, getDPSize(5), 0);
				artistTextView.setTextSize(20);
				artistTextView.setLines(1);
				artistTextView.setEllipsize(TextUtils.TruncateAt.END);

				RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				artistTextView.setLayoutParams(lp3);
				vLeft.addView(artistTextView);

				// add title
				TextView titleTextView = new TextView(container.getContext());
				titleTextView.setId(position + 5678);
				titleTextView.setText(titleArray[position]);
				titleTextView.setTextColor(Color.parseColor("#dddddd"));
				titleTextView.setGravity(Gravity.START);
				titleTextView.setPadding(getDPSize(5), 0, getDPSize(5),
						getDPSize(5));
				titleTextView.setTextSize(14);
				titleTextView.setLines(1);
				titleTextView.setEllipsize(TextUtils.TruncateAt.END);

				RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp4.addRule(RelativeLayout.BELOW, artistTextView.getId());
				titleTextView.setLayoutParams(lp4);
				vLeft.addView(titleTextView);

				// page dots
				LinearLayout pagerDots = new LinearLayout(container.getContext());
				RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				pagerDots.setLayoutParams(lp5);
				pagerDots.setGravity(Gravity.CENTER);
				pagerDots.setPadding(0, 0, 0, getDPSize(57));

				List<ImageView> paegIndicators = new ArrayList<ImageView>();
				// One dot per entry of titleArray, the current page's dot tinted and the others
				// gray; the row is padded 57 dp up from the page bottom.
				for (int i = 0; i < titleArray.length; i++)
				{
					ImageView dot = new ImageView(getActivity());
					dot.setImageDrawable(ContextCompat.getDrawable(container.getContext(),
							R.drawable.page_indicator));
					if (i == position)
						dot.setColorFilter(Color.parseColor("#942192"));
					else
						dot.setColorFilter(Color.GRAY);

					dot.setPadding(getDPSize(5), 0, getDPSize(5), 0);

					LinearLayout.LayoutParams paramsDots = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					pagerDots.addView(dot, paramsDots);

					paegIndicators.add(dot);
				}

				layout.addView(pagerDots);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return layout;
		}

		/**
		 * instantiateItem always returns the RelativeLayout it added, so the cast holds.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((RelativeLayout) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// Pages are their own keys, so an identity comparison is enough.
			return view == object;
		}
	}
}
