/*
 * State shared across the app's screens and services.
 */
package com.lorrolor;

public class CommonFunctions {
    /**
     * Id of the song SongDownloaderService is downloading now, "" while none is; MixtapeActivity
     * shows a spinner on that song's row.
     */
    public static String strCurrentDownload = "";
}
