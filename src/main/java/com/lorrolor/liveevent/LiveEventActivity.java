/*
 * Shows one live event passed in through intent extras and lets the user buy it through Play Store
 * in-app billing. onCreate reads the extras, binds the billing service, colours the action bar,
 * starts background image downloads and wires the buy button. A buy click asks the bound service
 * for a purchase intent and launches it with request code iResultCode. onActivityResult then
 * parses the returned purchase data, sends an analytics event and finishes with a result asking
 * the caller to launch the event.
 */
package com.lorrolor.liveevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.lorrolor.AnalyticsApplication;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.DownloadImageTask.DownloadImageDelegate;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveEventActivity extends AppCompatActivity
{
	/**
	 * Each event field holds the raw string from the launching intent and stays null when the
	 * intent has no extras.
	 */
	private String sEventID;
	private String sEventName;
	private String sEventDesc;
	private String sEventPic;
	private String sEventBack;
	private String sEventPrice;
	private String sEventTextColor;
	private String sEventPurchased;

	/**
	 * Set when the billing service connects and cleared on disconnect. A buy click while it is
	 * null throws inside the listener and lands in its generic error dialog.
	 */
	private IInAppBillingService mService;
	private Tracker myTracker;

	private String purchaseToken;
	/**
	 * Request code that ties the purchase flow launched in the click listener to the check in
	 * onActivityResult.
	 */
	private static final int iResultCode = 2000;
	private String dataSig;

	private ProgressDialog loadingDialog;

	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       // Wraps the binder in the AIDL proxy so billing calls can be made through mService.
	       mService = IInAppBillingService.Stub.asInterface(service);
	   }
	};

	public void onCreate(Bundle savedInstanceState) 
	{
		Log.i(getClass().getSimpleName(), "Start");
		super.onCreate(savedInstanceState);

		// Without extras every event field stays null. Color.parseColor then throws on the null
		// text colour inside the try, so the later text views and the buy button listener are
		// never set.
		if (this.getIntent().getExtras() != null){
			sEventID = getIntent().getExtras().getString("id");
			sEventName = getIntent().getExtras().getString("event_name");
			sEventDesc = getIntent().getExtras().getString("event_desc");
			sEventPic = getIntent().getExtras().getString("event_pic");
			sEventBack = getIntent().getExtras().getString("event_background");
			sEventTextColor = getIntent().getExtras().getString("event_text_color");
			sEventPrice = getIntent().getExtras().getString("event_price");
			sEventPurchased = getIntent().getExtras().getString("event_purchased");
		}

		// setPackage makes the bind intent explicit, which bindService requires from Android 5.0
		// onward.
		Intent serviceIntent = new 
		      Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, 
			BIND_AUTO_CREATE);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// An owner colour saved in preferences takes precedence over the default action bar colour
		// resource.
		String sPrimaryColor = sp.getString("OWNER_PRIMARYCOLOR", "");

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.liveEvent));

		if (sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase("")) {
			sPrimaryColor = getResources().getString(R.color.action_bar_bg_color);
		}

		if(sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")) {
			try{
				// Every # is stripped and a single one added back, so both "FF0000" and "#FF0000"
				// parse. A malformed value throws and leaves the default bar styling.
				sPrimaryColor = sPrimaryColor.replace("#","");
				ColorDrawable bg = new ColorDrawable((Color.parseColor("#" + sPrimaryColor)));
				actionBar.setBackgroundDrawable(bg);
				// The status bar colour can only be set from API 21 onward.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getWindow().setStatusBarColor(Color.parseColor("#" + sPrimaryColor));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		this.setContentView(R.layout.live_event);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		loadingDialog = new ProgressDialog(this);
  	loadingDialog.setCancelable(true);
  	loadingDialog.setMessage("Loading...");

		try{
			Log.i(getClass().getSimpleName(), "Load Background: " + sEventBack);

			// With no target image view, this task's delegate applies the downloaded bitmap as the
			// page background instead.
			DownloadImageTask task = new DownloadImageTask(null, new DownloadImageDelegate() {
				@Override
				public void imageDownloadFinished(ImageView img, Bitmap bmp) {
					LinearLayout bgPage = (LinearLayout) findViewById(R.id.bgPage);

					bgPage.setBackground(new BitmapDrawable(getResources(), bmp));
				}
			});
			task.execute(sEventBack);

			// Shows the progress spinner that shares a parent with the album image while that
			// image downloads.
			View albumView = (View) findViewById(R.id.albumImageView).getParent();
			if(albumView != null){
				ProgressBar pb = (ProgressBar)albumView.findViewById(R.id.progressBar);
				if(pb != null){
					pb.setVisibility(View.VISIBLE);
				}
			}
			DownloadImageTask albumTask = new DownloadImageTask((ImageView) findViewById(R.id.albumImageView), null);
			albumTask.execute(sEventPic);

			((TextView) findViewById(R.id.artistTextView)).setText(sEventName);
			((TextView) findViewById(R.id.artistTextView)).setTextColor(Color.parseColor(sEventTextColor));
			((TextView) findViewById(R.id.titleTextView)).setText(sEventDesc);
			((TextView) findViewById(R.id.titleTextView)).setTextColor(Color.parseColor(sEventTextColor));
			((TextView) findViewById(R.id.priceTextView)).setText(sEventPrice);
			((TextView) findViewById(R.id.priceTextView)).setTextColor(Color.parseColor(sEventTextColor));

			Button btnBuy = (Button) findViewById(R.id.btnBuy);
			
			// Only "Y", in either letter case, marks the event as bought. In that case the button
			// is disabled and relabelled instead of receiving the buy listener.
			if(sEventPurchased != null && sEventPurchased.equalsIgnoreCase("Y")){
				if(btnBuy != null){
					btnBuy.setEnabled(false);
					btnBuy.setBackgroundColor(Color.GRAY);
					btnBuy.setText("Already Purchased");
				}
			}else{
				if(btnBuy != null){
					btnBuy.setOnClickListener(btnBuyListener);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		// Casts the application to AnalyticsApplication for its tracker, then sends one event hit
		// each time this screen is created.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
        myTracker = application.getDefaultTracker();
        myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction(getResources().getString(R.string.liveEvent)).setLabel(null).build());
	}

	public void onStart() {
    super.onStart();
    // onStart follows onCreate, so myTracker is already set. Each start, including a return to
    // this screen, sends a fresh screen view.
    myTracker.setScreenName(getResources().getString(R.string.app_name));
    myTracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

	private View.OnClickListener btnBuyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			final LiveEventActivity activity = LiveEventActivity.this;

			Log.v(getClass().getSimpleName(), "Track Event: Buy Event, " + sEventName + " (sku: " + sEventID + ")");

			try {
				// 3 is the billing API version passed to both service calls. Any non-zero response
				// means in-app purchases are unavailable, so the user gets an error dialog instead
				// of the purchase flow.
				int response = mService.isBillingSupported(3, getPackageName(), "inapp");
				if(response != 0){
					AlertDialog alert = new AlertDialog.Builder(activity)
								.setTitle("Error")
								.setMessage("Unable to submit billing request.")
						    .setPositiveButton("OK", null)
						    .show();
				}else{
					Bundle buyIntentBundle = null;
					dataSig = "SomeRandomString";
						// The product ID sent to the store is the event ID from the intent, so it
						// must match the store's product ID.
						buyIntentBundle = mService.getBuyIntent(3, getPackageName(), sEventID, "inapp", dataSig);
						// The returned bundle holds a PendingIntent under BUY_INTENT. Launching
						// its sender opens the store purchase screen, and the outcome comes back
						// to onActivityResult under iResultCode. The three zeros pass no fill-in
						// or extra flags.
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						startIntentSenderForResult(pendingIntent.getIntentSender(), iResultCode, 
						   new Intent(), Integer.valueOf(0), Integer.valueOf(0),
						   Integer.valueOf(0));
				}
			}catch (RemoteException | IntentSender.SendIntentException e) {
				// Remote and send failures are only logged, with no message to the user. Any other
				// exception, such as one from a null service, shows the Purchase Error dialog.
				e.printStackTrace();
			} catch (Exception e){
				String error = "Purchase Error";
				String message = "Unable to connect to Google Play.\n\nPlease close app and try again.";

			  new AlertDialog.Builder(activity)
		        .setTitle(error)
		        .setMessage(message)
		        .setPositiveButton("OK", null)
		        .show();

				Log.i(getClass().getSimpleName(), "In-App Purchase.  Unable to purchase event");
				e.printStackTrace();
			}
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == iResultCode) {
           // A null result intent, as when the user backs out of the store screen, is treated the
           // same as missing purchase data.
           String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
           
           if(purchaseData == null){
           	AlertDialog alert = new AlertDialog.Builder(this)
						.setTitle("Purchase")
						.setMessage("Your purchase was unsuccessful.\n\nPlease try again.")
			    	.setPositiveButton("OK", null)
			    	.show();

           	Log.i(getClass().getSimpleName(), "Purchase Cancelled or Unsuccessful.");
           }else{
	           // Success needs both purchase data and RESULT_OK; data with any other result code
	           // gets the same unsuccessful dialog.
	           if (resultCode == RESULT_OK) {
	               // purchaseData has details about the purchase, which is a JSON Object you can parse this object
	               try{
	                   JSONObject jo = new JSONObject(purchaseData);
	                   // getString throws JSONException if productId or purchaseToken is absent.
	                   // The catch only logs it, so the activity stays open with no message shown.
	                   String sku = jo.getString("productId");
	                   purchaseToken = jo.getString("purchaseToken");

	                   Log.i(getClass().getSimpleName(), "Purchase Complete: " + sku);
	                   Log.i(getClass().getSimpleName(), "Purchase Token received");
	                 	
	                  myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Purchase").setLabel(sEventName).build());
	                  
	                  // The function extra tells the caller to launch the event, and finish
	                  // returns control with RESULT_OK.
	                  Intent returnIntent = new Intent();
								    returnIntent.putExtra("function","launchEvent");
								    setResult(Activity.RESULT_OK,returnIntent);
								    this.finish();
	                 	
	                  	
	               } catch (JSONException e){
	               	Log.i(getClass().getSimpleName(), "Failed to parse purchase data.");
	               	e.printStackTrace();
	               } catch (Exception e){
	               	Log.i(getClass().getSimpleName(), "Failed to parse purchase data.");
	               	e.printStackTrace();
								}
	           }else{
	           	AlertDialog alert = new AlertDialog.Builder(this)
							.setTitle("Purchase")
							.setMessage("Your purchase was unsuccessful.\n\nPlease try again.")
					   	.setPositiveButton("OK", null)
					   	.show();
	               Log.i(getClass().getSimpleName(), "Purchase Cancelled or Unsuccessful.");
	           }
           }
       }
   }


	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home/up item is handled, by closing the activity. Every item returns true, so
		// no selection is passed on to other handlers.
		switch(item.getItemId()) {
			case android.R.id.home: 
				this.finish();
				break;
		}

      return true;
  	}
}
