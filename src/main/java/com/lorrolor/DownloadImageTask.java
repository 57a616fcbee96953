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
    private ImageView imageView;
    private DownloadImageDelegate delegate;

    public DownloadImageTask(ImageView imageView)
    {
        this.imageView = imageView;
    }
    public DownloadImageTask(ImageView imageView, DownloadImageDelegate delegate)
    {
        this.imageView = imageView;
        this.delegate = delegate;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {

        Bitmap bitmap = null;
        String urldisplay = urls[0];
        // Only the first URL is used. A null or empty one gives a null result without any network
        // access.
        if ((urldisplay != null) && (!urldisplay.equalsIgnoreCase("")))
        {
            Bitmap imgCache = TwitterAPI.getImage(urldisplay);
            if (imgCache != null)
            {
                bitmap = imgCache;
            }
            else
            {
                // An out-of-memory error or any other exception returns null early, so a failed
                // download never reaches cacheImage.
                try (InputStream in = new URL(urldisplay).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                catch (OutOfMemoryError E)
                {
                    E.printStackTrace();
                    return bitmap;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return bitmap;
                }
                TwitterAPI.cacheImage(urldisplay, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Runs on the UI thread. The delegate is called before the bitmap is set, and a null result
     * leaves the image unchanged; the spinner is hidden in either case.
     */
    protected void onPostExecute(Bitmap result)
    {
        if (imageView == null)
        {
            if (delegate != null)
            {
                delegate.imageDownloadFinished(null, result);
            }
        }
        else
        {
            if (delegate != null)
                delegate.imageDownloadFinished(imageView, result);
            if ((result != null))
            {
                imageView.setImageBitmap(result);
            }

            // If the delegate has removed the image from its layout, getParent returns null and
            // the spinner step is skipped.
            View vw = (View)imageView.getParent();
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
        void imageDownloadFinished(ImageView imageView, Bitmap bitmap);
    }

}
