/*
 * Reports whether the device has an active Wi-Fi or mobile data connection, using the connectivity
 * system service.
 */
package com.lorrolor;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity
{
    public static boolean isNetworkOnline(Activity context)
    {
        try
        {
            ConnectivityManager cm =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // Returns true only for Wi-Fi or mobile. Any other active network type, no active
            // network, or an exception all end in false.
            if (netInfo != null)
            {
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    return true;
                else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                    return true;
            }
            else
                return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                return false;
            }
            catch (Exception arg)
            {
                arg.printStackTrace();
            }
        }
        return false;
    }
}
