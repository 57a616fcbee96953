/*
 * Shows one Twitter account's timeline in a list, with pull-to-refresh, paging when the list is
 * scrolled to the bottom, and per-tweet link and share dialogs. The account handle comes from
 * default shared preferences, or from a string resource when that is empty, and is written into
 * TwitterAPI's static fields before any download starts. Refresh and paging both call
 * TwitterAPI.downloadUserTweets and merge the results into the static twitterStatuses list, which
 * is shared by every instance of this fragment. The merged list is sorted newest first and bound
 * through a fresh TwitterTimelineRowAdapter, which puts a blank spacer row between tweets.
 */
package com.lorrolor.twitter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import twitter4j.Status;

@SuppressLint("InlinedApi")
public class TwitterFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Static, so tweets loaded earlier are kept when the fragment is recreated. It stays null
	 * until the first successful download, and several methods test for null to mean "nothing
	 * loaded yet".
	 */
	static private List<Status> twitterStatuses = null;
	/**
	 * Set by the TwitterTimelineRowAdapter constructor and read in its getView, so an adapter must
	 * be built before any row is drawn.
	 */
	private LayoutInflater inflater = null;

	private ProgressBar progressSpinner = null;
	private SwipeRefreshLayout pullToRefreshLayout;
	private ListView twitterListView = null;
	private Tracker myTracker = null;
	/**
	 * Reset to 1 in onCreateView and raised by one before each paging request; a refresh does not
	 * send a page number.
	 */
	private int currentPage;

	public TwitterFragment() {

	}

	/*
	 * Created on launch
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.twitter, container, false);
		if (rootView == null) {
			return null;
		}

		progressSpinner = (ProgressBar) rootView.findViewById(R.id.listProgressBar);
		pullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
		twitterListView = (ListView) rootView.findViewById(R.id.twitterListView);

		// If the fragment is not attached, the view is returned without preferences, listeners or
		// the analytics tracker being set up.
		if (getActivity() == null) {
			return rootView;
		}

		//Set Twitter Handle From Account Setup
		SharedPreferences presetPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// These static TwitterAPI fields must be set before any download, because
		// refreshTwitterFeed and loadNextTwitterFeedPage rely on TwitterAPI reading them.
		TwitterAPI.twitterUser = presetPrefs.getString("OWNER_TWITTER", "");
		TwitterAPI.saveFileDir = getActivity().getFilesDir().getAbsolutePath() + File.pathSeparator + "t_cache";
		//In case the user didn't set a Twitter handle via the App Setup Wizard
		if (TwitterAPI.twitterUser.equalsIgnoreCase("")) {
			TwitterAPI.twitterUser = getResources().getString(R.string.twitter);
		}
		Log.i(getClass().getSimpleName(),"Twitter: " + TwitterAPI.twitterUser);

		currentPage = 1;

		//Setup Pull to refresh listener
		pullToRefreshLayout.setOnRefreshListener(this);
		// Binds the tweets already cached in the static list at once, so they show before any
		// network request finishes.
		if (twitterStatuses != null)
		{
			twitterListView.setAdapter(new TwitterTimelineRowAdapter(getActivity()));
		}

		//Setup Paging Listener
		twitterListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Stops paging before the first load has produced a list or an adapter.
				if (twitterListView.getAdapter() == null || twitterStatuses == null) {
					return;
				}

				// Paging starts only when the last adapter position is visible and the bottom of
				// the last child is inside the list. For example, with 3 tweets the count is 5, so
				// position 4 must be on screen.
				View v = twitterListView.getChildAt(
						twitterListView.getChildCount() - 1);
				if (twitterListView.getLastVisiblePosition()  == twitterListView.getAdapter().getCount() - 1 &&
						v != null && v.getBottom() <= twitterListView.getHeight()) {
					// onScroll fires many times while at the bottom; the spinner check in
					// loadNextTwitterFeedPage keeps this from starting duplicate requests.
					loadNextTwitterFeedPage();
				}
			}
		});

		//Set analytics tracker
		AnalyticsApplication application =
				(AnalyticsApplication) getActivity().getApplication();
		// onPageSelected uses this tracker, so it may only be called after onCreateView has run
		// while the fragment was attached.
		myTracker = application.getDefaultTracker();
		return rootView;
	}

	/*
	 * Pull-to-Refresh Action
	 * @see android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener#onRefresh()
	 */
	@Override
	public void onRefresh() {
		refreshTwitterFeed();
	}

	/*
	 * Updates the title, reloads the timeline and reports the screen view
	 */
	public void onPageSelected() {
		//This is called when this page (Twitter) has been opened by user a tab
		Log.i(getClass().getSimpleName(),"onPageSelected: " + getClass().getCanonicalName());

		//Determine the active Twitter account (could have changed in Settings)
		SharedPreferences presetPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Reads the handle again each time the page is selected, so a change made in Settings
		// shows up in the title, the download and the analytics label.
		TwitterAPI.twitterUser = presetPrefs.getString("OWNER_TWITTER", "");
		if (TwitterAPI.twitterUser.equalsIgnoreCase("")) {
			TwitterAPI.twitterUser = getResources().getString(R.string.twitter);
		}
		String title = "@" + TwitterAPI.twitterUser;

		//Set Custom Action Bar Title
		((BVActivity) getActivity()).getSupportActionBar().setTitle(title);

		//Download Tweets and refresh display
		refreshTwitterFeed();

		//Send Google Analytics Event
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		// Sends a screen view first, then an event whose label is the current handle.
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
		myTracker.send(new HitBuilders.EventBuilder()
			.setCategory(getResources().getString(R.string.app_name))
			.setAction("Twitter")
			.setLabel(TwitterAPI.twitterUser)
			.build()
		);
	}

	/*
	 * Press the Refresh Button (Pull to refresh can be used in almost all circumstances)
	 */
	public void refresh(View v) {
		refreshTwitterFeed();
	}

	/*
	 * Downloads latest set of tweets and refreshes the UI
	 */
	public void refreshTwitterFeed() {
		// When offline, no request is made; only the error dialog is shown (see the else branch).
		if (Connectivity.isNetworkOnline(getActivity())) {
			progressSpinner.setVisibility(View.VISIBLE);
			// Called without a page number, unlike the paging call.
			TwitterAPI.downloadUserTweets(new TwitterAPI.TwitterAPIListener() {
				@Override
				public void twitterTimelineDownloadFinished(List<Status> statuses) {
					// Adds only tweets not already in the list, using Status equality through
					// contains. The first result becomes the list itself, and later results are
					// appended to it.
					if (twitterStatuses != null)
					{
						for (Status status : statuses)
						{
							if (!twitterStatuses.contains(status))
							{
								twitterStatuses.add(status);
							}
						}
					}
					else
					{
						twitterStatuses = statuses;
					}

					// The negated compareTo sorts newest first: a tweet created at 10:00 comes
					// before one created at 09:00.
					Collections.sort(twitterStatuses, new Comparator<Status>() {
						@Override
						public int compare(Status status1, Status status2)
						{
							return -status1.getCreatedAt().compareTo(status2.getCreatedAt());
						}
					});

					//Update the UI
					progressSpinner.setVisibility(View.INVISIBLE);
					// getView() is null once the fragment's view has been destroyed, so the
					// pull-to-refresh indicator is only reset while the view exists.
					if (getView() != null) {
						SwipeRefreshLayout refreshableView = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
						refreshableView.setRefreshing(false);
					}
					if (getActivity() != null) {
						// A new adapter is set instead of notifying the old one, which also resets
						// the scroll position to the top.
						twitterListView.setAdapter(new TwitterTimelineRowAdapter(getActivity()));
					}
				}

				@Override
				public void twitterTimelineDownloadFailed() {
					progressSpinner.setVisibility(View.INVISIBLE);
					if (getView() != null) {
						SwipeRefreshLayout refreshableView = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
						refreshableView.setRefreshing(false);
					}

					//Set Dialog Title and Message
					if (getActivity() != null) {
						// The dialog is built inside runOnUiThread, so it runs on the main thread
						// whatever thread delivers this callback.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								//Build Dialog
								AlertDialog.Builder alertBuilder;
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
									alertBuilder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
								} else {
									alertBuilder = new AlertDialog.Builder(getActivity());
								}
								alertBuilder.setTitle(getString(R.string.timeline_error_title))
									.setMessage(getString(R.string.timeline_error_message))
									.setPositiveButton("OK", null)
									.show();
							}
						});
						// Rebinding after a failure shows the tweets already cached, or the single
						// placeholder row if there are none.
						twitterListView.setAdapter(new TwitterTimelineRowAdapter(getActivity()));
					}
				}
			});
		}
		else if (getActivity() != null){
			//Set Dialog Title and Message
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					//Build Dialog
					AlertDialog.Builder alertBuilder;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						alertBuilder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
					} else {
						alertBuilder = new AlertDialog.Builder(getActivity());
					}
					alertBuilder.setTitle(getString(R.string.timeline_error_title))
							.setMessage(getString(R.string.timeline_error_message))
							.setPositiveButton("OK", null)
							.show();
				}
			});
			twitterListView.setAdapter(new TwitterTimelineRowAdapter(getActivity()));
		}
	}

	public void loadNextTwitterFeedPage() {
		// Paging needs a first load to have finished. A visible spinner means a request is still
		// running, so the call returns early.
		if (twitterStatuses == null || progressSpinner.getVisibility() == View.VISIBLE ) {
			return;
		}

		//Perform API query for the latest data from request page
		if(Connectivity.isNetworkOnline(getActivity())) {
			// The page number is raised before the request and is not lowered on failure, so the
			// next attempt asks for the following page.
			currentPage++;
			progressSpinner.setVisibility(View.VISIBLE);

			// Same merge and sort as in refreshTwitterFeed, but currentPage is passed so an older
			// page of the timeline is fetched.
			TwitterAPI.downloadUserTweets(new TwitterAPI.TwitterAPIListener() {
				@Override
				public void twitterTimelineDownloadFinished(List<Status> statuses) {
					if (twitterStatuses != null)
					{
						for (Status status : statuses)
						{
							if (!twitterStatuses.contains(status))
							{
								twitterStatuses.add(status);
							}
						}
					}
					else
					{
						twitterStatuses = statuses;
					}

					Collections.sort(twitterStatuses, new Comparator<Status>() {
						@Override
						public int compare(Status status1, Status status2)
						{
							return -status1.getCreatedAt().compareTo(status2.getCreatedAt());
						}
					});

					//Update the UI
					progressSpinner.setVisibility(View.INVISIBLE);
					if (getView() != null) {
						SwipeRefreshLayout refreshableView = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
						refreshableView.setRefreshing(false);
					}
					if (getActivity() != null) {
						// Saving and restoring the list state around the new adapter keeps the
						// user's scroll position while older tweets are appended.
						Parcelable state = twitterListView.onSaveInstanceState();
						twitterListView.setAdapter(new TwitterTimelineRowAdapter(getActivity()));
						twitterListView.onRestoreInstanceState(state);
					}

				}

				@Override
				public void twitterTimelineDownloadFailed() {
					progressSpinner.setVisibility(View.INVISIBLE);
					if (getView() != null) {
						SwipeRefreshLayout refreshableView = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
						refreshableView.setRefreshing(false);
					}

					//Set Dialog Title and Message
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								//Build Dialog
								AlertDialog.Builder alertBuilder;
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
									alertBuilder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
								} else {
									alertBuilder = new AlertDialog.Builder(getActivity());
								}
								alertBuilder.setTitle(getString(R.string.timeline_error_title))
										.setMessage(getString(R.string.timeline_error_message))
										.setPositiveButton("OK", null)
										.show();
							}
						});
					}
				}
			}, currentPage);
		}
		else if (getActivity() != null){
			//Set Dialog Title and Message
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					//Build Dialog
					AlertDialog.Builder alertBuilder;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						alertBuilder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
					} else {
						alertBuilder = new AlertDialog.Builder(getActivity());
					}
					alertBuilder.setTitle(getString(R.string.timeline_error_title))
							.setMessage(getString(R.string.timeline_error_message))
							.setPositiveButton("OK", null)
							.show();
				}
			});
		}
	}

	/**
	 * Smooth scroll to the first row. This is row 0, which is either the newest tweet or the
	 * placeholder.
	 */
	public void scrollToTop() {
		twitterListView.smoothScrollToPosition(0);
	}

	/*Adapter to add a View to the ListView for each Status in the twitterStatus global List
	(static) object.*/
	public class TwitterTimelineRowAdapter extends BaseAdapter {

		private Activity activity;

		/**
		 * Writes the fragment's shared inflater field, so the adapter built most recently supplies
		 * the inflater that getView uses.
		 */
		public TwitterTimelineRowAdapter(Activity a) {
			activity = a;
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// With no tweets there is one row, the "no listing" placeholder. Otherwise the count
			// is 2n-1 so a spacer sits between each pair of tweets: 3 tweets give 5 rows, with
			// spacers at positions 1 and 3.
			if( twitterStatuses == null || twitterStatuses.isEmpty())
			{
				return 1;
			}
			else
			{
				//Double count to leave space in-between cells
				return twitterStatuses.size() * 2 - 1;
			}
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			// Both getItem and getItemId return the row position, since rows are looked up
			// straight from twitterStatuses by index.
			return position;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = null;

			// Odd positions are always spacer rows and are inflated fresh, with no reuse of
			// convertView.
			if (position % 2 == 1)
			{
				//Return a gap after every cell
				vi = inflater.inflate(R.layout.twitter_timeline_blank_row, parent, false);
				return vi;
			}
			vi = inflater.inflate(R.layout.twitter_timeline_row, parent, false);

			// When the list is empty, getCount is 1, so only position 0 gets here and it shows the
			// placeholder layout.
			if( twitterStatuses == null || twitterStatuses.isEmpty() || vi == null)
			{
				vi = inflater.inflate(R.layout.twitter_timeline_no_listing_row, parent, false);
				return vi;
			}

			// Maps an even row to its tweet index: row 4 becomes index 2, the third newest tweet.
			position = position / 2;
			final Status twitterStatus = twitterStatuses.get(position);

			//Get instance of TextView with hyperlinks as text
			LinkEnabledTextView linkTV = (LinkEnabledTextView) vi.findViewById(R.id.tweetTextView);
			linkTV.setOnTextLinkClickListener(new LinkEnabledTextView.TextLinkClickListener(){
				public void onTextLinkClick(View tv, final String str) {
					final String url;
					String message;
					// Sorts the tapped link by its first character. "#tag" opens the hashtag page
					// and "@name" opens the profile page, each with that first character removed.
					// Anything else is treated as a URL, after a fixed character sequence is
					// removed from it.
					if (str.charAt(0) == '#') {
						message = getString(R.string.app_exit_hashtag, str);
						url = "https://www.twitter.com/hashtag/" + str.substring(1);
					} else if (str.charAt(0) == '@') {
						message = getString(R.string.app_exit_profile, str);
						url = "https://www.twitter.com/" + str.substring(1);
					} else {
						url = str.replace("\u00e2\u20ac\ufffd", "");
						message = getString(R.string.app_exit_http) + "\n" + url;
					}

					//Build Dialog
					AlertDialog.Builder alertBuilder;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
						alertBuilder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
					}
					else{
						alertBuilder = new AlertDialog.Builder(activity);
					}

					//Custom dialog properties
					alertBuilder.setTitle("Notice")
							.setMessage(message)
							.setPositiveButton("Open",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
											startActivity(browserIntent);
										}
									})
							.setNegativeButton("Cancel", null)
							.show();
				}
			});

			//Process and show linkified text
			linkTV.gatherLinksForText(twitterStatus.getText() + " ");
			linkTV.setLinkTextColor(ContextCompat.getColor(getActivity(), R.color.twitter_link));
			MovementMethod mm = linkTV.getMovementMethod();
			// Links only react to taps with a LinkMovementMethod, so one is set when the view has
			// none and its links are clickable.
			if ((mm == null || !(mm instanceof LinkMovementMethod)) && linkTV.getLinksClickable()) {
				linkTV.setMovementMethod(LinkMovementMethod.getInstance());
			}

			//Load Profile Icon
			ImageView imageView = (ImageView) vi.findViewById(R.id.userIconView);
			String url = twitterStatus.getUser().getProfileImageURL();

			//Check for cached image
			Bitmap twitterImage = TwitterAPI.getImage(url);
			if(twitterImage != null) {
				imageView.setImageBitmap(twitterImage);
			} else {
				DownloadImageTask task = new DownloadImageTask(imageView);
				task.execute(url);
			}

			//Add relative date
			TextView dateTV = (TextView) vi.findViewById(R.id.tweetDateView);
			// Builds a relative date down to the minute; for tweets older than a week the
			// framework gives a date instead.
			String relativeDate = DateUtils.getRelativeDateTimeString(getActivity(), twitterStatus.getCreatedAt().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
			// Upper-cases the first character so phrases such as "in 2 minutes" start with a
			// capital letter.
			relativeDate = relativeDate.substring(0,1).toUpperCase(Locale.US) + relativeDate.substring(1);
			dateTV.setText(relativeDate);

			//Enable options menu
			ImageButton optionButton = (ImageButton) vi.findViewById(R.id.optionsButton);
			optionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					//Build Dialog
					AlertDialog.Builder alert;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
						alert = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
					}
					else{
						alert = new AlertDialog.Builder(activity);
					}

					//Show dialog with listeners
					alert.setTitle("Select an Option");
					// The order of this array must match the switch below: 0 shares as a tweet, 1
					// uses the second share target, and 2 opens the tweet's page.
					String[] options = new String[] {
							getString(R.string.share_on_twitter),
							getString(R.string.share_on_facebook),
							getString(R.string.show_on_twitter)
					};
					alert.setItems(options, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch(which){
								case 0: TwitterAPI.shareTwitterStatus(getActivity(), twitterStatus); break;
								case 1: TwitterAPI.shareOnFacebook(getActivity(), twitterStatus); break;
								case 2: TwitterAPI.openTwitterStatusPage(getActivity(), twitterStatus); break;
							}
						}
					});

					//Show Dialog and scroll to top of list
					AlertDialog optionsMenu = alert.create();
					// Selects the first option in the dialog's list before it is shown.
					optionsMenu.getListView().setSelection(0);
					optionsMenu.show();
				}
			});
			return vi;
		}
	}
}
