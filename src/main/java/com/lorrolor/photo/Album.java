/*
 * Holds one album's metadata and its photos, with Photo as the nested record for each image.
 * Albums and photos both sort by date-time strings parsed as integers. defaultPhoto finds the
 * photo whose ID matches albumDefaultImageID.
 */
package com.lorrolor.photo;

import java.util.ArrayList;
import java.util.List;

public class Album implements Comparable<Album>
{
	public String albumName = "";
	public String albumID = "";
	public String albumDesc = "";
	public String albumDateTime = "";
	public String albumDefaultImageID = "";
	public List<Photo> photoList = new ArrayList<Photo>();
	/**
	 * Does a case-insensitive linear search. It returns null when albumDefaultImageID is empty or
	 * no photo ID matches, so callers must handle null.
	 */
	public Photo defaultPhoto()
	{
		if (albumDefaultImageID.length() > 0)
		{
			for(Photo p : photoList)
			{
				if (p.photoID.equalsIgnoreCase(albumDefaultImageID))
				{
					return p;
				}
			}
		}
		return null;
	}
	@Override
	public int compareTo(Album another) 
	{
		// Both albumDateTime values must be integer strings; the default empty string makes
		// parseInt throw NumberFormatException.
		int iDate1 = Integer.parseInt(this.albumDateTime);
		int iDate2 = Integer.parseInt(another.albumDateTime);
		return iDate1 - iDate2;
	}
	
	public static class Photo implements Comparable<Photo>
	{
		public String photoID;
		public String photoURL;
		public String photoTitle;
		public String photoDateTime;
		public String photoDir;
		public boolean instagramPhoto = false;
		public String getFullPhotoURL()
		{
			// When instagramPhoto is set, photoURL is already a full address and is returned
			// unchanged. Otherwise it is a base name joined with photoDir and a ".jpg" suffix.
			return (instagramPhoto ? photoURL : "http://www.photohost.example/images/" + photoDir + "/" + photoURL +  ".jpg");
		}
		public String getThumbURL()
		{
			// Follows the same rule with a "-s.jpg" suffix; for a flagged photo this returns the
			// same URL as getFullPhotoURL.
			return (instagramPhoto ? photoURL : "http://www.photohost.example/images/" + photoDir + "/" + photoURL +  "-s.jpg");
		}
		@Override
		public int compareTo(Photo another) 
		{
			int compareResult = 0;
			// Dates are compared only when both are non-null. Otherwise photoIDs are compared as
			// strings, so "10" sorts before "9".
			if (this.photoDateTime != null && another.photoDateTime != null)
			{
				int iDate1 = Integer.parseInt(this.photoDateTime);
				int iDate2 = Integer.parseInt(another.photoDateTime);
				compareResult = iDate1 - iDate2;
			}
			else
			{
				compareResult = this.photoID.compareTo(another.photoID);  
			}
			return compareResult;
		}
	}
}
