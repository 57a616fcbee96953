/*
 * Fetches an XML feed on a background thread, turns each item element into a map of tag and
 * attribute names to text, then checks the first item's dates against the current time.
 * doInBackground reads the whole response into a string and hands it to parseXML. onPostExecute
 * passes the resulting list to setFeedItems, which calls the delegate only when the presale window
 * is open and the event has not ended. The static helpers re-check a stored item map on their own,
 * using the same date pattern. Failures at any stage are caught and printed rather than thrown.
 */
package com.lorrolor.liveevent;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LiveEventTask extends AsyncTask<String, Void, List<Map<String, String>>> {

	// Constants
	private static final int PRESALE_DAYS = 30;

	/**
	 * Callback that receives the first feed item once its presale window is open and its end time,
	 * if any, has not passed.
	 */
	public interface LiveEventDelegate {
		public abstract void retrieveIAP(Map<String, String> item);
	}

	private LiveEventDelegate delegate;

	public LiveEventTask(LiveEventDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Applied separately to connecting and to each read, converted to milliseconds, so 20 seconds
	 * becomes 20000.
	 */
	private static final int timeoutSeconds = 20;

	@SuppressWarnings("resource")
	@Override
	protected List<Map<String, String>> doInBackground(String... params) {
		// Only the first parameter is used. A malformed URL throws inside the try, so the task
		// returns null.
		String rssURL = params[0];
		List<Map<String, String>> items = null;

		String feedStr = "";
		InputStream inStream = null;
		Log.v(this.getClass().getSimpleName(), "Live Event: Checking Server");

		try {
			URL url = new URL(rssURL);

			URLConnection con = url.openConnection();
			con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
			con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));

			inStream = con.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(inStream));

			String str;
			// Each line is re-joined with a newline, so the parser sees normalized line endings.
			while ((str = in.readLine()) != null)
				feedStr += str + "\n";
			in.close();

			Log.v(this.getClass().getSimpleName(), "Live Event: Received Response (" + feedStr.length() + ")");
			items = parseXML(feedStr);
		} catch (Exception e) {
			// Any network or parse failure leaves items null, which setFeedItems reports as no
			// items found.
			e.printStackTrace();
		} finally {
			// Closes the underlying stream even when reading failed before in.close() was reached.
			try {
				if (inStream != null)
					inStream.close();
			} catch (IOException e) {
			}
		}
		return items;
	}

	@Override
	protected void onPostExecute(List<Map<String, String>> items) {
		setFeedItems(items);
	}

	private List<Map<String, String>> parseXML(String feedStr) throws XmlPullParserException, IOException {
		List<Map<String, String>> items = null;
		Map<String, String> currentItem = null;

		XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = pullParserFactory.newPullParser();
		// With namespaces off, a prefixed tag keeps its prefix in the name it is stored under.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(feedStr));

		// The first event is START_DOCUMENT, so items and userList are created on the first pass
		// of the loop.
		int eventType = parser.getEventType();
		String name = "";
		String lastName = "";
		Map<String, String> userList = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			// getName returns null for text events, so name is null whenever a TEXT case runs.
			name = parser.getName();
			switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					items = new ArrayList<Map<String, String>>();
					userList = new HashMap<String, String>();
					break;
				case XmlPullParser.START_TAG:
					// Attributes of every tag nested inside an item are stored as "tag:attribute".
					// The item tag's own attributes are skipped because currentItem is still null
					// when it opens.
					if (currentItem != null) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String attrib = parser.getAttributeName(i);
							String value = parser.getAttributeValue(null, attrib);
							currentItem.put(name + ":" + attrib, value);
						}
					} else {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
						}
					}

					if (name.equalsIgnoreCase("item")) {
						// A nested item tag keeps the map that is already open, and the first
						// closing item tag ends it.
						if (currentItem == null) {
							currentItem = new HashMap<String, String>();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (name.equalsIgnoreCase("item") && currentItem != null) {
						if (items != null) {
							// Items without non-empty id text are dropped. The map is reset either
							// way so the next item starts fresh.
							if (currentItem.get("id") != null && !currentItem.get("id").equalsIgnoreCase("")) {
								items.add(currentItem);
							}
						}
						currentItem = null;
					}
					break;
				case XmlPullParser.TEXT:
					// Element values arrive as TEXT; store them in the current
					// item under the name of the preceding tag
					if (lastName != null && currentItem != null && !parser.isWhitespace()) {
						currentItem.put(lastName, parser.getText());
					}

					// Feed-level tags outside of any item, kept for reference
					if (currentItem == null && userList.get(lastName) == null) {
						// Only the first non-whitespace text seen for a given tag name outside
						// items is kept.
						try {
							if (!parser.isWhitespace()) {
								Log.i(this.getClass().getSimpleName(), "Tag Name: " + lastName + " = " + parser.getText());
								userList.put(lastName, parser.getText());
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				default:
					break;
			}
			// Text is keyed by the event just before it. After a start tag that is the tag's name,
			// and after a text event it becomes null.
			lastName = name;
			eventType = parser.next();
		}

		return items;
	}

	/**
	 * Runs on the UI thread through onPostExecute, so the delegate is called there.
	 */
	private void setFeedItems(List<Map<String, String>> items) {
		if (items == null) {
			Log.v(this.getClass().getSimpleName(), "Live Event: No Items Found");
		} else {
			try {
				int numItems = items.size();
				if (numItems > 0) {
					// Grab current date/time for comparison
					boolean bLiveEvent = false;
					Date dtNow = new Date();
					Date dtStart = null;
					Date dtEnd = null;
					Date dtPresale = null;

					// Get first item from feed, more than one live event is not currently supported
					Map<String, String> item = items.get(0);
					String sEventStart = item.get("event_start");
					String sEventEnd = item.get("event_end");
					
					// Debug: Display item name
					Log.v(this.getClass().getSimpleName(), "Live Event: Event Found (" + item.get("id") + ")");

					if (sEventStart != null && !sEventStart.equalsIgnoreCase("")) {
						// Expects weekday, day, month abbreviation, year, 24-hour time and zone.
						// Without an explicit locale, the day and month names must match the
						// device's default locale. Non-lenient parsing rejects out-of-range
						// fields.
						SimpleDateFormat dateFormatLong = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
						dateFormatLong.setLenient(false);
						Log.v(this.getClass().getSimpleName(), "Live Event Start Time: " + sEventStart);

						try {
							dtStart = dateFormatLong.parse(sEventStart);
							
							// Calculate presale start, PRESALE_DAYS prior to start date
							Calendar c = Calendar.getInstance();
							c.setTime(dtStart);
							// Moves the start back 30 days. An event 40 days away has its presale
							// 10 days away and is not live. An event 20 days away opened its
							// presale 10 days ago and is live.
							c.add(Calendar.DATE, -PRESALE_DAYS);
							dtPresale = c.getTime();
							
							// Debug: Display Dates
							Log.v(this.getClass().getSimpleName(), "Presale (Date): " + dtPresale);
							Log.v(this.getClass().getSimpleName(), "Start (Date): " + dtStart);
							
							// Check if Presale for an event has begun
							if (dtPresale.before(dtNow)) {
								bLiveEvent = true;
								Log.v(this.getClass().getSimpleName(), "Presale for Live Event has STARTED");
							} else {
								bLiveEvent = false;
							}
							
							// Check whether event has ended
							if (bLiveEvent) {
								// With no end time, the event stays live indefinitely once its
								// presale opens.
								if (sEventEnd != null && !sEventEnd.equalsIgnoreCase("")) {
									Log.v(this.getClass().getSimpleName(), "Live Event End Time: " + sEventEnd); 
									// If the end time fails to parse, the exception skips the
									// ended check and bLiveEvent stays true.
									dtEnd = dateFormatLong.parse(sEventEnd);
									if (dtNow.after(dtEnd)) {
										bLiveEvent = false;
										Log.v(this.getClass().getSimpleName(), "Live Event has ENDED");
									}
								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					if (bLiveEvent) {
						// Found Live Event
						Log.v(this.getClass().getSimpleName(), "Call Delegate to RetrieveIAP");
						// A null delegate skips the callback without error.
						if (delegate != null)
							delegate.retrieveIAP(item);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike setFeedItems, this compares against the real start rather than the presale date. A
	 * missing or unparseable start throws inside the try, so the result is false. An unparseable
	 * end is caught after bLiveEvent was set, so the result stays true.
	 */
	public static boolean isEventLive (Map<String, String> item) {
		boolean bLiveEvent = false;
		try {
			Date dtNow = new Date();
			String sEventStart = item.get("event_start");
			String sEventEnd = item.get("event_end");

			SimpleDateFormat dateFormatLong = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
			dateFormatLong.setLenient(false);

			Date dtStart = dateFormatLong.parse(sEventStart);
			// Check if Event has started
			if (dtStart.before(dtNow))
				bLiveEvent = true;
			// Check whether event has ended
			if (bLiveEvent) {
				if (sEventEnd != null && !sEventEnd.equalsIgnoreCase("")) {
					Date dtEnd = dateFormatLong.parse(sEventEnd);
					if (dtNow.after(dtEnd))
						bLiveEvent = false;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.i("LiveEventTask", "isEventLive = " + bLiveEvent);
		return bLiveEvent;
	}

	/**
	 * A missing or unparseable start is caught and reported as not started.
	 */
	public static boolean hasEventStarted (Map<String, String> item) {
		boolean bStarted = false;
		try {
			Date dtNow = new Date();
			String sEventStart = item.get("event_start");

			SimpleDateFormat dateFormatLong = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
			dateFormatLong.setLenient(false);

			Date dtStart = dateFormatLong.parse(sEventStart);
			// Check if Event has started
			if (dtStart.before(dtNow))
				bStarted = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.i("LiveEventTask", "hasEventStarted = " + bStarted);
		return bStarted;
	}

	/**
	 * A missing, empty or unparseable end time all yield false.
	 */
	public static boolean hasEventEnded (Map<String, String> item) {
		boolean hasEventEnded = false;
		try {
			Date dtNow = new Date();
			String sEventEnd = item.get("event_end");

			SimpleDateFormat dateFormatLong = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
			dateFormatLong.setLenient(false);

			if (sEventEnd != null && !sEventEnd.equalsIgnoreCase("")) {
				Date dtEnd = dateFormatLong.parse(sEventEnd);
				if (dtNow.after(dtEnd))
					hasEventEnded = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.i("LiveEventTask", "hasEventEnded = " + hasEventEnded);
		return hasEventEnded;
	}

}
