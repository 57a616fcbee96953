/*
 * Loads a bitmap from a URL off the UI thread, then hands it to an ImageView and an optional
 * delegate on the UI thread. If TwitterAPI.getImage returns a bitmap for the same URL, that bitmap
 * is used without downloading; a freshly downloaded one is stored with TwitterAPI.cacheImage.
 */
package com.lorrolor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lorrolor.twitter.TwitterAPI;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
{
    private ImageView bmImage;
    private DownloadImageDelegate delegate;

    public DownloadImageTask(ImageView bmImage)
    {
        this.bmImage = bmImage;
    }
    public DownloadImageTask(ImageView bmImage, DownloadImageDelegate delegate)
    {
        this.bmImage = bmImage;
        this.delegate = delegate;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {

        Bitmap mIcon11 = null;
        String urldisplay = urls[0];
        // Only the first URL is used. A null or empty one gives a null result without any network
        // access.
        if ((urldisplay != null) && (!urldisplay.equalsIgnoreCase("")))
        {
            Bitmap imgCache = TwitterAPI.getImage(urldisplay);
            if (imgCache != null)
            {
                mIcon11 = imgCache;
            }
            else
            {
                // An out-of-memory error or any other exception returns null early, so a failed
                // download never reaches cacheImage.
                try (InputStream in = new URL(urldisplay).openStream()) {
                    mIcon11 = BitmapFactory.decodeStream(in);
                }
                catch (OutOfMemoryError E)
                {
                    E.printStackTrace();
                    return mIcon11;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return mIcon11;
                }
                TwitterAPI.cacheImage(urldisplay, mIcon11);
            }
        }
        return mIcon11;
    }

    /**
     * Runs on the UI thread. The delegate is called before the bitmap is set, and a null result
     * leaves the image unchanged; the spinner is hidden in either case.
     */
    protected void onPostExecute(Bitmap result)
    {
        if (bmImage == null)
        {
            if (delegate != null)
            {
                delegate.imageDownloadFinished(null, result);
            }
        }
        else
        {
            if (delegate != null)
                delegate.imageDownloadFinished(bmImage, result);
            if ((result != null))
            {
                bmImage.setImageBitmap(result);
            }

            // If the delegate has removed the image from its layout, getParent returns null and
            // the spinner step is skipped.
            View vw = (View)bmImage.getParent();
            if (vw != null)
            {
                ProgressBar spinner = (ProgressBar)vw.findViewById(R.id.progressBar);
                if (spinner != null)
                    spinner.setVisibility(View.INVISIBLE);
            }
        }
    }

    public interface DownloadImageDelegate
    {
        void imageDownloadFinished(ImageView bmImage, Bitmap bitmap);
    }

}
