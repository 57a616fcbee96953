/*
 * Holds the loaded feed in one eagerly created shared instance. It keeps parallel arrays of ids,
 * titles, descriptions, links, dates and picture URLs, along with the item list, several positions
 * and an in-memory bitmap cache keyed by URL. Screens read the arrays at getItemInView, so whoever
 * sets the arrays and that index must keep the index inside them. Getters and setters pass the
 * stored references straight through, with no copying or checks.
 */
package com.lorrolor;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedAccount {

    /**
     * Created when the class loads, so getInstance never returns null. No field is guarded by any
     * locking.
     */
    private static FeedAccount ourInstance = new FeedAccount();
    private String saveFileDir;
    private String itemID = "";
    private String itemName = "";
    private String[] itemIDArray = null;
    private String[] descriptionArray;
    private String[] titleArray;
    private String[] linkArray;
    private String[] dateArray;
    private String[] picArray;
    /**
     * Static, unlike the other fields, and reached only through the static accessors below; both
     * start as empty strings.
     */
    private static String sHeaderDate = "";
    private static String sHeaderURL = "";
    private List<Map<String, String>> feedItems;
    /**
     * Starts at -1 until setSelectionIndex is called, while iItemInView and currentIndex start at
     * 0.
     */
    private int selectionIndex = -1;
    private int iItemInView;
    private boolean firstLoad = true;
    private Context baseContext;
    private PendingIntent crashIntent;
    /**
     * Keyed by URL. cacheImage overwrites any earlier entry for the same URL, and nothing in this
     * class removes entries, so the bitmaps stay as long as the static instance does.
     */
    private HashMap<String, Bitmap> imageCacheMap = new HashMap<String, Bitmap>();
    private String blogTitle;
    private int currentIndex;

    private FeedAccount() {}

    public static void setHeaderDate(String sDate)
    {
        sHeaderDate = sDate;
    }
    public static String getHeaderDate()
    {
        return sHeaderDate;
    }

    public static void setHeaderURL(String sURL)
    {
        sHeaderURL = sURL;
    }
    public static String getHeaderURL()
    {
        return sHeaderURL;
    }

    public static FeedAccount getInstance() {
        return ourInstance;
    }

    public void cacheImage(String url, Bitmap bm)
    {
        imageCacheMap.put(url, bm);
    }

    /**
     * Returns null for a URL that was never cached, which callers must treat as a miss.
     */
    public Bitmap getImage(String url)
    {
        return imageCacheMap.get(url);
    }

    public String getSaveFileDir() {
        return saveFileDir;
    }
    public String getItemID() {
        return itemID;
    }
    public String getItemName() {
        return itemName;
    }
    public String[] getItemIDArray() {
        return itemIDArray;
    }
    public String[] getDescriptionArray() {
        return descriptionArray;
    }
    /**
     * Returns the stored array itself, so any change a caller makes to it is seen by every other
     * reader.
     */
    public String[] getTitleArray() {
        return titleArray;
    }
    public String[] getLinkArray() {
        return linkArray;
    }
    public String[] getDateArray() {
        return dateArray;
    }
    public String[] getPicArray() {
        return picArray;
    }
    public List<Map<String, String>> getFeedItems() {
        return feedItems;
    }
    public int getSelectionIndex(){return selectionIndex;}
    /**
     * The index every screen uses into the parallel arrays; nothing in this class checks it
     * against their lengths.
     */
    public int getItemInView(){return iItemInView;}
    public boolean getFirstLoad(){return firstLoad;}
    public Context getBaseContext(){return baseContext;}
    public PendingIntent getCrashIntent(){return crashIntent;}
    public String getBlogTitle()
    {
        return blogTitle;
    }
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setSaveFileDir(String saveFileDir) {
        this.saveFileDir = saveFileDir;
    }
    public void setItemID(String itemID) {
        this.itemID = itemID;
    }
    public void setItemName(String itemName) {
        this.itemName = itemName;
    }
    public void setFeedItems(List<Map<String, String>> feedItems) {
        this.feedItems = feedItems;
    }
    public void setSelectionIndex(int selectionIndex){this.selectionIndex = selectionIndex;}
    public void setItemInView(int iItemInView){this.iItemInView = iItemInView;}
    public void setItemIDArray(String[] itemIDArray) {
        this.itemIDArray = itemIDArray;
    }
    public void setDescriptionArray(String[] descriptionArray) {
        this.descriptionArray = descriptionArray;
    }
    public void setTitleArray(String[] titleArray) {
        this.titleArray = titleArray;
    }
    public void setLinkArray(String[] linkArray) {
        this.linkArray = linkArray;
    }
    public void setDateArray(String[] dateArray) {
        this.dateArray = dateArray;
    }
    public void setPicArray(String[] picArray) {
        this.picArray = picArray;
    }
    public void setFirstLoad(boolean first){firstLoad = first;}
    public void setBaseContext(Context c){baseContext = c;}
    public void setCrashIntent(PendingIntent i){crashIntent = i;}
    public void setBlogTitle(String blogTitle)
    {
        this.blogTitle = blogTitle;
    }
    public void setCurrentIndex(int currentIndex)
    {
        this.currentIndex = currentIndex;
    }
}
