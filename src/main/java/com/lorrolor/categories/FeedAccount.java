/*
 * Holds app-wide state in one instance created when the class loads: the current item's id and
 * name, parallel arrays of item ids, titles and pictures, the selected index, a bitmap cache keyed
 * by link, and a base context and crash intent. Other classes write through setters and read
 * through getters. The getters return the stored fields themselves, so arrays and lists handed out
 * are the same objects held here.
 */
package com.lorrolor.categories;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedAccount {
    // User/Feed Info
    private static FeedAccount ourInstance = new FeedAccount();
    private String saveFileDir;
    private String itemID = "";
    private String itemName = "";
    /**
     * Has no eviction: each bitmap stays referenced until another is cached under the same link.
     */
    private HashMap<String, Bitmap> imageCacheMap = new HashMap<>();

    // Categories Selections Cache
    private List<Map<String, String>> feedItems;
    private String[] itemIDArray = null;
    private String[] titleArray;
    private String[] picArray;
    /**
     * -1 means nothing is selected yet; BlogsActivity adds this value to tab positions to find
     * items.
     */
    private int selectionIndex = -1;
    private int iItemInView;
    private boolean firstLoad = true;
    private Context baseContext;
    private PendingIntent crashIntent;

    public static FeedAccount getInstance() {
        return ourInstance;
    }

    private FeedAccount() {
    }

    public void cacheImage(String strLink, Bitmap bmImage) {
        imageCacheMap.put(strLink, bmImage);
    }

    /**
     * Returns null for a link that was never cached.
     */
    public Bitmap getImage(String strLink) {
        return imageCacheMap.get(strLink);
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

    public String[] getTitleArray() {
        return titleArray;
    }

    public String[] getPicArray() {
        return picArray;
    }

    public List<Map<String, String>> getFeedItems() {
        return feedItems;
    }

    public int getSelectionIndex() { return selectionIndex; }

    public int getItemInView() {
        return iItemInView;
    }

    public boolean getFirstLoad () { return firstLoad; }

    public Context getBaseContext () {
        return baseContext;
    }

    public PendingIntent getCrashIntent () {
        return crashIntent;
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

    public void setSelectionIndex(int selectionIndex) {
        this.selectionIndex = selectionIndex;
    }

    public void setItemInView(int itemInView) {
        this.iItemInView = itemInView;
    }

    public void setItemIDArray(String[] itemIDArray) {
        this.itemIDArray = itemIDArray;
    }

    public void setTitleArray(String[] titleArray) {
        this.titleArray = titleArray;
    }

    public void setPicArray(String[] picArray) {
        this.picArray = picArray;
    }

    public void setFirstLoad (boolean firstLoad) { this.firstLoad = firstLoad; }

    public void setBaseContext (Context baseContext) { this.baseContext = baseContext; }

    public void setCrashIntent (PendingIntent pendingIntent) {
        this.crashIntent = pendingIntent;
    }
}
