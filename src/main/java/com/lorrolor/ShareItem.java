/*
 * Offers a piece of content for sharing through a dialog of five channels (email, text message,
 * Twitter, Facebook, Instagram) and starts the matching Android intent for the one the user picks.
 * ShareDownloadImage can fetch an image through DownloadImageTask first, then hands off to Share,
 * which shows the dialog. The click listener reads the artist, song, customCaption and maxCaption
 * fields when the user picks, so the setters must run before that moment. When an image is
 * present, email and initShareIntent can paste it onto a "share_template" drawable, write it as a
 * JPEG to one fixed file on external storage and attach it. Each completed share sends a Google
 * Analytics event.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

@SuppressLint("InlinedApi")
public class ShareItem {
	/**
	 * Host activity, used for resources, preferences, the package manager, dialogs and starting
	 * every share intent.
	 */
	private Activity activity;
	/**
	 * When both artist and song are non-empty, captions use "artist - song". When both are
	 * non-null, the composed image prints them as two lines.
	 */
	private String sArtist;
	private String sSong;
	/**
	 * Set by Share to the raw text it was given, before the app-name fallback and prefix. Only
	 * initShareIntent reads this field, because the dialog listener has a local sTitle that hides
	 * it.
	 */
	private String sTitle;
	/**
	 * Caption template. Every "__CAPTION__" in it is replaced with "artist - song" or the title,
	 * and the result replaces the default headline or tweet.
	 */
	private String customCaption;
	/**
	 * Only the Twitter branch reads this, to shorten the caption. setCustomCaption sets it and
	 * falls back to 50 there.
	 */
	private int maxCaption;
    // Google Analytics
	private GoogleAnalytics mGaInstance;
    private Tracker myTracker;
    /**
     * One file name under the external storage root is reused for every share. Each composed image
     * deletes and overwrites the one before.
     */
    private final String DEFAULT_SHARE_IMAGE_NAME = "shareimage.jpg";

	/**
	 * Builds one tracker per ShareItem from the tracking ID in the GoogleAnalytics string
	 * resource, with advertising ID collection turned on.
	 */
	public ShareItem(Activity activity) {
		this.activity = activity;
        mGaInstance = GoogleAnalytics.getInstance(this.activity);
    	myTracker = mGaInstance.newTracker(this.activity.getResources().getString(R.string.GoogleAnalytics));
    	myTracker.enableAdvertisingIdCollection(true);	
	}
	
	/**
	 * With a null or empty image URL the dialog opens at once with no image. Otherwise the dialog
	 * waits until the download delegate fires.
	 */
	public void ShareDownloadImage(final String sText, final String sLink, final String strImage) {
		if (strImage == null || strImage.equalsIgnoreCase("")) {
			ShareItem mShareItem = ShareItem.this;
			mShareItem.Share(sText, sLink, null);
		}
		else {
			// A null ImageView is passed because only the downloaded bitmap is needed. Share is
			// called from inside the callback.
			DownloadImageTask imageDownloadTask = new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
				@Override
				public void imageDownloadFinished(ImageView imgView, Bitmap img) {
					ShareItem mShareItem = ShareItem.this;
					mShareItem.Share(sText, sLink, img);
				}
			} );
			imageDownloadTask.execute(strImage);
		}
	}
	
    /**
     * The shareLink string resource, when non-empty, wins over the sLink argument. The display
     * title falls back to app_name when sText is null and gets shareLinkPrefix in front. For
     * example, prefix "Listen:" and text "New Song" give "Listen: New Song".
     */
    public void Share(final String sText, final String sLink, final Bitmap img) {
		String shareLink = this.activity.getResources().getString(R.string.shareLink);
		//The global permalink setting takes priority over a custom permalink for this article
		if (shareLink == null || shareLink.equalsIgnoreCase("")) {
			shareLink = sLink;
		}
		// Stores the unprefixed text, and may store null. This is the value initShareIntent prints
		// on the composed image.
		sTitle = sText;
		String tempTitle = (sText == null) ? this.activity.getResources().getString(R.string.app_name) : sText; 
		String sPrefix = this.activity.getResources().getString(R.string.shareLinkPrefix);
		if (sPrefix != null && !sPrefix.equalsIgnoreCase("")) {
			tempTitle = sPrefix + " " + tempTitle;
		}
		// Final copies let the anonymous listener read them. Inside the listener, sTitle means
		// this prefixed local, not the field.
		final String sPermalink = shareLink;
		final String sTitle = tempTitle;
	    AlertDialog.Builder alert = new AlertDialog.Builder(activity); 
	    alert.setTitle("Share via");
		// The switch in the listener picks the branch by index, so this order must match its cases
		// 0 to 4.
		final String[] aOptions = {"Email", "Text Message", "Twitter", "Facebook", "Instagram"};
		alert.setItems(aOptions, new DialogInterface.OnClickListener() {  
	        @Override  
	        public void onClick(DialogInterface dialog, int id) {
		    		Log.v(getClass().getSimpleName(), "Share via: " + id);
		            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		            // The owner's Twitter handle is read fresh on each click, with an empty
		            // default. Only the Twitter branch uses it.
		            String sTwitter = preferences.getString("OWNER_TWITTER", "");
		    		switch(id) {
		    		case (0) : { // Email
		    			// With a caption template, "Now playing __CAPTION__" plus artist "A" and
		    			// song "B" gives "Now playing A - B". If either is missing, the title
		    			// takes the caption's place.
		    			String sHeadline = sTitle;
		    			if (customCaption!=null && !customCaption.equalsIgnoreCase("")) {
		    				sHeadline = customCaption;
		    				String sCaption = sTitle;
		    				if (sArtist!=null && !sArtist.equalsIgnoreCase("") && sSong!=null && !sSong.equalsIgnoreCase("")) {
		    					sCaption = sArtist + " - " + sSong;
		    				}
		    				sHeadline = sHeadline.replace("__CAPTION__", sCaption);
		    			}
		    			// With no image, a plain email goes out with the headline as subject and
		    			// the link as body. The message/rfc822 type narrows the chooser to email
		    			// apps.
		    			if (img == null) {
			    			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			    	        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
			    	        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sHeadline);
			    	        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sPermalink);
			    	        emailIntent.setType("message/rfc822");
			    	        activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));		    				
		    			}
		    			else {
		    				Bitmap shareImage = img;
		    		        // getIdentifier returns 0 when no drawable named share_template
		    		        // exists. shareImage then stays the raw downloaded bitmap.
		    		        int iShareTemplate = activity.getResources().getIdentifier("share_template", "drawable", activity.getPackageName());
		    		        if (iShareTemplate != 0) {
		    		        	Bitmap templateImage = BitmapFactory.decodeResource(activity.getResources(), iShareTemplate);
		    		        	int iWidth;
		    		        	int iHeight;
		    		        	int iShareX;
		    		        	int iShareY;
		    		        	// Both values come from string resources parsed as ints.
		    		        	// iDimensions is the longest side of the photo inside the
		    		        	// template, and iShareSize is the side of the square output.
		    		        	int iDimensions = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateImageDimensions));
		    		        	int iShareSize = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateSize));
		    		        	if (templateImage!=null) {
		    		        		// The longer side is set to iDimensions and the other side is
		    		        		// centred in the slot. For example, iDimensions 600 and a
		    		        		// 1200x800 photo give 600x400, with Y moved down by
		    		        		// (600-400)/2 = 100. A square photo takes the else branch with
		    		        		// no offset.
		    		        		if (img.getWidth()>img.getHeight()) {
		    		        			iWidth = iDimensions;
		    		        			iHeight = (int) ((float)iDimensions * ((float)img.getHeight()/(float)img.getWidth()));
		    		        			iShareX = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateX));
		    		        			iShareY = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateY)) + ((iDimensions - iHeight)/2);
		    		        		}
		    		        		else {
		    		        			iWidth = (int) ((float)iDimensions * ((float)img.getWidth()/(float)img.getHeight()));
		    		        			iHeight = iDimensions;
		    		        			iShareX = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateX)) + ((iDimensions - iWidth)/2);
		    		        			iShareY = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateY));
		    		        		}
		    		        		// The template is stretched to the full square without
		    		        		// filtering. It is drawn first so the photo lands on top of
		    		        		// it.
		    		        		templateImage = Bitmap.createScaledBitmap(templateImage, iShareSize, iShareSize, false);
			                	    Bitmap scaledImage = Bitmap.createScaledBitmap(img, iWidth, iHeight, false);
			                	    shareImage = Bitmap.createBitmap(iShareSize, iShareSize, Bitmap.Config.ARGB_8888);
			                	    Canvas combinedImage = new Canvas(shareImage);
			                	    combinedImage.drawBitmap(templateImage, 0, 0, null);		                	    
			                	    combinedImage.drawBitmap(scaledImage, iShareX,iShareY, null);
			                	    // Text is added only when sharePrintDetails is exactly "Y". It
			                	    // starts with a baseline 41 px below the photo's bottom edge,
			                	    // with 18 px side padding.
			                	    if (activity.getResources().getString(R.string.sharePrintDetails).equals("Y")) {
			                	    	String sSecColor = preferences.getString("OWNER_SECCOLOR", "");
			                	    	int iPadding = 18;
			                	    	Paint paint = new Paint();
			                	    	if (sArtist!=null && sSong!=null) {
				                	    	paint.setTextAlign(Paint.Align.CENTER);
				                	    	String textAllCaps = sArtist.toUpperCase(Locale.US);
				                	    	if (sSecColor != null && sSecColor.length()==6) {
				                	    		paint.setColor(Color.parseColor("#" + sSecColor));
				                	    	}
				                	    	// Sizes the text to fill the width inside the padding,
				                	    	// at most size 40.
				                	    	setTextSizeForWidth(paint, iShareSize - (iPadding*2), textAllCaps);
				                	    	combinedImage.drawText(textAllCaps, iShareSize/2, iShareY + iHeight + 41, paint);
				                	    	textAllCaps = sSong.toUpperCase(Locale.US);
				                	    	paint.setColor(Color.WHITE);
				                	    	setTextSizeForWidth(paint, iShareSize - (iPadding*2), textAllCaps);
				                	    	combinedImage.drawText(textAllCaps, iShareSize/2, iShareY + iHeight + 41 + 41, paint);
			                	    	}
			                	    	else {
			                	    		// With no artist and song, the title is wrapped into
			                	    		// at most two centred lines inside the box below the
			                	    		// photo. The size is fitted to twice the line width
			                	    		// because the text may span both lines.
			                	    		String textAllCaps = sTitle.toUpperCase(Locale.US);
			                	    		paint.setColor(Color.WHITE);
			                	    		RectF rect = new RectF(iPadding, iShareY + iHeight + 41, iShareSize - iPadding, iShareSize - iPadding);
			                	    		setTextSizeForWidth(paint, (iShareSize - (iPadding*2))*2, textAllCaps);
			                                TextPaint textPaint = new TextPaint(paint);
			                                StaticLayout sl = StaticLayout.Builder.obtain(textAllCaps, 0, textAllCaps.length(), textPaint, (int)rect.width())
			                                            .setAlignment(Layout.Alignment.ALIGN_CENTER)
			                                            .setMaxLines(2).setLineSpacing(1.0f, 1.0f).setIncludePad(false).build();
			                                // Save and translate so the layout draws at the box's
			                                // top-left. Restore afterwards so later drawing is not
			                                // shifted.
			                                combinedImage.save();
			                                combinedImage.translate(rect.left, rect.top);
			                                sl.draw(combinedImage);
			                                combinedImage.restore();
			                	    	}
			                	    }
		    		        	}
		    		        }
			                String strPicName = DEFAULT_SHARE_IMAGE_NAME;
			                // Deleting first means a stale image from an earlier share is never
			                // sent.
			                File file = new File (Environment.getExternalStorageDirectory() , strPicName);
			                if(file.exists()) {
			                    file.delete();
			                }
			                FileOutputStream out = null;
			                Uri uri = null;
			                try {
			                    out = new FileOutputStream(file);
			                    shareImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
			                    out.flush();
			                    // The URI is set only after compress and flush succeed. On any
			                    // exception it stays null and the email goes without an
			                    // attachment.
			                    uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + strPicName));
			                } catch (Exception e) {
			                    e.printStackTrace();
			                } finally {
			                    // Closing in finally releases the stream even when compress threw.
			                    try{
			                        if (out != null) {
			                            out.close();
			                        }
			                    } catch(IOException e) {
			                        e.printStackTrace();
			                    }
			                }
			                // Any failure to start the chooser is caught and only printed, so the
			                // analytics event below is still sent.
			                try {
				    			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				    	        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
				    			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sHeadline);
				    			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sPermalink);
				    			if (uri != null) {
				    				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);	                	
				    			}
				                emailIntent.setType("message/rfc822");
				                activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
			                } catch (Exception e) {
			                	e.printStackTrace();
			                }
		    			}
		    	        // Event category is the app name and action is "Share"; the label names
		    	        // the channel.
		    	        myTracker.send(new HitBuilders.EventBuilder()
        				.setCategory(activity.getResources().getString(R.string.app_name))
        				.setAction("Share").setLabel("Email").build());		    	        
		    	        break;
		    		} 
		    		case (1) : { // Text Message
		    			try {
		    				// A caption template replaces the whole body. Without one, the link is
		    				// added on a new line below the title, when a link exists.
		    				String sHeadline = sTitle;
		    	    			if (customCaption!=null && !customCaption.equalsIgnoreCase("")) {
		    	    				sHeadline = customCaption;
		    	    				String sCaption = sTitle;
		    	    				if (sArtist!=null && !sArtist.equalsIgnoreCase("") && sSong!=null && !sSong.equalsIgnoreCase("")) {
		    	    					sCaption = sArtist + " - " + sSong;
		    	    				}
		    	    				sHeadline = sHeadline.replace("__CAPTION__", sCaption);
		    	    			}
		    	    		else if (sPermalink != null && !sPermalink.equalsIgnoreCase(""))
		    	    				sHeadline += " \n" + sPermalink;
			    		    // The "sms:" URI with ACTION_SENDTO targets messaging apps, and the
			    		    // body goes in the "sms_body" extra. If no app can handle it,
			    		    // startActivity throws and the alert below is shown instead.
			    		    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
			    		    smsIntent.putExtra("sms_body", sHeadline);
			   	            activity.startActivity(smsIntent);
		    			}
		    			catch (Exception e) {
		    				AlertDialog.Builder builder;
		    				// API 21 and later get the Material light alert theme; older devices
		    				// use the default dialog theme.
		    				if (Build.VERSION.SDK_INT >= 21) {
		    					builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		    				}
		    				else {
		    					builder = new AlertDialog.Builder(activity);
		    				}
		    		           builder.setTitle("Send Message...")
		    		                  .setMessage("Unable to send a Text Message from this device.")
		    		                  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		                  public void onClick(DialogInterface dialog, int which) {
		    		                  }
		    		                  })
		    		                  .show();
		    			}
		    	        myTracker.send(new HitBuilders.EventBuilder()
        				.setCategory(activity.getResources().getString(R.string.app_name))
        				.setAction("Share").setLabel("Text Message").build());		    	        
		    	        break;
		    		} 
		    		case (2) : { // Share on Twitter
		    	        Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);
		    	        // The default tweet is title, link and "via @handle". For example, "Hello"
		    	        // with link "L" and handle "x" gives "Hello L via @x". An empty or
		    	        // "undefined" saved handle falls back to the twitter string resource.
		    	        String sTweet = sTitle;
		    	        	if (sPermalink!=null) {
		    	        		sTweet += " " + sPermalink;
		    	        	}
		    	        if (sTwitter==null || sTwitter.equalsIgnoreCase("") || sTwitter.equalsIgnoreCase("undefined")) {
		    	        	sTwitter = activity.getResources().getString(R.string.twitter);
		    	        }
		    	        if (sTwitter!=null && !sTwitter.equalsIgnoreCase("") && !sTwitter.equalsIgnoreCase("undefined")) {
		    	        	sTweet += " via @" + sTwitter;
		    	        }
		    	        Bitmap shareImage = img;
		    	        // A YouTube link drops the image, so the native share sends text only.
		    	        if (sPermalink!=null && sPermalink.contains("youtube.com")) {
		    	        	shareImage = null;
		    	        }
		    	        // A caption template replaces the whole tweet, link and handle included. A
		    	        // long caption is cut to maxCaption characters, ending in "..."; for
		    	        // example, with maxCaption 10, "Artist Name - Song" becomes "Artist ...".
		    	        if (customCaption!=null && !customCaption.equalsIgnoreCase("")) {
		    		        sTweet = customCaption;
		    				String sCaption = sTitle;
		    				if (sArtist!=null && !sArtist.equalsIgnoreCase("") && sSong!=null && !sSong.equalsIgnoreCase("")) {
		    					sCaption = sArtist + " - " + sSong;
		    				}
		    				if (sCaption.length() > maxCaption) {
		    					sCaption = sCaption.substring(0, maxCaption - 3);
		    					sCaption += "...";
		    				}
		    	        	sTweet = sTweet.replace("__CAPTION__", sCaption);
		    	        }
		    	    	// When shareNative is "N", the || short-circuits and initShareIntent is
		    	    	// never called. Otherwise the web share page opens only if no native app
		    	    	// took the share.
		    	    	if (activity.getResources().getString(R.string.shareNative).equalsIgnoreCase("N") ||  initShareIntent("twitter","", sTweet, shareImage) == false) {
		    	    		// The web fallback sends the title, not the composed tweet, as text.
		    	    		// Link and title are URL-encoded as UTF-8.
		    	    		String sURLTwitter = "http://twitter.com/share?count=horizontal&original_referer=http%3A%2F%2Fwww.sharesource.example%2F" + activity.getResources().getString(R.string.username) + "%2F";
		    	    	    try {
		    	    	    	if (sPermalink != null) sURLTwitter += "&url=" + URLEncoder.encode(sPermalink, "utf-8");
		    	    	    	sURLTwitter += "&text=" + URLEncoder.encode(sTitle, "utf-8");
		    	    	    } catch (UnsupportedEncodingException e) {
		    	    	    	e.printStackTrace();
		    	    	    }
		        				if (sTwitter!=null && !sTwitter.equalsIgnoreCase("")) {
		        					sURLTwitter += "&via=" + sTwitter;
		        				}
		            		Log.i(getClass().getSimpleName(), "No Twitter Intent.  Launch URL: " + sURLTwitter);
		    				Intent browserIntentTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse(sURLTwitter));
		    				activity.startActivity(browserIntentTwitter); 
		    	    	}
		    	        myTracker.send(new HitBuilders.EventBuilder()
        				.setCategory(activity.getResources().getString(R.string.app_name))
        				.setAction("Share").setLabel("Twitter").build());		    	        
		    	        break;
	                } 
		    		case (3) : { // Share on Facebook
		    	        // Any non-empty link drops the image, so Facebook gets the link as text
		    	        // rather than a picture.
		    	        Log.i(getClass().getSimpleName(), "Share Article on Facebook: " + sTitle + " /  URL: " + sPermalink);
		    	        Bitmap shareImage = img;
			    	        if (sPermalink != null && !sPermalink.equalsIgnoreCase("")) {
			    		        shareImage = null; // Share the link instead of the image when there is one
			    	        }
		    	        String sHeadline = sTitle;
		    	        if (customCaption!=null && !customCaption.equalsIgnoreCase("")) {
		    		        sHeadline = customCaption;
		    				String sCaption = sTitle;
		    				if (sArtist!=null && !sArtist.equalsIgnoreCase("") && sSong!=null && !sSong.equalsIgnoreCase("")) {
		    					sCaption = sArtist + " - " + sSong;
		    				}
		    	        	sHeadline = sHeadline.replace("__CAPTION__", sCaption);
		    	        }
		    	    	// The native app gets the headline and link on two lines. The browser
		    	    	// fallback opens the sharer page with the encoded link (empty when null)
		    	    	// and the title.
		    	    	if (activity.getResources().getString(R.string.shareNative).equalsIgnoreCase("N") ||  initShareIntent("facebook","", sHeadline + "\n" + sPermalink, shareImage) == false) {
		    				try {
		    		    		Intent browserIntentFB = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/sharer.php?u=" + URLEncoder.encode(sPermalink != null ? sPermalink : "", "utf-8") + "&t=" + URLEncoder.encode(sTitle, "utf-8")));
		    		    		activity.startActivity(browserIntentFB);
		    				} catch (UnsupportedEncodingException e) {
		    					e.printStackTrace();
		    				}
		    	    	}
		    	        myTracker.send(new HitBuilders.EventBuilder()
        				.setCategory(activity.getResources().getString(R.string.app_name))
        				.setAction("Share").setLabel("Facbeook").build());		    	        
		    	        break;
		    		} 
		    		case (4) : { // Instagram
		    			// Instagram needs an image. With none, only an alert is shown and no
		    			// analytics event is sent.
		    			if (img==null) {
		    				AlertDialog.Builder builder;
		    				if (Build.VERSION.SDK_INT >= 21) {
		    					builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		    				}
		    				else {
		    					builder = new AlertDialog.Builder(activity);
		    				}
		    		           builder.setTitle("No Image To Share")
		    		                  .setMessage("This post does not have an image associated with it.")
		    		                  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		                  public void onClick(DialogInterface dialog, int which) {
		    		                  }
		    		                  })
		    		                  .show();
		    			}
		    			else {
			    			String sHeadline = sTitle;
			    			if (customCaption!=null && !customCaption.equalsIgnoreCase("")) {
			    				sHeadline = customCaption;
			    				String sCaption = sTitle;
			    				if (sArtist!=null && !sArtist.equalsIgnoreCase("") && sSong!=null && !sSong.equalsIgnoreCase("")) {
			    					sCaption = sArtist + " - " + sSong;
			    				}
			    				sHeadline = sHeadline.replace("__CAPTION__", sCaption);
			    			}
                            Log.i(getClass().getSimpleName(), "Share Instagram: " + sHeadline);
                            // If no installed app matches "instagram", an alert is shown. The
                            // break leaves the switch before the analytics event.
                            if (!initShareIntent("instagram","", sHeadline, img)) {
			    				AlertDialog.Builder builder;
			    				if (Build.VERSION.SDK_INT >= 21) {
			    					builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
			    				}
			    				else {
			    					builder = new AlertDialog.Builder(activity);
			    				}
			    		           builder.setTitle("Instagram Not Available")
			    		                  .setMessage("Unable to share to Instagram from this device.")
			    		                  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    		                  public void onClick(DialogInterface dialog, int which) {
			    		                  }
			    		                  })
			    		                  .show();
			    		           break;
			    			}
			    	        myTracker.send(new HitBuilders.EventBuilder()
        					.setCategory(activity.getResources().getString(R.string.app_name))
        					.setAction("Share").setLabel("Instagram").build());		    	        
		        	}
		    	        break;
		    		}
		    		default: break;
		    		}
	        }
	    });  
	    alert.show();
    }
    
    /**
     * Lists the activities that accept an image/jpeg ACTION_SEND, then hands the share to the
     * first one whose lower-cased package or class name contains type. That is why callers pass
     * lower-case types. It returns whether a match was found and its chooser started, so callers
     * know when to fall back.
     */
    private boolean initShareIntent(String type, String sSubject, String sText, Bitmap img) {
        boolean found = false;
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/jpeg");
 
        // gets the list of intents that can be loaded.
        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(share, 0);
 
        // An empty list leaves found false, so the caller falls back.
        if (!resInfo.isEmpty()){
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase(Locale.ENGLISH).contains(type) || 
                        info.activityInfo.name.toLowerCase(Locale.ENGLISH).contains(type) ) {
                    found = true;
                    String sPackageName = info.activityInfo.packageName;
            		Log.v(getClass().getSimpleName(), "Share to Package: " + sPackageName);
                    // Without an image the type changes to text/plain after the query. setPackage
                    // limits the chooser to the matched app.
                    if (img == null) {
                    	
                    	share.setType("text/plain");
           	        	share.putExtra(Intent.EXTRA_SUBJECT, sSubject);
           		    	share.putExtra(Intent.EXTRA_TEXT, sText);
           	        	share.setPackage(sPackageName);            
           	            activity.startActivity(Intent.createChooser(share, "Share via"));
           	            break;
                    }
                    else {
                		// Composes the template image the same way as the email branch. Here the
                		// preferences are read directly, because this method is outside the dialog
                		// listener.
                		Bitmap shareImage = img;
		    	        int iShareTemplate = activity.getResources().getIdentifier("share_template", "drawable", activity.getPackageName());
		    	        if (iShareTemplate != 0) {
		    	        	Bitmap templateImage = BitmapFactory.decodeResource(activity.getResources(), iShareTemplate);
		    	        	int iWidth;
		    	        	int iHeight;
		    	        	int iShareX;
		    	        	int iShareY;
		    	        	int iDimensions = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateImageDimensions));
		    	        	int iShareSize = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateSize));
		    	        	if (templateImage!=null) {
		    	        		if (img.getWidth()>img.getHeight()) {
		    	        			iWidth = iDimensions;
		    	        			iHeight = (int) ((float)iDimensions * ((float)img.getHeight()/(float)img.getWidth()));
		    	        			iShareX = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateX));
		    	        			iShareY = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateY)) + ((iDimensions - iHeight)/2);
		    	        		}
		    	        		else {
		    	        			iWidth = (int) ((float)iDimensions * ((float)img.getWidth()/(float)img.getHeight()));
		    	        			iHeight = iDimensions;
		    	        			iShareX = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateX)) + ((iDimensions - iWidth)/2);
		    	        			iShareY = Integer.valueOf(activity.getResources().getString(R.string.shareTemplateY));
		    	        		}
		    	        		templateImage = Bitmap.createScaledBitmap(templateImage, iShareSize, iShareSize, false);
	                	    	Bitmap scaledImage = Bitmap.createScaledBitmap(img, iWidth, iHeight, false);
	                	    	shareImage = Bitmap.createBitmap(iShareSize, iShareSize, Bitmap.Config.ARGB_8888);
	                	    	Canvas combinedImage = new Canvas(shareImage);
	                	    	combinedImage.drawBitmap(templateImage, 0, 0, null);		                	    
	                	    	combinedImage.drawBitmap(scaledImage, iShareX,iShareY, null);
	                	    	if (activity.getResources().getString(R.string.sharePrintDetails).equals("Y")) {
	                	    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
	                	    		String sSecColor = preferences.getString("OWNER_SECCOLOR", "");
	                	    		int iPadding = 18;
	                	    		Paint paint = new Paint();
	                	    		if (sArtist!=null && sSong!=null) {
	                	    			paint.setTextAlign(Paint.Align.CENTER);
	                	    			String textAllCaps = sArtist.toUpperCase(Locale.US);
	                	    			if (sSecColor != null && sSecColor.length()==6) {
	                	    				paint.setColor(Color.parseColor("#" + sSecColor));
	                	    			}
	                	    			setTextSizeForWidth(paint, iShareSize - (iPadding*2), textAllCaps);
	                	    			combinedImage.drawText(textAllCaps, iShareSize/2, iShareY + iHeight + 41, paint);
	                	    			textAllCaps = sSong.toUpperCase(Locale.US);
	                	    			paint.setColor(Color.WHITE);
	                	    			setTextSizeForWidth(paint, iShareSize - (iPadding*2), textAllCaps);
	                	    			combinedImage.drawText(textAllCaps, iShareSize/2, iShareY + iHeight + 41 + 41, paint);
	                	    		}
	                	    		else {
	                	    			// This reads the field, meaning the raw text given to
	                	    			// Share, without the prefix or app-name fallback.
	                	    			String textAllCaps = sTitle.toUpperCase(Locale.US);
	                	    			paint.setColor(Color.WHITE);
	                	    			RectF rect = new RectF(iPadding, iShareY + iHeight + 41, iShareSize - iPadding, iShareSize - iPadding);
	                	    			setTextSizeForWidth(paint, (iShareSize - (iPadding*2))*2, textAllCaps);
                                        TextPaint textPaint = new TextPaint(paint);
                                        StaticLayout sl = StaticLayout.Builder.obtain(textAllCaps, 0, textAllCaps.length(), textPaint, (int)rect.width())
                                                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                                                    .setMaxLines(2).setLineSpacing(1.0f, 1.0f).setIncludePad(false).build();
	                	    			combinedImage.save();
                                        combinedImage.translate(rect.left, rect.top);
                                        sl.draw(combinedImage);
                                        combinedImage.restore();
	                	    		}
	                	    	}
		    	        	}
		    	        }
	                    // Writes to the same fixed file as the email path, replacing any image
	                    // left from an earlier share.
	                    String strPicName = DEFAULT_SHARE_IMAGE_NAME;
	                    File file = new File (Environment.getExternalStorageDirectory() , strPicName);
	                    if(file.exists()) {
	                        file.delete();
	                    }
	                    FileOutputStream out = null;
	                    Uri uri = null;
	                    try {
	                        out = new FileOutputStream(file);
	                        shareImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
	                        out.flush();
	                        uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + strPicName));
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    } finally {
	                        try{
	                            if (out != null){
	                                out.close();
	                            }
	                        } catch(IOException e){
	                            e.printStackTrace();
	                        }
	                    }
	                    try {
	        	        	share.putExtra(Intent.EXTRA_SUBJECT, sSubject);
	        		    	share.putExtra(Intent.EXTRA_TEXT, sText);
	    	    	        share.setPackage(sPackageName);
			    			// If writing the image failed, the share still goes out as plain text
			    			// to the matched app.
			    			if(uri!=null){
			    				share.putExtra(Intent.EXTRA_STREAM, uri);
			    				share.setType("image/*");
			    			}
			    			else {
			    				share.setType("text/plain");
			    			}
				        	activity.startActivity(Intent.createChooser(share, "Share to"));		                	
	                    } catch (Exception e) {
	                    	e.printStackTrace();
	                    	// A failed start resets found, so the caller opens the browser
	                    	// fallback or shows its alert.
	                    	found = false;
	                    }		                
	                    // Only the first matching entry is ever tried, whether or not its start
	                    // succeeded.
	                    break;
                    }
                }
            }
        }
        return found;
    }
    
    /**
     * Measures the text at size 48, then scales linearly so it fills desiredWidth, capped at 40.
     * For example, text 480 px wide at 48 with a width of 1128 gives 48*1128/480 = 112.8, capped
     * to 40. A width of 564 for 2400 px of text gives 11.28. Empty text measures 0, so the float
     * division gives infinity, which is then capped to 40.
     */
    private static void setTextSizeForWidth(Paint paint, float desiredWidth,
            String text) {

        // Measure at a fixed test size, then scale to the desired width (capped at 40).
        final float testTextSize = 48f;
        paint.setTextSize(testTextSize);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float desiredTextSize = testTextSize * desiredWidth / paint.measureText(text);
        if (desiredTextSize > 40) {
            desiredTextSize = 40;
        }
        paint.setTextSize(desiredTextSize);
    }

    /**
     * Read when the user picks a channel, so call this before that choice for it to take effect.
     */
    public void setArtist(String sArtist) {
    	this.sArtist = sArtist;
    }
    
    /**
     * Paired with the artist. Both must be non-empty for the "artist - song" caption, and both
     * non-null for the two-line image text.
     */
    public void setSong(String sSong) {
    	this.sSong = sSong;
    }
    
    /**
     * An empty, null or non-numeric max length gives 50. For example, "abc" throws
     * NumberFormatException and is caught, and "30" gives 30.
     */
    public void setCustomCaption(String customCaption, String customCaptionMaxLength) {
    	this.customCaption = customCaption;
    	try {
	    	if (customCaptionMaxLength!=null && !customCaptionMaxLength.equalsIgnoreCase("")) {
				maxCaption = Integer.parseInt(customCaptionMaxLength);
				if (Float.isNaN(maxCaption)) {
					maxCaption = 50;
				}
			}
			else {
				maxCaption = 50;
			}
    	}
    	catch (Exception e) {
    		maxCaption = 50;
    		e.printStackTrace();
    	}
    }    
}
